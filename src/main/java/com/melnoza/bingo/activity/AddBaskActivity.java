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
 * 我要晒单
 */
public class AddBaskActivity extends Activity {
	private LinearLayout add_bask_ll,add_representative_works_dialog;
	private EditText add_bask_et, add_representative_works_et ,title_et;
	private ImageView clearType,common_progress_iv;
	private GridView mGridview;
	private MyAdapter myAdapter;
	private AnimationDrawable animationDrawable;
	private LinearLayout common_progressbar;
	private TextView dock_center_tv, dock_right_tv, common_progress_tv;
	private ImageView dock_left_iv;
	private MyDialogDefault dialog;
	private ListView add_representative_dialog_lv, add_bask_dialog_lv;
	private ArrayAdapter<String> adapter, adapter1;
	private View dialogView;
	private String[] objects, objects1;
	private int index = 0;
	private List<String> imageToSeeList = new ArrayList<String>();
	private File captureFile; // the camera's output for request 20
	/**
	 * Read from the intent extra "entity" and may be null; it is used only to mirror the new
	 * status after modifyStatus succeeds.
	 */
	private FindServiceEntity entity;
	/**
	 * Filled in server order by getCameristList; a photographer name's index in adapter1 is used
	 * as an index into this list, so both must keep the same order.
	 */
	private ArrayList<BaskShowCamerist> CameristEntities = new ArrayList<BaskShowCamerist>();
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;
	/**
	 * Created during activity construction on the main thread, so message 0 always refreshes the
	 * grid there: the first message attaches the adapter, later ones only notify it.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (myAdapter == null) {
					myAdapter = new MyAdapter();
					mGridview.setAdapter(myAdapter);
				} else {
					myAdapter.notifyDataSetChanged();
				}
				break;
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_bask);
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setVisibility(View.VISIBLE);
		dock_center_tv.setText("我要晒单");
		dock_right_tv = (TextView) findViewById(R.id.dock_right_tv);
		dock_right_tv.setVisibility(View.VISIBLE);
		dock_right_tv.setText("提交");
		entity = (FindServiceEntity) getIntent().getSerializableExtra("entity");
		clearType=(ImageView)findViewById(R.id.iv_typename_delete);
		mGridview = (GridView) findViewById(R.id.mGridview_add_representative);
		title_et = (EditText) findViewById(R.id.editText1);
		add_bask_ll = (LinearLayout) findViewById(R.id.add_bask_ll);
		add_representative_works_dialog = (LinearLayout) findViewById(R.id.add_representative_works_ll);
		dialogView = View.inflate(this,
				R.layout.add_representative_works_dialog, null);
		add_representative_dialog_lv = (ListView) dialogView
				.findViewById(R.id.add_representative_works_dialog_lV);
		add_bask_dialog_lv = (ListView) dialogView
				.findViewById(R.id.add_bask_show_dialog_lv);
		// The fixed category list; getText treats a tapped item as a category only if its text is
		// one of these, otherwise as a photographer name.
		objects = new String[]{"写真","婚纱","儿童","婚礼","外景","宠物","静物","其它"};
		adapter = new ArrayAdapter<String>(this,
				R.layout.add_representative_works_dialog_item1,
				R.id.add_representative_works_dialog_item_tv, objects);
		add_representative_works_et = (EditText) findViewById(R.id.add_representative_works_et);
		// TYPE_NULL keeps the soft keyboard away; this field and add_bask_et are filled only by
		// taps in the dialog lists.
		add_representative_works_et.setInputType(InputType.TYPE_NULL);
		add_representative_dialog_lv.setAdapter(adapter);
		add_bask_et = (EditText) findViewById(R.id.add_bask_et);
		add_bask_et.setInputType(InputType.TYPE_NULL);
		common_progressbar = (LinearLayout) findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) findViewById(R.id.common_progress_tv);
		// The loading animation is taken from the view background so that each task can start and
		// stop it.
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		animationDrawable = (AnimationDrawable) common_progress_iv
				.getBackground();
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.default_image_background)
				.showImageForEmptyUri(R.drawable.default_image_background)
				.showImageOnFail(R.drawable.default_image_background)
				.cacheInMemory(true).cacheOnDisc(true).build();
		// With no photos yet, this builds the adapter showing only the add tile.
		handler.sendEmptyMessage(0);
		// The cover index is reset to 0, so the first photo is the cover unless the preview screen
		// picks another.
		Common.index = 0;
		new getCameristList().execute();
	}
//点击提交按钮
	public void clickRight(View view) {
		String camerist = add_bask_et.getText().toString();
		if (TextUtils.isEmpty(camerist)) {
			MyToast.show(AddBaskActivity.this, "请选择合作的摄影师", Toast.LENGTH_SHORT);
			return;
		}else{
			String title = title_et.getText().toString();
			if (TextUtils.isEmpty(title)) {
				MyToast.show(AddBaskActivity.this, "请输入标题", Toast.LENGTH_SHORT);
				return;
			}else{
				String typename = add_representative_works_et.getText().toString();
				if (TextUtils.isEmpty(typename)) {
					MyToast.show(AddBaskActivity.this, "请选择作品集类型",Toast.LENGTH_SHORT);
					return;
				}else{

					if (imageToSeeList.isEmpty()) {
						MyToast.show(AddBaskActivity.this, "请选择照片", Toast.LENGTH_SHORT);
					}else{
						dock_right_tv.setClickable(false);
						new AddBaskTask().execute();
					}
				}
			}
		}
	}
//点击返回键退出
	public void clickLeft(View view) {
		finish();
		overridePendingTransition(R.anim.translate_out_back,R.anim.translate_in_back);
	}
	//标签栏前面的删除键
	ArrayList<String> typeName=new ArrayList<String>();
	public void clear(View view){
		typeName.clear();
		add_representative_works_et.setText("");
		clearType.setVisibility(View.GONE);
	}
//图片点击：查看已选图片或添加图片
	public void clickTab(View view) {
		Common.imageToSeeIshowFace = true;
		int tag = Integer.valueOf(view.getTag().toString());
		if (tag != 0) {
			Common.imageToSeeIshow = true;
			// The preview works on a copy in Common.imageToSeeList; the request 100 result copies
			// it back.
			Common.imageToSeeList.clear();
			for (int i = 0; i < imageToSeeList.size(); i++) {
				Common.imageToSeeList.add(imageToSeeList.get(i));
			}
			Common.selectIndex = tag - 1;
			Intent intent = new Intent(this, ImageToSeeActivity.class);
			startActivityForResult(intent, 100);
			overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
		} else {
			// At most nine photos: with 9 already chosen only the toast shows.
			if (imageToSeeList.size() < 9) {
				showImageDialog();
			} else {
				MyToast.show(AddBaskActivity.this, "最多只能上传9张图片",
						Toast.LENGTH_SHORT);
			}
		}
	}

	//关闭页面，隐藏键盘
	protected void onDestroy() {
		super.onDestroy();
		Common.imageToSeeIshowFace = false;
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);   
		// Hides any keyboard left open by the title field as the screen closes.
		imm.hideSoftInputFromWindow(title_et.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 
	}
//弹出标签的具体内容框
	public void showDialog(View view) {
		int tag = Integer.parseInt(view.getTag().toString());
		if (tag == 1) {
			add_representative_dialog_lv.setVisibility(View.GONE);
			add_bask_dialog_lv.setVisibility(View.VISIBLE);
		} else {
			add_bask_dialog_lv.setVisibility(View.GONE);
			add_representative_dialog_lv.setVisibility(View.VISIBLE);
		}
		dialog = new MyDialogDefault(this);
		dialog.setRootView(dialogView);
		dialog.show(view, MyDialogDefault.DialogAnimStyle.ANIM_GROW_FROM_BOTTOM, false, true);
	}
//标签类型的点击操作
	public void getText(View view) {
		TextView tv = (TextView) view
				.findViewById(R.id.add_representative_works_dialog_item_tv);
		boolean useModel = false;
		for (int i = 0; i < objects.length; i++) {
			if (tv.getText().toString().equals(objects[i])) {
				useModel = true;
				break;
			}
		}
		if (useModel) {
			if (typeName.contains(tv.getText())) {
				typeName.remove(tv.getText());
			}else{
				typeName.add(tv.getText().toString());
			}
			// The clear icon is shown only while at least one category is chosen.
			if (typeName.isEmpty()) {
				clearType.setVisibility(View.GONE);
			}else{
				clearType.setVisibility(View.VISIBLE);
			}
			// The list's toString gives "[写真, 婚纱]", and dropping the first and last characters
			// leaves "写真, 婚纱", the value sent as AttrSort; an empty list gives "[]" and then "".
			String str =typeName.toString();
			str=str.substring(1, str.length()-1);
			add_representative_works_et.setText(str);
			
		} else {
			// Only the name is kept; AddBaskTask maps it back to a photographer through
			// adapter1.getPosition.
			add_bask_et.setText(tv.getText().toString());
		}
	}
//点击自定义框，选择图库/立即拍照
	private void showImageDialog() {
		final Dialog dialog = new Dialog(this, R.style.Theme_dialog);
		View view = View.inflate(this, R.layout.dialog_image, null);
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		view.findViewById(R.id.dialog_image_tv_0).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						// The capture file is named after the time of the shot, so it never takes
						// the name of a photo still in the list. onActivityResult reads the same
						// file from captureFile. A stale file of that name is deleted first.
						File file = captureFile = new File(ImageTool.ALBUM_PATH
								+ System.currentTimeMillis() + ".jpg");
						if (file.exists())
							file.delete();
						intent.putExtra(MediaStore.EXTRA_OUTPUT,
								Uri.fromFile(file));
						startActivityForResult(intent, 20);
						dialog.dismiss();
					}
				});
		view.findViewById(R.id.dialog_image_tv_1).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(AddBaskActivity.this,
								ImageBucketChooseActivity.class);
						// Tells the picker how many slots remain: with 4 photos chosen it may
						// return at most 5.
						intent.putExtra("can_add_image_size", 9
								- imageToSeeList.size());
						overridePendingTransition(R.anim.translate_in,
								R.anim.translate_out);
						startActivityForResult(intent, 1000);
						dialog.dismiss();
					}
				});
	}
//添加照片以后
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1000 && resultCode == 500) {
			@SuppressWarnings("unchecked")
			List<ImageItem> incomingDataList = (List<ImageItem>) data
					.getSerializableExtra("image_list");
			for (int i = 0; i < incomingDataList.size(); i++) {
				String path = "file://" + incomingDataList.get(i).sourcePath;
				imageToSeeList.add(path);
			}
			handler.sendEmptyMessage(0);
		}
		// Resolves a content URI to a file path through the DATA column and appends it only if
		// that exact path is not yet in the list; any exception, such as a failed query, leaves
		// the list unchanged.
		if (10 == requestCode) {
			if (null != data) {
				Uri selectedImage = data.getData();
				try {
					String[] filePathColumn = { MediaStore.Images.Media.DATA };
					Cursor cursor = getContentResolver().query(selectedImage,
							filePathColumn, null, null, null);
					cursor.moveToFirst();
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					String picturePath = cursor.getString(columnIndex);
					String path = "file://" + picturePath;
					
					boolean same = false;
					for (int i = 0; i < imageToSeeList.size(); i++) {
						if (path.equals(imageToSeeList.get(i))) {
							same = true;
							break;
						}
					}
					if (!same) {
						imageToSeeList.add(path);
						handler.sendEmptyMessage(0);
					}else{
						MyToast.show(AddBaskActivity.this, "已经选择了该图片",Toast.LENGTH_SHORT);
					}
				} catch (Exception e) {
				}
			}
		} else if (requestCode == 100) {
			if (data != null) {
				if (data.getBooleanExtra("click", false)) {
					Common.index = Common.selectIndex;
				}
			}
			imageToSeeList.clear();
			for (int i = 0; i < Common.imageToSeeList.size(); i++) {
				imageToSeeList.add(Common.imageToSeeList.get(i));
			}
			handler.sendEmptyMessage(0);
		} else if (requestCode == 20 && resultCode == RESULT_OK) {
			// Cleared so that no older image cached under this path is shown.
			imageLoader.clearDiscCache();
			try {
				// Called on the captured file before it is added; if it throws, the photo is not
				// added.
				ImageTool.isXuanZhuan(captureFile.getAbsolutePath());
				imageToSeeList
						.add("file://" + captureFile.getAbsolutePath());
				// The path is already in the list at this point; only the grid refresh depends on
				// the file existing.
				if (captureFile.exists()) {
					handler.sendEmptyMessage(0);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Shows the photos followed by one add tile, so the count is always the photo count plus one.
	 */
	private class MyAdapter extends BaseAdapter {
		public int getCount() {
			return imageToSeeList.size() + 1;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Each row's root view is tagged 0 for the add tile and 1 for a photo; a recycled view of
		 * the wrong kind is replaced by a fresh inflation instead of being reused.
		 */
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				if (position == imageToSeeList.size()) {
					convertView = View.inflate(AddBaskActivity.this,
							R.layout.publish_message_item_add_01, null);
					convertView.setTag(0);
				} else {
					convertView = View.inflate(AddBaskActivity.this,
							R.layout.publish_message_item_01, null);
					convertView.setTag(1);
				}
			} else {
				int tag = Integer.valueOf(convertView.getTag().toString());
				if (position == imageToSeeList.size() && tag != 0) {
					convertView = View.inflate(AddBaskActivity.this,
							R.layout.publish_message_item_add_01, null);
					convertView.setTag(0);
				}
				if (position != imageToSeeList.size() && tag != 1) {
					convertView = View.inflate(AddBaskActivity.this,
							R.layout.publish_message_item_01, null);
					convertView.setTag(1);
				}
			}
			ImageView publish_message_image = (ImageView) convertView
					.findViewById(R.id.publish_message_image);
			// The square size is the screen width minus 30dp, divided by 4.2: on a 1080 px screen
			// at density 3 that is (1080 - 90) / 4.2 = 235 px.
			int width = (int) ((Utils.getScreenWidth(AddBaskActivity.this) - Utils
					.dip2px(AddBaskActivity.this, 30)) / 4.2f);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					width, width);
			publish_message_image.setLayoutParams(params);
			if (position != imageToSeeList.size()) {
				imageLoader.displayImage(
						imageToSeeList.get(position),
						publish_message_image, options);
				// This position+1 tag is what clickTab reads to find the photo.
				publish_message_image.setTag(position+1);
				faceTitle_img = (ImageView) convertView
						.findViewById(R.id.publish_message_image1);
				// Only the photo at Common.index shows the cover marker; the others keep their
				// space with INVISIBLE.
				if (Common.index == position) {
					faceTitle_img.setVisibility(View.VISIBLE);
				} else {
					faceTitle_img.setVisibility(View.INVISIBLE);
				}

			}
			return convertView;
		}

		/**
		 * Reassigned on each getView call and read only within it.
		 */
		private ImageView faceTitle_img;
	}
	
