/*
 * Shows the image urls in Common.imageToSeeList in a full-screen swipeable pager, with a one-based
 * counter in the title, starting at Common.selectIndex clamped into the list. The optional buttons
 * act on shared Common statics: deleting shortens the shared list and rebuilds the pager, choosing
 * a cover writes the page back to Common.selectIndex and closes, and comments open another screen
 * with the received case id. The same result Intent object is handed to setResult at start, so an
 * extra put into it before finish is part of what the caller receives.
 */
package com.melnoza.bingo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnoza.bingo.R;
import com.melnoza.bingo.common.Common;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 查看大图
 *
 * The urls are Common.imageToSeeList, the first page Common.selectIndex. The buttons:
 * 删除 (Common.imageToSeeIshow, the editors) removes the image from Common.imageToSeeList;
 * 设为封面 (Common.imageToSeeIshowFace) returns "click"=true with Common.selectIndex at the page;
 * 评论 (Common.imageToSeeIshowComm) opens CommActivity for the extra "CaseId".
 */
public class ImageToSeeActivity extends Activity {

    private ImageView dock_left_iv;
    private TextView dock_center_tv;
    private ViewPager viewPager;
    private TextView delete_tv, face_tv, comm_tv;
    private int caseId;
    /**
     * Passed to setResult in onCreate; clickFace adds its extra to this same object later, so it
     * has to stay the one instance.
     */
    private Intent result = new Intent();

    DisplayImageOptions options;
    protected ImageLoader imageLoader = ImageLoader.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_to_see);
        dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
        dock_left_iv.setVisibility(View.VISIBLE);
        dock_left_iv.setImageResource(R.drawable.back);
        dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
        dock_center_tv.setVisibility(View.VISIBLE);

        // -1 when the starter sends no case id; clickComm forwards it unchanged.
        caseId = getIntent().getIntExtra("CaseId", -1);
        // The callers read Common.imageToSeeList back for any result.
        setResult(RESULT_OK, result);

        // A missing or failing url shows the default background; loaded images are cached in
        // memory and on disc, so swiping back does not load them again.
        options = new DisplayImageOptions.Builder()
        .showImageForEmptyUri(R.drawable.default_image_background)
        .showImageOnFail(R.drawable.default_image_background)
        .cacheInMemory(true)
        .cacheOnDisc(true)
        .build();

        delete_tv = (TextView) findViewById(R.id.image_to_see_delete);
        face_tv = (TextView) findViewById(R.id.image_to_see_face);
        comm_tv = (TextView) findViewById(R.id.image_to_see_comm);
        // Each button is shown only when the starter set its Common flag before launching this
        // screen.
        delete_tv.setVisibility(Common.imageToSeeIshow ? View.VISIBLE : View.GONE);
        face_tv.setVisibility(Common.imageToSeeIshowFace ? View.VISIBLE : View.GONE);
        comm_tv.setVisibility(Common.imageToSeeIshowComm ? View.VISIBLE : View.GONE);

        viewPager = (ViewPager) findViewById(R.id.image_to_see_viewpager);
        // Only page selection matters here: the counter is rewritten after every swipe.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                showIndex();
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        showPage(Common.selectIndex);
    }

    /**
     * A new adapter is set on each call so the pager rebuilds its pages after the list has
     * changed. The position is clamped into 0..size-1: with 3 urls a position of 5 becomes 2, and
     * with an empty list it becomes -1 and then 0.
     */
    private void showPage(int position) {
        viewPager.setAdapter(new ImageAdapter());
        if (position >= Common.imageToSeeList.size()) {
            position = Common.imageToSeeList.size() - 1;
        }
        if (position < 0) {
            position = 0;
        }
        viewPager.setCurrentItem(position, false);
        showIndex();
    }

    private void showIndex() {
        // One-based counter: the second of 4 images shows 2/4.
        dock_center_tv.setText((viewPager.getCurrentItem() + 1) + "/" + Common.imageToSeeList.size());
    }

    /**
     * 删除当前图片
     */
    public void clickDelete(View view) {
        // Index into Common.imageToSeeList, which the adapter reads directly.
        int position = viewPager.getCurrentItem();
        if (position < Common.imageToSeeList.size()) {
            Common.imageToSeeList.remove(position);
            // The editors' cover (Common.index) stays on its photo; the first one replaces a deleted cover.
            if (position < Common.index) {
                Common.index--;
            } else if (position == Common.index) {
                Common.index = 0;
            }
        }
        // With nothing left to show, the screen closes instead of rebuilding an empty pager.
        if (Common.imageToSeeList.size() == 0) {
            clickLeft(null);
            return;
        }
        // Reopening at the same index shows the following image. After deleting the last one, for
        // example index 2 of 3, showPage clamps 2 to 1.
        showPage(position);
    }

    /**
     * 设为封面
     */
    public void clickFace(View view) {
        // The chosen page goes back through the shared static, and the result Intent only carries
        // the flag.
        Common.selectIndex = viewPager.getCurrentItem();
        result.putExtra("click", true);
        clickLeft(null);
    }

    /**
     * 评论
     */
    public void clickComm(View view) {
        Intent intent = new Intent(this, CommActivity.class);
        // Forwards the id received at start, which is -1 if none was given.
        intent.putExtra("CaseId", caseId);
        startActivity(intent);
        overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
    }

    public void clickLeft(View view) {
        finish();
        overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The callers set these modes before each start and do not clear them.
        Common.imageToSeeIshow = false;
        Common.imageToSeeIshowComm = false;
    }

    /**
     * Creates one ImageView per page on demand and loads the url at that index. The returned view
     * is itself the page key, so isViewFromObject compares identity and destroyItem removes that
     * view.
     */
    private class ImageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return Common.imageToSeeList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(ImageToSeeActivity.this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageLoader.displayImage(Common.imageToSeeList.get(position), imageView, options);
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
