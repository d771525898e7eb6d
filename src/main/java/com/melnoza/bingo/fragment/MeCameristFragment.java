/*
 * Builds the photographer's personal-center screen inside MainActivity. onCreateView inflates the
 * layout and the loading overlay. onActivityCreated finds the rows and gives each a listener that
 * opens another screen, and onResume fills in the face, background, name, balance and VIP state
 * from Common.currUser. A two-tab strip swaps between two scroll views while a slider bar slides
 * under the chosen tab. flushFace and flushBG store a local image path in facePath and start an
 * AsyncTask that shows the overlay, posts the file, stores the returned path on Common.currUser
 * and reloads the image.
 */
package com.melnoza.bingo.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.melnoza.bingo.R;
import com.melnoza.bingo.activity.BankcardAuthenticationActivity;
import com.melnoza.bingo.activity.BaskShowActivity;
import com.melnoza.bingo.activity.CameristDetailActivtiy;
import com.melnoza.bingo.activity.CameristMyCollectionActivity;
import com.melnoza.bingo.activity.IWantRechargeActivity;
import com.melnoza.bingo.activity.IWantWithdrawalsActivity;
import com.melnoza.bingo.activity.IncomeExpenditureDetailedActivity;
import com.melnoza.bingo.activity.MainActivity;
import com.melnoza.bingo.activity.MobileAuthenticationActivity;
import com.melnoza.bingo.activity.MyAttentionActivity;
import com.melnoza.bingo.activity.MyOrderActivity;
import com.melnoza.bingo.activity.RechargeRecordActivity;
import com.melnoza.bingo.activity.RepresentativeWorksActivity;
import com.melnoza.bingo.activity.SafetyCodeActivity;
import com.melnoza.bingo.activity.SetupActivity;
import com.melnoza.bingo.activity.SetupSafetyCodeActivity;
import com.melnoza.bingo.activity.VIPOKActivity;
import com.melnoza.bingo.activity.WithdrawalsRecordActivity;
import com.melnoza.bingo.common.Common;
import com.melnoza.bingo.common.MyApplication;
import com.melnoza.bingo.entity.UserEntity;
import com.melnoza.bingo.ui.CircleImageView;
import com.melnoza.bingo.util.HttpTool;
import com.melnoza.bingo.util.LogUtil;
import com.melnoza.bingo.util.MyToast;
import com.melnoza.bingo.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 我的摄影师
 *
 */
public class MeCameristFragment extends Fragment {

	/**
	 * Loading overlay shared by both upload tasks: each shows it in onPreExecute and hides it
	 * again in onPostExecute.
	 */
	private LinearLayout common_progressbar;
	private ImageView common_progress_iv;
	private TextView common_progress_tv;

	private CircleImageView civFace;
	private RelativeLayout my_home_page_rl,vip_rl,representative_works_rl,back_show_rl,my_orders_rl,my_collection_rl,chat_record_rl,baozhengjin_rl,my_attention_rl, 
	setup_rl,mobile_authen_rl,bankcard_authentication_rl,income_expenditure_rl,recharge_record_rl,withdrawals_record_rl,
	i_want_recharge_rl,i_want_withdrawals_rl;
	private Button exit_but;
	/**
	 * Frame animation taken from common_progress_iv's background in onCreateView; the upload tasks
	 * start and stop it, so that lookup must run before any upload.
	 */
	private AnimationDrawable animationDrawable;
	private View rootView;
	/**
	 * Path of the local file to upload, written by flushFace and by flushBG just before their task
	 * starts; both tasks read this same field.
	 */
	private String facePath;

	private ImageView dock_left_iv,vip_iv,bg;
	private TextView dock_center_tv;
	
	private TextView name,money,vip;
	private FrameLayout main_item_fl;
	
	/**
	 * Face image settings (fallback default_face_background), built in onActivityCreated and used
	 * by onResume and modifyFace.
	 */
	DisplayImageOptions options;
	DisplayImageOptions bjoptions;
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	
	private View square_slider;
	/**
	 * Width in pixels of one tab, half the screen width; the slider sits at offset * tab index.
	 */
	private int offset = 0;
	/**
	 * Index of the selected tab, 0 or 1; it starts at 0, so the first tab is selected until the
	 * other one is tapped.
	 */
	private int currIndex = 0;
	private ScrollView sv_0,sv_1;
	/**
	 * Tab labels held by tab index, added in onActivityCreated in the same order as the
	 * MyClickListener tags 0 and 1.
	 */
	private List<TextView> category_tv_lists = new ArrayList<TextView>();

	
	/**
	 * Unread-message badge, set only by updateUnreadLabel.
	 */
	public TextView unreadLabel;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to its
		// container itself.
		rootView = inflater.inflate(R.layout.me_camerist_fragment, container,false);

