/*
 * Shows the signed-in user's ongoing tasks in a pull-to-refresh list, loaded one page at a time
 * from the server, and lets the user move a task forward or give it up. MyTaskConduct does each
 * load: its background step posts the query and parses rows, and its main-thread step merges them
 * into mytaskEntities and posts message 0 so the handler binds or refreshes MyAdapter. The page
 * counter, pageTotal, the row list and the shared progress bar are fields that every task touches,
 * which is why each action ends by setting page to 1 and reloading. Row buttons open a confirm
 * dialog through statusClick and showAlterDialog, which starts quxiaoHezuo or modifyStatus;
 * tapping a row opens the detail screen.
 */
package com.melnoza.bingo.fragment;

import android.app.Dialog;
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
import com.melnoza.bingo.activity.MyOrderActivity;
import com.melnoza.bingo.common.Common;
import com.melnoza.bingo.entity.FindServiceEntity;
import com.melnoza.bingo.refresh.PullToRefreshBase;
import com.melnoza.bingo.refresh.PullToRefreshListView;
import com.melnoza.bingo.util.HttpTool;
import com.melnoza.bingo.util.LogUtil;
import com.melnoza.bingo.util.MyToast;
import com.melnoza.bingo.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 进行中的任务
 * 
 */
public class OrderConductFragment extends Fragment {

	/**
	 * Counts from 1. A pull from the bottom raises it only while page + 1 <= pageTotal, and a
	 * failed later page lowers it again.
	 */
	private int page = 1; // 默认加载第一页
	private int pageCount = 10; // 默认每页数量10
	/**
	 * Recomputed from every successful response; a pull from the top does not reset it.
	 */
	private int pageTotal = 1; // 默认总页数为1页
	private LinearLayout nocontent;
	private AnimationDrawable animationDrawable; // 动画
	private LinearLayout common_progressbar; // 界面的进度条
	private ImageView common_progress_iv; // 进度条动画
	private TextView common_progress_tv; // 进度条文字

	private PullToRefreshListView myOrderConduct;
	private MyAdapter adapter;
	/**
	 * Changed only on the main thread, in MyTaskConduct's onPreExecute and onPostExecute;
	 * MyAdapter reads it directly, so each change is followed by message 0.
	 */
	private ArrayList<FindServiceEntity> mytaskEntities = new ArrayList<FindServiceEntity>();
	private View rootView;
	private MyOrderActivity orderActivity;

