// Stand-in for the multi-photo picker's screen: lists the image files in the device's Pictures
// and DCIM folders as checkable rows, allows at most the int extra "can_add_image_size" picks,
// and on OK returns result code 500 with the Serializable extra "image_list", an
// ArrayList<ImageItem> of the picked files. Built in code, without resources.
package com.nui.multiphotopicker.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nui.multiphotopicker.model.ImageItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ImageBucketChooseActivity extends Activity {

    private final List<File> images = new ArrayList<File>();
    private int maxCount;
    private ListView list;
    private TextView title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        maxCount = getIntent().getIntExtra("can_add_image_size", 9);
        // Images are found only by walking the Pictures and DCIM folders, not through the media
        // store's albums as the library's bucket screen does, so pictures saved elsewhere do not
        // appear.
        findImages(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
        findImages(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
        int pad = (int) (8 * getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        title = new TextView(this);
        title.setTextSize(18);
        title.setPadding(pad, pad, pad, pad);
        root.addView(title, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        List<String> names = new ArrayList<String>();
        for (File image : images) {
            names.add(image.getName());
        }
        list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (list.isItemChecked(position) && list.getCheckedItemCount() > maxCount) {
                    list.setItemChecked(position, false);
                    Toast.makeText(ImageBucketChooseActivity.this, "最多选择" + maxCount + "张图片",
                            Toast.LENGTH_SHORT).show();
                }
                showCount();
            }
        });
        TextView empty = new TextView(this);
        empty.setText("没有找到图片");
        empty.setPadding(pad, pad, pad, pad);
        root.addView(empty, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        list.setEmptyView(empty);
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        Button ok = new Button(this);
        ok.setText("确定");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });
        root.addView(ok, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        setContentView(root);
        showCount();
    }

    /** Adds the image files under dir, its sub-folders included, in the order of their names. */
    private void findImages(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            String name = file.getName().toLowerCase();
            if (file.isDirectory()) {
                findImages(file);
            } else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")
                    || name.endsWith(".gif") || name.endsWith(".bmp") || name.endsWith(".webp")) {
                images.add(file);
            }
        }
    }

    private void showCount() {
        title.setText("选择图片 (" + list.getCheckedItemCount() + "/" + maxCount + ")");
    }

    private void done() {
        ArrayList<ImageItem> picked = new ArrayList<ImageItem>();
        SparseBooleanArray checked = list.getCheckedItemPositions();
        for (int i = 0; i < images.size(); i++) {
            if (checked.get(i)) {
                ImageItem item = new ImageItem();
                item.sourcePath = images.get(i).getAbsolutePath();
                picked.add(item);
            }
        }
        Intent data = new Intent();
        data.putExtra("image_list", picked);
        setResult(500, data);
        finish();
    }
}
