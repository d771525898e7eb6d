/*
 * Edits the signed-in user's common profile fields and saves them to the server. onCreate fills
 * the form from Common.currUser and shows an address or email of "未知" or "null" as empty. The
 * address cannot be typed; tapping it opens a dialog with three linked wheels (province, city,
 * district) backed by the inherited data tables and current-name fields. submitModify requires
 * both name fields and then runs ModifyData, which posts all seven values. On success ModifyData
 * copies them into Common.currUser, sets Common.isModify to 1 and closes the screen.
 */
package com.melnoza.bingo.activity;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.melnoza.bingo.R;
import com.melnoza.bingo.common.Common;
import com.melnoza.bingo.util.HttpTool;
import com.melnoza.bingo.util.MyToast;
import com.melnoza.bingo.util.Utils;

import java.util.HashMap;
import java.util.Map;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

import org.json.JSONObject;

public class ModifyNormalDataActivity extends com.mrwujay.cascade.activity.BaseActivity {
	/**常用资料修改界面**/
	
	private TextView dock_center_tv;// 标题
	private ImageView dock_left_iv;// 左侧图片
	private LinearLayout common_progressbar;// 进度条
	private ImageView common_progress_iv;
	private TextView common_progress_tv;
	private AnimationDrawable animationDrawable;

	private EditText username_et;// 昵称
	private EditText nickname_et;// 真实姓名
	private RadioButton sex_men;// 男
	private RadioButton sex_women;// 女
	private EditText address_et;// 居住地址
	private EditText QQ_et;// QQ
	private EditText email_et;// 邮箱
	private EditText summary_et;// 简介

