/*
 * Shows one photographer's detail page: a header row with the profile, followed by a paged list of
 * that photographer's cases. loadCameristDetail fills entity and getCaseDetail appends pages to
 * collectionEntities2, and both send message 0 to the handler. The handler copies
 * collectionEntities2 into collectionEntities and creates or refreshes MyAdapter, but only once
 * entity is set. Pulling from the top reloads everything from page 1, and pulling from the bottom
 * loads the next page while pages remain. Header buttons and per-case click listeners start small
 * AsyncTasks or other activities, and most of those tasks share one progress overlay and its
 * animation.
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
import com.melnoza.bingo.entity.CollectionEntity;
import com.melnoza.bingo.entity.FindCameristEntity;
import com.melnoza.bingo.entity.PhoneEntity;
import com.melnoza.bingo.fragment.MainFragment;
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

/**
 * The public methods taking a single View (clickLeft, clickRight, Cooperation, Pingjia, Attertion,
 * Collection, chat) have the signature Android uses for layout onClick handlers, so they are found
 * by name rather than called from Java.
 */
public class NewCameristDetailActivtiy extends BaseActivity {

	/**
	 * This progress overlay is shared by every task except getCaseDetail: each one shows it in
	 * onPreExecute and hides it in onPostExecute.
	 */
	private LinearLayout common_progressbar;
	private ImageView common_progress_iv;
	private TextView common_progress_tv;

	private LinearLayout nocontent;
	// 上部控件
	private ImageView dock_left_iv, dock_right_iv;
	private TextView dock_center_tv;

	/**
	 * Reassigned each time the header row is bound in MyAdapter.getView, so it refers to the most
	 * recently bound header view.
	 */
	private ImageView chatImage;
	private PullToRefreshListView pull_list_view;

	/**
	 * Stays null until the first message 0 arrives after entity is set; after that it is only
	 * notified, never replaced.
	 */
	private MyAdapter adapter;
	/**
	 * Written on a background thread by loadCameristDetail and never reset to null. Header
	 * binding, follow, collect, chat and cooperation all read it, and they rely on the detail
	 * having loaded successfully first.
	 */
	private CameristEntity entity;
	/**
	 * The same object stored in Common.findCameristEntity. Follow and collect results are written
	 * into it as well as into entity, so the shared object carries the new state.
	 */
	private FindCameristEntity findCameristEntity;

	/**
	 * page is the 1-based case page last requested. pageCount is the number of rows per page.
	 * total is the page count derived from the server's item total; it starts at 1, so a bottom
	 * pull before the first response reports the last page.
	 */
	private int page = 1, pageCount = 10, total = 1;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options, options2;
	private AnimationDrawable animationDrawable;
	/**
	 * The list the adapter reads, changed only in the handler on the main thread;
	 * collectionEntities2 accumulates pages and is copied in here.
	 */
	private ArrayList<CollectionEntity> collectionEntities = new ArrayList<CollectionEntity>();
	private ArrayList<CollectionEntity> collectionEntities2 = new ArrayList<CollectionEntity>();

	/**
	 * Taken from the detail response and shown in the header as the case count.
	 */
	private int pageTotal;

