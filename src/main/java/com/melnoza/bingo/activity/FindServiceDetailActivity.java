/*
 * Shows one task, fetched by the ID passed in the launching intent, and a paged list of the bids
 * on it, in two tabs switched by a sliding underline. onCreate wires the views and starts
 * getServiceDetail, which fills findServiceEntity and on success starts getTaskDetail, sets button
 * and icon visibility, and posts message 1 so the handler fills the header. getTaskDetail needs
 * findServiceEntity already loaded, because it sends its ID. It appends a page of bids to
 * detailEntitys and posts message 0, which creates or refreshes MyAdpater. Pull-to-refresh, the
 * edit screen (request 100) and the bid screen (request 200) reload through these same tasks.
 */
package com.melnoza.bingo.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chatuidemo.activity.ChatActivity;
import com.melnoza.bingo.R;
import com.melnoza.bingo.common.Common;
import com.melnoza.bingo.entity.FindServiceDetailEntity;
import com.melnoza.bingo.entity.FindServiceEntity;
import com.melnoza.bingo.refresh.PullToRefreshBase;
import com.melnoza.bingo.refresh.PullToRefreshListView;
import com.melnoza.bingo.util.HttpTool;
import com.melnoza.bingo.util.MyToast;
import com.melnoza.bingo.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**  
 * 找服务详情页
 * @ClassName: FindServiceDetailActivity   
*/
public class FindServiceDetailActivity extends BaseActivity {
	
	/**
	 * dock_right_iv_left shows the share icon. dock_right_iv shows the edit icon and is made
	 * visible only to the publisher while the task status is "0".
	 */
	private ImageView dock_left_iv, dock_right_iv, dock_right_iv_left;	//左边返回按钮，右边橡皮擦按钮
	private TextView dock_center_tv;
	private TextView title_tv, city_tv, isApprove_tv, isEntrust_tv, money_tv, summary_tv, time_tv;
	private ImageView picture_iv, chat_iv;	//图片
	private TextView taskid_tv;
	/**
	 * Shown only to logged-in users whose group id is 2 while the task status is at most 1.
	 */
	private Button button;	//接单按钮
	
	private LinearLayout nocontent;	//无内容
	
	/**
	 * Slider width is half the screen, one tab wide, and it moves by offset times the tab index.
	 */
	private View square_slider;			// 流动的横线
	private List<TextView> category_tv_lists = new ArrayList<TextView>();
	private int offset = 0; // 动画图片偏移量
	private int currIndex = 0; // 当前页卡编号
	
	private PullToRefreshListView pull_list_view;	//刷新的控件
	private LinearLayout find_service_detail_ll_0, find_service_detail_ll_1;	//两个界面
	
	/**
	 * Filled by getServiceDetail and read by getTaskDetail, the handler and the adapter, so those
	 * must run only after a successful detail load.
	 */
	private FindServiceEntity findServiceEntity;	//服务详情
	/**
	 * Replaced with a new list in getTaskDetail.onPreExecute when page 1 loads, and appended to on
	 * later pages.
	 */
	private ArrayList<FindServiceDetailEntity> detailEntitys;	//投标集合
	
	private int CameristDetailPage = 1;   //当前页
	private int CameristDetailPageCount = 10;//每页条数
	/**
	 * Derived from the server's PageTotal as (total-1)/10+1: 23 bids give 22/10+1 = 3 pages, and 0
	 * bids give 0+1 = 1 page because integer division truncates toward zero.
	 */
	private int CameristDetailTotal = 1;//总页数
	private int count = 0;	//总条数
	
	/**
	 * -1 when the intent carries no "TID" extra.
	 */
	private int TID;	//任务ID
	