		common_progressbar = (LinearLayout)rootView.findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView)rootView.findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView)rootView.findViewById(R.id.common_progress_tv);
		// Setting the animation resource as the background and then reading getBackground yields
		// the AnimationDrawable instance that start and stop act on.
		common_progress_iv.setBackgroundResource(R.anim.loading_image);  
		animationDrawable = (AnimationDrawable) common_progress_iv.getBackground(); 
		
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The views below are looked up from rootView, which onCreateView stores, so that method
		// must already have run.
		unreadLabel = (TextView) rootView.findViewById(R.id.unread_msg_number);	

		dock_left_iv = (ImageView)rootView.findViewById(R.id.dock_left_iv);
		dock_center_tv = (TextView)rootView.findViewById(R.id.dock_center_tv);
		
		representative_works_rl = (RelativeLayout)rootView.findViewById(R.id.rl_representative_works);
		back_show_rl = (RelativeLayout)rootView.findViewById(R.id.rl_back_show);
		my_orders_rl = (RelativeLayout)rootView.findViewById(R.id.rl_my_orders);
		my_collection_rl = (RelativeLayout)rootView.findViewById(R.id.rl_my_collection);

		setup_rl = (RelativeLayout)rootView.findViewById(R.id.rl_setup);
		mobile_authen_rl = (RelativeLayout)rootView.findViewById(R.id.rl_mobile_authen);
		i_want_recharge_rl = (RelativeLayout)rootView.findViewById(R.id.rl_i_want_recharge);
		i_want_withdrawals_rl = (RelativeLayout)rootView.findViewById(R.id.rl_i_want_withdrawals);
		recharge_record_rl = (RelativeLayout)rootView.findViewById(R.id.rl_recharge_record);
		income_expenditure_rl = (RelativeLayout)rootView.findViewById(R.id.rl_income_expenditure);
		bankcard_authentication_rl = (RelativeLayout)rootView.findViewById(R.id.rl_bankcard_authentication);
		withdrawals_record_rl = (RelativeLayout)rootView.findViewById(R.id.rl_withdrawals_record);
		
		my_home_page_rl = (RelativeLayout)rootView.findViewById(R.id.rl_my_home_page);
		vip_rl = (RelativeLayout)rootView.findViewById(R.id.rl_me_camerist_vip);
		chat_record_rl = (RelativeLayout)rootView.findViewById(R.id.rl_chat_record);
		baozhengjin_rl = (RelativeLayout)rootView.findViewById(R.id.rl_baozhengjin);
		my_attention_rl = (RelativeLayout)rootView.findViewById(R.id.rl_my_attention);

		exit_but = (Button)rootView.findViewById(R.id.me_camerist_exit);
		// Logout marks the user logged out both in the stored copy and in memory, switches
		// MainActivity to page 3 and leaves the chat server.
		exit_but.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				UserEntity userEntity = UserEntity.toRead();
				// toRead can return null, and then nothing is saved to local storage; the
				// in-memory user below is still marked logged out.
				if(userEntity!=null){
					userEntity.setisLogin(false);
					UserEntity.saveToLocal(userEntity);
				}
				
				Common.currUser.setisLogin(false);
				Common.pageIndex = 3;
				MainActivity activity = (MainActivity)getActivity();
				MainActivity.mViewPager.setCurrentItem(3,false);
				// Item 3 of fragmentsList is cast to MeNormalFragment, so that position must hold
				// that type or the cast throws ClassCastException.
				MeNormalFragment fragment = (MeNormalFragment)MainActivity.fragmentsList.get(3);
				fragment.exitFlush();
				
				
				// While isRun is false, updateUnreadLabel hides the badge whatever the count.
				Common.isRun = false;
				// Every callback only logs, so a failed chat logout does not undo the local logout
				// done above.
				MyApplication.getInstance().logout(new EMCallBack() {
					
							@Override
							public void onSuccess() {
								LogUtil.i("退出聊天服务器成功");
							}
							
							@Override
							public void onProgress(int arg0, String arg1) {
								LogUtil.i("正在退出聊天服务");
							}
							
							@Override
							public void onError(int arg0, String arg1) {
								LogUtil.i("退出聊天服务器失败");
							}
						});
			}
		});

		// Each number here selects one case in RlMyClickListener's switch; a new row needs an
		// unused number and a matching case.
		my_home_page_rl.setOnClickListener(new RlMyClickListener(1));
		representative_works_rl.setOnClickListener(new RlMyClickListener(2));
		back_show_rl.setOnClickListener(new RlMyClickListener(3));
		my_orders_rl.setOnClickListener(new RlMyClickListener(4));
		my_collection_rl.setOnClickListener(new RlMyClickListener(5));
		setup_rl.setOnClickListener(new RlMyClickListener(6));
		vip_rl.setOnClickListener(new RlMyClickListener(7));
		mobile_authen_rl.setOnClickListener(new RlMyClickListener(8));
		bankcard_authentication_rl.setOnClickListener(new RlMyClickListener(9));
		income_expenditure_rl.setOnClickListener(new RlMyClickListener(10));
		recharge_record_rl.setOnClickListener(new RlMyClickListener(11));
		withdrawals_record_rl.setOnClickListener(new RlMyClickListener(12));
		i_want_recharge_rl.setOnClickListener(new RlMyClickListener(13));
		i_want_withdrawals_rl.setOnClickListener(new RlMyClickListener(14));
		chat_record_rl.setOnClickListener(new RlMyClickListener(15));
		baozhengjin_rl.setOnClickListener(new RlMyClickListener(16));
		my_attention_rl.setOnClickListener(new RlMyClickListener(17));
		
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_left_iv.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((MainActivity)getActivity()).back(0);
			}
		});
		dock_center_tv.setText("摄影师个人中心");
		
		square_slider = rootView.findViewById(R.id.square_slider);
		// For example, a 1080-pixel-wide screen gives offset 540, so the slider is 540 pixels wide
		// and 3 dp high.
		offset = (int)(Utils.getScreenWidth(getActivity())/2.0f);
		square_slider.setLayoutParams(new LinearLayout.LayoutParams(offset,Utils.dip2px(getActivity(), 3.0f)));
		LinearLayout square_ll_category_1 = (LinearLayout)rootView.findViewById(R.id.square_ll_category_1);
		// Tags 0 and 1 index category_tv_lists and choose sv_0 or sv_1, so they must match the
		// order the labels are added below.
		square_ll_category_1.setOnClickListener(new MyClickListener(0));
		LinearLayout square_ll_category_2 = (LinearLayout)rootView.findViewById(R.id.square_ll_category_2);
		square_ll_category_2.setOnClickListener(new MyClickListener(1));
		
		category_tv_lists.add((TextView)rootView.findViewById(R.id.square_tv_category_1));
		category_tv_lists.add((TextView)rootView.findViewById(R.id.square_tv_category_2));
		
		sv_0 = (ScrollView)rootView.findViewById(R.id.sv_0);
		sv_1 = (ScrollView)rootView.findViewById(R.id.sv_1);
		
		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.default_face_background)// 设置图片Uri为空或是错误的时候显示的图片
		.showImageOnFail(R.drawable.default_face_background)// 设置图片加载或解码过程中发生错误显示的图片
		.cacheInMemory(true)// 是否緩存都內存中
		.cacheOnDisc(true)// 是否緩存到sd卡上
		.cacheOnDisc(true) 
		.bitmapConfig(Bitmap.Config.ALPHA_8)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.build();// 创建配置过得DisplayImageOption对象
		
		// Same settings as options except the fallback drawable login_bg, used for the background
		// image.
		bjoptions = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.login_bg)// 设置图片Uri为空或是错误的时候显示的图片
		.showImageOnFail(R.drawable.login_bg)// 设置图片加载或解码过程中发生错误显示的图片
		.cacheInMemory(true)// 是否緩存都內存中
		.cacheOnDisc(true)// 是否緩存到sd卡上
		.cacheOnDisc(true) 
		.bitmapConfig(Bitmap.Config.ALPHA_8)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.build();// 创建配置过得DisplayImageOption对象

		
		// 头像
		civFace = (CircleImageView)rootView.findViewById(R.id.civ_me_camerist_fragment);
		civFace.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
					// Face taps are handed to MainActivity.showImageDialog; the cast fails if the
					// host activity is any other type.
					MainActivity activity = (MainActivity)getActivity();
					activity.showImageDialog();
			}
		});
		
		// 姓名
		name = (TextView)rootView.findViewById(R.id.tv_me_camerist_fragment_name);

		// 金额
		money = (TextView)rootView.findViewById(R.id.tv_me_camerist_fragment_money);

		// VIP
		vip = (TextView)rootView.findViewById(R.id.tv_me_camerist_fragment_vip);
		vip_iv = (ImageView)rootView.findViewById(R.id.iv_vip);
		
		bg = (ImageView)rootView.findViewById(R.id.bg);
		bg.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MainActivity activity = (MainActivity)getActivity();
				// Background taps are handed to MainActivity.showBGDialog in the same way.
				activity.showBGDialog();
				
			}
		});
		
		main_item_fl = (FrameLayout)rootView.findViewById(R.id.main_item_fl);
		// Gives the frame a 16:9 shape at full width: 1080 pixels wide gives 1080 * 9 / 16 =
		// 607.5, stored as 607 pixels high.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int)Utils.getScreenWidth(getActivity()), 
				(int) (Utils.getScreenWidth(getActivity())*9.0f/16.0f));
		
		main_item_fl.setLayoutParams(lp);
		
	}
	
	/**
	 * 刷新未读消息数
	 */
	public void updateUnreadLabel() {
		// The count is read and logged even when the badge will be hidden; INVISIBLE keeps the
		// badge's space in the layout.
		int count = getUnreadMsgCountTotal();
		LogUtil.i(count+"");
		if(Common.isRun){
			if (count > 0) {
				unreadLabel.setText(String.valueOf(count));
				unreadLabel.setVisibility(View.VISIBLE);
			} else {
				unreadLabel.setVisibility(View.INVISIBLE);
			}
		}else{
			unreadLabel.setVisibility(View.INVISIBLE);
		}
		
	}
	
	/**
	 * Switches between the two tabs, moving the slider, recoloring the labels and showing the
	 * matching scroll view.
	 */
	private class MyClickListener implements OnClickListener {

		private int tag;
		public MyClickListener(int tag) {
			this.tag = tag;
		}
		
		@Override
		public void onClick(View v) {
			// Tapping the tab that is already selected does nothing.
			if(tag !=currIndex){
				// Moves from offset * currIndex to offset * tag; going from tab 0 to tab 1 with
				// offset 540 moves from 0 to 540 pixels. setFillAfter keeps the slider at the end
				// point, since the animation does not change its layout position.
				Animation animation = new TranslateAnimation(offset * currIndex, offset * tag, 0, 0);
				animation.setFillAfter(true);
				animation.setDuration(500);//0.5s
				square_slider.startAnimation(animation);
				// The old label is turned white before currIndex is overwritten, and the new one
				// green after, so this order matters.
				category_tv_lists.get(currIndex).setTextColor(getResources().getColor(R.color.common_whiter));
				currIndex = tag;
				category_tv_lists.get(currIndex).setTextColor(getResources().getColor(R.color.common_green));
				if(tag == 0){
					sv_0.setVisibility(View.VISIBLE);
					sv_1.setVisibility(View.GONE);
				}else{
					sv_0.setVisibility(View.GONE);
					sv_1.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	/**
	 * Opens the screen for the row tag set in onActivityCreated; an unknown tag does nothing.
	 */
	private class RlMyClickListener implements OnClickListener {

		private int tag;

		public RlMyClickListener(int tag) {
			this.tag = tag;
		}

		@Override
		public void onClick(View v) {

				switch (tag) {
				case 1:
					Intent intent1 = new Intent(getActivity(),CameristDetailActivtiy.class);
					// The profile screen gets the current user's id under the key "userid".
					intent1.putExtra("userid", Common.currUser.getId());
					startActivity(intent1);
					break;
				case 2:
					Intent intent2 = new Intent(getActivity(),RepresentativeWorksActivity.class);
					startActivity(intent2);
					break;
				case 3:
					Intent intent3 = new Intent(getActivity(),BaskShowActivity.class);
					startActivity(intent3);
					break;
				case 4:
					Intent intent4 = new Intent(getActivity(),MyOrderActivity.class);
					startActivity(intent4);
					break;
				case 5:
					Intent intent5 = new Intent(getActivity(),CameristMyCollectionActivity.class);
					startActivity(intent5);
					break;
				case 6:
					Intent intent6 = new Intent(getActivity(),SetupActivity.class);
					startActivity(intent6);
					break;
				case 7:// 用户VIP认证
					Intent intent7 = null;
					// VIP value "0" opens SafetyCodeActivity with index 2 and "1" opens
					// VIPOKActivity.
					if ("0".equals(Common.currUser.getVip())) {
						intent7 = new Intent(getActivity(),SafetyCodeActivity.class);
						intent7.putExtra("index", 2);
					} else if("1".equals(Common.currUser.getVip())){
						intent7 = new Intent(getActivity(),VIPOKActivity.class);
					}
					// Any other VIP value has no screen to open.
					if (intent7 != null) {
						startActivity(intent7);
					}
					break;
				case 8:
					Intent intent8 = new Intent(getActivity(),MobileAuthenticationActivity.class);
					startActivity(intent8);
					break;
				case 9:
					Intent intent9 = new Intent(getActivity(),BankcardAuthenticationActivity.class);
					startActivity(intent9);
					break;
				case 10:
					Intent intent10 = new Intent(getActivity(),IncomeExpenditureDetailedActivity.class);
					startActivity(intent10);
					break;
				case 11:
					Intent intent11= new Intent(getActivity(),RechargeRecordActivity.class);
					startActivity(intent11);
					break;
				case 12:
					Intent intent12 = new Intent(getActivity(),WithdrawalsRecordActivity.class);
					startActivity(intent12);
					break;
				case 13:
					Intent intent13 = new Intent(getActivity(),IWantRechargeActivity.class);
					startActivity(intent13);
					break;
				case 14:
					// A safety code that is empty, null or the literal text "null" counts as
					// unset, and the user is sent to set one up before withdrawing.
					if ("null".equals(Common.currUser.getSafecode()) || TextUtils.isEmpty(Common.currUser.getSafecode())){
						Intent intent = new Intent(getActivity(),SetupSafetyCodeActivity.class);
						startActivity(intent);
					} else{
						Intent intent14 = new Intent(getActivity(),IWantWithdrawalsActivity.class);
						startActivity(intent14);
					}
					break;
				case 15:
					// This is the chat library's MainActivity, not the app's own MainActivity
					// imported above.
					Intent intent15 = new Intent(getActivity(),com.easemob.chatuidemo.activity.MainActivity.class);
					startActivity(intent15);
					break;
				case 16:
					// Same SafetyCodeActivity as the VIP row, but with index 1 instead of 2.
					Intent intent = new Intent(getActivity(),SafetyCodeActivity.class);
					intent.putExtra("index", 1);
					startActivity(intent);
					break;
				case 17:
					Intent intent17 = new Intent(getActivity(),MyAttentionActivity.class);
					startActivity(intent17);
					break;

				default:
					break;
				}

		}
	}

	/**
	 * Uploads the image at facePath as the new face picture; each flushFace call creates and runs
	 * a new instance.
	 */
	private class modifyFace extends AsyncTask<String, String, String> {

		String msg = "上传失败";

		boolean flag = true;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// With no open network, msg becomes the no-network text, which onPostExecute shows if
			// the upload then fails; the overlay is shown either way.
			if (Utils.isOpenNetwork(getActivity()) == false) {
				msg = "当前网络不可用";
				flag = false;
			}
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在上传...");
			animationDrawable.start();
		}

		@Override
		protected String doInBackground(String... params) {
			

			HashMap<String, String> map = new HashMap<String, String>();
			// The user id goes as a string form field next to the file sent under the field name
			// headPic.
			map.put("userId", Common.currUser.getId()+"");
			
			try {
				// 修改上传
				String json = HttpTool.postHttp("API/SetUp/ModfiyHeadPic", map,
						new File(facePath), "headPic");

				// 将返回的json字符串转成json对象
				JSONObject ob = new JSONObject(json);// 将json格式的字符串转成json对象
				// The reply must contain Status, Msg and Data; a missing key throws JSONException,
				// which is caught below and gives "n". msg is replaced with the server's Msg
				// before the status test, so a rejected upload shows the server's text.
				String status = ob.getString("Status");
				msg = ob.getString("Msg");
				if ("y".equals(status)) {
					
					String url = ob.getString("Data");
					// The stored path is relative; display code adds Common.HOST in front of it.
					Common.currUser.setFaceimg(url);

					return "y";
				}

			} catch (Exception e) {
				// Any failure, whether network, file or parsing, ends in the "n" result below.
				e.printStackTrace();
			}

			return "n";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// Runs on the UI thread, so it can stop the animation, hide the overlay and touch the
			// views directly.
			animationDrawable.stop();
			common_progressbar.setVisibility(View.GONE);
			if ("y".equals(result)) {
				MyToast.show(getActivity(), "上传成功", Toast.LENGTH_SHORT);
				imageLoader.displayImage(
						Common.HOST+Common.currUser.getFaceimg(), civFace, options);
			} else {
				MyToast.show(getActivity(), msg, Toast.LENGTH_SHORT);
			}
		}
	}
	
	/**
	 * Same flow as modifyFace, but it posts to ModfiyBgImage under the field name bgImage, stores
	 * the path with setBgImage and reloads bg with bjoptions.
	 */
	private class modifyBG extends AsyncTask<String, String, String> {

		String msg = "上传失败";

		boolean flag = true;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (Utils.isOpenNetwork(getActivity()) == false) {
				msg = "当前网络不可用";
				flag = false;
			}
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在上传...");
			animationDrawable.start();
		}

		@Override
		protected String doInBackground(String... params) {
			

			HashMap<String, String> map = new HashMap<String, String>();
			map.put("userId", Common.currUser.getId()+"");
			
			try {
				// 修改上传
				String json = HttpTool.postHttp("API/SetUp/ModfiyBgImage", map,
						new File(facePath), "bgImage");

				// 将返回的json字符串转成json对象
				JSONObject ob = new JSONObject(json);// 将json格式的字符串转成json对象
				String status = ob.getString("Status");
				msg = ob.getString("Msg");
				if ("y".equals(status)) {
					
					String url = ob.getString("Data");
					// The background path is stored the same way, relative to Common.HOST.
					Common.currUser.setBgImage(url);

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
			if ("y".equals(result)) {
				// On success the new background is loaded with the login_bg fallback; on failure
				// the last msg is shown.
				MyToast.show(getActivity(), "修改成功", Toast.LENGTH_SHORT);
				imageLoader.displayImage(
						Common.HOST+Common.currUser.getBgImage(), bg, bjoptions);
			} else {
				MyToast.show(getActivity(), msg, Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * 获取所有未读消息
	 */
	public int getUnreadMsgCountTotal() {
		// Asks the chat SDK's chat manager for its unread message count; updateUnreadLabel shows
		// this number.
		return EMChatManager.getInstance().getUnreadMsgsCount();
	}
	/**
	 * 修改头像
	 */
	public void flushFace(String path){
		// The path must be stored before execute, because doInBackground reads facePath when it
		// runs.
		facePath = path;
		new modifyFace().execute();
	}
	
	/**
	 * 修改背景
	 */
	public void flushBG(String path){
		// The background upload reuses facePath for its file path.
		facePath = path;
		new modifyBG().execute();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs each time the fragment resumes, so changes made in other screens appear when the
		// user comes back.
		updateUnreadLabel();
		// The profile views are filled only for a logged-in user; otherwise they keep whatever
		// they showed before.
		if(Common.currUser != null && Common.currUser.isLogin() ){
			imageLoader.displayImage(
					Common.HOST+Common.currUser.getFaceimg(), civFace, options);
			imageLoader.displayImage(
					Common.HOST+Common.currUser.getBgImage(), bg, bjoptions);
			// VIP "0" hides the VIP icon and shows the name in white; "1" shows the icon and the
			// vip_name color; any other value leaves both as they were.
			if("0".equals(Common.currUser.getVip())){
				vip_iv.setVisibility(View.INVISIBLE);
				name.setTextColor(getResources().getColor(R.color.common_whiter));
			}else if("1".equals(Common.currUser.getVip())){
				vip_iv.setVisibility(View.VISIBLE);
				name.setTextColor(getResources().getColor(R.color.vip_name));
			}
			name.setText(Common.currUser.getUser_name());
			// The balance is shown after a fixed label and the yuan sign; vip shows the raw VIP
			// value.
			money.setText("余额：￥"+Common.currUser.getAmount());
			vip.setText(Common.currUser.getVip());
		}
	}
	
}
