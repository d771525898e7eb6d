/*
 * Shows a posted task passed in through the launching Intent and lets a logged-in user bid on it.
 * onCreate binds the header, copies the task's title, city, status, budget and remaining time into
 * labels, and finds the bid form and the shared loading overlay. AcceptOrders validates the form,
 * then either sends a guest to LoginActivity or starts AcceptOrdersTask. That task posts the bid
 * to API/Square/SubmitOrder while the overlay animates and, on a "y" status, returns result code
 * 500 and finishes.
 */
package com.melnoza.bingo.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melnoza.bingo.R;
import com.melnoza.bingo.common.Common;
import com.melnoza.bingo.entity.FindServiceEntity;
import com.melnoza.bingo.util.HttpTool;
import com.melnoza.bingo.util.MyToast;
import com.melnoza.bingo.util.Utils;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 我要接单
 */
public class AcceptOrdersActivity extends Activity {
	private TextView dock_center_tv;
	private ImageView dock_left_iv;
	/**
	 * Deserialized from the "findServiceEntity" Intent extra in onCreate; it must be present,
	 * since onCreate and the background task read it without a null check.
	 */
	private FindServiceEntity findServiceEntity;
	private TextView title_tv;
	private TextView city_tv;
	private TextView isApprove_tv;
	private TextView time_tv;
	private TextView isEntrust_tv;
	private TextView money_tv;
	private EditText money_et;
	private EditText time_et;
	private EditText summary_et;
	private CheckBox isHideMoney_cb;
	private CheckBox isEndOver_cb;
	
