/*
 * An Android screen for a posting form: a photographer name prefilled from
 * Common.findServiceEntity, a title, one or more type labels toggled from a fixed list, and up to
 * nine photos. The photos are shown in a grid, with one extra cell at the end for adding more. The
 * photos are kept in imageToSeeList, and handler message 0 rebuilds or refreshes the grid whenever
 * that list changes. Photos come from the camera, a multi-picker or a full-screen viewer, and each
 * returns through onActivityResult. Submitting runs AddBaskTask, which uploads the form and
 * photos; on success it chains modifyStatus, which sets the order status to "6", writes it back to
 * the shared entity and closes the screen.
 */
package com.melnoza.bingo.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melnoza.bingo.R;
import com.melnoza.bingo.common.Common;
import com.melnoza.bingo.entity.BaskShowCamerist;
import com.melnoza.bingo.entity.FindServiceEntity;
import com.melnoza.bingo.ui.MyDialogDefault;
import com.melnoza.bingo.util.HttpTool;
import com.melnoza.bingo.util.ImageTool;
import com.melnoza.bingo.util.LogUtil;
import com.melnoza.bingo.util.MyToast;
import com.melnoza.bingo.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nui.multiphotopicker.model.ImageItem;
import com.nui.multiphotopicker.view.ImageBucketChooseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Its public methods that take a single View match the signature Android uses for onClick handlers
 * named in layout XML.
 */
public class PingjiaActivity extends Activity{

	/**
	 * Inflated once in onCreate and reused as the root of every MyDialogDefault, so both list
	 * views inside it keep their adapters between dialogs.
	 */
	private View dialogView;
	private MyDialogDefault dialog;
	private GridView mGridview;
	private ListView add_representative_dialog_lv;
	private ListView add_bask_dialog_lv;
	private LinearLayout add_representative_works_dialog,add_bask_ll;
	/**
	 * objects holds the fixed type labels that getText compares tapped rows against; objects1
	 * holds photographer names for the second list.
	 */
	private String[] objects,objects1;
	private ArrayAdapter<String> adapter,adapter1;
	private EditText title_et,add_bask_et;
	private EditText add_representative_works_et;
	private int index=0;
	private List<String> imageToSeeList=new ArrayList<String>();
	private File captureFile;// the camera's output for request 20
	private MyAdapter myAdapter;
	private LinearLayout common_progressbar;
	private ImageView common_progress_iv;
	private TextView common_progress_tv;
	private AnimationDrawable animationDrawable;
	private ArrayList<BaskShowCamerist> CameristEntities=new ArrayList<BaskShowCamerist>();
	private TextView dock_center_tv,dock_right_tv;
	private ImageView dock_left_iv;
	private FindServiceEntity entity;
	
