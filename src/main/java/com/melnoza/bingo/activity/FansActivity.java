/*
 * Shows the fans of the user given by the "UserID" extra as a paged list. Pulling from the top
 * reloads page 1, and pulling from the bottom loads the next page while one remains. getFansList
 * reads one page in the background. On the main thread it appends that page to fansEntities2 and
 * posts message 0, which copies fansEntities2 into fansEntities, the list the adapter reads. Each
 * row's follow icon starts an AttentionTask. That task posts to the attention endpoint, sets the
 * icon and isAttr from the server's Msg text, and sets the shared flag Common.isAttrModify.
 */
package com.melnoza.bingo.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melnoza.bingo.R;
import com.melnoza.bingo.common.Common;
import com.melnoza.bingo.entity.FansEntity;
import com.melnoza.bingo.refresh.PullToRefreshBase;
import com.melnoza.bingo.refresh.PullToRefreshListView;
import com.melnoza.bingo.ui.CircleImageView;
import com.melnoza.bingo.util.HttpTool;
import com.melnoza.bingo.util.MyToast;
import com.melnoza.bingo.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FansActivity extends Activity {
	/**
	 * This is -1 when the intent has no "UserID" extra.
	 */
	private int UserId;
	private ImageView dock_left_iv;
	private TextView dock_center_tv;
	private PullToRefreshListView pull_list_view;
	private LinearLayout nocontent;
	/**
	 * The current page, starting at 1. It is decremented again when loading a later page fails.
	 */
	private int FansPage = 1;
	/**
	 * The page size, which is sent to the server as "pageindex".
	 */
	private int FansPageCount = 10;
	private int FansPageTotal = 1;
	private int FansTotal = 1;
	private LinearLayout common_progressbar;
	private ImageView common_progress_iv;
	private TextView common_progress_tv;
	private AnimationDrawable animationDrawable;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;
	private MyAdapter adapter;
	private ArrayList<FansEntity> fansEntities = new ArrayList<FansEntity>();
	/**
	 * Collects every page loaded since the last page-1 load. It is cleared when a page-1 load
	 * starts.
	 */
	private ArrayList<FansEntity> fansEntities2 = new ArrayList<FansEntity>();
	/**
	 * The task fills only fansEntities2, on the main thread. The adapter's list is swapped here on
	 * the main thread, so it never changes while the list is drawing.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				fansEntities.clear();
				fansEntities.addAll(fansEntities2);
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
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fans_detail);
		UserId = this.getIntent().getIntExtra("UserID", -1);
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setVisibility(View.VISIBLE);
		dock_center_tv.setText("粉丝列表");
		nocontent = (LinearLayout) findViewById(R.id.iv_nocontent);
		pull_list_view = (PullToRefreshListView) findViewById(R.id.pull_list_view);
		pull_list_view.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// For example, on page 2 of 3 a bottom pull loads page 3. On page 3 it shows a
				// last-page toast and ends the refresh so the spinner stops.
				if (pull_list_view.hasPullFromTop()) {
					FansPage = 1;
					new getFansList().execute();
				} else {
					if (FansPage + 1 <= FansPageTotal) {
						FansPage++;
						new getFansList().execute();
					} else {
						MyToast.show(FansActivity.this, "已经是最后一页", Toast.LENGTH_SHORT);
						pull_list_view.onRefreshComplete();
					}
				}
			}
		});
		common_progressbar = (LinearLayout) findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) findViewById(R.id.common_progress_tv);
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		animationDrawable = (AnimationDrawable) common_progress_iv.getBackground();
		// Avatars are kept out of the memory cache and decoded as RGB_565 with in-sample scaling
		// to save memory.
		options = new DisplayImageOptions.Builder().showStubImage(R.drawable.default_face_background)
				.showImageForEmptyUri(R.drawable.default_face_background)
				.showImageOnFail(R.drawable.default_face_background).cacheOnDisc(true).cacheInMemory(false).cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
		new getFansList().execute();
	}

	public void clickLeft(View view) {
		finish();
		// 加入动画效果
		overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
	}

	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return fansEntities.size();
		}

		@Override
		public Object getItem(int position) {
			return fansEntities.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(FansActivity.this, R.layout.fans_detail_item, null);
			}
			ImageView guanzhu = (ImageView) convertView.findViewById(R.id.iv_guanzhu);
			// The listener is set again on every bind because rows are recycled and the position
			// changes.
			guanzhu.setOnClickListener(new AtteClick(guanzhu, position));
			CircleImageView civ = (CircleImageView) convertView.findViewById(R.id.civ_fans_detail_item);
			TextView name = (TextView) convertView.findViewById(R.id.tv_fans_detail_item_name);
			TextView summary = (TextView) convertView.findViewById(R.id.tv_fans_detail_item_content);
			FansEntity entity = fansEntities.get(position);
			// An isAttr value other than 0 or 1 leaves whatever icon the recycled row last showed.
			if (entity.getIsAttr() == 1) {// 已关注
				guanzhu.setImageResource(R.drawable.green_notice);
			} else if (entity.getIsAttr() == 0) {
				guanzhu.setImageResource(R.drawable.bigweiguanzhu2x);
			}

			// The face image field is a path relative to Common.HOST.
			imageLoader.displayImage(Common.HOST + entity.getFaceimg(), civ, options);
			name.setText(entity.getUser_name());
			// The literal text "null" from the server is treated as an empty summary.
			if ("null".equals(entity.getSummary()) || TextUtils.isEmpty(entity.getSummary())) {
				summary.setText("");
			} else {
				summary.setText(entity.getSummary());
			}

			return convertView;
		}

	}

	/**
	 * Each instance loads the page in FansPage and can run once, so each load creates a new task.
	 */
	private class getFansList extends AsyncTask<String, String, String> {
		String msg;
		boolean flag = true;
		/** The page read in the background; it joins fansEntities2 on the main thread. */
		private ArrayList<FansEntity> rows = new ArrayList<FansEntity>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// With no network, flag makes doInBackground return "n" at once, so no request is
			// made.
			if (!Utils.isOpenNetwork(FansActivity.this)) {
				msg = "当前网络不可用";
				flag = false;
				pull_list_view.onRefreshComplete();
			}
			// Clearing the collected rows here makes a page-1 load replace the list rather than
			// add to it.
			if (FansPage == 1) {
				common_progressbar.setVisibility(View.VISIBLE);
				common_progress_tv.setText("正在加载...");
				animationDrawable.start();
				fansEntities2.clear();
			}
		}

		@Override
		protected String doInBackground(String... params) {
			if (!flag) {
				return "n";
			}
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("page", FansPage + "");
			map.put("pageindex", FansPageCount + "");
			map.put("UserId", UserId + "");
			// LoginId is sent only for a logged-in user.
			if (Common.currUser != null && Common.currUser.isLogin()) {
				map.put("LoginId", Common.currUser.getId() + "");
			}
			try {
				String result = HttpTool.postHttp("API/UserCenter/GetFansList", map);
				JSONObject ob = new JSONObject(result);
				msg = ob.getString("Msg");
				// "PageTotal" is the number of fans, rounded up here to whole pages: 25 fans at 10
				// per page give 24/10+1 = 3, and 0 fans still give 1.
				FansTotal = ob.getInt("PageTotal");
				FansPageTotal = (FansTotal - 1) / FansPageCount + 1;
				final String status = ob.getString("Status");
				// Only status "y" adds rows. Any other status still leaves the updated page totals
				// in place.
				if ("y".equals(status)) {
					JSONArray array = ob.getJSONArray("Data");
					for (int i = 0; i < array.length(); i++) {
						rows.add(FansEntity.getInstance(array.getJSONObject(i)));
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
			// The progress view is hidden only while its animation runs, which a page-1 load or an
			// AttentionTask starts.
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if (pull_list_view.isRefreshing()) {
				pull_list_view.onRefreshComplete();
			}
			if ("y".equals(result)) {
				nocontent.setVisibility(View.GONE);
				// The new page is appended after earlier pages; the adapter's list changes only
				// when the handler runs.
				fansEntities2.addAll(rows);
				handler.sendEmptyMessage(0);
			} else {
				// Any failure shows the empty-content view, even when earlier pages are still
				// listed.
				nocontent.setVisibility(View.VISIBLE);
				// A failed next page is asked for again by the next pull.
				if (FansPage > 1) FansPage--;
			}
		}

	}

	/**
	 * Keeps the row's icon and the position bound when the row was last drawn.
	 */
	private class AtteClick implements View.OnClickListener {
		private ImageView iv;
		private int position;

		public AtteClick(ImageView iv, int position) {
			this.iv = iv;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// A login is checked first because AttentionTask reads the current user's id.
			if (Common.currUser != null && Common.currUser.isLogin()) {
				AttentionTask task = new AttentionTask(iv);
				task.execute(position + "");
			} else {
				MyToast.show(FansActivity.this, "您还没有登录", Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * The same AddAttention request both follows and unfollows. The outcome is read from the
	 * reply's Msg text.
	 */
	private class AttentionTask extends AsyncTask<String, String, String> {
		boolean flag = true;
		ImageView iv;
		int position;
		String msg;

		public AttentionTask(View view) {
			iv = (ImageView) view;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// When offline, the progress view is still shown; onPostExecute then hides it and
			// shows the network message as a toast.
			if (!Utils.isOpenNetwork(FansActivity.this)) {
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
			// The position string is parsed back to look up the fan's user id. The request uses
			// attrType "2".
			map.put("attrId", fansEntities.get(Integer.parseInt(params[0])).getUserId() + "");
			map.put("attrType", "2");
			position = Integer.parseInt(params[0]);
			try {
				String result = HttpTool.postHttp("API/BgAttention/AddAttention", map);
				JSONObject ob = new JSONObject(result);
				final String status = ob.getString("Status");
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
				// The icon and isAttr change only when Msg matches the unfollow text or the
				// follow-success text. A "y" reply with any other message changes neither.
				if ("已取消关注".equals(msg)) {
					iv.setImageResource(R.drawable.bigweiguanzhu2x);
					fansEntities.get(position).setIsAttr(0);
				} else if ("关注成功".equals(msg)) {
					iv.setImageResource(R.drawable.green_notice);
					fansEntities.get(position).setIsAttr(1);
				}
				// Records in shared Common state that a follow state changed.
				Common.isAttrModify = 1;
			} else {
				MyToast.show(FansActivity.this, msg, Toast.LENGTH_SHORT);
			}
		}
	}
}
