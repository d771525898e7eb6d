/*
 * Shows the current user's followed users in a pull-to-refresh list, loaded page by page from the
 * server, and lets the user select rows and delete them. AttentionList fetches one page in the
 * background and appends it to attenttionEntitys, and every change to what is shown goes through
 * handler message 0. The right dock text works as a small state machine: "编辑" enters edit mode,
 * "取消" leaves it, and "删除" appears once any row is checked and opens a confirm dialog that starts
 * DelAttention. Selections are stored as positions in delEntitys, so they index attenttionEntitys
 * and are cleared whenever the list is redrawn through the handler.
 */
package com.melnoza.bingo.activity;

import android.app.Activity;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melnoza.bingo.R;
import com.melnoza.bingo.common.Common;
import com.melnoza.bingo.entity.AttenttionEntity;
import com.melnoza.bingo.refresh.PullToRefreshBase;
import com.melnoza.bingo.refresh.PullToRefreshListView;
import com.melnoza.bingo.ui.CircleImageView;
import com.melnoza.bingo.util.HttpTool;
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

public class MyAttentionActivity extends Activity {

	private TextView dock_center_tv, dock_right_tv;
	private ImageView dock_left_iv;
	private PullToRefreshListView pull_list_view;
	private myAdapter adapter;

	/**
	 * page is the 1-based page last requested, pageCount is the page size sent to the server, and
	 * pageTotal is the page count derived from the server's total, which limits loading by
	 * pull-up.
	 */
	private int page = 1, pageCount = 10, pageTotal = 1;
	/**
	 * True while in edit mode: rows show checkboxes, and taps toggle them instead of opening a
	 * detail screen.
	 */
	private boolean isShow = false;

	/**
	 * Rows currently shown, in server order; the adapter reads this list directly.
	 */
	private ArrayList<AttenttionEntity> attenttionEntitys = new ArrayList<AttenttionEntity>();
	/**
	 * Scratch list used only while removing deleted rows, and emptied right afterwards.
	 */
	private ArrayList<AttenttionEntity> attenttionEntitys2 = new ArrayList<AttenttionEntity>();
	/**
	 * Positions in attenttionEntitys of checked rows, each kept at most once; they are valid only
	 * until the list changes, so every redraw clears them.
	 */
	private ArrayList<Integer> delEntitys = new ArrayList<Integer>();

	private LinearLayout nocontent, common_progressbar;
	private ImageView common_progress_iv;
	private AnimationDrawable animationDrawable;
	private TextView common_progress_tv;

	DisplayImageOptions options; // DisplayImageOptions是用于设置图片显示的类

	protected ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * Runs on the main thread, so background tasks redraw the list through it. The adapter is
	 * created on the first message and only notified after that. Clearing delEntitys first means
	 * any redraw, including entering or leaving edit mode, drops the current selection.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				delEntitys.clear();
				if (adapter == null) {
					adapter = new myAdapter();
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
		setContentView(R.layout.my_collection);

		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_left_iv.setImageResource(R.drawable.back);

		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setVisibility(View.VISIBLE);
		dock_center_tv.setText("我的关注");

		dock_right_tv = (TextView) findViewById(R.id.dock_right_tv);
		dock_right_tv.setVisibility(View.VISIBLE);
		dock_right_tv.setText("编辑");

		nocontent = (LinearLayout) findViewById(R.id.iv_nocontent);
		common_progressbar = (LinearLayout) findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) findViewById(R.id.common_progress_tv);
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		animationDrawable = (AnimationDrawable) common_progress_iv.getBackground();

		pull_list_view = (PullToRefreshListView) findViewById(R.id.my_collection_pull_list_view);
		// Pulling from the top reloads from page 1. Pulling from the bottom asks for the next page
		// only while one remains; at page 3 of pageTotal 3, it shows the last-page toast and just
		// ends the refresh animation.
		pull_list_view.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

