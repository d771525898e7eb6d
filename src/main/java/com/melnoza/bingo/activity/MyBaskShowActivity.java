/*
 * Shows the logged-in user's own posts in a pull-to-refresh list, loaded page by page from the
 * server, and lets the user like, dislike, comment on and open the photos of each post.
 * BaskShowList fetches a page on a worker thread into the staging list baskShowEntities2. The
 * handler then copies staging into baskShowEntities, the list the adapter reads, and creates or
 * refreshes the adapter. A pull from the top resets page to 1 and clears staging, so later pages
 * accumulate until the next top pull. The like and dislike tasks post to the server and change the
 * count text in place rather than reloading the list.
 */
package com.melnoza.bingo.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melnoza.bingo.R;
import com.melnoza.bingo.common.Common;
import com.melnoza.bingo.entity.MyBaskShowEntity;
import com.melnoza.bingo.entity.PhoneEntity;
import com.melnoza.bingo.refresh.PullToRefreshBase;
import com.melnoza.bingo.refresh.PullToRefreshListView;
import com.melnoza.bingo.util.HttpTool;
import com.melnoza.bingo.util.MyToast;
import com.melnoza.bingo.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

//晒单--我的晒单
public class MyBaskShowActivity extends Activity{

	private ImageView dock_left_iv;//左侧点击按钮
	private TextView dock_center_tv;//中间文本
	private PullToRefreshListView back_show_lv;//lv
	private LinearLayout common_progressbar;
	private ImageView common_progress_iv;
	private TextView common_progress_tv;
	private LinearLayout nocontent;//无内容提示

	private AnimationDrawable animationDrawable;//启动动画
	private myAdapter adapter;
	
	/**
	 * Page number, starting at 1, sent as "page"; a top pull resets it and a bottom pull advances
	 * it.
	 */
	private int page = 1;//页码
	/**
	 * Page size, sent under the key "pageindex" and used as the divisor when pageTotal is worked
	 * out.
	 */
	private int pageCount = 10;//显示数目
	/**
	 * Starts at 1, so a bottom pull before any response sees 2 <= 1 as false and only shows the
	 * last-page toast.
	 */
	private int pageTotal = 1;//页码总数目

	/**
	 * Rows the adapter reads; it is rewritten only in the handler, on the main thread.
	 */
	private ArrayList<MyBaskShowEntity> baskShowEntities = new ArrayList<MyBaskShowEntity>();
	/**
	 * Staging rows filled by doInBackground; it holds every page loaded since the last page-1
	 * request.
	 */
	private ArrayList<MyBaskShowEntity> baskShowEntities2 = new ArrayList<MyBaskShowEntity>();

