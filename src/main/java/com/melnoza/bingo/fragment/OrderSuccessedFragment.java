/*
 * Shows a paged, pull-to-refresh list of the current user's tasks requested with Status 1; tapping
 * a row opens a detail activity. initView inflates the layout, wires the refresh listener and
 * starts the first MyTaskSuccess load. Each task fetches one page off the main thread, then on the
 * main thread appends its rows to mytaskEntities, which MyAdapter reads. The fields page and
 * pageTotal are shared by the listener, the handler and every task: callers set page before
 * executing a task, and the background step overwrites pageTotal from the reply. Handler message 0
 * creates or refreshes the adapter, and messages 1 and 2 reload page 1.
 */
package com.melnoza.bingo.fragment;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melnoza.bingo.R;
import com.melnoza.bingo.activity.FindServiceDetailActivity;
import com.melnoza.bingo.common.Common;
import com.melnoza.bingo.entity.FindServiceEntity;
import com.melnoza.bingo.refresh.PullToRefreshBase;
import com.melnoza.bingo.refresh.PullToRefreshListView;
import com.melnoza.bingo.util.HttpTool;
import com.melnoza.bingo.util.MyToast;
import com.melnoza.bingo.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 已成功的
 *
 */
public class OrderSuccessedFragment extends Fragment {