			@Override
			public void onRefresh() {
				if (pull_list_view.hasPullFromTop()) {
					page = 1;
					new AttentionList().execute();
				} else {
					if ((page + 1) <= pageTotal) {
						page += 1;
						new AttentionList().execute();
					} else {
						MyToast.show(MyAttentionActivity.this, "已经是最后一页", Toast.LENGTH_SHORT);
						pull_list_view.onRefreshComplete();
					}
				}
			}
		});

		options = new DisplayImageOptions.Builder().showStubImage(R.drawable.default_face_background) // 设置图片在加载时显示的图片
				.showImageForEmptyUri(R.drawable.default_face_background) // 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.default_face_background) // 设置图片加载或解码过程中发生错误显示的图片
				.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
				.cacheOnDisc(true) // 设置下载的图片是否缓存在SD卡中
				.bitmapConfig(Bitmap.Config.RGB_565) // 设置图片的解码类型
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.build();

		// First load of page 1, which also shows the loading indicator.
		new AttentionList().execute();
	}

	public void clickLeft(View v) {
		finish();
		overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
	}

	/**
	 * Branches on the current dock text rather than on isShow, so the text must stay one of the
	 * three values this class sets.
	 */
	public void clickRight(View v) {
		if (dock_right_tv.getText().toString().equals("编辑")) {
			dock_right_tv.setText("取消");
			isShow = true;
			handler.sendEmptyMessage(0);
		} else if (dock_right_tv.getText().toString().equals("取消")) {
			dock_right_tv.setText("编辑");
			isShow = false;
			handler.sendEmptyMessage(0);
		} else if (dock_right_tv.getText().toString().equals("删除")) {
			showAlterDialog();
		}
	}

	/**
	 * Confirmation dialog for deleting the checked rows. Cancel or a tap outside only closes it;
	 * only the confirm button starts DelAttention.
	 */
	private void showAlterDialog() {
		final Dialog dialog = new Dialog(this, R.style.Theme_dialog);
		View view = View.inflate(this, R.layout.dialog, null);
		TextView title = (TextView) view.findViewById(R.id.dialog_title);
		TextView content = (TextView) view.findViewById(R.id.dialog_content);
		TextView quxiao = (TextView) view.findViewById(R.id.dialog_quxiao);
		TextView queren = (TextView) view.findViewById(R.id.dialog_queren);

		title.setText("温馨提醒");
		content.setText("确认要与删除吗？");
		quxiao.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		queren.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				new DelAttention().execute();
				dialog.dismiss();
			}
		});
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * Binds attenttionEntitys to list rows; a row's position doubles as its item id.
	 */
	private class myAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return attenttionEntitys.size();
		}

		@Override
		public Object getItem(int position) {
			return attenttionEntitys.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(MyAttentionActivity.this, R.layout.my_collection_item_service, null);
			}
			final AttenttionEntity entity = attenttionEntitys.get(position);
			final CheckBox cb = (CheckBox) convertView.findViewById(R.id.cb_my_collection_item_service);
			// The listener is replaced before the checked state is restored below, so those
			// setChecked calls report to this row's position and not to the recycled view's
			// previous one.
			cb.setOnCheckedChangeListener(new CheckedChange(position));
			// Rows bound in edit mode (title "取消" or "删除") toggle their checkbox on tap;
			// otherwise a tap opens the user's detail screen.
			if (isShow) {
				convertView.setOnClickListener(new convertViewCBClick(cb, entity));
			} else {
				convertView.setOnClickListener(new convertViewClick(entity));
			}
			
			// Checkbox state comes from delEntitys, not from the recycled view, so scrolling keeps
			// selections on the right rows.
			if (isShow) {
				cb.setVisibility(View.VISIBLE);
				if (delEntitys.contains(position)) {
					cb.setChecked(true);
				} else {
					cb.setChecked(false);
				}
			} else {
				cb.setVisibility(View.INVISIBLE);
			}

			CircleImageView civ = (CircleImageView) convertView.findViewById(R.id.civ_my_collection_item);
			TextView name = (TextView) convertView.findViewById(R.id.tv_my_collection_item_name);
			TextView city = (TextView) convertView.findViewById(R.id.tv_my_collection_item_city);
			TextView summary = (TextView) convertView.findViewById(R.id.tv_my_collection_item_summary);
			TextView time = (TextView) convertView.findViewById(R.id.tv_my_collection_item_service_time);

			// The face image path is joined to Common.HOST; the default face shows while loading,
			// for an empty path and on failure.
			imageLoader.displayImage(Common.HOST + entity.getFaceimg(), civ, options);
			name.setText(entity.getUser_name());
			city.setText(entity.getAddress());
			summary.setText(entity.getSummary());

			// addDate must match this pattern; a value that fails to parse is logged, and the time
			// text is not set.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				time.setText(Utils.getLastTime(sdf.parse(entity.getAddDate()), new Date()));
			} catch (ParseException e) {
				e.printStackTrace();
			}

			return convertView;
		}

	}

	/**
	 * Row tap in normal mode: group_id 2 opens CameristDetailActivtiy and 1 opens
	 * DiscoverAuthorDetailActivity, each given attrId as "userid"; any other group does nothing.
	 */
	private class convertViewClick implements View.OnClickListener {
		private AttenttionEntity entity;

		public convertViewClick(AttenttionEntity entity) {
			this.entity = entity;
		}

		@Override
		public void onClick(View v) {
			if (entity.getGroup_id() == 2) {
				Intent intent = new Intent(MyAttentionActivity.this, CameristDetailActivtiy.class);
				intent.putExtra("userid", entity.getAttrId());
				startActivity(intent);
			} else if (entity.getGroup_id() == 1) {
				Intent intent = new Intent(MyAttentionActivity.this, DiscoverAuthorDetailActivity.class);
				intent.putExtra("userid", entity.getAttrId());
				startActivity(intent);
			}
		}

	}

	/**
	 * Row tap in edit mode flips the checkbox, which then fires CheckedChange to update delEntitys
	 * and the dock text.
	 */
	private class convertViewCBClick implements View.OnClickListener {
		private CheckBox cb;
		private AttenttionEntity entity;

		public convertViewCBClick(CheckBox cb, AttenttionEntity entity) {
			this.cb = cb;
			this.entity = entity;
		}

		@Override
		public void onClick(View v) {
			if (cb.isChecked()) {
				cb.setChecked(false);
			} else {
				cb.setChecked(true);
			}
		}

	}

	/**
	 * checkbox选中通知
	 */
	private class CheckedChange implements CompoundButton.OnCheckedChangeListener {
		/**
		 * Position of the row this listener was set for when the row was bound.
		 */
		private int position;

		public CheckedChange(int position) {
			this.position = position;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Any check switches the dock to "删除"; unchecking the last selected row switches it
			// back to "取消", and edit mode stays on.
			if (isChecked) {
				dock_right_tv.setText("删除");
				// A row rebound while selected reports its check again, and is kept only once.
				if (!delEntitys.contains(position)) {
					delEntitys.add(position);
				}
			} else {
				if (delEntitys.contains(position)) {
					// The cast selects remove(Object), so the position value itself is removed
					// rather than the element at that index.
					delEntitys.remove((Integer) position);
				}
				if (delEntitys.isEmpty()) {
					dock_right_tv.setText("取消");
				}
			}
		}
	}

	/**
	 * Loads page number page. Result "y" means the page was read; "n" covers no network, a status
	 * other than "y", and any network or parse error.
	 */
	private class AttentionList extends AsyncTask<String, String, String> {
		private String msg;
		private boolean flag = true;
		/** The page read in the background; it joins attenttionEntitys on the main thread. */
		private ArrayList<AttenttionEntity> rows = new ArrayList<AttenttionEntity>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// With no network, doInBackground skips the request and returns "n".
			if (!Utils.isOpenNetwork(MyAttentionActivity.this)) {
				msg = "当前网络不可用";
				flag = false;
				pull_list_view.onRefreshComplete();
			}

			// A first-page load replaces the list, so rows are cleared before the fetch; later
			// pages append.
			if (page == 1) {
				common_progressbar.setVisibility(View.VISIBLE);
				common_progress_tv.setText("正在加载...");
				animationDrawable.start();
				attenttionEntitys.clear();
				handler.sendEmptyMessage(0);
			}
		}

		@Override
		protected String doInBackground(String... params) {
			if (!flag) {
				return "n";
			}
			// "pageindex" carries the page size, pageCount, not the page number.
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("UserId", Common.currUser.getId() + "");
			map.put("page", page + "");
			map.put("pageindex", pageCount + "");

			try {
				String json = HttpTool.postHttp("API/MyAttention/GetAttentionList", map);
				JSONObject ob = new JSONObject(json);
				msg = ob.getString("Msg");
				int total = ob.getInt("PageTotal");
				// PageTotal is treated as a row count and rounded up to pages: 25 rows gives
				// 24/10+1 = 3 pages, and 0 rows gives -1/10+1 = 1, since Java division truncates
				// toward zero.
				pageTotal = (total - 1) / pageCount + 1;
				// 是否成功
				String status = ob.getString("Status");
				if ("y".equals(status)) {
					JSONArray array = ob.getJSONArray("Data");
					for (int i = 0; i < array.length(); i++) {
						rows.add(AttenttionEntity.getInstance(array.getJSONObject(i)));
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
			// The indicator only runs for first-page loads, so later pages skip this step.
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if (pull_list_view.isRefreshing()) {
				pull_list_view.onRefreshComplete();
			}
			// Rows are appended here on the main thread, so the adapter's list never changes from
			// the background thread.
			attenttionEntitys.addAll(rows);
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
	 * Deletes the checked rows on the server. On success, it removes them locally and leaves edit
	 * mode; on failure, it toasts the message.
	 */
	private class DelAttention extends AsyncTask<String, String, String> {
		private boolean flag = true;
		private String msg;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(MyAttentionActivity.this)) {
				msg = "当前网络不可用";
				flag = false;
				pull_list_view.onRefreshComplete();
			}

			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在删除...");
			animationDrawable.start();
		}

		@Override
		protected String doInBackground(String... params) {
			// 组装要删除的数据
			String idList = "";
			// Each ID is prepended with a trailing comma: selections at positions 3 then 0, with
			// IDs 30 and 10, give "30," and then "10,30,".
			for (int i = 0; i < delEntitys.size(); i++) {
				idList = attenttionEntitys.get(delEntitys.get(i)).getID() + "," + idList;
			}
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("idList", idList);
			
			try {
				String json = HttpTool.postHttp("API/MyAttention/DeleteAttention", map);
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
			if (pull_list_view.isRefreshing()) {
				pull_list_view.onRefreshComplete();
			}
			if ("y".equals(result)) {
				dock_right_tv.setText("编辑");
				isShow = false;

				// Rows are gathered first and then removed by value, because removing by index one
				// at a time would shift the later positions.
				for (int i = 0; i < delEntitys.size(); i++) {
					attenttionEntitys2.add(attenttionEntitys.get(delEntitys.get(i)));
				}
				attenttionEntitys.removeAll(attenttionEntitys2);
				attenttionEntitys2.clear();

				// Positions are stale once rows are removed, so the selection is dropped before
				// the redraw.
				delEntitys.clear();
				handler.sendEmptyMessage(0);
				if (attenttionEntitys.isEmpty()) {
					nocontent.setVisibility(View.VISIBLE);
				} else {
					nocontent.setVisibility(View.GONE);
				}
			} else {
				// msg holds the server's Msg when the reply was parsed.
				MyToast.show(MyAttentionActivity.this, msg, Toast.LENGTH_SHORT);
			}
		}

	}
}
