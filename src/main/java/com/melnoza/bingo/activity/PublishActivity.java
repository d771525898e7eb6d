/*
 * Screen for writing and sending a new task. It collects a category, title, summary, price, end
 * date, city and an optional picture, then checks them in order and posts them in the background.
 * The city, picture preview, gallery and camera flows each return through onActivityResult under
 * their own request code, and they update `path` and which image view is visible. Category tiles
 * share currIndex and category_bool so that at most one tile is selected. submit fills the shared
 * submitTask and starts Submit, which posts it and, on success, clears the shared image state,
 * sets result 500 and closes.
 */
package com.melnoza.bingo.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.melnoza.bingo.R;
import com.melnoza.bingo.city.CityActivity;
import com.melnoza.bingo.common.Common;
import com.melnoza.bingo.entity.SubmitTaskEntity;
import com.melnoza.bingo.ui.MyDialogDefault;
import com.melnoza.bingo.ui.MyDialogDefault.DialogAnimStyle;
import com.melnoza.bingo.util.HttpTool;
import com.melnoza.bingo.util.ImageTool;
import com.melnoza.bingo.util.MyToast;
import com.melnoza.bingo.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import mirko.android.datetimepicker.date.DatePickerDialog;

import org.json.JSONObject;

public class PublishActivity extends Activity {
	
	private ImageView dock_left_iv;
	private TextView dock_center_tv;
	private TextView dock_right_tv;

	private EditText publish_title_et;  // 标题
	private EditText publish_summary_et; // 简介
	private EditText publish_et_city;
	
	private ImageView publish_image; // 展示图片控件
	private ImageView publish_addimage;
	/**
	 * Absolute file path of the chosen or captured picture. Null or empty means no picture, and
	 * submit only builds a File when it is non-empty.
	 */
	private String path;
	
	private LinearLayout publish_ll;
	private View dialogView;
	private MyDialogDefault dialog;
	
	/**
	 * The date picker opens on this instance's date, which is the moment the activity was created;
	 * it is not refreshed afterwards.
	 */
	private final Calendar mCalendar = Calendar.getInstance();
	private int hourOfDay = mCalendar.get(Calendar.HOUR_OF_DAY);
	private int minute = mCalendar.get(Calendar.MINUTE);
	private int day = mCalendar.get(Calendar.DAY_OF_MONTH);
	private int month = mCalendar.get(Calendar.MONTH);
	private int year = mCalendar.get(Calendar.YEAR);
	
	private EditText publish_et_date;
	DisplayImageOptions options;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	
	/**
	 * These three are indexed 0 to 7 in the same order as category_ll_1 to category_ll_8;
	 * category_bool[i] is true while tile i is selected.
	 */
	private List<TextView> category_tvs = new ArrayList<TextView>();
	private List<ImageView> category_ivs = new ArrayList<ImageView>();
	private boolean[] category_bool = new boolean[8];
	
	/**
	 * Index of the last tile touched. submit requires category_bool[currIndex] to be true, and it
	 * sends currIndex + 1 as the category id.
	 */
	private int currIndex = 0;
	
	 private LinearLayout common_progressbar;
	 private ImageView    common_progress_iv;
	 private TextView     common_progress_tv; 
	 private AnimationDrawable animationDrawable;
	 
	 private EditText publish_money_et;
	 
	 /**
	  * Filled on the UI thread by submit and then read by Submit.doInBackground.
	  */
	 private SubmitTaskEntity submitTask = new SubmitTaskEntity();

