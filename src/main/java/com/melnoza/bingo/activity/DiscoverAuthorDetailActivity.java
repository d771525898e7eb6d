/*
 * Shows one author's profile header above a paged list of that author's posts, with like, follow,
 * share and image-viewing actions. The screen opens in one of two ways. If a serialized
 * DiscoverEntity extra is present, getCaseList runs at once. Otherwise the "userid" extra goes to
 * getUserDetail, which fills userEntity and then starts getCaseList. Each page is added to
 * collectionEntities2 on the main thread, and message 0 on the handler copies that list into
 * collectionEntities, which the adapter reads as row 0 for the header plus one row per post. Like
 * and follow run as AsyncTasks that change the on-screen counts according to the server's Msg
 * text.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melnoza.bingo.R;
import com.melnoza.bingo.common.Common;
import com.melnoza.bingo.entity.DiscoverEntity;
import com.melnoza.bingo.entity.DiscoverUserEntity;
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

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every inner task and listener shares this activity's fields. page and pageTotal control paging,
 * and discoverEntity or userEntity is the profile source. discoverEntity is always checked first,
 * so userEntity is used only when no entity extra was passed.
 */
public class DiscoverAuthorDetailActivity extends BaseActivity {
	private ImageView dock_left_iv;
	private ImageView dock_right_iv;
	private TextView dock_center_tv;
	private LinearLayout common_progressbar;
	private ImageView common_progress_iv;
	private TextView common_progress_tv;
	private AnimationDrawable animationDrawable;
	private PullToRefreshListView pull_list_view;
	private MyAdapter adapter;
	private DiscoverEntity discoverEntity;
	/**
	 * One-based page number. A pull-down resets it to 1, a pull-up adds one, and a failed later
	 * page sets it back by one.
	 */
	private int page = 1;
	/**
	 * Page size. It is sent as "pageindex" and also turns the server's total into a number of
	 * pages.
	 */
	private int pageCount = 10;
	/**
	 * Starts at 1 so that a pull-up before any load shows the last-page toast. Each parsed
	 * response recomputes it.
	 */
	private int pageTotal = 1;
	/**
	 * The adapter reads only collectionEntities, and only the handler changes it, on the main
	 * thread. getCaseList fills collectionEntities2, on the main thread too.
	 */
	private ArrayList<DiscoverEntity> collectionEntities = new ArrayList<DiscoverEntity>();
	/**
	 * Cleared only when page 1 starts loading, so later pages are appended and the list holds
	 * every page loaded so far.
	 */
	private ArrayList<DiscoverEntity> collectionEntities2 = new ArrayList<DiscoverEntity>();// 保存从網絡請求的數據
	private LinearLayout nocontent;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * options is for post thumbnails, options2 for face images and options3 for the header
	 * background. The three differ only in their placeholder drawable, which is shown while
	 * loading, for an empty URI and on failure.
	 */
	DisplayImageOptions options;
	DisplayImageOptions options2;
	DisplayImageOptions options3;
	/**
	 * Assigned by getUserDetail on its background thread. It is read only when discoverEntity is
	 * null.
	 */
	private DiscoverUserEntity userEntity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.discover_author_detail);
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_right_iv = (ImageView) findViewById(R.id.dock_right_iv);
		dock_right_iv.setVisibility(View.VISIBLE);
		dock_right_iv.setImageResource(R.drawable.gray_share);
		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setVisibility(View.VISIBLE);
		dock_center_tv.setText("个人主页");

		common_progressbar = (LinearLayout) findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) findViewById(R.id.common_progress_tv);
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		// The frame animation is read back from the view after setBackgroundResource, so the tasks
		// can start and stop it. The tasks also use isRunning() to decide whether to hide the
		// progress bar.
		animationDrawable = (AnimationDrawable) common_progress_iv
				.getBackground();

		nocontent = (LinearLayout) findViewById(R.id.iv_nocontent);
		// Bottom padding is a quarter of the screen height, so a 1920-pixel-high screen gives 480,
		// which lifts the empty-content view above centre.
		nocontent.setPadding(0, 0, 0,
				(int) Utils.getScreenHeight(DiscoverAuthorDetailActivity.this) / 4);

		// 初始化缓存图片参数
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.default_image_background)
				.showImageForEmptyUri(R.drawable.default_image_background)
				.showImageOnFail(R.drawable.default_image_background)
				.cacheInMemory(true).cacheOnDisc(true).cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.ALPHA_8)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
		options2 = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.default_face_background)
				.showImageForEmptyUri(R.drawable.default_face_background)
				.showImageOnFail(R.drawable.default_face_background)
				.cacheInMemory(true).cacheOnDisc(true).cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.ALPHA_8)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
		options3 = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.login_bg)
				.showImageForEmptyUri(R.drawable.login_bg)
				.showImageOnFail(R.drawable.login_bg)
				.cacheInMemory(true).cacheOnDisc(true).cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.ALPHA_8)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();

		discoverEntity = (DiscoverEntity) getIntent().getSerializableExtra(
				"DiscoverFragmentEntity");
		pull_list_view = (PullToRefreshListView) findViewById(R.id.pull_list_view);
		// A pull from the top reloads from page 1. A pull from the bottom asks for page + 1 only
		// while that is within pageTotal. For example, at page 2 with pageTotal 2 the toast is
		// shown and the refresh is ended here, because no task will end it.
		pull_list_view
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

					@Override
					public void onRefresh() {
						if (pull_list_view.hasPullFromTop()) {
							// 下拉刷新操作
							page = 1;
							new getCaseList().execute();
						} else {
							// 加载更多.
							if (page + 1 <= pageTotal) {
								page = page + 1;
								new getCaseList().execute();
							} else {
								MyToast.show(DiscoverAuthorDetailActivity.this, "已经是最后一页",
										Toast.LENGTH_SHORT);
								pull_list_view.onRefreshComplete();
							}

						}
					}
				});
		// With an entity extra the list loads at once. Without one, the profile must load first,
		// and getUserDetail then chains into getCaseList.
		if (discoverEntity != null) {
			new getCaseList().execute();
		} else {
			// A missing extra gives -1, which is sent to the server unchanged as the string "-1".
			int id = getIntent().getIntExtra("userid", -1);
			new getUserDetail().execute(id + "");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Message 0 rebinds the list each time the screen returns to the front. The first onResume
		// runs right after onCreate, so with an entity extra the adapter is created with only the
		// header row before any page arrives.
		handler.sendEmptyMessage(0);
	}

	public void clickLeft(View view) {
		this.finish();
		this.overridePendingTransition(R.anim.translate_out_back,
				R.anim.translate_in_back);
	}

	public void clickRight(View view) {
		// The right dock icon and the share button in each post row both call showShare.
		showShare();
	}

	/**
	 * Handles only message 0. The adapter is created lazily, only once discoverEntity or
	 * userEntity exists, because binding row 0 reads one of them. After that, each message only
	 * calls notifyDataSetChanged.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Copying on the main thread keeps the adapter's list off the background thread.
				collectionEntities.clear();
				collectionEntities.addAll(collectionEntities2);
				if (adapter == null) {
					if (discoverEntity != null) {
						adapter = new MyAdapter();
						pull_list_view.getRefreshableView()
								.setAdapter(adapter);
					} else if (userEntity != null) {
						adapter = new MyAdapter();
						pull_list_view.getRefreshableView()
								.setAdapter(adapter);
					}
				} else {
					adapter.notifyDataSetChanged();
				}
				break;
			}
		};
	};

	/**
	 * Row 0 is the profile header and row n shows collectionEntities at n - 1. The two row layouts
	 * are told apart by an Integer view tag: 0 for the header and 1 for a post.
	 */
	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The extra slot is the header, so with no posts the count is 1 and the header still
			// shows.
			return collectionEntities.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return collectionEntities.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled view is reused only when its tag matches the kind of row needed;
			// otherwise a fresh layout is inflated. Because of this, a header view is never bound
			// as a post row, and a post view is never bound as the header.
			if (convertView == null) {
				if (position == 0) {
					convertView = View
							.inflate(DiscoverAuthorDetailActivity.this,
									R.layout.discover_author_detail_item_top,
									null);
					convertView.setTag(0);
					FrameLayout main_item_fl = (FrameLayout) convertView
							.findViewById(R.id.main_item_fl);
					float width = Utils
							.getScreenWidth(DiscoverAuthorDetailActivity.this);
					// The width is cast to int before the integer math, so a width of 1080 gives a
					// height of 540, and 1081 also gives 540 because the division truncates.
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) width,
							(int) width * 8 / 16);
					main_item_fl.setLayoutParams(params);
				} else {
					convertView = View
							.inflate(DiscoverAuthorDetailActivity.this,
									R.layout.discover_fragment_item, null);
					convertView.setTag(1);
					LinearLayout discover_fragment_ll = (LinearLayout) convertView
							.findViewById(R.id.discover_fragment_ll);
					discover_fragment_ll.setVisibility(View.GONE);
				}
			} else {
				// The tag was stored as an Integer, so it is read back through its string form.
				int tag = Integer.valueOf(convertView.getTag().toString());
				if (position == 0 && tag != 0) {
					convertView = View
							.inflate(DiscoverAuthorDetailActivity.this,
									R.layout.discover_author_detail_item_top,
									null);
					convertView.setTag(0);
					FrameLayout main_item_fl = (FrameLayout) convertView
							.findViewById(R.id.main_item_fl);
					float width = Utils
							.getScreenWidth(DiscoverAuthorDetailActivity.this);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) width,
							(int) width * 8 / 16);
					main_item_fl.setLayoutParams(params);
				}
				if (position != 0 && tag != 1) {
					convertView = View
							.inflate(DiscoverAuthorDetailActivity.this,
									R.layout.discover_fragment_item, null);
					convertView.setTag(1);
					LinearLayout discover_fragment_ll = (LinearLayout) convertView
							.findViewById(R.id.discover_fragment_ll);
					discover_fragment_ll.setVisibility(View.GONE);
				}
			}
			// Header binding. Both profile sources give the same fields, but through differently
			// named getters.
			if (position == 0) {// 需要添加用户信息
				ImageView bg = (ImageView) convertView.findViewById(R.id.bg);
				CircleImageView civ_top = (CircleImageView) convertView
						.findViewById(R.id.civ_discover_author_detail_item_top);
				civ_top.setClickable(true);
				TextView name = (TextView) convertView
						.findViewById(R.id.tv_discover_author_detail_item_top_name);
				TextView attention = (TextView) convertView
						.findViewById(R.id.tv_discover_author_detail_item_top_attention);
				TextView fans = (TextView) convertView
						.findViewById(R.id.tv_discover_author_detail_item_top_fans);
				// From the entity extra, the avatar opens CameristDetailActivtiy only when groupid
				// is 2. This branch loads no background image.
				if (discoverEntity != null) {
					if (discoverEntity.getGroupid() == 2) {
						civ_top.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent = new Intent(
										DiscoverAuthorDetailActivity.this,
										CameristDetailActivtiy.class);
								intent.putExtra("userid",
										discoverEntity.getUserId());
								intent.putExtra("index", 2);
								startActivity(intent);
							}
						});
					}
					imageLoader.displayImage(Common.HOST
							+ discoverEntity.getFaceimg(), civ_top, options2);
					name.setText(discoverEntity.getUser_name());
					// The label becomes the unfollow text only when a user is logged in and isAttr
					// is 1. Otherwise the label keeps the text the view already had.
					if (Common.currUser != null
							&& Common.currUser.isLogin()) {
						if (discoverEntity.getIsAttr() == 1) {
							attention.setText("取消关注");
						}
					}
					// AtterClick receives both the label and the fans view, so that AttentionTask
					// can update both after the request.
					attention.setOnClickListener(new AtterClick(attention, fans));
					fans.setText("粉丝" + discoverEntity.getFansCount());
					fans.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(DiscoverAuthorDetailActivity.this,
									FansActivity.class);
							intent.putExtra("UserID",
									discoverEntity.getUserId());
							startActivity(intent);
						}
					});
				} else {
					// When the profile comes from getUserDetail, the label is set from isAttr
					// without checking login, and the header background is loaded with options3.
					if (userEntity.getGroup_id() == 2) {
						civ_top.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent = new Intent(
										DiscoverAuthorDetailActivity.this,
										CameristDetailActivtiy.class);
								intent.putExtra("userid",
										userEntity.getId());
								intent.putExtra("index", 2);
								startActivity(intent);
							}
						});
					}
					imageLoader.displayImage(
							Common.HOST + userEntity.getFaceimg(), civ_top,
							options2);
					imageLoader.displayImage(
							Common.HOST + userEntity.getBgImage(), bg, options3);
					name.setText(userEntity.getUser_name());
					if (userEntity.getIsAttr() == 0) {
						attention.setText("关注");
					} else if (userEntity.getIsAttr() == 1) {
						attention.setText("取消关注");
					}
					attention.setOnClickListener(new AtterClick(attention, fans));
					fans.setText("粉丝" + userEntity.getFanscount());
					fans.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(DiscoverAuthorDetailActivity.this,
									FansActivity.class);
							intent.putExtra("UserID",
									userEntity.getId());
							startActivity(intent);
						}
					});
				}
			}
			// Post row binding. Every listener created here gets position - 1, its index into
			// collectionEntities.
			if (position > 0) {
				CircleImageView head = (CircleImageView) convertView
						.findViewById(R.id.circleImageView);
				TextView discover_item_title_tv = (TextView) convertView
						.findViewById(R.id.discover_item_title_tv);
				TextView discover_item_content_tv = (TextView) convertView
						.findViewById(R.id.discover_item_content_tv);
				TextView time = (TextView) convertView
						.findViewById(R.id.tv_discover_fragment_item_time);
				TextView share = (TextView) convertView
						.findViewById(R.id.tv_discover_fragment_item_share);
				TextView praise = (TextView) convertView
						.findViewById(R.id.tv_discover_fragment_item_praise);
				TextView message = (TextView) convertView
						.findViewById(R.id.tv_discover_fragment_item_message);

				ImageView attention_iv = (ImageView) convertView
						.findViewById(R.id.iv_discover_fragment_item_attention);
				LinearLayout share_ll = (LinearLayout) convertView
						.findViewById(R.id.ll_discover_fragment_item_share);
				LinearLayout praise_ll = (LinearLayout) convertView
						.findViewById(R.id.ll_discover_fragment_item_praise);
				LinearLayout message_ll = (LinearLayout) convertView
						.findViewById(R.id.ll_discover_fragment_item_message);

				LinearLayout oneLine = (LinearLayout) convertView
						.findViewById(R.id.ll_discover_fragment_item_oneline);
				LinearLayout twoLine = (LinearLayout) convertView
						.findViewById(R.id.ll_discover_fragment_item_twoline);
				LinearLayout threeLine = (LinearLayout) convertView
						.findViewById(R.id.ll_discover_fragment_item_threeline);

				// Nine image slots, indexed 0 to 8 and spread over the three row layouts. imgTag
				// keeps the same order as these IDs.
				int[] taguri = { R.id.iv_dicover_fragment_item_tag0,
						R.id.iv_dicover_fragment_item_tag1,
						R.id.iv_dicover_fragment_item_tag2,
						R.id.iv_dicover_fragment_item_tag3,
						R.id.iv_dicover_fragment_item_tag4,
						R.id.iv_dicover_fragment_item_tag5,
						R.id.iv_dicover_fragment_item_tag6,
						R.id.iv_dicover_fragment_item_tag7,
						R.id.iv_dicover_fragment_item_tag8 };
				ImageView[] imgTag = new ImageView[9];
				for (int i = 0; i < taguri.length; i++) {
					imgTag[i] = (ImageView) convertView
							.findViewById(taguri[i]);
				}

				// These tags select the action in FindAttentionClick: 1 shares, 2 likes and 3
				// opens the post. Tag 0 matches no case there, so it does nothing.
				attention_iv.setTag(0);
				attention_iv.setOnClickListener(new FindAttentionClick(position - 1,
						null));

				share_ll.setTag(1);
				share_ll.setOnClickListener(new FindAttentionClick(position - 1,
						share));

				praise_ll.setTag(2);
				praise_ll.setOnClickListener(new FindAttentionClick(position - 1,
						praise));

				message_ll.setTag(3);
				message_ll.setOnClickListener(new FindAttentionClick(position - 1,
						message));

				DiscoverEntity entity = collectionEntities.get(position - 1);
				LinearLayout ll_discover_content = (LinearLayout) convertView
						.findViewById(R.id.ll_discover_content);
				if (TextUtils.isEmpty(entity.getContent())) {
					ll_discover_content.setVisibility(View.GONE);
				} else {
					ll_discover_content.setVisibility(View.VISIBLE);
				}
				// Every post row shows the profile owner's face, not a face taken from the post
				// itself.
				if (discoverEntity != null) {
					imageLoader.displayImage(
							Common.HOST + discoverEntity.getFaceimg(), head,
							options2);
				} else {
					imageLoader.displayImage(
							Common.HOST + userEntity.getFaceimg(), head,
							options2);
				}
				discover_item_title_tv.setText(entity.getUser_name());
				discover_item_content_tv.setText(entity.getContent());
				share.setText(entity.getShareSum() + "");
				praise.setText(entity.getGood() + "");
				message.setText(entity.getCommentSum() + "");

				// addDate must match this pattern. On a ParseException the stack trace is printed
				// and the time text is left unchanged.
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				try {
					time.setText(Utils.getLastTime(sdf.parse(entity
							.getAddDate()), new Date()));
				} catch (ParseException e) {
					e.printStackTrace();
				}

				// Every row layout and slot is hidden first, because a recycled view still carries
				// the previous post's visibility.
				oneLine.setVisibility(View.GONE);
				twoLine.setVisibility(View.GONE);
				threeLine.setVisibility(View.GONE);

				for (int i = 0; i < imgTag.length; i++) {
					imgTag[i].setVisibility(View.INVISIBLE);
				}

				// How images are placed: 1 to 3 images use the first row; 4 images use two rows,
				// with image i at slot i for i < 2 and at slot i + 1 otherwise (so slots 0, 1, 3,
				// 4); 5 or 6 use two rows; 7 or more use all three rows in order. Every listener
				// shares one imgPath list that grows as the loop runs, so by the time a click
				// happens it holds every full-size URL of the post.
				SayImageEntity[] sayImageEntitys = entity.getSayImage();
				if (sayImageEntitys != null) {
					ArrayList<String> imgPath = new ArrayList<String>();
					LinearLayout.LayoutParams laylp = new LinearLayout.LayoutParams(140, 140);
					for (int i = 0; i < sayImageEntitys.length; i++) {
						if (sayImageEntitys.length == 1) {
							oneLine.setVisibility(View.VISIBLE);
							imgTag[i].setVisibility(View.VISIBLE);
							imgTag[i].setOnClickListener(new ImgOnClickListener(
									imgPath));
							imageLoader.displayImage(
									Common.HOST + sayImageEntitys[i].getImgSmall(),
									imgTag[i], options);
							imgPath.add(Common.HOST
									+ sayImageEntitys[i].getImgUrl());
						} else if (sayImageEntitys.length == 4) {
							oneLine.setVisibility(View.VISIBLE);
							twoLine.setVisibility(View.VISIBLE);
							if (i >= 2) {
								imgTag[i + 1].setVisibility(View.VISIBLE);
								imageLoader.displayImage(Common.HOST
										+ sayImageEntitys[i].getImgSmall(),
										imgTag[i + 1], options);
								imgPath.add(Common.HOST
										+ sayImageEntitys[i].getImgUrl());
								imgTag[i + 1]
										.setOnClickListener(new ImgOnClickListener(
												imgPath));
							} else {
								imgTag[i].setVisibility(View.VISIBLE);
								imageLoader.displayImage(Common.HOST
										+ sayImageEntitys[i].getImgSmall(),
										imgTag[i], options);
								imgPath.add(Common.HOST
										+ sayImageEntitys[i].getImgUrl());
								imgTag[i]
										.setOnClickListener(new ImgOnClickListener(
												imgPath));
							}
						} else if (sayImageEntitys.length <= 3) {
							oneLine.setVisibility(View.VISIBLE);
							imgTag[i].setVisibility(View.VISIBLE);
							imageLoader.displayImage(
									Common.HOST + sayImageEntitys[i].getImgSmall(),
									imgTag[i], options);
							imgPath.add(Common.HOST
									+ sayImageEntitys[i].getImgUrl());
							imgTag[i].setOnClickListener(new ImgOnClickListener(
									imgPath));
						} else if (sayImageEntitys.length > 3
								&& sayImageEntitys.length <= 6) {
							oneLine.setVisibility(View.VISIBLE);
							twoLine.setVisibility(View.VISIBLE);
							imgTag[i].setVisibility(View.VISIBLE);
							imageLoader.displayImage(
									Common.HOST + sayImageEntitys[i].getImgSmall(),
									imgTag[i], options);
							imgPath.add(Common.HOST
									+ sayImageEntitys[i].getImgUrl());
							imgTag[i].setOnClickListener(new ImgOnClickListener(
									imgPath));
						} else {
							oneLine.setVisibility(View.VISIBLE);
							twoLine.setVisibility(View.VISIBLE);
							threeLine.setVisibility(View.VISIBLE);
							imgTag[i].setVisibility(View.VISIBLE);
							imageLoader.displayImage(
									Common.HOST + sayImageEntitys[i].getImgSmall(),
									imgTag[i], options);
							imgPath.add(Common.HOST
									+ sayImageEntitys[i].getImgUrl());
							imgTag[i].setOnClickListener(new ImgOnClickListener(
									imgPath));
						}
					}
				}
			}
			return convertView;
		}
	}

	/**
	 * Handles the share, like and open actions of one post row. position indexes
	 * collectionEntities as it was when the row was bound. tv is the count view that a like
	 * updates, and it is null for the attention icon.
	 */
	private class FindAttentionClick implements OnClickListener {
		private int position;
		private TextView tv;

		public FindAttentionClick(int position, TextView tv) {
			this.position = position;
			this.tv = tv;
		}

		@Override
		public void onClick(View v) {
			int tag = Integer.parseInt(v.getTag().toString());
			switch (tag) {
			case 1:
				showShare();
				break;
			case 2:
				if (Common.currUser != null
						&& Common.currUser.getisLogin()) {
					// The author id is passed as params[0], but PraiseCaseTask reads only
					// params[1], the post's guid.
					new PraiseCaseTask(tv).execute(
							collectionEntities.get(position).getUserId() + "",
							collectionEntities.get(position).getGuids());
				} else {
					MyToast.show(DiscoverAuthorDetailActivity.this, "您还没有登录",
							Toast.LENGTH_SHORT);
				}
				break;
			case 3:
				Intent intent = new Intent(DiscoverAuthorDetailActivity.this,
						DiscoverDetailActivity.class);
				// The post is handed over twice: in the static Common.discoverEntity field and as
				// a serialized extra.
				Common.discoverEntity = collectionEntities.get(position);
				intent.putExtra("DiscoverFragmentEntity",
						(Serializable) collectionEntities.get(position));
				startActivity(intent);
				overridePendingTransition(R.anim.translate_in,
						R.anim.translate_out);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 获取该用户发布的列表（分页）
	 */
	private class getCaseList extends AsyncTask<String, String, String> {
		String msg;
		/**
		 * Cleared when offline, so that doInBackground returns "n" without sending a request.
		 */
		boolean flag = true;
		/** The page read in the background; it joins collectionEntities2 on the main thread. */
		private ArrayList<DiscoverEntity> rows = new ArrayList<DiscoverEntity>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(DiscoverAuthorDetailActivity.this)) {
				msg = "当前网络不可用";
				flag = false;
			}
			// For page 1 the spinner is shown and the merge list is cleared on the main thread
			// before the request, so a refresh replaces the posts instead of appending to them.
			// Later pages rely on the pull footer as their indicator.
			if (page == 1) {
				common_progressbar.setVisibility(View.VISIBLE);
				common_progress_tv.setText("正在加载...");
				animationDrawable.start();
				collectionEntities2.clear();
			}
		}

		@Override
		protected String doInBackground(String... params) {
			if (!flag) {
				return "n";
			}
			HashMap<String, String> map = new HashMap<String, String>();

			// "page" carries the page number and "pageindex" carries the page size.
			map.put("page", page + "");
			map.put("pageindex", pageCount + "");
			try {
				// Until getUserDetail has loaded the profile, userEntity is null and the load
				// fails here, as a pull can start it before then.
				if (discoverEntity != null) {
					map.put("UserId", discoverEntity.getUserId() + "");
				} else {
					map.put("UserId", userEntity.getId() + "");
				}
				String entity = HttpTool.postHttp("API/Say/SayUserList", map);
				LogUtil.i(entity);
				JSONObject ob = new JSONObject(entity);
				String status = ob.getString("Status");
				msg = ob.getString("Msg");
				int total = ob.getInt("PageTotal");
				// PageTotal is treated as an item count and rounded up to whole pages. A total of
				// 25 gives 24 / 10 + 1 = 3, a total of 10 gives 1, and a total of 0 gives 1
				// because -1 / 10 truncates to 0. This runs before the status check, so any
				// response that parses updates pageTotal.
				pageTotal = (total - 1) / pageCount + 1;
				if ("y".equals(status)) {
					JSONArray array = ob.getJSONArray("Data");
					DiscoverEntity collection;
					for (int i = 0; i < array.length(); i++) {
						collection = DiscoverEntity
								.getSayUserListInstance(array.getJSONObject(i));
						// Rows are collected in the task's own list and merged only in
						// onPostExecute, so the background thread never touches the shared lists.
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
			// The spinner is hidden only if it is running, because only page 1 starts it.
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if (pull_list_view.isRefreshing()) {
				pull_list_view.onRefreshComplete();
			}
			// The merge comes before the message, so the handler copies the updated list. Rows are
			// merged whatever the result.
			collectionEntities2.addAll(rows);
			handler.sendEmptyMessage(0);

			if ("y".equals(result)) {
				nocontent.setVisibility(View.GONE);

			} else {
				nocontent.setVisibility(View.VISIBLE);
				// A failed next page is asked for again by the next pull.
				if (page > 1) page--;
			}
		}
	}

	/**
	 * Hands the post's image URLs and the tapped index to ImageToSeeActivity through static fields
	 * on Common, not through intent extras.
	 */
	private class ImgOnClickListener implements OnClickListener {

		private ArrayList<String> imgPath;

		public ImgOnClickListener(ArrayList<String> imgPath) {
			this.imgPath = imgPath;
		}

		@Override
		public void onClick(View v) {
			// The tapped view's tag, parsed as an int, is taken as its slot number.
			int tag = Integer.parseInt(v.getTag().toString());
			Common.imageToSeeList.clear();
			// The URLs are copied, not shared, so the row's list and the viewer's list stay
			// separate.
			for (int i = 0; i < imgPath.size(); i++) {
				Common.imageToSeeList.add(imgPath.get(i));
			}
			// Only the four-image grid leaves slot 2 empty, which is why the tags after it (3 and
			// 4) are shifted by one only in this case.
			if (imgPath.size() == 4 && tag > 1) {
				// 如果是4张的话就少一个图片
				Common.selectIndex = tag - 1;
			} else {
				Common.selectIndex = tag;
			}
			Common.imageToSeeIshowDetele = true;
			Intent intent = new Intent(DiscoverAuthorDetailActivity.this,
					ImageToSeeActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
		}
	}

	/**
	 * 点赞
	 */
	private class PraiseCaseTask extends AsyncTask<String, String, String> {
		/**
		 * Cleared when offline, so that doInBackground skips the request and returns "n".
		 */
		private boolean flag = true;
		private String msg;
		private TextView tv;

		public PraiseCaseTask(TextView tv) {
			this.tv = tv;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(DiscoverAuthorDetailActivity.this)) {
				msg = "当前网络不可用";
				flag = false;
			}
			// Unlike later pages of the post list, a like always shows the spinner, and
			// onPostExecute hides it again.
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
			// Reads Common.currUser on the background thread. FindAttentionClick checked that a
			// user is logged in before starting this task.
			map.put("UserID", Common.currUser.getId() + "");
			map.put("JectGuid", params[1]);
			map.put("Types", 1 + "");

			try {
				String entity = HttpTool.postHttp("API/Square/PraiseCase", map);
				JSONObject ob = new JSONObject(entity);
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
			// The server toggles the like and reports which way in Msg. "success" adds one and the
			// cancel message subtracts one, so "12" becomes "13" or "11". Any other Msg leaves the
			// count alone. The count is parsed from the view's text, so that text must be the
			// plain integer set in getView.
			if ("y".equals(result)) {
				if ("success".equals(msg)) {
					tv.setText((Integer.parseInt(tv.getText().toString()) + 1)
							+ "");
				} else if ("已取消赞".equals(msg)) {
					tv.setText((Integer.parseInt(tv.getText().toString()) - 1)
							+ "");
				}
			} else if ("n".equals(result)) {
				// msg is the offline text, the server's Msg, or null if the request failed before
				// Msg was read.
				MyToast.show(DiscoverAuthorDetailActivity.this, msg,
						Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * Checks login before sending a follow request. If no user is logged in, only a toast is
	 * shown.
	 */
	private class AtterClick implements OnClickListener {
		private TextView atter;
		private TextView tv;

		public AtterClick(TextView atter, TextView tv) {
			this.atter = atter;
			this.tv = tv;
		}

		@Override
		public void onClick(View v) {
			if (Common.currUser != null
					&& Common.currUser.isLogin()) {
				new AttentionTask(atter, tv).execute();
			} else {
				MyToast.show(DiscoverAuthorDetailActivity.this, "您还没有登录，请先登录",
						Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * 添加或取消关注
	 */
	private class AttentionTask extends AsyncTask<String, String, String> {
		boolean flag = true;
		String msg;
		TextView iv;
		TextView atter;

		public AttentionTask(View atter, View view) {
			iv = (TextView) view;
			this.atter = (TextView) atter;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(DiscoverAuthorDetailActivity.this)) {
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
			// The followed id comes from whichever profile source is active, in the same order as
			// everywhere else: discoverEntity first.
			if (discoverEntity != null) {
				map.put("attrId", discoverEntity.getUserId() + "");
			} else {
				map.put("attrId", userEntity.getId() + "");
			}
			map.put("attrType", "2");
			try {
				String entity = HttpTool.postHttp(
						"API/BgAttention/AddAttention", map);
				JSONObject ob = new JSONObject(entity);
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
			// The server toggles following, and Msg tells which way. The label and the fan count
			// change both on screen and in the entity, so the header shows the same when rebound.
			if ("y".equals(result)) {
				if ("已取消关注".equals(msg)) {
					atter.setText("关注");
					if (discoverEntity != null) {
						iv.setText("粉丝" + (discoverEntity.getFansCount() - 1));
						discoverEntity.setFansCount(discoverEntity
								.getFansCount() - 1);
						discoverEntity.setIsAttr(0);
					} else {
						iv.setText("粉丝" + (userEntity.getFanscount() - 1));
						userEntity.setFanscount(userEntity
								.getFanscount() - 1);
						userEntity.setIsAttr(0);
					}
				} else if ("关注成功".equals(msg)) {
					atter.setText("取消关注");
					if (discoverEntity != null) {
						iv.setText("粉丝" + (discoverEntity.getFansCount() + 1));
						discoverEntity.setFansCount(discoverEntity
								.getFansCount() + 1);
						discoverEntity.setIsAttr(1);
					} else {
						iv.setText("粉丝" + (userEntity.getFanscount() + 1));
						userEntity.setFanscount(userEntity
								.getFanscount() + 1);
						userEntity.setIsAttr(1);
					}
				}
				// Set after any "y" result, even when Msg matches neither toggle text.
				Common.isAttrModify = 1;
			} else {
				MyToast.show(DiscoverAuthorDetailActivity.this, msg,
						Toast.LENGTH_SHORT);
			}
		}
	}
	
	/**
	 * Loads the profile for the "userid" path. Only when it succeeds does it start the first page
	 * of posts.
	 */
	private class getUserDetail extends AsyncTask<String, String, String> {
		/**
		 * This default is shown if the request fails before the server's Msg is read.
		 */
		String msg = "获取资源失败";
		boolean flag = true;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(DiscoverAuthorDetailActivity.this)) {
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
			map.put("UserId", params[0]);
			// LoginId is sent only when a user is logged in.
			if (Common.currUser != null
					&& Common.currUser.isLogin()) {
				map.put("LoginId", Common.currUser.getId() + "");
			}
			try {
				String entity = HttpTool.postHttp("API/Say/SelfMainPage", map);
				JSONObject ob = new JSONObject(entity);
				String status = ob.getString("Status");
				msg = ob.getString("Msg");
				if ("y".equals(status)) {
					JSONObject obj = ob.getJSONObject("Data");
					// userEntity is written on the background thread, and the main thread reads it
					// only after onPostExecute has started getCaseList.
					userEntity = DiscoverUserEntity.getInstance(obj);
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
			// On failure no list task starts, and because userEntity stays null the handler never
			// creates the adapter, so the list stays empty.
			if ("y".equals(result)) {
				new getCaseList().execute();
			} else {
				MyToast.show(DiscoverAuthorDetailActivity.this, msg, Toast.LENGTH_SHORT);
			}
		}
	}
}