	//进度
	private LinearLayout common_progressbar;
	private ImageView common_progress_iv;
	private TextView common_progress_tv;
	private AnimationDrawable animationDrawable;
	private MyAdpater adpater;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * options is for the task picture and caches on disk only; options2 is for bidder faces and
	 * caches in memory and on disk.
	 */
	DisplayImageOptions options, options2;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_service_detail);
		
		TID = getIntent().getIntExtra("TID", -1);	//得到任务ID
		
		// A missing task ID is reported as a delisted order and the page is closed.
		if(TID==-1){
			MyToast.show(this, "此单已下架", Toast.LENGTH_SHORT);
			finish();
		}
		
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_left_iv.setImageResource(R.drawable.back);
		
		dock_right_iv_left = (ImageView) findViewById(R.id.dock_right_iv_left);
		dock_right_iv_left.setVisibility(View.VISIBLE);
		dock_right_iv_left.setImageResource(R.drawable.gray_share);
		
		dock_right_iv = (ImageView) findViewById(R.id.dock_right_iv);
		dock_right_iv.setImageResource(R.drawable.gray_rubber);
		
		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setVisibility(View.VISIBLE);
		dock_center_tv.setText("找服务详情");
		
		button = (Button) findViewById(R.id.but_find_service_detail);
		
		nocontent = (LinearLayout) findViewById(R.id.iv_nocontent);
		
		square_slider = findViewById(R.id.square_slider);
		// Example: on a 1080 px wide screen offset is 540, so the slider is 540 px wide and 3 dp
		// high.
		offset = (int) (Utils.getScreenWidth(this) / 2.0f);
		square_slider.setLayoutParams(new LinearLayout.LayoutParams(offset,
				Utils.dip2px(this, 3.0f)));
		
		LinearLayout square_ll_category_1 = (LinearLayout)findViewById(R.id.square_ll_category_1);
		square_ll_category_1.setOnClickListener(new MyClickListener(0));
		
		LinearLayout square_ll_category_2 = (LinearLayout)findViewById(R.id.square_ll_category_2);
		square_ll_category_2.setOnClickListener(new MyClickListener(1));
		
		category_tv_lists.add((TextView)findViewById(R.id.square_tv_category_1));
		category_tv_lists.add((TextView)findViewById(R.id.square_tv_category_2));
		
		find_service_detail_ll_0 = (LinearLayout) findViewById(R.id.find_service_detail_ll_0);
		find_service_detail_ll_1 = (LinearLayout) findViewById(R.id.find_service_detail_ll_1);
		
		pull_list_view = (PullToRefreshListView) findViewById(R.id.pull_list_view);
		pull_list_view.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(FindServiceDetailActivity.this, CameristDetailActivtiy.class);
				// The task is handed to the next screen through the static Common field; only the
				// bid's task and user IDs go in the intent.
				Common.findServiceEntity = findServiceEntity;
				intent.putExtra("index", 1);
				// position is used directly as the index into detailEntitys.
				intent.putExtra("taskId", detailEntitys.get(position).getTaskID());
				intent.putExtra("userid",detailEntitys.get(position).getUserId());
				
				startActivity(intent);
				overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
				
			}
		});
		
		pull_list_view.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Pulling from the top restarts at page 1. Pulling from the bottom loads the next
				// page only if one exists: on page 2 of 3 it loads page 3, on page 3 of 3 it shows
				// the last-page toast and ends the refresh at once.
				if(pull_list_view.hasPullFromTop()){
					CameristDetailPage = 1;
					new getTaskDetail().execute();
				}else{
					if(CameristDetailPage + 1 <= CameristDetailTotal){
						CameristDetailPage++;
						new getTaskDetail().execute();
					}else{
						MyToast.show(FindServiceDetailActivity.this, "已经是最后一页", Toast.LENGTH_SHORT);
						pull_list_view.onRefreshComplete();
					}
				}
			}
		});
		
		options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.default_image_background)
		.showImageForEmptyUri(R.drawable.default_image_background)
		.showImageOnFail(R.drawable.default_image_background)
		.cacheInMemory(false)
		.cacheOnDisc(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.build();
		
		options2 = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.default_face_background)
		.showImageForEmptyUri(R.drawable.default_face_background)
		.showImageOnFail(R.drawable.default_face_background)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.build();
		
		title_tv = (TextView) findViewById(R.id.tv_find_service_detail_title);
		city_tv = (TextView) findViewById(R.id.tv_find_service_detail_city);
		isApprove_tv = (TextView) findViewById(R.id.tv_find_service_detail_isApprove);
		isEntrust_tv = (TextView) findViewById(R.id.tv_find_service_detail_isEntrust);
		money_tv = (TextView) findViewById(R.id.tv_find_service_detail_money);
		summary_tv = (TextView) findViewById(R.id.tv_find_service_detail_summary);
		time_tv = (TextView) findViewById(R.id.tv_find_service_detail_time);
		picture_iv = (ImageView) findViewById(R.id.iv_find_service_detail_picture);
		taskid_tv = (TextView) findViewById(R.id.tv_find_service_detail_taskid);
		
		chat_iv = (ImageView) findViewById(R.id.iv_find_service_detail_chat);
		chat_iv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Chat needs a logged-in user and opens a conversation with the publisher's IM
				// account.
				if(Common.currUser != null && Common.currUser.getisLogin()){
					Intent intent = new Intent(FindServiceDetailActivity.this, ChatActivity.class);
					intent.putExtra("userId", findServiceEntity.getImaccount());	//当前联系人
					startActivity(intent);
				}else{
					MyToast.show(FindServiceDetailActivity.this, "您还没有登录", Toast.LENGTH_SHORT);
				}
				
			}
		});
		
		common_progressbar = (LinearLayout) findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) findViewById(R.id.common_progress_tv);
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		// The loading animation is the frame animation set as the image view's background, started
		// and stopped by both tasks.
		animationDrawable = (AnimationDrawable) common_progress_iv.getBackground();
		
		// Starts the load chain: task detail first, then the bid list from its onPostExecute.
		new getServiceDetail().execute();
		
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the flag that handler message 1 sets when the publisher views an open task.
		Common.isShowHeZuo = false;
	}


	/**
	 * 投标
	 * @Title: clickAcceptOrders   
	 * @param: @param view      
	 * @return: void      
	 */
	public void clickAcceptOrders(View view){
		Intent intent = new Intent(FindServiceDetailActivity.this, AcceptOrdersActivity.class);
		intent.putExtra("findServiceEntity", findServiceEntity);
		// Request code 200: onActivityResult reloads bids from page 1 when this screen returns
		// result 500.
		startActivityForResult(intent, 200);
		overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
	}
	
	public void clickLeft(View view){
		finish();
		overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
	}

	/**
	 * 分享或者编辑按钮
	 * @Title: clickRight   
	 * @param: @param view      
	 * @return: void      
	 */
	public void clickRight(View view){
		// The view's tag must hold an integer: 1 shares the task, 2 opens the edit screen with
		// request code 100; other values do nothing.
		int tag = Integer.valueOf(view.getTag().toString());
		if(tag==1){	//分享
			showShare();
		}
		
		if(tag==2){	//编辑
			Intent intent = new Intent(FindServiceDetailActivity.this, ModifyTaskDetailActivity.class);
			intent.putExtra("findServiceEntity", findServiceEntity);
			startActivityForResult(intent, 100);
			overridePendingTransition(R.anim.out_to_up, R.anim.in_from_down);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result 500 from the edit screen reloads the whole task, and that reload also reloads the
		// bids.
		if(requestCode==100 && resultCode==500){
			new getServiceDetail().execute();
		}
		if(requestCode==200 && resultCode==500){
			// Resetting to page 1 makes getTaskDetail replace the bid list instead of appending to
			// it.
			CameristDetailPage = 1;
			new getTaskDetail().execute();
		}
	}
	
	
	/**
	 * 项目详情
	 * @ClassName: getServiceDetail   
	*/
	private class getServiceDetail extends AsyncTask<String, String, String>{

		private String msg;
		/**
		 * Cleared in onPreExecute when there is no network, so doInBackground returns "n" without
		 * sending a request.
		 */
		private boolean flag = true;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			if (Utils.isOpenNetwork(FindServiceDetailActivity.this) == false) {
				msg = "当前网络不可用";
				flag = false;
			}
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
		}
		
		@Override
		protected String doInBackground(String... params) {
			if (flag == false) {
				return "n";
			}
			HashMap<String, String> map = new HashMap<String, String>();
			
			map.put("TaskID", TID+"");		//项目ID
			
			try {
				// The response JSON must carry Status, Msg and, when Status is "y", a Data object;
				// any parse or network exception falls through to "n".
				String str = HttpTool.postHttp("API/Task/GetTaskDetail", map);
				JSONObject ob = new JSONObject(str);
				String status = ob.getString("Status");
				msg = ob.getString("Msg");
				if("y".equals(status)){
					 findServiceEntity = FindServiceEntity.getInstance(ob.getJSONObject("Data"));
				}else{
					return "n";
				}
				return "y";
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "n";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The progress bar is hidden only if the animation is still running.
			if (animationDrawable.isRunning() == true) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			
			if("y".equals(result)){
				// The bid list is requested only here, after findServiceEntity holds the loaded
				// task whose ID it sends.
				new getTaskDetail().execute();
				if(Common.currUser != null && Common.currUser.getisLogin()){	//当前用户已经登录
					
					// The publisher cannot chat with themself, and the edit icon appears only
					// while the status is "0"; other logged-in users see chat but no edit icon.
					if(findServiceEntity.getUserId()==Common.currUser.getId()){	//当前用户为发布者
						chat_iv.setVisibility(View.INVISIBLE);
						if("0".equals(findServiceEntity.getStatus())){
							dock_right_iv.setVisibility(View.VISIBLE);
						}else{
							dock_right_iv.setVisibility(View.GONE);
						}
					}else{
						chat_iv.setVisibility(View.VISIBLE);
						dock_right_iv.setVisibility(View.GONE);
					}
					
					if(Common.currUser.getGroup_id()==2){
						// Status must be numeric text, since it is parsed here; statuses 0 and 1
						// keep the accept button visible for group 2.
						if(Integer.parseInt(findServiceEntity.getStatus())<=1){
							button.setVisibility(View.VISIBLE);
						}else{
							button.setVisibility(View.GONE);
						}
					}else{
						button.setVisibility(View.GONE);
					}
				}else{	//没有登录
					chat_iv.setVisibility(View.VISIBLE);
					dock_right_iv.setVisibility(View.GONE);
					button.setVisibility(View.GONE);
				}
				
				// Header fields are filled by the handler's message 1.
				handler.sendEmptyMessage(1);
			}
			
			if ("n".equals(result)) {
				MyToast.show(FindServiceDetailActivity.this, msg, Toast.LENGTH_SHORT);
				// Any failure, including no network, closes the detail page after the toast.
				clickLeft(null);
			}
		}
		
	}
	
	/**
	 * 项目投标
	 * @ClassName: getTaskDetail   
	*/
	private class getTaskDetail extends AsyncTask<String, String, String>{

		private String msg;
		private boolean flag = true;
		// Bids read in the background, handed to detailEntitys on the main thread.
		private ArrayList<FindServiceDetailEntity> rows = new ArrayList<FindServiceDetailEntity>();
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			if (Utils.isOpenNetwork(FindServiceDetailActivity.this) == false) {
				msg = "当前网络不可用";
				flag = false;
				// With no network the pull gesture is ended at once, since no request will follow.
				pull_list_view.onRefreshComplete();
			}
			
			// Only a first-page load shows the full-screen progress and drops previously loaded
			// bids.
			if(CameristDetailPage == 1){
				common_progressbar.setVisibility(View.VISIBLE);
				common_progress_tv.setText("正在加载...");
				animationDrawable.start();
				detailEntitys = new ArrayList<FindServiceDetailEntity>();
			}
			
			
		}
		
		@Override
		protected String doInBackground(String... params) {
			if (flag == false) {
				return "n";
			}
			HashMap<String, String> map = new HashMap<String, String>();
			
			map.put("page", CameristDetailPage + "");		//当前页码
			// "pageindex" carries the page size (10), not a page number.
			map.put("pageindex", CameristDetailPageCount + "");  //每页条数
			map.put("TaskID", findServiceEntity.getID()+"");		//项目ID
			
			try {
				String str = HttpTool.postHttp("API/Task/GetTenderList", map);
				JSONObject ob = new JSONObject(str);
				msg = ob.getString("Msg");
				String status = ob.getString("Status");
				// PageTotal is the total number of bids, used for both the page count and the tab
				// label.
				int total = ob.getInt("PageTotal");
				CameristDetailTotal = (total-1)/CameristDetailPageCount + 1;	//总页数
				if("y".equals(status)){
					// No bids at all is reported as "n", which shows the no-content view.
					if(total > 0){
						count = total;
						
						JSONArray array = ob.getJSONArray("Data");
						for (int i = 0; i < array.length(); i++) {
							JSONObject aob = array.getJSONObject(i);
							FindServiceDetailEntity entity = FindServiceDetailEntity.getInstance(aob);
							rows.add(entity);
						}
					}else{
						return "n";
					}
				}else{
					return "n";
				}
				return "y";
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "n";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (animationDrawable.isRunning() == true) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			// Rows are appended here whatever the result, so detailEntitys is changed only on the
			// main thread.
			detailEntitys.addAll(rows);
			if("y".equals(result)){
				// Example: 23 bids label the second tab "参与投标(23)".
				category_tv_lists.get(1).setText("参与投标(" + count + ")");
				nocontent.setVisibility(View.GONE);
				handler.sendEmptyMessage(0);
			}
			
			if ("n".equals(result)) {
				nocontent.setVisibility(View.VISIBLE);
			}
			// Ends the pull gesture for both top and bottom refreshes.
			if(pull_list_view.isRefreshing()){
				pull_list_view.onRefreshComplete();
			}
			
		}
	}
	
	/**
	 * Renders each bid with one of three layouts, chosen by position, and decides how much of the
	 * quote and bidder details the viewer may see.
	 */
	private class MyAdpater extends BaseAdapter{

		@Override
		public int getCount() {
			return detailEntitys.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the bid; callers read detailEntitys directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Layout by position: 0 uses the top layout, the last row the bottom layout, and all
			// others the center one. The view's tag (0, 1, 2) records which layout it holds. With
			// 3 bids, rows 0, 1 and 2 get top, center and bottom.
			if(convertView == null){
				if(position == 0){	
					convertView = View.inflate(FindServiceDetailActivity.this, R.layout.find_service_detail_item_top, null);
					convertView.setTag(0);

					ImageView iv = (ImageView) convertView.findViewById(R.id.iv_zhongbiao);	//中标标识
					int status = Integer.parseInt(findServiceEntity.getStatus());
					// Status 2 or above shows the winning-bid mark on the top row.
					if(status>=2){
						iv.setVisibility(View.VISIBLE);
					}else{
						iv.setVisibility(View.GONE);
					}
					
					// With a single bid the top row is also the last, so its bottom band is
					// hidden.
					if(detailEntitys.size() == 1){
						RelativeLayout rl = (RelativeLayout) convertView.findViewById(R.id.rl_find_service_bottom);
						rl.setVisibility(View.GONE);
					}
					
				}else if(position == detailEntitys.size()-1){
					convertView = View.inflate(FindServiceDetailActivity.this, R.layout.find_service_detail_item_bottom, null);
					convertView.setTag(1);
				}else {
					convertView = View.inflate(FindServiceDetailActivity.this, R.layout.find_service_detail_item_center, null);
					convertView.setTag(2);
				}
			}else{
				// A recycled view is reused only if its tag matches the layout this position
				// needs; otherwise a fresh one is inflated.
				int tag = Integer.valueOf(convertView.getTag().toString());
				
				if(position == 0){	
					if(tag != 0){
						convertView = View.inflate(FindServiceDetailActivity.this, R.layout.find_service_detail_item_top, null);
						convertView.setTag(0);

						ImageView iv = (ImageView) convertView.findViewById(R.id.iv_zhongbiao);	//中标标识
						int status = Integer.parseInt(findServiceEntity.getStatus());
						if(status>=2){
							iv.setVisibility(View.VISIBLE);
						}else{
							iv.setVisibility(View.GONE);
						}
						
						if(detailEntitys.size() == 1){
							RelativeLayout rl = (RelativeLayout) convertView.findViewById(R.id.rl_find_service_bottom);
							rl.setVisibility(View.GONE);
						}
					}
				}else if(position == detailEntitys.size()-1){
					if(tag != 1){
						convertView = View.inflate(FindServiceDetailActivity.this, R.layout.find_service_detail_item_bottom, null);
						convertView.setTag(1);
					}
				}
				// Checked separately from the chain above because a middle position matches
				// neither of its branches.
				if(position != 0 && position != detailEntitys.size()-1){
					if(tag != 2){
						convertView = View.inflate(FindServiceDetailActivity.this, R.layout.find_service_detail_item_center, null);
						convertView.setTag(2);
					}
				}
				
			}
			
			ImageView face = (ImageView) convertView.findViewById(R.id.civ_find_service_detail_item_face);	//头像
			TextView name = (TextView) convertView.findViewById(R.id.tv_find_service_detail_item_name);	//昵称
			TextView vip = (TextView) convertView.findViewById(R.id.tv_find_service_detail_item_vip);	//评级
			TextView caseCount = (TextView) convertView.findViewById(R.id.tv_find_service_detail_item_casecount);	//样品数
			
			TextView city = (TextView) convertView.findViewById(R.id.tv_find_service_detail_item_city);	//城市
			TextView typeName = (TextView) convertView.findViewById(R.id.tv_find_service_detail_item_typename);	//类别
			TextView money = (TextView) convertView.findViewById(R.id.tv_find_service_detail_item_money);	//金额
			TextView completeTime = (TextView) convertView.findViewById(R.id.tv_find_service_detail_item_completetime);	//时间
			
			TextView summary = (TextView) convertView.findViewById(R.id.tv_find_service_detail_item_summary);	//简介
			
			LinearLayout hide = (LinearLayout) convertView.findViewById(R.id.ll_find_service_detail_item_hidden);	//隐藏信息
			LinearLayout noHide = (LinearLayout) convertView.findViewById(R.id.ll_find_service_detail_item_nohidden);	//无隐藏信息
			
			ImageView vip_iv = (ImageView) convertView.findViewById(R.id.iv_vip);	//VIP
			
			FindServiceDetailEntity entity = detailEntitys.get(position);
			// Face paths are relative and are prefixed with Common.HOST.
			imageLoader.displayImage(Common.HOST + entity.getFaceimg(), face,options2);
			// Only "0" and "1" change the name colour and VIP icon; any other value keeps what the
			// recycled view had.
			if("0".equals(entity.getVip())){	//不是vip
				name.setTextColor(getResources().getColor(R.color.common_black));
				vip_iv.setVisibility(View.INVISIBLE);
			}else if("1".equals(entity.getVip())){	//是vip
				name.setTextColor(getResources().getColor(R.color.vip_name));	//文字颜色
				vip_iv.setVisibility(View.VISIBLE);
			}
			name.setText(entity.getUser_name());
			vip.setText(entity.getVip());
			caseCount.setText(entity.getCaseCount() + "个样品");
			
			city.setText(entity.getAddress());
			typeName.setText(entity.getType_name());
			completeTime.setText("工期：" + entity.getCompleteTime());
			
			summary.setText(entity.getSummary());
			
			// Reset first so a recycled view does not keep the hidden-info block from its previous
			// row.
			hide.setVisibility(View.GONE);
			
			int status = Integer.parseInt(findServiceEntity.getStatus());
			
			
			// The publisher and the bidder themself always see the real quote. Other logged-in
			// users see "****" when the bid hides its money, and when the bid sets isEndOvert they
			// see the hidden-info block until the task status reaches 6.
			if(Common.currUser != null && Common.currUser.isLogin()){
				
				if(findServiceEntity.getUserId()==Common.currUser.getId()){
					money.setText("报价：￥" + entity.getMoney());
					
				}else{
					if(entity.getUserId() == Common.currUser.getId()){	//当前用户即为该投标人
						money.setText("报价：￥" + entity.getMoney());
						
					}else{
						
						if(entity.isIsHideMoney()){
							money.setText("报价：****");
						}else{
							money.setText("报价：￥" + entity.getMoney());
						}
						if(entity.isIsEndOvert()){
							if(status>=6){
								hide.setVisibility(View.GONE);
								noHide.setVisibility(View.VISIBLE);
							}else{
								hide.setVisibility(View.VISIBLE);
								noHide.setVisibility(View.GONE);
							}
						}else{
							hide.setVisibility(View.GONE);
							noHide.setVisibility(View.VISIBLE);
						}
					}
				}
				
			}else{
				// Logged-out viewers get the same quote masking, but the hidden-info block stays
				// whenever isEndOvert is set, whatever the status.
				if(entity.isIsHideMoney()){
					money.setText("报价：****");
				}else{
					money.setText("报价：￥" + entity.getMoney());
				}
				if(entity.isIsEndOvert()){
					hide.setVisibility(View.VISIBLE);
					noHide.setVisibility(View.GONE);
				}else{
					hide.setVisibility(View.GONE);
					noHide.setVisibility(View.VISIBLE);
				}
			}
			
			return convertView;
		}
	}
	
	/**
	 * Tab switcher: tag is this tab's index (0 task info, 1 bids), compared with currIndex to move
	 * the slider and swap the visible panel.
	 */
	private class MyClickListener implements View.OnClickListener {
		private int tag;

		public MyClickListener(int tag) {
			this.tag = tag;

		}

		public void onClick(View v) {
			if (tag != currIndex) {
				// Example with offset 540: going from tab 1 to tab 0 animates the slider from x
				// 540 to 0, and fillAfter keeps it there.
				Animation animation = new TranslateAnimation(offset
						* currIndex, offset * tag, 0, 0);
				animation.setFillAfter(true);
				animation.setDuration(500);
				square_slider.startAnimation(animation);
				category_tv_lists.get(currIndex).setTextColor(
						getResources().getColor(R.color.common_gray));
				// currIndex is updated between the two colour changes so the old tab turns gray
				// and the new one green.
				currIndex = tag;
				category_tv_lists.get(currIndex).setTextColor(
						getResources().getColor(R.color.common_green));
				
				if(tag == 0){
					find_service_detail_ll_0.setVisibility(View.VISIBLE);
					find_service_detail_ll_1.setVisibility(View.GONE);
				}else{
					find_service_detail_ll_0.setVisibility(View.GONE);
					find_service_detail_ll_1.setVisibility(View.VISIBLE);
				}
			}
		}

	}
	
	
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// The adapter is created and attached on the first bid load; later loads only
				// notify it, since it reads detailEntitys directly.
				if(adpater == null){
					adpater = new MyAdpater();
					pull_list_view.getRefreshableView().setAdapter(adpater);
				}else{
					adpater.notifyDataSetChanged();
				}
				break;
			case 1:
				int status = Integer.parseInt(findServiceEntity.getStatus());
				if(Common.currUser != null && Common.currUser.isLogin()){	//登录后
					if(findServiceEntity.getUserId()==Common.currUser.getId()){	//我自己发布的
						// Status 0 means bidding is open; the static flag tells other screens to
						// show the cooperate button and is cleared in onDestroy.
						if(status==0){	//招标中时显示合作按钮
							Common.isShowHeZuo = true;
						}
					}
				}
				
				taskid_tv.setText("任务编号：" + findServiceEntity.getNumber());
				title_tv.setText(findServiceEntity.getTitle());
				city_tv.setText(findServiceEntity.getCity());
				// Status below 2 is shown as bidding, 2 to 4 as in progress, and 5 to 7 as
				// finished; a status above 7 leaves the text unchanged.
				if(status<2){
					isApprove_tv.setText("投标中");
				}else if(status<5){
					isApprove_tv.setText("进行中");
				}else if(status <= 7){
					isApprove_tv.setText("已完成");
				}
				
				if(Common.currUser != null && Common.currUser.isLogin()){	//登录后
					// The entrust label appears from status 3 for logged-in users; for logged-out
					// users its visibility is left as the layout sets it.
					if(status>=3){
						isEntrust_tv.setVisibility(View.VISIBLE);
					}else{
						isEntrust_tv.setVisibility(View.GONE);
					}
				}
				
				money_tv.setText("￥" + findServiceEntity.getMoney());
				summary_tv.setText(findServiceEntity.getSummary());
				
				// Remaining time runs from now until the task's end date.
				time_tv.setText("剩余：" + Utils.getSurplusTime(new Date(), findServiceEntity.getEndDate()));
				
				// An empty picture path or the literal text "null" hides the image view instead of
				// loading a placeholder.
				if(!TextUtils.isEmpty(findServiceEntity.getPicture()) 
						&& !"null".equals(findServiceEntity.getPicture())){
					picture_iv.setVisibility(View.VISIBLE);
					imageLoader.displayImage(Common.HOST + findServiceEntity.getPicture(), picture_iv, options);
				}else{
					picture_iv.setVisibility(View.GONE);
				}
				break;

			default:
				break;
			}
		};
	};
	
	
}
