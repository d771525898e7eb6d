/*
 * Hosts the main screen: five fragment pages in a pager driven by four bottom tabs, where the
 * fourth tab opens one of two "me" pages depending on whether the current user is a logged-in
 * photographer. The fragment list and the pager are kept in public statics so other code can reach
 * them. Only the newest instance is kept, because each new one finishes the previous one. It also
 * runs the avatar and background picker: a dialog starts the camera or the gallery, and the
 * resulting file path goes to the photographer page as avatar or background according to
 * imageType.
 */
package com.melnoza.bingo.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.melnoza.bingo.R;
import com.melnoza.bingo.common.Common;
import com.melnoza.bingo.fragment.DiscoverFragment;
import com.melnoza.bingo.fragment.MainFragment;
import com.melnoza.bingo.fragment.MeCameristFragment;
import com.melnoza.bingo.fragment.MeNormalFragment;
import com.melnoza.bingo.fragment.SquareFragment;
import com.melnoza.bingo.util.ImageTool;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 主页面: 首页, 广场, 发现, 我的
 *
 * Pages: 0 MainFragment, 1 SquareFragment, 2 DiscoverFragment, 3 MeNormalFragment (customer or
 * guest), 4 MeCameristFragment (logged-in photographer). The tab "我的" opens 3 or 4.
 */
public class MainActivity extends FragmentActivity {

    /**
     * Filled in a fixed order in onCreate; onResume relies on index 1 being the square and
     * onActivityResult on index 4 being the photographer page.
     */
    public static List<Fragment> fragmentsList;
    public static ViewPager mViewPager;

    /** The running instance: a new one (after a login) replaces it. */
    private static MainActivity instance;

    /**
     * Tab views in order 0..3; tab i shows page i, except tab 3, which is resolved by getMePage.
     */
    private List<TextView> tabs = new ArrayList<TextView>();

    /** 0: the picked image is the avatar, 1: the background. */
    private int imageType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Only one main screen is kept: a previous instance is finished before this one takes its
        // place.
        if (instance != null) {
            instance.finish();
        }
        instance = this;

        // A new list on every creation, so the static always points at this instance's fragments;
        // the adapter reads it by position.
        fragmentsList = new ArrayList<Fragment>();
        fragmentsList.add(new MainFragment());
        fragmentsList.add(new SquareFragment());
        fragmentsList.add(new DiscoverFragment());
        fragmentsList.add(new MeNormalFragment());
        fragmentsList.add(new MeCameristFragment());

        mViewPager = (ViewPager) findViewById(R.id.main_viewpager);
        // Every page stays alive, because the pages call each other through fragmentsList.
        mViewPager.setOffscreenPageLimit(fragmentsList.size() - 1);
        mViewPager.setAdapter(new MyAdapter(getSupportFragmentManager()));
        mViewPager.setOnPageChangeListener(new MyOnPageChangeListener());

        tabs.add((TextView) findViewById(R.id.main_tab_0));
        tabs.add((TextView) findViewById(R.id.main_tab_1));
        tabs.add((TextView) findViewById(R.id.main_tab_2));
        tabs.add((TextView) findViewById(R.id.main_tab_3));
        for (int i = 0; i < tabs.size(); i++) {
            tabs.get(i).setOnClickListener(new TabClickListener(i));
        }

