/*
 * Shows one discover post, received as a serialized DiscoverEntity intent extra, above a paged
 * list of its comments, and lets the user comment, reply, view the images or delete their own
 * post. The list adapter draws row 0 as the post header and each later row from commentEntities,
 * shifted by one. CommentList tasks fetch one page at a time and append it to the staging list
 * commentEntities2, and handler message 0 then copies that list into commentEntities and refreshes
 * the adapter. CommentTask posts a comment or reply using the replyId that ItemClick toggles, and
 * on success restarts loading from page 1; DelDiscover removes the post and closes the screen. The
 * paging counters, replyId and the loading overlay are fields that all the tasks share, and static
 * Common fields carry the logged-in user, the image viewer's input and the delete flag to other
 * screens.
 */
package com.melnoza.bingo.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melnoza.bingo.R;
import com.melnoza.bingo.common.Common;
import com.melnoza.bingo.entity.Comment;
import com.melnoza.bingo.entity.DiscoverEntity;
import com.melnoza.bingo.entity.SayImageEntity;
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *发现详细界面
 * 
 */
public class DiscoverDetailActivity extends BaseActivity {
	private ImageView dock_left_iv;
	private ImageView dock_right_iv;
	private TextView dock_center_tv;

	/**
	 * The post on display, set once in onCreate; its Guids value identifies the post in the
	 * comment-list, comment and delete requests.
	 */
	private DiscoverEntity entity;
	/**
	 * Image records of the post; getView allows null and handles at most nine, one per thumbnail
	 * slot in the header.
	 */
	private SayImageEntity[] images;
	private PullToRefreshListView pull_list_view;

	private MyAdapter adapter;
	private String CaseName;

	private LinearLayout common_progressbar;
	private ImageView common_progress_iv;
	private TextView common_progress_tv;
	private AnimationDrawable animationDrawable;

	/**
	 * 1-based number of the comment page to request next; pulling from the top sets it back to 1,
	 * and pulling from the bottom moves it up to CommentPageTotal.
	 */
	private int CommentPage = 1;
	/**
	 * Page size, sent as pageSize and used to derive CommentPageTotal.
	 */
	private int CommentPageCount = 10;
	/**
	 * Derived in CommentList from CommentTotal: 25 comments give (25 - 1) / 10 + 1 = 3 pages, and
	 * 0 comments give (-1) / 10 + 1 = 0 + 1 = 1, because Java integer division truncates toward
	 * zero.
	 */
	private int CommentPageTotal = 1;
	/**
	 * Comment count read from the response's PageTotal field and shown in the header as "评论 N".
	 */
	private int CommentTotal = 0;

	private EditText comment_et;
	private LinearLayout submit_ll;
	private TextView submit_tv;
	/**
	 * -1 means a plain comment; any other value is the user id of the comment author being
	 * answered, and CommentTask then sends it as replyId.
	 */
	private int replyId = -1;

	/**
	 * Full-size image URLs in display order, rebuilt every time the header row binds; clickTab
	 * hands them to the image viewer.
	 */
	private ArrayList<String> imgPath = new ArrayList<String>();
	/**
	 * Rows the adapter reads, and only handler message 0 replaces them; commentEntities2 collects
	 * pages across calls until a page-1 load or a successful post clears it.
	 */
	private ArrayList<Comment> commentEntities = new ArrayList<Comment>();
	private ArrayList<Comment> commentEntities2 = new ArrayList<Comment>();
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Runs on the main thread. The staged list, which CommentList fills on the main thread
			// too, is copied into the list the adapter reads.
			case 0:
				commentEntities.clear();
				commentEntities.addAll(commentEntities2);
				if(adapter==null){
					adapter = new MyAdapter();
					pull_list_view.getRefreshableView().setAdapter(adapter);
				}else{
					adapter.notifyDataSetChanged();
				}
				break;

