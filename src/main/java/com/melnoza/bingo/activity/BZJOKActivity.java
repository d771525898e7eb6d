/*
 * Shows the deposit explanation screen and lets the current user withdraw their deposit. Tapping
 * submit opens a confirm dialog, and confirming runs GetBZJ, which posts the user id to the
 * deposit-extraction endpoint off the main thread. On success the deposit is added to the shared
 * Common.currUser balance and the deposit is zeroed. The withdrawals screen then opens and this
 * screen closes; otherwise a toast shows the reason. The loading overlay and its frame animation
 * set up in onCreate are used by the task, so onCreate must have run before the task starts.
 */
package com.melnoza.bingo.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melnoza.bingo.R;
import com.melnoza.bingo.common.Common;
import com.melnoza.bingo.util.HttpTool;
import com.melnoza.bingo.util.LogUtil;
import com.melnoza.bingo.util.MyToast;
import com.melnoza.bingo.util.Utils;

import java.util.HashMap;

import org.json.JSONObject;

public class BZJOKActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_baozhengjin_ok);
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setVisibility(View.VISIBLE);
		dock_center_tv.setText("保证金");
		common_progressbar = (LinearLayout) findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) findViewById(R.id.common_progress_tv);
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		// getBackground returns the drawable set just above from the animation resource; the cast
		// relies on that resource being a frame animation, which the task later starts and stops.
		animationDrawable = (AnimationDrawable) common_progress_iv.getBackground();
		shuoming_tv = (TextView) findViewById(R.id.shuoming);
		// The amount shown comes from Common.currUser, so a user must already be loaded when this
		// screen opens.
		shuoming_tv.setText("        您已在本应用完成三单的拍摄，为保证用户与摄影师双方交易按约定执行，我们将收取您￥"+Common.currUser.getNeeddeposit()+"元保证金，该费用用于摄影师未按时履行拍摄职责时，按违约比例赔偿于用户。摄影师提取保证金后，该账户将不能继续接单。");
	}

	private ImageView dock_left_iv;
	private TextView dock_center_tv,shuoming_tv;
	private LinearLayout common_progressbar;
	private ImageView common_progress_iv;
	private TextView common_progress_tv;
	private AnimationDrawable animationDrawable;
	
	/**
	 * The View argument is ignored; nothing is sent until the user confirms in the dialog.
	 */
	public void submit(View v){
		showAlterDialog();
	}
	
	/**
	 * Also called with null after a successful withdrawal, so it must not use its argument.
	 */
	public void clickLeft(View v) {
		finish();
		overridePendingTransition(R.anim.translate_out_back,R.anim.translate_in_back);
	}
	
	private void showAlterDialog(){
		final Dialog dialog = new Dialog(this,R.style.Theme_dialog);
		View dialogView = View.inflate(this, R.layout.dialog, null);
		
		TextView title_tv = (TextView) dialogView.findViewById(R.id.dialog_title);
		TextView content_tv = (TextView) dialogView.findViewById(R.id.dialog_content);
		TextView quxiao = (TextView) dialogView.findViewById(R.id.dialog_quxiao);
		TextView queren = (TextView) dialogView.findViewById(R.id.dialog_queren);
		
		title_tv.setText("温馨提醒");
		content_tv.setText("提取保证金后您将不再享有接单权利，确认要提取保证金吗？");
		quxiao.setText("取消");
		queren.setText("确认");
		
		//取消
		quxiao.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		//确认提取
		queren.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// execute returns at once and the task reports back through the activity's own
				// views, so dismissing the dialog right after does not affect it.
				new GetBZJ().execute();
				dialog.dismiss();
			}
		});
		
		dialog.setContentView(dialogView);
		// Touching outside closes the dialog like the cancel button, without starting the task.
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	private class GetBZJ extends AsyncTask<String, String, String>{
		/**
		 * Default failure text, replaced by the offline text in onPreExecute or by the server's
		 * Msg once a response is parsed.
		 */
		String msg = "加载失败";
		/**
		 * Cleared when no network is found, so doInBackground returns "n" without a request.
		 */
		boolean flag = true;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(!Utils.isOpenNetwork(BZJOKActivity.this)){
				msg = "当前网络不可用";
				flag = false;
			}
			// The overlay is shown even when offline, and onPostExecute hides it because the
			// animation was started here.
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
		}

		@Override
		protected String doInBackground(String... params) {
			if(!flag)
				return "n";
			
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("UserId", Common.currUser.getId()+"");
			try {
				String json = HttpTool.postHttp("API/Trade/ExtractDeposit",map);
				LogUtil.i("ordernumber",json);
				JSONObject ob = new JSONObject(json);
				String status = ob.getString("Status");
				// Msg is read before Status is checked, so on a refusal the toast shows the
				// server's own reason.
				msg = ob.getString("Msg");
				if("y".equals(status)){
					// Adds the deposit to the balance with two decimals, e.g. amount "100.5" and
					// deposit "200" give "300.50". A non-numeric value throws, and the catch turns
					// that into "n" with the last msg set.
					Common.currUser.setAmount(String.format("%.2f", (Double.parseDouble(Common.currUser.getAmount()) + Double.parseDouble(Common.currUser.getNeeddeposit()))));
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
			// The overlay is hidden only if the animation is running, which it is whenever
			// onPreExecute started it.
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			
			if("y".equals(result)){
				Intent intent = new Intent(BZJOKActivity.this,IWantWithdrawalsActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.translate_in_back,R.anim.translate_out_back);
				// The deposit is zeroed locally, and clickLeft then finishes this screen so going
				// back from the withdrawals screen does not return here.
				Common.currUser.setDeposit(0);
				BZJOKActivity.this.clickLeft(null);
			}else{
				MyToast.show(BZJOKActivity.this, msg, Toast.LENGTH_SHORT);
			}
		}
		
	}
}
