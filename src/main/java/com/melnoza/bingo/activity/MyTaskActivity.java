/*
 * Shows the user's tasks on two swipeable pages, TaskConductFragment then TaskSuccessedFragment,
 * under a two-tab header with a sliding underline, reusing the orders layout. onCreate builds the
 * page list, attaches it through myAdapter, and wires tab clicks to the pager. When the launching
 * intent carries index 1, it then opens straight on the second page. Header changes all happen in
 * onPageSelected, which shares currIndex and offset with the underline animation. The index field
 * suppresses the second page's message 1 only for that opening jump.
 */
package com.melnoza.bingo.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnoza.bingo.R;
import com.melnoza.bingo.fragment.TaskConductFragment;
import com.melnoza.bingo.fragment.TaskSuccessedFragment;
import com.melnoza.bingo.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的任务
 */
public class MyTaskActivity extends FragmentActivity {
	private ImageView dock_left_iv;
	private TextView dock_center_tv;
	private ArrayList<Fragment> fragmentsList;

	private int offset = 0;// 动画图片偏移量
	private int currIndex = 0;// 当前页卡编号
	private View square_slider;
	private List<TextView> category_tv_lists = new ArrayList<TextView>();
	private ViewPager viewpager;
	private myAdapter adapter;
	/**
	 * Read from the intent extra "index", default 0. It is cleared once the second page is shown,
	 * so only the opening jump skips message 1.
	 */
	private int index;// 控制直接跳转到已完成页面

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Same layout as the orders screen, so the same view ids are looked up below.
		setContentView(R.layout.my_orders);
		index = this.getIntent().getIntExtra("index", 0);
		viewpager = (ViewPager) findViewById(R.id.mViewPager);
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setVisibility(View.VISIBLE);
		dock_center_tv.setText("我的任务");
		fragmentsList = new ArrayList<Fragment>();
		// After a recreation the manager restores the pager's fragments and the adapter shows those,
		// so they are taken back; new ones only on a fresh start.
		FragmentManager fm = getSupportFragmentManager();
		// FragmentPagerAdapter tags each page it adds with this name, built from the pager id and
		// the position, so the lookup finds the restored instance.
		Fragment page0 = savedInstanceState == null ? null : fm.findFragmentByTag("android:switcher:" + R.id.mViewPager + ":0");
		Fragment page1 = savedInstanceState == null ? null : fm.findFragmentByTag("android:switcher:" + R.id.mViewPager + ":1");
		fragmentsList.add(page0 != null ? page0 : new TaskConductFragment());
		fragmentsList.add(page1 != null ? page1 : new TaskSuccessedFragment());

		viewpager.setCurrentItem(0);

		adapter = new myAdapter(getSupportFragmentManager());
		viewpager.setAdapter(adapter);
		viewpager.setOnPageChangeListener(new MyOnPageChangeListener());

		category_tv_lists.add((TextView) findViewById(R.id.square_tv_category_1));
		category_tv_lists.add((TextView) findViewById(R.id.square_tv_category_2));
		square_slider = findViewById(R.id.square_slider);
		// Example: on a 1080-pixel-wide screen offset is 540, giving a 540 px by 3 dp underline.
		offset = (int) (Utils.getScreenWidth(this) / 2.0f);
		square_slider.setLayoutParams(new LinearLayout.LayoutParams(offset, Utils.dip2px(this, 3)));
		LinearLayout square_ll_category_1 = (LinearLayout) findViewById(R.id.square_ll_category_1);
		LinearLayout square_ll_category_2 = (LinearLayout) findViewById(R.id.square_ll_category_2);
		square_ll_category_1.setOnClickListener(new MyClickListener(0));
		square_ll_category_2.setOnClickListener(new MyClickListener(1));
		// Kept last because onPageSelected recolors entries of category_tv_lists and moves
		// square_slider. Jumping earlier would index a still-empty list.
		if (index == 1) {
			viewpager.setCurrentItem(1);
		}

	}

	public void clickLeft(View view) {
		finish();
		overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
	}

	private class myAdapter extends FragmentPagerAdapter {

		public myAdapter(FragmentManager fm) {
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
		public void onPageSelected(int tag) {
			if (currIndex != tag) {
				// Existing pages stay in place, because getItemPosition is not overridden and
				// FragmentPagerAdapter then reports every page unchanged.
				adapter.notifyDataSetChanged();
				// Example: from page 0 to 1 with offset 540 the underline slides from x 0 to 540,
				// and fill-after holds it there.
				Animation animation = new TranslateAnimation(offset * currIndex, offset * tag, 0, 0);
				animation.setFillAfter(true);
				animation.setDuration(500);
				square_slider.startAnimation(animation);
				// 滑动时下方的动画条滑动
				category_tv_lists.get(currIndex).setTextColor((Color.WHITE));
				currIndex = tag;
				category_tv_lists.get(currIndex).setTextColor((getResources().getColor(R.color.common_green)));
				if (currIndex == 1) {
					// 直接跳转到已完成任务时不刷新,否则刷新
					if (index != 1) {
						TaskSuccessedFragment f = (TaskSuccessedFragment) fragmentsList.get(1);
						f.handler.sendEmptyMessage(1);

					}
					// Cleared so later returns to the second page send message 1 as usual.
					index = 0;
				}
			}
		}

	}

	/**
	 * Holds a page index and only moves the pager; the header changes come from onPageSelected.
	 */
	private class MyClickListener implements View.OnClickListener {
		int tag;

		public MyClickListener(int tag) {
			this.tag = tag;
		}

		@Override
		public void onClick(View v) {
			viewpager.setCurrentItem(tag);
		}
	};

	/**
	 * Sends message 2 to the second page's handler; fragmentsList exists only after onCreate.
	 */
	public void flush() {
		TaskSuccessedFragment f = (TaskSuccessedFragment) fragmentsList.get(1);
		f.handler.sendEmptyMessage(2);
	}

}
