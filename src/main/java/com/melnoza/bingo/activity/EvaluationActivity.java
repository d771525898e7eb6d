package com.melnoza.bingo.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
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
import com.melnoza.bingo.ui.MyDialogDefault;
import com.melnoza.bingo.util.ImageTool;
import com.melnoza.bingo.util.MyToast;
import com.melnoza.bingo.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EvaluationActivity extends Activity {
	private ImageView dock_left_iv;
	private TextView dock_center_tv;
	private GridView mGridview;
	private MyAdapter myAdapter;
	private LinearLayout evaluation_type_dialog_ll;
	private MyDialogDefault dialog;
	private View dialogView;
	private ListView add_representative_dialog_lv;
	private String[] objects;
	private EditText evaluation_type_et;
	private List<String> imageToSeeList = new ArrayList<String>();
	private File captureFile; // the camera's output for request 20
	DisplayImageOptions options;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Message 0 is the only refresh path. The adapter reads imageToSeeList directly, so this must
	 * be posted after every change to the list.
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
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.evaluation);
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setVisibility(View.VISIBLE);
		dock_center_tv.setText("评价");

		mGridview = (GridView) findViewById(R.id.mGridview_add_representative);

		evaluation_type_dialog_ll = (LinearLayout) findViewById(R.id.evaluation_type_dialog_ll);

		// Inflated once and reused by every showDialog call, so the same ListView and its category
		// adapter serve each dialog that is shown.
		dialogView = View.inflate(this, R.layout.add_representative_works_dialog, null);
		add_representative_dialog_lv = (ListView) dialogView.findViewById(R.id.add_representative_works_dialog_lV);
		objects = new String[] { "写真", "婚纱", "儿童", "婚礼", "外景", "宠物", "静物", "其它" };
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.add_representative_works_dialog_item,
				R.id.add_representative_works_dialog_item_tv, objects);
		evaluation_type_et = (EditText) findViewById(R.id.evaluation_type_et);
		// TYPE_NULL keeps the soft keyboard from opening, so the text is set only by getText from
		// the dialog.
		evaluation_type_et.setInputType(InputType.TYPE_NULL);
		add_representative_dialog_lv.setAdapter(adapter);
		options = new DisplayImageOptions.Builder().showStubImage(R.drawable.placeholder_big)
				.showImageForEmptyUri(R.drawable.placeholder_big).showImageOnFail(R.drawable.placeholder_big)
				.cacheInMemory(true).cacheOnDisc(true).build();
		// Builds the adapter at once, so the grid shows the add cell even when no picture is
		// attached.
		handler.sendEmptyMessage(0);
	}

	public void clickLeft(View view) {
		finish();
		// 加入动画效果
		overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
	}

	/**
	 * Creates a new dialog on each call and stores it in the field that getText dismisses, so
	 * getText relies on this having run first.
	 */
	public void showDialog(View view) {
		dialog = new MyDialogDefault(this);
		dialog.setRootView(dialogView);
		dialog.show(evaluation_type_dialog_ll, MyDialogDefault.DialogAnimStyle.ANIM_GROW_FROM_BOTTOM, false, true);
	}

	public void getText(View v) {
		// The view passed in is the tapped category row; its label is copied into the read-only
		// field.
		TextView tv = (TextView) v.findViewById(R.id.add_representative_works_dialog_item_tv);
		evaluation_type_et.setText(tv.getText());
		dialog.dismiss();
	}

	/**
	 * A picture cell is tagged position + 1 and the add cell is tagged 0. For example, tag 3 opens
	 * the viewer at selectIndex 2.
	 */
	public void clickTab(View view) {
		int tag = Integer.valueOf(view.getTag().toString());
		if (tag != 0) {
			Common.imageToSeeIshow = true;
			// The viewer works on the shared static copy; request 100 reads it back because the
			// viewer may have changed it.
			Common.imageToSeeList.clear();
			for (int i = 0; i < imageToSeeList.size(); i++) {
				Common.imageToSeeList.add(imageToSeeList.get(i));
			}
			Common.selectIndex = tag - 1;
			Intent intent = new Intent(this, ImageToSeeActivity.class);
			startActivityForResult(intent, 100);
			overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
		} else {
			if (imageToSeeList.size() < 9) {
				showImageDialog();
			} else {
				MyToast.show(EvaluationActivity.this, "最多只能上传9张图片", Toast.LENGTH_SHORT);
			}
		}
	}

	private void showImageDialog() {
		final Dialog dialog = new Dialog(this, R.style.Theme_dialog);
		View view = View.inflate(this, R.layout.dialog_image, null);
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		view.findViewById(R.id.dialog_image_tv_0).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// 拍照结果写入相册目录下以拍摄时间命名的文件
				File file = captureFile = new File(ImageTool.ALBUM_PATH + System.currentTimeMillis() + ".jpg");
				if (file.exists()) {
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
				// The result comes back as request 10 with a content Uri, not a file path.
				Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(Intent.createChooser(intent, "选择图片"), 10);
				overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
				dialog.dismiss();
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (10 == requestCode) {
			if (data != null) {
				Uri uri = data.getData();
				try {
					String[] filePathColumn = { MediaStore.Images.Media.DATA };
					Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
					cursor.moveToFirst();
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					String picturePath = cursor.getString(columnIndex);
					String path = "file://" + picturePath;
					boolean flag = false;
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
						MyToast.show(EvaluationActivity.this, "已经选择了该图片", Toast.LENGTH_SHORT);
					}
				} catch (Exception e) {

				}
			}
		} else if (requestCode == 100) {
			// Replaces the local list with the viewer's copy whatever the result code, so pictures
			// removed in the viewer also disappear here.
			imageToSeeList.clear();
			for (int i = 0; i < Common.imageToSeeList.size(); i++) {
				imageToSeeList.add(Common.imageToSeeList.get(i));
			}
			handler.sendEmptyMessage(0);
		} else if (requestCode == 20) {
			try {
				// 通过uri,获取到相机的图片
				if (resultCode == Activity.RESULT_OK) {
					// The path is added whenever the camera reports RESULT_OK, but the grid is
					// refreshed only when the file exists.
					imageToSeeList.add("file://" + captureFile.getAbsolutePath());
					if (captureFile.exists()) {
						handler.sendEmptyMessage(0);
					}
				}
			} catch (Exception e) {
			}

		}
	}

	/**
	 * Shows one more cell than there are pictures; the last cell is the add cell.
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			int type;
			// The convertView tag records the layout kind: 0 for the add cell and 1 for a picture.
			// A recycled view of the wrong kind for its position is inflated again.
			if (convertView == null) {
				if (position == imageToSeeList.size()) {
					convertView = View.inflate(EvaluationActivity.this, R.layout.publish_message_item_add_01, null);
					convertView.setTag(0);
				} else {
					convertView = View.inflate(EvaluationActivity.this, R.layout.publish_message_item_01, null);
					convertView.setTag(1);
				}
			} else {
				type = Integer.valueOf(convertView.getTag().toString());
				if (position == imageToSeeList.size() && type != 0) {
					convertView = View.inflate(EvaluationActivity.this, R.layout.publish_message_item_add_01, null);
					convertView.setTag(0);
				}
				if (position != imageToSeeList.size() && type != 1) {
					convertView = View.inflate(EvaluationActivity.this, R.layout.publish_message_item_01, null);
					convertView.setTag(1);
				}
			}
			ImageView publish_message_image = (ImageView) convertView.findViewById(R.id.publish_message_image);
			// Each cell is a square of (screen width − 30dp) / 4.2. On a 1080 px screen where 30dp
			// is 90 px, that gives 990 / 4.2 ≈ 235 px.
			float width = (Utils.getScreenWidth(EvaluationActivity.this) - Utils.dip2px(EvaluationActivity.this, 30)) / 4.2f;
			android.widget.FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) width, (int) width);
			publish_message_image.setLayoutParams(params);
			if (position != imageToSeeList.size()) {
				imageLoader.displayImage(imageToSeeList.get(position), publish_message_image, options);
				// This image tag, not the convertView tag, is what clickTab reads. Adding 1 keeps
				// 0 free for the add cell.
				publish_message_image.setTag(position + 1);
				faceTitle_img = (ImageView) convertView.findViewById(R.id.publish_message_image1);
			}

			return convertView;
		}

	}
}