	private LinearLayout common_progressbar;
	private ImageView common_progress_iv;
	private TextView common_progress_tv;
	/**
	 * Frame animation taken from the progress image's background in onCreate; AcceptOrdersTask
	 * starts it before the request and stops it afterwards.
	 */
	private AnimationDrawable animationDrawable;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.accept_orders);
		dock_left_iv=(ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_center_tv=(TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setVisibility(View.VISIBLE);
		dock_center_tv.setText("我要接单");
		
		findServiceEntity=(FindServiceEntity) getIntent().getSerializableExtra("findServiceEntity");
		
		title_tv=(TextView) findViewById(R.id.tv_accept_orders_title);
		city_tv=(TextView) findViewById(R.id.tv_accept_orders_city);
		isApprove_tv=(TextView) findViewById(R.id.tv_accept_orders_isApprove);
		time_tv=(TextView) findViewById(R.id.tv_accept_orders_time);
		isEntrust_tv=(TextView) findViewById(R.id.tv_accept_orders_isEntrust);
		money_tv=(TextView) findViewById(R.id.tv_accept_orders_money);
		title_tv.setText(findServiceEntity.getTitle());
		city_tv.setText(findServiceEntity.getCity());
		isApprove_tv.setText((findServiceEntity.getIsApprove()==true)?"投标中":"已过期");
		if(findServiceEntity.getIsEntrust()){
			isEntrust_tv.setVisibility(View.VISIBLE);
		}else{
			isEntrust_tv.setVisibility(View.GONE);
		}
		money_tv.setText("￥" + findServiceEntity.getMoney());
		// Remaining time is computed once, against the current clock, and is not refreshed while
		// the screen stays open.
		time_tv.setText("剩余："+Utils.getSurplusTime(findServiceEntity.getEndDate(), new Date()));
		
		money_et=(EditText) findViewById(R.id.et_accept_orders_money);
		time_et=(EditText) findViewById(R.id.et_accept_orders_time);
		summary_et=(EditText) findViewById(R.id.et_accept_orders_summary);
		isHideMoney_cb=(CheckBox) findViewById(R.id.cb_accept_orders_isHideMoney);
		isEndOver_cb=(CheckBox) findViewById(R.id.cb_accept_orders_isEndOver);
		
		common_progressbar=(LinearLayout) findViewById(R.id.common_progressbar);
		common_progress_iv=(ImageView) findViewById(R.id.common_progress_iv);
		common_progress_tv=(TextView) findViewById(R.id.common_progress_tv);
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		animationDrawable = (AnimationDrawable)common_progress_iv.getBackground();
	}

	/**
	 * 关闭键盘
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Hides the soft keyboard using the summary field's window token.
		imm.hideSoftInputFromWindow(summary_et.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	
	public void clickLeft(View v){
		finish();
		// Back-style slide transition, applied right after finish().
		overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
	}
	
	/**
	 * 提交接单
	 * @param v
	 */
	public void AcceptOrders(View v){
		
		// Bid amount and required time are mandatory: the first empty one gets an inline error and
		// stops submission. The summary may be empty.
		String money = money_et.getText().toString();
		if(TextUtils.isEmpty(money)){
			money_et.setError("请填写任务出价");
			return ;
		}
		
		String time = time_et.getText().toString();
		if(TextUtils.isEmpty(time)){
			time_et.setError("请填写所需时间");
			return ;
		}
		
		String summary = summary_et.getText().toString();
		
		// A guest is sent to LoginActivity and nothing is submitted; the user must tap submit
		// again after logging in.
		if(!Common.currUser.getisLogin()){
			MyToast.show(this, "请先登录", Toast.LENGTH_SHORT);
			Intent intent = new Intent(this,LoginActivity.class);
			startActivity(intent);
		}else{
			// Checkbox states travel as "1" or "0". The argument order (money, time, summary,
			// hide-money, end-over) must match the indexes read in doInBackground.
			String isHideMoney = (isHideMoney_cb.isChecked())?"1":"0" ;
			String isEndOver = (isEndOver_cb.isChecked())?"1":"0" ;
			new AcceptOrdersTask().execute(money,time,summary,isHideMoney,isEndOver);
		}
	}
	
	
	
	/**
	 * msg is the toast shown on completion and defaults to the failure text, so an exception still
	 * reports something. flag, cleared in onPreExecute when there is no network, makes
	 * doInBackground return "n" without sending a request.
	 */
	private class AcceptOrdersTask extends AsyncTask<String, String, String>{
		String msg = "提交失败";
		boolean flag = true;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before the worker starts. The overlay is shown even when the
			// network is down, and onPostExecute handles that "n" result like any other failure.
			if (!Utils.isOpenNetwork(AcceptOrdersActivity.this)) {
				msg = "当前网络不可用";
				flag = false;
			} 
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在提交...");
			animationDrawable.start();
		}
		@Override
		protected String doInBackground(String... arg0) {
			if(!flag){
				return "n" ;
			}
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("UserId", Common.currUser.getId()+"");
			params.put("UserName", Common.currUser.getUser_name());
			params.put("TaskId", findServiceEntity.getID()+"");
			params.put("CompleteTime", arg0[1]);
			params.put("Summary", arg0[2]);
			params.put("Money", arg0[0]);
			params.put("IsHideMoney", arg0[3]);
			params.put("IsEndOvert", arg0[4]);
			try {
				// The reply is parsed as JSON. Only Status "y" counts as success; any other status
				// copies the server's Msg into the toast text. A network or parse exception falls
				// through to "n" with the default message.
				String json = HttpTool.postHttp("API/Square/SubmitOrder", params);
				JSONObject obj = new JSONObject(json);
				String status = obj.getString("Status");
				if("y".equals(status)){
					msg = "提交成功";
					return "y" ;
				}else{
					msg = obj.getString("Msg");
					return "n";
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
			MyToast.show(AcceptOrdersActivity.this, msg, Toast.LENGTH_SHORT);
			if("y".equals(result)){
				// Reports success to the launching activity with result code 500 before closing
				// with the forward transition.
				setResult(500);
				finish();
				overridePendingTransition(R.anim.translate_out, R.anim.translate_in);
			}
		}
	}
}