	DisplayImageOptions options;
	// single instance of a image loader class
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Message 0 creates the adapter on first use and afterwards only notifies it, so the grid
	 * keeps one adapter for the life of the screen.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 0:
				if(myAdapter==null){
					myAdapter=new MyAdapter();
					mGridview.setAdapter(myAdapter);
				}else{
					myAdapter.notifyDataSetChanged();
				}
				break;
			default:
				break;
			}
		}
		
	};
	private ImageView clearType;
	/**
	 * Type labels in the order they were tapped; getText joins them into the read-only type field.
	 */
	ArrayList<String> typeName=new ArrayList<String>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_bask);
		dock_left_iv=(ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_center_tv=(TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setVisibility(View.VISIBLE);
		dock_center_tv.setText("我要晒单");
		dock_right_tv=(TextView) findViewById(R.id.dock_right_tv);
		dock_right_tv.setVisibility(View.VISIBLE);
		dock_right_tv.setText("提交");
		// Must already be set by the caller, since its person name is read a few lines down and
		// its ids are sent by both upload tasks.
		entity=Common.findServiceEntity;
		clearType=(ImageView) findViewById(R.id.iv_typename_delete);
		mGridview = (GridView) findViewById(R.id.mGridview_add_representative);
		title_et = (EditText) findViewById(R.id.editText1);
		add_bask_ll=(LinearLayout) findViewById(R.id.add_bask_ll);
		add_representative_works_dialog = (LinearLayout) findViewById(R.id.add_representative_works_ll);
		dialogView = View.inflate(PingjiaActivity.this, R.layout.add_representative_works_dialog, null);
		add_representative_dialog_lv=(ListView) dialogView.findViewById(R.id.add_representative_works_dialog_lV);
		
		add_bask_dialog_lv=(ListView) dialogView.findViewById(R.id.add_bask_show_dialog_lv);
		objects = new String[] { "写真", "婚纱", "儿童", "婚礼", "外景","宠物","静物","其它" };
		adapter = new ArrayAdapter<String>(
				PingjiaActivity.this,
				R.layout.add_representative_works_dialog_item1,
				R.id.add_representative_works_dialog_item_tv,
				objects);
		add_representative_works_et=(EditText) findViewById(R.id.add_representative_works_et);
		// TYPE_NULL keeps the soft keyboard from opening, so this field changes only through
		// getText and clear.
		add_representative_works_et.setInputType(InputType.TYPE_NULL);
		add_representative_dialog_lv.setAdapter(adapter);
		add_bask_et=(EditText) findViewById(R.id.add_bask_et);
		// Also read-only; it starts with the entity's person name, which clickRight requires to be
		// non-empty.
		add_bask_et.setInputType(InputType.TYPE_NULL);
		add_bask_et.setText(entity.getPersonName());
		common_progressbar = (LinearLayout) findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) findViewById(R.id.common_progress_tv);
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		// The background must be set first so this cast finds an AnimationDrawable; the overlay
		// and animation are shared by all three tasks.
		animationDrawable = (AnimationDrawable) common_progress_iv.getBackground();
		// 图片加载器
		options = new DisplayImageOptions.Builder().showStubImage(R.drawable.default_image_background).showImageForEmptyUri(R.drawable.default_image_background).showImageOnFail(R.drawable.default_image_background).cacheInMemory(true).cacheOnDisc(true).build();
		// The first message finds no adapter and creates one, which at this point shows only the
		// add cell.
		handler.sendEmptyMessage(0);
		// Resets the cover index so the first photo is marked as cover until the viewer picks
		// another.
		Common.index=0;
	}
	/**
	 * Checks the photographer, the title, the type and the photos, in that order; the first empty
	 * one shows a toast and returns, and only when all pass is the upload started.
	 */
	public void clickRight(View view){
		String camerist=add_bask_et.getText().toString();
		if(TextUtils.isEmpty(camerist)){
			MyToast.show(PingjiaActivity.this, "请选择合作的摄影师", Toast.LENGTH_SHORT);
			return;
		}
		String title=title_et.getText().toString();
		if(TextUtils.isEmpty(title)){
			MyToast.show(PingjiaActivity.this, "请输入标题", Toast.LENGTH_SHORT);
			return;
		}
		String typename=add_representative_works_et.getText().toString();
		if(TextUtils.isEmpty(typename)){
			MyToast.show(PingjiaActivity.this, "请选择作品集类型", Toast.LENGTH_SHORT);
			return;
		}
		if(imageToSeeList.isEmpty()){
			MyToast.show(PingjiaActivity.this, "请选择照片", Toast.LENGTH_SHORT);
			return;
			
		}
		new AddBaskTask().execute("");
	}
	public void clickLeft(View view){
		finish();
		overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
	}
	/**
	 * Empties both the selection list and the joined text, and hides the delete icon that getText
	 * shows.
	 */
	public void clear(View view){
		typeName.clear();
		add_representative_works_et.setText("");
		clearType.setVisibility(View.GONE);
	}
	/**
	 * Tag 0 means the add cell; any other tag n is the photo at index n-1, as set in getView. For
	 * example, tapping the third photo gives tag 3 and selectIndex 2.
	 */
	public void clickTab(View view){
		Common.imageToSeeIshowFace=true;
		int tag = Integer.valueOf(view.getTag().toString());
		if(tag!=0){
			Common.imageToSeeIshow=true;
			// The viewer works on the shared Common list, and the result for request 100 copies it
			// back, so edits made there replace this list.
			Common.imageToSeeList.clear();
			for (int i = 0; i < imageToSeeList.size(); i++) {
				Common.imageToSeeList.add(imageToSeeList.get(i));
			}
			Common.selectIndex=tag-1;
			Intent intent2 = new Intent( PingjiaActivity.this,ImageToSeeActivity.class);
			startActivityForResult(intent2,100);
			overridePendingTransition(R.anim.translate_in,R.anim.translate_out);
		}else{
			// With eight photos the picker dialog still opens; at nine only the toast is shown.
			if(imageToSeeList.size()<9){
				showImageDialog();
			}else{
				MyToast.show(PingjiaActivity.this, "最多只能上传9张图片", Toast.LENGTH_SHORT);
			}
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the flag set in clickTab so it does not outlive this screen.
		Common.imageToSeeIshowFace=false;
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(title_et.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	/**
	 * Tag 1 does nothing. Any other tag shows the type list, hides the photographer list and opens
	 * a new dialog around the shared dialogView.
	 */
	public void showDialog(View view){
		int tag = Integer.parseInt(view.getTag().toString());
		if(tag!=1){
			add_bask_dialog_lv.setVisibility(View.GONE);
			add_representative_dialog_lv.setVisibility(View.VISIBLE);
			dialog = new MyDialogDefault(PingjiaActivity.this);
			dialog.setRootView(dialogView);
			dialog.show(view, MyDialogDefault.DialogAnimStyle.ANIM_GROW_FROM_BOTTOM, false, true);
		}
	}
	/**
	 * Tapping a row whose text matches a type label toggles that label in typeName. Text that
	 * matches no label is taken as a photographer name. For example, tapping one label and then a
	 * second gives "[a, b]" from toString, and the brackets are cut to give "a, b"; tapping a
	 * again leaves "b".
	 */
	public void getText(View view){
		TextView tv=(TextView) view.findViewById(R.id.add_representative_works_dialog_item_tv);
		for(int i=0;i<objects.length;i++){
			if(tv.getText().toString().equals(objects[i])){
				if(typeName.contains(tv.getText())){
					typeName.remove(tv.getText());
				}else{
					typeName.add(tv.getText().toString());
				}
				if(typeName.isEmpty()){
					clearType.setVisibility(View.GONE);
				}else{
					clearType.setVisibility(View.VISIBLE);
				}
				String str=typeName.toString();
				// An empty list gives "[]", which becomes "", so the field is cleared when the
				// last label is removed.
				str=str.substring(1, str.length()-1);
				add_representative_works_et.setText(str);
				return;
			}
		}
		add_bask_et.setText(tv.getText().toString());
	}
	/**
	 * The view tag 0 or 1 records which layout a row was inflated from, so a recycled row of the
	 * wrong kind is inflated again instead of reused.
	 */
	private class MyAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			// One cell more than the photos: with three photos there are four cells, and position
			// 3 is the add cell.
			return imageToSeeList.size()+1;
		}
		@Override
		public Object getItem(int position) {
			return position;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		private ImageView faceTitle_img;
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView==null){
				if(position==imageToSeeList.size()){
					convertView=View.inflate(PingjiaActivity.this,R.layout.publish_message_item_add_01,null);
					convertView.setTag(0);
				}else{
					convertView=View.inflate(PingjiaActivity.this,R.layout.publish_message_item_01,null);
					convertView.setTag(1);
				}
			}else{
				int tag = Integer.valueOf(convertView.getTag().toString());
				if(position==imageToSeeList.size()){
					if(tag!=0){
						convertView=View.inflate(PingjiaActivity.this,R.layout.publish_message_item_add_01,null);
						convertView.setTag(0);
					}
				}
				if(position!=imageToSeeList.size()){
					if(tag!=1){
						convertView=View.inflate(PingjiaActivity.this,R.layout.publish_message_item_01,null);
						convertView.setTag(1);
					}
				}
			}
			ImageView publish_message_image=(ImageView) convertView.findViewById(R.id.publish_message_image);
			// Square cells of (screen width − 30dp) / 4.2. For example, on a 1080px screen at
			// density 3, 30dp is 90px, and 990 / 4.2 ≈ 235.7, giving 235px.
			float rowWidth=(Utils.getScreenWidth(PingjiaActivity.this)-Utils.dip2px(PingjiaActivity.this, 30));
			float width=rowWidth/(float) 4.2;
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)width, (int)width);
			publish_message_image.setLayoutParams(params);
			if(position!=imageToSeeList.size()){
				imageLoader.displayImage(imageToSeeList.get(position),publish_message_image,options);
				// clickTab reads this tag to know which photo was tapped; adding one keeps 0 free
				// for the add cell.
				publish_message_image.setTag(position+1);
				faceTitle_img=(ImageView) convertView.findViewById(R.id.publish_message_image1);
				// Marks the cover photo; INVISIBLE rather than GONE keeps every cell the same
				// size.
				if(Common.index==position){
					faceTitle_img.setVisibility(View.VISIBLE);
				}else{
					faceTitle_img.setVisibility(View.INVISIBLE);
				}
			}
			return convertView;
		}
		
	}
	/**
	 *  获取摄影师列表
	 */
	private class getCameristList extends AsyncTask<String, String	, String>{
		String msg;
		boolean flag=true;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(PingjiaActivity.this)) {
				msg = "当前网络不可用";
				flag = false;
			}
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
		}
		
		@Override
		protected String doInBackground(String... params) {
			String res = "n";
			if (!flag) {
				return res;
			}
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("UserId", Common.currUser.getId()+"");
			try {
				String result = HttpTool.postHttp("API/MyOrderShow/GetPhotographerList", map);
				JSONObject ob = new JSONObject(result);
				String status = ob.getString("Status");
				msg = ob.getString("Msg");
				if ("y".equals(status)) {
					JSONArray array = ob.getJSONArray("Data");
					for (int i = 0;i<array.length();i++) {
						JSONObject jsonob = array.getJSONObject(i);
						BaskShowCamerist entity = BaskShowCamerist.getInstance(jsonob);
						CameristEntities.add(entity);
					}
					res = "y";
				} 
			} catch (Exception e) {
				e.printStackTrace();
			}
			return res;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(animationDrawable.isRunning()){
				animationDrawable.stop();
			}
			common_progressbar.setVisibility(View.GONE);
			if ("y".equals(result)) {
				objects1 = new String[CameristEntities.size()];
				for (int i = 0; i < CameristEntities.size(); i++) {
					objects1[i]=CameristEntities.get(i).getUser_name();
				}
				adapter1 = new ArrayAdapter<String>(PingjiaActivity.this,R.layout.add_representative_works_dialog_item,R.id.add_representative_works_dialog_item_tv,objects1);
				add_bask_dialog_lv.setAdapter(adapter1);
			} else {
				return;
			}
		}

	}
	/**
	 *  添加晒单
	 */
	private class AddBaskTask extends AsyncTask<String, String	, String>{
		String msg;
		boolean flag=true;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(PingjiaActivity.this)) {
				msg = "当前网络不可用";
				flag = false;
			}
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("发布中...");
			animationDrawable.start();
		}
		
		@Override
		protected String doInBackground(String... params) {
			String res = "n";
			if (!flag) {
				return res;
			}
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("UserId", Common.currUser.getId()+"");
			map.put("PersonId", entity.getPersonId()+"");
			map.put("TaskId", entity.getID()+"");
			map.put("CaseType", "1");
			// The cover photo index chosen in the viewer, which defaults to 0.
			map.put("selectId", Common.index+"");
			map.put("Title", title_et.getText().toString()+"");
			// The joined type labels, for example "a, b".
			map.put("AttrSort", add_representative_works_et.getText().toString()+"");
			try {
				ArrayList<File> images=new ArrayList<File>();
				for(int i=0;i<imageToSeeList.size();i++){
					File file=new File(imageToSeeList.get(i).substring(7));
					images.add(file);
				}
				// 上穿数据到服务器
				String result = HttpTool.postHttp("API/MyOrderShow/ShowOrder", map,images,"images");
				JSONObject ob = new JSONObject(result);
				String status = ob.getString("Status");
				msg = ob.getString("Msg");
				if ("y".equals(status)) {
					res = "y";
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return res;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The overlay is hidden even if the animation has already stopped, e.g. while the
			// screen was in the background.
			if(animationDrawable.isRunning()){
				animationDrawable.stop();
			}
			common_progressbar.setVisibility(View.GONE);
			if ("y".equals(result)) {
				MyToast.show(PingjiaActivity.this, "晒单成功", Toast.LENGTH_SHORT);
				// Parameters are task id, person id and status "6", in the order modifyStatus
				// reads them.
				new modifyStatus().execute(new String[]{entity.getTaskId(),entity.getPersonId(),"6"});
			} else {
				MyToast.show(PingjiaActivity.this, msg, Toast.LENGTH_SHORT);
			}
		}

	}
	/**
	 * Offers the camera as request 20 or the multi-picker as request 1000. The picker is told the
	 * remaining room, for example five when four photos are already chosen.
	 */
	private void showImageDialog() {
		final Dialog dialog=new Dialog(PingjiaActivity.this,R.style.Theme_dialog);
		View view = View.inflate(PingjiaActivity.this, R.layout.dialog_image, null);
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		view.findViewById(R.id.dialog_image_tv_0).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent =new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The capture file is named after the time of the shot, so it never takes the name
				// of a photo still in the list. onActivityResult for request 20 reads the same file
				// from captureFile. Any old file with that name is deleted first so it can't be
				// mistaken for the new photo.
				File file =captureFile=new File(ImageTool.ALBUM_PATH+System.currentTimeMillis()+".jpg");
				if(file.exists()){
					file.delete();
				}
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
				startActivityForResult(intent, 20);
				dialog.dismiss();
			}
		});
		view.findViewById(R.id.dialog_image_tv_1).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PingjiaActivity.this, ImageBucketChooseActivity.class);
				intent.putExtra("can_add_image_size", 9-imageToSeeList.size());
				overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
				startActivityForResult(intent,1000);
				dialog.dismiss();
			}
		});
	}
	/**
	 * Routes by request code: 1000 appends picker results, 100 replaces the list from the viewer,
	 * and 20 appends the camera shot. Each path refreshes the grid through handler message 0.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String path=null;
		// Picker results are taken only with result code 500, not RESULT_OK.
		if(requestCode==1000&&resultCode==500){
			@SuppressWarnings("unchecked")
			List<ImageItem> incomingDataList = (List<ImageItem>) data.getSerializableExtra("image_list");
			for(int i=0;i<incomingDataList.size();i++){
				path = "file://" + incomingDataList.get(i).sourcePath;
				imageToSeeList.add(path);
			}
			handler.sendEmptyMessage(0);
		}
		if(10 == requestCode){
			if (data != null) {
				Uri uri = data.getData();
				try {
					String[] filePathColumn = { MediaStore.Images.Media.DATA }; 
					Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null); 
					cursor.moveToFirst(); 
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]); 
					String picturePath = cursor.getString(columnIndex);
					path = "file://" + picturePath;
					boolean flag=false;
					for(int i=0;i< imageToSeeList.size();i++){
						if(path.equals(imageToSeeList.get(i))){
							flag=true;
							break;
						}
					}
					if(!flag){
						imageToSeeList.add(path);
						handler.sendEmptyMessage(0);
					}else{
						MyToast.show(PingjiaActivity.this, "已经选择了该图片", Toast.LENGTH_SHORT);
					}
				} catch (Exception e) {}
			}
		}else{
			// The return skips the camera branch below; the list is rebuilt even when data is
			// null, so a back press still syncs the Common copy.
			if(requestCode==100){
				if(data!=null){
					boolean click = data.getBooleanExtra("click", false);
					if(click){
						// When the viewer reports a click, the photo being viewed becomes the
						// cover.
						Common.index=Common.selectIndex;
					}
				}
				imageToSeeList.clear();
				for(int i=0;i<Common.imageToSeeList.size();i++){
					imageToSeeList.add(Common.imageToSeeList.get(i));
				}
				handler.sendEmptyMessage(0);
				return;
			}
			if(requestCode==20&&resultCode==RESULT_OK){
				// The disc cache is cleared so that no older image cached under this path is
				// shown.
				imageLoader.clearDiscCache();
				try {
					ImageTool.isXuanZhuan(captureFile.getAbsolutePath());
					// The path is appended before the existence check, so that check only decides
					// whether the grid is refreshed.
					imageToSeeList.add("file://" +captureFile.getAbsolutePath());
					if(captureFile.exists()){
						handler.sendEmptyMessage(0);
					}
				} catch (Exception e) {
				}
			}
		}
	}
	/**
	 * Expects params as task id, photographer id and status. The status is kept in a field so
	 * onPostExecute can write it to the shared entity.
	 */
	private class modifyStatus extends AsyncTask<String, String	, String>{
		/**
		 * Default text, kept when the request or parsing fails before Msg is read.
		 */
		String msg = "加载失败";
		boolean flag=true;
		private String status;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(PingjiaActivity.this)) {
				msg = "当前网络不可用";
				flag = false;
			}
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
		}
		
		@Override
		protected String doInBackground(String... params) {
			String res = "n";
			if (!flag) {
				return res;
			}
			HashMap<String, String> map = new HashMap<String, String>();
			status=params[2];
			map.put("TaskId", params[0]);
			map.put("PhotographerId", params[1]);
			map.put("Status", status);
			try {
				// 上穿数据到服务器
				String result = HttpTool.postHttp("API/Task/SetOrderStatus", map);
				LogUtil.i("hezuo",result);
				JSONObject ob = new JSONObject(result);
				// This local shadows the field: the field keeps the status sent, and this holds
				// the server's reply status.
				String status = ob.getString("Status");
				msg = ob.getString("Msg");
				if ("y".equals(status)) {
					res = "y";
				} 
			} catch (Exception e) {
				e.printStackTrace();
			}
			return res;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(animationDrawable.isRunning()){
				animationDrawable.stop();
			}
			common_progressbar.setVisibility(View.GONE);
			if ("y".equals(result)) {
				// The entity is the object held in Common.findServiceEntity, so other screens
				// reading it see the new status.
				entity.setStatus(status);
				// clickLeft ignores its argument, so null is passed; it finishes with the back
				// animation.
				clickLeft(null);
			} else {
				MyToast.show(PingjiaActivity.this, msg, Toast.LENGTH_SHORT);
				return;
			}
		}

	}
}