	//定义handler，更新UI
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (adapter == null) {
					adapter = new MyAdapter();
					myOrderConduct.getRefreshableView()
							.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
				break;

			}
		};
	};


	/**
	 * 初始化组件
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.my_order_conduct, container, false);
		nocontent=(LinearLayout) rootView.findViewById(R.id.iv_nocontent);

		myOrderConduct = (PullToRefreshListView) rootView.findViewById(R.id.my_order_conduct);

		// A pull from the top restarts at page 1. A pull from the bottom fetches the next page, or
		// on the last page shows a toast and ends the gesture at once so the footer stops
		// spinning.
		myOrderConduct.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

			@Override
			public void onRefresh() {
				if (myOrderConduct.hasPullFromTop()) {
					// 下拉刷新
					page = 1;
					new MyTaskConduct().execute();
				} else {
					if (page + 1 <= pageTotal) {
						page++;
						new MyTaskConduct().execute();
					} else {
						MyToast.show(getActivity(), "已经是最后一页", Toast.LENGTH_SHORT);
						myOrderConduct.onRefreshComplete();
					}
				}
			}
		});

		// 获得Activity对象,更新已完成的任务
		orderActivity=(MyOrderActivity) getActivity();

		common_progressbar=(LinearLayout)rootView.findViewById(R.id.common_progressbar);
		common_progress_iv=(ImageView)rootView.findViewById(R.id.common_progress_iv);
		common_progress_tv=(TextView) rootView.findViewById(R.id.common_progress_tv);

		// The AnimationDrawable exists only after the background is set. The same instance is
		// started and stopped by all three tasks, and their onPostExecute checks isRunning before
		// hiding the bar.
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		animationDrawable = (AnimationDrawable) common_progress_iv.getBackground();
		// The first load runs with page still 1, so it shows the progress bar and clears the list.
		new MyTaskConduct().execute();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// On the first resume this binds the adapter, possibly before any rows have arrived, so
		// the list starts empty.
		handler.sendEmptyMessage(0);
	}




	/**
	 * 加载进行中的任务列表
	 */
	private class MyTaskConduct extends AsyncTask<String , String, String>{

		private String msg;
		private boolean flag = true;
		private ArrayList<FindServiceEntity> rows = new ArrayList<FindServiceEntity>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// With no network, flag makes doInBackground return "n" without a request, but
			// onPreExecute still runs the page-1 branch; onPostExecute then hides the bar and
			// shows the empty view, or lowers page for a later page.
			if(!Utils.isOpenNetwork(getActivity())){
				msg = "当前网络不可用";
				flag = false;
				// 进度条消失,下拉头部回弹
				myOrderConduct.onRefreshComplete();
			}

			if(page == 1){
				common_progressbar.setVisibility(View.VISIBLE);
				common_progress_tv.setText("正在加载...");
				animationDrawable.start();

				// Emptying the list here blanks the shown rows while the first page loads.
				mytaskEntities.clear();

				handler.sendEmptyMessage(0);
			}
		}

		@Override
		protected String doInBackground(String... arg0) {

			String rlt = "n";
			if(!flag){
				return rlt;
			}

			// "pageindex" carries the page size, pageCount, and "Status" is always "0" for this
			// list.
			Map<String, String> map = new HashMap<String, String>();
			map.put("PersonId", Common.currUser.getId() + "");
			map.put("page", page + "");
			map.put("pageindex", pageCount +"");
			map.put("Status", "0");
			try {
				String date = HttpTool.postHttp("API/MyTask/GetTaskList", map);

				JSONObject ob = new JSONObject(date);
				String Status = ob.getString("Status");
				msg = ob.getString("Msg");
				int sum = ob.getInt("PageTotal");
				// PageTotal is treated as a row count and rounded up to pages: 25 rows gives 24/10
				// + 1 = 3, 10 rows gives 1, and 0 rows gives -1/10 + 1 = 1 because Java division
				// truncates toward zero.
				pageTotal = (sum-1)/pageCount + 1; // 计算总页数
				if ("y".equals(Status)) {
					JSONArray array = ob.getJSONArray("Data");
					// Rows are collected here and handed to the shown list on the main thread. A
					// finished task (5, 6, 7) is left to the completed tab.
					for (int i = 0; i < array.length(); i++) {
						JSONObject object = array.getJSONObject(i);
						FindServiceEntity entity = FindServiceEntity.getTaskInstance(object);
						// matches tests the whole string, so "5" is dropped while "15" is kept.
						if (!entity.getStatus().matches("[567]")) {
							rows.add(entity);
						}
					}
					rlt = "y";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return rlt;
		}


		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(animationDrawable.isRunning()){
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			// Ends the pull gesture only when this load was started by a pull.
			if(myOrderConduct.isRefreshing()){
				myOrderConduct.onRefreshComplete();
			}

			// A first page replaces the rows, also those of a first-page load that ran alongside.
			if (page == 1) {
				mytaskEntities.clear();
			}
			mytaskEntities.addAll(rows);
			handler.sendEmptyMessage(0);
			// A failed later page steps the page back, so the next pull asks for it again, and
			// leaves the rows shown; a failed first page shows the empty view.
			if("y".equals(result)){
                nocontent.setVisibility(View.GONE);
			}else if (page > 1) {
				page--;
			}else {
                nocontent.setVisibility(View.VISIBLE);
			}
		}

	}



	/**
	 * 展示Dialog
	 */
	private void showAlterDialog(final int position,final String taskId,final String personId,final String status,String title,
								 String content){

		final Dialog dialog=new Dialog(this.getActivity(),R.style.Theme_dialog);
		View view=View.inflate(this.getActivity(), R.layout.dialog, null);

		TextView title_tv=(TextView)view.findViewById(R.id.dialog_title);
		TextView content_tv=(TextView)view.findViewById(R.id.dialog_content);
		TextView quxiao=(TextView)view.findViewById(R.id.dialog_quxiao);
		TextView queren=(TextView)view.findViewById(R.id.dialog_queren);

		title_tv.setText(title);
		if (status=="2") {
			content_tv.setText("确认接此单吗？");
			quxiao.setText("放弃此单");
			queren.setText("确认接单");
			quxiao.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Arguments are ordered to match quxiaoHezuo's params[0] (TaskId) and
					// params[1] (UserId).
					new quxiaoHezuo().execute(taskId,personId);
					dialog.dismiss();

				}
			});
			queren.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// modifyStatus reads params[0] as the task id and params[2] as the new status.
					new modifyStatus(position).execute(taskId,personId,status);
					dialog.dismiss();
				}
			});
		}else if (status=="4") {
			content_tv.setText("确认提交任务吗？");
			quxiao.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			queren.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					new modifyStatus(position).execute(taskId,personId,status);
					dialog.dismiss();
				}
			});
		}


		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * Posts TaskId and UserId to the cancel endpoint. On success it reloads from page 1; otherwise
	 * it toasts msg, which holds the default text, the network message or the server's Msg.
	 */
	private class quxiaoHezuo extends AsyncTask<String , String, String>{

		String msg = "加载失败";
		boolean flag = true;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(!Utils.isOpenNetwork(getActivity())){
				msg = "当前网络不可用";
				flag = false;
			}
			// Unlike the list load, this shows the progress bar whatever the current page is.
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
		}

		@Override
		protected String doInBackground(String... params) {
			String rlt = "n";

			if(!flag){
				return rlt;
			}

			Map<String, String> map = new HashMap<String, String>();
			map.put("TaskId", params[0]);
			map.put("UserId", params[1]);

			try {
				String json = HttpTool.postHttp("API/Task/CancelTender", map);
				LogUtil.i("quxiaohezuo", json);
				JSONObject ob = new JSONObject(json);
				String Status = ob.getString("Status");
				msg = ob.getString("Msg");
				if ("y".equals(Status)) {
					rlt = "y";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return rlt;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if(animationDrawable.isRunning()){
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}

			if("y".equals(result)){
				page = 1;
				new MyTaskConduct().execute();
			}else {
				MyToast.show(getActivity(), msg, Toast.LENGTH_SHORT);
			}
		}

	}


	/**
	 * Sends a new status for one task and, on success, reloads the list from page 1; otherwise it
	 * toasts msg.
	 */
	private class modifyStatus extends AsyncTask<String , String, String>{

		String msg = "加载失败";

		private int position;

		private String status;

		boolean flag = true;

		public modifyStatus(int position){
			this.position = position;
		}


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(!Utils.isOpenNetwork(getActivity())){
				msg = "当前网络不可用";
				flag = false;
			}
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
		}

		@Override
		protected String doInBackground(String... params) {
			String rlt = "n";

			if(!flag){
				return rlt;
			}

			Map<String, String> map = new HashMap<String, String>();
			// Stored in a field so that onPostExecute, on the main thread, can tell a submit ("4")
			// from an accept ("2").
			status = params[2];
			map.put("TaskId", params[0]);
			map.put("Status", status);

			try {
				String json = HttpTool.postHttp("API/Task/SetOrderStatus", map);
				LogUtil.i("hezuo", json);
				JSONObject ob = new JSONObject(json);
				String Status = ob.getString("Status");
				msg = ob.getString("Msg");
				if ("y".equals(Status)) {
					rlt = "y";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return rlt;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if(animationDrawable.isRunning()){
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}

			if("y".equals(result)){
				// Only a successful submit notifies the hosting activity; an accept only reloads
				// this list.
				if("4".equals(status)) {
					orderActivity.flush(); // 更新已完成的订单;
				}
				// The list reloads from page 1, which replaces the rows shown.
				page = 1;
				new MyTaskConduct().execute();
			}else {
				MyToast.show(getActivity(), msg, Toast.LENGTH_SHORT);
			}

		}

	}

	/**
	 * 适配器
	 */
	private class MyAdapter extends  BaseAdapter{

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

		/**
		 * convertView is reused, so both status views are hidden on every bind before one is
		 * shown, and the click listeners are replaced each time; otherwise a recycled row would
		 * keep another task's label or action.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(getActivity(), R.layout.my_order_condent_item,null);
			}
			final FindServiceEntity entity = mytaskEntities.get(position);
			LinearLayout content =(LinearLayout) convertView.findViewById(R.id.ll_my_order_condent_item);
			content.setOnClickListener(new ItemClickListener(entity));

			TextView title = (TextView) convertView.findViewById(R.id.tv_my_order_condent_item_title);
			TextView count = (TextView) convertView.findViewById(R.id.tv_my_order_condent_item_count);
			TextView money = (TextView) convertView.findViewById(R.id.tv_my_order_condent_item_money);

			title.setText(entity.getTitle());
			count.setText(entity.getPartSum()+"个投标");
			money.setText(entity.getMoney());



			// The status has to be an integer string; a non-numeric value makes parseInt throw a
			// NumberFormatException.
			int status = Integer.parseInt(entity.getStatus());

			TextView toubiao_tv = (TextView) convertView.findViewById(R.id.my_order_condent_item_paishe);
			TextView fukuan_tv = (TextView) convertView.findViewById(R.id.my_order_condent_item_fukuan);
			toubiao_tv.setVisibility(View.GONE);
			fukuan_tv.setVisibility(View.GONE);

			switch (status) {
			case -1://审核失败
				setStatus(toubiao_tv, "审核失败");
				break;
			case 0:// 投标中
				setStatus(toubiao_tv, "投标中");
				break;
			case 1:
				setStatus(fukuan_tv, "同意合作");
				// A status-1 row's button opens the dialog with "2", and a status-3 row's button
				// opens it with "4". Only these two cases set a click listener.
				fukuan_tv.setOnClickListener(new statusClick(position, entity.getPersonId(), entity.getID()+"", "2"));
				break;
			case 2:
				setStatus(toubiao_tv, "等待托管金额");
				break;
			case 3:
				setStatus(fukuan_tv, "完成任务");
				fukuan_tv.setOnClickListener(new statusClick(position, entity.getPersonId(), entity.getID()+"", "4"));
				break;
			case 4:
				setStatus(toubiao_tv, "等待验收");
				break;

			case 5:
			case 6:
			case 7:
				// Statuses 5, 6 and 7 belong to the completed tab; the load leaves such rows out.
				break;

			// Any other code leaves both status views hidden.
			default:
				break;
			}

			return convertView;
		}

	}


	/**
	 * 设置按钮状态
	 * @param textView 需要设置状态的按钮
	 * @param status 状态
	 */
	private void setStatus(TextView textView, String status){
		// Makes the view visible before setting its text, because getView hides it first on every
		// bind.
		textView.setVisibility(View.VISIBLE);
		textView.setText(status);
	}

	/**
	 * Holds one row's values so that a later click can open the dialog with them; the title is
	 * fixed and the content is always empty.
	 */
	private class statusClick implements View.OnClickListener{

		private int position;
		private String personId;
		private String taskId;
		private String status;

		public statusClick(int position,String personId,String taskId,String status){
			this.position = position;
			this.personId = personId;
			this.taskId = taskId;
			this.status = status;
		}

		@Override
		public void onClick(View v) {

			showAlterDialog(position, taskId, personId, status, "温馨提示", "");

		}

	}


	private class ItemClickListener implements View.OnClickListener{

		private FindServiceEntity entity;

		public ItemClickListener(FindServiceEntity entity){
			this.entity = entity;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), FindServiceDetailActivity.class);
			// The detail screen receives the task id under the "TID" extra.
			intent.putExtra("TID", entity.getID());

			startActivity(intent);
			// The custom transition is set right after startActivity so that it applies to this
			// opening.
			getActivity().overridePendingTransition(R.anim.translate_in, R.anim.translate_out);

		}

	}

}
