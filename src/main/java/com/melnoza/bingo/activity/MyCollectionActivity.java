/*
 * Shows the signed-in user's saved collection entries as a pull-to-refresh list that loads from
 * the server one page at a time and lets the user check entries and delete them. The
 * getCollectionList task fetches one page per run, reading and updating the shared page counters,
 * and appends its rows to entities. DelCollection sends the IDs of the checked entries and, on
 * success, drops them from the local list. Both tasks and the header button redraw the list only
 * through handler message 0, which builds the adapter once and afterwards just notifies it. The
 * right header button's text doubles as the edit state: 编辑 when idle, 取消 when editing with nothing
 * checked, 删除 once an entry is checked. delEntitys holds the checked adapter positions that the
 * delete step resolves against entities.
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
import android.text.TextUtils;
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
import com.melnoza.bingo.entity.MyCollectionEntity;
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

public class MyCollectionActivity extends Activity {

	private PullToRefreshListView pull_list_view;

	/**
	 * page is the 1-based page last requested, pageCount is the page size sent with each request,
	 * and pageTotal is the page count derived from the server's total, which caps bottom pulls.
	 */
	private int page = 1;
	private int pageCount = 10;
	private int pageTotal = 1;

	private TextView dock_right_tv;
	private TextView dock_center_tv;

	private ImageView dock_left_iv;

	private LinearLayout nocontent;

	private LinearLayout common_progressbar;

	private ImageView common_progress_iv;

	private TextView common_progress_tv;

	private AnimationDrawable animationDrawable;

	/**
	 * isShow only decides whether row checkboxes are visible; which click listener a row gets
	 * follows the header text instead.
	 */
	private boolean isShow = false;// 编辑状态

	private ArrayList<MyCollectionEntity> entities = new ArrayList<MyCollectionEntity>();;

	/**
	 * Scratch list used while deleting, filled and cleared within a single onPostExecute.
	 */
	private ArrayList<MyCollectionEntity> entities2 = new ArrayList<MyCollectionEntity>();;

	/**
	 * Holds adapter positions into entities, not IDs, so it has to be cleared whenever entities is
	 * rebuilt, as a first-page load does.
	 */
	private ArrayList<Integer> delEntitys = new ArrayList<Integer>();;

	protected ImageLoader imageLoader = ImageLoader.getInstance();

	DisplayImageOptions options1;
	DisplayImageOptions options2;

	/**
	 * Created on the main thread while the activity is constructed, so message 0 runs there; the
	 * first message attaches the adapter and later ones only notify it, giving task callbacks and
	 * button clicks one shared redraw path.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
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

		}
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
		dock_center_tv.setText("我的收藏");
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
		pull_list_view.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// A pull from the top restarts at page 1, whose onPreExecute clears the current
				// rows; a pull from the bottom asks for the next page.
				if (pull_list_view.hasPullFromTop()) {
					page = 1;
					new getCollectionList().execute();
				} else {
					// With pageTotal 3 and page 3 the next page would be 4, so the pull only shows
					// a toast and ends the refresh indicator without starting a request.
					if (page + 1 > pageTotal) {
						MyToast.show(MyCollectionActivity.this, "已经是最后一页", Toast.LENGTH_SHORT);
						pull_list_view.onRefreshComplete();
					} else {
						page++;
						new getCollectionList().execute();
					}
				}
			}

		});

		// options1 serves the round avatar and options2 the optional picture; both decode as
		// RGB_565, two bytes per pixel, and shrink large images by an integer sample factor.
		options1 = new DisplayImageOptions.Builder().showStubImage(R.drawable.default_face_background)    // 设置图片下载期间显示的图片
				.showImageForEmptyUri(R.drawable.default_face_background)           
			    .showImageOnFail(R.drawable.default_face_background)       // 设置图片加载或解码过程中发生错误显示的图片
			    .cacheInMemory(true)                        // 设置下载的图片是否缓存在内存中
			    .cacheOnDisc(true)                          // 设置下载的图片是否缓存在SD卡中
			    .bitmapConfig(Bitmap.Config.RGB_565)  
			    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			    .build();   
		
		options2 = new DisplayImageOptions.Builder().showStubImage(R.drawable.default_image_background)    // 设置图片下载期间显示的图片
				.showImageForEmptyUri(R.drawable.default_image_background)
			    .showImageOnFail(R.drawable.default_image_background)       // 设置图片加载或解码过程中发生错误显示的图片            
			    .cacheInMemory(true)                        // 设置下载的图片是否缓存在内存中
			    .cacheOnDisc(true)                          // 设置下载的图片是否缓存在SD卡中
			    .bitmapConfig(Bitmap.Config.RGB_565)  
			    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			    .build();   
		

		// The first load runs with page 1, so it also shows the loading animation.
		new getCollectionList().execute();

	}

	public void clickLeft(View v) {
		finish();
		// Called right after finish so the closing transition uses these animations.
		overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
	}

	/**
	 * The header text is the state: 编辑 enters edit mode, 取消 leaves it, and 删除, set once any
	 * checkbox is checked, asks for confirmation before deleting.
	 */
	public void clickRight(View v) {
		if (dock_right_tv.getText().toString().equals("编辑")) {
			dock_right_tv.setText("取消");
			isShow = true;
			// Redrawing makes every row show or hide its checkbox and rebind its click listener to
			// the new header text.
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
	 * The confirm button starts DelCollection and closes the dialog; cancel or a touch outside
	 * only closes it.
	 */
	private void showAlterDialog() {
		final Dialog dialog = new Dialog(MyCollectionActivity.this, R.style.Theme_dialog);
		View view = View.inflate(MyCollectionActivity.this, R.layout.dialog, null);
		TextView title = (TextView) view.findViewById(R.id.dialog_title);
		TextView content = (TextView) view.findViewById(R.id.dialog_content);
		TextView quxiao = (TextView) view.findViewById(R.id.dialog_quxiao);
		TextView queren = (TextView) view.findViewById(R.id.dialog_queren);
		title.setText("温馨提醒");
		content.setText("确认要与删除吗？");
		quxiao.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		queren.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new DelCollection().execute();
				dialog.dismiss();
			}
		});
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	private myAdapter adapter;

	private class myAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return entities.size();
		}

		@Override
		public Object getItem(int position) {
			return entities.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so every listener and visibility below is set again for each
			// position, not just when the view is first inflated.
			if (convertView == null) {
				convertView = View.inflate(MyCollectionActivity.this, R.layout.my_collection_item_service, null);
			}

			MyCollectionEntity entity = entities.get(position);
			// collectType chooses the row's fields: 2 uses faceimg, user_name and usummary, 3 uses
			// tfaceimg, title and tsummary, and any other value sets none of them.
			int type = Integer.parseInt(entity.getCollectType());

			CheckBox cb = (CheckBox) convertView.findViewById(R.id.cb_my_collection_item_service);
			// The new listener is attached before the checked state is restored below, so
			// restoring runs CheckedChange for this position; since the state matches delEntitys,
			// that list is left as it was.
			cb.setOnCheckedChangeListener(new CheckedChange(position));

			// While the header reads 编辑 a row click opens the detail page; in either edit state it
			// toggles the row's checkbox instead.
			if (dock_right_tv.getText().toString().equals("编辑")) {
				convertView.setOnClickListener(new convertViewClick(type, entity.getCollectId()));
			} else {
				convertView.setOnClickListener(new convertViewCBClick(cb, position));
			}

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

			ImageView photo = (ImageView) convertView.findViewById(R.id.iv_my_collection_item_service);
			CircleImageView civ = (CircleImageView) convertView.findViewById(R.id.civ_my_collection_item);
			TextView title = (TextView) convertView.findViewById(R.id.tv_my_collection_item_name);
			TextView city = (TextView) convertView.findViewById(R.id.tv_my_collection_item_city);
			TextView summary = (TextView) convertView.findViewById(R.id.tv_my_collection_item_summary);
			TextView time = (TextView) convertView.findViewById(R.id.tv_my_collection_item_service_time);
			LogUtil.i(entity.getTfaceimg());

			// A picture value that is empty, null or the literal text "null" hides the picture
			// view; otherwise the server-relative path is joined to Common.HOST.
			if (TextUtils.isEmpty(entity.getPicture()) || entity.getPicture() == null || "null".equals(entity.getPicture())) {
				photo.setVisibility(View.GONE);
			} else {
				photo.setVisibility(View.VISIBLE);
				imageLoader.displayImage(Common.HOST + entity.getPicture(), photo, options2);
			}

			if (type == 2) {
				imageLoader.displayImage(Common.HOST + entity.getFaceimg(), civ, options1);
				title.setText(entity.getUser_name());
			} else if (type == 3) {
				imageLoader.displayImage(Common.HOST + entity.getTfaceimg(), civ, options1);
				title.setText(entity.getTitle());
			}
			city.setText(entity.getCity());
			if (type == 2) {
				summary.setText(entity.getUsummary());
			} else if (type == 3) {
				summary.setText(entity.getTsummary());
			}

			// addDate has to match this pattern; the parsed date and the current time go to
			// Utils.getLastTime, and if parsing fails the time text is not set.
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
	 * 点击item 跳转
	 */
	private class convertViewClick implements View.OnClickListener {

		private int type;

		private int userid;

		/**
		 * The ID string is parsed while the row is bound, so a non-numeric collectId throws from
		 * getView.
		 */
		public convertViewClick(int type, String userid) {
			this.type = type;
			this.userid = Integer.parseInt(userid);
		}

		@Override
		public void onClick(View v) {
			// Type 2 opens CameristDetailActivtiy with the ID as the "userid" extra and type 3
			// opens FindServiceDetailActivity with it as "TID"; other types do nothing.
			if (type == 2) {
				Intent intent = new Intent(MyCollectionActivity.this, CameristDetailActivtiy.class);
				intent.putExtra("userid", userid);
				startActivity(intent);
				overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
				return;
			}
			else if (type == 3) {
				Intent intent = new Intent(MyCollectionActivity.this, FindServiceDetailActivity.class);
				intent.putExtra("TID", userid);
				startActivity(intent);
				overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
			}

		}

	}

	private class convertViewCBClick implements View.OnClickListener {

		private CheckBox cb;

		public convertViewCBClick(CheckBox cb, int position) {
			this.cb = cb;
		}

		/**
		 * Toggling the checkbox fires its CheckedChange listener, which updates delEntitys and the
		 * header text.
		 */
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
	 * Keeps delEntitys in step with the checkboxes and moves the header between 删除 and 取消.
	 */
	private class CheckedChange implements CompoundButton.OnCheckedChangeListener {

		private int position;

		public CheckedChange(int position) {
			this.position = position;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				dock_right_tv.setText("删除");
				// The contains check keeps each position in the list at most once, because
				// restoring a checked state in getView can fire this again.
				if (!delEntitys.contains(position)) {
					delEntitys.add(position);
				}
			} else {
				if (delEntitys.contains(position)) {
					// Integer.valueOf makes this remove the value; remove(int) on an
					// ArrayList<Integer> would remove the element at that index.
					delEntitys.remove(Integer.valueOf(position));
				}
				// Only clearing the last check sends the header back to 取消.
				if (delEntitys.isEmpty()) {
					dock_right_tv.setText("取消");
				}
			}
		}
	}

	private class getCollectionList extends AsyncTask<String, String, String> {

		private String msg = "暂无数据";
		private boolean flag = true;
		/** The page read in the background; it joins entities on the main thread. */
		private ArrayList<MyCollectionEntity> rows = new ArrayList<MyCollectionEntity>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Without a network, flag makes doInBackground return "n" at once, so no request is
			// sent but onPostExecute still runs.
			if (!Utils.isOpenNetwork(MyCollectionActivity.this)) {
				msg = "当前网络不可用";
				flag = false;
				pull_list_view.onRefreshComplete();
			}
			// A first-page load replaces the list, so old rows and the positions checked in them
			// are cleared and the list is redrawn empty before the request starts.
			if (page == 1) {
				common_progressbar.setVisibility(View.VISIBLE);
				common_progress_tv.setText("正在加载...");
				animationDrawable.start();
				entities.clear();
				delEntitys.clear();
				handler.sendEmptyMessage(0);
			}
		}

		@Override
		protected String doInBackground(String... params) {
			if (!flag) {
				return "n";
			}
			HashMap<String, String> map = new HashMap<String, String>();
			// Sends the signed-in user's ID, the page number, and the page size under the key
			// pageindex.
			map.put("UserId", Common.currUser.getId() + "");
			map.put("page", page + "");
			map.put("pageindex", pageCount + "");
			try {
				String json = HttpTool.postHttp("API/MyCollection/GetCollectionList", map);
				final JSONObject ob = new JSONObject(json);
				String status = ob.getString("Status");
				int total = ob.getInt("PageTotal");
				// Rounds the server's total up to whole pages: 25 gives 24/10+1 = 3 and 20 gives
				// 19/10+1 = 2; a total of 0 gives 1, since -1/10 is 0 in Java integer division.
				pageTotal = (total - 1) / pageCount + 1;
				// A "y" status with an empty Data string still counts as no result.
				if ("y".equals(status)) {
					String jsonArray = ob.getString("Data");
					if (jsonArray == null || TextUtils.isEmpty(jsonArray)) {
						return "n";
					}
					JSONArray array = new JSONArray(jsonArray);
					for (int i = 0; i < array.length(); i++) {
						rows.add(MyCollectionEntity.getInstance(array.getJSONObject(i)));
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
			// Only first-page loads start the animation, so next-page loads skip this step.
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if (pull_list_view.isRefreshing()) {
				pull_list_view.onRefreshComplete();
			}
			// Adding here keeps this task's changes to entities on the main thread, followed at
			// once by a redraw.
			entities.addAll(rows);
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

	private class DelCollection extends AsyncTask<String, String, String> {
		private String msg;
		private boolean flag = true;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(MyCollectionActivity.this)) {
				msg = "当前网络不可用";
				flag = false;
				pull_list_view.onRefreshComplete();
			}
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在删除...");
			animationDrawable.start();
		}

		@Override
		protected String doInBackground(String... paramss) {
			// IDs are prepended, so checked positions [0, 2] with IDs 11 and 13 give "11," and
			// then "13,11,", ending in a comma.
			String idList = "";
			for (int i = 0; i < delEntitys.size(); i++) {
				idList = entities.get(delEntitys.get(i)).getID() + "," + idList;
			}
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("idList", idList);
			try {
				String json = HttpTool.postHttp("API/MyCollection/DeleteCollection", map);
				JSONObject ob = new JSONObject(json);
				String status = ob.getString("Status");
				// msg takes the server's Msg for the failure toast; if the request or parsing
				// throws before this, msg keeps its earlier value.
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
				// Entries are collected by position first and removed as objects afterwards,
				// because removing by index one at a time would shift later positions: after index
				// 0 goes, the entry at 2 moves to 1.
				for (int i = 0; i < delEntitys.size(); i++) {
					entities2.add(entities.get(delEntitys.get(i)));
				}
				entities.removeAll(entities2);
				entities2.clear();
				delEntitys.clear();
				handler.sendEmptyMessage(0);
				// The empty-state view follows whatever entries remain after the removal.
				if (entities.isEmpty()) {
					nocontent.setVisibility(View.VISIBLE);
				} else {
					nocontent.setVisibility(View.GONE);
				}
			} else {
				MyToast.show(MyCollectionActivity.this, msg, Toast.LENGTH_SHORT);
			}
		}
	}
}
