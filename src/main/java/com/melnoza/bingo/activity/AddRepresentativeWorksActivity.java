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

/**
 * 添加作品集
 */
public class AddRepresentativeWorksActivity extends Activity {

    private ImageView dock_left_iv;
    private TextView dock_center_tv;
    private TextView dock_right_tv;
    private View dialogView;
    private MyDialogDefault dialog;
    private LinearLayout add_representative_works_dialog;
    private ListView add_representative_dialog_lv;
    private EditText add_representative_works_et;
    /**
     * Type names offered in the dialog list; the chosen ones are joined into the type field by
     * getText.
     */
    private String[] objects;
    private ImageView clearType;
    private ImageView common_progress_iv;
    private TextView common_progress_tv;
    private AnimationDrawable animationDrawable;
    private LinearLayout common_progressbar;//加载图标的布局
    private EditText title_et;//作品集标题
    private EditText attrSort_et;//作品集类型
    private EditText money;//金额
    private MyAdapter myAdapter;
    private GridView mGridview;
    DisplayImageOptions options; // DisplayImageOptions是用于设置图片显示的类

    private List<String> imageToSeeList = new ArrayList<String>();
    private File captureFile; // the camera's output for request 20
    protected ImageLoader imageLoader = ImageLoader.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_representative_works);
        dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
        dock_left_iv.setVisibility(View.VISIBLE);
        dock_left_iv.setImageResource(R.drawable.back);
        dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
        dock_center_tv.setVisibility(View.VISIBLE);
        dock_center_tv.setText("添加作品集");
        dock_right_tv = (TextView) findViewById(R.id.dock_right_tv);
        dock_right_tv.setVisibility(View.VISIBLE);
        dock_right_tv.setText("提交");
        clearType = (ImageView) findViewById(R.id.iv_typename_delete);
        mGridview = (GridView) findViewById(R.id.mGridview_add_representative);
        title_et = (EditText) findViewById(R.id.editText1);
        attrSort_et = (EditText) findViewById(R.id.add_representative_works_et);
        money = (EditText) findViewById(R.id.money);
        add_representative_works_dialog = (LinearLayout) findViewById(R.id.add_representative_works_ll);
        // Inflated once here and handed to every new MyDialogDefault in showDialog, so the list
        // view and its adapter are set up only once.
        dialogView = View.inflate(this, R.layout.add_representative_works_dialog, null);
        add_representative_dialog_lv = (ListView) dialogView.findViewById(R.id.add_representative_works_dialog_lV);
        objects = new String[]{
                "写真",
                "婚纱",
                "儿童",
                "婚礼",
                "外景",
                "宠物",
                "静物",
                "其它"
        };
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.add_representative_works_dialog_item, R.id.add_representative_works_dialog_item_tv, objects);
        // Same id as attrSort_et, so both fields refer to one view: the text written by getText
        // and clear is what submit reads as the type.
        add_representative_works_et = (EditText) findViewById(R.id.add_representative_works_et);
        // TYPE_NULL keeps the keyboard from opening on this field, so its text comes from the
        // dialog picks rather than typing.
        add_representative_works_et.setInputType(InputType.TYPE_NULL);
        add_representative_dialog_lv.setAdapter(adapter);
        common_progressbar = (LinearLayout) findViewById(R.id.common_progressbar);
        common_progress_iv = (ImageView) findViewById(R.id.common_progress_iv);
        common_progress_tv = (TextView) findViewById(R.id.common_progress_tv);
        common_progress_iv.setBackgroundResource(R.anim.loading_image);
        // The frame animation is read from the background just set; the upload task starts and
        // stops it.
        animationDrawable = (AnimationDrawable) common_progress_iv.getBackground();
        //使用DisplayImageOptions.Builder()创建DisplayImageOptions
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.default_image_background)
                .showImageForEmptyUri(R.drawable.default_image_background)
                .showImageOnFail(R.drawable.default_image_background)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
        // Message 0 creates the adapter now, so the grid shows the add tile even while no image is
        // chosen.
        handler.sendEmptyMessage(0);
        // Resets the cover to the first image, since Common.index is static and keeps its value
        // across screens.
        Common.index = 0;

    }

    /**
     * 顶部工具栏左边按钮事件
     *
     * @param v
     */
    public void clickLeft(View v) {
        finish();
        overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
    }

    /**
     * 顶部工具栏右边按钮事件
     *
     * @param v
     */
    public void clickRight(View v) {
        // 提交
        submit();
    }

    /**
     * 提交
     */
    public void submit() {
        // Checks run in the order title, type, images, amount; the first one missing shows its
        // toast and stops the submit.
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
        String m = money.getText().toString();
        if (TextUtils.isEmpty(m)) {
            MyToast.show(this, "您还没有输入金额", Toast.LENGTH_SHORT);
            return;
        }
        // The button stays unclickable until onPostExecute turns it back on, so a second tap
        // cannot start a second upload while one runs.
        dock_right_tv.setClickable(false);
        // Arguments go in the order doInBackground reads them: params[0] title, params[1] type,
        // params[2] amount.
        new AddRepresentativeTask().execute(title, type, m);
    }

    /**
     * 添加照片tab标签事件
     *
     * @param v
     */
    public void clickTab(View v) {
        Common.imageToSeeIshowFace = true;
        // Tag 0 is the add tile; any other tag is an image's position plus one, as set in
        // MyAdapter.getView.
        int tag = Integer.valueOf(v.getTag().toString());
        switch (tag) {
            case 0://添加
                // Example: with 19 images the dialog still opens and the picker is told 1 more may
                // be added; with 20 only the toast shows.
                if (imageToSeeList.size() < 20) {
                    showImageDialog();
                } else {
                    MyToast.show(this, "最多只能上传20张图片", Toast.LENGTH_SHORT);
                }

                break;
            default://查看图片
                // The list is copied into Common.imageToSeeList for the viewer; on return with
                // request 100 the local list is rebuilt from that copy, taking any change the
                // viewer made.
                Common.imageToSeeIshow = true;
                Common.imageToSeeList.clear();
                for (int i = 0; i < imageToSeeList.size(); i++) {
                    Common.imageToSeeList.add(imageToSeeList.get(i));
                }
                // Turns the tag back into a zero-based index, e.g. tag 3 opens the third image at
                // index 2.
                Common.selectIndex = tag - 1;
                Intent intent = new Intent(this, ImageToSeeActivity.class);
                startActivityForResult(intent, 100);
                this.overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
                break;
        }
    }

    /**
     * 显示作品集类型选择窗口
     *
     * @param view
     */
    public void showDialog(View view) {
        // A new MyDialogDefault is made on each call, but it always shows the same dialogView.
        dialog = new MyDialogDefault(this);
        dialog.setRootView(dialogView);
        dialog.show(add_representative_works_dialog, MyDialogDefault.DialogAnimStyle.ANIM_GROW_FROM_BOTTOM, false, true);
    }

    /**
     * Types picked so far, in tap order; getText adds and removes entries and clear empties it.
     */
    ArrayList<String> typeName = new ArrayList<String>();

    /**
     * 获取listview的typeName
     *
     * @param view
     */
    public void getText(View view) {
        TextView tv = (TextView) view.findViewById(R.id.add_representative_works_dialog_item_tv);
        // A type already in the list is removed and any other is added.
        if (typeName.contains(tv.getText())) {
            typeName.remove(tv.getText());
        } else {
            typeName.add(tv.getText().toString());
        }
        // The delete icon is shown only while at least one type is picked.
        if (typeName.isEmpty()) {
            clearType.setVisibility(View.GONE);
        } else {
            clearType.setVisibility(View.VISIBLE);
        }
        // ArrayList.toString gives "[写真, 婚纱]", and dropping the first and last characters leaves
        // "写真, 婚纱"; an empty list gives "[]" and so an empty field.
        String str = typeName.toString();
        str = str.substring(1, str.length() - 1);
        add_representative_works_et.setText(str);
    }

    /**
     * 清除选择的分类类型
     *
     * @param v
     */
    public void clear(View v) {
        // The picks, the field and the icon are reset together, so the next getText starts from an
        // empty list.
        typeName.clear();
        add_representative_works_et.setText("");
        clearType.setVisibility(View.GONE);
    }

    private void showImageDialog() {
        // The dialog offers the camera and the multi-photo picker; either choice starts its
        // activity and then dismisses the dialog.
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
                        // the name of a photo still in the list. The result handler for request 20
                        // reads the same file from captureFile.
                        File file = captureFile = new File(ImageTool.ALBUM_PATH
                                + System.currentTimeMillis() + ".jpg");
                        // A file left at this path is removed before the camera writes to it.
                        if (file.exists()) {
                            file.delete();
                        }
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
                        Intent intent = new Intent(
                                AddRepresentativeWorksActivity.this,
                                ImageBucketChooseActivity.class);
                        // The picker gets the places left under the limit of 20, e.g. 5 when 15
                        // images are already chosen.
                        intent.putExtra("can_add_image_size", 20 - imageToSeeList.size());
                        // The picker's selection comes back under request 1000 with result code
                        // 500.
                        startActivityForResult(intent, 1000);
                        overridePendingTransition(R.anim.translate_in,
                                R.anim.translate_out);
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Feeds the grid: one cell per image followed by a final add tile, so getCount is the image
     * count plus one.
     */
    private class MyAdapter extends BaseAdapter {
        /**
         * Holds the cover badge of the last image cell bound; it is only used inside getView.
         */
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
            // Each inflated view is tagged 0 for the add layout or 1 for the image layout, so a
            // recycled view of the wrong kind is replaced by a fresh inflate rather than reused.
            if (convertView == null) {
                if (position == imageToSeeList.size()) {
                    convertView = View.inflate(AddRepresentativeWorksActivity.this, R.layout.publish_message_item_add_01, null);
                    convertView.setTag(0);
                } else {
                    convertView = View.inflate(AddRepresentativeWorksActivity.this, R.layout.publish_message_item_01, null);
                    convertView.setTag(1);
                }
            } else {
                int tag = Integer.valueOf(convertView.getTag().toString());
                if (position == imageToSeeList.size() && tag != 0) {
                    convertView = View.inflate(AddRepresentativeWorksActivity.this, R.layout.publish_message_item_add_01, null);
                    convertView.setTag(0);
                }
                if (position != imageToSeeList.size() && tag != 1) {
                    convertView = View.inflate(AddRepresentativeWorksActivity.this, R.layout.publish_message_item_01, null);
                    convertView.setTag(1);
                }
            }
            ImageView publish_message_image = (ImageView) convertView.findViewById(R.id.publish_message_image);
            // Sizes each cell so about four fit across after a 30dp margin: on a 1080 px screen
            // where 30dp is 90 px, (1080 - 90) / 4.2 ≈ 235.7, so each image is 235 px square.
            float width = (Utils.getScreenWidth(AddRepresentativeWorksActivity.this) - Utils.dip2px(AddRepresentativeWorksActivity.this, 30.0f))
                    / 4.2f;
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) width, (int) width);
            publish_message_image.setLayoutParams(params);
            // For the add tile the position equals the list size, so it gets only the size set
            // above and no picture, tag or badge.
            if (position != imageToSeeList.size()) {

                imageLoader.displayImage(imageToSeeList.get(position),
                        publish_message_image, options);
                // Position plus one, so clickTab can tell an image from the add tile's tag 0.
                publish_message_image.setTag(position + 1);

                faceTitle_img = (ImageView) convertView.findViewById(R.id.publish_message_image1);

                // Only the cell at Common.index shows the cover badge; the else branch hides it
                // again on recycled views.
                if (Common.index == position) {
                    faceTitle_img.setVisibility(View.VISIBLE);
                }else{
                    faceTitle_img.setVisibility(View.INVISIBLE);
                }
            }

            return convertView;


        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1000 && resultCode == 500) {
            @SuppressWarnings("unchecked")
            List<ImageItem> incomingDataList = (List<ImageItem>) data.getSerializableExtra("image_list");
            for (int i = 0; i < incomingDataList.size(); i++) {
                String path = "file://" + incomingDataList.get(i).sourcePath;
                imageToSeeList.add(path);
            }
            handler.sendEmptyMessage(0);
        }
        // The content URI is resolved to a file path through the MediaStore DATA column; a path
        // already in the list is refused with a toast instead of being added twice.
        if (10 == requestCode) {
            // 图库获取图像
            if (data != null) {
                Uri uri = data.getData();
                try {
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getContentResolver().query(uri,
                            filePathColumn, null, null, null);
                    cursor.moveToFirst();
                    int columnIndex = cursor
                            .getColumnIndex(filePathColumn[0]);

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
                        MyToast.show(this, "已经选择了该图片", Toast.LENGTH_SHORT);
                    }
                    // Returning here skips the later branches; a failed query falls into the empty
                    // catch and the list stays as it was.
                    return;// 点击的是相册
                } catch (Exception e) {

                }
            }
        } else if (requestCode == 100) {
            // With "click" true the viewer makes Common.selectIndex the cover; without it the
            // cover stays, but the list is still replaced by the viewer's copy below.
            if (data != null && data.getBooleanExtra("click", false)) {
                // 记录选中的封面位置
                Common.index = Common.selectIndex;
            }

            imageToSeeList.clear();
            for (int i = 0; i < Common.imageToSeeList.size(); i++) {
                imageToSeeList.add(Common.imageToSeeList.get(i));
            }
            handler.sendEmptyMessage(0);
        } else if (requestCode == 20 && resultCode == RESULT_OK) {

            // 如果是照相
            imageLoader.clearDiscCache();

            try {
                // An exception from the rotation check skips the add below, leaving the list
                // unchanged.
                ImageTool.isXuanZhuan(captureFile.getAbsolutePath());// 查看图片是否需要旋转
                imageToSeeList.add("file://" + captureFile.getAbsolutePath());
                if (captureFile.exists()) {
                    handler.sendEmptyMessage(0);
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Acts on message 0 only: the first one sets a new adapter on the grid, later ones call
     * notifyDataSetChanged. Created with the activity, it posts to the main thread's looper.
     */
    private Handler handler = new Handler() {
        @Override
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

                default:
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static flag that clickTab sets, so it does not stay on after this screen
        // closes.
        Common.imageToSeeIshowFace = false;
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the title field's window token to close any keyboard still open as the screen goes
        // away.
        imm.hideSoftInputFromWindow(title_et.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * onPreExecute checks the network and shows the loading layout, doInBackground posts the
     * fields and files and returns "y" or "n", and onPostExecute hides the layout and reports the
     * outcome.
     */
    private class AddRepresentativeTask extends AsyncTask<String, String, String> {

        boolean flag = true;//用来表示当前是否有网络情况，true为有
        /**
         * Text shown on failure: the no-network message, or the server's Msg.
         */
        String msg;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //检查网络是否可用
            if (!Utils.isOpenNetwork(AddRepresentativeWorksActivity.this)) {
                msg = "当前网络不可用";
                flag = false;
            }

            common_progressbar.setVisibility(View.VISIBLE);
            common_progress_tv.setText("发布中...");
            animationDrawable.start();
        }

        @Override
        protected String doInBackground(String... params) {
            // With no network the request is skipped and the "n" result shows msg.
            if (!(flag)) {
                return "n";
            }
            HashMap<String, String> param = new HashMap<String, String>();
            param.put("UserId", Common.currUser.getId() + "");
            param.put("CaseType", "0");
            // Common.index is the cover's position in imageToSeeList, e.g. 0 for the first image.
            param.put("selectId", Common.index + "");
            param.put("Title", params[0]);
            param.put("AttrSort", params[1]);
            param.put("Money", params[2]);

            try {

                ArrayList<File> files = new ArrayList<File>();
                for (int i = 0; i < imageToSeeList.size(); i++) {
                    File file = new File(imageToSeeList.get(i).substring(7));
                    files.add(file);
                }
                // The files go up under the part name "images" along with the params; the reply is
                // JSON with Status and Msg.
                String json = HttpTool.postHttp("API/UserCenter/AddCase", param, files, "images");
                JSONObject ob = new JSONObject(json);
                String status = ob.getString("Status");
                // Only Status "y" counts as success; any other status, or an exception while
                // posting or parsing, ends in "n".
                if ("y".equals(status))
                    return "y";
                else {
                    msg = ob.getString("Msg");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return "n";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The loading layout is hidden even if the animation has already stopped, e.g. while
            // the screen was in the background.
            if (animationDrawable.isRunning()) {
                animationDrawable.stop();
            }
            common_progressbar.setVisibility(View.GONE);
            if ("y".equals(result)) {
                MyToast.show(AddRepresentativeWorksActivity.this, "添加成功", Toast.LENGTH_SHORT);
                // On success the screen closes the same way as the back button.
                clickLeft(null);
            } else {
                MyToast.show(AddRepresentativeWorksActivity.this, msg, Toast.LENGTH_SHORT);
            }
            // Re-enabled in both outcomes, so a failed upload can be submitted again.
            dock_right_tv.setClickable(true);
        }

    }


}
