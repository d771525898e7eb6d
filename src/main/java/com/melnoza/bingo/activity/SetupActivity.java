/*
 * Drives the user settings screen, filling the avatar, the Sina Weibo and WeChat binding labels
 * and the push-message switch from Common.currUser, and sending each row tap to a dialog, another
 * activity or a background task. To bind an account, a ShareSDK platform authorizes the user and
 * its listener stores username and userid. It then posts a message: 11 to handler for Sina, or
 * MSG_AUTH_COMPLETE through UIHandler into handleMessage for WeChat. That message starts
 * AssistBind, which posts to the server and on success updates currUser and the labels, while
 * unbinding goes from a confirm dialog to AssistUnbind. Avatar results from onActivityResult
 * become facePath and are uploaded by modifyFace. The bind buttons' own text is the binding state
 * that sinaBD and wxchatBD compare against, so every place that sets it must use exactly the
 * compared literals.
 */
package com.melnoza.bingo.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.friends.Wechat;

import com.melnoza.bingo.R;
import com.melnoza.bingo.common.Common;
import com.melnoza.bingo.ui.CircleImageView;
import com.melnoza.bingo.util.HttpTool;
import com.melnoza.bingo.util.ImageTool;
import com.melnoza.bingo.util.LogUtil;
import com.melnoza.bingo.util.MyToast;
import com.melnoza.bingo.util.Utils;
import com.mob.tools.utils.UIHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

public class SetupActivity extends Activity implements Handler.Callback,PlatformActionListener{
	/**初始化控件**/
	private ImageView dock_left_iv;
	private TextView dock_center_tv;
	/**
	 * Set by the platform listeners' onComplete and read by AssistBind's doInBackground as
	 * assistname; assistId comes from userid below.
	 */
	private String username = "";
	private String userid = "";
	private ImageView msgsetup_iv;//消息设置的开关
	
	/**
	 * Loading overlay shared by AssistBind, AssistUnbind, modifyFace and DeleteFile; each shows it
	 * and starts the animation, and each finishing step stops the animation and hides it.
	 */
	private LinearLayout common_progressbar;
	private ImageView common_progress_iv;
	private TextView common_progress_tv;
	private AnimationDrawable animationDrawable;
	
	private Button xinlang_bangding;//新浪绑定
	private Button weixin_bangding;//微信绑定
	private TextView xinlang_name_tv;//绑定后的显示的名称
	private TextView weixin_name_tv;
	private CircleImageView  face_civ;	
	private RelativeLayout modify_face_rl;
	private RelativeLayout modify_data_rl;
	private RelativeLayout modify_pwd_rl;
	private RelativeLayout about_we_rl;
	private RelativeLayout feedback_rl;
	private RelativeLayout msgsetup_rl;
	private RelativeLayout help_rl;
	private RelativeLayout clear_rl;
	
	/**第三方授权的消息**/
	private static final int MSG_USERID_FOUND = 1;
	private static final int MSG_LOGIN = 2;
	private static final int MSG_AUTH_CANCEL = 3;
	private static final int MSG_AUTH_ERROR= 4;
	private static final int MSG_AUTH_COMPLETE = 5;
	
