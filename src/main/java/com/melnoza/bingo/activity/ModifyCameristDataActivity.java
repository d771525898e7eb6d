/*
 * Lets the current user edit profile fields prefilled from Common.currUser, with the city and the
 * shooting type picked through a city screen and a list dialog rather than typed. Submitting
 * checks the two name fields, then runs ModifyData in the background, which posts the fields to
 * the server. Only when the server answers Status "y" does it copy them into Common.currUser, set
 * Common.isModify and close the screen. typeId is kept apart from the shown type name: the id goes
 * into the request, and the name only into the local user.
 */
package com.melnoza.bingo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.melnoza.bingo.city.CityActivity;
import com.melnoza.bingo.common.Common;
import com.melnoza.bingo.util.HttpTool;
import com.melnoza.bingo.util.MyToast;
import com.melnoza.bingo.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 摄影师资料修改界面
 */
public class ModifyCameristDataActivity extends Activity {

    /** 拍摄类型, type_id is the position + 1 */
    private static final String[] TYPES = { "写真", "婚纱", "儿童", "婚礼", "外景", "宠物", "静物", "其它" };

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
    private EditText address_et;// 所在城市
    private EditText type_et;// 拍摄类型
    private EditText company_et;// 公司名称
    private EditText QQ_et;// QQ
    private EditText email_et;// 邮箱
    private EditText summary_et;// 简介
    /**
     * Server type id as text. It starts from the user's stored id, a dialog choice replaces it,
     * and it is empty if neither exists.
     */
    private String typeId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modify_camerist_data);
        dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
        dock_left_iv.setVisibility(View.VISIBLE);
        dock_left_iv.setImageResource(R.drawable.back);
        dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
        dock_center_tv.setVisibility(View.VISIBLE);
        dock_center_tv.setText("修改资料");
        username_et = (EditText) findViewById(R.id.et_modify_camerist_data_username);
        nickname_et = (EditText) findViewById(R.id.et_modify_camerist_data_nickname);
        sex_men = (RadioButton) findViewById(R.id.rb_modify_camerist_data_men);
        sex_women = (RadioButton) findViewById(R.id.rb_modify_camerist_data_women);
        address_et = (EditText) findViewById(R.id.et_modify_camerist_data_address);
        // The city field opens CityActivity on click instead of the keyboard; the chosen name
        // comes back as request 500.
        address_et.setInputType(InputType.TYPE_NULL);
        address_et.setFocusable(false);
        address_et.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ModifyCameristDataActivity.this, CityActivity.class);
                startActivityForResult(intent, 500);
                overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
            }
        });
        type_et = (EditText) findViewById(R.id.et_modify_camerist_data_type);
        // The same for the type: no keyboard, and the dialog sets both the shown name and typeId.
        type_et.setInputType(InputType.TYPE_NULL);
        type_et.setFocusable(false);
        type_et.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showTypeDialog();
            }
        });
        company_et = (EditText) findViewById(R.id.et_modify_camerist_data_company);
        QQ_et = (EditText) findViewById(R.id.et_modify_camerist_data_QQ);
        email_et = (EditText) findViewById(R.id.et_modify_camerist_data_email);
        summary_et = (EditText) findViewById(R.id.et_modify_camerist_data_summary);

        // The two names are shown as they come, while the other fields go through text(). Any sex
        // other than 女 checks the male button.
        username_et.setText(Common.currUser.getUser_name());
        nickname_et.setText(Common.currUser.getNick_name());
        if ("女".equals(Common.currUser.getSex())) {
            sex_women.setChecked(true);
        } else {
            sex_men.setChecked(true);
        }
        address_et.setText(text(Common.currUser.getAddress()));
        typeId = text(Common.currUser.getType_id());
        type_et.setText(text(Common.currUser.getType_name()));
        company_et.setText(text(Common.currUser.getCommpany()));
        QQ_et.setText(text(Common.currUser.getQq()));
        email_et.setText(text(Common.currUser.getEmail()));
        summary_et.setText(text(Common.currUser.getSummary()));

        common_progressbar = (LinearLayout) findViewById(R.id.common_progressbar);
        common_progress_iv = (ImageView) findViewById(R.id.common_progress_iv);
        common_progress_tv = (TextView) findViewById(R.id.common_progress_tv);
        // The loading animation is the background drawable of the progress image; ModifyData
        // starts and stops it.
        common_progress_iv.setBackgroundResource(R.anim.loading_image);
        animationDrawable = (AnimationDrawable) common_progress_iv.getBackground();
    }

    /**
     * The server's empty values ("null", "未知") are shown as "".
     */
    private String text(String value) {
        // null, the string "null" and "未知" all become "". For example, text("未知") returns "" and
        // text("写真") returns "写真".
        if (value == null || "null".equals(value) || "未知".equals(value)) {
            return "";
        }
        return value;
    }

    private void showTypeDialog() {
        new AlertDialog.Builder(this).setTitle("拍摄类型")
                .setItems(TYPES, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dialog positions are 0-based and ids 1-based: picking 婚纱 at position 1
                        // stores typeId "2".
                        typeId = String.valueOf(which + 1);
                        type_et.setText(TYPES[which]);
                        dialog.dismiss();
                    }
                }).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled city screen gives null data or no name, and the field keeps its value.
        if (requestCode == 500 && data != null) {
            String cityName = data.getStringExtra("cityName");
            if (!TextUtils.isEmpty(cityName)) {
                address_et.setText(cityName);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Hides a keyboard that may still be open for the form when the screen goes away.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(summary_et.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public void clickLeft(View v) {
        finish();
        overridePendingTransition(R.anim.translate_out_back,
                R.anim.translate_in_back);
    }

    public void submitModify(View view) {
        // Only the user name and the real name are required; every other field may be an empty
        // string.
        String username = username_et.getText().toString();
        if (TextUtils.isEmpty(username)) {
            MyToast.show(this, "请填写昵称", Toast.LENGTH_SHORT);
            return;
        }
        String nickname = nickname_et.getText().toString();
        if (TextUtils.isEmpty(nickname)) {
            MyToast.show(this, "请填写真实姓名", Toast.LENGTH_SHORT);
            return;
        }
        String sex = "";
        // onCreate always checks one of the two radios, so an unchecked male button means 女.
        if (sex_men.isChecked()) sex = "男"; else sex = "女";
        String address = address_et.getText().toString();
        String QQ = QQ_et.getText().toString();
        String email = email_et.getText().toString();
        String summary = summary_et.getText().toString();
        String typeName = type_et.getText().toString();
        String company = company_et.getText().toString();
        // The order of this array is the index contract with doInBackground: 0 username, 1
        // nickname, 2 sex, 3 address, 4 QQ, 5 email, 6 summary, 7 typeId, 8 typeName, 9 company.
        new ModifyData().execute(new String[] { username, nickname, sex, address, QQ, email, summary,
                typeId, typeName, company });
    }

    // 修改资料
    private class ModifyData extends AsyncTask<String, String, String> {
        /**
         * Default message. The network check or the server's Msg replaces it, and it is shown
         * whenever the result is "n".
         */
        String msg = "修改失败";
        boolean flag = true;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Without a network the task still runs, but doInBackground returns "n" at once, and
            // onPostExecute hides the progress shown here.
            if (!Utils.isOpenNetwork(ModifyCameristDataActivity.this)) {
                msg = "当前网络不可用";
                flag = false;
            }
            common_progressbar.setVisibility(View.VISIBLE);
            common_progress_tv.setText("正在加载...");
            animationDrawable.start();
        }

        @Override
        protected String doInBackground(String... params) {
            if (!flag) return "n";
            // Keys are the server's field names; each value is taken from its fixed index in
            // params.
            Map<String, String> map = new HashMap<String, String>();
            map.put("userId", String.valueOf(Common.currUser.getId()));
            map.put("userName", params[0]);
            map.put("nickName", params[1]);
            map.put("sex", params[2]);
            map.put("address", params[3]);
            map.put("qq", params[4]);
            map.put("email", params[5]);
            map.put("summary", params[6]);
            map.put("typeId", params[7]);
            map.put("company", params[9]);

            try {
                String json = HttpTool.postHttp("API/SetUp/ModfiyUserBasic", map);
                JSONObject ob = new JSONObject(json);
                String status = ob.getString("Status");
                // The local user is updated only after the server accepts. Any other status leaves
                // it unchanged and takes the server's Msg. A network or JSON exception keeps the
                // default message.
                if ("y".equals(status)) {
                    Common.currUser.setUser_name(params[0]);
                    Common.currUser.setNick_name(params[1]);
                    Common.currUser.setSex(params[2]);
                    Common.currUser.setAddress(params[3]);
                    Common.currUser.setQq(params[4]);
                    Common.currUser.setEmail(params[5]);
                    Common.currUser.setSummary(params[6]);
                    Common.currUser.setType_id(params[7]);
                    Common.currUser.setType_name(params[8]);
                    Common.currUser.setCommpany(params[9]);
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
            // The progress is hidden only while its animation is running, which onPreExecute
            // started.
            if (animationDrawable.isRunning()) {
                animationDrawable.stop();
                common_progressbar.setVisibility(View.GONE);
            }
            if ("y".equals(result)) {
                MyToast.show(ModifyCameristDataActivity.this, "修改成功", Toast.LENGTH_SHORT);
                // Marks the profile as changed for screens that read Common.isModify later.
                Common.isModify = 1;
                clickLeft(null);
            } else if ("n".equals(result)) {
                MyToast.show(ModifyCameristDataActivity.this, msg, Toast.LENGTH_SHORT);
            }
        }
    }
}
