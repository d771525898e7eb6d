/*
 * Shows the user's orders on two swipeable pages, OrderConductFragment then
 * OrderSuccessedFragment, under a two-tab header with a sliding underline. onCreate builds the
 * page list, attaches it to the pager through myAdapter, and wires both the page listener and the
 * tab clicks. A tab click only moves the pager, and all header changes happen in onPageSelected,
 * which shares currIndex and offset with the underline animation. Switching to the second page
 * sends message 1 to its handler, and flush sends message 2.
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
import com.melnoza.bingo.fragment.OrderConductFragment;
import com.melnoza.bingo.fragment.OrderSuccessedFragment;
import com.melnoza.bingo.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的订单
 */
public class MyOrderActivity extends FragmentActivity {
	private ImageView dock_left_iv;
	private TextView dock_center_tv;
	private ArrayList<Fragment> fragmentsList;

	/**
	 * Set in onCreate to half the screen width, so tab n's underline starts at offset*n pixels.
	 */
	private int offset = 0;// 动画图片偏移量
	private int currIndex = 0;// 当前页卡编号
	private View square_slider;
	private List<TextView> category_tv_lists = new ArrayList<TextView>();
	private ViewPager viewpager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_orders);
		viewpager = (ViewPager) findViewById(R.id.mViewPager);
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setVisibility(View.VISIBLE);
		dock_center_tv.setText("我的订单");
		fragmentsList = new ArrayList<Fragment>();
		// Position 1 must stay OrderSuccessedFragment, because onPageSelected and flush cast it to
		// that type.
		// After a recreation the manager restores the pager's fragments and the adapter shows those,
		// so they are taken back; new ones only on a fresh start.
		FragmentManager fm = getSupportFragmentManager();
		// FragmentPagerAdapter tags each page it adds with this name, built from the pager id and
		// the position, so the lookup finds the restored instance.
		Fragment page0 = savedInstanceState == null ? null : fm.findFragmentByTag("android:switcher:" + R.id.mViewPager + ":0");
		Fragment page1 = savedInstanceState == null ? null : fm.findFragmentByTag("android:switcher:" + R.id.mViewPager + ":1");
		fragmentsList.add(page0 != null ? page0 : new OrderConductFragment());
		fragmentsList.add(page1 != null ? page1 : new OrderSuccessedFragment());

		viewpager.setCurrentItem(0);
		viewpager.setAdapter(new myAdapter(getSupportFragmentManager()));
		viewpager.setOnPageChangeListener(new MyOnPageChangeListener());

		category_tv_lists.add((TextView) findViewById(R.id.square_tv_category_1));
		category_tv_lists.add((TextView) findViewById(R.id.square_tv_category_2));
		square_slider = findViewById(R.id.square_slider);
		// Example: on a 1080-pixel-wide screen offset is 540, and the underline is sized 540 px
		// wide by 3 dp tall.
		offset = (int) (Utils.getScreenWidth(this) / 2.0f);
		square_slider.setLayoutParams(new LinearLayout.LayoutParams(offset, Utils.dip2px(this, 3)));
		LinearLayout square_ll_category_1 = (LinearLayout) findViewById(R.id.square_ll_category_1);
		LinearLayout square_ll_category_2 = (LinearLayout) findViewById(R.id.square_ll_category_2);
		square_ll_category_1.setOnClickListener(new MyClickListener(0));
		square_ll_category_2.setOnClickListener(new MyClickListener(1));


	}

	/**
	 * overridePendingTransition follows finish so the back-slide animations apply to this exit.
	 */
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
				// Example: going from page 0 to 1 with offset 540 slides the underline from x 0 to
				// 540; fill-after keeps it there, because its layout position never changes.
				Animation animation = new TranslateAnimation(offset * currIndex, offset * tag, 0, 0);
				animation.setFillAfter(true);
				animation.setDuration(500);
				square_slider.startAnimation(animation);
				// The old label is reset before currIndex is overwritten, since afterwards the
				// previous tab index is lost.
				category_tv_lists.get(currIndex).setTextColor((Color.WHITE));
				currIndex = tag;
				category_tv_lists.get(currIndex).setTextColor((getResources().getColor(R.color.common_green)));
				if (currIndex == 1) {
					OrderSuccessedFragment f = (OrderSuccessedFragment) fragmentsList.get(1);
					f.handler.sendEmptyMessage(1);
				}
			}
		}

	}

	/**
	 * Holds a page index and only moves the pager; the underline and label colors follow from
	 * onPageSelected.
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
	 * fragmentsList is built in onCreate, so this must only be called after it.
	 */
	public void flush() {
		OrderSuccessedFragment f = (OrderSuccessedFragment) fragmentsList.get(1);
		f.handler.sendEmptyMessage(2);
	}

}