	/**
	 * Built in onCreate and reused by modifyFace to redisplay the avatar after an upload.
	 */
	DisplayImageOptions options;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup);
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setVisibility(View.VISIBLE);		
		dock_left_iv.setImageResource(R.drawable.back);
		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setVisibility(View.VISIBLE);
		dock_center_tv.setText("设置");
		
		common_progressbar=(LinearLayout)findViewById(R.id.common_progressbar);
		common_progress_iv=(ImageView)findViewById(R.id.common_progress_iv);
		common_progress_tv=(TextView)findViewById(R.id.common_progress_tv);
		// The animation resource is set as the background so getBackground can be cast to
		// AnimationDrawable; the tasks start and stop that single instance.
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		animationDrawable=(AnimationDrawable) common_progress_iv.getBackground();
		
		xinlang_name_tv = (TextView) findViewById(R.id.setup_xinlang_name);//绑定后的显示的名称
		weixin_name_tv = (TextView) findViewById(R.id.setup_weixin_name);//绑定后的显示的名称
		xinlang_bangding = (Button) findViewById(R.id.setup_xinlang_bangding);
		weixin_bangding = (Button) findViewById(R.id.setup_weixin_bangding);
		
		/**判断绑定的名称**/
		if(TextUtils.isEmpty(Common.currUser.getSina_name())){
			xinlang_name_tv.setText("未绑定");
			xinlang_bangding.setText("绑定");
		}else{
			xinlang_name_tv.setText(Common.currUser.getSina_name());
			xinlang_bangding.setText("取消绑定");
		}
		
		if(TextUtils.isEmpty(Common.currUser.getWechat_name())){
			weixin_name_tv.setText("未绑定");
			weixin_bangding.setText("绑定");
		}else{
			weixin_name_tv.setText(Common.currUser.getWechat_name());
			weixin_bangding.setText("取消绑定");
		}
		
		
		
		modify_face_rl=(RelativeLayout)findViewById(R.id.rl_setup_modify_face);
		modify_data_rl=(RelativeLayout)findViewById(R.id.rl_setup_modify_data);
		modify_pwd_rl=(RelativeLayout)findViewById(R.id.rl_setup_modify_password);
		about_we_rl=(RelativeLayout)findViewById(R.id.rl_about_we);
		feedback_rl=(RelativeLayout)findViewById(R.id.rl_feedback);
		msgsetup_rl=(RelativeLayout)findViewById(R.id.rl_msg_setup);
		help_rl= (RelativeLayout) findViewById(R.id.rl_help);
		clear_rl= (RelativeLayout) findViewById(R.id.rl_clear);
		face_civ = (CircleImageView) findViewById(R.id.iv_headimg);
		msgsetup_iv = (ImageView) findViewById(R.id.iv_msg_setup);
		// Token status "1" shows the switch as on, anything else as off; modifyMsgSetup flips both
		// the icon and this status.
		if("1".equals(Common.currUser.getTokeStatus())){
			msgsetup_iv.setImageResource(R.drawable.msg_setup_open);
		}else{
			msgsetup_iv.setImageResource(R.drawable.msg_setup_close);
		}
		
		// Each index selects one case in RlMyClickListener.onClick, e.g. 4 runs DeleteFile and 5
		// toggles the message setting.
		modify_face_rl.setOnClickListener(new RlMyClickListener(1));
		modify_data_rl.setOnClickListener(new RlMyClickListener(2));
		modify_pwd_rl.setOnClickListener(new RlMyClickListener(3));	
		clear_rl.setOnClickListener(new RlMyClickListener(4));	
		msgsetup_rl.setOnClickListener(new RlMyClickListener(5));		
		feedback_rl.setOnClickListener(new RlMyClickListener(6));		
		about_we_rl.setOnClickListener(new RlMyClickListener(7));	
		help_rl.setOnClickListener(new RlMyClickListener(8));	
		
		// The default face image stands in while loading, for an empty URI and on failure; memory
		// and disc caching are off, so each display fetches the image again.
		options=new DisplayImageOptions.Builder().showStubImage(R.drawable.default_face_background).showImageForEmptyUri(R.drawable.default_face_background).showImageOnFail(R.drawable.default_face_background).cacheInMemory(false).cacheOnDisc(false).cacheOnDisc(false).bitmapConfig(Bitmap.Config.ALPHA_8).imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
		// The user's face image path is appended to Common.HOST to form the full URL.
		imageLoader.displayImage(Common.HOST+Common.currUser.getFaceimg(), face_civ, options);
	}
	/**
	 * Branches on the Sina button's label: the bind label starts authorization, the unbind label
	 * asks for confirmation with type "0".
	 */
	public void sinaBD(View view){
		if("绑定".equals(xinlang_bangding.getText().toString())){
			ShareSDK.initSDK(this);
			Platform plat = null;
			{
					plat = new SinaWeibo(this);
				
				// A stored authorization is removed first so showUser starts a new authorization
				// instead of reusing the saved account.
				if (plat.isAuthValid()) {
					plat.removeAccount(true);
				}
				plat.SSOSetting(true);
				// Sina uses the PlatFormListener inner class, whose onComplete posts message 11 to
				// handler; WeChat uses the activity itself as listener.
				plat.setPlatformActionListener(new PlatFormListener());
				plat.showUser(null);
			}
			
		}else if("取消绑定".equals(xinlang_bangding.getText().toString())){
			showAlterDialog("0");
		}
		
		
	}
	/**
	 * bindType is "0" for Sina and "1" for WeChat and is handed unchanged to AssistUnbind, which
	 * uses it to pick the server type and the labels to reset.
	 */
	private void showAlterDialog(final String bindType) {
		final Dialog dialog = new Dialog(SetupActivity.this,
				R.style.Theme_dialog);
		View view = View.inflate(this, R.layout.dialog, null);
		TextView title = (TextView) view.findViewById(R.id.dialog_title);
		TextView content = (TextView) view.findViewById(R.id.dialog_content);
		TextView quxiao = (TextView) view.findViewById(R.id.dialog_quxiao);
		TextView queren = (TextView) view.findViewById(R.id.dialog_queren);

		title.setText("温馨提醒");
		content.setText("确定要取消绑定吗？");
		quxiao.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		queren.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The task runs on its own after the dialog is dismissed, so dismissing does not
				// cancel the unbind request.
				new AssistUnbind().execute(bindType);
				dialog.dismiss();
			}
		});
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	/**
	 * Exits with a toast when the WeChat app is not installed, before looking at the button label.
	 */
	public void wxchatBD(View view){
		IWXAPI wxApi=WXAPIFactory.createWXAPI(this, "");
		if(!wxApi.isWXAppInstalled()){
			MyToast.show(this, "目前您的微信版本过低或未安装微信，需要安装微信才能使用", Toast.LENGTH_SHORT);
			return;
		}
		
		if("绑定".equals(weixin_bangding.getText().toString())){
			ShareSDK.initSDK(this);
			Platform plat = new Wechat(this);
			if (plat.isAuthValid()) {
				plat.removeAccount(true);
			}
			// The activity's own onComplete, onError and onCancel handle this platform and relay
			// results through UIHandler to handleMessage.
			plat.setPlatformActionListener(this);
			plat.SSOSetting(true);
			plat.showUser(null);
		}else if("取消绑定".equals(weixin_bangding.getText().toString())){
			showAlterDialog("1");
		}
		
		
	}
		
	
	
	/**
	 * Listener for the Sina authorization only; cancellation is ignored and errors are just
	 * printed, so the labels stay unchanged.
	 */
	private class PlatFormListener implements PlatformActionListener{
		@Override
		public void onCancel(Platform plat, int arg1) {
			
		}

		@Override
		public void onComplete(Platform plat, int arg1,
				HashMap<String, Object> arg2) {
			// The name and id are stored before message 11 is sent, so AssistBind started from
			// handler reads this account's values.
			username = plat.getDb().getUserName();
			userid = plat.getDb().getUserId();
			handler.sendEmptyMessage(11);
			
		}

		@Override
		public void onError(Platform plat, int arg1, Throwable t) {
			t.printStackTrace();
		}

		
	}
    /**
     * Looks up a drawable named "logo_" plus the lowercased platform name, e.g. a name of
     * "SinaWeibo" gives "logo_sinaweibo"; returns null when the platform or its name is null.
     */
    private Bitmap getIcon(Platform plat) {
    	
    	Bitmap bm=null;
    	if (plat != null) {
			String name = plat.getName();
			if (name != null) {
				String icon = "logo_" + plat.getName();
				int resId = com.mob.tools.utils.R.getBitmapRes(this,
						icon.toLowerCase());
				bm =BitmapFactory.decodeResource(getResources(), resId);
			}
		}
		return bm;
    }
    
    
	/**绑定/解绑 调用接口**/
	private class AssistBind extends AsyncTask<String,String, String>{
		String msg="上传失败";
		boolean flag=true;
		private String type;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(!Utils.isOpenNetwork(SetupActivity.this)){
				msg="当前网络不可用";
				flag=false;
			}
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在提交...");
			animationDrawable.start();
		}
		
		@Override
		protected String doInBackground(String... params) {
			HashMap<String,String > map=new HashMap<String,String>();
			// The user id is turned into a String by concatenation because the request map only
			// takes String values.
			map.put("UserId", Common.currUser.getId()+"");
			if("0".equals(params[0])){
				map.put("types", "sina");
			}else if("1".equals(params[0])){
				map.put("types", "wechat");
			}
			// Kept in a field because onPostExecute, which runs after this method, needs the type
			// to choose which labels to update.
			type = params[0];
			map.put("assistId", userid);
			map.put("assistname",username);
			
			try {
				
				// The reply must be JSON with Status and Msg; only a Status of "y" counts as
				// success, and a parse failure or network error jumps to the catch.
				String json=HttpTool.postHttp("API/UserCenter/AssistBind", map);
				LogUtil.i("json", json);
				JSONObject ob=new JSONObject(json);
				String status=ob.getString("Status");
				// Msg replaces the default text so a failed reply shows the server's message; an
				// exception thrown before this line leaves msg as it was.
				msg=ob.getString("Msg");
				if("y".equals(status)){
					// currUser is updated here, before onPostExecute reads the new name from it
					// for the label.
					if("0".equals(params[0])){
						Common.currUser.setSina_id(userid);
						Common.currUser.setSina_name(username);;
					}else if("1".equals(params[0])){
						Common.currUser.setWechat_id(userid);;
						Common.currUser.setWechat_name(username);;
					}
					return "y";
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reached for any Status other than "y" and after any exception.
			return "n";
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			animationDrawable.stop();
			common_progressbar.setVisibility(View.GONE);
			// On success the button switches to the unbind label, so the next tap on it opens the
			// confirm dialog.
			if("y".equals(result)){
				if("0".equals(type)){
					xinlang_name_tv.setText(Common.currUser.getSina_name());
					xinlang_bangding.setText("取消绑定");
				}else if("1".equals(type)){
					weixin_name_tv.setText(Common.currUser.getWechat_name());
					weixin_bangding.setText("取消绑定");
				}
			}else{
				MyToast.show(SetupActivity.this, msg, Toast.LENGTH_SHORT);
			}
		}
		
	}
	/**绑定/解绑 调用接口**/
	private class AssistUnbind extends AsyncTask<String,String, String>{
		private String type;
		String msg="上传失败";
		boolean flag=true;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(!Utils.isOpenNetwork(SetupActivity.this)){
				msg="当前网络不可用";
				flag=false;
			}
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在提交...");
			animationDrawable.start();
		}
		
		@Override
		protected String doInBackground(String... params) {
			HashMap<String,String > map=new HashMap<String,String>();
			map.put("UserId", Common.currUser.getId()+"");
			type = params[0];
			if("0".equals(params[0])){
				map.put("types", "sina");
			}else if("1".equals(params[0])){
				map.put("types", "wechat");
			}
			
			try {
				String json=HttpTool.postHttp("API/UserCenter/AssistUnbind", map);
				LogUtil.i("json", json);
				JSONObject ob=new JSONObject(json);
				String status=ob.getString("Status");
				msg=ob.getString("Msg");
				if("y".equals(status)){
					if("0".equals(params[0])){
						// Empty strings are what onCreate's isEmpty test reads as not bound.
						Common.currUser.setSina_id("");
						Common.currUser.setSina_name("");
					}else if("1".equals(params[0])){
						Common.currUser.setWechat_id("");;
						Common.currUser.setWechat_name("");;
					}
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
			animationDrawable.stop();
			common_progressbar.setVisibility(View.GONE);
			// Restoring the bind label makes the next tap start authorization again.
			if("y".equals(result)){
				if("0".equals(type)){
					xinlang_name_tv.setText("未绑定");
					xinlang_bangding.setText("绑定");
				}else if("1".equals(type)){
					weixin_name_tv.setText("未绑定");
					weixin_bangding.setText("绑定");

				}
			}else{
				MyToast.show(SetupActivity.this, msg, Toast.LENGTH_SHORT);
			}
		}
		
	}
	
	
	public void clickLeft(View view){
		// finish is called first and the back transition is applied to that closing activity.
		finish();
		overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
	}
	
	/**
	 * Offers the camera (request code 20) or the gallery (request code 10); both results are
	 * handled in onActivityResult.
	 */
	private void showImageDialog(){
		final Dialog dialog=new Dialog(SetupActivity.this,R.style.Theme_dialog);
		View view=View.inflate(this, R.layout.dialog_image, null);
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		
		view.findViewById(R.id.dialog_image_tv_0).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				File f=new File(ImageTool.ALBUM_PATH+"publish.jpg");		
				// The old capture is deleted so that onActivityResult's exists check only finds
				// the photo this capture writes.
				if (f.exists()) {
					f.delete();
				}
				intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(f));
				startActivityForResult(intent, 20);
				dialog.dismiss();
			}
		});
	
		view.findViewById(R.id.dialog_image_tv_1).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent=new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(Intent.createChooser(intent, "选择图片"), 10);
				// overridePendingTransition applies its animations to the chooser that
				// startActivityForResult just launched.
				overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * Path of the chosen or captured image, set by onActivityResult and read by modifyFace on its
	 * background thread.
	 */
	private String facePath;
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Gallery result: a null Intent, as on cancel, returns without uploading.
		if (10==requestCode) {
			if (data==null) {
				return;
			}
			
			Uri uri=data.getData();
			try {
				// Resolves the picked content URI to a file path through the MediaStore DATA
				// column; any exception is swallowed and facePath keeps its earlier value.
				String[] filePathColumn = { MediaStore.Images.Media.DATA };  
				Cursor cursor = getContentResolver().query(uri, filePathColumn, null,  
						null, null);   
					cursor.moveToFirst();   

					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);   
					String picturePath = cursor.getString(columnIndex);
					facePath=picturePath;
			} catch (Exception e) {
				
			}
		}else if (requestCode==20) {
			// Camera result: the photo is written to the fixed path passed as EXTRA_OUTPUT, so it
			// is only read when the result is RESULT_OK.
			if (resultCode!= RESULT_OK) {
				return;
			}
			try {
				File myCaptureFile=new File(ImageTool.ALBUM_PATH+"publish.jpg");
				if (myCaptureFile.exists()) {
					facePath = myCaptureFile.getAbsolutePath();
				}
				
			}catch (Exception e) {
				
			}
		}
		// facePath is a field, so this check sees any path stored by this or an earlier result.
		if (!TextUtils.isEmpty(facePath)) {
			new modifyFace().execute();
		}
	}
	
	/**提交修改头像的接口**/
	private class modifyFace extends AsyncTask<String,String, String>{
		String msg="上传失败";
		boolean flag=true;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(!Utils.isOpenNetwork(SetupActivity.this)){
				msg="当前网络不可用";
				flag=false;
			}
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在上传...");
			animationDrawable.start();
		}
		
		@Override
		protected String doInBackground(String... params) {
			HashMap<String,String > map=new HashMap<String,String>();
			map.put("userId", Common.currUser.getId()+"");
			ImageTool.isXuanZhuan(facePath);
			try {
			
			// Multipart post of the user id and the image file; new File(facePath) is built inside
			// the try, so its failures land in the catch.
			String json=HttpTool.postHttp("API/SetUp/ModfiyHeadPic", map, new File(facePath), "headPic");
			JSONObject ob=new JSONObject(json);
			String status=ob.getString("Status");
			msg=ob.getString("Msg");
			if("y".equals(status)){
				String url=ob.getString("Data");
				Common.currUser.setFaceimg(url);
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
			animationDrawable.stop();
			common_progressbar.setVisibility(View.GONE);
			if("y".equals(result)){
				MyToast.show(SetupActivity.this, "上传成功", Toast.LENGTH_SHORT);
				// Caching is off in options, so this loads the new image from the updated URL.
				imageLoader.displayImage(Common.HOST+Common.currUser.getFaceimg(), face_civ, options);
				Common.isModify=1;
			}else{
				MyToast.show(SetupActivity.this, msg, Toast.LENGTH_SHORT);
			}
		}
		
	}
	
	
	
	/**
	 * Receives the messages the WeChat callbacks send through UIHandler; a finished user-info
	 * request starts AssistBind with "1".
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case MSG_LOGIN: {
					getString(R.string.logining, msg.obj);
					break;
				}
			case MSG_AUTH_COMPLETE: {
					new AssistBind().execute("1");
					break;
				}
		}
		// Returns false for every message, including the handled ones.
		return false;
	}
	@Override
	public void onComplete(Platform plat, int action, HashMap<String, Object> arg2) {
		// Only the user-info action triggers binding; other actions just store the account fields
		// below.
		if (action == Platform.ACTION_USER_INFOR) {
			UIHandler.sendEmptyMessage(MSG_AUTH_COMPLETE, this);
		}
		username = plat.getDb().getUserName();
		userid = plat.getDb().getUserId();
		

	}
	@Override
	public void onError(Platform plat, int action, Throwable t) {
		// The error is only relayed for user-info requests, but the stack trace is printed for
		// every action.
		if (action == Platform.ACTION_USER_INFOR) {
			UIHandler.sendEmptyMessage(MSG_AUTH_ERROR, this);
		}
		t.printStackTrace();
	}
	@Override
	public void onCancel(Platform plat, int action) {
		if (action == Platform.ACTION_USER_INFOR) {
			UIHandler.sendEmptyMessage(MSG_AUTH_CANCEL, this);
		}
	}

	/**
	 * Sends the requested token status, then on success flips the stored status relative to its
	 * current value.
	 */
	private class modifyMsgSetup extends AsyncTask<String, String, String>{
		String msg;
		
		@Override
		protected String doInBackground(String... params) {
			HashMap<String,String> map=new HashMap<String,String>();
			map.put("userId", Common.currUser.getId()+"");
			// params[0] is the new status: RlMyClickListener sends "0" when the current status is
			// "1" and "1" otherwise.
			map.put("tokeStatus", params[0]);
			try {
				String json=HttpTool.postHttp("API/SetUp/ModfiyToke", map);
				JSONObject ob=new JSONObject(json);
				String status=ob.getString("Status");
				if("y".equals(status)){
					return "y";
				}else{
					msg=ob.getString("Msg");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "n";
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if("y".equals(result)){
				// Example: status "1", the tap sends "0", the server answers "y"; the status is
				// not "0", so the off icon is shown and the status becomes "0".
				if("0".equals(Common.currUser.getTokeStatus())){
					msgsetup_iv.setImageResource(R.drawable.msg_setup_open);
					Common.currUser.setTokeStatus("1");
				}else{
					msgsetup_iv.setImageResource(R.drawable.msg_setup_close);
					Common.currUser.setTokeStatus("0");
				}
			}else{
				// msg is only set when the server answered with a status other than "y".
				MyToast.show(SetupActivity.this, msg, Toast.LENGTH_SHORT);
			}
		}
	}
	
	/**
	 * One instance per settings row; the index given to the constructor picks the action in
	 * onClick.
	 */
	private class RlMyClickListener  implements View.OnClickListener{
		private int tag;
		
		public RlMyClickListener(int index) {
			tag=index;
		}
		@Override
		public void onClick(View v) {
			
			switch (tag) {
				case 1:
					showImageDialog();
					break;
				case 2:
					Intent intent;
					// Group id 2 opens ModifyCameristDataActivity; every other group opens
					// ModifyNormalDataActivity.
					if(Common.currUser.getGroup_id()==2){
						intent=new Intent(SetupActivity.this, ModifyCameristDataActivity.class);
					}else{
						intent=new Intent(SetupActivity.this, ModifyNormalDataActivity.class);
					}
					startActivity(intent);
					break;
				case 3:
					Intent intent3=new Intent(SetupActivity.this, ModifyPwdActivity.class);
					startActivity(intent3);

					break;
				case 4:
					DeleteFile();
					break;
				case 5:
					if("1".equals(Common.currUser.getTokeStatus())){
						new modifyMsgSetup().execute("0");
					}else{
						new modifyMsgSetup().execute("1");
					}
					break;
				case 6:
					Intent intent6=new Intent(SetupActivity.this, FeedbackActivity.class);
					startActivity(intent6);
					break;
				case 7:
					Intent intent7=new Intent(SetupActivity.this, AboutActivity.class);
					startActivity(intent7);
					break;
				case 8:
					Intent intent8=new Intent(SetupActivity.this, WebViewActivity.class);
					intent8.putExtra("title", "帮助");
					// The help page is loaded in WebViewActivity from a path on Common.HOST.
					intent8.putExtra("url", Common.HOST+"/NewsArticle/Help");
					startActivity(intent8);
					break;
			default:
				break;
			}
			
		}
	}
	
	// 清理缓存
	public void DeleteFile() {
		common_progressbar.setVisibility(View.VISIBLE);
		common_progress_tv.setText("正在清除...");
		animationDrawable.start();
		// Only these four Common directories are cleared; the directories themselves are left in
		// place.
		String[] files=new String[]{Common.DIR_AUDIO,Common.DIR_CACHE,Common.DIR_IMAGES,
				Common.DIR_VIDEOS};
		for (int i = 0; i < files.length; i++) {
			File file = new File(files[i]);
			if (file.exists() && file.isDirectory()) {
				File[] childFile = file.listFiles();
				if (childFile != null && childFile.length != 0) {
					for (File f : childFile) {
						// Goes only one level down: entries inside a subdirectory are deleted, but
						// File.delete fails on any of them that are non-empty directories, and the
						// subdirectory itself is kept.
						if (f.isDirectory()) {
							File[] cf=f.listFiles();
							if (cf != null && cf.length != 0) {
								for (File cff : cf) {
									cff.delete();
								}
							}
						}else {
							f.delete();
						}
					}
				}
			}
		}
		// The two-second delay keeps the overlay up after the deletions have already run.
		handler.sendEmptyMessageDelayed(0, 2000);

	}
	
	/**
	 * Message 0 ends the cache clearing, and message 11 comes from the Sina listener to start
	 * AssistBind with "0".
	 */
	private Handler handler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				// The toast and the hide only happen if the shared animation is still running, so
				// nothing shows if it has already been stopped.
				if (animationDrawable.isRunning()) {
					MyToast.show(SetupActivity.this, "清除完成", Toast.LENGTH_SHORT);
					animationDrawable.stop();
					common_progressbar.setVisibility(View.GONE);
				}

				break;
			case 11:
				new AssistBind().execute("0");
				break;
			}
		};
	};


}
