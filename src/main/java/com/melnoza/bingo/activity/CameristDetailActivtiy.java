/*
 * Shows one photographer's profile and a paged list of their cases in a pull-to-refresh list, and
 * lets the signed-in user follow, collect, chat, praise or dispraise cases and request cooperation
 * on a task. onCreate reads the extras and starts two background tasks, one for the profile and
 * one for a page of cases. Both post message 0 to the handler, which copies the fetched cases into
 * the adapter's list and builds the adapter only once the profile exists. Row 0 is a header bound
 * from the profile, and the rows after it are cases. Other screens' state is shared through static
 * Common fields: the current user, the selected case, the service entity, the image viewer list
 * and the modified flag.
 */
package com.melnoza.bingo.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chatuidemo.activity.ChatActivity;
import com.melnoza.bingo.R;
import com.melnoza.bingo.common.Common;
import com.melnoza.bingo.entity.CameristEntity;
import com.melnoza.bingo.entity.CaseEntity;
import com.melnoza.bingo.entity.CollectionEntity;
import com.melnoza.bingo.entity.PhoneEntity;
import com.melnoza.bingo.refresh.PullToRefreshBase;
import com.melnoza.bingo.refresh.PullToRefreshListView;
import com.melnoza.bingo.ui.CircleImageView;
import com.melnoza.bingo.util.HttpTool;
import com.melnoza.bingo.util.LogUtil;
import com.melnoza.bingo.util.MyToast;
import com.melnoza.bingo.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("ResourceAsColor")
public class CameristDetailActivtiy extends BaseActivity
{
	/**
	 * Photographer id from the "userid" extra, or -1 when absent. It is sent with the profile and
	 * case requests and passed on to the review screen.
	 */
	private int userid;
	/**
	 * Profile of the photographer, null until the profile task succeeds. The header, chat, follow,
	 * collect and cooperation code all read it, and the follow and collect tasks update its flags
	 * in place.
	 */
	private CameristEntity entity;
	/**
	 * One-based page of cases to request next. A pull-down resets it to 1, and a pull-up raises it
	 * only while it stays within total.
	 */
	private int page = 1;
	private PullToRefreshListView pull_list_view;
	/**
	 * Page size. It is sent as "pageindex" and is also the divisor when total is worked out from
	 * the item count.
	 */
	private int pageCount = 10;
	private ImageView dock_left_iv, dock_right_iv;
	private TextView dock_center_tv;
	/**
	 * Computed as (items - 1) / pageCount + 1 with integer division. For example, 23 items give 22
	 * / 10 + 1 = 3 pages, and 0 items give -1 / 10 + 1 = 1, because Java truncates toward zero.
	 */
	private int total = 1;// 页的总数
	private LinearLayout nocontent;
	/**
	 * List the adapter reads. It is rewritten only by the handler, on the UI thread.
	 */
	private ArrayList<CollectionEntity> collectionEntities = new ArrayList<CollectionEntity>();
	/**
	 * Accumulates fetched pages. It is cleared before a page-1 request and appended to after each
	 * case request.
	 */
	private ArrayList<CollectionEntity> collectionEntities2 = new ArrayList<CollectionEntity>();
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private MyAdapter adapter;
	/**
	 * Case count read from the profile response and shown in the header as the size of the photo
	 * collection.
	 */
	private int pageTotal;
	/**
	 * options is used for case photos, and options2 is used for the round face image with a face
	 * placeholder.
	 */
	DisplayImageOptions options, options2;
	private AnimationDrawable animationDrawable;
	private LinearLayout common_progressbar;
	private ImageView common_progress_iv, chatImage;
	private TextView common_progress_tv;
	private Button hezuo_but;
	/**
	 * Value of the "index" extra. The value 1 makes the cooperation button confirm a task, and any
	 * other value opens the publish screen.
	 */
	private int index = -1;
	/**
	 * Case taken from Common when the screen opens. When it is non-null, follow and collect
	 * results set Common.isAttrModify, and collect also copies its flag here.
	 */
	private CaseEntity caseEntity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camerist_detail);
		userid = getIntent().getIntExtra("userid", -1);
		index = getIntent().getIntExtra("index", -1);
		caseEntity = Common.caseEntity;
		dock_left_iv = (ImageView)findViewById(R.id.dock_left_iv);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_right_iv =  (ImageView)findViewById(R.id.dock_right_iv);
		dock_right_iv.setVisibility(View.VISIBLE);
		dock_right_iv.setImageResource(R.drawable.gray_share);
		dock_center_tv = (TextView)findViewById(R.id.dock_center_tv);
		dock_center_tv.setVisibility(View.VISIBLE);
		dock_center_tv.setText("摄影师详情");
		nocontent = (LinearLayout)findViewById(R.id.iv_nocontent);
		// Bottom padding of a quarter of the screen height; on a 1920 px tall screen this is 480
		// px.
		nocontent.setPadding(0, 0,0, (int) Utils.getScreenHeight(this)/4);
		hezuo_but = (Button)findViewById(R.id.but_camerist_detail_hezuo);
		// The cooperation button shows only when Common.isShowHeZuo is set. With a service entity
		// present, its status is parsed as an integer: "0" keeps the button visible, and "1" or
		// any other positive value hides it.
		if (Common.isShowHeZuo)
		{
			if(Common.findServiceEntity != null)
			{
				int status = Integer.parseInt(Common.findServiceEntity.getStatus());
				if (status > 0)
					hezuo_but.setVisibility(View.GONE);
				else
					hezuo_but.setVisibility(View.VISIBLE);
			}else
			{
				hezuo_but.setVisibility(View.VISIBLE);
			}
		}else
		{
			hezuo_but.setVisibility(View.GONE);
		}
		pull_list_view = (PullToRefreshListView)findViewById(R.id.pull_list_view);
		// 下拉上拉刷新监听器的设置
		pull_list_view
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

					@Override
					public void onRefresh() {
						if (pull_list_view.hasPullFromTop()) {// 下拉刷新
							// A pull-down reloads the profile and the cases from page 1, which
							// replaces the held list. The next pull-up asks for page 2.
							page = 1;
							loadCameristDetail task = new loadCameristDetail();
							task.execute();
							new getCaseDetail().execute();
						} else {// 上拉加载
							// For example, with page 2 and total 3, page 3 is fetched. With page 3
							// and total 3, a toast says this is the last page, and
							// onRefreshComplete is called here because no task will end the pull.
							if (page + 1 <= total) {
								page++;
								getCaseDetail task = new getCaseDetail();
								task.execute();
							} else {
								MyToast.show(CameristDetailActivtiy.this, "已经是最后一页",
										Toast.LENGTH_SHORT);
								pull_list_view.onRefreshComplete();
							}
						}
					}
				});
		common_progressbar = (LinearLayout)findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView)findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView)findViewById(R.id.common_progress_tv);
		// The loading animation is the view's background, so getBackground returns it. Each task's
		// onPreExecute starts it, and onPostExecute stops it.
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		animationDrawable = (AnimationDrawable) common_progress_iv
				.getBackground();
		// The second cacheOnDisc call replaces the first, so case photos are cached on disk as
		// well as in memory.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.default_image_background)
				// 设置图片下载期间显示的图片
				.showImageForEmptyUri(R.drawable.default_image_background)
				// 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.default_image_background)
				// 设置图片加载或解码过程中发生错误显示的图片
				.cacheInMemory(true)
				// 设置下载的图片是否缓存在内存中
				.cacheOnDisc(false)
				// 设置下载的图片是否缓存在SD卡中
				.cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.ALPHA_8)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
		options2 = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.default_face_background)
				// 设置图片下载期间显示的图片
				.showImageForEmptyUri(R.drawable.default_face_background)
				// 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.default_face_background)
				// 设置图片加载或解码过程中发生错误显示的图片
				.cacheInMemory(true)
				// 设置下载的图片是否缓存在内存中
				.cacheOnDisc(true)
				// 设置下载的图片是否缓存在SD卡中
				.cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.ALPHA_8)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
		// The two requests run separately and may finish in either order. The handler shows
		// nothing until the profile exists, so whichever finishes second fills the list.
		loadCameristDetail task = new loadCameristDetail();
		task.execute();
		getCaseDetail task1 = new getCaseDetail();
		task1.execute();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Resume also runs right after onCreate, when the list is still empty, so this only
		// redraws the rows after the first page has been shown, picking up any changes made to the
		// shared case objects.
		if (!collectionEntities.isEmpty())
		{
			handler.sendEmptyMessage(0);
		}
	}
	/**
	 * 处理异步加载的数据
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// The case task fills only collectionEntities2, from its onPostExecute. The
				// adapter reads only collectionEntities, and this copy runs on the UI thread, so
				// the adapter's list never changes while a fetch is in progress.
				collectionEntities.clear();
				collectionEntities.addAll(collectionEntities2);
				// The header row binds the profile, so the list waits for it. The adapter is
				// created on the first load after that, whichever task finishes it. Later loads
				// only notify it.
				if (entity == null)
					break;
				if (adapter == null)
				{
					adapter = new MyAdapter();
					pull_list_view.getRefreshableView()
							.setAdapter(adapter);
				} else
				{
					adapter.notifyDataSetChanged();
				}
				break;
			}
		}
	};
	/**
	 * Takes a View so it can act as a click handler. With index 1, it confirms cooperation on the
	 * "taskId" extra (-1 if absent); otherwise it opens the publish screen with a slide-up
	 * transition.
	 */
	public void Cooperation(View v)
	{
		if (index == 1)
		{
			int taskId = getIntent().getIntExtra("taskId", -1);
			showAlterDialog(taskId);
		}else
		{
			Intent intent = new Intent(this,PublishActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.out_to_up, R.anim.in_from_down);
		}
	}
	/**
	 * Builds a two-button dialog. Confirm starts the status change with the task id as a string
	 * and then dismisses the dialog, and the request carries on after it closes.
	 */
	private void showAlterDialog(final int taskId)
	{
		final Dialog dialog = new Dialog(this, R.style.Theme_dialog);
		View view = View.inflate(this, R.layout.dialog, null);
		TextView title = (TextView)view.findViewById(R.id.dialog_title);
		TextView content = (TextView)view.findViewById(R.id.dialog_content);
		TextView quxiao = (TextView)view.findViewById(R.id.dialog_quxiao);
		TextView queren = (TextView)view.findViewById(R.id.dialog_queren);
		title.setText("合作");
		content.setText("确认要与此摄影师合作吗？");
		quxiao.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		queren.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				modifyStatus taks = new modifyStatus();
				taks.execute(taskId+"");
				dialog.dismiss();
			}
		});
	    dialog.setContentView(view);
	    dialog.setCanceledOnTouchOutside(true);
	    dialog.show();
	}
	public void clickLeft(View view)
	{
		// The transition override comes after finish so that it applies to this screen's exit.
		finish();
		overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
	}
	public void clickRight(View view)
	{
		 showShare();
	}
	/**
	 * Opens the review screen for the same photographer id.
	 */
	public void Pingjia(View view)
	{
		Intent intent = new Intent(this,BaskShowActivity.class);
    	intent.putExtra("userid", userid);
    	startActivity(intent);
	}
	/**
	 * The clicked view is cast to ImageView because the follow task swaps its icon when the server
	 * replies. Without a signed-in user, only a toast is shown.
	 */
	public void Attertion(View view)
	{
		if (Common.currUser != null && Common.currUser.getisLogin())
		{
			AttentionTask task = new AttentionTask((ImageView)view);
			task.execute();
		} else
		{
			MyToast.show(this, "您还没有登录", Toast.LENGTH_SHORT);
		}
	}
	/**
	 * Works the same way as following, but with the collect request and icons.
	 */
	public void Collection(View view)
	{
		if (Common.currUser != null && Common.currUser.getisLogin())
		{
			CollectTask task = new CollectTask((ImageView)view);
			task.execute();
		} else
		{
			MyToast.show(this, "您还没有登录", Toast.LENGTH_SHORT);
		}
	}
	/**
	 * Opens chat with the profile's IM account as the "userId" extra. Without a signed-in user,
	 * only a toast is shown.
	 */
	public void chat(View view)
	{
		if (Common.currUser!=null && Common.currUser.getisLogin())
		{
			Intent intent = new Intent(this,ChatActivity.class);
			intent.putExtra("userId", entity.getImaccount());
			startActivity(intent);
		}else
		{
			MyToast.show(this, "您还没有登录", Toast.LENGTH_SHORT);
		}
	}
	/**
	 * Loads the profile. msg starts as a generic failure text, is replaced by the network text
	 * when offline, or by the server's Msg on a non-"y" status. onPostExecute shows it on failure.
	 */
	private class loadCameristDetail extends AsyncTask<String, String, String> {
		String msg = "加载失败";
		boolean flag = true;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// This check runs on the UI thread before the request. When offline, flag makes
			// doInBackground skip the request and return "n".
			if (!Utils.isOpenNetwork(CameristDetailActivtiy.this)) {
				msg = "当前网络不可用";
				flag = false;
			}
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
		}

		/**
		 * 获取摄影师详情(异步加载数据)
		 */
		@Override
		protected String doInBackground(String... params) {
			if (flag) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("userid", userid + "");
				// loginid is sent only when a user is signed in and is viewing someone else's
				// profile, not their own.
				if (Common.currUser != null && Common.currUser.isLogin() && Common.currUser.getId() != userid)
				{
					map.put("loginid", Common.currUser.getId()+"");
				}
				try {
					String json = HttpTool.postHttp("API/Square/GetPhotographerDetail", map);
					JSONObject ob = new JSONObject(json);
					String status = ob.getString("Status");
					// Read before the status check, so a failed response that still carries
					// PageTotal also changes the header's case count. A missing key throws and
					// ends up in the generic failure message.
					pageTotal = ob.getInt("PageTotal");
					if ("y".equals(status)) {
						// A successful load replaces the profile object, so follow and collect
						// flags set on the old object give way to the server's values.
						entity = CameristEntity.getInstance(ob.getJSONObject("Data"));
						return "y";
					} else {
						msg = ob.getString("Msg");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return "n";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// All tasks share one overlay. Whichever task finishes first stops the animation and
			// hides the overlay, even if another task is still running.
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if (pull_list_view.isRefreshing()) {
				pull_list_view.onRefreshComplete();
			}
			// On success, message 0 is posted, which builds or refreshes the list now that the
			// profile exists.
			if ("y".equals(result)) {
				handler.sendEmptyMessage(0);
			} else {
				MyToast.show(CameristDetailActivtiy.this, msg,
						Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * Fetches one page of cases for the current page value. Unlike the profile task, it shows no
	 * overlay and no failure toast; msg is only recorded.
	 */
	private class getCaseDetail extends
			AsyncTask<String, String, String> {
		private String msg;
		private boolean flag = true;
		// Cases read in the background, handed to collectionEntities2 on the main thread.
		private ArrayList<CollectionEntity> rows = new ArrayList<CollectionEntity>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(CameristDetailActivtiy.this)) {
				msg = "当前网络不可用";
				flag = false;
			}
			// The page-1 clear happens here, on the UI thread, so a refresh replaces the
			// accumulated pages instead of appending to them. The adapter's own list stays
			// unchanged until the handler copies.
			if (page == 1)
				collectionEntities2.clear();
		}

		@Override
		protected String doInBackground(String... params) {
			if (flag) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("page", page + "");
				map.put("pageindex", pageCount + "");
				map.put("UserId", userid+"");
				try {
					String json = HttpTool
							.postHttp(
									"API/UserCenter/GetUserCaseList", map);
					JSONObject ob = new JSONObject(json);
					String status = ob.getString("Status");
					msg = ob.getString("Msg");
					// In this response, PageTotal is an item count, not a page count, and it is
					// turned into pages with the rounding up shown on total.
					int itemTotal = ob.getInt("PageTotal");
					total = (itemTotal - 1) / pageCount + 1;
					if ("y".equals(status)) {
						JSONArray array = ob.getJSONArray("Data");
						// Each JSON object becomes one case in the task's own rows list. An object
						// that fails to parse ends the loop, and the task returns "n".
						for (int i = 0; i < array.length(); i++) {
							CollectionEntity collection = CollectionEntity
									.getInstance(array.getJSONObject(i));
							rows.add(collection);
						}
						return "y";
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return "n";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (pull_list_view.isRefreshing()) {
				pull_list_view.onRefreshComplete();
			}
			// This runs for both results. On "n", rows holds whatever was parsed before the
			// failure, and it reaches the adapter only when a later message 0 copies the list.
			collectionEntities2.addAll(rows);
			if ("y".equals(result)) {
				handler.sendEmptyMessage(0);
			}
		}
	}
	/**
	 * Adapter with two row types: row 0 is the profile header, and rows 1 onward are cases at
	 * index position - 1.
	 */
	private class MyAdapter extends BaseAdapter
	{
		@Override
		public int getCount() {
			// Row 0 is the profile header and the rows after it are the loaded cases.
			return collectionEntities.size()+1;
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
			// The tag records which layout a view holds: 0 for the header and 1 for a case. A
			// recycled view with the wrong tag is replaced by a fresh inflate. For example, a
			// header view offered for row 3 carries tag 0, so a case layout is inflated instead.
			if (convertView == null)
			{
				if (position == 0)
				{
					convertView = View.inflate(CameristDetailActivtiy.this,R.layout.camerist_detail_item_top, null);
					convertView.setTag(0);
				}else
				{
					convertView = View.inflate(CameristDetailActivtiy.this,R.layout.camerist_detail_item_bottom, null);
					convertView.setTag(1);
				}
			} else
			{
				int tag = Integer.valueOf(convertView.getTag().toString());
				if (position == 0 && tag != 0)
				{
					convertView = View.inflate(CameristDetailActivtiy.this,R.layout.camerist_detail_item_top, null);
					convertView.setTag(0);
				}
				if (position != 0 && tag != 1)
				{
					convertView = View.inflate(CameristDetailActivtiy.this,R.layout.camerist_detail_item_bottom, null);
					convertView.setTag(1);
				}
			}
			if (position == 0)
			{
				ImageView attr_iv = (ImageView)convertView.findViewById(R.id.iv_Attr);
				ImageView coll_iv = (ImageView)convertView.findViewById(R.id.iv_Coll);
				chatImage = (ImageView)convertView.findViewById(R.id.iv_camerist_detail_chat);
				// On the user's own profile, the chat, follow and collect icons are hidden but
				// keep their space.
				if (Common.currUser != null && Common.currUser.getisLogin() && Common.currUser.getId() == entity.getId())
				{
					chatImage.setVisibility(View.INVISIBLE);
					attr_iv.setVisibility(View.INVISIBLE);
					coll_iv.setVisibility(View.INVISIBLE);
				}
				ImageView vip_iv = (ImageView)convertView.findViewById(R.id.iv_camerist_detail_item_vip);
				CircleImageView civ = (CircleImageView)convertView.findViewById(R.id.civ_camerist_detail_item);
				TextView view = (TextView)convertView.findViewById(R.id.tv_camerist_detail_item_vip);
				TextView name = (TextView)convertView.findViewById(R.id.camerist_detail_name);
				TextView city = (TextView)convertView.findViewById(R.id.tv_camerist_detail_item_city);
				TextView typename = (TextView)convertView.findViewById(R.id.tv_camerist_detail_item_typename);
				TextView summary = (TextView)convertView.findViewById(R.id.tv_camerist_detail_item_summary);
				TextView caseCount = (TextView)convertView.findViewById(R.id.tv_camerist_detail_item_caseCount);
				// "0" and "1" pick the follow icon. Any other value leaves whatever image the view
				// already had.
				if ("0".equals(entity.getIsAttr()))
				{
					attr_iv.setImageResource(R.drawable.bigweiguanzhu2x);
				}else if ("1".equals(entity.getIsAttr())){
					attr_iv.setImageResource(R.drawable.green_notice);
				} 
				if ("0".equals(entity.getIsColl()))
				{
					coll_iv.setImageResource(R.drawable.shouchang2x);
				}else if ("1".equals(entity.getIsColl())){
					coll_iv.setImageResource(R.drawable.green_collect);
				}
				try {
					// VIP status shows the badge and switches the name color. A value other than
					// "0" or "1" leaves both as they were.
					if ("0".equals(entity.getVip())) {
						vip_iv.setVisibility(View.GONE);
						name.setTextColor(getResources().getColor(R.color.black));
					} else if ("1".equals(entity.getVip())) {
						vip_iv.setVisibility(View.VISIBLE);
						name.setTextColor(getResources().getColor(R.color.vip_name));
					}
					name.setText(entity.getUser_name());
					city.setText(entity.getAddress());
					typename.setText(entity.getType_name());
					summary.setText(entity.getSummary());
					caseCount.setText("作品图集(" + pageTotal + ")");
					// Image paths from the server are relative and are prefixed with Common.HOST.
					imageLoader.displayImage(Common.HOST+entity.getFaceimg(), civ, options2);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (position > 0)
			{
				FrameLayout main_item_fl = (FrameLayout)convertView.findViewById(R.id.main_item_fl);
				// Each case image frame is a square with the side equal to the screen width; for
				// example, 1080 px gives a 1080 x 1080 frame.
				float width = Utils.getScreenWidth(CameristDetailActivtiy.this);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)width, (int)width);
				main_item_fl.setLayoutParams(params);
				TextView Comment = (TextView)convertView.findViewById(R.id.tv_camerist_detail_item_bottom_commentsum);
				TextView praise = (TextView)convertView.findViewById(R.id.tv_camerist_detail_item_bottom_praise);
				TextView dispraise = (TextView)convertView.findViewById(R.id.tv_camerist_detail_item_bottom_dispraise);
				TextView title = (TextView)convertView.findViewById(R.id.tv_camerist_detail_item_bottom_collectionname);
				TextView typename = (TextView)convertView.findViewById(R.id.tv_camerist_detail_item_bottom_casetype);
				LinearLayout praise_ll = (LinearLayout)convertView.findViewById(R.id.ll_camerist_detail_item_bottom_praise);
				LinearLayout disPraise_ll = (LinearLayout)convertView.findViewById(R.id.ll_camerist_detail_item_bottom_dispraise);
				LinearLayout comm_ll = (LinearLayout)convertView.findViewById(R.id.ll_camerist_detail_item_bottom_comm);
				// The listeners get the case index, not the row, so row 1 maps to case 0. The
				// praise counts they update are the text views of this row.
				praise_ll.setOnClickListener(new PraiseClick(position-1,praise));
				disPraise_ll.setOnClickListener(new DisPraiseClick(position-1,dispraise));
				ImageView iv = (ImageView)convertView.findViewById(R.id.iv_camerist_detail_item_bottom);
				iv.setOnClickListener(new CaseImageClick(position-1));
				try {
					// A case that fails to bind throws here and is caught. Its text and image are
					// left as they were.
					CollectionEntity entity = collectionEntities.get(position-1);
					comm_ll.setOnClickListener(new CommonClick(entity));
					Comment.setText(entity.getCommentSum()+"");
					praise.setText(entity.getPraise()+"");
					dispraise.setText(entity.getDispraise()+"");
					title.setText(entity.getTitle()+"");
					typename.setText(entity.getAttrSort()+"");
					imageLoader.displayImage(Common.HOST+entity.getPhotoList(), iv, options);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return convertView;
		}
	}

	/**
	 * Opens the comment screen for one case. The case is stored in Common.collectionEntity, and
	 * its ID is sent as "CaseId".
	 */
	private class CommonClick implements OnClickListener
	{
		private CollectionEntity entity;

		public CommonClick(CollectionEntity entity)
		{
			this.entity = entity;
		}
		@Override
		public void onClick(View v) {
				Intent intent = new Intent(CameristDetailActivtiy.this, CommActivity.class);
				Common.collectionEntity = entity;
				intent.putExtra("CaseId", entity.getID());
				startActivity(intent);
		}

	}
	/**
	 * Looks up the case by index when clicked, so it acts on whatever case holds that index at
	 * that moment. Without a signed-in user, only a toast is shown.
	 */
	private class PraiseClick implements OnClickListener
	{
		private int position;
		private TextView tv;

		public PraiseClick(int position, TextView tv)
		{
			this.position = position;
			this.tv = tv;
		}

		@Override
		public void onClick(View v) {
			
			if (Common.currUser != null && Common.currUser.getisLogin())
			{
				PraiseCaseTask task = new PraiseCaseTask(tv);
				task.execute(collectionEntities.get(position).getID()+"");
			} else
			{
				MyToast.show(CameristDetailActivtiy.this, "您还没有登录", Toast.LENGTH_SHORT);
			}
		}
	}
	/**
	 * Works the same way as PraiseClick, but starts the dispraise request.
	 */
	private class DisPraiseClick implements OnClickListener
	{
		private int position;
		private TextView tv;

		public DisPraiseClick(int position, TextView tv)
		{
			this.position = position;
			this.tv = tv;
		}

		@Override
		public void onClick(View v) {
				if (Common.currUser != null && Common.currUser.getisLogin())
				{
					DispraiseCaseTask task = new DispraiseCaseTask(tv);
					task.execute(collectionEntities.get(position).getID()+"");
				} else
				{
					MyToast.show(CameristDetailActivtiy.this, "您还没有登录", Toast.LENGTH_SHORT);
				}
		}
	}

	/**
	 * Toggles a praise on one case, with the case id as the first parameter and Types "0". The
	 * row's count is adjusted locally from the reply's Msg, without reloading the list.
	 */
	private class PraiseCaseTask extends
			AsyncTask<String, String, String> {
		private String msg = "赞失败";
		private boolean flag = true;
		private TextView tv;

		public PraiseCaseTask(TextView tv)
		{
			this.tv = tv;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(CameristDetailActivtiy.this)) {
				msg = "当前网络不可用";
				flag = false;
			}
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
		}

		@Override
		protected String doInBackground(String... params) {
			if (flag) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("JectId", params[0]);
				map.put("UserID", Common.currUser.getId()+"");
				map.put("Types", "0");
				try {
					String json = HttpTool
							.postHttp("API/Square/PraiseCase",
									map);
					JSONObject ob = new JSONObject(json);
					msg = ob.getString("Msg");
					String status = ob.getString("Status");
					if ("y".equals(status)) {
						return "y";
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return "n";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if ("y".equals(result))
			{
				// The text view's current number is adjusted by one: "success" turns "5" into "6",
				// and the cancel message turns "5" into "4". A "y" with any other Msg leaves the
				// count unchanged.
				if ("success".equals(msg))
				{
					tv.setText((Integer.parseInt(tv.getText().toString()) + 1) +"");
				} else if ("已取消赞".equals(msg))
				{
					tv.setText((Integer.parseInt(tv.getText().toString()) - 1) + "");
				}
			} else if ("n".equals(result))
			{
				MyToast.show(CameristDetailActivtiy.this, msg, Toast.LENGTH_SHORT);
			}
		}
	}
	/**
	 * Works the same way as PraiseCaseTask, but posts to the dispraise endpoint and compares
	 * against the cancel-dispraise message.
	 */
	private class DispraiseCaseTask extends
			AsyncTask<String, String, String> {
		private String msg = "踩失败";
		private boolean flag = true;
		private TextView tv;

		public DispraiseCaseTask(TextView tv)
		{
			this.tv = tv;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(CameristDetailActivtiy.this)) {
				msg = "当前网络不可用";
				flag = false;
			}
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
		}

		@Override
		protected String doInBackground(String... params) {
			if (flag) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("JectId", params[0]);
				map.put("UserID", Common.currUser.getId()+"");
				map.put("Types", "0");
				try {
					String json = HttpTool
							.postHttp("API/Square/DispraiseCase",
									map);
					JSONObject ob = new JSONObject(json);
					msg = ob.getString("Msg");
					String status = ob.getString("Status");
					if ("y".equals(status)) {
						return "y";
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return "n";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if ("y".equals(result))
			{
				// For example, "success" turns "2" into "3", and "已取消踩" turns "2" into "1".
				if ("success".equals(msg))
				{
					tv.setText((Integer.parseInt(tv.getText().toString()) + 1) +"");
				} else if ("已取消踩".equals(msg))
				{
					tv.setText((Integer.parseInt(tv.getText().toString()) - 1) + "");
				}
			} else if ("n".equals(result))
			{
				MyToast.show(CameristDetailActivtiy.this, msg, Toast.LENGTH_SHORT);
			}
		}
	}
	/**
	 * Toggles following the photographer, with attrType "2". The server decides whether this call
	 * follows or unfollows, and its Msg tells which.
	 */
	private class AttentionTask extends AsyncTask<String, String, String>
	{
		String msg;
		boolean flag = true;
		ImageView iv;

		public AttentionTask(ImageView iv)
		{
			this.iv = iv;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(CameristDetailActivtiy.this)) {
				msg = "当前网络不可用";
				flag = false;
			}
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
		}

		@Override
		protected String doInBackground(String... params) {
			// When offline, this returns before touching Common.currUser or the profile, and
			// onPostExecute shows the network text.
			if (!flag)
				return "n";
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("userId", Common.currUser.getId() + "");
			map.put("attrId", entity.getId() + "");
			map.put("attrType", "2");
			try {
				String json = HttpTool.postHttp("API/BgAttention/AddAttention", map);
				JSONObject ob = new JSONObject(json);
				String status = ob.getString("Status");
				msg = ob.getString("Msg");
				if ("y".equals(status)) {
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
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if ("y".equals(result)) {
				// The icon, and the profile the header is bound from, follow the server's Msg
				// text. A successful response with any other message leaves them unchanged.
				if ("关注成功".equals(msg)) {
					iv.setImageResource(R.drawable.green_notice);
					entity.setIsAttr("1");
				} else if ("已取消关注".equals(msg)) {
					iv.setImageResource(R.drawable.bigweiguanzhu2x);
					entity.setIsAttr("0");
				}
				// Marks the shared modified flag only when this screen was opened with a case in
				// Common, whether the reply followed or unfollowed.
				if (caseEntity != null)
				{
					Common.isAttrModify = 1;
				}
			} else {
				MyToast.show(CameristDetailActivtiy.this, msg,Toast.LENGTH_SHORT);
			}
		}

	}
	/**
	 * Toggles collecting the photographer, with collectType "2". As with following, the server's
	 * Msg tells which way the toggle went.
	 */
	private class CollectTask extends AsyncTask<String, String, String>
	{
		String msg;
		boolean flag = true;
		ImageView iv;

		public CollectTask(ImageView iv)
		{
			this.iv = iv;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(CameristDetailActivtiy.this)) {
				msg = "当前网络不可用";
				flag = false;
			}
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
		}

		@Override
		protected String doInBackground(String... params) {
			if (!flag)
				return "n";
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("userId", Common.currUser.getId() + "");
			map.put("collectId", entity.getId() + "");
			map.put("collectType", "2");
			try {
				String json = HttpTool.postHttp("API/BgCollect/AddCollect", map);
				JSONObject ob = new JSONObject(json);
				String status = ob.getString("Status");
				msg = ob.getString("Msg");
				if ("y".equals(status)) {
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
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if ("y".equals(result)) {
				// The new flag is written to both the profile and, if present, the shared case, so
				// both hold the same collected state.
				if ("收藏成功".equals(msg)) {
					iv.setImageResource(R.drawable.green_collect);
					entity.setIsColl("1");
					if (caseEntity != null)
						caseEntity.setIsColl("1");
				} else if ("已取消收藏".equals(msg)) {
					iv.setImageResource(R.drawable.shouchang2x);
					entity.setIsColl("0");
					if (caseEntity != null)
						caseEntity.setIsColl("0");
				} 
				if (caseEntity != null)
				{
					Common.isAttrModify = 1;
				}
			} else {
				MyToast.show(CameristDetailActivtiy.this, msg,Toast.LENGTH_SHORT);
			}
		}

	}
	/**
	 * Opens the image viewer for one case. It fills Common.imageToSeeList with HOST-prefixed URLs,
	 * starts at index 0, sets both viewer flags and stores the case, all before starting the
	 * activity.
	 */
	private class CaseImageClick implements OnClickListener {
		private int position;

		public CaseImageClick(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			ArrayList<PhoneEntity> images = collectionEntities.get(position)
					.getImageList();
			// The shared list is cleared first, so the viewer sees only this case's images. A case
			// with no images gives an empty list.
			Common.imageToSeeList.clear();
			for (int i = 0; i < images.size(); i++) {
				Common.imageToSeeList.add(Common.HOST +images.get(i).getImgUrl());
			}
			Common.selectIndex = 0;
			Common.imageToSeeIshowComm = true;
			Common.imageToSeeIshowDetele = true;
			Common.collectionEntity = collectionEntities.get(position);
			Intent intent = new Intent(CameristDetailActivtiy.this,
					ImageToSeeActivity.class);
			intent.putExtra("CaseId", collectionEntities.get(position).getID());
			startActivity(intent);
			overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
		}

	}
	/**
	 * Sends a cooperation request for the task id parameter and this photographer, with Status
	 * "1".
	 */
	private class modifyStatus extends AsyncTask<String,String, String> {
		String msg = "加载失败";
		boolean flag = true;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(CameristDetailActivtiy.this)) {
				msg = "当前网络不可用";
				flag = false;
			}
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
		}

		@Override
		protected String doInBackground(String... params) {
			if (!flag)
				return "n";
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("TaskId", params[0]);
			map.put("PhotographerId", entity.getId()+"");
			map.put("Status", "1");
			try {
				// The raw response is logged under the "hezuo" tag before it is parsed.
				String json = HttpTool.postHttp("API/Task/SetOrderStatus", map);
				LogUtil.i("hezuo",json);
				JSONObject ob = new JSONObject(json);
				String status = ob.getString("Status");
					msg = ob.getString("Msg");
				if ("y".equals(status)) {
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
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if ("y".equals(result)) {
				MyToast.show(CameristDetailActivtiy.this, "等待摄影师同意", Toast.LENGTH_SHORT);
				// Setting the shared status to "1" matches the onCreate rule, where any status
				// above 0 hides the button. Without a service entity, only this screen's button is
				// hidden.
				hezuo_but.setVisibility(View.GONE);
				if (Common.findServiceEntity != null)
					Common.findServiceEntity.setStatus("1");
			} else {
				MyToast.show(CameristDetailActivtiy.this, msg,Toast.LENGTH_SHORT);
			}
		}
	}
	@Override
	protected void onDestroy() {
		// Resets two shared Common fields as the screen closes.
		super.onDestroy();
		Common.imageToSeeIshowComm = false;
		Common.findServiceEntity = null;
	}
}
