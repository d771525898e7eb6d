/*
 * Shows one case in detail: a header row with the photographer's profile and follow, collect and
 * chat controls, followed by one row per case image. onCreate takes the case from
 * Common.caseEntity and starts two AsyncTasks, one after the other, that load the photographer
 * into entity and the images into images. Neither task waits for the other; whichever finishes
 * second with both fields set sends handler message 0, which builds or refreshes the adapter.
 * Follow and collect taps post to the server and update the tapped icon and the loaded profile
 * from the reply text. Tapping an image fills Common's viewer list and opens ImageToSeeActivity.
 */
package com.melnoza.bingo.activity;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chatuidemo.activity.ChatActivity;
import com.melnoza.bingo.R;
import com.melnoza.bingo.common.Common;
import com.melnoza.bingo.entity.CameristEntity;
import com.melnoza.bingo.entity.CaseEntity;
import com.melnoza.bingo.entity.CollectionDetailImage;
import com.melnoza.bingo.fragment.SquareFragment;
import com.melnoza.bingo.refresh.PullToRefreshListView;
import com.melnoza.bingo.ui.CircleImageView;
import com.melnoza.bingo.util.HttpTool;
import com.melnoza.bingo.util.LogUtil;
import com.melnoza.bingo.util.MyToast;
import com.melnoza.bingo.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.HashMap;

import org.json.JSONObject;

