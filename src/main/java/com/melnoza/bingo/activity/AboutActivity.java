/*
 * Shows the About screen: a customer-service phone number, a link to an about page, and an update
 * check that can download and install a new package. The phone number comes from static Common
 * fields, which a background request fills when they are still empty. In the update flow,
 * loadUpdateInfo asks the server and stores the package path in rootPath, then opens a dialog.
 * Confirming it starts the worker thread in downloadStart, which streams the file to disk and
 * posts message codes to handler1. handler1 updates the dialog on the main thread and calls
 * installApk once the byte count reaches the full length.
 */
package com.melnoza.bingo.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melnoza.bingo.R;
import com.melnoza.bingo.common.Common;
import com.melnoza.bingo.util.HttpTool;
import com.melnoza.bingo.util.LogUtil;
import com.melnoza.bingo.util.MyToast;
import com.melnoza.bingo.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class AboutActivity extends Activity {

	private ImageView dock_left_iv;
	private TextView dock_center_tv;
	private LinearLayout common_progressbar;
	private ImageView common_progress_iv;
	private TextView common_progress_tv;
	private AnimationDrawable animationDrawable;

	private TextView about_phone_tv;
	private RelativeLayout about_we_rl, about_phone_rl, about_update_rl;
	private ProgressBar numberProgressBar;// 更新的progressBar
	private ImageView dialog_image_refresh;
	private TextView dialog_textview_content;
	private Dialog dialog;
	/**
	 * Set by a successful update check and appended to Common.HOST to form the download address.
	 */
	private String rootPath;
	String downloadPath;
	/**
	 * length is the total size from the response and downloadedLength the running byte count; the
	 * download thread writes both and handler1 reads them.
	 */
	double length, downloadedLength = 0;
	/**
	 * Message codes sent to handler1 and matched against msg.what.
	 */
	private static final int INIT_BAR = 0, UPDATE_BAR = 1, ROTATE_IMAGE = 2, DOWNLOAD_FAIL = 3;// 常量

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_center_tv =  (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setVisibility(View.VISIBLE);
		dock_center_tv.setText("关于");

		common_progressbar = (LinearLayout) findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) findViewById(R.id.common_progress_tv);
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		// The background is set from the animation resource first, so the cast yields the frame
		// animation that the update check starts and stops.
		animationDrawable = (AnimationDrawable) common_progress_iv.getBackground();
		about_phone_tv = (TextView) findViewById(R.id.tv_about_phone);
		// A number cached by an earlier successful fetch is reused, so the request only runs while
		// Common.CustomerPhone is null.
		if (Common.CustomerPhone != null) {
			about_phone_tv.setText(Common.CustomerPhone);
		} else {
			new GetShareContent().execute();
		}
		about_we_rl = (RelativeLayout) findViewById(R.id.rl_about_we);
		about_phone_rl = (RelativeLayout) findViewById(R.id.rl_about_phone);
		about_update_rl = (RelativeLayout) findViewById(R.id.rl_about_update);
		// The tags 2, 3 and 4 pick the branch taken in RlMyClickListener.onClick.
		about_update_rl.setOnClickListener(new RlMyClickListener(2));// 更新
		about_we_rl.setOnClickListener(new RlMyClickListener(3));// 关于我们
		about_phone_rl.setOnClickListener(new RlMyClickListener(4));// 客服电话
	}

	/**
	 * 单击事件
	 * @param view
	 */
	public void clickLeft(View view){
		this.finish();
		//推出效果
		this.overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
	}
	/***
	 * 读取客服电话等分享信息
	 * 
	 */
	private class GetShareContent extends AsyncTask<String, String, String> {

		String msg;
		/**
		 * Cleared in onPreExecute when the network is down, so doInBackground returns without
		 * making the request.
		 */
		boolean flag = true;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(AboutActivity.this)) {
				msg = "当前网络不可用";
				flag = false;
				MyToast.show(AboutActivity.this, msg, Toast.LENGTH_SHORT);
			}
		}

		@Override
		protected String doInBackground(String... params) {

			if (!flag) {
				return "n";
			}
			// 返回 status msg
			try {
				String result = HttpTool.postHttp("API/UserCenter/Share", null);
				// 解析json
				LogUtil.i(result);
				JSONObject obj = new JSONObject(result);

				String status = obj.getString("Status");

				// Only status "y" fills the four Common fields from Msg, Data, DataB and DataC;
				// any other status, or a parse error, ends in "n" and the text is left unchanged.
				if ("y".equals(status)) {
					Common.CustomerPhone = obj.getString("Msg");
					Common.VersionMsg = obj.getString("Data");
					Common.FileAddress = obj.getString("DataB");
					Common.ShareContent = obj.getString("DataC");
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
			if ("y".equals(result)) {
				about_phone_tv.setText(Common.CustomerPhone);
			}
		}

	}

	/***
	 * 更新、关于我们、客服电话的点击事件
	 * 
	 * 
	 */
	private class RlMyClickListener implements View.OnClickListener {
		private int tag;

		public RlMyClickListener(int tag) {
			this.tag = tag;
		}

		@Override
		public void onClick(View v) {
			switch (tag) {
			case 2:// 更新
				new loadUpdateInfo().execute();
				break;
			case 3:// 关于
				Intent intent3 = new Intent(AboutActivity.this,
						WebViewActivity.class);
				intent3.putExtra("title", "关于我们");
				intent3.putExtra("url", Common.HOST + "/NewsArticle/About");
				startActivity(intent3);
				break;
			case 4:// 客服
				// Dashes are removed before dialing, e.g. "12-34" becomes "1234".
				String phone = about_phone_tv.getText().toString()
						.replace("-", "");
				dial(phone);
				break;

			}

		}
	}

	/**
	 * 拨打电话
	 * 
	 * @param tel
	 */
	private void dial(String tel) {
		// Looks up the declared getITelephony method on TelephonyManager by reflection, invokes it
		// on the system service, and then calls dial(String) on the object it returns. If the
		// first lookup fails, the method returns without dialing; later failures are printed and
		// ignored.
		Method method = null;
		try {
			// 得到TelephonyManager的Class对象
			Class<TelephonyManager> c = TelephonyManager.class;
			// 得到定义在TelephonyManager类中的私有方法
			method = c.getDeclaredMethod("getITelephony", (Class[]) null);
			// 取消Java语言检测并屏蔽掉访问控制
			method.setAccessible(true);
		} catch (SecurityException e) {
			e.printStackTrace();
			return;
		} catch (NoSuchMethodException e) {
			// 没有找到需要反射调用的方法
			e.printStackTrace();
			return;
		}
		try {
			TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			Object iTelephony = null;
			iTelephony = method.invoke(tManager, (Object[]) null);
			// 设备没有电话服务
			if (iTelephony == null)
				return;

			Method dial = iTelephony.getClass().getDeclaredMethod("dial",
					String.class);
			dial.invoke(iTelephony, tel);
		} catch (IllegalArgumentException e) {

			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	public class loadUpdateInfo extends AsyncTask<String, String, Boolean> {
		String summary = "";
		boolean flag = true;
		/**
		 * The default failure text is shown when the request throws. It is replaced by the offline
		 * text, or by the up-to-date text when the server status is not "y".
		 */
		String msg = "获取资源失败";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(AboutActivity.this)) {
				msg = "当前网络不可用";
				flag = false;
			}
			// The loading overlay is shown even when offline, so onPostExecute always has it to
			// hide.
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在检查...");
			animationDrawable.start();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			if (!flag) {
				return false;
			}
			HashMap<String, String> map = new HashMap<String, String>();
			// Sends the current version code and the platform name to the update check.
			map.put("version", Common.versionCode);
			map.put("types", "Android");
			// 返回 status msg
			try {
				String result = HttpTool.postHttp(
						"API/UserCenter/CheckUpdate", map);
				// 解析json
				LogUtil.i(result);
				JSONObject obj = new JSONObject(result);

				String status = obj.getString("Status");

				if ("y".equals(status)) {
					JSONObject ob = obj.getJSONObject("Data");
					// rootPath is set only on status "y", and only that path returns true and
					// opens the dialog, so a download never starts without it.
					rootPath = ob.getString("Address");
					summary = ob.getString("Summary");
					return true;
				}
				msg = "已是最新版本";

			} catch (Exception e) {
				e.printStackTrace();
			}

			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if (result) { // 有新版本，显示更新对话框
				// '#' in the summary marks line breaks, e.g. "a#b" is shown on two lines.
				agreementUpdate(summary.replaceAll("#", "\n"));
			} else {
				MyToast.show(AboutActivity.this, msg, Toast.LENGTH_SHORT);
			}
		}
	}

	/***
	 * 更新接口消息通知框
	 * 
	 * @param summary
	 */
	public void agreementUpdate(String summary) {
		// Stores the progress bar, content text and refresh image in fields, which handler1 uses,
		// so this dialog must exist before any download message is handled.
		dialog = new Dialog(this, R.style.Theme_dialog);
		View view = View.inflate(this, R.layout.dialog_notice_update, null);
		dialog.setContentView(view);
		// The back key cannot close the dialog; only the cancel button, the completed install or a
		// download failure dismisses it.
		dialog.setCancelable(false);
		dialog.show();
		TextView dialog_textview_title = (TextView) view
				.findViewById(R.id.dialog_textview_title);
		dialog_textview_content = (TextView) view
				.findViewById(R.id.dialog_textview_content);
		TextView dialog_textview_cancel = (TextView) view
				.findViewById(R.id.dialog_textview_cancel);
		TextView dialog_textview_enter = (TextView) view
				.findViewById(R.id.dialog_textview_enter);
		numberProgressBar = (ProgressBar) view
				.findViewById(R.id.numberProgressBar);
		dialog_image_refresh = (ImageView) view
				.findViewById(R.id.dialog_image_refresh);
		final LinearLayout dialog_bottom_ll1 = (LinearLayout) view
				.findViewById(R.id.dialog_bottom_ll1);
		final View dialog_bottom_line1 = view
				.findViewById(R.id.dialog_bottom_line1);
		final View dialog_bottom_line2 = view
				.findViewById(R.id.dialog_bottom_line2);
		dialog_textview_content.setText(summary);
		dialog_textview_title.setText("更新");
		dialog_textview_enter.setText("更新");
		dialog_textview_cancel.setText("取消");

		dialog_textview_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog_textview_enter.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Confirming replaces the summary and hides the bottom bar and its divider lines,
				// then shows the progress bar.
				dialog_textview_content.setText("正在下载中...");
				numberProgressBar.setVisibility(View.VISIBLE);
				dialog_bottom_line1.setVisibility(View.INVISIBLE);
				dialog_bottom_line2.setVisibility(View.INVISIBLE);
				dialog_bottom_ll1.setVisibility(View.GONE);
				handler1.sendEmptyMessage(ROTATE_IMAGE);
				downloadStart();// 下载

			}
		});
	}

	/***
	 * 下载APK文件
	 * 
	 */
	public void downloadStart() {
		// 步骤1：创建一个String对象
		downloadPath = Common.DIR_CACHE;
		// 步骤2：创建一个File对象
		File file = new File(downloadPath);
		// 步骤3：判断文件夹是否存在
		if (!file.exists()) {
			// mkdir creates only the last directory level; if it fails, opening the output stream
			// throws and the thread posts DOWNLOAD_FAIL.
			file.mkdir();// 步骤4：创建文件夹
		} else {
			// A leftover temp.apk from an earlier run is removed before the new download.
			File f = new File(downloadPath + "/temp.apk");
			if (f.exists()) {
				f.delete();
			}
		}
		// Reset so that a repeated download starts its progress from zero.
		downloadedLength = 0;
		new Thread() {
			@Override
			public void run() {
				HttpGet get = new HttpGet(Common.HOST + rootPath);
				try {
					HttpClient client = new DefaultHttpClient();
					HttpResponse response = client.execute(get);
					StatusLine status = response.getStatusLine();
					int code = status.getStatusCode();
					if (code == 200) {
						InputStream in = response.getEntity().getContent();
						length = response.getEntity().getContentLength();// 获取长度
						// INIT_BAR is posted before any UPDATE_BAR, so the bar's maximum is set
						// before progress arrives.
						handler1.sendEmptyMessage(INIT_BAR);
						FileOutputStream fout = new FileOutputStream(
								downloadPath + "/temp.apk");

						int len = 0;
						// Reads in chunks of 8192 bytes, posting one UPDATE_BAR after each chunk
						// is written.
						byte[] buf = new byte[8192];
						while ((len = in.read(buf)) != -1) {
							fout.write(buf, 0, len);
							downloadedLength += len;
							handler1.sendEmptyMessage(UPDATE_BAR);
						}
						fout.close();
						in.close();
					} else {
						// A status other than 200, or any exception, shows the failure toast and
						// dismisses the dialog.
						handler1.sendEmptyMessage(DOWNLOAD_FAIL);
					}
				} catch (Exception e) {
					handler1.sendEmptyMessage(DOWNLOAD_FAIL);
				}
			};
		}.start();
	}

	/***
	 * 安装Apk
	 * 
	 * @param apk
	 */
	private void installApk(String apk) {
		File file = new File(apk);
		Intent intent = new Intent();// 跳转到新的Activity
		// The flag starts the installer in its own task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);// 执行动作
		String type = "application/vnd.android.package-archive";
		// The package-archive MIME type on a file Uri lets the system route the file to its
		// package installer.
		intent.setDataAndType(Uri.fromFile(file), type);// 执行的数据类型
		startActivity(intent);
	}

	/***
	 * 处理更新
	 * 
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler1 = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case INIT_BAR:
				// The maximum is the total byte count cast to int, matching the progress values
				// set below.
				numberProgressBar.setMax((int) length);
				break;
			case UPDATE_BAR:// 更新进度条，同时如果下载完毕的话，就安装。
					// 设置最多两位小数
				DecimalFormat df = new DecimalFormat(".##");
				// Only the first message to see the whole file installs; it closes the dialog.
				if (downloadedLength / length == 1 && dialog.isShowing()) {
					MyToast.show(AboutActivity.this, "下载完成",
							Toast.LENGTH_SHORT);
					installApk(downloadPath + "/temp.apk");
					dialog.dismiss();
				}
				numberProgressBar.setProgress((int) downloadedLength);
				dialog_textview_content.setText("已完成："
						+ df.format(downloadedLength / length * 100) + "%");
				break;
			case ROTATE_IMAGE:
				Animation rotate = AnimationUtils.loadAnimation(
						AboutActivity.this, R.anim.rotate_update_image);
				// A linear interpolator keeps the rotation at constant speed.
				LinearInterpolator lin = new LinearInterpolator();// 线性
				rotate.setInterpolator(lin);
				dialog_image_refresh.setAnimation(rotate);
				break;
			case DOWNLOAD_FAIL:
				MyToast.show(AboutActivity.this, "下载失败", Toast.LENGTH_SHORT);
				dialog.dismiss();
				break;

			}
		}
	};
}
