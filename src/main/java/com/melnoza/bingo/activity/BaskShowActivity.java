/*
 * Shows a paged, pull-to-refresh list of order-show posts for the user id passed in the intent, or
 * for the current user when none is passed, and lets the viewer like, dislike, comment on or open
 * the photos of each post. BaskShowList posts the page number and page size to the server in the
 * background, parses the rows, and on the main thread appends them to baskShowEntities2. The
 * handler then copies that list into baskShowEntities, which alone backs the adapter. Pulling from
 * the top restarts at page 1 and empties the list; pulling from the bottom asks for the next page
 * until pageTotal is reached. The like and dislike tasks only change the count text of the tapped
 * row, while the photo and comment clicks hand data to the next screen through static fields on
 * Common.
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

/**
 * 晒单展示
 */
public class BaskShowActivity extends Activity {
	private ImageView dock_left_iv;
	private TextView dock_center_tv;
	private PullToRefreshListView back_show_lv;
	private LinearLayout nocontent;
	private myAdapter adapter;
	/**
	 * page is 1-based and is the page being requested; pageCount is the page size sent to the
	 * server; pageTotal is recomputed from each response and caps how far a bottom pull may go.
	 */
	private int page=1,pageCount=10,pageTotal=1;
	/**
	 * Backs the adapter and is changed only inside the handler, by copying baskShowEntities2.
	 */
	private ArrayList<MyBaskShowEntity> baskShowEntities=new ArrayList<MyBaskShowEntity>();
	/**
	 * Accumulates every page loaded since the last page-1 load; it is cleared in onPreExecute when
	 * page is 1 and appended to in onPostExecute.
	 */
	private ArrayList<MyBaskShowEntity> baskShowEntities2=new ArrayList<MyBaskShowEntity>();
	DisplayImageOptions options;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private LinearLayout common_progressbar;
	private ImageView common_progress_iv;
	private AnimationDrawable animationDrawable;
	private TextView common_progress_tv;
	/**
	 * -1, the default read in onCreate, means no user was passed: the title shows the own-list
	 * text and requests use the current user's id.
	 */
	private int Userid;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bask_show);
		Userid=getIntent().getIntExtra("userid", -1);
		
		dock_left_iv=(ImageView)findViewById(R.id.dock_left_iv);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_center_tv=(TextView)findViewById(R.id.dock_center_tv);
		dock_center_tv.setVisibility(View.VISIBLE);
		if(Userid!=-1){
			dock_center_tv.setText("客户评价");
		}else{
		dock_center_tv.setText("晒单展示");
		}
		nocontent=(LinearLayout)findViewById(R.id.iv_nocontent);
		back_show_lv = (PullToRefreshListView) findViewById(R.id.back_show_ll);
		back_show_lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A top pull reloads from page 1, which empties the list in onPreExecute. A bottom
				// pull advances page only if it stays within pageTotal, so with pageTotal 3 a pull
				// on page 3 shows the last-page toast and closes the refresh header without a
				// request.
				if (back_show_lv.hasPullFromTop()) {
					page = 1;
					new BaskShowList().execute();
				} else {
					if(page+1<=pageTotal){
						page++;
						new BaskShowList().execute();
					}else{
						MyToast.show(BaskShowActivity.this, "已经是最后一页", Toast.LENGTH_SHORT);
						back_show_lv.onRefreshComplete();
					}
				}
			}
		});
		
		common_progressbar=(LinearLayout)findViewById(R.id.common_progressbar);
		common_progress_iv=(ImageView)findViewById(R.id.common_progress_iv);
		common_progress_tv=(TextView)findViewById(R.id.common_progress_tv);
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		// The animation is read back from the background after it is set; starting and stopping
		// this drawable is how the tasks tell whether the spinner is showing.
		animationDrawable=(AnimationDrawable) common_progress_iv.getBackground();
		// The same default background stands in while loading, for an empty URI and on failure;
		// images are cached in memory and on disc.
		options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.default_image_background)
		.showImageForEmptyUri(R.drawable.default_image_background)
		.showImageOnFail(R.drawable.default_image_background)
		.cacheInMemory(true).cacheOnDisc(true).build();
		// The first load runs with page 1, so the spinner shows and the handler creates the
		// adapter at once over an empty list.
		new BaskShowList().execute();
	}
	
	/**
	 * Finishes the screen with the slide-back transition pair instead of the default animation.
	 */
	public void clickLeft(View view){
		finish();
		overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// adapter stays null until the first handler message, so a resume before then has nothing
		// to redraw; otherwise every visible row is rebound from the current entities.
		if(adapter!=null){
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Binds one row per entry of baskShowEntities; positions map straight to list indexes and
	 * double as item ids.
	 */
	private class myAdapter extends BaseAdapter{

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
			// Row views are recycled, so every listener below is set again with this position and
			// entity on each bind, not only on inflation.
			if(convertView==null){
				convertView=View.inflate(BaskShowActivity.this, R.layout.back_show_listview_item, null);
			}
			final MyBaskShowEntity entity=baskShowEntities.get(position);
			TextView Comment = (TextView) convertView.findViewById(R.id.tv_camerist_detail_item_bottom_commentsum);
			TextView praise = (TextView) convertView.findViewById(R.id.tv_camerist_detail_item_bottom_praise);
			TextView dispraise = (TextView) convertView.findViewById(R.id.tv_camerist_detail_item_bottom_dispraise);
			LinearLayout praise_ll = (LinearLayout) convertView.findViewById(R.id.ll_camerist_detail_item_bottom_praise);
			LinearLayout disPraise_ll = (LinearLayout) convertView.findViewById(R.id.ll_camerist_detail_item_bottom_dispraise);
			LinearLayout comm_ll = (LinearLayout) convertView.findViewById(R.id.ll_camerist_detail_item_bottom_comm);
			// The like and dislike listeners get this row's count TextView so their task can
			// change the number in place.
			praise_ll.setOnClickListener(new PraiseClick(position,praise));
			disPraise_ll.setOnClickListener(new DisPraiseClick(position,dispraise));
			comm_ll.setOnClickListener(new CommonClick(entity));

			TextView username = (TextView) convertView.findViewById(R.id.tv_back_show_username);
			FrameLayout image=(FrameLayout)convertView.findViewById(R.id.back_show_listview_item_fl);
			ImageView ivFace = (ImageView) convertView.findViewById(R.id.mGallery);
			TextView title = (TextView) convertView.findViewById(R.id.tv_back_show_listview_title);
			TextView typeName = (TextView) convertView.findViewById(R.id.tv_representative_works_content);

			praise.setText(entity.getGood()+"");
			dispraise.setText(entity.getBad()+"");
			Comment.setText(entity.getCommentSum()+"");
			username.setText(entity.getUserName());
			image.setOnClickListener(new ImageClick(entity));
			// The small image path is appended to Common.HOST to form the URL loaded with the
			// shared options.
			imageLoader.displayImage(Common.HOST + entity.getImgSmall(), ivFace,options);
			
			title.setText(entity.getTitle());
			typeName.setText(entity.getAttrSort());
			return convertView;
		}
		
	}
	
	/**
	 * Created with the activity on the main thread, so message 0 runs there; it is the only place
	 * that replaces the adapter's data.
	 */
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				baskShowEntities.clear();
				baskShowEntities.addAll(baskShowEntities2);
				// The first message creates and attaches the adapter; later ones only notify it of
				// the new contents.
				if (adapter == null) {
					adapter = new myAdapter();
					back_show_lv.getRefreshableView().setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
				break;
			}
		}
	};
	
	/**
	 * Loads one page. Its result is "y" only when the server status is "y" and every row parsed;
	 * anything else, including no network, yields "n".
	 */
	private class BaskShowList extends AsyncTask<String, String, String> {
		private String msg = "暂无数据";
		private boolean flag = true;
		/** The page read in the background; it joins baskShowEntities2 on the main thread. */
		private ArrayList<MyBaskShowEntity> rows = new ArrayList<MyBaskShowEntity>();

		protected void onPreExecute() {
			super.onPreExecute();
			// With no network the request is skipped via flag and the refresh header closes at
			// once; the page-1 reset below still runs.
			if (!Utils.isOpenNetwork(BaskShowActivity.this)) {
				msg = "当前网络不可用";
				flag = false;
				back_show_lv.onRefreshComplete();
			}
			// Only a first-page load shows the spinner and empties the list at once through the
			// handler; later pages append below rows already shown.
			if(page==1){
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
			baskShowEntities2.clear();
			handler.sendEmptyMessage(0);
			}
		}

		@Override
		protected String doInBackground(String... params) {
			if (!flag) {
				return "n";
			}
			final HashMap<String, String> map = new HashMap<String, String>();
			if(Userid!=-1){
				map.put("UserId", String.valueOf(Userid));
			}else{
			map.put("UserId", String.valueOf(Common.currUser.getId()));
			}
			map.put("page", String.valueOf(page));
			// The pageindex key carries pageCount, the page size, not the page number.
			map.put("pageindex", String.valueOf(pageCount));
			try {
				String result = HttpTool.postHttp("API/MyOrderShow/GetShowOrderList", map);
				JSONObject job = new JSONObject(result);
				String status = job.getString("Status");
				msg = job.getString("Msg");
				// PageTotal is read before the status check, so a missing field throws and the
				// load returns "n"; it is a row count, turned into a page count below.
				int total=job.getInt("PageTotal");
				// Ceiling division: 23 rows with pageCount 10 gives 22/10+1 = 3 pages, 20 rows
				// gives 19/10+1 = 2, and 0 rows gives -1/10+1 = 1 because Java integer division
				// truncates toward zero.
				pageTotal=(total-1)/pageCount+1;
				if ("y".equals(status)) {
					JSONArray jar = job.getJSONArray("Data");
					for (int i = 0; i < jar.length(); i++) {
						// Rows go into this task's own list, so the background thread never
						// touches a list the adapter reads.
						rows.add(MyBaskShowEntity.getInstance(jar.getJSONObject(i)));
					}
					return "y";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "n";
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The spinner is stopped only if running, which covers later pages that never started
			// it.
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if(back_show_lv.isRefreshing()){
				back_show_lv.onRefreshComplete();
			}
			// Rows are appended whatever the result, then the handler copies the whole accumulated
			// list into the adapter's list.
			baskShowEntities2.addAll(rows);
			handler.sendEmptyMessage(0);
			// The empty-content view follows only this load's result, not how many rows the list
			// already holds.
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
	 * The entity is looked up by position when tapped, so the id sent comes from baskShowEntities
	 * as it is at click time.
	 */
	private class DisPraiseClick implements View.OnClickListener {
		private int position;
		private TextView tv;
		public DisPraiseClick(int position,TextView tv) {
			this.position = position;
			this.tv=tv;
		}

		@Override
		public void onClick(View v) {
			// Only a logged-in current user may dislike; the post id is passed first, as
			// params[0], and the post owner's id second.
			if (Common.currUser != null && Common.currUser.getisLogin()) {
				new DispraiseCaseTask(tv).execute("" + baskShowEntities.get(position).getID(),
						"" + baskShowEntities.get(position).getUserId());
			} else {
				MyToast.show(BaskShowActivity.this, "您还没有登录", Toast.LENGTH_SHORT);
			}
		}
	}
	
	/**
	 * Sends a dislike request for one post and adjusts the count shown in the TextView it was
	 * given.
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
			if (!Utils.isOpenNetwork(BaskShowActivity.this)) {
				msg = "当前网络不可用";
				flag = false;
			}
			// Unlike the list load, the spinner shows even when the network check fails;
			// onPostExecute then hides it and toasts msg.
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
			// The acting user is the logged-in user, while JectId is the post id from params[0].
			map.put("UserID", String.valueOf(Common.currUser.getId()));
			map.put("Types", "0");
			try {
				String result = HttpTool.postHttp("API/Square/DispraiseCase", map);
				JSONObject job = new JSONObject(result);
				msg = job.getString("Msg");
				String status = job.getString("Status");
				if ("y".equals(status)) {
					return "y";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "n";
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if ("y".equals(result)) {
				// The server's Msg decides the direction by parsing the current text: with "12"
				// shown, "success" makes it 13 and the cancel message makes it 11; any other Msg
				// leaves it unchanged.
				if ("success".equals(msg)) {
					tv.setText(Integer.parseInt(tv.getText().toString()) + 1 + "");
				} else if ("已取消踩".equals(msg)) {
					tv.setText(Integer.parseInt(tv.getText().toString()) - 1 + "");
				}
			} else if ("n".equals(result)) {
				MyToast.show(BaskShowActivity.this, msg, Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * Same flow as DisPraiseClick, but starts PraiseCaseTask.
	 */
	private class PraiseClick implements View.OnClickListener {
		private int position;
		private TextView tv;
		public PraiseClick(int position,TextView tv) {
			this.position = position;
			this.tv=tv;
		}

		@Override
		public void onClick(View v) {
			if (Common.currUser != null && Common.currUser.getisLogin()) {
				new PraiseCaseTask(tv).execute("" + baskShowEntities.get(position).getID(),
						"" + baskShowEntities.get(position).getUserId());
			} else {
				MyToast.show(BaskShowActivity.this, "您还没有登录", Toast.LENGTH_SHORT);
			}
		}
	}
	
	/**
	 * Mirrors DispraiseCaseTask against the praise endpoint, with its own default and cancel
	 * messages.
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
			if (!Utils.isOpenNetwork(BaskShowActivity.this)) {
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
			map.put("UserID", String.valueOf(Common.currUser.getId()));
			map.put("Types", "0");
			try {
				String result = HttpTool.postHttp("API/Square/PraiseCase", map);
				JSONObject job = new JSONObject(result);
				msg = job.getString("Msg");
				String status = job.getString("Status");
				if ("y".equals(status)) {
					return "y";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "n";
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if ("y".equals(result)) {
				if ("success".equals(msg)) {
					tv.setText(Integer.parseInt(tv.getText().toString()) + 1 + "");
				} else if ("已取消赞".equals(msg)) {
					tv.setText(Integer.parseInt(tv.getText().toString()) - 1 + "");
				}
			} else if ("n".equals(result)) {
				MyToast.show(BaskShowActivity.this, msg, Toast.LENGTH_SHORT);
			}
		}
	}
	
	/**
	 * Common.imageToSeeList is cleared and refilled with full URLs for every photo of this post,
	 * with the index at 0, before ImageToSeeActivity is started.
	 */
	private class ImageClick implements View.OnClickListener {
		private MyBaskShowEntity entity;
		public ImageClick(MyBaskShowEntity entity) {
			this.entity = entity;
		}

		@Override
		public void onClick(View v) {
			// The flag, list and index travel through static fields on Common rather than the
			// intent, so they are all set before startActivity.
			Common.imageToSeeIshowDetele = true;
			Common.imageToSeeList.clear();
			PhoneEntity[] entitys=entity.getPhotoList();
			for(int i=0;i<entitys.length;i++){
				Common.imageToSeeList.add(Common.HOST + entitys[i].getImgUrl());
			}
			Common.selectIndex = 0;
			Intent intent = new Intent(BaskShowActivity.this, ImageToSeeActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
		}
	}
	
	/**
	 * Opens the comment screen for this post, handing over the whole entity through
	 * Common.myBaskShowEntity and its id as the CaseId extra.
	 */
	private class CommonClick implements View.OnClickListener {
		private MyBaskShowEntity entity;
		public CommonClick(MyBaskShowEntity entity) {
			this.entity = entity;
		}

		@Override
		public void onClick(View v) {
			Common.myBaskShowEntity = entity;
			Intent intent = new Intent(BaskShowActivity.this, CommActivity.class);
			intent.putExtra("CaseId", entity.getID());
			startActivity(intent);
		}
	}
}
