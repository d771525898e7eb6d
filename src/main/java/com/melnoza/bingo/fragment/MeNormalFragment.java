/*
 * The personal center tab. For a logged-in user it shows the face, background, name and balance,
 * and for a guest it shows a login prompt; taps on the menu rows open their screens. Login state
 * is read from the shared Common.currUser through flush on each onResume, so returning from
 * LoginActivity redraws the header. Each row listener first sends guests to LoginActivity. The
 * exit button clears the login flag in both the saved user and Common.currUser, redraws, and then
 * logs out of the chat server without waiting.
 */
package com.melnoza.bingo.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.easemob.EMCallBack;
import com.melnoza.bingo.R;
import com.melnoza.bingo.activity.BankcardAuthenticationActivity;
import com.melnoza.bingo.activity.IWantRechargeActivity;
import com.melnoza.bingo.activity.IWantWithdrawalsActivity;
import com.melnoza.bingo.activity.IncomeExpenditureDetailedActivity;
import com.melnoza.bingo.activity.LoginActivity;
import com.melnoza.bingo.activity.MainActivity;
import com.melnoza.bingo.activity.MobileAuthenticationActivity;
import com.melnoza.bingo.activity.MyAttentionActivity;
import com.melnoza.bingo.activity.MyBaskShowActivity;
import com.melnoza.bingo.activity.MyCollectionActivity;
import com.melnoza.bingo.activity.MyTaskActivity;
import com.melnoza.bingo.activity.RechargeRecordActivity;
import com.melnoza.bingo.activity.SetupActivity;
import com.melnoza.bingo.activity.SetupSafetyCodeActivity;
import com.melnoza.bingo.activity.WithdrawalsRecordActivity;
import com.melnoza.bingo.common.Common;
import com.melnoza.bingo.common.MyApplication;
import com.melnoza.bingo.entity.UserEntity;
import com.melnoza.bingo.ui.CircleImageView;
import com.melnoza.bingo.util.LogUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

/**
 * 我的 (普通用户; 未登录时为登录入口)
 *
 */
public class MeNormalFragment extends Fragment {

    /**
     * Inflated in onCreateView and searched for every view in onActivityCreated, which runs after
     * it.
     */
    private View rootView;
    private ImageView dock_left_iv, bg;
    private TextView dock_center_tv;
    private CircleImageView civFace;
    private TextView name, money;
    private Button exit_but;

