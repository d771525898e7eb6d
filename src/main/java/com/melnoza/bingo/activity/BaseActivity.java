/*
 * Gives activities a share action built on ShareSDK's OnekeyShare, with the link and text taken
 * from static fields in Common. The share content is fetched from the server only while
 * Common.ShareContent is null. In that case GetShareContent stores the reply's fields in Common
 * and then opens the share panel, so later calls share at once.
 */
package com.melnoza.bingo.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.melnoza.bingo.common.Common;
import com.melnoza.bingo.util.HttpTool;
import com.melnoza.bingo.util.LogUtil;
import com.melnoza.bingo.util.MyToast;
import com.melnoza.bingo.util.Utils;

import org.json.JSONObject;

public class BaseActivity extends Activity{

    public void showShare() {
    	if(Common.ShareContent==null)
    	{
    		new GetShareContent().execute();
    	}else
    	{
    		Share();
    	}
    }
    public void Share(){
		// ShareSDK is initialised on every share before the panel is built.
		ShareSDK.initSDK(this);
		OnekeyShare oks = new OnekeyShare();
		oks.disableSSOWhenAuthorize();
		//distribute分发 title标题 titleUrl标题网址 text文本 imagePath图片 url网址 comment评论 site站点 siteUrl站点网址
		oks.setTitle("BINGO");
		oks.setTitleUrl(Common.PageAddress);
		oks.setText(Common.ShareContent);
		oks.setImageUrl(Common.HOST + "img/ShareImg.png");
		oks.setUrl(Common.PageAddress);
		oks.show(this);
    }

	
	public class GetShareContent extends AsyncTask<String,String,String> {
		String msg = "分享内容获取失败";
		boolean flag = true;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(BaseActivity.this)) {
				msg = "当前网络不可用";
				flag = false;
				MyToast.show(BaseActivity.this, msg, Toast.LENGTH_SHORT);
			}
		}

		@Override
		protected String doInBackground(String... params) {
			if (!flag) {
				return "n";
			}
			try {
				String json = HttpTool.postHttp("API/UserCenter/Share",
						null);
				LogUtil.i(json);
				JSONObject obj = new JSONObject(json);
				String status = obj.getString("Status");
				if ("y".equals(status)) {
					// A successful reply fills five Common fields. ShareContent is set last, and
					// it is the field showShare checks to decide whether to skip this request.
					Common.CustomerPhone = obj.getString("Msg");
					Common.VersionMsg = obj.getString("Data");
					Common.PageAddress = obj.getString("DataA");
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
			if("y".equals(result))
			{
				Share();
			}else
			{
				MyToast.show(BaseActivity.this, msg, Toast.LENGTH_SHORT);
			}
			}
		}
    
}