			default:
				break;
			}
		}
	};
	/**
	 * options is for post thumbnails and options2 for avatars; they differ only in the placeholder
	 * drawable.
	 */
	DisplayImageOptions options;
	DisplayImageOptions options2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.discover_detail);
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_right_iv = (ImageView) findViewById(R.id.dock_right_iv);
		dock_right_iv.setImageResource(R.drawable.gray_del);
		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setVisibility(View.VISIBLE);
		dock_center_tv.setText("发现详情");

		// The extra must be present, because the next lines dereference entity with no null check.
		entity = (DiscoverEntity) getIntent()
				.getSerializableExtra("DiscoverFragmentEntity");
		// The delete icon is shown only when a logged-in user's id equals the post's user id;
		// everyone else gets an invisible icon that still takes up its space.
		if (Common.currUser != null && Common.currUser.isLogin()) {
			if (entity.getUserId() == Common.currUser.getId()) {
				dock_right_iv.setVisibility(View.VISIBLE);
			} else {
				dock_right_iv.setVisibility(View.INVISIBLE);
			}
		} else {
			dock_right_iv.setVisibility(View.INVISIBLE);
		}
		images = entity.getSayImage();

		pull_list_view = (PullToRefreshListView) findViewById(R.id.pull_list_view);

		// This first adapter is not stored in the adapter field, so it shows only the header
		// (count 0 + 1), and the first message 0 installs a new MyAdapter.
		pull_list_view.getRefreshableView().setAdapter(new MyAdapter());
		pull_list_view
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {	
					@Override
					public void onRefresh() {
						// A pull from the top reloads from page 1. A pull from the bottom asks for
						// the next page only while it exists: with CommentPage 3 and
						// CommentPageTotal 3 it shows the last-page toast and ends the refresh at
						// once.
						if (pull_list_view.hasPullFromTop()) {
							CommentPage = 1;
							new CommentList().execute();
						} else {
							if (CommentPage + 1 <= CommentPageTotal) {
								CommentPage++;
								new CommentList().execute();
							}else{
								MyToast.show(DiscoverDetailActivity.this, "已经是最后一页", Toast.LENGTH_SHORT);
								pull_list_view.onRefreshComplete();
							}
						}
					}
				});

		comment_et = (EditText) findViewById(R.id.et_discover_detail_comment);
		submit_tv = (TextView) findViewById(R.id.tv_discover_detail_submit);
		submit_ll = (LinearLayout) findViewById(R.id.ll_discover_detail_submit);
		submit_ll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Empty text is rejected first, then a missing or logged-out user; only then is
				// the text sent to CommentTask as params[0].
				String commet = comment_et.getText().toString();
				if (TextUtils.isEmpty(commet)) {
					MyToast.show(DiscoverDetailActivity.this, "请输入评论内容",
							Toast.LENGTH_SHORT);
				} else {
					if (Common.currUser == null
							|| !Common.currUser.getisLogin()) {
						MyToast.show(DiscoverDetailActivity.this, "您还没有登录",
								Toast.LENGTH_SHORT);
					} else {
						new CommentTask().execute(commet);
					}
				}
			}

		});

		common_progressbar = (LinearLayout) findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) findViewById(R.id.common_progress_tv);

		// One AnimationDrawable serves every task: each onPreExecute that shows the overlay starts
		// it, and each onPostExecute hides the overlay only if the animation is still running.
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		animationDrawable = (AnimationDrawable) common_progress_iv
				.getBackground();

		// Stub, empty-URI and failure all show the same placeholder; images are cached on disk but
		// not in memory, decoded as RGB_565 and subsampled by a power-of-two factor to cut memory
		// use.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.default_image_background)
				.showImageForEmptyUri(R.drawable.default_image_background)
				.showImageOnFail(R.drawable.default_image_background)
				.cacheOnDisc(true).cacheInMemory(false).cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();

		options2 = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.default_face_background)
				.showImageForEmptyUri(R.drawable.default_face_background)
				.showImageOnFail(R.drawable.default_face_background)
				.cacheOnDisc(true).cacheInMemory(false).cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
		
		// The first page loads as soon as the views exist; page 1 also turns on the loading
		// overlay.
		CommentPage = 1;
		new CommentList().execute();
	}

	/**
	 * Closes the screen with the back slide animation; DelDiscover calls it with a null view after
	 * a successful delete.
	 */
	public void clickLeft(View view) {
		finish();
		overridePendingTransition(R.anim.translate_out_back,
				R.anim.translate_in_back);
	}

	public void clickRight(View view) {
		showAlterDialog();
	}

	/**
	 * Builds the delete confirmation from dialog_alter; confirming dismisses the dialog before
	 * DelDiscover starts, cancelling only dismisses it, and a touch outside also closes it.
	 */
	private void showAlterDialog() {
		final Dialog dialog = new Dialog(this, R.style.Theme_dialog);
		View view = View.inflate(this, R.layout.dialog_alter, null);

		TextView title = (TextView) view.findViewById(R.id.dialog_title);
		TextView content = (TextView) view.findViewById(R.id.dialog_content);
		title.setText("温馨提示");
		content.setText("确定要删除吗？");

		TextView queren = (TextView) view.findViewById(R.id.dialog_queren);
		TextView quxiao = (TextView) view.findViewById(R.id.dialog_quxiao);
		queren.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				new DelDiscover().execute();
			}
		});
		quxiao.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});

		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	public void Collection(View view){
	}

	/**
	 * Needs params[0] as the user guid and params[1] as the collected item id, and posts them with
	 * the current user id and collectType "1"; the toast shows the server's Msg, or the offline
	 * message set in onPreExecute.
	 */
	private class CollectTask extends AsyncTask<String, String, String>{
		String msg;
		boolean flag = true;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(DiscoverDetailActivity.this)) {
				msg = "当前网络不可用";
				flag = false;
			}
		}

		@Override
		protected String doInBackground(String... params) {
			if (!flag) {
				return "n";
			}
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("userId", Common.currUser.getId()+"");
			map.put("userGuid", params[0]);
			map.put("collectId", params[1]);
			map.put("collectType", "1");
			try {
				String json = HttpTool.postHttp("API/BgCollect/AddCollect",
						map);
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
			MyToast.show(DiscoverDetailActivity.this, msg, Toast.LENGTH_SHORT);
		}
	}

	public void clickTab(View view) {
		// The tapped view's tag holds its slot index, 0 to 8.
		int tag = Integer.parseInt(view.getTag().toString());
		Common.imageToSeeList.clear();
		for(int i=0;i<imgPath.size();i++){
			Common.imageToSeeList.add(imgPath.get(i));
		}
		// With four images the header uses slots 0, 1, 3 and 4 and leaves slot 2 empty, so slots
		// above 1 drop by one to get the image index: tapping slot 3 opens image 2.
		if (imgPath.size() == 4 && tag > 1) {
			tag--;
		}
		// The image viewer reads its list, start index and delete flag from these static Common
		// fields, so they must be set before startActivity.
		Common.imageToSeeIshowDetele = true;
		Common.selectIndex = tag;
		Intent intent = new Intent(this, ImageToSeeActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Setting Common.discoverEntity to null here is why CommentTask checks it for null before
		// updating its count.
		Common.discoverEntity = null;
	}

	/**
	 * Row 0 is the post header and row p shows commentEntities[p - 1], so the count is always one
	 * more than the comment count.
	 */
	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return commentEntities.size() + 1;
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
			if (convertView == null) {
				if (position == 0) {
					convertView = View.inflate(DiscoverDetailActivity.this,
							R.layout.discover_detail_item_top, null);
					convertView.setTag(0);
				} else {
					convertView = View.inflate(DiscoverDetailActivity.this,
							R.layout.discover_detail_item, null);
					convertView.setTag(1);
				}
			} else {
				// Each root view is tagged 0 for the header layout or 1 for the comment layout;
				// because the adapter reports a single view type, a recycled view of the wrong
				// kind is thrown away and a new one is inflated.
				int tag = Integer.valueOf(convertView.getTag().toString());
				if (position == 0 && tag != 0) {
					convertView = View.inflate(DiscoverDetailActivity.this,
							R.layout.discover_detail_item_top, null);
					convertView.setTag(0);
				}
				if (position != 0 && tag != 1) {
					convertView = View.inflate(DiscoverDetailActivity.this,
							R.layout.discover_detail_item, null);
					convertView.setTag(1);
				}
			}

			if (position == 0) {
				CircleImageView civ = (CircleImageView) convertView
						.findViewById(R.id.civ_discover_detail_item_top);
				TextView name = (TextView) convertView
						.findViewById(R.id.tv_discover_detail_item_top_name);
				TextView time = (TextView) convertView
						.findViewById(R.id.tv_discover_detail_item_top_time);
				TextView summary = (TextView) convertView
						.findViewById(R.id.tv_discover_detail_item_top_summary);
				TextView commentCount = (TextView) convertView
						.findViewById(R.id.tv_discover_detail_item_top_commentcount);

				LinearLayout oneLine = (LinearLayout) convertView
						.findViewById(R.id.ll_discover_detail_item_top_one);
				LinearLayout twoLine = (LinearLayout) convertView
						.findViewById(R.id.ll_discover_detail_item_top_two);
				LinearLayout threeLine = (LinearLayout) convertView
						.findViewById(R.id.ll_discover_detail_item_top_three);
				// Nine thumbnail slots spread over the three row layouts; getView shows the rows
				// and slots it needs according to the image count.
				int[] ivs = new int[] { R.id.iv_discover_detail_item_top_tag0,
						R.id.iv_discover_detail_item_top_tag1,
						R.id.iv_discover_detail_item_top_tag2,
						R.id.iv_discover_detail_item_top_tag3,
						R.id.iv_discover_detail_item_top_tag4,
						R.id.iv_discover_detail_item_top_tag5,
						R.id.iv_discover_detail_item_top_tag6,
						R.id.iv_discover_detail_item_top_tag7,
						R.id.iv_discover_detail_item_top_tag8 };
				ImageView[] tag = new ImageView[ivs.length];
				for (int i = 0; i < tag.length; i++) {
					tag[i] = (ImageView) convertView.findViewById(ivs[i]);
				}

				commentCount.setText("评论 " + CommentTotal);

				// 140 by 140 pixels with a 10-pixel left margin, applied only when the post has
				// exactly one image.
				LinearLayout.LayoutParams params0 = new LinearLayout.LayoutParams(
						140, 140);
				params0.setMargins(10, 0, 0, 0);
				if (images != null) {
					// Cleared first because the header rebinds on every notifyDataSetChanged, and
					// without this each rebind would append the URLs again.
					imgPath.clear();
					for (int i = 0; i < images.length; i++) {
						// Branches are tried in order: exactly one, exactly four (drawn two by two
						// through slots 0, 1, 3 and 4), two or three, five or six, then seven or
						// more, which fills slots 0 to 8 in order.
						if (images.length == 1) { // 一张
							oneLine.setVisibility(View.VISIBLE);
							tag[i].setVisibility(View.VISIBLE);
							tag[i].setLayoutParams(params0);
							imageLoader.displayImage(Common.HOST
									+ images[i].getImgSmall(), tag[i], options);
							imgPath.add(Common.HOST + images[i].getImgUrl());
						} else if (images.length == 4) { // 4张
							oneLine.setVisibility(View.VISIBLE);
							twoLine.setVisibility(View.VISIBLE);
							if (i >= 2) {
								tag[i + 1].setVisibility(View.VISIBLE);
								imageLoader.displayImage(Common.HOST
										+ images[i].getImgSmall(), tag[i + 1],
										options);
							} else {
								tag[i].setVisibility(View.VISIBLE);
								imageLoader.displayImage(Common.HOST
										+ images[i].getImgSmall(), tag[i],
										options);
							}
							imgPath.add(Common.HOST + images[i].getImgUrl());
						} else if (images.length <= 3) { // 1~3张
							oneLine.setVisibility(View.VISIBLE);
							tag[i].setVisibility(View.VISIBLE);
							imageLoader.displayImage(Common.HOST
									+ images[i].getImgSmall(), tag[i], options);
							imgPath.add(Common.HOST + images[i].getImgUrl());
						} else if (images.length > 3 && images.length <= 6) { // 4~6张
							oneLine.setVisibility(View.VISIBLE);
							twoLine.setVisibility(View.VISIBLE);
							tag[i].setVisibility(View.VISIBLE);
							imageLoader.displayImage(Common.HOST
									+ images[i].getImgSmall(), tag[i], options);
							imgPath.add(Common.HOST + images[i].getImgUrl());
						} else { // 7~9张
							oneLine.setVisibility(View.VISIBLE);
							twoLine.setVisibility(View.VISIBLE);
							threeLine.setVisibility(View.VISIBLE);
							tag[i].setVisibility(View.VISIBLE);
							imageLoader.displayImage(Common.HOST
									+ images[i].getImgSmall(), tag[i], options);
							imgPath.add(Common.HOST + images[i].getImgUrl());
						}
					}
				}
				imageLoader.displayImage(Common.HOST + entity.getFaceimg(), civ,
						options2);

				name.setText(entity.getUser_name());
				summary.setText(entity.getContent());
				// The server date must match yyyy-MM-dd HH:mm:ss; if parsing fails the time view
				// keeps whatever text it already had.
				try {
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					time.setText(Utils.getLastTime(
							sdf.parse(entity.getAddDate()), new Date()));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}

			// Comment rows map list position p to commentEntities index p - 1; the avatar opens
			// the author's page and a tap on the row switches reply mode.
			if (position > 0) {

				CircleImageView civ = (CircleImageView) convertView
						.findViewById(R.id.civ_discover_detail_item);
				civ.setClickable(true);
				civ.setOnClickListener(new CIVCLICK(position - 1));

				TextView name = (TextView) convertView
						.findViewById(R.id.tv_discover_detail_item_name);
				TextView content = (TextView) convertView
						.findViewById(R.id.tv_discover_detail_item_content);

				// Skips data binding when the list is empty, though the click listeners are still
				// attached.
				if (!commentEntities.isEmpty()) {
					imageLoader.displayImage(Common.HOST
							+ commentEntities.get(position - 1).getFaceimg(),
							civ, options2);

					String vip = commentEntities.get(position - 1).getVip();
					// A vip value of "1" uses the VIP name colour and "0" plain black; null, the
					// text "null" or any other value leaves the colour the view already had.
					if (vip != null && !"null".equals(vip)) {
						if ("1".equals(vip)) {
							name.setTextColor(getResources().getColor(R.color.vip_name));
						} else if ("0".equals(vip)) {
							name.setTextColor(getResources().getColor(R.color.common_black));
						}
					}
					
					name.setText(commentEntities.get(position - 1).getUser_name());

					// A reply is shown only when the reply user name is non-empty and not the
					// literal text "null", and then a bold gray "回复：name" prefix goes in front of
					// the comment text.
					if (!TextUtils.isEmpty(commentEntities.get(position - 1)
							.getReply_user_name()) && !commentEntities.get(position - 1)
							.getReply_user_name().equals("null")) {
						content.setText(Html
								.fromHtml("<font color='gray'><b>"
										+ "回复："
										+ commentEntities.get(position - 1)
												.getReply_user_name()
										+ "</b></font>"
										+ " "
										+ commentEntities.get(position - 1)
												.getContent()));
					} else {
						content.setText(commentEntities.get(position - 1)
								.getContent());
					}
				}

				convertView.setOnClickListener(new ItemClick(position - 1));
			}
			return convertView;
		}

	}

	private class ViewHolder {
		ImageView[] tag = new ImageView[9];
		CircleImageView civ;
		TextView name;
		TextView time;
		TextView summary;
		TextView commentCount;
		LinearLayout oneLine;
		LinearLayout twoLine;
		LinearLayout threeLine;

		TextView content;
	}

	/**
	 * Reply-mode switch shared by all rows: true means the next tap on another user's comment
	 * enters reply mode.
	 */
	private boolean open = true;

	/**
	 * Sets the comment box to reply or plain-comment mode. Because open is shared, tapping A's
	 * comment replies to A, and then tapping B's comment returns to plain-comment mode instead of
	 * replying to B.
	 */
	private class ItemClick implements OnClickListener {

		private int position;

		public ItemClick(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			Comment entity = commentEntities.get(position);

			if (Common.currUser != null && Common.currUser.isLogin()
					&& Common.currUser.getId() == entity.getUser_id()) {
				// cannot reply to yourself
				comment_et.setHint("我有话要说~");
				submit_tv.setText("评论");
				replyId = -1;
				open = true;
			} else {
				if (open) {
					comment_et.setHint("回复:" + entity.getUser_name());
					submit_tv.setText("回复");
					replyId = entity.getUser_id();
					open = false;
				} else {
					comment_et.setHint("我有话要说~");
					submit_tv.setText("评论");
					replyId = -1;
					open = true;
				}
			}
		}
	}

	/**
	 * Opens DiscoverAuthorDetailActivity for the comment's author, passing the author's id as the
	 * "userid" extra.
	 */
	private class CIVCLICK implements OnClickListener {

		private int position;

		public CIVCLICK(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {

			Intent intent = new Intent(DiscoverDetailActivity.this,
					DiscoverAuthorDetailActivity.class);
			intent.putExtra("userid", commentEntities.get(position).getUser_id());
			startActivity(intent);
		}
	}

	/**
	 * Deletes the shown post. Success sets Common.isDelDiscover and closes the screen; failure,
	 * including no network, shows the message.
	 */
	private class DelDiscover extends AsyncTask<String, String, String> {
		private String msg;
		private boolean flag = true;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(DiscoverDetailActivity.this)) {
				msg = "当前网络不可用";
				flag = false;
			}
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在删除...");
			animationDrawable.start();
		}

		@Override
		protected String doInBackground(String... params) {
			if (!flag) {
				return "n";
			}

			HashMap<String, String> map = new HashMap<String, String>();
			// Dereferences Common.currUser, so this relies on the delete icon being visible only
			// to the logged-in owner.
			map.put("UserId", Common.currUser.getId() + "");
			map.put("Guids", entity.getGuids());
			try {
				String json = HttpTool.postHttp("API/Say/DeleteSay", map);
				LogUtil.i(json);
				JSONObject ob = new JSONObject(json);
				msg = ob.getString("Msg");
				String status = ob.getString("Status");
				if ("y".equals(status)) {
					// Set on the background thread before returning, so the flag is already true
					// by the time clickLeft closes the screen.
					Common.isDelDiscover = true;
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
				clickLeft(null);
			}
			if ("n".equals(result)) {
				MyToast.show(DiscoverDetailActivity.this, msg,
						Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * Loads page CommentPage of this post's comments. The overlay appears and the staging list is
	 * cleared only for page 1; later pages are added to what is already staged.
	 */
	private class CommentList extends AsyncTask<String, String, String> {
		String msg = "暂无评论";
		boolean flag = true;
		/** The page read in the background; it joins the staging list on the main thread. */
		private ArrayList<Comment> rows = new ArrayList<Comment>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(DiscoverDetailActivity.this)) {
				msg = "当前网络不可用";
				// With no network the pull-to-refresh spinner is stopped here, and doInBackground
				// returns "n" without any request.
				pull_list_view.onRefreshComplete();
				flag = false;
			}
			if (CommentPage == 1) {
				common_progressbar.setVisibility(View.VISIBLE);
				common_progress_tv.setText("正在加载...");
				animationDrawable.start();
				commentEntities2.clear();
			}
		}

		@Override
		protected String doInBackground(String... params) {
			if (!flag) {
				return "n";
			}
			HashMap<String, String> map = new HashMap<String, String>();

			map.put("page", CommentPage + "");
			map.put("pageSize", CommentPageCount + "");
			map.put("sayGuid", entity.getGuids() + "");
			try {
				String json = HttpTool.postHttp("API/Say/SayCommentsList", map);
				JSONObject ob = new JSONObject(json);
				String status = ob.getString("Status");

				// Read before Status is checked, so any response that has PageTotal updates both
				// counts even when the status is not "y".
				CommentTotal = ob.getInt("PageTotal");
				CommentPageTotal = ((CommentTotal - 1) / CommentPageCount + 1);

				if ("y".equals(status)) {
					String data = ob.getString("Data");
					if (data == null) {
						return "n";
					}

					// Each array element becomes a Comment through Comment.getInstance; a parse
					// error part way through leaves the rows already added in rows, and
					// onPostExecute still stages them.
					JSONArray array = new JSONArray(data);

					for (int i = 0; i < array.length(); i++) {
						rows.add(Comment.getInstance(array
								.getJSONObject(i)));
					}
					msg = ob.getString("Msg");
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
			if (pull_list_view.isRefreshing()) {
				pull_list_view.onRefreshComplete();
			}
			// Message 0 is sent for success and failure alike, so the visible list always ends up
			// equal to commentEntities2. A failed next page is asked for again by the next pull.
			commentEntities2.addAll(rows);
			if (!"y".equals(result) && CommentPage > 1) CommentPage--;
			handler.sendEmptyMessage(0);
		}
	}

	/**
	 * Sends params[0] as a comment on the post, or as a reply when replyId is set; the post's
	 * Guids goes as userGuid, its author id as commId and commType is "1".
	 */
	private class CommentTask extends AsyncTask<String, String, String> {

		String msg;
		boolean flag = true;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(DiscoverDetailActivity.this)) {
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
			// Dereferences Common.currUser; the submit click only starts this task after checking
			// that a user is logged in.
			map.put("userId", Common.currUser.getId() + "");

			if (replyId != -1)
				map.put("replyId", replyId + "");

			map.put("userName", Common.currUser.getUser_name());

			map.put("userGuid", entity.getGuids() + "");
			map.put("commId", entity.getUserId() + "");
			map.put("content", params[0]);
			map.put("commType", "1");

			try {
				String json = HttpTool.postHttp("API/BgComment/SaveComment",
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
			return "n";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			// 隐藏软键盘
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			// The keyboard is hidden after every attempt, whether it succeeds or fails.
			imm.hideSoftInputFromWindow(comment_et.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

			if ("y".equals(result)) {
				comment_et.setText("");
				// 在评论或回复后再次恢复默认
				comment_et.setHint("我有话要说~");
				submit_tv.setText("评论");
				replyId = -1;
				try {
					// Counts are kept as strings: "7" becomes "8". A non-numeric value throws
					// NumberFormatException, which also skips the Common.discoverEntity update.
					entity.setCommentSum(String.valueOf(Integer
							.parseInt(entity.getCommentSum()) + 1));
					// The shared Common.discoverEntity is bumped as well, unless onDestroy has
					// already set it back to null.
					if (Common.discoverEntity != null) {
						Common.discoverEntity.setCommentSum(String.valueOf(
								Integer.parseInt(Common.discoverEntity.getCommentSum()) + 1));
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				// Only a successful post empties the staging list, and reloading from page 1 shows
				// the new comment and drops any later pages already loaded.
				commentEntities2.clear();
				CommentPage = 1;
				new CommentList().execute();
			} else {
				// On failure the typed text and the reply mode are kept, so the user can send it
				// again.
				MyToast.show(DiscoverDetailActivity.this, msg,
						Toast.LENGTH_SHORT);
			}
		}
	}

}
