/*
 * Runs the splash screen. It creates the app's storage folders, sets up the image loader in the
 * main process only, starts Baidu push and fetches share settings into Common. When the
 * first-launch flag is set and a saved user is marked as logged in, it logs in to the server and
 * then to the chat service in the background. The screen stays for at least two seconds and,
 * during auto-login, until that login ends; the counter waits and the runnable next join these two
 * events. It then opens the guide on the first launch, the main page after a successful login, or
 * the login page otherwise.
 */
package com.melnoza.bingo.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chatuidemo.DemoApplication;
import com.melnoza.bingo.R;
import com.melnoza.bingo.common.Common;
import com.melnoza.bingo.entity.UserEntity;
import com.melnoza.bingo.util.HttpTool;
import com.melnoza.bingo.util.LogUtil;
import com.melnoza.bingo.util.MD5;
import com.melnoza.bingo.util.MyToast;
import com.melnoza.bingo.util.Utils;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class WelcomeActivity extends Activity {

	private boolean isLogin, isAccessed;
	private SharedPreferences shared;
	/** 跳转前还要等的事: 2秒的计时, 有保存的登录状态时还有自动登录(连同聊天登录)的结束 */
	private int waits = 1;
	/**
	 * Each finished wait calls this once, always on the UI thread. For example, with auto-login
	 * waits is 2: the timer at 2 s takes it to 1, and a login ending at 3 s takes it to 0 and
	 * navigates. If the login ends first, the timer makes the final step.
	 */
	private final Runnable next = new Runnable() {
		@Override
		public void run() {
			if (--waits == 0) {
				goToNextPage();
			}
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);// 加载布局
		load();// 加载文件夹
		shared = this.getSharedPreferences("gars", Context.MODE_PRIVATE);
		isAccessed = shared.getBoolean("isAccessed", false);
		// 启动百度推送
		PushManager.startWork(getApplicationContext(), 0, Common.BDPUSH_APP_KEY);
		UserEntity user = UserEntity.toRead();
		if (isAccessed && (user != null)) {
			Common.currUser = user;
			isLogin = user.getisLogin();
			if (isLogin) { // 如果是登录状态
				// isLogin is cleared before auto-login, so only the chat login's onSuccess can set
				// it back to true. A failed server or chat login leaves it false, which leads to
				// the login page.
				isLogin = false;
				// Auto-login adds a second wait, so leaving the screen also needs the login chain
				// to call next.
				waits++;
				new Login().execute(user.getMobile(), user.getPassword());
			}
		}
		new GetShareContent().execute();
		// 至少2秒后跳转到下一页面, 自动登录时等它结束
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				next.run();
			}
		}, 2000);
	}

	/**
	 * 设置时间后跳转到下一页面
	 */
	private void goToNextPage() {
		if (isAccessed) {
			if (isLogin) {
				Common.pageIndex = 0;
				// getTokeStatus must hold a decimal integer string, because Integer.parseInt
				// throws NumberFormatException for anything else.
				Common.msgsetup = Integer.parseInt(Common.currUser.getTokeStatus());
				Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
				startActivity(intent);
			} else {
				Common.pageIndex = 0;
				Intent intent = new Intent(WelcomeActivity.this, LoginActivity.class);
				startActivity(intent);
			}
		} else {
			Intent intent = new Intent(WelcomeActivity.this, GuideActivity.class);
			startActivity(intent);
			// The flag is only ever written here, so the guide is shown on the first launch that
			// reaches this point and not on later ones.
			SharedPreferences.Editor editor = shared.edit();
			editor.putBoolean("isAccessed", true);
			editor.commit();
		}
		this.finish();
		this.overridePendingTransition(R.anim.login_translate_in, R.anim.login_translate_out);
	}

	/**
	 * Logs in to the chat service with the user's IM account as both name and password. It is
	 * called from Login.onPostExecute after a successful server login. Its UI steps and its calls
	 * to next are posted through runOnUiThread.
	 */
	public void LoginChat() {
		EMChatManager.getInstance().login(Common.currUser.getImaccount(), Common.currUser.getImaccount(),
				new EMCallBack() {// 回调
					@Override
					public void onSuccess() {
						Common.isRun = true;
						isLogin = true;
						DemoApplication.getInstance().setUserName(Common.currUser.getImaccount());
						DemoApplication.getInstance().setPassword(Common.currUser.getImaccount());
						// next is queued before the conversations load, so navigation goes ahead
						// even if loadAllConversations throws. That failure then logs the user out
						// and shows a toast.
						runOnUiThread(new Runnable() {
							public void run() {
								next.run();
							}
						});
						try {
							EMChatManager.getInstance().loadAllConversations();
						} catch (Exception e) {
							e.printStackTrace();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									DemoApplication.getInstance().logout(null);
									Toast.makeText(getApplicationContext(), R.string.login_error, Toast.LENGTH_LONG)
											.show();
								}
							});
							return;
						}
						// 更新当前用户的nickname
						EMChatManager.getInstance().updateCurrentUserNick(DemoApplication.currentUserNick.trim());
					}

					@Override
					public void onProgress(int progress, String status) {
					}

					@Override
					public void onError(final int code, final String message) {
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(getApplicationContext(),
										getString(R.string.Login_failed) + message, Toast.LENGTH_SHORT).show();
								next.run();
							}
						});
					}
				});
	}

	/**
	 * 加载文件夹
	 */
	private void load() {
		File cacheDir;

		// 音频目录
		cacheDir = new File(Common.DIR_AUDIO);
		if (!cacheDir.exists())
			cacheDir.mkdirs();
		// 缓存目录
		cacheDir = new File(Common.DIR_CACHE);
		if (!cacheDir.exists())
			cacheDir.mkdirs();
		// 图片缓存目录
		cacheDir = new File(Common.DIR_IMAGES + "/imageloader");
		if (!cacheDir.exists())
			cacheDir.mkdirs();
		// 根目录
		cacheDir = new File(Common.DIR_ROOT);
		if (!cacheDir.exists())
			cacheDir.mkdirs();
		// 视频
		cacheDir = new File(Common.DIR_VIDEOS);
		if (!cacheDir.exists())
			cacheDir.mkdirs();
		// ImageLoader is set up only in the process whose name equals the package. getAppName
		// returns null when it cannot match the pid, and null also skips setup.
		int currentpid = android.os.Process.myPid();
		String currentProcessName = getAppName(currentpid);
		if ((currentProcessName != null) && (currentProcessName.equalsIgnoreCase("com.melnoza.bingo"))) {
			initImageLoader(getApplicationContext());
		}
	}

	/**
	 * 初始化ImageLoader
	 */
	public static void initImageLoader(Context context) {
		// This is the same imageloader folder that load() creates before it calls this method.
		File cacheDir = new File(Common.DIR_IMAGES + "/imageloader");

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context.getApplicationContext())
				.threadPriority(3).threadPoolSize(3).threadPriority(Thread.NORM_PRIORITY - 1)
				.tasksProcessingOrder(QueueProcessingType.FIFO).denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator()).memoryCache(new LruMemoryCache(5 * 1024 * 1024))
				.memoryCacheSize(5 * 1024 * 1024).memoryCacheSizePercentage(13).discCache(new UnlimitedDiscCache(cacheDir))
				.discCacheSize(500 * 1024 * 1024).discCacheFileCount(100)
				.discCacheFileNameGenerator(new HashCodeFileNameGenerator())
				.imageDownloader(new BaseImageDownloader(context.getApplicationContext()))
				.defaultDisplayImageOptions(DisplayImageOptions.createSimple()).writeDebugLogs()
				.build();

		ImageLoader.getInstance().init(config);
	}

	// 应用返回时
	@Override
	public void onBackPressed() {
		// Back is ignored, so the user cannot leave the splash before goToNextPage runs.
		return;
	}

	/**
	 * 获得当前进程的名字
	 */
	private String getAppName(int pID) {
		String processName = null;
		ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> l = am.getRunningAppProcesses();
		Iterator<ActivityManager.RunningAppProcessInfo> i = l.iterator();
		PackageManager pm = this.getPackageManager();
		while (i.hasNext()) {
			ActivityManager.RunningAppProcessInfo info = i.next();
			try {
				if (info.pid == pID) {
					pm.getApplicationLabel(pm.getApplicationInfo(info.processName,
							PackageManager.GET_META_DATA));
					processName = info.processName;
					return processName;
				}
			} catch (Exception e) {
			}
		}
		return processName;
	}

	/**
	 * 登录处理异步
	 */
	private class Login extends AsyncTask<String, String, String> {

		/**
		 * Default message, replaced by the server's Msg once the response has been parsed.
		 */
		private String msg = "登录失败";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// Returns "y" only when Status is "y" and the user data parse without error. Any
			// network or JSON exception leaves "n".
			String ret = "n";
			String json = null;
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("mobile", params[0]);
			// params[0] is the mobile number and params[1] the plain password, which is sent only
			// as its MD5 hash.
			map.put("pwd", MD5.getMD5(params[1]));
			map.put("channel_id", Common.CHANNEL_ID);
			try {
				json = HttpTool.postHttp("API/User/Login", map);
				JSONObject ob = new JSONObject(json);
				String status = ob.getString("Status");
				msg = ob.getString("Msg");
				if ("y".equals(status)) {
					JSONObject data = ob.getJSONObject("Data");
					UserEntity userEntity = UserEntity.getInstance(data);
					userEntity.setCommpany(ob.getString("DataA"));
					userEntity.setisLogin(true);
					Common.currUser = userEntity;
					userEntity.setMobile(params[0]);
					// The password is saved as it was passed in, so the next launch can hash it
					// again for auto-login.
					userEntity.setPassword(params[1]);
					UserEntity.saveToLocal(userEntity);
					ret = "y";
				} else {
					Common.currUser.setLogin(false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return ret;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// On success the chain moves on to the chat login, which calls next itself. Any other
			// result ends this wait at once.
			if ("y".equals(result)) {
				LoginChat();
			} else {
				next.run();
			}
		}
	}

	/**
	 * 获取分享内容
	 */
	private class GetShareContent extends AsyncTask<String, String, String> {
		String msg;

		boolean flag = true;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// With no network a toast is shown and doInBackground returns "n" without sending a
			// request.
			if (!Utils.isOpenNetwork(WelcomeActivity.this)) {
				msg = "当前网络不可用";
				flag = false;
				MyToast.show(WelcomeActivity.this, msg, Toast.LENGTH_SHORT);
			}
		}

		@Override
		protected String doInBackground(String... params) {
			String ret = "n";
			if (!flag)
				return ret;
			String json = null;
			try {
				json = HttpTool.postHttp("API/UserCenter/Share", null);
				LogUtil.i(json);
				Log.i("share", json);
				JSONObject obj = new JSONObject(json);
				String status = obj.getString("Status");
				// On success the response fields fill Common's customer phone, version message,
				// page address, file address and share text. On any other status these fields stay
				// as they were.
				if ("y".equals(status)) {
					Common.CustomerPhone = obj.getString("Msg");
					Common.VersionMsg = obj.getString("Data");
					Common.PageAddress = obj.getString("DataA");
					Common.FileAddress = obj.getString("DataB");
					Common.ShareContent = obj.getString("DataC");
					ret = "y";
				}
			} catch (Exception e) {
				e.printStackTrace();
				ret = "n";
			}
			return ret;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if ("y".equals(result)) {

			}
		}
	}

}