        // Common.pageIndex chooses the start page. A stored 3 or 4 is resolved again, so a stored
        // 4 opens 3 if the current user is no longer a logged-in photographer.
        int page = Common.pageIndex;
        if (page == 3 || page == 4) {
            page = getMePage();
        }
        back(page);
    }

    /**
     * The "me" page of the current user: 4 for a logged-in photographer, else 3.
     */
    private int getMePage() {
        // A null user or one not logged in always gets 3; group_id 2 selects the photographer
        // page.
        if (Common.currUser != null && Common.currUser.isLogin()
                && Common.currUser.getGroup_id() == 2) {
            return 4;
        }
        return 3;
    }

    /**
     * Shows page index.
     */
    public void back(int index) {
        // false jumps to the page without the scroll animation.
        mViewPager.setCurrentItem(index, false);
        selectTab(index);
    }

    private void selectTab(int index) {
        // Pages 3 and 4 share the fourth tab, so index 4 highlights tab 3.
        int tab = index > 3 ? 3 : index;
        for (int i = 0; i < tabs.size(); i++) {
            if (i == tab) {
                tabs.get(i).setTextColor(getResources().getColor(R.color.common_green));
            } else {
                tabs.get(i).setTextColor(getResources().getColor(R.color.common_gray));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A follow changed somewhere: the photographer list of the square reloads.
        SquareFragment square = (SquareFragment) fragmentsList.get(1);
        // getView is null until the square fragment has created its view, so flash is skipped in
        // that case.
        if (Common.isAttrModify == 1 && square.getView() != null) {
            square.flash();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The older instance is destroyed after the new one has set instance, so it must not null
        // out the new reference.
        if (instance == this) {
            instance = null;
        }
    }

    /**
     * 修改头像
     */
    public void showImageDialog() {
        // imageType is read later in onActivityResult, after the picker returns, to decide where
        // the path goes.
        imageType = 0;
        showDialog();
    }

    /**
     * 修改背景
     */
    public void showBGDialog() {
        imageType = 1;
        showDialog();
    }

    private void showDialog() {
        final Dialog dialog = new Dialog(this, R.style.Theme_dialog);
        View view = View.inflate(this, R.layout.dialog_image, null);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        view.findViewById(R.id.dialog_image_tv_0).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // A fixed file name: any earlier capture is deleted first, so the exists check in
                // onActivityResult reflects only this capture.
                File f = new File(ImageTool.ALBUM_PATH + "main.jpg");
                if (f.exists()) {
                    f.delete();
                }
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
                // Request 20 is the camera; request 10 is the gallery chooser below.
                startActivityForResult(intent, 20);
                dialog.dismiss();
            }
        });

        view.findViewById(R.id.dialog_image_tv_1).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(Intent.createChooser(intent, "选择图片"), 10);
                overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
                dialog.dismiss();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String path = null;
        // Gallery: the content uri is resolved to a file path through the media DATA column. Any
        // exception in the query leaves path null, and then nothing is updated.
        if (requestCode == 10) {
            if (data == null) {
                return;
            }
            Uri uri = data.getData();
            try {
                String[] filePathColumn = { MediaStore.Images.Media.DATA };
                Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                path = cursor.getString(columnIndex);
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == 20) {
            // The camera writes to main.jpg itself and returns no data, so only the result code
            // and the file's existence are checked.
            if (resultCode != RESULT_OK) {
                return;
            }
            File f = new File(ImageTool.ALBUM_PATH + "main.jpg");
            if (f.exists()) {
                path = f.getAbsolutePath();
            }
        }
        // Both sources end here. The path always goes to the photographer page at index 4, as the
        // avatar when imageType is 0 and as the background otherwise.
        if (!TextUtils.isEmpty(path)) {
            MeCameristFragment fragment = (MeCameristFragment) fragmentsList.get(4);
            if (imageType == 0) {
                fragment.flushFace(path);
            } else {
                fragment.flushBG(path);
            }
        }
    }

    /**
     * Each listener keeps the tab index it was given in onCreate.
     */
    private class TabClickListener implements View.OnClickListener {
        private int tab;

        public TabClickListener(int tab) {
            this.tab = tab;
        }

        @Override
        public void onClick(View v) {
            // The fourth tab is resolved at click time, so a login change after start is taken
            // into account.
            if (tab == 3) {
                back(getMePage());
            } else {
                back(tab);
            }
        }
    }

    /**
     * getItem hands out the instances already held in fragmentsList, so the pages are the same
     * objects that other code reaches through the static list.
     */
    private class MyAdapter extends FragmentPagerAdapter {

        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragmentsList.get(position);
        }

        @Override
        public int getCount() {
            return fragmentsList.size();
        }
    }

    private class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int index) {
            // Pages are also changed by the fragments (the logout of MeCameristFragment).
            selectTab(index);
        }
    }

    /**
     * A ViewPager that is not swiped: the pages change only by the tabs, because pages 3 and 4
     * are two versions of the same tab.
     */
    public static class NoScrollViewPager extends ViewPager {

        public NoScrollViewPager(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        /**
         * Returning false from both touch methods means this pager neither intercepts nor handles
         * touches: its children still get them, and a swipe never moves the page.
         */
        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            return false;
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            return false;
        }
    }
}
