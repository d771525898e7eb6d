package com.melnoza.bingo.activity;

import android.app.Activity;
import android.app.Dialog;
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
import com.melnoza.bingo.entity.FindServiceEntity;
import com.melnoza.bingo.entity.SubmitTaskEntity;
import com.melnoza.bingo.ui.MyDialogDefault;
import com.melnoza.bingo.util.HttpTool;
import com.melnoza.bingo.util.ImageTool;
import com.melnoza.bingo.util.MyToast;
import com.melnoza.bingo.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import mirko.android.datetimepicker.date.DatePickerDialog;

import org.json.JSONObject;

public class ModifyTaskDetailActivity extends Activity {

	private ImageView dock_left_iv;
	private TextView dock_center_tv;
	
	private EditText publish_title_et;
	private EditText publish_summary_et;
	private EditText publish_money_et;
	private EditText publish_phone_et;
	private TextView publish_tv_style;
	private EditText publish_et_date;
	/**
	 * Read once when the activity is built and never moved, so the date picker opens on this
	 * moment rather than on the task's stored end date.
	 */
	private final Calendar mCalendar = Calendar.getInstance();
	private int hourOfDay = mCalendar.get(Calendar.HOUR_OF_DAY);
	private int minute = mCalendar.get(Calendar.MINUTE);
	private int day = mCalendar.get(Calendar.DAY_OF_MONTH);
	private int month = mCalendar.get(Calendar.MONTH);
	private int year = mCalendar.get(Calendar.YEAR);
	private EditText publish_et_city;
	private ImageView publish_image;
	private ImageView publish_addimage;
	private LinearLayout publish_ll;
	private MyDialogDefault dialog;
	private View dialogView;
	
	private String path;
	
