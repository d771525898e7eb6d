/*
 * Shows the current user's portfolio cases in a pull-to-refresh list, loading them from the server
 * page by page and letting each card open its images, be edited or be deleted. getCaseList fetches
 * a page on a background thread into the staging list collectionEntity2, clearing it first only
 * when page is 1 so later pages append. Its onPostExecute then posts message 0 to handle, which
 * copies the staging list into collectionEntity, the list myAdapter reads. The fields page and
 * pageTotal are shared between the refresh listener and the task and decide whether another page
 * may be requested. A confirmed delete runs deleteCase, which on success reloads from page 1.
 */
package com.melnoza.bingo.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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
import com.melnoza.bingo.entity.CollectionEntity;
import com.melnoza.bingo.entity.PhoneEntity;
import com.melnoza.bingo.refresh.PullToRefreshBase.OnRefreshListener;
import com.melnoza.bingo.refresh.PullToRefreshListView;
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

public class RepresentativeWorksActivity extends Activity {
	private ImageView dock_left_iv;
	private TextView dock_center_tv;
	private TextView dock_right_tv;
	/**
	 * 1-based page number sent with each request; set to 1 for a fresh load and advanced by one
	 * for each pull from the bottom.
	 */
	private int page=1;
	private int pageCount = 10;
	/**
	 * Page count recomputed on each fetch; starting at 1 means no second page can be requested
	 * before the server has answered.
	 */
	private int pageTotal=1;
	private LinearLayout nocontent;
	private LinearLayout common_progressbar;
	private AnimationDrawable animationDrawable;
	private ImageView common_progress_iv;
	private TextView common_progress_tv;
	private PullToRefreshListView pull_list_view;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;
	/**
	 * Rows the adapter displays; only the handler rewrites it, on the main thread, so getView
	 * never sees it half-filled.
	 */
	private ArrayList<CollectionEntity> collectionEntity=new ArrayList<CollectionEntity>();
	/**
	 * Staging list filled by getCaseList off the main thread and copied into collectionEntity
	 * after each fetch.
	 */
	private ArrayList<CollectionEntity> collectionEntity2=new ArrayList<CollectionEntity>();
	private myAdapter adapter;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.representative_works);
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setVisibility(View.VISIBLE);
		dock_center_tv.setText("代表作品");
		
		dock_right_tv = (TextView) findViewById(R.id.dock_right_tv);
		dock_right_tv.setVisibility(View.VISIBLE);
		dock_right_tv.setText("添加");
		nocontent = (LinearLayout) findViewById(R.id.iv_nocontent);
		common_progressbar = (LinearLayout) findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) findViewById(R.id.common_progress_tv);
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		animationDrawable = (AnimationDrawable) common_progress_iv.getBackground();
        pull_list_view = (PullToRefreshListView) findViewById(R.id.pull_list_view_3);
		// A pull from the top restarts at page 1, and a pull from the bottom loads the next page
		// only while one remains. For example, with page 3 and pageTotal 3 the check 4 <= 3 fails
		// and only the last-page toast shows. The refresh is completed by hand in that branch
		// because no task runs to complete it.
		pull_list_view.setOnRefreshListener(new OnRefreshListener() {
			public void onRefresh() {
				if (pull_list_view.hasPullFromTop()) {
					page = 1;
					new getCaseList().execute();
				} else {
					if (page+1<=pageTotal) {
						page=page+1;
						new getCaseList().execute();
					} else {
						MyToast.show(RepresentativeWorksActivity.this, "已经是最后一页", Toast.LENGTH_SHORT);
						pull_list_view.onRefreshComplete();
					}
				}
			}
		});
		
		// Options used by getView: the default background is shown while loading, for an empty URI
		// and on failure, and RGB_565 with in-sample scaling keeps decoded bitmaps smaller.
		options = new DisplayImageOptions.Builder().showStubImage(R.drawable.default_image_background)
				.showImageForEmptyUri(R.drawable.default_image_background)
				.showImageOnFail(R.drawable.default_image_background).cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
	}

	protected void onResume() {
		super.onResume();
		// Back on this screen the list is reloaded from page 1, which replaces it.
		page = 1;
		new getCaseList().execute();
	}

	/**
	 * Closes this screen with the backward slide animation; the View argument lets it serve as a
	 * click handler and is not used.
	 */
	public void clickLeft(View view){
		finish();
		overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
	}
	
	/**
	 * Opens the add screen; on return, onResume reloads from page 1 so a newly added case appears.
	 */
	public void clickRight(View view){
		Intent intent=new Intent(this, AddRepresentativeWorksActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
	}
	
	/**
	 * Asks for confirmation before deleting. Only the confirm button starts deleteCase, passing
	 * the case ID as a string; cancel or a tap outside just dismisses.
	 */
	private void showAlterDialog(final CollectionEntity entity){
		final Dialog dialog = new Dialog(this, R.style.Theme_dialog);
		View view = View.inflate(this, R.layout.dialog, null);
		TextView title = (TextView) view.findViewById(R.id.dialog_title);
		TextView content = (TextView) view.findViewById(R.id.dialog_content);
		TextView quxiao = (TextView) view.findViewById(R.id.dialog_quxiao);
		TextView queren = (TextView) view.findViewById(R.id.dialog_queren);
		title.setText("删除");
		content.setText("确认要删除作品集吗？");
		quxiao.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		queren.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				new deleteCase().execute(entity.getID()+"");
				dialog.dismiss();
			}
		});
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	/**
	 * Loads one page of cases for Common.currUser. It returns "y" only when the server status is
	 * "y" and all of Data parsed, and "n" when there is no network, the status is not "y", or any
	 * exception occurs.
	 */
	private class getCaseList extends AsyncTask<String, String, String> {
		String msg;
		boolean flag = true;
		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(RepresentativeWorksActivity.this)) {
				msg = "当前网络不可用";
				flag = false;
			}
			// Only a first-page load shows the spinner and empties the staging list; later pages
			// append to it.
			if (page==1) {
				common_progressbar.setVisibility(View.VISIBLE);
				common_progress_tv.setText("正在加载...");
				animationDrawable.start();
				collectionEntity2.clear();
			}
		}

		protected String doInBackground(String... params) {
			if (!flag) {
				return "n";
			} else {
				HashMap<String, String> map = new HashMap<String, String>();
				// Sends the page number, the page size under the key pageindex, and the user id.
				map.put("page", page+"");
				map.put("pageindex", pageCount+"");
				map.put("UserId", Common.currUser.getId()+"");
				try {
					String json = HttpTool.postHttp("API/UserCenter/GetUserCaseList", map);
					Log.i("ss", json);
					JSONObject ob = new JSONObject(json);
					String status=ob.getString("Status");
					int total=ob.getInt("PageTotal");
					// number of pages, rounded up
					pageTotal=((total-1) / pageCount ) + 1;
					if ("y".equals(status)) {
						JSONArray array=ob.getJSONArray("Data");
						for (int i = 0; i < array.length(); i++) {
							collectionEntity2.add(CollectionEntity.getInstance(array.getJSONObject(i)));
						}
						return "y";
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return "n";
			}
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The spinner is started only for a first-page load, so this check hides it only when
			// it was shown.
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if (pull_list_view.isRefreshing()) {
				pull_list_view.onRefreshComplete();
			}
			// Posted for every result, including failures, so the display list is resynced with
			// the staging list after each fetch.
			handle.sendEmptyMessage(0);
			// The empty-state view shows whenever the fetch did not succeed, and is hidden on
			// success even if Data was empty.
			if ("y".equals(result)) {
				nocontent.setVisibility(View.GONE);
			} else {
				nocontent.setVisibility(View.VISIBLE);
			}
		}
	}
	
	
	/**
	 * Built as a field while the activity is constructed on the main thread, so its messages run
	 * there. Message 0 copies the staging list into the display list, attaches the adapter on
	 * first use, and afterwards only notifies it.
	 */
	@SuppressLint("HandlerLeak") private Handler handle=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			  case 0:
				    collectionEntity.clear();
				    collectionEntity.addAll(collectionEntity2);
				    if (adapter==null) {
				    	adapter=new myAdapter();
				    	pull_list_view.getRefreshableView().setAdapter(adapter);
					}else {
						adapter.notifyDataSetChanged();
					}
				break;
			}
		};
	};
	
	private class myAdapter extends BaseAdapter{
		public int getCount() {
			return collectionEntity.size();
		}
		public Object getItem(int position) {
			return collectionEntity.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("NewApi") 
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row is inflated and its holder built only when no recycled view is offered;
			// otherwise the holder stored in the tag is reused.
			if (convertView==null) {
				convertView=View.inflate(RepresentativeWorksActivity.this, R.layout.representative_works_item, null);
		        ViewHolder holder=new ViewHolder();
		        holder.tvTitle=(TextView) convertView.findViewById(R.id.tv_representative_works_title);
		        holder.tvCount=(TextView) convertView.findViewById(R.id.tv_representative_works_count);
		        holder.tvContent=(TextView) convertView.findViewById(R.id.tv_representative_works_content);
		        holder.money=(TextView) convertView.findViewById(R.id.money);
		        
		        holder.ivCase=(ImageView) convertView.findViewById(R.id.iv_representative_works_item_case);
		        holder.delete=(ImageView) convertView.findViewById(R.id.iv_representative_works_item_delete);
		        holder.modify=(ImageView) convertView.findViewById(R.id.iv_representative_works_item_modify);
		        convertView.setTag(holder);
			}
			// Every bind sizes the image frame to a square of the screen width, e.g. 1080 x 1080
			// on a screen 1080 pixels wide.
			float width = Utils.getScreenWidth(RepresentativeWorksActivity.this);
			FrameLayout main_item_fl=(FrameLayout) convertView.findViewById(R.id.main_item_fl);
			LinearLayout.LayoutParams params=new LinearLayout.LayoutParams((int)width, (int)width);
			main_item_fl.setLayoutParams(params);
			ViewHolder holder=(ViewHolder) convertView.getTag();
			holder.tvTitle.setText(collectionEntity.get(position).getTitle());
			holder.tvCount.setText("("+collectionEntity.get(position).getImgCount()+")");
			holder.tvContent.setText(collectionEntity.get(position).getAttrSort());
			holder.money.setText("￥"+collectionEntity.get(position).getWorth());
			// The image URL is Common.HOST followed by the case's photo path.
			imageLoader.displayImage(Common.HOST+collectionEntity.get(position).getPhotoList(), holder.ivCase, options);
			// Listeners are rebuilt on every bind because a recycled row would otherwise still act
			// on the case it showed before.
			holder.ivCase.setOnClickListener(new showOnClickListener(collectionEntity.get(position)));
			holder.delete.setOnClickListener(new deleteOnClickListener(collectionEntity.get(position)));
			holder.modify.setOnClickListener(new modifyOnClickListener(collectionEntity.get(position)));
			return convertView;
		}
	}
	
	class ViewHolder{
		ImageView ivCase,delete,modify;
		TextView tvTitle,tvCount,tvContent,money;
	}
	
	/**
	 * Hands a case's images to the viewer through static fields in Common. The shared list is
	 * cleared and refilled with host-prefixed URLs, the start index is set to 0 and the delete
	 * flag is set, and then the viewer starts with request code 100.
	 */
	private class showOnClickListener implements OnClickListener{
		private ArrayList<PhoneEntity> entitys;
		private CollectionEntity entity;
		public showOnClickListener(CollectionEntity entity) {
			this.entity=entity;
			entitys=entity.getImageList();
		}
		public void onClick(View v) {
			Common.imageToSeeIshowDetele=true;
			Common.imageToSeeList.clear();
			for (int i = 0; i < entitys.size(); i++) {
				Common.imageToSeeList.add(Common.HOST+entitys.get(i).getImgUrl());
			}
			Common.selectIndex=0;
			Intent intent=new Intent(RepresentativeWorksActivity.this, ImageToSeeActivity.class);
			startActivityForResult(intent, 100);
			overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
		}
	}
	
	private class modifyOnClickListener implements OnClickListener{
		private CollectionEntity entity;
		public modifyOnClickListener(CollectionEntity entity) {
			this.entity=entity;
		}
		public void onClick(View v) {
			Intent intent=new Intent(RepresentativeWorksActivity.this, ModifyRepresentativeWorksActivity.class);
			// The whole entity travels as an extra, so CollectionEntity must be Serializable or
			// Parcelable for this putExtra call to compile.
			intent.putExtra("collectionEntity", entity);
			startActivity(intent);
		}
	}
	
	private class deleteOnClickListener implements OnClickListener{
		private CollectionEntity entity;
		public deleteOnClickListener(CollectionEntity entity) {
			this.entity=entity;
		}
		public void onClick(View v) {
			showAlterDialog(entity);
		}
	}
	
	
	/**
	 * Deletes one case by the ID in params[0]. It returns "y" when the server status is "y" and
	 * "n" otherwise, keeping the server's Msg for the failure toast.
	 */
	private class deleteCase extends AsyncTask<String, String, String> {
		String msg;
		boolean flag = true;

		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(RepresentativeWorksActivity.this)) {
				msg = "当前网络不可用";
				flag = false;
			}
			// Same first-page setup as getCaseList: when page is 1, the spinner shows and the
			// staging list is emptied.
			if (page==1) {
				common_progressbar.setVisibility(View.VISIBLE);
				common_progress_tv.setText("正在加载...");
				animationDrawable.start();
				collectionEntity2.clear();
			}
		}

		protected String doInBackground(String... params) {
			if (!flag) {
				return "n";
			} else {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("CaseId", params[0]);
				try {
					String json = HttpTool.postHttp("API/UserCenter/DeleteCase", map);
					LogUtil.i("info", json);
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
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if (pull_list_view.isRefreshing()) {
				pull_list_view.onRefreshComplete();
			}
			// On success the list reloads from page 1; that load empties the staging list before
			// refilling it.
			if ("y".equals(result)) {
				MyToast.show(RepresentativeWorksActivity.this, "删除成功", Toast.LENGTH_SHORT);
				page = 1;
				new getCaseList().execute();
			} else {
				MyToast.show(RepresentativeWorksActivity.this, msg, Toast.LENGTH_SHORT);
			}
		}
	}
}
