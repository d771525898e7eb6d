/*
 * Shows one photo collection as a list: a header row with the owner's avatar and name, the
 * collection text and up to nine thumbnails, then a paged list of comments, with a box to post a
 * new comment. onCreate reads the owner entity and collection id from the Intent and starts two
 * AsyncTasks: CaseDetailTask fetches the images and text, and CommentList fetches one comment
 * page. Each task signals the Handler with message 0, which creates the adapter the first time and
 * afterwards only notifies it. The adapter reads the shared fields images, CaseName, CommentTotal
 * and commentEntities, and fills imgPath, which clickTab copies into Common before opening the
 * full-screen viewer.
 */
package com.melnoza.bingo.activity;

import android.app.Activity;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melnoza.bingo.R;
import com.melnoza.bingo.common.Common;
import com.melnoza.bingo.entity.CameristEntity;
import com.melnoza.bingo.entity.CollectionDetailImage;
import com.melnoza.bingo.entity.Comment;
import com.melnoza.bingo.entity.FindCameristEntity;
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

public class CollectionDetailActivity extends Activity {
	
	private ImageView dock_left_iv,dock_right_iv;
	private TextView dock_center_tv;
	private LinearLayout common_progressbar;
	private ImageView common_progress_iv;
	private AnimationDrawable animationDrawable;
	private TextView common_progress_tv;
	private EditText comment_et;
	private LinearLayout submit_ll;
	
	private PullToRefreshListView pull_list_view;
	/**
	 * Null until CaseDetailTask succeeds; while it is null the header row draws no thumbnails.
	 */
	private CollectionDetailImage[] images;
	private String CaseName;  // 作品集描述
	private MyAdapter adapter;
	
	/**
	 * 1-based page of comments most recently requested; a pull from the top resets it to 1, and a
	 * pull from the bottom advances it.
	 */
	private int CommentPage=1;
	/**
	 * Page size, sent to the server as "pageindex".
	 */
	private int CommentPageCount=10;
	/**
	 * Number of comment pages, derived from CommentTotal after each CommentList response.
	 */
	private int CommentPageTotal=1;
	/**
	 * Total comment count read from the server's "PageTotal" key and shown in the header as "评论
	 * N".
	 */
	private int CommentTotal=1;
    
	private int caseId;   // 作品集id
	private CameristEntity entity;
	private FindCameristEntity entity2;
	/**
	 * Defaults to -1 when the extra is missing; only the value 1 selects entity2, and every other
	 * value selects entity, so the header reads exactly one of them.
	 */
	private int index;
	private LinearLayout nocontent; 
	
	/**
	 * Full-size URLs in thumbnail order, rebuilt each time the header row is bound.
	 */
	private ArrayList<String> imgPath=new ArrayList<String>();
	private ArrayList<Comment> commentEntities=new ArrayList<Comment>();
	
	protected ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions options;
    DisplayImageOptions options2;
    