public class HomePageCaseDetailActivtiy extends BaseActivity {
	private ImageView dock_left_iv, dock_right_iv;
	private TextView dock_center_tv;
	private LinearLayout nocontent;
	private PullToRefreshListView pull_list_view;
	private LinearLayout common_progressbar;
	private TextView common_progress_tv;
	private ImageView common_progress_iv;
	private AnimationDrawable animationDrawable;
	private MyAdapter adapter;
	/**
	 * Stays null until CaseDetailTask succeeds; the adapter reads its length, so the adapter must
	 * not exist before this is set.
	 */
	private CollectionDetailImage[] images;
	/**
	 * Stays null until loadCameristDetail succeeds; the header row, chat, follow and collect all
	 * dereference it.
	 */
	private CameristEntity entity;
	private CaseEntity caseEntity;
	/**
	 * Reassigned each time the header row is bound, so it points at the most recently bound header
	 * view.
	 */
	private ImageView chatImage;
	/**
	 * Holds the DataA text from the case reply, which the header shows in its case-count view.
	 */
	private String CaseName;
	/**
	 * Applied to case images; options2 differs only in using the face placeholder for avatars.
	 */
	DisplayImageOptions options;
	DisplayImageOptions options2;
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.homepage_detail);

		dock_left_iv = (ImageView) this.findViewById(R.id.dock_left_iv);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_right_iv = (ImageView) this.findViewById(R.id.dock_right_iv);
		dock_right_iv.setVisibility(View.VISIBLE);
		dock_right_iv.setImageResource(R.drawable.gray_share);
		dock_center_tv = (TextView) this.findViewById(R.id.dock_center_tv);
		dock_center_tv.setVisibility(View.VISIBLE);
		dock_center_tv.setText("案例详情");

		// The case must already be placed in Common before this screen starts; the next line
		// dereferences it, so a null here fails at once.
		caseEntity = Common.caseEntity;
		LogUtil.i(caseEntity.toString());

		nocontent = (LinearLayout) this.findViewById(R.id.iv_nocontent);
		pull_list_view = (PullToRefreshListView) this
				.findViewById(R.id.pull_list_view);
		// Pulling is disabled; the list only serves as a container for the header and image rows.
		pull_list_view.setPullToRefreshEnabled(false);
		common_progressbar = (LinearLayout) this
				.findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) this
				.findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) this
				.findViewById(R.id.common_progress_tv);
		// The loading animation is set as the background and read back as an AnimationDrawable;
		// every task in this class starts and stops this same instance.
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		animationDrawable = (AnimationDrawable) common_progress_iv
				.getBackground();

		// RGB_565 stores two bytes per pixel instead of four, and IN_SAMPLE_INT decodes at an
		// integer subsampling factor, which together keep large case images small in memory.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.default_image_background)
				.showImageForEmptyUri(R.drawable.default_image_background)
				.showImageOnFail(R.drawable.default_image_background)
				.cacheInMemory(true).cacheOnDisc(true).cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();

		options2 = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.default_face_background)
				.showImageForEmptyUri(R.drawable.default_face_background)
				.showImageOnFail(R.drawable.default_face_background)
				.cacheInMemory(true).cacheOnDisc(true).cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();

		// Both tasks are needed before anything is listed; each checks the other's field in
		// onPostExecute.
		new loadCameristDetail().execute();
		new CaseDetailTask().execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the flag that CaseImageClick sets before opening the viewer.
		Common.imageToSeeIshowComm = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * 寻求协作
	 */
	public void Cooperation(View view) {
		// An "index" extra of 1 makes this a no-op; when the extra is absent the default -1 lets
		// the publish screen open.
		if (getIntent().getIntExtra("index", -1) == 1) {
			return;
		}
		Intent intent = new Intent(this, PublishActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.out_to_up, R.anim.in_from_down);
	}

	public void clickLeft(View view) {
		finish();
		overridePendingTransition(R.anim.translate_out_back,
				R.anim.translate_in_back);
	}

	public void clickRight(View view) {
		showShare();
	}
	/**
	 * 点击关注
	 */
	public void Attertion(View view) {
		if (Common.currUser==null||!Common.currUser.getisLogin()) {
			MyToast.show(this, "您还没有登录", Toast.LENGTH_SHORT);
			return;
		}	
			// The clicked view is cast to ImageView because the task swaps its icon once the
			// server replies.
			new AttentionTask((ImageView)view).execute();
	}
	/**
	 * 点击收藏
	 */
	public void Collection(View view) {
		if (Common.currUser==null||!Common.currUser.getisLogin()) {
			MyToast.show(this, "您还没有登录", Toast.LENGTH_SHORT);
			return;
		}
			new CollectTask((ImageView)view).execute();
	}
	
	/**
	 * 点击聊天
	 */
	public void chat(View view) {
		if (Common.currUser==null||!Common.currUser.getisLogin()) {
			MyToast.show(this, "您还没有登录", Toast.LENGTH_SHORT);
			return;
		}
		Intent intent = new Intent(this, ChatActivity.class);
		// Safe to dereference entity here only because the chat icon lives in the header row,
		// which exists only after the photographer has loaded.
		intent.putExtra("userId", entity.getImaccount());
		startActivity(intent);
	}


	/**
	 * Holds the tapped image's index into images, which is the adapter position minus one.
	 */
	private class CaseImageClick implements View.OnClickListener {
		private int position;

		public CaseImageClick(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// The viewer list is rebuilt on every tap so it always holds the whole case; tapping
			// adapter row 3 gives position 2, so the viewer opens at the third image.
			Common.imageToSeeList.clear();

			for (int i = 0; i < images.length; i++) {
				Common.imageToSeeList.add(Common.HOST + images[i].getImgUrl());
			}
			Common.selectIndex = position;
			Common.imageToSeeIshowComm = true;
			Common.imageToSeeIshowDetele = true;
			Intent intent = new Intent(HomePageCaseDetailActivtiy.this,
					ImageToSeeActivity.class);
			intent.putExtra("CaseId", caseEntity.getCID());
			startActivity(intent);
			overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
		}
	}

	/**
	 * Row 0 is the photographer header and each later row shows one case image.
	 */
	private class MyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// One extra row for the header; five images give six rows.
			return images.length + 1;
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
			// Tags 0 and 1 record which layout a view was inflated from; a recycled view of the
			// wrong kind is discarded and a fresh one inflated.
			if (convertView == null) {
				if (position == 0) {

					convertView = View.inflate(HomePageCaseDetailActivtiy.this,
							R.layout.camerist_detail_item_top, null);
					convertView.setTag(0);
				} else {
					convertView = View.inflate(HomePageCaseDetailActivtiy.this,
							R.layout.homepage_detail_item_bottom, null);
					convertView.setTag(1);
				}
			} else {
				// The tag is stored as an Integer and read back through its string form.
				int tag = Integer.valueOf(convertView.getTag().toString());
				if (position == 0 && tag != 0) {
					convertView = View.inflate(HomePageCaseDetailActivtiy.this,
							R.layout.camerist_detail_item_top, null);
					convertView.setTag(0);
				}
				if (position != 0 && tag != 1) {
					convertView = View.inflate(HomePageCaseDetailActivtiy.this,
							R.layout.homepage_detail_item_bottom, null);
					convertView.setTag(1);
				}
			}

			// 第一个item为详情item
			if (position == 0) {
				ImageView attr_iv = (ImageView) convertView
						.findViewById(R.id.iv_Attr);
				ImageView coll_iv = (ImageView) convertView
						.findViewById(R.id.iv_Coll);
				chatImage = (ImageView) convertView
						.findViewById(R.id.iv_camerist_detail_chat);
				// When the signed-in user is the photographer, the chat, follow and collect
				// controls are hidden.
				if (Common.currUser != null && Common.currUser.getisLogin()
						&& Common.currUser.getId() == entity.getId()) {
					chatImage.setVisibility(View.INVISIBLE);

					attr_iv.setVisibility(View.INVISIBLE);
					coll_iv.setVisibility(View.INVISIBLE);
				}

				ImageView pingjia = (ImageView) convertView
						.findViewById(R.id.iv_kehupingjia);
				pingjia.setVisibility(View.GONE);
				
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
				// Values other than "0" or "1" leave whatever icon the layout or a recycled view
				// already had.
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
				// Any exception here is only printed, so the header may stay partly filled.
				try {
					if ("0".equals(entity.getVip())) {
						vip_iv.setVisibility(View.GONE);
						name.setTextColor(getResources().getColor(R.color.black));
					} else if ("1".equals(entity.getVip())) {
						vip_iv.setVisibility(View.VISIBLE);
						name.setTextColor(getResources().getColor(
								R.color.vip_name));
					}
					caseCount.setText(CaseName);
					name.setText(entity.getUser_name());
					city.setText(entity.getAddress());
					typename.setText(entity.getType_name());
					summary.setText(entity.getSummary());
					imageLoader.displayImage(Common.HOST + entity.getFaceimg(),
							civ, options2);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Image rows index images with position minus one to skip the header.
			if (position > 0) {
				ImageView iv = (ImageView) convertView
						.findViewById(R.id.ImageView03);
				// A new listener is attached on every bind so a recycled view never keeps an old
				// index.
				iv.setOnClickListener(new CaseImageClick(position - 1));
				imageLoader.displayImage(
						Common.HOST + images[position - 1].getImgSmall(), iv,
						options);
			}
			return convertView;
		}
	}

	/**
	 * 加载案例网络的数
	 */
	private class CaseDetailTask extends AsyncTask<String, String, String> {
		String msg;
		boolean flag = true;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Without a network, flag makes doInBackground return "n" at once; the spinner is
			// still shown and later hidden in onPostExecute.
			if (!Utils.isOpenNetwork(HomePageCaseDetailActivtiy.this)) {
				msg = "当前网络不可用";
				flag = false;
				pull_list_view.onRefreshComplete();
			}

			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
		}

		// 摄影师的案例
		@Override
		protected String doInBackground(String... params) {
			if (!flag) {
				return "n";
			}
			HashMap<String, String> map = new HashMap<String, String>();
			// The case id is sent as its string form.
			map.put("CaseId", caseEntity.getCID() + "");

			try {
				String result = HttpTool.postHttp("API/Square/GetCaseDetail",
						map);
				JSONObject ob = new JSONObject(result);
				String status = ob.getString("Status");
				msg = ob.getString("Msg");
				// On success, a missing DataA or Data key throws inside the try and the task
				// returns "n"; CaseName may already be set by then.
				if ("y".equals(status)) {
						CaseName = ob.getString("DataA");
					String array = ob.getString("Data");
					images = CollectionDetailImage.getInstance(array);
					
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
			// The animation is shared, so the first task to finish hides the spinner even if the
			// other is still loading.
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if ("y".equals(result)) {
				// the list is shown once the photographer detail has loaded too; if that failed,
				// its no-content view stays
				if (entity != null) {
					handler.sendEmptyMessage(0);
					nocontent.setVisibility(View.GONE);
				}
			} else if ("n".equals(result)) {
				nocontent.setVisibility(View.VISIBLE);
			}
		}
	}
	/**
	 * 加载摄影师网络的数
	 */
	private class loadCameristDetail extends AsyncTask<String, String, String> {
		/**
		 * The default text is shown when the request throws before any server message is read.
		 */
		String msg = "加载失败";
		boolean flag = true;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(HomePageCaseDetailActivtiy.this)) {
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
			map.put("userid", caseEntity.getUserid() + "");
			// loginid is sent only for a signed-in user; the header's follow and collect icons are
			// bound from the IsAttr and IsColl values this reply carries.
			if (Common.currUser != null && Common.currUser.isLogin()) {
				map.put("loginid", Common.currUser.getId() + "");
			}
			try {
				String result = HttpTool.postHttp(
						"API/Square/GetPhotographerDetail", map);
				JSONObject ob = new JSONObject(result);
				String status = ob.getString("Status");

				if ("y".equals(status)) {
					JSONObject entityobj = ob.getJSONObject("Data");
					entity = CameristEntity.getInstance(entityobj);
					return "y";
				} else {
					msg = ob.getString("Msg");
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
			// The list is shown only when the images have also arrived; otherwise CaseDetailTask
			// sends the message when it finishes.
			if ("y".equals(result) && images != null) {
				handler.sendEmptyMessage(0);
			} else if (!"y".equals(result)) {
				MyToast.show(HomePageCaseDetailActivtiy.this, msg, Toast.LENGTH_SHORT);
				nocontent.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Message 0 creates and attaches the adapter the first time and only refreshes it afterwards,
	 * so a second send redraws with the current entity and images.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (adapter == null) {
					adapter = new MyAdapter();
					pull_list_view.getRefreshableView()
							.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
				break;
			}
		};
	};
	
	/**
	 * 点击关注
	 * 
	 */
	private class AttentionTask extends AsyncTask<String, String, String> {
		String msg;
		boolean flag = true;
		ImageView iv;
		
		public AttentionTask(ImageView imageView){
			this.iv=imageView;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();			
			if (!Utils.isOpenNetwork(HomePageCaseDetailActivtiy.this)) {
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
			// currUser is non-null here because Attertion returns early for a user who is not
			// signed in.
			map.put("userId", Common.currUser.getId() + "");
			 map.put("attrId", entity.getId() + "");
			 map.put("attrType", "2");

			try {
				String result = HttpTool.postHttp(
						"API/BgAttention/AddAttention", map);
				JSONObject ob = new JSONObject(result);
				String status = ob.getString("Status");
				// Msg is read before the status check so that onPostExecute has the server text on
				// both success and failure.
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
				// The server reply does not say which state resulted, so the icon, and the
				// profile the header is bound from, follow the message text. A success with any
				// other message leaves them unchanged but still marks the follow state as modified.
				if ("关注成功".equals(msg)) {
					iv.setImageResource(R.drawable.green_notice);
					entity.setIsAttr("1");
				} else if ("已取消关注".equals(msg)) {
					iv.setImageResource(R.drawable.bigweiguanzhu2x);
					entity.setIsAttr("0");
				}
				// Any success marks the follow state as modified, whichever message came back.
				Common.isAttrModify = 1;
			} else {
				MyToast.show(HomePageCaseDetailActivtiy.this, msg, Toast.LENGTH_SHORT);
			}
		}
	}
	/**
	 * 点击收藏
	 * 
	 */
	private class CollectTask extends AsyncTask<String, String, String> {
		String msg;
		boolean flag = true;
		ImageView iv;
		public CollectTask(ImageView imageView) {
			this.iv=imageView;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(HomePageCaseDetailActivtiy.this)) {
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
			// currUser is non-null here because Collection returns early for a user who is not
			// signed in.
			map.put("userId", Common.currUser.getId() + "");
			 map.put("collectId", entity.getId() + "");
			 map.put("collectType", "2");

			try {
				String result = HttpTool.postHttp(
						"API/BgCollect/AddCollect", map);
				JSONObject ob = new JSONObject(result);
				String status = ob.getString("Status");
				// As in AttentionTask, the message is kept for both outcomes and decides which
				// state the icon shows.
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
				// Besides the icon, the profile the header is bound from, the shared case entity
				// and the square list at fragment index 1 are updated, so the list shows the new
				// collect state on return.
				if ("收藏成功".equals(msg)) {
					iv.setImageResource(R.drawable.green_collect);
					entity.setIsColl("1");
					caseEntity.setIsColl("1");
				} else if ("已取消收藏".equals(msg)) {
					iv.setImageResource(R.drawable.shouchang2x);
					entity.setIsColl("0");
					caseEntity.setIsColl("0");
				}
				// The same modification flag is set by both follow and collect.
				Common.isAttrModify = 1;
				
				// This relies on the second entry of MainActivity.fragmentsList being a
				// SquareFragment; the cast fails at run time if that order changes.
				SquareFragment fragment=(SquareFragment) MainActivity.fragmentsList.get(1);
				fragment.flash();
			} else {
				// A failure leaves the icon and every entity unchanged and only shows the message.
				MyToast.show(HomePageCaseDetailActivtiy.this, msg, Toast.LENGTH_SHORT);
			}
		}
	}
}
