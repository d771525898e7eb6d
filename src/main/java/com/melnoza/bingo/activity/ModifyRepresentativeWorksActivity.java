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
import android.view.View.OnClickListener;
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
import com.melnoza.bingo.entity.CollectionEntity;
import com.melnoza.bingo.entity.PhoneEntity;
import com.melnoza.bingo.ui.MyDialogDefault;
import com.melnoza.bingo.util.HttpTool;
import com.melnoza.bingo.util.ImageTool;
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

import org.json.JSONObject;

public class ModifyRepresentativeWorksActivity extends Activity {
	private ImageView dock_left_iv;
	private TextView dock_center_tv;
	private TextView dock_right_tv;
	private GridView mGridview;
	private MyAdapter myAdapter;
	private LinearLayout common_progressbar;
	private AnimationDrawable animationDrawable;
	private ImageView common_progress_iv;
	private TextView common_progress_tv;
	private EditText title_et, attrSort_et, money,add_representative_works_et;
	private LinearLayout add_representative_works_dialog;
	private View dialogView;
	private MyDialogDefault dialog;
	private ListView add_representative_dialog_lv;
	private String[] objects;
	private ImageView clearType;
	/**
	 * Display URIs in grid order: cell i shows entry i, and the cell after the last entry is the
	 * add button. Common.index is a position in this list.
	 */
	private List<String> imageToSeeList = new ArrayList<String>();
	private File captureFile; // the camera's output for request 20
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;
	private CollectionEntity entity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_representative_works);
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_left_iv.setImageResource(R.drawable.back);

		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setVisibility(View.VISIBLE);
		dock_center_tv.setText("修改作品集");

		dock_right_tv = (TextView) findViewById(R.id.dock_right_tv);
		dock_right_tv.setVisibility(View.VISIBLE);
		dock_right_tv.setText("提交");
		
		// The screen needs this extra; without it the setText calls below throw.
		entity = (CollectionEntity) getIntent().getSerializableExtra("collectionEntity");
		clearType = (ImageView) findViewById(R.id.iv_typename_delete);
		mGridview = (GridView) findViewById(R.id.mGridview_add_representative);
		
		title_et=(EditText)findViewById(R.id.editText1);
		title_et.setText(entity.getTitle());
		attrSort_et=(EditText) findViewById(R.id.add_representative_works_et);
		attrSort_et.setText(entity.getAttrSort());
		money=(EditText) findViewById(R.id.money);
		money.setText(entity.getWorth());
		
		// Kept so that, at submit time, each server URI still in imageToSeeList can be matched
		// back to its photo id. The URIs are built the same way here and in onPreExecute, so the
		// strings compare equal.
		photoEntity = entity.getImageList();
		for (int i = 0; i < entity.getImageList().size(); i++) {
			imageToSeeList.add(Common.HOST + photoEntity.get(i).getImgUrl());
		}
		
		add_representative_works_dialog=(LinearLayout) findViewById(R.id.add_representative_works_ll);
		// Inflated once and reused each time showDialog opens the type picker.
		dialogView = View.inflate(this, R.layout.add_representative_works_dialog, null);//参数1 上下文  参数2 布局id
		add_representative_dialog_lv = (ListView) dialogView.findViewById(R.id.add_representative_works_dialog_lV);
		objects = new String[] { "写真", "婚纱", "儿童", "婚礼", "外景", "宠物", "静物", "其它"};
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.add_representative_works_dialog_item,R.id.add_representative_works_dialog_item_tv, objects);
		// Same view id as attrSort_et, so both fields name one view. Its text can only change
		// through getText and clear, not the keyboard.
		add_representative_works_et=(EditText) findViewById(R.id.add_representative_works_et);
		add_representative_works_et.setInputType(InputType.TYPE_NULL);//设置内容不可改变
		add_representative_dialog_lv.setAdapter(adapter);
		
		common_progressbar = (LinearLayout) findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) findViewById(R.id.common_progress_tv);
		// The loading animation must be set as the background before getBackground can be cast to
		// AnimationDrawable.
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		animationDrawable = (AnimationDrawable) common_progress_iv.getBackground();
		options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.default_image_background)
		.showImageForEmptyUri(R.drawable.default_image_background)
		.showImageOnFail(R.drawable.default_image_background)
		.cacheInMemory(true).cacheOnDisc(true).build();

		// Marks the first photo, then message 0 creates the adapter for the photos loaded above.
		Common.index = 0;
		handler.sendEmptyMessage(0);
	}
	public void clickLeft(View v) {
		this.finish();
		overridePendingTransition(R.anim.translate_out_back,R.anim.translate_in_back);
	}

	public void clickRight(View v) {
		submit();
	}
	
	/**
	 * Checks the title, then the type, then that at least one photo is present, stopping at the
	 * first failure.
	 */
	public void submit() {

		String title = title_et.getText().toString();

		if (TextUtils.isEmpty(title)) {
			MyToast.show(this, "请输入作品集名称", Toast.LENGTH_SHORT);
			return;
		}
		String type = attrSort_et.getText().toString();
		if (TextUtils.isEmpty(type)) {
			MyToast.show(this, "请选择作品集类型", Toast.LENGTH_SHORT);
			return;
		}
		if (imageToSeeList.isEmpty()) {
			MyToast.show(this, "您还没有选择照片", Toast.LENGTH_SHORT);
			return;
		}
		// Stays unclickable until onPostExecute re-enables it, so a second tap cannot start a
		// parallel upload.
		dock_right_tv.setClickable(false);
		new AddRepresentativeTask().execute(title,type);
	}
	
	/**
	 * Tag 0 means the add cell. Photo images are tagged position+1 in getView, so tag 3 opens the
	 * viewer on index 2.
	 */
	public void clickTab(View v) {
		Common.imageToSeeIshowFace = true;
		int tab_tag = Integer.valueOf(v.getTag().toString());
		if (tab_tag != 0) {
			Common.imageToSeeIshow = true;
			// The viewer works on the shared copy; the request 100 result copies it back, so
			// removals made there reach this screen.
			Common.imageToSeeList.clear();
			for (int i = 0; i < imageToSeeList.size(); i++) {
				Common.imageToSeeList.add(imageToSeeList.get(i));
			}
			// 跳转到查看大图并附带选中标题用参数
			Common.selectIndex = tab_tag - 1;
			Intent intent = new Intent(this, ImageToSeeActivity.class);
			startActivityForResult(intent, 100);
			overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
		} else {
			// Caps the portfolio at 20 photos. The gallery picker is told the remaining room
			// below.
			if (imageToSeeList.size() < 20) {
				//弹出对话框  选择照片
				showImageDialog();
			} else
				MyToast.show(this, "最多只能上传20张图片", Toast.LENGTH_SHORT);
		}
	}
	public void showDialog(View v) {
		dialog = new MyDialogDefault(this);
		dialog.setRootView(dialogView);
		dialog.show(add_representative_works_dialog,
				MyDialogDefault.DialogAnimStyle.ANIM_GROW_FROM_BOTTOM, false,
				true);
	}
	ArrayList<String> typeName = new ArrayList<String>();
	/**
	 * Toggles one type in typeName and writes the list to the field. List.toString gives "[a, b]",
	 * and the substring drops the brackets. For example, tapping 写真 then 婚纱 gives "写真, 婚纱", and
	 * tapping 写真 again leaves "婚纱". An empty list gives "[]", which becomes "".
	 */
	public void getText(View v) {
		//再次点击已选类型则取消选择
		TextView tv = (TextView) v.findViewById(R.id.add_representative_works_dialog_item_tv);
		// typeName starts empty, so the first tap replaces the text that was loaded from the
		// entity.
		if (typeName.contains(tv.getText())) {
			typeName.remove(tv.getText());
		} else {
			typeName.add(tv.getText().toString());
		}
		if(typeName.isEmpty()){
			clearType.setVisibility(View.GONE);
		}else {
			clearType.setVisibility(View.VISIBLE);
		}
		String str = typeName.toString();
		str = str.substring(1, (str.length() - 1));//去掉[]
		add_representative_works_et.setText(str);
	}
	
	/**
	 * 清除内容
	 * @param v
	 */
	public void clear(View v){
		// Empties both the selection and the field, so the next getText starts from nothing.
		typeName.clear();
		add_representative_works_et.setText("");
		clearType.setVisibility(View.GONE);
	}
	
	private void showImageDialog() {
		final Dialog dialog = new Dialog(this, R.style.Theme_dialog);
		View view = View.inflate(this, R.layout.dialog_image, null);
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		view.findViewById(R.id.dialog_image_tv_0).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent cameraIntent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						// The photo file is named after the time of the shot, so it never takes
						// the name of a photo still in the list. The request 20 result reads the
						// same file from captureFile.
						File file = captureFile = new File(ImageTool.ALBUM_PATH
								+ System.currentTimeMillis() + ".jpg");
						// A file left under this name is removed first, so the result refers only
						// to the new shot.
						if (file.exists()) {
							file.delete();
						}
						cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
								Uri.fromFile(file));
						startActivityForResult(cameraIntent, 20);
						dialog.dismiss();
					}
				});
		view.findViewById(R.id.dialog_image_tv_1).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(
								ModifyRepresentativeWorksActivity.this,
								ImageBucketChooseActivity.class);
						// Room left under the cap of 20; for example, 14 photos give 6.
						intent.putExtra("can_add_image_size", 20 - imageToSeeList.size());
						startActivityForResult(intent, 1000);
						overridePendingTransition(R.anim.translate_in,
								R.anim.translate_out);
						dialog.dismiss();
					}
				});
	}
	/**
	 * Request 1000 with result 500 comes from the gallery picker. Request 10 comes from a content
	 * URI, 100 from the viewer and 20 from the camera.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(requestCode==1000&& resultCode==500){
			List<ImageItem> incomingDataList = (List<ImageItem>) data.getSerializableExtra("image_list");
			for(int i=0;i<incomingDataList.size();i++){
				String path = "file://" + incomingDataList.get(i).sourcePath;
				imageToSeeList.add(path);
			}
			handler.sendEmptyMessage(0);
		}
		
		// A separate chain from the block above; request 1000 matches none of its branches.
		if ((10 == requestCode)) {
			if (data != null) {
				Uri originalUri = data.getData(); // 获得图片的uri

				try {
					// Resolves the content URI to a file path through the MediaStore DATA column.
					// Any failure, such as a null cursor, is dropped in the catch and nothing is
					// added.
					String[] filePathColumn = { MediaStore.Images.Media.DATA };
					Cursor cursor = getContentResolver()
							.query(originalUri, filePathColumn, null, null,
									null);
					cursor.moveToFirst();
					int columnIndex = cursor
							.getColumnIndex(filePathColumn[0]);
					String picturePath = cursor.getString(columnIndex);
					String path = "file://" + picturePath;
					boolean flag = false;
					// The same path is not added twice; a repeat only shows a toast.
					for (int i = 0; i < imageToSeeList.size(); i++) {
						if (path.equals(imageToSeeList.get(i))) {
							flag = true;
							break;
						}
					}
					if (!flag) {
						imageToSeeList.add(path);
						handler.sendEmptyMessage(0);
					} else {
						MyToast.show(this, "已经选择了该图片", Toast.LENGTH_SHORT);
					}

				} catch (Exception e) {
				}
			}
		} else if (requestCode == 100) {
			// The viewer's "click" extra makes its selected index the new Common.index. Without
			// it, Common.index is left as it was.
			if ((data != null) && data.getBooleanExtra("click", false))
				Common.index = Common.selectIndex;
			// Replaces the list with the viewer's copy, which may have fewer entries.
			imageToSeeList.clear();
			for (int i = 0; i < Common.imageToSeeList.size(); i++) {
				imageToSeeList.add(Common.imageToSeeList.get(i));
			}
			handler.sendEmptyMessage(0);
		} else if (requestCode == 20 && resultCode == RESULT_OK) {
			// Clearing the disc cache stops an older image cached under the same path from being
			// shown.
			imageLoader.clearDiscCache();// 清除硬盘缓存图片，防止拍摄前后图片路径文件名前缀相同导致缓存图片问题
			try {
				// Called on the captured file before it is added. The entry is added even when the
				// file is missing, but the grid refresh is sent only if the file exists.
				ImageTool.isXuanZhuan(captureFile.getAbsolutePath());
				imageToSeeList.add("file://" + captureFile.getAbsolutePath());
				if (captureFile.exists())
					handler.sendEmptyMessage(0);
			} catch (Exception e) {
			}
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the flag that clickTab sets on the shared Common state.
		Common.imageToSeeIshowFace = false;
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(title_et.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
		
	}
	/**
	 * Shows one cell per photo plus a trailing add cell. Views are tagged 0 for the add layout and
	 * 1 for the photo layout. A recycled view of the wrong kind is replaced by a new inflate, so a
	 * cell never shows the wrong layout.
	 */
	private class MyAdapter extends BaseAdapter {
		private ImageView faceTitle_img;

		@Override
		public int getCount() {
			return imageToSeeList.size() + 1;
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
			if (convertView == null) {
				if (position == imageToSeeList.size()) {
					convertView = View.inflate(
							ModifyRepresentativeWorksActivity.this,
							R.layout.publish_message_item_add_01, null);
					convertView.setTag(0);
				} else {
					convertView = View.inflate(
							ModifyRepresentativeWorksActivity.this,
							R.layout.publish_message_item_01, null);
					convertView.setTag(1);
				}
			} else {
				int tab_tag = Integer.valueOf(convertView.getTag().toString());
				if (position == imageToSeeList.size() && tab_tag != 0) {
					convertView = View.inflate(
							ModifyRepresentativeWorksActivity.this,
							R.layout.publish_message_item_add_01, null);
					convertView.setTag(0);
				}
				if (position != imageToSeeList.size() && tab_tag != 1) {
					convertView = View.inflate(
							ModifyRepresentativeWorksActivity.this,
							R.layout.publish_message_item_01, null);
					convertView.setTag(1);
				}
			}
			final ImageView publish_message_image = (ImageView) convertView
					.findViewById(R.id.publish_message_image);
			// Four and a bit cells per row after 30dp of margins. For example, a 1080px-wide
			// screen where 30dp is 90px gives 990 / 4.2 ≈ 235px squares.
			float widthImg = (Utils.getScreenWidth(ModifyRepresentativeWorksActivity.this) - Utils
					.dip2px(ModifyRepresentativeWorksActivity.this, 30)) / 4.2f;
			FrameLayout.LayoutParams lparamsImg = new FrameLayout.LayoutParams((int) widthImg,
					(int) widthImg);
			publish_message_image.setLayoutParams(lparamsImg);
			if (position != imageToSeeList.size()) {
				imageLoader.displayImage(imageToSeeList.get(position),
						publish_message_image, options);
				// clickTab reads this tag to find which photo was tapped.
				publish_message_image.setTag(position + 1);
				faceTitle_img = (ImageView) convertView
						.findViewById(R.id.publish_message_image1);
				// Only the cell whose position equals Common.index shows this marker.
				if (Common.index == position)
					faceTitle_img.setVisibility(View.VISIBLE);
				else
					faceTitle_img.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}
	}
	
	  /**
	   * Runs one edit request: the arguments are the title and the type text, and the result is
	   * "y" or "n".
	   */
	  private  class AddRepresentativeTask extends AsyncTask<String, String,String> {
		boolean flag = true;
		String msg;
		private String imageId="";
		private ArrayList<File> file = new ArrayList<File>();
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// With no network, flag makes doInBackground return "n" at once, and this msg is
			// shown.
			if (!Utils
					.isOpenNetwork(ModifyRepresentativeWorksActivity.this)) {
				msg = "当前网络不可用";
				flag = false;
			}
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("修改中...");
			animationDrawable.start();
			for (int i = 0; i < imageToSeeList.size(); i++) {
				if (imageToSeeList.get(i).contains("file://")) {
					file.add(new File(imageToSeeList.get(i).substring(7)));
				}else {
					for (int j = 0; j < photoEntity.size(); j++) {
						if ((Common.HOST+photoEntity.get(j).getImgUrl()).equals(imageToSeeList.get(i))) {
							imageId+=photoEntity.get(j).getId()+",";
						}
					}
				}
			}
			// 去掉末尾的逗号
			if (!imageId.isEmpty()) {
				// Drops the trailing comma; for example, "12,15," becomes "12,15". With no kept
				// photos it stays "".
				imageId=imageId.substring(0, imageId.length()-1);
			}
		}

		@Override
		protected String doInBackground(String... params) {
			if (!flag)
				return "n";
			HashMap<String, String> params1 = new HashMap<String, String>();
			
			// Sends the case and user ids, the marked position as selectId, the kept ids as
			// idlist, and the new files under "images".
			params1.put("CaseId", entity.getID()+"");
			params1.put("UserId", Common.currUser.getId()+"");
			params1.put("CaseType", "0");
			params1.put("selectId", Common.index+"");
			params1.put("Title", params[0]);
			params1.put("AttrSort", params[1]);
			params1.put("idlist", imageId);
			
			try {
				String content = HttpTool.postHttp(
						"API/UserCenter/EditCase",
						params1, file, "images");
				JSONObject object = new JSONObject(content);
				String sta = object.getString("Status");
				// Only a Status of "y" counts as success; otherwise the server's Msg is kept for
				// the toast.
				if ("y".equals(sta)) {
					return "y";
				} else {
					msg = object.getString("Msg");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "n";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The overlay is hidden even if the animation has already stopped, e.g. while the
			// screen was in the background.
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
			}
			common_progressbar.setVisibility(View.GONE);
			if ("y".equals(result)) {
				MyToast.show(ModifyRepresentativeWorksActivity.this, "修改成功",
						Toast.LENGTH_SHORT);
				// Closes the screen with the same back animation as the back button.
				clickLeft(null);
			} else {
				MyToast.show(ModifyRepresentativeWorksActivity.this, msg,
						Toast.LENGTH_SHORT);
			}
			dock_right_tv.setClickable(true);
		}
	}
	
	
	/**
	 * Message 0 is the only refresh path. The first one creates and attaches the adapter, and
	 * later ones only notify it, so the grid always reads imageToSeeList live.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (myAdapter == null) {
					myAdapter = new MyAdapter();
					mGridview.setAdapter(myAdapter);
				} else {
					myAdapter.notifyDataSetChanged();
				}
			}
		}
	};
	/**
	 * Assigned in onCreate from the entity and read again in onPreExecute.
	 */
	private ArrayList<PhoneEntity> photoEntity;
}
