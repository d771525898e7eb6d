/*
 * Shows the current user's unfinished tasks in a pull-to-refresh list, loading them page by page
 * from the task-list API, and lets the user act on rows whose status allows it. Each load runs as
 * a MyTaskConduct task that shares the page, pageTotal and mytaskEntities fields with the refresh
 * listener. When a load finishes it merges its rows on the main thread and posts message 0, and
 * the handler then attaches or refreshes the adapter. Row buttons open the payment or detail
 * screens, or confirm acceptance through a dialog that runs modifyStatus, whose success reloads
 * from page 1. onCreateView binds the views before it starts the first load, because the task
 * callbacks touch the list and the progress views.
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
import com.melnoza.bingo.activity.AddBaskActivity;
import com.melnoza.bingo.activity.FindServiceDetailActivity;
import com.melnoza.bingo.activity.MyTaskActivity;
import com.melnoza.bingo.activity.SafetyCodeActivity;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskConductFragment extends Fragment {

	private View rootView;
	private PullToRefreshListView myOrderConduct;
	private LinearLayout common_progressbar;
	private LinearLayout nocontent;
	private ImageView common_progress_iv;
	private TextView common_progress_tv;
	private AnimationDrawable animationDrawable;
	/**
	 * page is the 1-based page being requested. pageTotal is recomputed from every successful
	 * response and limits how far a pull from the bottom may advance.
	 */
	private int page=1;
	/**
	 * Rows per page. It is sent with each request and also used to turn the server's row total
	 * into pageTotal.
	 */
	private int pageCount=10;
	private int pageTotal=1;
	/**
	 * Rows backing the adapter. They are cleared and filled only in the tasks' main-thread
	 * callbacks, never in doInBackground.
	 */
	private ArrayList<FindServiceEntity>mytaskEntities=new ArrayList<FindServiceEntity>();
	/**
	 * Kept so that a confirmed acceptance can call flush on the host activity.
	 */
	private MyTaskActivity taskActivity;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView=inflater.inflate(R.layout.my_order_conduct, container, false);
		nocontent=(LinearLayout)rootView.findViewById(R.id.iv_nocontent);
		myOrderConduct=(PullToRefreshListView)rootView.findViewById(R.id.my_order_conduct);
		myOrderConduct.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
			// A pull from the top restarts at page 1. A pull from the bottom advances only while
			// another page exists. For example, with page 3 and pageTotal 3 it shows the last-page
			// toast and ends the refresh so the list does not stay in its refreshing state.
			if(myOrderConduct.hasPullFromTop()){
				 page=1;
				 new MyTaskConduct().execute();
				}else if(page+1<=pageTotal){
					page++;
					new MyTaskConduct().execute();
				}else{
					MyToast.show(getActivity(), "已经是最后一页", Toast.LENGTH_SHORT);
					myOrderConduct.onRefreshComplete();
				}
			}
		});
		taskActivity=(MyTaskActivity)getActivity();
		common_progressbar=(LinearLayout)rootView.findViewById(R.id.common_progressbar);
		common_progress_iv=(ImageView)rootView.findViewById(R.id.common_progress_iv);
		common_progress_tv=(TextView)rootView.findViewById(R.id.common_progress_tv);
		// The loading image gets an animation background, and both tasks start and stop the
		// resulting AnimationDrawable around their requests.
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		animationDrawable= (AnimationDrawable) common_progress_iv.getBackground();
		new MyTaskConduct().execute();
		return rootView;
	}
	private MyAdapter adapter;
	/**
	 * Message 0 is the single signal that mytaskEntities has changed. Every change to the list is
	 * followed by posting it.
	 */
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// The adapter is created lazily on the first message, which onResume or a page-1
				// onPreExecute may post before any rows arrive.
				if(adapter==null){
				adapter=new MyAdapter();
				myOrderConduct.getRefreshableView().setAdapter(adapter);
				}else{
					adapter.notifyDataSetChanged();
				}
				break;
			}
		}
	};
	@Override
	public void onResume() {
		super.onResume();
		// Makes sure the list has an adapter when the fragment comes to the front, and redraws
		// rows that changed while it was paused.
		handler.sendEmptyMessage(0);
	}
	/**
	 * Reads mytaskEntities directly, so notifyDataSetChanged shows whatever the latest load left
	 * in it.
	 */
	private class MyAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return mytaskEntities.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			if(convertView==null){
				convertView=View.inflate(getActivity(), R.layout.my_order_condent_item, null);
			}
			LogUtil.i("mytaskEntities - >"+mytaskEntities.size());
			LogUtil.i("position - >"+position);
			final FindServiceEntity entity=mytaskEntities.get(position);
			LinearLayout content=(LinearLayout)convertView.findViewById(R.id.ll_my_order_condent_item);
			content.setOnClickListener(new ItemClickListener(entity));
			TextView title=(TextView)convertView.findViewById(R.id.tv_my_order_condent_item_title);
			TextView count=(TextView)convertView.findViewById(R.id.tv_my_order_condent_item_count);
			TextView money=(TextView)convertView.findViewById(R.id.tv_my_order_condent_item_money);
			
			title.setText(entity.getTitle());
			count.setText(entity.getPartSum()+"个投标");
			money.setText(entity.getMoney());
			
			// The status string selects the row's label and action. For example, "4" shows the
			// confirm-acceptance button, wired to request status "5" for this task.
			int status=Integer.parseInt(entity.getStatus());
			
			TextView toubiao_tv=(TextView)convertView.findViewById(R.id.my_order_condent_item_paishe);
			TextView fukuan_tv=(TextView)convertView.findViewById(R.id.my_order_condent_item_fukuan);
			LinearLayout pingjia_ll=(LinearLayout)convertView.findViewById(R.id.my_order_condent_item_pingjia);
			
			// A recycled row may still carry the previous row's action view. All three are hidden
			// first, and only the case for the current status makes one visible again through
			// setStatus.
			toubiao_tv.setVisibility(View.GONE);
			fukuan_tv.setVisibility(View.GONE);
			pingjia_ll.setVisibility(View.GONE);
			
			switch (status) {
			case -2:
				setStatus(toubiao_tv,"审核中");
				break;
			case -1:
				setStatus(toubiao_tv, "审核失败");
				break;
			case 0:
				setStatus(toubiao_tv, "投标中");
				break;
			case 1:
				setStatus(toubiao_tv, "等待同意合作");
				break;
			case 2:
				setStatus(fukuan_tv, "托管金额");
				fukuan_tv.setOnClickListener(new paymentClick(entity));
				break;
			case 3:
				setStatus(toubiao_tv, "任务进行中");
				break;
			case 4:
				setStatus(fukuan_tv, "确认验收");
				fukuan_tv.setOnClickListener(new statusClick(entity.getUserId()+"", entity.getID()+"", "5"));
				break;
			// Statuses 5, 6 and 7 belong to the completed tab; the load leaves such rows out.
			case 5:case 6: case 7:
				break;
			}
				
			return convertView;
		}
		
	}
	/**
	 * Hands the row to SafetyCodeActivity through the static Common.findServiceEntity rather than
	 * an intent extra, with index 0 as the only extra.
	 */
	private class paymentClick implements View.OnClickListener{
		private FindServiceEntity entity;
		public paymentClick(FindServiceEntity entity) {
			this.entity=entity;
		}
		@Override
		public void onClick(View v) {
			Intent intent=new Intent(getActivity(), SafetyCodeActivity.class);
			intent.putExtra("index", 0);
			Common.findServiceEntity=entity;
			startActivity(intent);
		}
    }
	/**
	 * Holds the ids as strings and asks for confirmation before the status change is sent.
	 */
	private class statusClick implements View.OnClickListener{
		private String personId;
		private String taskId;
		private String status;
		public statusClick(String personId,String taskId,String status) {
			this.personId=personId;
			this.taskId=taskId;
			this.status=status;
		}
		@Override
		public void onClick(View v) {
			showAlterDialog(taskId, personId, status, "温馨提示", "您要确认验收吗？");
			
		}
    }
	private class pingjiaClick implements View.OnClickListener{
		private FindServiceEntity entity;
		public pingjiaClick(FindServiceEntity entity) {
			this.entity=entity;
		}
		@Override
		public void onClick(View v) {
			Intent intent=new Intent(getActivity(), AddBaskActivity.class);
			intent.putExtra("entity", entity);
			startActivity(intent);
		}
    }
	
	private void showAlterDialog(String taskId,String personId,String status,String title,String content){
		final Dialog dialog=new Dialog(getActivity(), R.style.Theme_dialog);
        View view=View.inflate(getActivity(), R.layout.dialog, null);
        TextView title_tv=(TextView)view.findViewById(R.id.dialog_title);
        TextView content_tv=(TextView)view.findViewById(R.id.dialog_content);
        TextView quxiao=(TextView)view.findViewById(R.id.dialog_quxiao);
        TextView queren=(TextView)view.findViewById(R.id.dialog_queren);
        title_tv.setText(title);
        content_tv.setText(content);
        quxiao.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
        // The parameters are copied into final locals so that the anonymous confirm listener can
        // capture them.
        final String tid,pid,s;
        tid=taskId;
        pid=personId;
        s=status;
        queren.setOnClickListener(new View.OnClickListener() {//确定
			
			@Override
			public void onClick(View v) {
				// The arguments follow modifyStatus's params order: task id, person id, then
				// target status. Only indexes 0 and 2 go into the request.
				new modifyStatus().execute(tid, pid,s);
				dialog.dismiss();
			}
		});
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	/**
	 * The only place an action view becomes visible again after getView hides it.
	 */
	private void setStatus(TextView view,String status){
		view.setVisibility(View.VISIBLE);
		view.setText(status);
	}
	private class MyTaskConduct extends AsyncTask<String, String, String>{
		/**
		 * flag turns false when the network is down at start. doInBackground then returns "n"
		 * without sending a request, and onPostExecute handles it like any failed load.
		 */
		private boolean flag=true;
		private String msg;
		private ArrayList<FindServiceEntity> rows=new ArrayList<FindServiceEntity>();
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(!Utils.isOpenNetwork(getActivity())){
				msg="当前网络不可用";
				flag=false;
				myOrderConduct.onRefreshComplete();
			}
			// Only a first-page load shows the progress view and empties the list at once. Later
			// pages keep the rows already shown while they load.
			if(page==1){
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
			mytaskEntities.clear();
			handler.sendEmptyMessage(0);
			}
			
		}
		@Override
		protected String doInBackground(String... params) {
			if(!flag){
				return "n";
			}
			HashMap<String, String>map=new HashMap<String, String>();
			// The request asks for Status 0 with the user id, the page number, and the page size
			// under the key "pageindex".
			map.put("UserId", Common.currUser.getId()+"");
			map.put("page", page+"");
			map.put("pageindex", pageCount+"");
			map.put("Status", "0");
			try {
				String json=HttpTool.postHttp("API/MyTask/GetTaskList", map);
				JSONObject ob=new JSONObject(json);
				String status=ob.getString("Status");
				msg=ob.getString("Msg");
				int total=ob.getInt("PageTotal");
				// This is ceiling division. A total of 25 gives 24/10+1 = 3 pages. A total of 0
				// gives -1/10+1 = 1, because integer division truncates toward zero, so pageTotal
				// never drops below 1.
				pageTotal=(total-1)/pageCount+1;
				if("y".equals(status)){
					JSONArray array=ob.getJSONArray("Data");
					// Rows are collected here and handed to the shown list on the main thread. A
					// finished task (5, 6, 7) is left to the completed tab.
					for(int i=0;i<array.length();i++){
						FindServiceEntity entity=FindServiceEntity.getTaskInstance(array.getJSONObject(i));
						if(!entity.getStatus().matches("[567]")){
							rows.add(entity);
						}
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
			// The progress view is hidden only if the animation is running, which happens only
			// when a page-1 load or a status change started it.
			if(animationDrawable.isRunning()){
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if(myOrderConduct.isRefreshing()){
				myOrderConduct.onRefreshComplete();
			}
			// A first page replaces the rows, also those of a first-page load that ran alongside.
			if(page==1){
				mytaskEntities.clear();
			}
			mytaskEntities.addAll(rows);
			handler.sendEmptyMessage(0);
			// A failed later page steps the page back, so the next pull asks for it again, and
			// leaves the rows shown; a failed first page shows the empty-state view.
			if("y".equals(result)){
				nocontent.setVisibility(View.GONE);
			}else if(page>1){
				page--;
			}else{
				nocontent.setVisibility(View.VISIBLE);
			}
		}
	}
	private class modifyStatus extends AsyncTask<String, String, String>{
		/**
		 * The default failure text. It is replaced by the no-network text or by the server's Msg,
		 * and shown in a toast when the change fails.
		 */
		String msg="加载失败";
		boolean flag=true;
		private String status;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(!Utils.isOpenNetwork(getActivity())){
				msg="当前网络不可用";
				flag=false;
			}
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
			
		}
		@Override
		protected String doInBackground(String... params) {
			if(!flag){
				return "n";
			}
			HashMap<String, String>map=new HashMap<String, String>();
			// The target status is stored in a field so that onPostExecute knows which change
			// succeeded.
			status=params[2];
			map.put("TaskId", params[0]);//taskid
			map.put("Status", status);
			try {
				String json=HttpTool.postHttp("API/Task/SetOrderStatus", map);
				LogUtil.i("hezuo",json);
				JSONObject ob=new JSONObject(json);
				String status=ob.getString("Status");
				msg=ob.getString("Msg");
				if("y".equals(status)){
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
		   if(animationDrawable.isRunning()){
			 animationDrawable.stop();
			 common_progressbar.setVisibility(View.GONE);
		   }
		   if("y".equals(result)){
			   // A successful change to status "5" also calls flush on the host activity. Every
			   // successful change then reloads this list from page 1, resetting page first so
			   // onPreExecute clears the old rows.
			   if("5".equals(status)){
				   taskActivity.flush();
			   }
			   page=1;
			   new MyTaskConduct().execute();
		   }else{
			   MyToast.show(getActivity(), msg, Toast.LENGTH_SHORT);
		   }
		}
	}
	private class ItemClickListener implements View.OnClickListener{
		private FindServiceEntity	entity;
		
		public ItemClickListener(FindServiceEntity entity){
			this.entity=entity;
		}
		@Override
		public void onClick(View v) {
			// Opens the task detail with the task id under "TID" and replaces the default screen
			// transition with a slide animation.
			Intent intent=new Intent(getActivity(), FindServiceDetailActivity.class);
			intent.putExtra("TID", entity.getID());//taskid
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
		
		}
		
		
	}
	}