	/**
	 * Built in onCreate and passed to every displayImage call, so loading, empty and failed images
	 * all show the same default background.
	 */
	DisplayImageOptions options;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// City picker result: only a non-empty cityName replaces the text, so backing out of the
		// picker (null data) keeps the task's current city.
		if(requestCode == 500) {// 城市
			if (data != null) {
				String cityName = data.getStringExtra("cityName");
				if (!TextUtils.isEmpty(cityName)) {
					publish_et_city.setText(cityName);
				}
			}
		}else if(requestCode == 100) {
			// Back from the preview: the resultCode is ignored, and an emptied shared list means
			// the picture was removed, so path becomes empty and the Submit task takes its
			// no-picture branch.
			if(Common.imageToSeeList.size() <= 0) {
				publish_image.setVisibility(View.GONE);
				publish_addimage.setVisibility(View.VISIBLE);
				path = "";
			}else {
				publish_image.setVisibility(View.VISIBLE);
				publish_addimage.setVisibility(View.GONE);
			}
		}else if (10 == requestCode) {
			if (data != null) {
				Uri uri = data.getData();
				try {
					// Turns the gallery content Uri into a file path through the MediaStore DATA
					// column; a null cursor, missing column or other failure is swallowed by the
					// catch and leaves the previous picture and path as they were.
					String[] filePathColumn = { MediaStore.Images.Media.DATA };
					Cursor cursor = getContentResolver().query(uri,
							filePathColumn, null, null, null);
					cursor.moveToFirst();
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					String picturePath = cursor.getString(columnIndex);
					publish_image.setVisibility(View.VISIBLE);
					publish_addimage.setVisibility(View.GONE);
					imageLoader.displayImage("file://" + picturePath, publish_image, options);
					path = "file://" + picturePath;
				} catch (Exception e) {

				}
			}
		} else if (requestCode == 20) {
			// Only RESULT_OK and the file's presence are checked; because the capture file is
			// deleted before the camera starts, a file found here belongs to this capture.
			if (resultCode == RESULT_OK) {
				try {
					File myCaptureFile = new File(ImageTool.ALBUM_PATH + "publish.jpg");
					if (myCaptureFile.exists()) {
						path = "file://" + myCaptureFile.getAbsolutePath();
						publish_image.setVisibility(View.VISIBLE);
						publish_addimage.setVisibility(View.GONE);
						imageLoader.displayImage("file://" + myCaptureFile.getAbsolutePath(), publish_image, options);
					}
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * The task being edited; its ID and picture are read again at submit time, so it must stay
	 * non-null for the activity's whole life.
	 */
	private FindServiceEntity findServiceEntity;
	
	private LinearLayout common_progressbar;
	private ImageView common_progress_iv;
	private TextView common_progress_tv;
	private AnimationDrawable animationDrawable;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publish);
		
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setVisibility(View.VISIBLE);
		dock_center_tv.setText("修改任务");
		
		// The "findServiceEntity" extra is required: every later line in onCreate dereferences it
		// without a null check.
		findServiceEntity = (FindServiceEntity) getIntent().getSerializableExtra("findServiceEntity");
		
		publish_title_et = (EditText) findViewById(R.id.et_publish_title);
		publish_summary_et = (EditText) findViewById(R.id.et_publish_summary);
		publish_money_et = (EditText) findViewById(R.id.et_publish_money);
		publish_phone_et = (EditText) findViewById(R.id.et_publish_phone);

		publish_title_et.setText(findServiceEntity.getTitle());
		publish_summary_et.setText(findServiceEntity.getSummary());
		publish_money_et.setText(findServiceEntity.getMoney());
		
		publish_et_date = (EditText) findViewById(R.id.publish_et_date);
		// TYPE_NULL keeps the soft keyboard from opening, so the date can only change through the
		// picker opened on click; the city field below works the same way.
		publish_et_date.setInputType(InputType.TYPE_NULL);
		publish_et_date.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showDatePicker(1);
			}
		});
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// Shown as yyyy-MM-dd, the same shape the date picker writes, so the server gets one date
		// format whether or not the user changes it.
		publish_et_date.setText(sdf.format(findServiceEntity.getEndDate()));
		
		options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.default_image_background)
		.showImageForEmptyUri(R.drawable.default_image_background)
		.showImageOnFail(R.drawable.default_image_background)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.build();
		
		publish_et_city = (EditText) findViewById(R.id.publish_et_city);
		publish_tv_style = (TextView) findViewById(R.id.publish_tv_style);
		
		publish_et_city.setInputType(InputType.TYPE_NULL);
		publish_et_city.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ModifyTaskDetailActivity.this, CityActivity.class);
				ModifyTaskDetailActivity.this.startActivityForResult(intent,500);
				overridePendingTransition(R.anim.translate_in,R.anim.translate_out);
			}
		});
		
		publish_et_city.setText(findServiceEntity.getCity());
		
		publish_image = (ImageView) findViewById(R.id.publish_image);
		publish_addimage = (ImageView) findViewById(R.id.publish_addimage);
		publish_ll = (LinearLayout) findViewById(R.id.publish_ll);
		
		// The literal text "null" counts as no picture as well as an empty value. When there is a
		// picture, path is set to exactly Common.HOST plus the picture, the string the Submit task
		// compares against to skip re-uploading it.
		if(TextUtils.isEmpty(findServiceEntity.getPicture()) || findServiceEntity.getPicture().equals("null")) {
			publish_image.setVisibility(View.GONE);
		}else {
			publish_addimage.setVisibility(View.GONE);
			publish_image.setVisibility(View.VISIBLE);
			imageLoader.displayImage(Common.HOST+findServiceEntity.getPicture(), publish_image, options);
			path = Common.HOST+findServiceEntity.getPicture();
		}
		
		// Contact-way dialog: clickTab tag 3 shows it anchored on publish_ll, and tags 4 to 6
		// close it.
		dialog = new MyDialogDefault(this);
		dialogView = View.inflate(this, R.layout.publish_dialog, null);
		dialog.setRootView(dialogView); 
		
		// Tiles are stored at indexes 0 to 7 in layout order; checkBG, category_bool and
		// MyCategoryClickListener positions all index into these lists.
		category_ivs.add((ImageView) findViewById(R.id.category_iv_1));
		category_ivs.add((ImageView) findViewById(R.id.category_iv_2));
		category_ivs.add((ImageView) findViewById(R.id.category_iv_3));
		category_ivs.add((ImageView) findViewById(R.id.category_iv_4));
		category_ivs.add((ImageView) findViewById(R.id.category_iv_5));
		category_ivs.add((ImageView) findViewById(R.id.category_iv_6));
		category_ivs.add((ImageView) findViewById(R.id.category_iv_7));
		category_ivs.add((ImageView) findViewById(R.id.category_iv_8));
		
		category_tvs.add((TextView) findViewById(R.id.category_tv_1));
		category_tvs.add((TextView) findViewById(R.id.category_tv_2));
		category_tvs.add((TextView) findViewById(R.id.category_tv_3));
		category_tvs.add((TextView) findViewById(R.id.category_tv_4));
		category_tvs.add((TextView) findViewById(R.id.category_tv_5));
		category_tvs.add((TextView) findViewById(R.id.category_tv_6));
		category_tvs.add((TextView) findViewById(R.id.category_tv_7));
		category_tvs.add((TextView) findViewById(R.id.category_tv_8));
		
		// Server category ids are 1-based and tile indexes 0-based, so a stored id of 3 selects
		// tile index 2. An id outside 1 to 8 makes the list and array access throw.
		currIndex = findServiceEntity.getCategoryId()-1;
		checkBG(currIndex, true);
		category_bool[currIndex] = true;
		
		findViewById(R.id.category_ll_1).setOnClickListener(new MyCategoryClickListener(0));   
		findViewById(R.id.category_ll_2).setOnClickListener(new MyCategoryClickListener(1));  
		findViewById(R.id.category_ll_3).setOnClickListener(new MyCategoryClickListener(2));
		findViewById(R.id.category_ll_4).setOnClickListener(new MyCategoryClickListener(3));  
		findViewById(R.id.category_ll_5).setOnClickListener(new MyCategoryClickListener(4));  
		findViewById(R.id.category_ll_6).setOnClickListener(new MyCategoryClickListener(5));   
		findViewById(R.id.category_ll_7).setOnClickListener(new MyCategoryClickListener(6));   
		findViewById(R.id.category_ll_8).setOnClickListener(new MyCategoryClickListener(7));  
		
		common_progressbar = (LinearLayout) findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) findViewById(R.id.common_progress_tv);
		
		// The loading animation is taken from the view's background after setting it; the Submit
		// task starts and stops it around the upload.
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		animationDrawable = (AnimationDrawable) common_progress_iv.getBackground();
	}
	
	/**
	 * Dispatches on the clicked view's tag, which must hold an integer string or valueOf throws.
	 * For tag 1 the shared Common list is reset to hold only the current path, so the preview
	 * shows that single picture starting at index 0.
	 */
	public void clickTab(View view) {
		int id = Integer.valueOf(view.getTag().toString());
		if (id == 1) {
			Common.imageToSeeIshow = true;
			Common.imageToSeeList.clear();
			Common.imageToSeeList.add(path);
			Common.selectIndex = 0;
			Intent intent = new Intent(this, ImageToSeeActivity.class);
			startActivityForResult(intent, 100);
			overridePendingTransition(R.anim.translate_in,R.anim.translate_out);
		} else if (id == 2) {
			showImageDialog();
		} else if (id == 3) {
			dialog.show(publish_ll, MyDialogDefault.DialogAnimStyle.ANIM_GROW_FROM_BOTTOM , false, true);
		}else if (id == 4 || id == 5 || id == 6) {
			if(id == 4) {
				publish_tv_style.setText("手机号");
			}else if(id == 5) {
				publish_tv_style.setText("Q　Q");
			}else if(id == 6) {
				publish_tv_style.setText("邮　箱");
			}
			dialog.dismiss();
		}
	}
	
	private void showImageDialog() {
		// A local dialog that hides the contact-way field of the same name; it offers two sources,
		// camera and gallery.
		final Dialog dialog = new Dialog(ModifyTaskDetailActivity.this,R.style.Theme_dialog);
		final View view = View.inflate(ModifyTaskDetailActivity.this, R.layout.dialog_image, null);
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		
		view.findViewById(R.id.dialog_image_tv_0).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// Deleting any earlier capture first lets onActivityResult use the file's presence
				// as proof that this capture succeeded.
				File file = new File(ImageTool.ALBUM_PATH + "publish.jpg");
				if (file.exists()) {file.delete();}
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
				startActivityForResult(intent, 20);
				dialog.dismiss();
			}
		});
		
		view.findViewById(R.id.dialog_image_tv_1).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				// The picked image comes back under request code 10 with a content Uri in the
				// result data.
				startActivityForResult(Intent.createChooser(intent, "选择图片"), 10);
				overridePendingTransition(R.anim.translate_in,R.anim.translate_out);
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * index picks the field that receives the chosen date; only 1, the end-date field, is handled.
	 * The picker's month is zero-based, so month 4 and day 7 are written as "-05-07" after the
	 * year.
	 */
	public void showDatePicker(final int index) {
		DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
				new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(
							DatePickerDialog datePickerDialog, int year,
							int month, int day) {
						if (index == 1) {
							publish_et_date.setText(new StringBuilder()
							.append(pad(year)).append("-")
							.append(pad(month + 1)).append("-")
							.append(pad(day)));
						}
					}
				}, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH),
				mCalendar.get(Calendar.DAY_OF_MONTH));
		datePickerDialog.show(getFragmentManager(), "1");
	}
	
	/**
	 * Adds a leading zero to single-digit values so dates keep a fixed width: 7 becomes "07",
	 * while 12 stays "12".
	 */
	private static String pad(int c) {
		if (c >= 10)
			return String.valueOf(c);
		else
			return "0" + String.valueOf(c);
	}
	
	/**
	 * Closes with the slide-down transition; the back key and a successful submit also leave
	 * through here.
	 */
	public void clickLeft(View view) {
		finish();
		overridePendingTransition(R.anim.in_from_up, R.anim.out_to_down);
	}
	
	public void clickRight(View view) {
		// Opens the help page served under Common.HOST in the in-app web view.
		Intent intent = new Intent(this, WebViewActivity.class);
		intent.putExtra("title", "帮助");
		intent.putExtra("url", Common.HOST + "sysadmin/infodetail/Help");
		startActivity(intent);
	}

	/**
	 * A back press is handled by clickLeft so it uses the same exit animation; returning true
	 * stops the default handling from also finishing the activity.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& KeyEvent.KEYCODE_BACK == keyCode) {
			clickLeft(null);
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	/**
	 * One listener per tile, bound to its fixed index 0 to 7.
	 */
	private class MyCategoryClickListener implements OnClickListener{
		
		private int position;
		public MyCategoryClickListener(int position){
			this.position = position;
		}

		public void onClick(View v) {
			// Keeps at most one tile selected. With tile 2 selected, tapping tile 5 clears 2,
			// selects 5 and sets currIndex to 5; tapping 5 again deselects it while currIndex
			// stays 5, so submit then refuses with a toast.
			if(currIndex == position) {
				if(category_bool[position]) {
					checkBG(position,false);
					category_bool[position] = false;
				}else {
					checkBG(position,true);
					category_bool[position] = true;
				}
			}else {
				checkBG(currIndex,false);
				category_bool[currIndex] = false;
				checkBG(position,true);
				category_bool[position] = true;
				currIndex = position;
			}
		}
	}
	
	/**
	 * Swaps the tile icon between its *_1 (checked) and *_0 drawables and colours the label green
	 * or the dock background colour. A position outside 0 to 7 skips the icon branch, but the
	 * label lookup then throws.
	 */
	public void checkBG(int postion,boolean ischeck) {
		if(postion == 0) {
			if(ischeck) {category_ivs.get(postion).setImageResource(R.drawable.category_1_1);}else {category_ivs.get(postion).setImageResource(R.drawable.category_1_0);}
		}else if(postion == 1) {
			if(ischeck) {category_ivs.get(postion).setImageResource(R.drawable.category_2_1);}else {category_ivs.get(postion).setImageResource(R.drawable.category_2_0);}
		}else if(postion == 2) {
			if(ischeck) {category_ivs.get(postion).setImageResource(R.drawable.category_3_1);}else {category_ivs.get(postion).setImageResource(R.drawable.category_3_0);}
		}else if(postion == 3) {
			if(ischeck) {category_ivs.get(postion).setImageResource(R.drawable.category_4_1);}else {category_ivs.get(postion).setImageResource(R.drawable.category_4_0);}
		}else if(postion == 4) {
			if(ischeck) {category_ivs.get(postion).setImageResource(R.drawable.category_5_1);}else {category_ivs.get(postion).setImageResource(R.drawable.category_5_0);}
		}else if(postion == 5) {
			if(ischeck) {category_ivs.get(postion).setImageResource(R.drawable.category_6_1);}else {category_ivs.get(postion).setImageResource(R.drawable.category_6_0);}
		}else if(postion == 6) {
			if(ischeck) {category_ivs.get(postion).setImageResource(R.drawable.category_7_1);}else {category_ivs.get(postion).setImageResource(R.drawable.category_7_0);}
		}else if(postion == 7) {
			if(ischeck) {category_ivs.get(postion).setImageResource(R.drawable.category_8_1);}else {category_ivs.get(postion).setImageResource(R.drawable.category_8_0);}
		}
      if(ischeck) {
    	  category_tvs.get(postion).setTextColor(getResources().getColor(R.color.common_green));
       }else {
    	   category_tvs.get(postion).setTextColor(getResources().getColor(R.color.dock_selector_background));
       }
	}
	
	/**
	 * One entity reused across attempts; submit overwrites each field it sets before the Submit
	 * task reads them.
	 */
	private SubmitTaskEntity submitTask = new SubmitTaskEntity();
	public void submit(View view){
		// Checks run in order (category, title, summary, price, end date, city), and the first
		// failure shows a toast and stops.
		if(!category_bool[currIndex]) {
			MyToast.show(this,"请选择任务类型",Toast.LENGTH_SHORT);
			return;
		}
		
		String taskTitle = publish_title_et.getText().toString();
		if(TextUtils.isEmpty(taskTitle)) {
			MyToast.show(this,"请输入任务标题",Toast.LENGTH_SHORT);
			return;
		}
		
		String taskSummary = publish_summary_et.getText().toString();
		if(TextUtils.isEmpty(taskSummary)) {
			MyToast.show(this,"请输入具体需求",Toast.LENGTH_SHORT);
			return;
		}
		
		String money = publish_money_et.getText().toString();
		if(TextUtils.isEmpty(money)) {
			MyToast.show(this,"请输入您的出价",Toast.LENGTH_SHORT);
			return;
		}
		
		String endTime = publish_et_date.getText().toString();
		if(TextUtils.isEmpty(endTime)) {
			MyToast.show(this,"请输入结束时间",Toast.LENGTH_SHORT);
			return;
		}
		
		String city = publish_et_city.getText().toString();
		if(TextUtils.isEmpty(city)) {
			MyToast.show(this,"请输入当前城市",Toast.LENGTH_SHORT);
			return;
		}
		
		File file = null;
		if(!TextUtils.isEmpty(path)) {
			file = new File(path.substring(7));
		}
		
		submitTask.setID(findServiceEntity.getID()); // 更新id
		submitTask.setUserId(Common.currUser.getId());
		submitTask.setUserName(Common.currUser.getUser_name());
		// Turns the 0-based tile index back into the 1-based category id read in onCreate.
		submitTask.setCategoryId(currIndex+1);
		submitTask.setCategoryName(category_tvs.get(currIndex).getText().toString());
		submitTask.setTitle(taskTitle);
		submitTask.setSummary(taskSummary);
		submitTask.setMoney(money);
		submitTask.setPicture(file);
		submitTask.setEndDate(endTime);
		submitTask.setCity(city);
		
		// The upload starts only for a logged-in user; otherwise a toast is shown and the filled
		// entity is left unused.
		if(Common.currUser!= null && Common.currUser.getisLogin()) {
			new Submit().execute();
		}else {
			MyToast.show(this, "您还没有登录", Toast.LENGTH_SHORT);
		}
	}
	
	/**
	 * msg is the text shown when the task ends. It starts as the failure text and is replaced only
	 * by the success text, the server's Msg, or the no-network text. The boolean flag is cleared
	 * in onPreExecute when there is no network.
	 */
	private class Submit extends AsyncTask<Void, String, String> {
		
		String msg = "修改失败";
		boolean flag = true;
		
		protected void onPreExecute() {
			super.onPreExecute();
			if(!Utils.isOpenNetwork(ModifyTaskDetailActivity.this)){
				msg="当前网络不可用";
				flag = false;
			}
			// The progress overlay is shown even without a network, so onPostExecute can hide it
			// the same way on every path.
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在提交...");
			animationDrawable.start();
		}

		@Override
		protected String doInBackground(Void... params) {

			// This local String hides the boolean field, so this.flag below reads the network
			// check while the local holds the "y"/"n" that is returned.
			String flag = "y";
			if(!this.flag){
				return "n";
			}else{
						// Every form field is sent as a string; numeric ids are turned into text
						// by appending "".
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("ID", submitTask.getID()+ "");
						map.put("UserId", submitTask.getUserId() + "");
						map.put("UserName", submitTask.getUserName());
						map.put("CategoryId", submitTask.getCategoryId() + "");
						map.put("CategoryName", submitTask.getCategoryName());
						map.put("Title", submitTask.getTitle());
						map.put("Summary", submitTask.getSummary());
						map.put("Money", submitTask.getMoney());
						map.put("EndDate", submitTask.getEndDate());
						map.put("City",submitTask.getCity());
						
						try {
							String result = null;
							// An empty path (no picture, or one removed in the preview) adds DP
							// set to "1" and sends no file.
							if(TextUtils.isEmpty(path)) {
								map.put("DP", "1");
								result = HttpTool.postHttp("API/Task/SubmitTask",map);
							}else {
								// the unchanged server picture is not uploaded again
								if(path.equals((Common.HOST+findServiceEntity.getPicture()))) {
									result = HttpTool.postHttp("API/Task/SubmitTask",map);
								}else {
									result = HttpTool.postHttp("API/Task/SubmitTask", map,submitTask.getPicture(), "Picture");
								}
							}
							// The reply must be JSON with a Status field: "y" means success, and
							// anything else shows the server's Msg. A parse or network exception
							// returns "n" and leaves msg at the default failure text.
							JSONObject ob = new JSONObject(result);
							String status = ob.getString("Status");
							if("y".equals(status)) {
								msg = "提交成功";
							}else {
								msg = ob.getString("Msg");
								flag = "n";
							}
						} catch (Exception e) {
							e.printStackTrace();
							flag = "n";
						}
			}

			return flag;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Runs on the UI thread: stops the animation, hides the overlay and shows msg on
			// success and on failure alike.
			animationDrawable.stop();
			common_progressbar.setVisibility(View.GONE);
			
			MyToast.show(ModifyTaskDetailActivity.this,msg,Toast.LENGTH_SHORT);
			// On success the picture path and the shared preview list are cleared so no stale
			// image carries over, then result code 500 goes back to the caller and the screen
			// closes.
			if("y".equals(result)) {
				path = null;
				Common.imageToSeeList.clear();
				Intent intent = new Intent();
				setResult(500, intent);
				clickLeft(null);
            }
		}
	}
	
	/**
	 * Filled in onCreate: category_bool holds one selected flag per tile, and currIndex is the
	 * last tile tapped, or the stored category at start.
	 */
	private List<TextView> category_tvs = new ArrayList<TextView>();
	private List<ImageView> category_ivs = new ArrayList<ImageView>();
	
	private boolean[] category_bool = new boolean[8];
	private int currIndex=0;
	
	/**
	 * Spinner adapter over the R.array.contact_way strings; each item's id is its position.
	 */
	private class ListAdapter extends BaseAdapter implements SpinnerAdapter
	{
		private String[] allLists=null;

		public ListAdapter() {
			allLists = getResources().getStringArray(R.array.contact_way);
		}
		
		public int getCount()
		{
			return allLists.length;
		}

		public Object getItem(int position)
		{
			return allLists[position];
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A new row is inflated only when there is no recycled view to reuse; the text is set
			// each time so a reused row shows the right entry.
			if (null == convertView) {
				convertView = View.inflate(ModifyTaskDetailActivity.this, R.layout.spinner_item, null);
			}
			
			TextView tv = (TextView) convertView.findViewById(R.id.spinner_tv_item);
			tv.setText(allLists[position]);
			return convertView;
		}
	}

}
