/*
 * Task details screen with a header that has back and share icons, plus two tabs over a green
 * slider bar. Each tab's click listener moves the slider, swaps the two tab colours and shows
 * either the detail panel or the progress panel. currIndex holds the selected tab and offset holds
 * the width of one tab slot; the listener needs both to work out where the slider moves.
 */
package com.melnoza.bingo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnoza.bingo.R;
import com.melnoza.bingo.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class TaskDetailsActivity extends Activity {
	
	private ImageView dock_left_iv;
	private ImageView dock_right_iv;
	private TextView dock_center_tv;
	//滑动背景和偏移量
	private View square_slider;
	
	/**
	 * Half the screen width, which is one tab's slot and also the slider's width.
	 */
	private int offset = 0;
	private int currIndex = 0;
	
	private List<TextView> category_tv_lists = new ArrayList<TextView>();
	
	private LinearLayout task_detail;
	private LinearLayout task_progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_details);
		
		dock_left_iv = (ImageView)findViewById(R.id.dock_left_iv);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_right_iv = (ImageView)findViewById(R.id.dock_right_iv);
		dock_right_iv.setVisibility(View.VISIBLE);
		dock_right_iv.setImageResource(R.drawable.gray_share);
		dock_center_tv = (TextView)findViewById(R.id.dock_center_tv);
		dock_center_tv.setVisibility(View.VISIBLE);
		dock_center_tv.setText("任务详情");
		
		category_tv_lists.add(((TextView)findViewById(R.id.square_tv_category_1)));
		category_tv_lists.add(((TextView)findViewById(R.id.square_tv_category_2)));
		
		
		square_slider = findViewById(R.id.square_slider);
		offset = (int) (Utils.getScreenWidth(this)/2f);
		// Slider is one tab wide and 3 dp tall. On a 1080 px wide screen, offset is 540.
		square_slider.setLayoutParams(new LinearLayout.LayoutParams(offset, Utils.dip2px(this, 3)));
		
		task_detail= (LinearLayout)findViewById(R.id.service_detail_ll_0);
		task_progress = (LinearLayout)findViewById(R.id.service_progress_ll_1);
		
		
		
		LinearLayout square_ll_category_1 = (LinearLayout)findViewById(R.id.square_ll_category_1);
		LinearLayout square_ll_category_2 = (LinearLayout)findViewById(R.id.square_ll_category_2);
		
		square_ll_category_1.setOnClickListener(new MyClickListener(0));
		square_ll_category_2.setOnClickListener(new MyClickListener(1));
		
	}
	
	
	
	private class MyClickListener implements View.OnClickListener{
		int tag;
		public MyClickListener(int tag){
			this.tag = tag;
		}

		@Override
		public void onClick(View v) {
			if(currIndex != tag){
    			//开始滚动的偏移量等于原图片宽度*原来的id
    			Animation animation = new TranslateAnimation(offset*currIndex, offset*tag, 0, 0);
    			// Without fill-after the slider would snap back to x=0 when the 500 ms animation
    			// ends, because only the drawing moves, not the view.
    			animation.setFillAfter(true);
    			animation.setDuration(500);
    			square_slider.startAnimation(animation);
    			
    			// The index into category_tv_lists is the same as the listener tag, so tag 0 is
    			// the first tab and tag 1 the second.
    			category_tv_lists.get(currIndex).setTextColor(getResources().getColor(R.color.common_gray));
    			currIndex = tag;
    			category_tv_lists.get(currIndex).setTextColor(getResources().getColor(R.color.common_green));
    			
    			switch (tag) {
    			case 0:
    				task_detail.setVisibility(View.VISIBLE);
    				task_progress.setVisibility(View.GONE);
					break;

				// Any tag other than 0 shows the progress panel.
				default:
					task_detail.setVisibility(View.GONE);
    				task_progress.setVisibility(View.VISIBLE);
					break;
				}
			}
		}
	}
	
	
	
	public void clickLeft(View v){
		finish();
		overridePendingTransition(R.anim.translate_out_back,R.anim.translate_in_back);
	}
	
	public void clickRight(View v){
		
	}
}