	private TextView publish_tv_style;
	private EditText publish_phone_et;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publish);

		dock_left_iv     = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_center_tv   = (TextView)  findViewById(R.id.dock_center_tv);
		dock_right_tv   = (TextView)  findViewById(R.id.dock_right_tv);
		
		dock_center_tv.setVisibility(View.VISIBLE);
		dock_center_tv.setText("发布新任务");
		dock_right_tv.setText("帮助");
		
		publish_title_et = (EditText) findViewById(R.id.et_publish_title);
		publish_summary_et = (EditText) findViewById(R.id.et_publish_summary);
		publish_money_et = (EditText) findViewById(R.id.et_publish_money);
		publish_phone_et = (EditText) findViewById(R.id.et_publish_phone);
		
		publish_et_date = (EditText) findViewById(R.id.publish_et_date);
		// With TYPE_NULL the soft keyboard does not open, so the field is filled only through the
		// date picker.
		publish_et_date.setInputType(InputType.TYPE_NULL);
		publish_et_date.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDatePicker(1);
			}
		});
		
		// Memory and disk caching are off, so a photo retaken to the same file path is loaded
		// again rather than served stale. The placeholder is shown while loading, for an empty URI
		// and on failure.
		options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.default_image_background)
		.showImageForEmptyUri(R.drawable.default_image_background)
		.showImageOnFail(R.drawable.default_image_background) 
		.cacheInMemory(false)
		.cacheOnDisc(false)
		.build();
		
		publish_et_city = (EditText) findViewById(R.id.publish_et_city);
		publish_tv_style = (TextView) findViewById(R.id.publish_tv_style);
		
		// Same keyboard suppression; the city comes back from CityActivity under request code 500.
		publish_et_city.setInputType(InputType.TYPE_NULL);
		publish_et_city.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PublishActivity.this,CityActivity.class);
				startActivityForResult(intent, 500);
				overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
			}
		});
		
		publish_image = (ImageView) findViewById(R.id.publish_image);
		publish_addimage = (ImageView) findViewById(R.id.publish_addimage);
		publish_image.setVisibility(View.GONE);
		
		publish_ll = (LinearLayout) findViewById(R.id.publish_ll);
		// One contact-way dialog is built here and reused: clickTab tag 3 shows it, and tags 4 to
		// 6 dismiss it.
		dialog = new MyDialogDefault(this);
		dialogView = View.inflate(this, R.layout.publish_dialog, null);
		dialog.setRootView(dialogView);
		
		// The order of these adds must match the positions 0 to 7 given to MyCategoryClickListener
		// and the branches in checkBG.
		category_ivs.add((ImageView) findViewById(R.id.category_iv_1) );
		category_ivs.add((ImageView) findViewById(R.id.category_iv_2) );
		category_ivs.add((ImageView) findViewById(R.id.category_iv_3) );
		category_ivs.add((ImageView) findViewById(R.id.category_iv_4) );
		category_ivs.add((ImageView) findViewById(R.id.category_iv_5) );
		category_ivs.add((ImageView) findViewById(R.id.category_iv_6) );
		category_ivs.add((ImageView) findViewById(R.id.category_iv_7) );
		category_ivs.add((ImageView) findViewById(R.id.category_iv_8) );
		
		category_tvs.add((TextView) findViewById(R.id.category_tv_1) );
		category_tvs.add((TextView) findViewById(R.id.category_tv_2) );
		category_tvs.add((TextView) findViewById(R.id.category_tv_3) );
		category_tvs.add((TextView) findViewById(R.id.category_tv_4) );
		category_tvs.add((TextView) findViewById(R.id.category_tv_5) );
		category_tvs.add((TextView) findViewById(R.id.category_tv_6) );
		category_tvs.add((TextView) findViewById(R.id.category_tv_7) );
		category_tvs.add((TextView) findViewById(R.id.category_tv_8) );
		
		
		
		findViewById(R.id.category_ll_1).setOnClickListener(new MyCategoryClickListener(0));
		findViewById(R.id.category_ll_2).setOnClickListener(new MyCategoryClickListener(1));
		findViewById(R.id.category_ll_3).setOnClickListener(new MyCategoryClickListener(2));
		findViewById(R.id.category_ll_4).setOnClickListener(new MyCategoryClickListener(3));
		findViewById(R.id.category_ll_5).setOnClickListener(new MyCategoryClickListener(4));
		findViewById(R.id.category_ll_6).setOnClickListener(new MyCategoryClickListener(5));
		findViewById(R.id.category_ll_7).setOnClickListener(new MyCategoryClickListener(6));
		findViewById(R.id.category_ll_8).setOnClickListener(new MyCategoryClickListener(7));
		

		// 进度条控件
    	 common_progressbar     = (LinearLayout) findViewById(R.id.common_progressbar);
         common_progress_iv     = (ImageView) findViewById(R.id.common_progress_iv);
         common_progress_tv     = (TextView)  findViewById(R.id.common_progress_tv); 
         // The background must be set before getBackground, because the cast to AnimationDrawable
         // relies on the drawable set here.
         common_progress_iv.setBackgroundResource(R.anim.loading_image);
         animationDrawable = (AnimationDrawable) common_progress_iv.getBackground();
         
         // A logged-in user whose sex is empty, or is the literal string "null", is asked to
         // complete the profile before publishing.
         if(Common.currUser!=null){
        	 if(  Common.currUser.getisLogin() ){
        	      if("null".equals(Common.currUser.getSex())||TextUtils.isEmpty(Common.currUser.getSex())){
        	    	  showAlterDialog();
        	      }
        	 }
         }
         
         
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private  void showAlterDialog(){
		// This local dialog shadows the field `dialog`. Outside touches cannot dismiss it, so the
		// user must pick: cancel closes this screen, and confirm opens ModifyNormalDataActivity
		// and then closes this screen. submit also calls this method for users in group 2.
		final Dialog dialog = new Dialog(PublishActivity.this,R.style.Theme_dialog);
		View contentView = View.inflate(PublishActivity.this, R.layout.dialog_alter, null);
		
		TextView title_tv    = (TextView) contentView.findViewById(R.id.dialog_title);
		TextView content_tv  = (TextView) contentView.findViewById(R.id.dialog_content);
		
		title_tv.setText("温馨提示");
		content_tv.setText("请先维护个人资料，才能发任务哦！");
		
		TextView dialog_queren = (TextView)  contentView.findViewById(R.id.dialog_queren);
		TextView dialog_quxiao = (TextView)  contentView.findViewById(R.id.dialog_quxiao);
		
		dialog_quxiao.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				finish();
				overridePendingTransition(R.anim.in_from_up, R.anim.out_to_down);
			}
		});
		
		dialog_queren.setOnClickListener(new OnClickListener() {
			
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent intent = new Intent(PublishActivity.this,ModifyNormalDataActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
				finish();
			}
		});
		
		
		dialog.setContentView(contentView);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.in_from_up, R.anim.out_to_down);
	}
	
	/**
	 * Dispatches on the view's tag, which must parse as an integer. Tag 1 previews the picture
	 * through the shared Common list and uses request 100 to learn whether it was removed. Tag 2
	 * opens the camera/gallery choice, tag 3 shows the contact-way dialog, and tags 4 to 6 set the
	 * contact label and close that dialog.
	 */
	public void clickTab(View view){
		
		int  index = Integer.valueOf(view.getTag().toString());
	
		if(index==1){
			Common.imageToSeeIshow = true;
			Common.imageToSeeList.clear();
			Common.imageToSeeList.add("file://"+path);
			Common.selectIndex = 0;
			
			Intent intent = new Intent(PublishActivity.this,ImageToSeeActivity.class);
			startActivityForResult(intent, 100);
			overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
		
		}else if( index==2){
			showImageDialog();
			
		}else if(index ==3){
			dialog.show(publish_ll, DialogAnimStyle.ANIM_GROW_FROM_BOTTOM, false,true);
		}else if(index==4 ||index==5||index==6){
			if(index==4){
				publish_tv_style.setText("手机号");
			}else if ( index == 5 )
			{
				publish_tv_style.setText("Q　 Q");
			}else if ( index == 6 )
			{
				publish_tv_style.setText("邮　箱");
			}
			
			dialog.dismiss();
		}
	}
	
	/**
	 * 选择图片的弹框(拍照、相册)
	 */
	private void showImageDialog(){
		final Dialog dialog = new Dialog(PublishActivity.this, R.style.Theme_dialog);
		View contentView = View.inflate(PublishActivity.this, R.layout.dialog_image, null);
		dialog.setContentView(contentView);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		
		//相机获取
		contentView.findViewById(R.id.dialog_image_tv_0).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The camera writes to a fixed file. Deleting any earlier copy first means that,
				// on return, the file's existence reflects this capture.
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				
				/** 如果存在这张图片，那么删除 */
				final File file = new File(ImageTool.ALBUM_PATH + "publish.jpg");
				if(file.exists())
					file.delete();
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
				startActivityForResult(intent, 20);
				
				dialog.dismiss();
			}
		});
		
		//相册获取
		contentView.findViewById(R.id.dialog_image_tv_1).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Gallery pick is wrapped in a chooser and returns under request code 10.
				Intent intent = new Intent(Intent.ACTION_PICK,
						android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				
				startActivityForResult(Intent
				.createChooser(intent, "选择图片"), 10);
				overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
				
				dialog.dismiss();
			}
		});
		
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Each request code marks one flow: 500 is city, 100 is image preview, 10 is gallery and
		// 20 is camera.
		if ( requestCode == 500 ){
			 if(data!=null) {
				 String cityName = data.getStringExtra("cityName");
				 if(!TextUtils.isEmpty( cityName) ){
					 publish_et_city.setText(cityName);
				 }
		     }    
		}else if(requestCode==100 ){
			// An empty shared list after the preview means the picture was removed there. path is
			// cleared and the add button comes back; otherwise path is kept.
			if(Common.imageToSeeList.size()<=0){
				publish_image.setVisibility(View.GONE);
				publish_addimage.setVisibility(View.VISIBLE);
				path = "";
			}else
			{
				publish_image.setVisibility(View.VISIBLE);
				publish_addimage.setVisibility(View.GONE);
			}
		}
		else if (requestCode == 10)
		{
			// Gallery result: resultCode is not checked, but null data is skipped. The picked URI
			// is resolved to a file path through the MediaStore DATA column. Any exception is
			// swallowed, which leaves the previous picture and path in place.
			if(data != null)
			{
				Uri uri = data.getData();
				ContentResolver  resolver = this.getContentResolver();

				try 
				{
					String[]  filePathColumn = { MediaStore.Images.Media.DATA };
					Cursor  cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
					cursor.moveToFirst();
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					String picturePath = cursor.getString(columnIndex);
				
					publish_image.setVisibility(View.VISIBLE);
					publish_addimage.setVisibility(View.GONE);
					imageLoader.displayImage("file://" + picturePath, publish_image, options);	
					path = picturePath;
					
				} catch (Exception e) 
				{
					
				}
			}
			
		}else if(requestCode==20){
			/** 拍照返回 */
			if(resultCode==RESULT_OK ){
		        try {
					/**
					 * 获取照片拍下来以后存放的路径
					 */
					final File myCaptureFile = new File(ImageTool.ALBUM_PATH + "publish.jpg");
					/** 旋转图片 */
					ImageTool.isXuanZhuan(myCaptureFile.getAbsolutePath());
					// The photo is used only if the camera actually wrote the file.
					if(myCaptureFile.exists()){
						path = myCaptureFile.getAbsolutePath();
					
						publish_image.setVisibility(View.VISIBLE);
						publish_addimage.setVisibility(View.GONE);
						
						// Clearing the disk cache keeps an older image at the same file path from
						// being shown.
						imageLoader.clearDiscCache();
						imageLoader.displayImage("file://" + myCaptureFile.getAbsolutePath(), publish_image, options);
					}
				}
				catch (Exception e) {
					
				}
		     
			}
		}
	}
	
	/**
	 * Only index 1 writes to the end-date field. The picker's month is zero-based, so it is
	 * shifted by one: month 2 and day 5 give "-03-05" after the year.
	 */
	public void showDatePicker(final int index) {

        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
                if ( index == 1 )
             	   publish_et_date.setText(pad(year) + "-" + pad(month + 1) + "-" + pad(day));
            }
        }, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));

        datePickerDialog.show(getFragmentManager(), "1");
    }
	
	
	/**
	 * Values 0 to 9 get a leading zero, so 3 becomes "03"; values of 10 or more are returned
	 * unchanged.
	 */
	private static String pad(int c) {
        if ( c >= 10 )
        {
			return String.valueOf(c);
		}
        else
        {
			return "0" + String.valueOf(c);
		}
    }
	
	public void clickLeft(View view){
		finish();
		overridePendingTransition(R.anim.in_from_up, R.anim.out_to_down);
	}
	
	/**
	 * Opens the server's help page in WebViewActivity, with the URL built from Common.HOST.
	 */
	public void clickRight(View view) {
		Intent it = new Intent(PublishActivity.this, WebViewActivity.class);
		it.putExtra("title", "帮助");
		it.putExtra("url", Common.HOST+"sysadmin/infodetail/Help");
		startActivity(it);
	}
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// The back key is consumed here, so it exits through clickLeft with the same slide-down
		// animation.
		if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK){
			clickLeft(null);
			return true;
		}
		else
			return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * 选择(传入选择id)品类
	 * @param postion
	 * @param ischeck
	 */
	public void checkBG(int postion,boolean ischeck ){
		if( postion ==0 ){
			if(ischeck){
				category_ivs.get(postion).setImageResource(R.drawable.category_1_1); //选择
			}else{
				category_ivs.get(postion).setImageResource(R.drawable.category_1_0);
			}
		}
		else if( postion ==1 ){
			if(ischeck){
				category_ivs.get(postion).setImageResource(R.drawable.category_2_1);
			}else{
				category_ivs.get(postion).setImageResource(R.drawable.category_2_0);
			}
		}
		else if( postion ==2 ){
			if(ischeck){
				category_ivs.get(postion).setImageResource(R.drawable.category_3_1);
			}else{
				category_ivs.get(postion).setImageResource(R.drawable.category_3_0);
			}
		}
		else if( postion ==3 ){
			if(ischeck){
				category_ivs.get(postion).setImageResource(R.drawable.category_4_1);
			}else{
				category_ivs.get(postion).setImageResource(R.drawable.category_4_0);
			}
		}
		else if( postion ==4 ){
			if(ischeck){
				category_ivs.get(postion).setImageResource(R.drawable.category_5_1);
			}else{
				category_ivs.get(postion).setImageResource(R.drawable.category_5_0);
			}
		}
		else if( postion ==5 ){
			if(ischeck){
				category_ivs.get(postion).setImageResource(R.drawable.category_6_1);
			}else{
				category_ivs.get(postion).setImageResource(R.drawable.category_6_0);
			}
		}
		else if( postion ==6 ){
			if(ischeck){
				category_ivs.get(postion).setImageResource(R.drawable.category_7_1);
			}else{
				category_ivs.get(postion).setImageResource(R.drawable.category_7_0);
			}
		}
		else if( postion ==7 ){
			if(ischeck){
				category_ivs.get(postion).setImageResource(R.drawable.category_8_1);
			}else{
				category_ivs.get(postion).setImageResource(R.drawable.category_8_0);
			}
		}
		if( ischeck ){	
			category_tvs.get(postion).setTextColor(getResources().getColor(R.color.common_green));
		}else{
			category_tvs.get(postion).setTextColor(getResources().getColor(R.color.dock_selector_background));
		}
	}
	
	/**
	 * Checks run in order: category, title, summary, price, end date, city. The first empty one
	 * shows a toast and nothing is sent. Only emptiness is checked, not format, and the picture is
	 * optional.
	 */
	public void submit(View view){
		
		/**
		 * 检查所有的有效性
		 */
		
		if(!category_bool[currIndex] ){
			 MyToast.show(PublishActivity.this, "请选择任务类型", Toast.LENGTH_SHORT);
		}else{
			
			String title = publish_title_et.getText().toString();
			if( TextUtils.isEmpty(title)){
				MyToast.show(PublishActivity.this, "请输入任务标题", Toast.LENGTH_SHORT);
			}
			else{
				String summary = publish_summary_et.getText().toString();
				if( TextUtils.isEmpty(summary)){
					MyToast.show(PublishActivity.this, "请输入具体需求", Toast.LENGTH_SHORT);
				}
				else
				{
					String money = publish_money_et.getText().toString();
					if(TextUtils.isEmpty(money))
					{
						MyToast.show(PublishActivity.this, "请输入您的出价", Toast.LENGTH_SHORT);
					}
					else
					{
						String endTime = publish_et_date.getText().toString();
						if(TextUtils.isEmpty(endTime))
						{
							MyToast.show(PublishActivity.this, "请输入结束时间", Toast.LENGTH_SHORT);
						}
						else
						{
							String city = publish_et_city.getText().toString();
							if(TextUtils.isEmpty(city))
							{
								MyToast.show(PublishActivity.this, "请输入所在城市", Toast.LENGTH_SHORT);
							}
							else
							{
								File file = null;
								if(TextUtils.isEmpty(path)){
									file = null;
								}else
								{
									file = new File(path);
								}
								
								// The category id sent is 1-based: tile index 0 becomes id 1.
								submitTask.setCategoryId(currIndex+1);
								submitTask.setCategoryName(category_tvs.get(currIndex).getText().toString());
								submitTask.setTitle(title);
								submitTask.setSummary(summary);
								submitTask.setMoney(money);
								submitTask.setPicture(file);
								submitTask.setEndDate(endTime);
								submitTask.setCity(city);
								
								// Only a logged-in user can submit. Users whose group id is 2 get
								// the profile prompt instead of a submission.
								if(Common.currUser !=null && Common.currUser.getisLogin() ){
									submitTask.setUserId(Common.currUser.getId());
									submitTask.setUserName(Common.currUser.getUser_name());
									
									if(Common.currUser.getGroup_id()==2){
										showAlterDialog();
									}else
									{
								             //提交任务
										new Submit().execute();
									}
								}else
								{
									MyToast.show(PublishActivity.this, "您还没有登录", Toast.LENGTH_SHORT);
								}

							}
						}
					}
				}
			}	
		}
	}
	
	/**
	 * Spinner adapter over the contact_way string array. getView reuses convertView when given one
	 * and sets the item's text.
	 */
	private class ListAdapter extends BaseAdapter implements SpinnerAdapter{
		
		/**
		 * Read when the adapter is constructed, through the enclosing activity's resources.
		 */
		private String[] allLists = getResources().getStringArray(R.array.contact_way);

		public ListAdapter() {}

		@Override
		public int getCount() {
			return allLists.length;
		}

		@Override
		public Object getItem(int position) {
			return allLists[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = View.inflate(PublishActivity.this, R.layout.spinner_item, null);
			}
			TextView list_tv = (TextView) convertView.findViewById(R.id.spinner_tv_item);
			list_tv.setText(allLists[position]);
			return convertView;
		}
		
	}
	
	
	/**
	 * Tapping the current tile toggles it. Tapping another tile unselects the current one and
	 * selects the new one, so at most one tile is ever selected. Example: currIndex is 0 and
	 * nothing is selected; tapping tile 3 selects it and sets currIndex to 3. Tapping tile 3 again
	 * unselects it while currIndex stays 3, so submit then asks for a type.
	 */
	private class MyCategoryClickListener implements OnClickListener {

		private int  position; 
		
		public MyCategoryClickListener(int position){
			this.position = position;
		}
		@Override
		public void onClick(View v) {
			if(currIndex==position){
				if( category_bool[position]){
					  checkBG(position, false);
					  category_bool[position]= false;
				}
				else
				{
					
					 checkBG(position, true);
					 category_bool[position]= true;
				}
			}else
			{
				checkBG(currIndex, false);
				category_bool[ currIndex ]= false;
				
				
				checkBG(position, true);
				category_bool[position]= true;
				currIndex = position;
			}
		}
	
	}

	/**
	 * msg starts as the generic failure text and is what onPostExecute shows. flag is cleared
	 * before the request when no network is available.
	 */
	private class Submit extends AsyncTask<Void, String, String>	{
		String  msg ="发布失败";
		boolean flag =true;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The network check runs on the UI thread before doInBackground, which reads flag to
			// decide whether to post at all.
			if( ! Utils.isOpenNetwork(PublishActivity.this) )
			{
				msg="当前网络不可用";
				flag = false;
			}
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在提交...");
			animationDrawable.start();		
		}
		
		@Override
		protected String doInBackground(Void... params) {
			
			// The result stays "n" unless the server answers with Status "y". With no network it
			// returns at once without a request.
			String results = "n";
			if( ! flag ) return results;
			
			HashMap<String, String > data =  new HashMap<String, String>();
		
			data.put("UserId",submitTask.getUserId()+"");
			data.put("UserName",submitTask.getUserName());
			data.put("CategoryId", submitTask.getCategoryId()+"");
			data.put("CategoryName",submitTask.getCategoryName());
			data.put("Title",submitTask.getTitle());
			data.put("Summary", submitTask.getSummary());
			data.put("Money",submitTask.getMoney());
			data.put("EndDate",submitTask.getEndDate());
			data.put("City",submitTask.getCity());
		
			try {
				String  content = "";
				// When a picture is set, the request is sent as a multipart upload under the field
				// name "Picture"; otherwise only the form fields are posted.
				if( submitTask.getPicture()==null )
					content = HttpTool.postHttp("API/Task/SubmitTask",data);
				else
					content = HttpTool.postHttp("API/Task/SubmitTask",data,submitTask.getPicture(),"Picture");
				
				
				// A response that is not JSON, or lacks Status, is caught and logged, and msg
				// keeps the failure text. A non-"y" status shows the server's Msg instead.
				JSONObject job = new JSONObject(content);
				String status = job.getString("Status");
				
				if("y".equals(status)){
					msg="提交成功,等待审核";
					results="y";
				}else{
					msg        =  job.getString("Msg");
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return results;
		}
		
		@Override
		protected void onPostExecute(String result){
			super.onPostExecute(result);
			animationDrawable.stop();
			common_progressbar.setVisibility(View.GONE);
			
			MyToast.show(PublishActivity.this, msg, Toast.LENGTH_SHORT);
			// On success the selected picture and the shared preview list are cleared, and result
			// code 500 is returned to the caller before the screen closes.
			if("y".equals(result)){
				path = null;  
				Common.imageToSeeList.clear();
				setResult(500);
				clickLeft(null);
			}
		}
	}
}