	private View rootView;
	private PullToRefreshListView myOrderSuccessed;
	/**
	 * The 1-based page that the next or running task requests; onPostExecute steps it back when a
	 * later page fails.
	 */
	private int page=1;//第一页
	private int pageCount=10;//每页条数
	/**
	 * Stays 1 until a reply arrives, so a pull from the bottom before then only shows the
	 * last-page toast.
	 */
	private int pageTotal=1;//总页数
	private LinearLayout common_progressbar;
	private ImageView common_progress_iv;
	private TextView common_progress_tv;
	private AnimationDrawable animationDrawable;
	/**
	 * Changed only in onPreExecute and onPostExecute, which run on the main thread, each time
	 * followed by a message 0 so the adapter sees the new size.
	 */
	private ArrayList<FindServiceEntity> mytaskEntities= new ArrayList<FindServiceEntity>();
	private LinearLayout nocontent;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		initView(inflater,container);
		return rootView;
	}
	/**初始化视图*/
	private void initView(LayoutInflater inflater, ViewGroup container) {
		rootView =inflater.inflate(R.layout.my_order_successed, container, false);
		nocontent=(LinearLayout)rootView.findViewById(R.id.iv_nocontent);
		myOrderSuccessed = (PullToRefreshListView) rootView.findViewById(R.id.my_order_successed);
		myOrderSuccessed.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// A pull from the top restarts at page 1, while a pull from the bottom loads the
				// next page only if it exists: on page 2 of 3 it loads page 3, but on page 3 of 3
				// it toasts and ends the refresh so the header does not stay up.
				if (myOrderSuccessed.hasPullFromTop()) {
					page=1;
					new MyTaskSuccess().execute();
				} else {
					if ((page+1)<=pageTotal) {
						page++;
						new MyTaskSuccess().execute();
					} else {
						MyToast.show(getActivity(), "已经是最后一页", Toast.LENGTH_SHORT);
						myOrderSuccessed.onRefreshComplete();
					}
				}
			}
		});

		/******正在加载******/
		common_progressbar = (LinearLayout) rootView.findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) rootView.findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) rootView.findViewById(R.id.common_progress_tv);
		// The loading image is set as the background so that getBackground returns the frame
		// animation that onPreExecute starts and onPostExecute stops.
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		animationDrawable = (AnimationDrawable) common_progress_iv.getBackground();

		new MyTaskSuccess().execute();
	}

	private MyAdapter adapter;
	public Handler handler =new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					// The adapter is created on the first message 0, which comes from onResume or
					// from a page-1 onPreExecute; later messages only notify it.
					if(adapter==null){
						adapter=new MyAdapter();
						myOrderSuccessed.getRefreshableView().setAdapter(adapter);
					}else{
						adapter.notifyDataSetChanged();
					}
					break;
				case 1://列表为空时重新加载第一页
					if(mytaskEntities.size()==0){
						page=1;
						new MyTaskSuccess().execute();
					}
					break;
				case 2://重新加载第一页
					page=1;
					new MyTaskSuccess().execute();
					break;
			}
		};
	};
	@Override
	public void onResume() {
		super.onResume();
		// Redraws rows each time the fragment resumes, without fetching again.
		handler.sendEmptyMessage(0);
	}


	/**
	 * 已成功的 异步加载
	 *
	 */
	private class MyTaskSuccess extends AsyncTask<String, String, String>{
		/**
		 * False when there is no network; doInBackground then skips the request.
		 */
		private boolean flag=true;
		private String msg;
		/**
		 * Each task's own buffer, filled in the background and merged into the shown list only in
		 * onPostExecute.
		 */
		private ArrayList<FindServiceEntity> rows=new ArrayList<FindServiceEntity>();
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(getActivity())) {
				msg="当前网络不可用";
				flag=false;
				// Offline, the task still runs, but doInBackground returns "n" at once, which
				// shows the no-content view for page 1.
				myOrderSuccessed.onRefreshComplete();
			}
			if (page==1) {
				common_progressbar.setVisibility(View.VISIBLE);
				common_progress_tv.setText("正在加载...");
				animationDrawable.start();
				// The shown list is emptied at once so old rows do not stay under the loading
				// view.
				mytaskEntities.clear();
				handler.sendEmptyMessage(0);
			}
		}
		@Override
		protected String doInBackground(String... params) {
			if (!flag) {
				return "n";
			}
			//请求数据
			HashMap<String,String> map = new HashMap<String,String>();
			map.put("PersonId",Common.currUser.getId()+"");// 个人ID,
			map.put("page",page+"");// 页码,
			map.put("pageindex",pageCount+"");//每页条数,
			map.put("Status", 1+"");
			try {
				String str = HttpTool.postHttp("API/MyTask/GetTaskList",map);
				JSONObject ob = new JSONObject(str);
				String status = ob.getString("Status");
				msg = ob.getString("Msg");
				// This key holds the total record count, not the page count.
				int total=ob.getInt("PageTotal");//总记录条数
				// Ceiling division: 25 records at 10 per page give 24/10+1 = 3 pages, and 0
				// records give -1/10+1 = 1, since integer division truncates toward zero.
				pageTotal=(total-1)/pageCount+1;//总页数
				// Any status other than "y", or any exception from the request or the parsing,
				// falls through to return "n".
				if("y".equals(status)){
					JSONArray data = ob.getJSONArray("Data");//数据
					// Rows are collected here and handed to the shown list on the main thread.
					for (int i = 0; i < data.length(); i++) {
						JSONObject jsonObject = data.getJSONObject(i);
						FindServiceEntity instanceTask = FindServiceEntity.getTaskInstance(jsonObject);//任务列表
						rows.add(instanceTask);//添加到数组中
					}
					return "y";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "n";
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The animation runs only after a page-1 start, so later pages leave the loading view
			// alone.
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if (myOrderSuccessed.isRefreshing()) {
				myOrderSuccessed.onRefreshComplete();
			}
			// A first page replaces the rows, also those of a first-page load that ran alongside.
			if (page==1) {
				mytaskEntities.clear();
			}
			// On failure rows is empty, so nothing is added, but the adapter is still notified.
			mytaskEntities.addAll(rows);
			handler.sendEmptyMessage(0);//更新任务列表
			if("y".equals(result)){//加载成功
				// Success hides the no-content view even when the page held zero rows.
				nocontent.setVisibility(View.GONE);
			}else if(page>1){// A failed later page steps back, so the next pull asks for it again
				page--;
			}else{//加载失败
				nocontent.setVisibility(View.VISIBLE);
			}
		}
	}

	/**数据适配器*/
	private class MyAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return mytaskEntities.size();
		}

		@Override
		public Object getItem(int position) {
			return mytaskEntities.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row but looks up every child view by id on each call.
			if(convertView==null){
				convertView=View.inflate(getActivity(), R.layout.my_order_condent_item, null);
			}
			FindServiceEntity entity=mytaskEntities.get(position);
			LinearLayout ll_condent =(LinearLayout) convertView.findViewById(R.id.ll_my_order_condent_item);
			// A new listener is set on each bind, so a recycled row opens the entity it now shows.
			ll_condent.setOnClickListener(new ItemClickListener(entity));
			TextView titleTV=(TextView) convertView.findViewById(R.id.tv_my_order_condent_item_title);
			TextView countTV=(TextView) convertView.findViewById(R.id.tv_my_order_condent_item_count);
			TextView moneyTV=(TextView) convertView.findViewById(R.id.tv_my_order_condent_item_money);
			titleTV.setText(entity.getTitle());//标题
			countTV.setText(entity.getPartSum()+"个投标");//投标数
			moneyTV.setText(entity.getMoney());//报价
			TextView time_tv=(TextView) convertView.findViewById(R.id.my_order_condent_item_time);//时间
			time_tv.setVisibility(View.VISIBLE);
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			time_tv.setText(dateFormat.format(entity.getEndDate()));
			// A non-numeric status throws NumberFormatException while the row is drawn.
			int status = Integer.parseInt(entity.getStatus());
			TextView paishe_tv=(TextView) convertView.findViewById(R.id.my_order_condent_item_paishe);
			// Hidden first because rows are reused; status 5 and status 6 or above get their own
			// labels, and lower values keep it hidden.
			paishe_tv.setVisibility(View.GONE);
			if(status==5){
				paishe_tv.setVisibility(View.VISIBLE);
				paishe_tv.setText("等待评价");
			}else if(status>=6){
				paishe_tv.setVisibility(View.VISIBLE);
				paishe_tv.setText("已完成");
			}
			return convertView;
		}

	}
	private class ItemClickListener implements View.OnClickListener{
		private FindServiceEntity entity;

		public ItemClickListener(FindServiceEntity entity) {
			this.entity = entity;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), FindServiceDetailActivity.class);
			intent.putExtra("TID", entity.getID());
			startActivity(intent);
			// The custom transition is applied right after startActivity so that it replaces the
			// default animation.
			getActivity().overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
		}

	}
}
