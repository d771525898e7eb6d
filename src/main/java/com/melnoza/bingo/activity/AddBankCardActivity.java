/*
 * Collects a bank card for the logged-in user and submits it to API/UserCenter/AddBankCard.
 * initView binds the header, the five input fields, the two clear buttons and the loading overlay.
 * setListener attaches watchers that keep a leading space in each card field and insert a space
 * after every four digits. submit checks that every field is filled and that both card entries
 * match; AddBankCardTask then posts the data in the background and, on a "y" status, toasts and
 * closes the screen through clickLeft. Each card field's tag holds a Boolean that clear sets so
 * the watcher skips re-adding the leading space.
 */
package com.melnoza.bingo.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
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

/**
 * 添加银行卡
 * 
 */
public class AddBankCardActivity extends Activity {

	private TextView dock_center_tv;
	private ImageView dock_left_iv;

	private EditText chikaren_et;
	private EditText suoshuyinhang_et;
	private EditText kaihuhang_et;
	private EditText kahao_et;
	private EditText querenkahao_et;
	private ImageView kahao_clear;
	private ImageView querenkahao_clear;
	private LinearLayout common_progressbar;
	private ImageView common_progress_iv;
	private TextView common_progress_tv;
	private AnimationDrawable animationDrawable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_bankcard);
		initView();
		setListener();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(querenkahao_et.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	private void initView() {
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setVisibility(View.VISIBLE);
		dock_center_tv.setText("添加银行卡");

		chikaren_et = (EditText) findViewById(R.id.et_add_bankcard_chikaren);
		suoshuyinhang_et = (EditText) findViewById(R.id.et_add_bankcard_suoshuyinhang);
		kaihuhang_et = (EditText) findViewById(R.id.et_add_bankcard_kaihuhang);
		// One 12dp hint span is built once and shared as the hint of both card fields.
		SpannableString ss = new SpannableString("请输入银行卡号");
		AbsoluteSizeSpan ass = new AbsoluteSizeSpan(12, true);
		ss.setSpan(ass, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		kahao_et = (EditText) findViewById(R.id.et_add_bankcard_kahao);
		kahao_et.setHint(new SpannedString(ss));
		// Tag false means the next empty-text event may re-insert the leading space. clear sets it
		// to true for one event, and the watcher resets it to false each time it runs.
		kahao_et.setTag(false);
		querenkahao_et = (EditText) findViewById(R.id.et_add_bankcard_querenkahao);
		querenkahao_et.setHint(new SpannedString(ss));
		querenkahao_et.setTag(false);

		kahao_clear = (ImageView) findViewById(R.id.iv_kahao_delete);
		querenkahao_clear = (ImageView) findViewById(R.id.iv_querenkahao_delete);

		common_progressbar = (LinearLayout) findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) findViewById(R.id.common_progress_tv);
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		animationDrawable = (AnimationDrawable) common_progress_iv.getBackground();
	}

	/**
	 * 设置监听
	 */
	private void setListener() {
		kahao_et.addTextChangedListener(new TextWatcher() {
			// Previous text seen by this watcher, compared with the new text to tell growth from
			// deletion.
			String s1 = "";

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (!TextUtils.isEmpty(kahao_et.getText().toString())) {
					kahao_clear.setVisibility(View.VISIBLE);
				} else {
					kahao_clear.setVisibility(View.GONE);
				}
				// Trace: an emptied field becomes " ". Typing four digits gives " 1234" (length 5,
				// longer than before), so a space is appended, giving " 1234 ". The next groups
				// hit lengths 10, 15 and 20, so up to four groups of four digits are separated.
				// Deleting makes the text shorter than s1, so no space is added, and past 20
				// characters no more spaces are inserted.
				if (s.length() == 0 && !Boolean.valueOf(kahao_et.getTag().toString())) {
					StringBuffer sb = new StringBuffer();
					sb.append(" ");
					// append re-enters this watcher synchronously. The new length is 1 or one past
					// a multiple of 5, so neither branch appends again and the recursion stops.
					kahao_et.append(sb.toString());
				} else if (s.length() <= 20 && s.length() % 5 == 0) {
					if (!TextUtils.isEmpty(s1) && s1.length() < s.toString().length()) {
						StringBuffer sb = new StringBuffer();
						sb.append(" ");
						kahao_et.append(sb.toString());
						LogUtil.i(s.toString().length() + "");
					}
				}
				// Cleared after every event, so a true set by clear affects only the single
				// empty-text event that follows it.
				kahao_et.setTag(false);
				s1 = s.toString();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		kahao_et.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// On focus, an empty field gets the leading space. On losing focus, a field
				// holding only that space is reset with setText(""), which runs the text watcher
				// again.
				if (hasFocus) {
					if (TextUtils.isEmpty(kahao_et.getText().toString())) {
						StringBuffer sb = new StringBuffer();
						sb.append(" ");
						kahao_et.append(sb.toString());
					}
				} else {
					StringBuffer sb = new StringBuffer();
					sb.append(" ");
					if (kahao_et.getText().toString().equals(sb.toString())) {
						kahao_et.setText("");
					}
				}
			}
		});
		// Same grouping logic as the card field, applied to the confirmation entry with its own
		// previous-text state.
		querenkahao_et.addTextChangedListener(new TextWatcher() {
			String s1 = "";

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (!TextUtils.isEmpty(querenkahao_et.getText().toString())) {
					querenkahao_clear.setVisibility(View.VISIBLE);
				} else {
					querenkahao_clear.setVisibility(View.GONE);
				}
				if (s.length() == 0 && !Boolean.valueOf(querenkahao_et.getTag().toString())) {
					StringBuffer sb = new StringBuffer();
					sb.append(" ");
					querenkahao_et.append(sb.toString());
				} else if (s.length() <= 20 && s.length() % 5 == 0) {
					if (!TextUtils.isEmpty(s1) && s1.length() < s.toString().length()) {
						StringBuffer sb = new StringBuffer();
						sb.append(" ");
						querenkahao_et.append(sb.toString());
						LogUtil.i(s.toString().length() + "");
					}
				}
				querenkahao_et.setTag(false);
				s1 = s.toString();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		querenkahao_et.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Acts only when focus is gained: an empty field gets the leading space.
				if (hasFocus) {
					if (TextUtils.isEmpty(querenkahao_et.getText().toString())) {
						StringBuffer sb = new StringBuffer();
						sb.append(" ");
						querenkahao_et.append(sb.toString());
					} else {
						StringBuffer sb = new StringBuffer();
						sb.append(" ");
						if (querenkahao_et.getText().toString().equals(sb.toString())) {
							querenkahao_et.setText("");
						}
					}
				}
			}
		});
	}

	/**
	 * 提交
	 * 
	 * @param v
	 */
	public void submit(View v) {
		String chikaren = chikaren_et.getText().toString();
		String suozaiyinhang = suoshuyinhang_et.getText().toString();
		String kaihuhang = kaihuhang_et.getText().toString();
		// Card numbers are read with the spaces the watchers inserted, so the equality check and
		// the value sent as BankCard both include them.
		String kahao = kahao_et.getText().toString();
		String querenkahao = querenkahao_et.getText().toString();

		// Checks run in field order and only the first missing or mismatched value is toasted;
		// nothing is sent until all pass.
		if (TextUtils.isEmpty(chikaren)) {
			MyToast.show(this, "请输入持卡人姓名", Toast.LENGTH_SHORT);
		} else if (TextUtils.isEmpty(suozaiyinhang)) {
			MyToast.show(this, "请输入所属银行", Toast.LENGTH_SHORT);
		} else if (TextUtils.isEmpty(kaihuhang)) {
			MyToast.show(this, "请输入开户行", Toast.LENGTH_SHORT);
		} else if (TextUtils.isEmpty(kahao)) {
			MyToast.show(this, "请输入银行卡号", Toast.LENGTH_SHORT);
		} else if (TextUtils.isEmpty(querenkahao)) {
			MyToast.show(this, "请再次输入银行卡号", Toast.LENGTH_SHORT);
		} else if (!kahao.equals(querenkahao)) {
			MyToast.show(this, "两次输入的卡号不一致", Toast.LENGTH_SHORT);
		} else {
			// Arguments are read by index in doInBackground: chikaren as UserName, suozaiyinhang
			// as BankName, kaihuhang as Address, and kahao as BankCard.
			new AddBankCardTask().execute(chikaren, suozaiyinhang, kaihuhang, kahao);
		}
	}

	/**
	 * 清除
	 * 
	 * @param v
	 */
	public void clear(View v) {
		// The clicked view's tag must parse as an integer. 0 targets kahao_et, 1 targets
		// querenkahao_et, and any other value only hides the button and the keyboard.
		int tag = Integer.parseInt(v.getTag().toString());
		if (tag == 0) {
			// Setting the tag to true before setText("") stops the watcher from re-adding the
			// leading space to the emptied field.
			kahao_et.setTag(true);
			kahao_et.setText("");
			kahao_et.clearFocus();
		} else if (tag == 1) {
			querenkahao_et.setTag(true);
			querenkahao_et.setText("");
			querenkahao_et.clearFocus();
		}
		v.setVisibility(View.GONE);
		View view = getWindow().peekDecorView();
		if (view != null) {
			InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// The keyboard is hidden only when the window's decor view already exists.
			inputmanger.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	public void clickLeft(View v) {
		finish();
		overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
	}

	private class AddBankCardTask extends AsyncTask<String, String, String> {
		/**
		 * Text toasted on failure. It is set when the network check fails, and from the server's
		 * Msg field once a reply is parsed.
		 */
		private String msg;
		private boolean flag = true;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// With no network, flag makes doInBackground return "n" at once, but the overlay is
			// still shown and is hidden again in onPostExecute.
			if (!Utils.isOpenNetwork(AddBankCardActivity.this)) {
				msg = "当前网络不可用";
				flag = false;
			}
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在提交中...");
			animationDrawable.start();
		}

		@Override
		protected String doInBackground(String... arg0) {
			if (!flag) {
				return "n";
			}
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("UserId", Common.currUser.getId() + "");
			params.put("UserName", arg0[0]);
			params.put("BankName", arg0[1]);
			params.put("Address", arg0[2]);
			params.put("BankCard", arg0[3]);
			try {
				// Only Status "y" is success. Msg is taken from the reply in both cases, and any
				// exception from the request or JSON parsing is printed and ends in "n".
				String json = HttpTool.postHttp("API/UserCenter/AddBankCard", params);
				JSONObject obj = new JSONObject(json);
				String status = obj.getString("Status");
				msg = obj.getString("Msg");
				if ("y".equals(status)) {
					return "y";
				} else {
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

			if ("y".equals(result)) {
				MyToast.show(AddBankCardActivity.this, "添加成功", Toast.LENGTH_SHORT);
				// clickLeft ignores its View argument, so passing null just finishes with the back
				// transition.
				clickLeft(null);
			} else {
				MyToast.show(AddBankCardActivity.this, msg, Toast.LENGTH_SHORT);
			}
		}
	}

}