    /**
     * options is used for the face and bjoptions for the background. They differ only in the
     * placeholder shown for an empty url or a failed load.
     */
    DisplayImageOptions options;
    DisplayImageOptions bjoptions;
    /**
     * MyApplication initializes this shared loader at startup if it is not yet set up, so
     * displayImage here has a configured instance.
     */
    protected ImageLoader imageLoader = ImageLoader.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to container itself.
        rootView = inflater.inflate(R.layout.me_normal_fragment, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The title bar views live in this fragment's layout. The back icon's cast below requires
        // the fragment to be hosted by MainActivity.
        dock_left_iv = (ImageView) rootView.findViewById(R.id.dock_left_iv);
        dock_center_tv = (TextView) rootView.findViewById(R.id.dock_center_tv);
        dock_left_iv.setVisibility(View.VISIBLE);
        dock_left_iv.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).back(0);
            }
        });
        dock_center_tv.setText("个人中心");

        // Both options cache in memory and on disc, so an image that has loaded once shows again
        // without another download. IN_SAMPLE_INT decodes a bitmap downscaled by an integer
        // factor.
        options = new DisplayImageOptions.Builder()
        .showImageForEmptyUri(R.drawable.default_face_background)
        .showImageOnFail(R.drawable.default_face_background)
        .cacheInMemory(true)
        .cacheOnDisc(true)
        .bitmapConfig(Bitmap.Config.ALPHA_8)
        .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
        .build();

        bjoptions = new DisplayImageOptions.Builder()
        .showImageForEmptyUri(R.drawable.login_bg)
        .showImageOnFail(R.drawable.login_bg)
        .cacheInMemory(true)
        .cacheOnDisc(true)
        .bitmapConfig(Bitmap.Config.ALPHA_8)
        .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
        .build();

        civFace = (CircleImageView) rootView.findViewById(R.id.civ_me_normal_fragment);
        name = (TextView) rootView.findViewById(R.id.tv_me_normal_fragment_name);
        money = (TextView) rootView.findViewById(R.id.tv_me_normal_fragment_money);
        bg = (ImageView) rootView.findViewById(R.id.bg);

        // 未登录时点击头部去登录
        rootView.findViewById(R.id.me_normal_head).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // A tap on the header only acts for a guest; for a logged-in user it does nothing.
                if (!isLogin()) {
                    toLogin();
                }
            }
        });

        // Each row gets a tag from 1 to 14 that picks its target in RlMyClickListener.onClick, so
        // these tags must match the switch cases there.
        rootView.findViewById(R.id.rl_my_task).setOnClickListener(new RlMyClickListener(1));
        rootView.findViewById(R.id.rl_my_task_successed).setOnClickListener(new RlMyClickListener(2));
        rootView.findViewById(R.id.rl_my_collection).setOnClickListener(new RlMyClickListener(3));
        rootView.findViewById(R.id.rl_my_bask_show).setOnClickListener(new RlMyClickListener(4));
        rootView.findViewById(R.id.rl_my_attention).setOnClickListener(new RlMyClickListener(5));
        rootView.findViewById(R.id.rl_chat_record).setOnClickListener(new RlMyClickListener(6));
        rootView.findViewById(R.id.rl_mobile_authen).setOnClickListener(new RlMyClickListener(7));
        rootView.findViewById(R.id.rl_bankcard_authentication).setOnClickListener(new RlMyClickListener(8));
        rootView.findViewById(R.id.rl_income_expenditure).setOnClickListener(new RlMyClickListener(9));
        rootView.findViewById(R.id.rl_recharge_record).setOnClickListener(new RlMyClickListener(10));
        rootView.findViewById(R.id.rl_withdrawals_record).setOnClickListener(new RlMyClickListener(11));
        rootView.findViewById(R.id.rl_i_want_recharge).setOnClickListener(new RlMyClickListener(12));
        rootView.findViewById(R.id.rl_i_want_withdrawals).setOnClickListener(new RlMyClickListener(13));
        rootView.findViewById(R.id.rl_setup).setOnClickListener(new RlMyClickListener(14));

        exit_but = (Button) rootView.findViewById(R.id.me_normal_exit);
        exit_but.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The saved copy is updated so the logged-out state survives a restart. toRead may
                // give null when no user is saved; then only the in-memory user changes.
                UserEntity userEntity = UserEntity.toRead();
                if (userEntity != null) {
                    userEntity.setisLogin(false);
                    UserEntity.saveToLocal(userEntity);
                }
                // Only the flag is cleared and the object is kept. isLogin then returns false, so
                // flush draws the guest state.
                Common.currUser.setisLogin(false);
                // Sets the tab MainActivity opens to 3, the same index toLogin passes to
                // LoginActivity.
                Common.pageIndex = 3;
                // Redraws right away, because onResume does not run while the user stays on this
                // page.
                exitFlush();

                // Cleared before logout completes. The callbacks below only log, so nothing waits
                // for the chat logout or reacts to its failure.
                Common.isRun = false;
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
    }

    private boolean isLogin() {
        // The user counts as a guest when currUser is null or when its login flag is false, as it
        // is after the exit button.
        return Common.currUser != null && Common.currUser.isLogin();
    }

    /**
     * 去登录, 登录后回到本页
     */
    private void toLogin() {
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        // Index 3 matches the pageIndex that the exit button sets for this tab.
        intent.putExtra("index", 3);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
    }

    /**
     * 显示登录或未登录的状态
     */
    private void flush() {
        // The face and background urls are HOST plus the relative paths stored on the user.
        if (isLogin()) {
            imageLoader.displayImage(Common.HOST + Common.currUser.getFaceimg(), civFace, options);
            imageLoader.displayImage(Common.HOST + Common.currUser.getBgImage(), bg, bjoptions);
            name.setText(Common.currUser.getUser_name());
            money.setVisibility(View.VISIBLE);
            // The amount is shown exactly as stored, after the ￥ sign; no formatting is done here.
            money.setText("余额：￥" + Common.currUser.getAmount());
            exit_but.setVisibility(View.VISIBLE);
        } else {
            // The guest branch sets local drawables directly, so a previous user's images do not
            // stay on screen after logout.
            civFace.setImageResource(R.drawable.default_face_background);
            bg.setImageResource(R.drawable.login_bg);
            name.setText("点击登录");
            money.setVisibility(View.GONE);
            exit_but.setVisibility(View.GONE);
        }
    }

    /**
     * 退出登录后刷新
     */
    public void exitFlush() {
        // A public entry point that redraws the header, used by the exit button.
        flush();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws on every resume, so a login made in LoginActivity, or any other change to
        // Common.currUser, shows on return.
        flush();
    }

    private class RlMyClickListener implements OnClickListener {

        private int tag;

        public RlMyClickListener(int tag) {
            this.tag = tag;
        }

        @Override
        public void onClick(View v) {
            // Guests never reach the switch. This guarantees Common.currUser is non-null there,
            // which case 13 relies on.
            if (!isLogin()) {
                toLogin();
                return;
            }
            Intent intent = null;
            switch (tag) {
            case 1:
                intent = new Intent(getActivity(), MyTaskActivity.class);
                break;
            case 2:
                intent = new Intent(getActivity(), MyTaskActivity.class);
                // Opens the same screen as tag 1, but with the extra index 1.
                intent.putExtra("index", 1);
                break;
            case 3:
                intent = new Intent(getActivity(), MyCollectionActivity.class);
                break;
            case 4:
                intent = new Intent(getActivity(), MyBaskShowActivity.class);
                break;
            case 5:
                intent = new Intent(getActivity(), MyAttentionActivity.class);
                break;
            case 6:
                // Fully qualified because this opens the chat library's MainActivity, not the
                // app's own MainActivity imported above.
                intent = new Intent(getActivity(), com.easemob.chatuidemo.activity.MainActivity.class);
                break;
            case 7:
                intent = new Intent(getActivity(), MobileAuthenticationActivity.class);
                break;
            case 8:
                intent = new Intent(getActivity(), BankcardAuthenticationActivity.class);
                break;
            case 9:
                intent = new Intent(getActivity(), IncomeExpenditureDetailedActivity.class);
                break;
            case 10:
                intent = new Intent(getActivity(), RechargeRecordActivity.class);
                break;
            case 11:
                intent = new Intent(getActivity(), WithdrawalsRecordActivity.class);
                break;
            case 12:
                intent = new Intent(getActivity(), IWantRechargeActivity.class);
                break;
            case 13:
                // A safe code that is empty or the text "null" counts as not set. For example,
                // safecode "null" opens SetupSafetyCodeActivity, while "123456" opens
                // IWantWithdrawalsActivity.
                if ("null".equals(Common.currUser.getSafecode()) || TextUtils.isEmpty(Common.currUser.getSafecode())) {
                    intent = new Intent(getActivity(), SetupSafetyCodeActivity.class);
                } else {
                    intent = new Intent(getActivity(), IWantWithdrawalsActivity.class);
                }
                break;
            case 14:
                intent = new Intent(getActivity(), SetupActivity.class);
                break;
            default:
                // An unknown tag returns here, so startActivity below is never reached with a null
                // intent.
                return;
            }
            startActivity(intent);
            // Pairs the forward slide animation with every screen opened from these rows.
            getActivity().overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
        }
    }
}