	// 显示图片相关
	DisplayImageOptions options;
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_bask_show);
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_center_tv = (TextView)findViewById(R.id.dock_center_tv);
		dock_center_tv.setVisibility(View.VISIBLE);
		dock_center_tv.setText("我的晒单");
		
		nocontent = (LinearLayout) findViewById(R.id.iv_nocontent);
		back_show_lv = (PullToRefreshListView) findViewById(R.id.back_show_ll);
		// Example with pageTotal 3: on page 3 a bottom pull tests 4 <= 3, which fails, so no task
		// runs and the refresh must be completed here by hand.
		back_show_lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				//下拉刷新，页面清零
				if(back_show_lv.hasPullFromTop()){
					page=1;
					new BaskShowList().execute();
				}else{
					//判断是否是最后一页
					if(page+1<=pageTotal){
						page++;
						new BaskShowList().execute();
					}else{
						MyToast.show(MyBaskShowActivity.this, "已经是最后一页",Toast.LENGTH_SHORT);
						back_show_lv.onRefreshComplete();
					}
				}
			}
		});
		common_progressbar = (LinearLayout) findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) findViewById(R.id.common_progress_tv);
		// The loading animation is the image's background, and the tasks later check isRunning on
		// it to decide whether to hide the progress bar.
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		animationDrawable = (AnimationDrawable) common_progress_iv
				.getBackground();

		// 加载图片配置
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.default_image_background)
				.showImageForEmptyUri(R.drawable.default_image_background)
				.showImageOnFail(R.drawable.default_image_background)
				.cacheInMemory(true).cacheOnDisc(true).build();
		
		//进行网上获取
		new BaskShowList().execute();
	}
	
	/**
	 * 返回
	 * @param view
	 */
	public void clickLeft(View view){
		finish();
		// Pairs the finish with the back slide animation.
		overridePendingTransition(R.anim.translate_out_back,
				R.anim.translate_in_back);
	}
	
	/**
	 * 发布晒单
	 * @param view
	 */
	public void addBask(View view){
		Intent intent = new Intent(MyBaskShowActivity.this,AddBaskActivity.class);
		startActivity(intent);
	}

	/**
	 * Rows are recycled but looked up with findViewById on every bind; listeners are rebuilt each
	 * time, so a recycled row acts on its current position.
	 */
	private class myAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return baskShowEntities.size();
		}

		@Override
		public Object getItem(int position) {
			return baskShowEntities.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The nickname block is hidden only when a row is inflated; every row is inflated
			// here, so recycled rows keep it hidden.
			if (convertView == null) {
				convertView = View.inflate(MyBaskShowActivity.this,
						R.layout.back_show_listview_item, null);
				LinearLayout nickname = (LinearLayout) convertView
						.findViewById(R.id.ll_back_show_username);
				nickname.setVisibility(View.GONE);
			}
			final MyBaskShowEntity entity = baskShowEntities.get(position);
			TextView countText = (TextView) convertView
					.findViewById(R.id.tv_camerist_detail_item_bottom_commentsum);// 评论数量
			TextView praise = (TextView) convertView
					.findViewById(R.id.tv_camerist_detail_item_bottom_praise);
			TextView dispraise = (TextView) convertView
					.findViewById(R.id.tv_camerist_detail_item_bottom_dispraise);
			LinearLayout praise_ll = (LinearLayout) convertView
					.findViewById(R.id.ll_camerist_detail_item_bottom_praise);
			LinearLayout dispraise_ll = (LinearLayout) convertView
					.findViewById(R.id.ll_camerist_detail_item_bottom_dispraise);
			// The click handlers get the position and look up the entity when clicked; they get
			// the TextView so they can change its count.
			praise_ll.setOnClickListener(new PraiseClick(position, praise));
			dispraise_ll.setOnClickListener(new DisPraiseClick(position,
					dispraise));

			LinearLayout comm_ll = (LinearLayout) convertView
					.findViewById(R.id.ll_camerist_detail_item_bottom_comm);
			comm_ll.setOnClickListener(new CommonClick(entity));

			FrameLayout image = (FrameLayout) convertView
					.findViewById(R.id.back_show_listview_item_fl);
			ImageView ivFace = (ImageView) convertView
					.findViewById(R.id.mGallery);
			TextView title = (TextView) convertView
					.findViewById(R.id.tv_back_show_listview_title);
			TextView typeName = (TextView) convertView
					.findViewById(R.id.tv_representative_works_content);

			image.setOnClickListener(new ImageClick(entity));
			// Image paths from the server are relative and are prefixed with Common.HOST.
			imageLoader.displayImage(Common.HOST + entity.getImgUrl(), ivFace,
					options);
			title.setText(entity.getTitle());
			typeName.setText(entity.getAttrSort());
			// Counts are written as plain integers because the like and dislike tasks read them
			// back with Integer.parseInt.
			praise.setText(entity.getGood() + "");
			dispraise.setText(entity.getBad() + "");
			countText.setText(entity.getCommentSum() + "");
			return convertView;
		}
	}
	
	private class ImageClick implements View.OnClickListener {
		private MyBaskShowEntity entity;

		public ImageClick(MyBaskShowEntity entity) {
			this.entity = entity;
		}

		@Override
		public void onClick(View v) {
			// Fills shared static fields on Common before starting ImageToSeeActivity; clearing
			// first keeps another post's photos out of the list, and selectIndex 0 starts at the
			// first photo.
			Common.imageToSeeIshow = true;
			Common.imageToSeeList.clear();
			PhoneEntity[] entitys = entity.getPhotoList();
			for (int i = 0; i < entitys.length; i++) {
				Common.imageToSeeList.add(Common.HOST + entitys[i].getImgUrl());
			}
			Common.selectIndex = 0;
			Intent intent = new Intent(MyBaskShowActivity.this,
					ImageToSeeActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
		}
	}
	
	private class CommonClick implements View.OnClickListener {
		private MyBaskShowEntity entity;

		public CommonClick(MyBaskShowEntity entity) {
			this.entity = entity;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(MyBaskShowActivity.this, CommActivity.class);
			// The post's ID is passed to CommActivity under the key "CaseId".
			intent.putExtra("CaseId", entity.getID());
			startActivity(intent);
		}
	}

	private class PraiseClick implements View.OnClickListener {
		private int position;
		private TextView tv;

		public PraiseClick(int position, TextView tv) {
			this.position = position;
			this.tv = tv;
		}

		@Override
		public void onClick(View v) {
			// Only a logged-in user sends a request; otherwise a toast is shown and nothing
			// reaches the server.
			if (Common.currUser != null && Common.currUser.getisLogin()) {
				new PraiseCaseTask(tv).execute(""
						+ baskShowEntities.get(position).getID(), ""
						+ baskShowEntities.get(position).getUserId());
			} else {
				MyToast.show(MyBaskShowActivity.this, "您还没有登录", Toast.LENGTH_SHORT);
			}
		}
	}

	private class DisPraiseClick implements View.OnClickListener {
		private int position;
		private TextView tv;

		public DisPraiseClick(int position, TextView tv) {
			this.position = position;
			this.tv = tv;
		}

		@Override
		public void onClick(View v) {
			if (Common.currUser != null && Common.currUser.getisLogin()) {
				new DispraiseCaseTask(tv).execute(""
						+ baskShowEntities.get(position).getID(), ""
						+ baskShowEntities.get(position).getUserId());
			} else {
				MyToast.show(MyBaskShowActivity.this, "您还没有登录", Toast.LENGTH_SHORT);
			}
		}
	}
	
	/**
	 * Returns "y" or "n"; flag is set to false in onPreExecute when there is no network, and
	 * doInBackground then returns "n" at once with the no-network message.
	 */
	private class PraiseCaseTask extends AsyncTask<String, String, String> {
		private String msg = "赞失败";
		private boolean flag = true;
		private TextView tv;

		public PraiseCaseTask(TextView tv) {
			this.tv = tv;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(MyBaskShowActivity.this)) {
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
			// "JectId" carries the post ID from params[0]; the user ID comes from Common.currUser,
			// and "Types" is always "0".
			map.put("JectId", params[0]);
			map.put("UserID", "" + Common.currUser.getId());
			map.put("Types", "0");
			try {
				String json = HttpTool
						.postHttp("API/Square/PraiseCase", map);
				JSONObject ob = new JSONObject(json);
				// msg takes the server's Msg before Status is checked, so a failure toast shows
				// the server text.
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
				// The server's Msg decides which way the count moves: "success" adds one, so "5"
				// becomes "6", and the cancel text takes one off; any other Msg leaves the count
				// as it is, with no toast.
				if ("success".equals(msg)) {
					tv.setText((Integer.parseInt(tv.getText().toString()) + 1)
							+ "");
				} else if ("已取消赞".equals(msg)) {
					tv.setText((Integer.parseInt(tv.getText().toString()) - 1)
							+ "");
				}
			} else if ("n".equals(result)) {
				// On "n" the toast shows the default failure text, the no-network text or the
				// server's Msg, whichever was set last.
				MyToast.show(MyBaskShowActivity.this, msg, Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * Same request and count logic as PraiseCaseTask against the dislike endpoint, but it shows no
	 * loading indicator.
	 */
	private class DispraiseCaseTask extends AsyncTask<String, String, String> {
		private String msg = "踩失败";
		private boolean flag = true;
		private TextView tv;

		public DispraiseCaseTask(TextView tv) {
			this.tv = tv;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(MyBaskShowActivity.this)) {
				msg = "当前网络不可用";
				flag = false;
			}
		}

		@Override
		protected String doInBackground(String... params) {
			if (!flag)
				return "n";

			HashMap<String, String> map = new HashMap<String, String>();
			map.put("JectId", params[0]);
			map.put("UserID", "" + Common.currUser.getId());
			map.put("Types", "0");
			try {
				String json = HttpTool
						.postHttp("API/Square/DispraiseCase", map);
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
			if ("y".equals(result)) {
				if ("success".equals(msg)) {
					tv.setText((Integer.parseInt(tv.getText().toString()) + 1)
							+ "");
				} else if ("已取消踩".equals(msg)) {
					tv.setText((Integer.parseInt(tv.getText().toString()) - 1)
							+ "");
				}
			} else if ("n".equals(result)) {
				MyToast.show(MyBaskShowActivity.this, msg, Toast.LENGTH_SHORT);
			}
		}
	}
	
	
	/**
	 * 异步数据请求
	 */
	private class BaskShowList extends AsyncTask<String, String, String> {
		private String msg = "暂无数据";
		private boolean flag = true;
	
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// With no network, doInBackground returns "n", so the pull animation is ended here as
			// well.
			if (!Utils.isOpenNetwork(MyBaskShowActivity.this)) {
				msg = "当前网络不可用";
				flag = false;
				back_show_lv.onRefreshComplete();
			}
			// For page 1, staging is cleared and message 0 is sent, so the handler empties the
			// visible list before the request finishes.
			if(page == 1){
				common_progressbar.setVisibility(View.VISIBLE);
				common_progress_tv.setText("正在加载...");
				animationDrawable.start();
				baskShowEntities2.clear();
				// The message is handled on the main thread after onPreExecute returns, and before
				// onPostExecute.
				handler.sendEmptyMessage(0);
			}
			}
	
		@Override
		protected String doInBackground(String... params) {
			if (!flag)
				return "n";
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("UserId", Common.currUser.getId()+"");
			map.put("page", page + "");
			map.put("pageindex", pageCount+"");
			try {
				String json = HttpTool
						.postHttp("API/MyOrderShow/GetShowOrderList", map);
				JSONObject ob = new JSONObject(json);
				String status = ob.getString("Status");
				msg = ob.getString("Msg");
				int total = ob.getInt("PageTotal");
				// PageTotal is treated as an item count and rounded up to pages: 25 gives
				// (24)/10+1 = 3, 10 gives 1, and 0 gives (-1)/10+1 = 1, since Java division
				// truncates toward zero. This runs before the status check.
				pageTotal = (total - 1) / pageCount + 1;
				if ("y".equals(status)) {
					JSONArray array = ob.getJSONArray("Data");
					for (int i = 0; i < array.length(); i++) {
						MyBaskShowEntity entity = MyBaskShowEntity
								.getInstance(array.getJSONObject(i));
						// Rows are appended, so page 2 follows page 1 in staging.
						baskShowEntities2.add(entity);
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
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if (back_show_lv.isRefreshing()) {
				back_show_lv.onRefreshComplete();
			}
			// Sent whether or not the request worked; on failure staging is unchanged, so the list
			// keeps the pages already loaded, or stays empty after a page-1 clear.
			handler.sendEmptyMessage(0);
			
			// The no-content view is shown for any result other than "y", even when earlier pages
			// are still in the list.
			if ("y".equals(result)) {
				nocontent.setVisibility(View.GONE);
			}else{
				nocontent.setVisibility(View.VISIBLE);
			}
		}
	}
	
	
	/**
	 * Built during field initialization on the main thread, so handleMessage runs there and the
	 * adapter's data only changes on the UI thread; only what == 0 is handled.
	 */
	private Handler handler = new Handler() {
	
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0 :{
				baskShowEntities.clear();
				baskShowEntities.addAll(baskShowEntities2);
				// The adapter is created on the first message and set on the inner ListView from
				// getRefreshableView; later messages only notify it.
				if (adapter == null) {
					adapter = new myAdapter();
					back_show_lv.getRefreshableView().setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
			}
			}
		}
	
	};

}