//获取摄影师list
	private class getCameristList extends AsyncTask<String, String, String> {
		String msg;
		boolean flag = true;

		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(AddBaskActivity.this)) {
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
			// Common.currUser must be set before this screen opens.
			map.put("UserId", Common.currUser.getId() + "");
			try {
				String json = HttpTool
						.postHttp("API/MyOrderShow/GetPhotographerList", map);
				JSONObject ob = new JSONObject(json);
				String status = ob.getString("Status");
				msg = ob.getString("Msg");
				// Only Status "y" counts as success; the items of Data are parsed into
				// CameristEntities in order.
				if ("y".equals(status)) {
					JSONArray array = ob.getJSONArray("Data");
					for (int i = 0; i < array.length(); i++) {
						CameristEntities.add(BaskShowCamerist
								.getInstance(array.getJSONObject(i)));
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
			// The progress bar is hidden only if the animation is still running.
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if ("y".equals(result)) {
				// Names are copied in list order so that a name's adapter position equals its
				// index in CameristEntities.
				objects1 = new String[CameristEntities.size()];
				for (int i = 0; i < CameristEntities.size(); i++) {
					objects1[i] = CameristEntities.get(i).getUser_name();
				}
				adapter1 = new ArrayAdapter<String>(AddBaskActivity.this,
						R.layout.add_representative_works_dialog_item,
						R.id.add_representative_works_dialog_item_tv, objects1);
				add_bask_dialog_lv.setAdapter(adapter1);
			} else {
				MyToast.show(AddBaskActivity.this, "您还没有合作的摄影师",
						Toast.LENGTH_SHORT);
				clickLeft(null);
			}
		}
	}
//晒单操作
	private class AddBaskTask extends AsyncTask<String, String, String> {
		String msg;
		boolean flag = true;

		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(AddBaskActivity.this)) {
				msg = "当前网络不可用";
				flag = false;
			}
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("发布中...");
			animationDrawable.start();
		}
		
		@Override
		protected String doInBackground(String... params) {
			if (!flag) {
				return "n";
			}
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("UserId", Common.currUser.getId() + "");
			// getPosition finds the first entry equal to the chosen name, so if two photographers
			// share a name the first one is used.
			map.put("PersonId", CameristEntities.get(adapter1.getPosition(add_bask_et.getText().toString())).getUserId()+ "");
			map.put("TaskId", CameristEntities.get(adapter1.getPosition(add_bask_et.getText().toString())).getTaskId()+ "");
			map.put("CaseType", "1");
			// The cover photo's index in imageToSeeList.
			map.put("selectId", Common.index + "");
			map.put("Title", title_et.getText().toString());
			map.put("AttrSort", add_representative_works_et.getText()
					.toString());
			try {
				ArrayList<File> images = new ArrayList<File>();
				for (int i = 0; i < imageToSeeList.size(); i++) {
					File file = new File(imageToSeeList.get(i).substring(7));
					images.add(file);
				}
				// Every photo is sent under the field name "images" together with the form fields
				// above.
				String json = HttpTool.postHttp("API/MyOrderShow/ShowOrder",
						map, images, "images");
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
			if ("y".equals(result)) {
				MyToast.show(AddBaskActivity.this, "晒单成功",Toast.LENGTH_SHORT);
				//更改状态: of the order chosen above, since entity is null when MyBaskShowActivity opens this screen
				BaskShowCamerist camerist = CameristEntities.get(adapter1.getPosition(add_bask_et.getText().toString()));
				// Arguments are task id, photographer id and the status "6"; the screen then
				// closes while this request still runs.
				new modifyStatus().execute(camerist.getTaskId()+"",camerist.getUserId()+"","6");
				clickLeft(null);
			} else {
				MyToast.show(AddBaskActivity.this, msg, Toast.LENGTH_SHORT);
			}
			// Runs on success or failure, which undoes the lock set in clickRight.
			dock_right_tv.setClickable(true);
		}
	}
	
	/**
	 * Posts a status change for a task: params[0] is the task id, params[1] the photographer id
	 * and params[2] the new status.
	 */
	private class modifyStatus extends AsyncTask<String, String, String> {
		private String status;
		String msg = "加载失败";
		boolean flag = true;

		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(AddBaskActivity.this)) {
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
			// Kept in the field so that onPostExecute can copy it into entity.
			status = params[2];
			map.put("TaskId", params[0]);
			map.put("PhotographerId", params[1]);
			map.put("Status", status);
			try {
				String json = HttpTool.postHttp("API/Task/SetOrderStatus", map);
				LogUtil.i("hezuo", json);
				JSONObject ob = new JSONObject(json);
				// This local holds the server's reply status, not the requested one kept in the
				// field.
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
			if ("y".equals(result)) {
				// Only the local entity, if one was passed, is updated, and only after the server returns "y".
				if (entity != null) entity.setStatus(status);
			} else {
				// msg defaults to the load failure text and is replaced by the server message when
				// one arrives.
				MyToast.show(AddBaskActivity.this, msg, Toast.LENGTH_SHORT);
			}
		}
	}
}