    /**
     * Message 0 is the only signal handled; the tasks send it from onPreExecute and onPostExecute,
     * which run on the main thread.
     */
    private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:  // 刷新列表
				// getCount is comments + 1, so once installed the adapter always shows the header
				// row, even with no comments.
				if(adapter==null){
					adapter=new MyAdapter();
					pull_list_view.getRefreshableView().setAdapter(adapter);
				}else{
					adapter.notifyDataSetChanged();
				}
				break;
			}
		}
	};
    
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.discover_detail);
		
		dock_left_iv=(ImageView)findViewById(R.id.dock_left_iv);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_center_tv=(TextView)findViewById(R.id.dock_center_tv);
		dock_center_tv.setVisibility(View.VISIBLE);
		dock_center_tv.setText("作品集详情");
		
		index=getIntent().getIntExtra("index", -1);
		if(index==1){   // index为1时传入的是FindCameristEntity
			entity2=(FindCameristEntity) getIntent().getSerializableExtra("FindCameristEntity");
		}else{
			entity=(CameristEntity) getIntent().getSerializableExtra("CameristEntity");
		}
		caseId=getIntent().getIntExtra("CaseId", -1);  // 获取作品集id
		
		pull_list_view=(PullToRefreshListView)findViewById(R.id.pull_list_view);
		pull_list_view.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Top pull reloads from page 1, bottom pull loads the next page. Example:
				// CommentTotal 25 gives CommentPageTotal 3, so at page 3 a bottom pull shows the
				// last-page toast and ends the gesture without a request.
				if(pull_list_view.hasPullFromTop()){  // 刷新
					CommentPage=1;
					new CommentList().execute();
				}else{        // 加载更多
					if(CommentPage+1>CommentPageTotal){
						MyToast.show(CollectionDetailActivity.this, "已经是最后一页", Toast.LENGTH_SHORT);
		    			pull_list_view.onRefreshComplete();
					}else{
						CommentPage++;
						new CommentList().execute();
					}
				}
			}
		});
		
		nocontent=(LinearLayout)findViewById(R.id.iv_nocontent);
		comment_et=(EditText)findViewById(R.id.et_discover_detail_comment);
		submit_ll=(LinearLayout)findViewById(R.id.ll_discover_detail_submit);
		submit_ll.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String commet=comment_et.getText().toString();
				if (TextUtils.isEmpty(commet)) {
					MyToast.show(CollectionDetailActivity.this, "请输入评论内容", Toast.LENGTH_SHORT);
					return;
				}
				// The typed text stays when these checks fail.
				if(Common.currUser==null || !Common.currUser.getisLogin()){
					MyToast.show(CollectionDetailActivity.this, "您还没有登录", Toast.LENGTH_SHORT);
					return;
				}
				// The text travels to the task as its only parameter; the field is cleared only
				// once the post succeeds, so a failed post keeps it.
				new CommentTask().execute(commet);   // 发表评论
			}
		});
		common_progressbar=(LinearLayout)findViewById(R.id.common_progressbar);
		common_progress_iv=(ImageView)findViewById(R.id.common_progress_iv);
		common_progress_tv=(TextView)findViewById(R.id.common_progress_tv);
		// The frame animation is started in CaseDetailTask.onPreExecute and stopped in its
		// onPostExecute.
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		animationDrawable=(AnimationDrawable) common_progress_iv.getBackground();
		
		//加载图片的各种属性
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.default_image_background)
				.showImageForEmptyUri(R.drawable.default_image_background)
				.showImageOnFail(R.drawable.default_image_background)
				.cacheOnDisc(true)
				.cacheInMemory(false)
				.cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.build();
		
		//加载头像的各种属性
		options2 = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.default_face_background) 	
				.showImageForEmptyUri(R.drawable.default_face_background) 
				.showImageOnFail(R.drawable.default_face_background)
				.cacheOnDisc(true)
				.cacheInMemory(false)
				.cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.build();
		
		// Both tasks start together; CommentList.onPreExecute on page 1 already sends message 0,
		// so the adapter can exist before either response arrives, and the header is redrawn when
		// the details come in.
		new CaseDetailTask().execute();   // 获取该“获取作品集详情”里的数据(获取该作品集里的相应信息)
		new CommentList().execute();   // 加载评论列表
	}
	
	public void clickLeft(View v){
		finish();
		// Called after finish so the transition pair applies to leaving this screen.
		overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
	}
	
	public void clickRight(View v){
	}
	
	/**
	 * The view's tag is its thumbnail slot. With four images the adapter puts images 2 and 3 into
	 * slots 3 and 4, so slot 3 maps back to index 2 and slot 4 to index 3; slot 2 is unused in
	 * that layout.
	 */
	public void clickTab(View v){
	   int tag=Integer.parseInt(v.getTag().toString());
	   
	   // Common.imageToSeeList and Common.selectIndex are how the viewer learns which URLs to show
	   // and where to start.
	   Common.imageToSeeList.clear();
	   for(int i=0;i<imgPath.size();i++){
		   Common.imageToSeeList.add(imgPath.get(i));
	   }
	   
	   if(imgPath.size()==4){  // 4张图时第二行从tag3开始,索引需减一
		   if(tag>=2){   // 如果点击的是二行的图片
			   tag=tag-1;
		   }
	   }
	   
	   Common.selectIndex=tag;   // 当前点击的索引值
	   Intent intent=new Intent(this,ImageToSeeActivity.class);
	   startActivity(intent);
	   overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
	}
    
	
	/**
	 *  获取作品集详情
	 */
	private class CaseDetailTask extends AsyncTask<String,String,String>{
		/**
		 * Set false when offline, so doInBackground returns "n" without a request and
		 * onPostExecute toasts msg.
		 */
		boolean flag=true;
		String msg;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			if(!Utils.isOpenNetwork(CollectionDetailActivity.this)){
				msg="当前网络不可用";
				flag=false;
				// Any pull gesture in progress is ended here when offline; the spinner is still
				// shown and then stopped in onPostExecute.
				pull_list_view.onRefreshComplete();   // 下拉刷新结束
			}
			
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
		}

		@Override
		protected String doInBackground(String... params) {
			if(!flag){
				return "n";
			}

			HashMap<String,String> map=new HashMap<String, String>();
			map.put("CaseId", caseId+"");
			
			try {
				// Expects Status and Msg, plus DataA (the collection text) and Data (the image
				// array as a string) on success. Any exception, such as a missing key, falls
				// through to "n".
				String json=HttpTool.postHttp("API/Square/GetCaseDetail", map);
				JSONObject ob=new JSONObject(json);
				String status=ob.getString("Status");
				msg=ob.getString("Msg");
				// A status other than "y" leaves images and CaseName unchanged, and the server's
				// Msg is toasted.
				if("y".equals(status)){
					CaseName=ob.getString("DataA");  // 获取“作品集描述”属性
					String array=ob.getString("Data");
					images=CollectionDetailImage.getInstance(array);  // 封装到作品集图片对象里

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
			// The spinner is hidden only if its animation is still running.
			if(animationDrawable.isRunning()){
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			
			if("y".equals(result)){
				handler.sendEmptyMessage(0);
			}else if("n".equals(result)){
				MyToast.show(CollectionDetailActivity.this, msg, Toast.LENGTH_SHORT);
			}
		}
	}
	
	
	private class CommentList extends AsyncTask<String,String,String>{
		boolean flag=true;
		String msg="暂无评论";
		/** The page read in the background; it joins commentEntities on the main thread. */
		private ArrayList<Comment> rows=new ArrayList<Comment>();
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			if(!Utils.isOpenNetwork(CollectionDetailActivity.this)){
				msg="当前网络不可用";
				pull_list_view.onRefreshComplete();  // 下拉刷新结束
				flag=false;
			}
			// Page 1 replaces the comments, so a refresh does not show them twice.
			if(CommentPage==1){
				commentEntities.clear();
				handler.sendEmptyMessage(0);
			}
		}

		@Override
		protected String doInBackground(String... params) {
			if(!flag){
				return "n";
			}
			
			HashMap<String,String> map=new HashMap<String, String>();
			map.put("page", CommentPage+"");  // 当前查看第几页
			map.put("pageindex", CommentPageCount+"");   // 每页多少条数据
			map.put("JectId", caseId+""); //  某个作品集ID
			try {
				String json=HttpTool.postHttp("API/Square/CaseCommentsList", map);
				JSONObject ob=new JSONObject(json);
				String status=ob.getString("Status");
				// Read before the status check, so the count updates even when Status is not "y".
				CommentTotal=ob.getInt("PageTotal");   // 获取该作品集下的评论总数
				// Ceiling division: 25 gives 24/10+1 = 3, 10 gives 9/10+1 = 1, and 0 gives -1/10+1
				// = 1 because Java integer division truncates toward zero.
				CommentPageTotal=(CommentTotal-1)/CommentPageCount+1;
				if("y".equals(status)){
					String data=ob.getString("Data");
					if(data==null){
						return "n";
					}
					JSONArray array=new JSONArray(data);
					for(int i=0;i<array.length();i++){
						rows.add(Comment.getInstance(array.getJSONObject(i)));
					}
					return "y";
				}else{
					msg=ob.getString("Msg");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "n";
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The pull indicator ends whichever way the request went.
			if(pull_list_view.isRefreshing()){
				pull_list_view.onRefreshComplete();  // 下拉刷新结束
			}
			if("y".equals(result)){
				commentEntities.addAll(rows);
				handler.sendEmptyMessage(0);
			}else if(CommentPage>1){
				// A failed next page is asked for again by the next pull.
				CommentPage--;
			}
		}
	}
	
	
	private class CommentTask extends AsyncTask<String,String,String>{
		boolean flag=true;
		String msg;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			if(!Utils.isOpenNetwork(CollectionDetailActivity.this)){
				msg="当前网络不可用";
				flag=false;
			}
		}

		@Override
		protected String doInBackground(String... value) {
			if(!flag){
				return "n";
			}
			HashMap<String,String> map=new HashMap<String, String>();
			map.put("JectId", caseId+"");
			// Common.currUser is read on the background thread; onClick checked that it was logged
			// in before starting the task.
			map.put("UserID", Common.currUser.getId()+"");
			map.put("Comment", value[0]);
			
			try {
				String json=HttpTool.postHttp("API/Square/CommentCase", map);
				JSONObject ob=new JSONObject(json);
				// Msg is read before Status so that a failure toast can show the server's text.
				msg=ob.getString("Msg");
				String status=ob.getString("Status");
				if("y".equals(status)){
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
			if("y".equals(result)){   // 发送评论成功,需刷新列表
				comment_et.setText("");  //清空评论内容
				// Only a successful post empties the list, and CommentList refills it from page 1,
				// so the new comment and the earlier pages show.
				commentEntities.clear();  // 清空评论列表
				CommentPage=1;
				new CommentList().execute();  // 加载评论列表
			}else{
				MyToast.show(CollectionDetailActivity.this, msg, Toast.LENGTH_SHORT);
			}
			
		}
	}
	
	
		
	/**
	 * Position 0 is the header; position p > 0 shows commentEntities.get(p - 1).
	 */
	private class MyAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return commentEntities.size()+1;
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
			// Tag 0 marks a header layout and tag 1 a comment layout. BaseAdapter reports a single
			// view type by default, so a recycled view may be the wrong kind, and it is then
			// replaced by a fresh inflation.
			if(convertView==null){
				if(position==0){
					convertView=View.inflate(CollectionDetailActivity.this, R.layout.collection_detail_item_top, null);
					convertView.setTag(0);
				}else{
					convertView=View.inflate(CollectionDetailActivity.this, R.layout.discover_detail_item, null);
					convertView.setTag(1);
				}
			}else{
				int tag=Integer.valueOf(convertView.getTag().toString());
				if(position==0){
					if(tag!=0){
						convertView=View.inflate(CollectionDetailActivity.this, R.layout.collection_detail_item_top, null);
						convertView.setTag(0);
					}
				}
				if(position!=0){
					if(tag!=1){
						convertView=View.inflate(CollectionDetailActivity.this, R.layout.discover_detail_item, null);
						convertView.setTag(1);
					}
				}
			}
			
			if(position==0){   // 封装第一条数据
				CircleImageView civ=(CircleImageView)convertView.findViewById(R.id.civ_discover_detail_item_top);
				TextView name=(TextView)convertView.findViewById(R.id.tv_discover_detail_item_top_name);
				TextView summary=(TextView)convertView.findViewById(R.id.tv_discover_detail_item_top_summary);
				TextView commentCount=(TextView)convertView.findViewById(R.id.tv_collection_detail_item_top_commentcount);
				commentCount.setText("评论 "+CommentTotal);   //显示评论总数
				
				LinearLayout oneLine=(LinearLayout)convertView.findViewById(R.id.ll_discover_detail_item_top_one);
				LinearLayout twoLine=(LinearLayout)convertView.findViewById(R.id.ll_discover_detail_item_top_two);
				LinearLayout threeLine=(LinearLayout)convertView.findViewById(R.id.ll_discover_detail_item_top_three);
				
				ImageView tag0=(ImageView)convertView.findViewById(R.id.iv_discover_detail_item_top_tag0);
				ImageView tag1=(ImageView)convertView.findViewById(R.id.iv_discover_detail_item_top_tag1);
				ImageView tag2=(ImageView)convertView.findViewById(R.id.iv_discover_detail_item_top_tag2);
				ImageView tag3=(ImageView)convertView.findViewById(R.id.iv_discover_detail_item_top_tag3);
				ImageView tag4=(ImageView)convertView.findViewById(R.id.iv_discover_detail_item_top_tag4);
				ImageView tag5=(ImageView)convertView.findViewById(R.id.iv_discover_detail_item_top_tag5);
				ImageView tag6=(ImageView)convertView.findViewById(R.id.iv_discover_detail_item_top_tag6);
				ImageView tag7=(ImageView)convertView.findViewById(R.id.iv_discover_detail_item_top_tag7);
				ImageView tag8=(ImageView)convertView.findViewById(R.id.iv_discover_detail_item_top_tag8);
				
				// The nine slots in layout order. Slot index equals image index, except that in
				// the four-image case images 2 and 3 skip to slots 3 and 4.
				final ImageView[] tag={ tag0,tag1,tag2,tag3,tag4,tag5,tag6,tag7,tag8 };
				
				// 140×140 px with a 10 px left margin, applied only when there is a single image.
				LinearLayout.LayoutParams params0=new LinearLayout.LayoutParams(70*2,70*2);
				params0.setMargins(10, 0, 0, 0);
				
				if(images!=null){
					// Cleared on every bind of the header, so scrolling it back into view does not
					// append the URLs again.
					imgPath.clear();   // 清理图片集合
					for(int i=0;i<images.length;i++){
						// Cases by image count: 1 shows slot 0 enlarged on line one; 4 shows two
						// per line on lines one and two; 2–3 use line one; 5–6 use lines one and
						// two; 7 or more use all three lines. The small URL fills the thumbnail,
						// and the full URL goes to imgPath.
						if(images.length==1){
							oneLine.setVisibility(View.VISIBLE);
							
							tag[i].setVisibility(View.VISIBLE);
							tag[i].setLayoutParams(params0);
							imageLoader.displayImage(Common.HOST+images[i].getImgSmall(), tag[i],options);
							imgPath.add(Common.HOST+images[i].getImgUrl());
						}else if(images.length==4){  // 4张图时分两行,每行两张
							oneLine.setVisibility(View.VISIBLE);
							twoLine.setVisibility(View.VISIBLE);
							if(i>=2){
								tag[i+1].setVisibility(View.VISIBLE);
								imageLoader.displayImage(Common.HOST+images[i].getImgSmall(), tag[i+1],options);
							}else{
								tag[i].setVisibility(View.VISIBLE);
								imageLoader.displayImage(Common.HOST+images[i].getImgSmall(), tag[i],options);
							}
							imgPath.add(Common.HOST+images[i].getImgUrl());
					    }else if(images.length<=3){
							oneLine.setVisibility(View.VISIBLE);
							tag[i].setVisibility(View.VISIBLE);
							
							imageLoader.displayImage(Common.HOST+images[i].getImgSmall(), tag[i],options);
							imgPath.add(Common.HOST+images[i].getImgUrl());
						}else if((images.length>3)&&(images.length<=6)){
							oneLine.setVisibility(View.VISIBLE);
							twoLine.setVisibility(View.VISIBLE);
							tag[i].setVisibility(View.VISIBLE);
							
							imageLoader.displayImage(Common.HOST+images[i].getImgSmall(), tag[i],options);
							imgPath.add(Common.HOST+images[i].getImgUrl());
						}else{
							oneLine.setVisibility(View.VISIBLE);
							twoLine.setVisibility(View.VISIBLE);
							threeLine.setVisibility(View.VISIBLE);
							tag[i].setVisibility(View.VISIBLE);
							imageLoader.displayImage(Common.HOST+images[i].getImgSmall(), tag[i],options);
							imgPath.add(Common.HOST+images[i].getImgUrl());
						}
					}
				}
				String face;
				String username;
				// The owner comes from whichever entity the Intent supplied. setComCount writes
				// the current CommentTotal back into that entity object.
				if(index==1){  // index为1时传入的是FindCameristEntity
					 face=entity2.getFaceimg();
					 username=entity2.getUser_name();
					 entity2.setComCount(CommentTotal+"");  // 设置评论总数
				}else{
					 face=entity.getFaceimg();
					 username=entity.getUser_name();
					 entity.setComCount(CommentTotal+"");  // 设置评论总数
				}
				// options2 shows the face placeholder while the avatar loads or when it fails.
				imageLoader.displayImage(Common.HOST+face, civ,options2);
				name.setText(username);
				summary.setText(CaseName);
			}
			
			
			if(position>0){   //  封装其余数据
				CircleImageView civ=(CircleImageView)convertView.findViewById(R.id.civ_discover_detail_item);
				TextView name=(TextView)convertView.findViewById(R.id.tv_discover_detail_item_name);
				TextView content=(TextView)convertView.findViewById(R.id.tv_discover_detail_item_content);
				// The list can be empty between a page-1 clear and the reload; then the row keeps
				// whatever its layout already shows.
				if(!commentEntities.isEmpty()){
					imageLoader.displayImage(Common.HOST+commentEntities.get(position-1).getFaceimg(), civ,options);
					name.setText(commentEntities.get(position-1).getUser_name());
					content.setText(commentEntities.get(position-1).getContent());
				}
			}
			return convertView;
		}
	}
}
