/*
 * Shows the confirmation screen opened after a successful VIP payment: a title bar and a notice
 * that includes the fee from Common.currUser.getViplimit(). Its back button closes it.
 */
package com.melnoza.bingo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnoza.bingo.R;
import com.melnoza.bingo.common.Common;

public class VIPOKActivity extends Activity {
	private TextView dock_center_tv;
	private ImageView dock_left_iv;
	private TextView shuoming_tv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vip_ok);
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setVisibility(View.VISIBLE);
		dock_center_tv.setText("VIP会员");
		shuoming_tv = (TextView) findViewById(R.id.shuoming);
		// The fee is read when the screen is created, so the notice shows currUser's viplimit at
		// that moment, e.g. "50" appears as "￥50元".
		shuoming_tv.setText("        您已在本应用完成三单的拍摄，为保证用户与摄影师双方交易按约定执行，我们将收取您￥"
				+ Common.currUser.getViplimit()
				+ "元保证金，该费用用于摄影师未按时履行拍摄职责时，按违约比例赔偿于用户。摄影师提取保证金后，该账户将不能继续接单。");
	}

	/**
	 * 返回
	 * 
	 * @param view
	 */
	public void clickLeft(View view) {
		// Closes with the same reverse transition that VIPActivity.clickLeft uses.
		finish();
		this.overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
	}

}
