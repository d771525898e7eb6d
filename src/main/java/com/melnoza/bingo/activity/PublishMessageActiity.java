package com.melnoza.bingo.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melnoza.bingo.R;
import com.melnoza.bingo.common.Common;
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
 * 发表说说 (发现): 文字 + 最多9张图片
 *
 */
public class PublishMessageActiity extends Activity {

    private ImageView dock_left_iv;
    private TextView dock_center_tv, dock_right_tv;
    private EditText content_et;
    private GridView mGridview;
    private LinearLayout common_progressbar;
    private ImageView common_progress_iv;
    private TextView common_progress_tv;
    private AnimationDrawable animationDrawable;
    /** "file://" urls of the chosen photos */
    private List<String> imageToSeeList = new ArrayList<String>();
    private File captureFile; // the camera's output for request 20
    /**
     * Created on the first handler message; later messages only notify it.
     */
    private MyAdapter myAdapter;

    DisplayImageOptions options;
    protected ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Message 0 refreshes the grid; each change to imageToSeeList in onActivityResult is followed
     * by sending it.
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.publish_message);
        dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
        dock_left_iv.setVisibility(View.VISIBLE);
        dock_left_iv.setImageResource(R.drawable.back);
        dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
        dock_center_tv.setVisibility(View.VISIBLE);
        dock_center_tv.setText("发表说说");
        dock_right_tv = (TextView) findViewById(R.id.dock_right_tv);
        dock_right_tv.setVisibility(View.VISIBLE);
        dock_right_tv.setText("发布");

        content_et = (EditText) findViewById(R.id.publish_message_et);
        mGridview = (GridView) findViewById(R.id.publish_message_gridview);

        common_progressbar = (LinearLayout) findViewById(R.id.common_progressbar);
        common_progress_iv = (ImageView) findViewById(R.id.common_progress_iv);
        common_progress_tv = (TextView) findViewById(R.id.common_progress_tv);
        common_progress_iv.setBackgroundResource(R.anim.loading_image);
        animationDrawable = (AnimationDrawable) common_progress_iv.getBackground();

        options = new DisplayImageOptions.Builder().showStubImage(R.drawable.default_image_background).showImageForEmptyUri(R.drawable.default_image_background).showImageOnFail(R.drawable.default_image_background).cacheInMemory(true).cacheOnDisc(true).build();
        // Builds the grid at start, with only the add cell while the list is empty.
        handler.sendEmptyMessage(0);
    }

    public void clickLeft(View view) {
        finish();
        overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
    }

    /**
     * 发布
     */
    public void clickRight(View view) {
        // Publishing needs a logged-in user, whose id PublishTask reads later.
        if (Common.currUser == null || !Common.currUser.isLogin()) {
            MyToast.show(this, "您还没有登录", Toast.LENGTH_SHORT);
            return;
        }
        String content = content_et.getText().toString();
        // Text made only of spaces counts as empty, but a photo alone is enough to post.
        if (TextUtils.isEmpty(content.trim()) && imageToSeeList.isEmpty()) {
            MyToast.show(this, "请输入内容", Toast.LENGTH_SHORT);
            return;
        }
        new PublishTask().execute(content);
    }

    /**
     * tag 0: 添加图片; tag n: 查看第n张
     */
    public void clickTab(View view) {
        // Tags come from MyAdapter.getView: 0 on the add cell and position+1 on a photo, so tag 3
        // opens the photo at index 2.
        int tag = Integer.valueOf(view.getTag().toString());
        if (tag != 0) {
            // Turns on the viewer's delete button; the viewer's onDestroy turns it off again.
            Common.imageToSeeIshow = true;
            // The shared list is refilled from this screen's list, and the viewer's edits to it
            // are read back for request 100.
            Common.imageToSeeList.clear();
            for (int i = 0; i < imageToSeeList.size(); i++) {
                Common.imageToSeeList.add(imageToSeeList.get(i));
            }
            Common.selectIndex = tag - 1;
            Intent intent = new Intent(this, ImageToSeeActivity.class);
            startActivityForResult(intent, 100);
            overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
        } else {
            // The add cell opens the source dialog only while there are fewer than nine photos.
            if (imageToSeeList.size() < 9) {
                showImageDialog();
            } else {
                MyToast.show(this, "最多只能上传9张图片", Toast.LENGTH_SHORT);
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
                // A timestamped name keeps earlier captures, which are still listed, from being
                // overwritten; captureFile remembers the name for the result.
                File file = captureFile = new File(ImageTool.ALBUM_PATH + "say" + System.currentTimeMillis() + ".jpg");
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
                Intent intent = new Intent(PublishMessageActiity.this, ImageBucketChooseActivity.class);
                // The picker may add at most the remaining slots: with 6 photos it is told 3.
                intent.putExtra("can_add_image_size", 9 - imageToSeeList.size());
                startActivityForResult(intent, 1000);
                overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
                dialog.dismiss();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1000 && resultCode == 500 && data != null) {
            @SuppressWarnings("unchecked")
            List<ImageItem> incomingDataList = (List<ImageItem>) data.getSerializableExtra("image_list");
            if (incomingDataList != null) {
                for (int i = 0; i < incomingDataList.size(); i++) {
                    imageToSeeList.add("file://" + incomingDataList.get(i).sourcePath);
                }
            }
            handler.sendEmptyMessage(0);
        } else if (requestCode == 100) {
            // The viewer may have removed photos.
            imageToSeeList.clear();
            for (int i = 0; i < Common.imageToSeeList.size(); i++) {
                imageToSeeList.add(Common.imageToSeeList.get(i));
            }
            handler.sendEmptyMessage(0);
        } else if (requestCode == 20 && resultCode == RESULT_OK) {
            imageLoader.clearDiscCache();
            // captureFile is the file named when the camera was started; if the camera wrote
            // nothing, no entry is added.
            if (captureFile.exists()) {
                ImageTool.isXuanZhuan(captureFile.getAbsolutePath());
                imageToSeeList.add("file://" + captureFile.getAbsolutePath());
                handler.sendEmptyMessage(0);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(content_et.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private class MyAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // The last cell is the add button.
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
            // Type 0 is the add cell, always at index size, the last one; type 1 is a photo.
            int type = position == imageToSeeList.size() ? 0 : 1;
            // A recycled view is reused only when its stored type matches, because the two cell
            // types inflate different layouts.
            if (convertView == null || Integer.valueOf(convertView.getTag().toString()) != type) {
                if (type == 0) {
                    convertView = View.inflate(PublishMessageActiity.this, R.layout.publish_message_item_add_01, null);
                } else {
                    convertView = View.inflate(PublishMessageActiity.this, R.layout.publish_message_item_01, null);
                }
                convertView.setTag(type);
            }
            ImageView publish_message_image = (ImageView) convertView.findViewById(R.id.publish_message_image);
            // Cell side is (screen width minus 30dp) / 4.2: on a 1080 px screen at density 3 that
            // is (1080 - 90) / 4.2, about 235.7, cast to 235 px.
            float width = (Utils.getScreenWidth(PublishMessageActiity.this) - Utils.dip2px(PublishMessageActiity.this, 30)) / (float) 4.2;
            publish_message_image.setLayoutParams(new FrameLayout.LayoutParams((int) width, (int) width));
            if (type == 1) {
                imageLoader.displayImage(imageToSeeList.get(position), publish_message_image, options);
                // This is the tag clickTab reads. It is one-based so that 0 stays free for the add
                // cell.
                publish_message_image.setTag(position + 1);
                // A say has no cover image.
                convertView.findViewById(R.id.publish_message_image1).setVisibility(View.INVISIBLE);
            } else {
                publish_message_image.setTag(0);
            }
            return convertView;
        }
    }

    /**
     * 发表说说 (API/Say/AddSay: userId, content, files "images")
     */
    private class PublishTask extends AsyncTask<String, String, String> {
        String msg = "发布失败";
        boolean flag = true;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!Utils.isOpenNetwork(PublishMessageActiity.this)) {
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
            map.put("userId", Common.currUser.getId() + "");
            map.put("content", params[0]);
            try {
                ArrayList<File> images = new ArrayList<File>();
                for (int i = 0; i < imageToSeeList.size(); i++) {
                    images.add(new File(imageToSeeList.get(i).substring(7)));
                }
                // The files go with the form fields under the name "images"; an empty list posts
                // text only.
                String json = HttpTool.postHttp("API/Say/AddSay", map, images, "images");
                JSONObject ob = new JSONObject(json);
                String status = ob.getString("Status");
                // Msg is read before the status check, so a failed post shows the server's reason,
                // while an exception keeps "发布失败".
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
                MyToast.show(PublishMessageActiity.this, "发布成功", Toast.LENGTH_SHORT);
                // DiscoverFragment reloads its list on resume.
                Common.isDelDiscover = true;
                clickLeft(null);
            } else {
                MyToast.show(PublishMessageActiity.this, msg, Toast.LENGTH_SHORT);
            }
        }
    }
}