	/**
	 * The photographer's id from the launching intent, or -1 if it is absent. It is sent to both
	 * loaders and passed on to BaskShowActivity.
	 */
	private int userid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camerist_detail);
		// index selects what Cooperation does: 1 opens the confirm dialog for a task, and any
		// other value, including the default -1, opens PublishActivity.
		userid = getIntent().getIntExtra("userid", -1);
		index = getIntent().getIntExtra("index", -1);
		findCameristEntity = Common.findCameristEntity;

		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_right_iv = (ImageView) findViewById(R.id.dock_right_iv);
		dock_right_iv.setVisibility(View.VISIBLE);
		dock_right_iv.setImageResource(R.drawable.gray_share);
		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setVisibility(View.VISIBLE);
		dock_center_tv.setText("摄影师详情");
		nocontent = (LinearLayout) findViewById(R.id.iv_nocontent);
		// Moves the empty-content view up by a quarter of the screen height through bottom
		// padding.
		nocontent.setPadding(0, 0, 0, (int) Utils.getScreenHeight(this) / 4);
		hezuo_but = (Button) findViewById(R.id.but_camerist_detail_hezuo);
		// A global flag decides whether the cooperation button is offered at all; modifyStatus
		// hides the button again after a successful request.
		if (Common.isShowHeZuo) {
			hezuo_but.setVisibility(View.VISIBLE);
		} else {
			hezuo_but.setVisibility(View.GONE);
		}
		pull_list_view = (PullToRefreshListView) findViewById(R.id.pull_list_view);
		pull_list_view
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

					@Override
					public void onRefresh() {

						// A pull from the top reloads the header detail and the cases from page
						// 1, which replaces the rows in collectionEntities2.
						if (pull_list_view.hasPullFromTop()) {
							page = 1;
							new loadCameristDetail().execute();
							new getCaseDetail().execute();

						} else {
							// Example: with total 3 and page 2, the pull loads page 3; with page
							// already 3, it shows the last-page toast instead.
							if (page + 1 <= total) {
								page++;
								new getCaseDetail().execute();

							} else {
								MyToast.show(NewCameristDetailActivtiy.this,
										"已经是最后一页", Toast.LENGTH_SHORT);
								// No task runs in this branch to close the pull indicator, so it
								// has to be closed here.
								pull_list_view.onRefreshComplete();
							}
						}
					}
				});

		common_progressbar = (LinearLayout) findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) findViewById(R.id.common_progress_tv);
		// The animation is set as the background first and then read back, so getBackground
		// returns the AnimationDrawable that all tasks start and stop.
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		animationDrawable = (AnimationDrawable) common_progress_iv
				.getBackground();
		// options is used for case images and options2 for the round face image. They differ only
		// in the placeholder drawable shown while loading, for an empty URI, or on failure.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.default_image_background)
				.showImageForEmptyUri(R.drawable.default_image_background)
				.showImageOnFail(R.drawable.default_image_background)
				.cacheInMemory(true).cacheOnDisc(false).cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.ALPHA_8)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();

		options2 = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.default_face_background)
				.showImageForEmptyUri(R.drawable.default_face_background)
				.showImageOnFail(R.drawable.default_face_background)
				.cacheInMemory(true).cacheOnDisc(true).cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.ALPHA_8)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
		// The first load of the header detail and the first page of cases; either may finish
		// first, and the handler copes with both orders.
		new loadCameristDetail().execute();
		new getCaseDetail().execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The first onResume after onCreate finds the list empty and sends nothing. On later
		// returns, for example from the image viewer or comments, message 0 rebinds the header and
		// rows from the current data.
		if (!collectionEntities.isEmpty()) {
			handler.sendEmptyMessage(0);
		}
	}

	/**
	 * Read from the intent in onCreate; Cooperation tests it for the value 1.
	 */
	private int index = -1;

	/**
	 * With index 1, the task id comes from the intent's "taskId" extra, defaulting to -1, and is
	 * confirmed in a dialog. Otherwise the user is sent to PublishActivity with a slide-up
	 * transition.
	 */
	public void Cooperation(View view) {

		if (index == 1) {
			int taskId = this.getIntent().getIntExtra("taskId", -1);

			showAlterDialog(taskId);
		} else {
			Intent intent = new Intent(this, PublishActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.out_to_up, R.anim.in_from_down);
		}
	}

	/**
	 * Cancel only dismisses the dialog. Confirm starts modifyStatus with the task id as a string
	 * and then dismisses, and a touch outside the dialog also cancels it.
	 */
	private void showAlterDialog(final int taskId) {
		final Dialog dialog = new Dialog(this, R.style.Theme_dialog);
		View view = View.inflate(this, R.layout.dialog, null);
		TextView title = (TextView) view.findViewById(R.id.dialog_title);
		TextView content = (TextView) view.findViewById(R.id.dialog_content);
		TextView quxiao = (TextView) view.findViewById(R.id.dialog_quxiao);
		TextView queren = (TextView) view.findViewById(R.id.dialog_queren);
		title.setText("合作");
		content.setText("确认要与此摄影师合作吗？");
		quxiao.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		queren.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new modifyStatus().execute(taskId + "");

				dialog.dismiss();
			}
		});
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	private Button hezuo_but;
	/**
	 * Created during construction, which happens on the main thread, so the handler posts to the
	 * main looper. The collections it touches are therefore only changed on the UI thread.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Both loaders send message 0, and this runs on the main thread. The case loader fills
			// collectionEntities2 from its onPostExecute, and the list the adapter reads is only
			// replaced here, right before the adapter is notified.
			switch (msg.what) {
			case 0:
				// Copying the contents, rather than sharing the list, keeps the adapter's data
				// fixed while collectionEntities2 is cleared or appended by the next load.
				collectionEntities.clear();
				collectionEntities.addAll(collectionEntities2);
				// The header row binds the detail, so the list waits for it. The adapter is then
				// created by whichever load reports success first. Later messages only refresh it.
				if (entity == null)
					break;
				if (adapter == null) {
					adapter = new MyAdapter();
					pull_list_view.getRefreshableView().setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
				break;

			default:
				break;
			}
		}

	};

	/**
	 * Closes the page with the reverse of the slide transition used to enter it.
	 */
	public void clickLeft(View view) {
		finish();
		overridePendingTransition(R.anim.translate_out_back,
				R.anim.translate_in_back);
	}

	public void clickRight(View view) {
		showShare();
	}

	/**
	 * Loads the header data. A false flag from onPreExecute skips the request, and msg keeps
	 * whichever text the toast will show on failure.
	 */
	private class loadCameristDetail extends AsyncTask<String, String, String> {

		String msg = "加载失败";
		boolean flag = true;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(NewCameristDetailActivtiy.this)) {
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
				// loginid is added only for a logged-in user, so the response can report that
				// viewer's follow and collect state.
				map.put("userid", "" + userid);
				if (Common.currUser != null && Common.currUser.isLogin()) {
					map.put("loginid", Common.currUser.getId() + "");
				}
				try {
					String json = HttpTool.postHttp(
							"API/Square/GetPhotographerDetail", map);
					JSONObject ob = new JSONObject(json);
					String status = ob.getString("Status");
					// PageTotal is read before Status is checked, so every response must carry it;
					// otherwise getInt throws and the task returns "n" with the current msg.
					pageTotal = ob.getInt("PageTotal");
					if ("y".equals(status)) {
						entity = CameristEntity.getInstance(ob
								.getJSONObject("Data"));
						return "y";
					}
					// The server's Msg replaces the default failure text only when Status is not
					// "y".
					msg = ob.getString("Msg");
				} catch (Exception e) {
					e.printStackTrace();
				}
				return "n";
			} else {
				return "n";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The overlay is hidden only while the shared animation is running, so the first of
			// several overlapping tasks to finish both stops the animation and hides the overlay.
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			// Closes the pull indicator when a top pull started this load.
			if (pull_list_view.isRefreshing()) {
				pull_list_view.onRefreshComplete();
			}
			if ("y".equals(result)) {
				handler.sendEmptyMessage(0);
			} else {
				MyToast.show(NewCameristDetailActivtiy.this, msg,
						Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * 适配器
	 * 
	 */
	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Row 0 is the header and the rows after it read the loaded collectionEntities at
			// position - 1.
			return collectionEntities.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("ResourceAsColor")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The adapter reports a single view type, so the list may hand a row of either layout
			// to any position. Tag 0 marks the header layout and tag 1 marks the case layout, and
			// a recycled view with the wrong tag is replaced by a fresh inflate.
			if (convertView == null) {
				if (position == 0) {
					convertView = View.inflate(NewCameristDetailActivtiy.this,
							R.layout.camerist_detail_item_top, null);
					convertView.setTag(0);
				} else {
					convertView = View.inflate(NewCameristDetailActivtiy.this,
							R.layout.camerist_detail_item_bottom, null);
					convertView.setTag(1);
				}
			} else {
				// The tag was stored as an Integer and is read back through its string form.
				int tag = Integer.valueOf(convertView.getTag().toString());
				if (position == 0 && tag != 0) {
					convertView = View.inflate(NewCameristDetailActivtiy.this,
							R.layout.camerist_detail_item_top, null);
					convertView.setTag(0);
				}
				if (position != 0 && tag != 1) {
					convertView = View.inflate(NewCameristDetailActivtiy.this,
							R.layout.camerist_detail_item_bottom, null);
					convertView.setTag(1);
				}
			}

			// entity is non-null here because the adapter is only created after the detail loads,
			// and entity is never cleared afterwards.
			if (position == 0) {
				ImageView attr_iv = (ImageView) convertView
						.findViewById(R.id.iv_Attr);
				ImageView coll_iv = (ImageView) convertView
						.findViewById(R.id.iv_Coll);
				chatImage = (ImageView) convertView
						.findViewById(R.id.iv_camerist_detail_chat);
				// When the logged-in user is viewing their own page, the chat, follow and collect
				// icons are hidden.
				if (Common.currUser != null && Common.currUser.getisLogin()) {
					if (Common.currUser.getId() == entity.getId()) {
						chatImage.setVisibility(View.INVISIBLE);
						attr_iv.setVisibility(View.INVISIBLE);
						coll_iv.setVisibility(View.INVISIBLE);
					}
				}
				ImageView vip_iv = (ImageView) convertView
						.findViewById(R.id.iv_camerist_detail_item_vip);
				CircleImageView civ = (CircleImageView) convertView
						.findViewById(R.id.civ_camerist_detail_item);
				TextView view = (TextView) convertView
						.findViewById(R.id.tv_camerist_detail_item_vip);
				TextView name = (TextView) convertView
						.findViewById(R.id.camerist_detail_name);
				TextView city = (TextView) convertView
						.findViewById(R.id.tv_camerist_detail_item_city);
				TextView typename = (TextView) convertView
						.findViewById(R.id.tv_camerist_detail_item_typename);
				TextView summary = (TextView) convertView
						.findViewById(R.id.tv_camerist_detail_item_summary);
				TextView caseCount = (TextView) convertView
						.findViewById(R.id.tv_camerist_detail_item_caseCount);

				// Server flags are the strings "0" and "1"; any other value leaves the icon as the
				// layout or a recycled view had it.
				if ("0".equals(entity.getIsAttr())) {
					attr_iv.setImageResource(R.drawable.bigweiguanzhu2x);
				} else if ("1".equals(entity.getIsAttr())) {
					attr_iv.setImageResource(R.drawable.green_notice);
				}
				if ("0".equals(entity.getIsColl())) {
					coll_iv.setImageResource(R.drawable.shouchang2x);
				} else if ("1".equals(entity.getIsColl())) {
					coll_iv.setImageResource(R.drawable.green_collect);
				}
				// If any field fails to bind, the exception is printed and the fields after it
				// keep their previous content.
				try {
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
					// Image paths from the server are relative and are joined to Common.HOST here.
					imageLoader.displayImage(Common.HOST + entity.getFaceimg(),
							civ, options2);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Case row n shows collectionEntities[n - 1]. Its image frame is forced square at full
			// screen width; for example, a 1080-pixel-wide screen gives 1080 by 1080.
			if (position > 0) {
				FrameLayout main_item_fl = (FrameLayout) convertView
						.findViewById(R.id.main_item_fl);
				float width = Utils.getScreenWidth(NewCameristDetailActivtiy.this);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						(int) width, (int) width);
				main_item_fl.setLayoutParams(params);
				TextView Comment = (TextView) convertView
						.findViewById(R.id.tv_camerist_detail_item_bottom_commentsum);
				TextView praise = (TextView) convertView
						.findViewById(R.id.tv_camerist_detail_item_bottom_praise);
				TextView dispraise = (TextView) convertView
						.findViewById(R.id.tv_camerist_detail_item_bottom_dispraise);
				TextView title = (TextView) convertView
						.findViewById(R.id.tv_camerist_detail_item_bottom_collectionname);
				TextView typename = (TextView) convertView
						.findViewById(R.id.tv_camerist_detail_item_bottom_casetype);
				LinearLayout praise_ll = (LinearLayout) convertView
						.findViewById(R.id.ll_camerist_detail_item_bottom_praise);
				LinearLayout disPraise_ll = (LinearLayout) convertView
						.findViewById(R.id.ll_camerist_detail_item_bottom_dispraise);
				LinearLayout comm_ll = (LinearLayout) convertView
						.findViewById(R.id.ll_camerist_detail_item_bottom_comm);

				// Listeners are created on every bind, so a recycled row always acts on the case
				// at its current position.
				praise_ll.setOnClickListener(new PraiseClick(position - 1,
						praise));
				disPraise_ll.setOnClickListener(new DisPraiseClick(
						position - 1, dispraise));
				ImageView iv = (ImageView) convertView
						.findViewById(R.id.iv_camerist_detail_item_bottom);
				iv.setOnClickListener(new CaseImageClick(position - 1));
				try {
					// An index past the end of the list, or a failure while binding, is printed,
					// and the row keeps its old texts and image.
					CollectionEntity entity = collectionEntities.get(position - 1);
					comm_ll.setOnClickListener(new CommonClick(entity));
					Comment.setText(entity.getCommentSum() + "");
					praise.setText(entity.getPraise() + "");
					dispraise.setText("" + entity.getDispraise());
					title.setText(entity.getTitle() + "");
					typename.setText("" + entity.getAttrSort());
					// getPhotoList is treated as a single relative image path and joined to the
					// host.
					imageLoader.displayImage(
							Common.HOST + entity.getPhotoList(), iv, options);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return convertView;
		}

	}

	/**
	 * Opens BaskShowActivity for this photographer's userid.
	 */
	public void Pingjia(View view) {
		Intent intent = new Intent(this, BaskShowActivity.class);
		intent.putExtra("userid", userid);
		startActivity(intent);
	}

	/**
	 * Requires a logged-in user. The tapped view is cast to ImageView, so the handler must be
	 * attached to an ImageView.
	 */
	public void Attertion(View view) {
		if (Common.currUser != null && Common.currUser.getisLogin()) {
			new AttentionTask((ImageView) view).execute();
		} else {
			MyToast.show(this, "您还没有登录", Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Sends a follow request to AddAttention with attrType "2" for this photographer. The same
	 * call is used both to follow and to unfollow, and the outcome is told apart by the Msg text.
	 */
	private class AttentionTask extends AsyncTask<String, String, String> {

		boolean flag = true;
		String msg;
		ImageView iv;

		public AttentionTask(ImageView iv) {
			super();
			this.iv = iv;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(NewCameristDetailActivtiy.this)) {
				msg = "当前网络不可用";
				flag = false;
			}
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
		}

		@Override
		protected String doInBackground(String... params) {
			// When offline, no request is made and the toast shows the network message set in
			// onPreExecute.
			if (!flag) {
				return "n";
			}
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("userId", Common.currUser.getId() + "");
			map.put("attrId", entity.getId() + "");
			map.put("attrType", "2");
			try {
				String json = HttpTool.postHttp(
						"API/BgAttention/AddAttention", map);
				JSONObject ob = new JSONObject(json);
				String status = ob.getString("Status");
				// Msg is read before Status so that the server's text is available for the failure
				// toast.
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
				// Only these two exact messages change the icon and the stored flag; any other
				// successful message leaves them unchanged.
				if ("关注成功".equals(msg)) {
					iv.setImageResource(R.drawable.green_notice);
					// This updates the object taken from Common.findCameristEntity in onCreate,
					// and the entity the header is bound from.
					findCameristEntity.setIsAttr("1");
					entity.setIsAttr("1");
				} else if ("已取消关注".equals(msg)) {
					iv.setImageResource(R.drawable.bigweiguanzhu2x);
					findCameristEntity.setIsAttr("0");
					entity.setIsAttr("0");
				}
			} else {
				MyToast.show(NewCameristDetailActivtiy.this, msg,
						Toast.LENGTH_SHORT);
			}
		}

	}

	/**
	 * Works like AttentionTask, but against AddCollect with collectType "2", and toggles the
	 * collect icon and flag.
	 */
	private class CollectTask extends AsyncTask<String, String, String> {

		boolean flag = true;
		String msg;
		ImageView iv;

		public CollectTask(ImageView iv) {
			super();
			this.iv = iv;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(NewCameristDetailActivtiy.this)) {
				msg = "当前网络不可用";
				flag = false;
			}
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
		}

		@Override
		protected String doInBackground(String... params) {
			if (!flag) {
				return "n";
			}
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("userId", Common.currUser.getId() + "");
			map.put("collectId", entity.getId() + "");
			map.put("collectType", "2");
			try {
				String json = HttpTool.postHttp(
						"API/BgCollect/AddCollect", map);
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
				if ("收藏成功".equals(msg)) {
					iv.setImageResource(R.drawable.green_collect);
					findCameristEntity.setIsColl("1");
					entity.setIsColl("1");

				} else if ("已取消收藏".equals(msg)) {
					iv.setImageResource(R.drawable.shouchang2x);
					findCameristEntity.setIsColl("0");
					entity.setIsColl("0");
				}
				// After a successful collect, a global flag is set and the first fragment of
				// MainActivity.fragmentsList is refreshed through flash(); the cast requires that
				// first entry to be a MainFragment.
				Common.isAttrModify = 2;
				MainFragment fragement = (MainFragment) MainActivity.fragmentsList
						.get(0);
				fragement.flash();

			} else {
				MyToast.show(NewCameristDetailActivtiy.this, msg,
						Toast.LENGTH_SHORT);
			}
		}

	}

	/**
	 * Requires a logged-in user; the tapped view must be an ImageView for the cast in CollectTask.
	 */
	public void Collection(View view) {
		if (Common.currUser != null && Common.currUser.getisLogin()) {
			new CollectTask((ImageView) view).execute();
		} else {
			MyToast.show(this, "您还没有登录", Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Opens ChatActivity with the photographer's IM account as the "userId" extra; it needs entity
	 * to be loaded.
	 */
	public void chat(View view) {
		if (Common.currUser != null && Common.currUser.getisLogin()) {
			Intent intent = new Intent(this, ChatActivity.class);
			intent.putExtra("userId", entity.getImaccount());
			startActivity(intent);
		} else {
			MyToast.show(this, "您还没有登录", Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Sends a praise request to PraiseCase for the case id in params[0], with Types "0". The count
	 * shown in tv is adjusted locally rather than reloaded.
	 */
	private class PraiseCaseTask extends AsyncTask<String, String, String> {

		private boolean flag = true;
		private String msg;
		private TextView tv;

		public PraiseCaseTask(TextView tv) {
			super();
			this.tv = tv;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(NewCameristDetailActivtiy.this)) {
				msg = "当前网络不可用";
				flag = false;
			}
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
		}

		@Override
		protected String doInBackground(String... params) {
			if (!flag) {
				return "n";
			}
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("JectId", params[0]);
			map.put("UserID", Common.currUser.getId() + "");
			map.put("Types", "0");
			try {
				String json = HttpTool.postHttp(
						"API/Square/PraiseCase", map);
				JSONObject ob = new JSONObject(json);
				msg = ob.getString("Msg");
				String status = ob.getString("Status");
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
				if ("success".equals(msg)) {
					// The displayed number is parsed from the TextView, so it must hold a plain
					// integer. Example: "5" becomes "6" on "success", and becomes "4" on "已取消赞".
					tv.setText(Integer.parseInt(tv.getText().toString()) + 1
							+ "");
				} else if ("已取消赞".equals(msg)) {
					tv.setText(Integer.parseInt(tv.getText().toString()) - 1
							+ "");
				}
			} else if ("n".equals(result)) {
				MyToast.show(NewCameristDetailActivtiy.this, msg,
						Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * Stores an index into collectionEntities, not the case itself, so the case is looked up at
	 * click time from whatever list the handler last installed.
	 */
	private class PraiseClick implements View.OnClickListener {

		private int position;
		private TextView tv;

		public PraiseClick(int position, TextView tv) {
			super();
			this.position = position;
			this.tv = tv;
		}

		@Override
		public void onClick(View v) {
			if (Common.currUser == null || !Common.currUser.getisLogin()) {
				MyToast.show(NewCameristDetailActivtiy.this, "您还没有登录",
						Toast.LENGTH_SHORT);
				return;
			}
			new PraiseCaseTask(tv).execute(collectionEntities.get(position)
					.getID() + "");
		}
	}

	/**
	 * The dispraise counterpart of PraiseCaseTask, posting to DispraiseCase; the count rises on
	 * "success" and falls on "已取消踩".
	 */
	private class DispraiseCaseTask extends AsyncTask<String, String, String> {

		private boolean flag = true;
		private String msg;
		private TextView tv;

		public DispraiseCaseTask(TextView tv) {
			super();
			this.tv = tv;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(NewCameristDetailActivtiy.this)) {
				msg = "当前网络不可用";
				flag = false;
			}
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
		}

		@Override
		protected String doInBackground(String... params) {
			if (!flag) {
				return "n";
			}
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("JectId", params[0]);
			map.put("UserID", Common.currUser.getId() + "");
			map.put("Types", "0");
			try {
				String json = HttpTool.postHttp(
						"API/Square/DispraiseCase", map);
				JSONObject ob = new JSONObject(json);
				msg = ob.getString("Msg");
				String status = ob.getString("Status");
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
				if ("success".equals(msg)) {
					tv.setText(Integer.parseInt(tv.getText().toString()) + 1
							+ "");
				} else if ("已取消踩".equals(msg)) {
					tv.setText(Integer.parseInt(tv.getText().toString()) - 1
							+ "");
				}
			} else if ("n".equals(result)) {
				MyToast.show(NewCameristDetailActivtiy.this, msg,
						Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * Like PraiseClick, it resolves its case by index when clicked and requires a logged-in user.
	 */
	private class DisPraiseClick implements View.OnClickListener {

		private int position;
		private TextView tv;

		public DisPraiseClick(int position, TextView tv) {
			super();
			this.position = position;
			this.tv = tv;
		}

		@Override
		public void onClick(View v) {
			if (Common.currUser == null || !Common.currUser.getisLogin()) {
				MyToast.show(NewCameristDetailActivtiy.this, "您还没有登录",
						Toast.LENGTH_SHORT);
				return;
			}
			new DispraiseCaseTask(tv).execute(collectionEntities.get(position)
					.getID() + "");
		}
	}

	/**
	 * Prepares the static Common fields with the case's full image URLs, start index 0, the
	 * display flags and the case itself, then opens ImageToSeeActivity with the case id.
	 */
	private class CaseImageClick implements View.OnClickListener {

		private int position;

		public CaseImageClick(int position) {
			super();
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			ArrayList<PhoneEntity> images = collectionEntities.get(position)
					.getImageList();
			// Cleared first so images from a previously opened case do not remain in the shared
			// list.
			Common.imageToSeeList.clear();
			for (int i = 0; i < images.size(); i++) {
				Common.imageToSeeList.add(Common.HOST
						+ images.get(i).getImgUrl());
			}
			Common.selectIndex = 0;
			Common.imageToSeeIshowComm = true;
			Common.imageToSeeIshowDetele = true;
			Common.collectionEntity = collectionEntities.get(position);
			Intent intent = new Intent(NewCameristDetailActivtiy.this,
					ImageToSeeActivity.class);
			intent.putExtra("CaseId", collectionEntities.get(position).getID());
			startActivity(intent);
			overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
		}
	}

	/**
	 * 评论图片监听事件
	 */
	private class CommonClick implements View.OnClickListener {

		/**
		 * Unlike PraiseClick, this holds the case captured when the row was bound.
		 */
		private CollectionEntity entity;

		public CommonClick(CollectionEntity entity) {
			super();
			this.entity = entity;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(NewCameristDetailActivtiy.this,
					CommActivity.class);
			intent.putExtra("CaseId", entity.getID());
			startActivity(intent);
		}
	}

	/**
	 * Loads one page of cases without the progress overlay, collecting parsed rows in its own list
	 * first.
	 */
	private class getCaseDetail extends AsyncTask<String, String, String> {

		private boolean flag = true;
		private String msg;
		// Cases read in the background, handed to collectionEntities2 on the main thread.
		private ArrayList<CollectionEntity> rows = new ArrayList<CollectionEntity>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(NewCameristDetailActivtiy.this)) {
				msg = "当前网络不可用";
				flag = false;
			}
			// A reload from page 1 drops the accumulated rows on the main thread before the
			// request starts; the adapter keeps its copy until the next message 0.
			if (page == 1) {
				collectionEntities2.clear();
			}
		}

		@Override
		protected String doInBackground(String... params) {
			if (!flag) {
				return "n";
			}
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("page", page + "");
			// The page size is sent under the key "pageindex".
			map.put("pageindex", pageCount + "");
			map.put("UserId", userid + "");
			try {
				String json = HttpTool.postHttp(
						"API/UserCenter/GetUserCaseList", map);
				JSONObject ob = new JSONObject(json);
				String status = ob.getString("Status");
				msg = ob.getString("Msg");
				int itemTotal = ob.getInt("PageTotal");
				// total is the item count rounded up to whole pages. Example: 25 items with 10 per
				// page gives (24 / 10) + 1 = 3; 0 items gives (-1 / 10) + 1 = 1, because integer
				// division truncates toward zero.
				total = (itemTotal - 1) / pageCount + 1;

				if ("y".equals(status)) {
					JSONArray array = ob.getJSONArray("Data");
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
			return "n";

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (pull_list_view.isRefreshing()) {
				pull_list_view.onRefreshComplete();
			}
			// Rows are appended whatever the result, so they include any cases parsed before an
			// exception. Only "y" sends message 0, and a failure shows no toast.
			collectionEntities2.addAll(rows);
			if ("y".equals(result)) {
				handler.sendEmptyMessage(0);
			}
		}
	}

	/**
	 * Confirms cooperation by posting TaskId, PhotographerId and Status "1" to SetOrderStatus; it
	 * needs entity to be loaded.
	 */
	private class modifyStatus extends AsyncTask<String, String, String> {
		String msg = "加载失败";
		boolean flag = true;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(NewCameristDetailActivtiy.this)) {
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
				map.put("TaskId", params[0]);
				map.put("PhotographerId", entity.getId() + "");
				map.put("Status", "1");
				try {
					String json = HttpTool
							.postHttp("API/Task/SetOrderStatus",
									map);
					LogUtil.i("hezuo", json);
					JSONObject ob = new JSONObject(json);
					String status = ob.getString("Status");
					msg = ob.getString("Msg");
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
			if ("y".equals(result)) {
				MyToast.show(NewCameristDetailActivtiy.this, "等待摄影师同意",
						Toast.LENGTH_SHORT);
				// On success the cooperation button is hidden so the request cannot be sent again
				// from this screen.
				hezuo_but.setVisibility(View.GONE);
			} else {
				MyToast.show(NewCameristDetailActivtiy.this, msg,
						Toast.LENGTH_SHORT);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Resets the flag that CaseImageClick sets to true before opening the image viewer.
		Common.imageToSeeIshowComm = false;
	}
}
