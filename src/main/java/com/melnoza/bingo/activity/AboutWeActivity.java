/*
 * Shows a static About Us screen with the shared top bar: it makes the left back icon and the
 * centered title visible, then sets them. clickLeft closes the screen with a slide-back
 * transition.
 */
package com.melnoza.bingo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnoza.bingo.R;

public class AboutWeActivity extends Activity {

	private ImageView dock_left_iv;
	private TextView dock_center_tv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_we);
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_center_tv =  (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setVisibility(View.VISIBLE);
		dock_center_tv.setText("关于我们");

	}

	// 单击事件
	public void clickLeft(View view) {
		// Public with a single View parameter, the form a layout onClick attribute can bind to;
		// the transition must follow finish to take effect.
		this.finish();
		// 推出效果
		this.overridePendingTransition(R.anim.translate_out_back,
				R.anim.translate_in_back);
	}
}