	private WheelView mViewProvince;
	private WheelView mViewCity;
	private WheelView mViewDistrict;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modify_normal_data);
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setVisibility(View.VISIBLE);
		dock_center_tv.setText("修改资料");
		username_et = (EditText) findViewById(R.id.et_modify_normal_data_username);
		nickname_et = (EditText) findViewById(R.id.et_modify_normal_data_nickname);
		sex_men = (RadioButton) findViewById(R.id.rb_modify_normal_data_men);
		sex_women = (RadioButton) findViewById(R.id.rb_modify_normal_data_women);
		address_et = (EditText) findViewById(R.id.et_modify_normal_data_address);
		// No input type and no focus, so the field never opens a keyboard and a tap only triggers
		// the click listener.
		address_et.setInputType(InputType.TYPE_NULL);
		address_et.setFocusable(false);// 居住地
		address_et.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showAlterDialog();
			}
		});
		QQ_et = (EditText) findViewById(R.id.et_modify_normal_data_QQ);
		email_et = (EditText) findViewById(R.id.et_modify_normal_data_email);
		summary_et = (EditText) findViewById(R.id.et_modify_normal_data_summary);
		username_et.setText(Common.currUser.getUser_name());
		nickname_et.setText(Common.currUser.getNick_name());
		// Any sex value other than "女" checks the men button; getSex must not return null here.
		if(Common.currUser.getSex().equals("女")){
			sex_women.setChecked(true);
		}else{
			sex_men.setChecked(true);
		}
		if("未知".equals(Common.currUser.getAddress()) || "null".equals(Common.currUser.getAddress())){
			address_et.setText("");
		}else{
			address_et.setText(Common.currUser.getAddress());
		}
		if("未知".equals(Common.currUser.getEmail()) || "null".equals(Common.currUser.getEmail())){
			email_et.setText("");
		}else{
			email_et.setText(Common.currUser.getEmail());
		}
		QQ_et.setText(Common.currUser.getQq());
		summary_et.setText(Common.currUser.getSummary());
		common_progressbar = (LinearLayout) findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) findViewById(R.id.common_progress_tv);
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		animationDrawable = (AnimationDrawable) common_progress_iv
				.getBackground();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
		imm.hideSoftInputFromWindow(summary_et.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	/**
	 * Builds fresh wheels and a fresh dialog on every tap. initProvinceDatas must fill
	 * mProvinceDatas before the province adapter is set and before updateCities indexes into it.
	 */
	private void showAlterDialog() {
		final Dialog dialog = new Dialog(this, R.style.Theme_dialog);
		View view = View.inflate(this, R.layout.dialog_city, null);
		TextView queren = (TextView) view
				.findViewById(R.id.dialog_queren);
		TextView quxiao = (TextView) view
				.findViewById(R.id.dialog_quxiao);
		mViewProvince = (WheelView) view.findViewById(R.id.id_province);
		mViewCity = (WheelView) view.findViewById(R.id.id_city);
		mViewDistrict = (WheelView) view.findViewById(R.id.id_district);

		// One listener class serves all three wheels and tells them apart by reference.
		mViewProvince.addChangingListener(new CityItemListener());
		mViewCity.addChangingListener(new CityItemListener());
		mViewDistrict.addChangingListener(new CityItemListener());

		// 设置可见条目数量
		initProvinceDatas();
		mViewProvince
				.setViewAdapter(new ArrayWheelAdapter<String>(this, mProvinceDatas));
		mViewProvince.setVisibleItems(7);
		mViewCity.setVisibleItems(7);
		mViewDistrict.setVisibleItems(7);
		// Sets the city wheel from the selected province and then fills the districts, so all
		// three wheels start out consistent.
		updateCities();
		updateAreas();

		queren.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// When the city name equals the province name, the name is written only once
				// (province plus district); otherwise all three names are joined with no
				// separator.
				if (mCurrentCityName.equals(mCurrentProviceName)) {
					address_et.setText(mCurrentProviceName
							+ mCurrentDistrictName);
				} else {
					address_et.setText(mCurrentProviceName
							+ mCurrentCityName
							+ mCurrentDistrictName);
				}
				dialog.dismiss();
			}
		});
		quxiao.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		dialog.show();
	}

	/**
	 * 根据当前的省，更新市WheelView的信息
	 */
	private void updateCities() {
		// Looks up the city list for the province at the current index. A province with no entry
		// gets one empty item so the adapter always has a row. Resetting the city wheel to 0 and
		// then calling updateAreas keeps the district wheel matched to the new city.
		int pCurrent = mViewProvince.getCurrentItem();
		mCurrentProviceName = mProvinceDatas[pCurrent];
		String[] cities = mCitisDatasMap.get(mCurrentProviceName);
		if (cities == null) {
			cities = new String[] { "" };
		}
		mViewCity
				.setViewAdapter(new ArrayWheelAdapter<String>(this, cities));
		mViewCity.setCurrentItem(0);
		updateAreas();
	}

	/**
	 * 根据当前的市，更新区WheelView的信息
	 */
	private void updateAreas() {
		// Reads the city at the current city index. The district name defaults to the first entry,
		// matching the district wheel being reset to 0 below.
		int pCurrent = mViewCity.getCurrentItem();
		mCurrentCityName = mCitisDatasMap.get(mCurrentProviceName)[pCurrent];
		mCurrentDistrictName = mDistrictDatasMap.get(mCurrentCityName)[0];
		String[] areas = mDistrictDatasMap.get(mCurrentCityName);
		if (areas == null) {
			areas = new String[] { "" };
		}
		mViewDistrict
				.setViewAdapter(new ArrayWheelAdapter<String>(this, areas));
		mViewDistrict.setCurrentItem(0);

	}

	public void clickLeft(View v) {
		finish();
		overridePendingTransition(R.anim.translate_out_back,
				R.anim.translate_in_back);
	}

	public void submitModify(View view){
		String username=username_et.getText().toString();
		if(TextUtils.isEmpty(username)){
			MyToast.show(this, "请填写昵称", Toast.LENGTH_SHORT);
			return;
		}
		String nickname=nickname_et.getText().toString();
		if(TextUtils.isEmpty(nickname)){
			MyToast.show(this, "请填写真实姓名", Toast.LENGTH_SHORT);
			return;
		}
		String sex="";
		// Any state other than the men button checked is sent as "女".
		if(sex_men.isChecked())sex="男";else sex="女";
		String address=address_et.getText().toString();
		String QQ=QQ_et.getText().toString();
		String email=email_et.getText().toString();
		String summary=summary_et.getText().toString();
		new ModifyData().execute(new String[]{username,nickname,sex,address,QQ,email,summary});
	}
	
	private class CityItemListener implements OnWheelChangedListener {
		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			if (wheel == mViewProvince) {
				updateCities();
			} else if (wheel == mViewCity) {
				updateAreas();

			} else if (wheel == mViewDistrict) {
				// A district change picks the name by the new index and updates the zip code for
				// that district.
				mCurrentDistrictName = mDistrictDatasMap.get(mCurrentCityName)
						[newValue];
				mCurrentZipCode = mZipcodeDatasMap.get(mCurrentDistrictName);
			}
		}
	}
	// 修改资料
	private class ModifyData extends AsyncTask<String, String, String> {
		/**
		 * Default failure message, kept when an exception skips reading the server's Msg.
		 */
		String msg="修改失败";
		boolean flag=true;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(!Utils.isOpenNetwork(ModifyNormalDataActivity.this)){
				msg="当前网络不可用";
				flag=false;
			}
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
		}

		@Override
		protected String doInBackground(String... params) {
			if(!flag)return "n";
			Map<String, String> map = new HashMap<String, String>();
			// Keys and parameter positions must match the order submitModify passes: names, sex,
			// address, QQ, email, summary.
			map.put("userId", String.valueOf(Common.currUser.getId()));
			map.put("userName", params[0]);
			map.put("nickName", params[1]);
			map.put("sex", params[2]);
			map.put("address", params[3]);
			map.put("qq", params[4]);
			map.put("email", params[5]);
			map.put("summary", params[6]);
			
			try {
				String json = HttpTool.postHttp("API/SetUp/ModfiyUserBasic", map);
				JSONObject ob = new JSONObject(json);
				String status = ob.getString("Status");
				// On "y" the local user object is updated in the background thread before
				// returning, so the other screens see the new values once the task finishes.
				if ("y".equals(status)) {
					Common.currUser.setUser_name(params[0]);
					Common.currUser.setNick_name(params[1]);
					Common.currUser.setSex(params[2]);
					Common.currUser.setAddress(params[3]);
					Common.currUser.setQq(params[4]);
					Common.currUser.setEmail(params[5]);
					Common.currUser.setSummary(params[6]);
					return "y";
				} else {
					msg = ob.getString("Msg");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "n";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The progress view is hidden only while its animation is still running.
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if ("y".equals(result)) {
				MyToast.show(ModifyNormalDataActivity.this, "修改成功", Toast.LENGTH_SHORT);
				// The shared modify flag is raised before leaving through the same back animation
				// as the left button; clickLeft ignores its argument, so passing null is fine.
				Common.isModify=1;
				clickLeft(null);
			} else if("n".equals(result)){
				MyToast.show(ModifyNormalDataActivity.this, msg, Toast.LENGTH_SHORT);
			}
		}
	}
}
