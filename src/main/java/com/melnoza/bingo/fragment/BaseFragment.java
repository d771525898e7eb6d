/*
 * Lets subclasses open a share dialog whose text and links come from the server. showShare uses
 * the values cached in Common when ShareContent is set; otherwise GetShareContent checks the
 * network, posts to the share endpoint off the main thread, stores the reply fields in Common, and
 * then calls Share from onPostExecute on the main thread.
 */
package com.melnoza.bingo.fragment;

import android.os.AsyncTask;
import android.widget.Toast;
import android.support.v4.app.Fragment;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.melnoza.bingo.common.Common;
import com.melnoza.bingo.util.HttpTool;
import com.melnoza.bingo.util.LogUtil;
import com.melnoza.bingo.util.MyToast;
import com.melnoza.bingo.util.Utils;

import org.json.JSONObject;

public class BaseFragment extends Fragment{
	
	public void showShare() {	
		// Once a fetch has filled ShareContent, later calls skip the request and go straight to
		// the dialog.
		if(Common.ShareContent==null){
			new GetShareContent().execute();
		}else{
			Share();
		}
	}
	
	public void Share(){		
		ShareSDK.initSDK(getActivity());
		OnekeyShare oks = new OnekeyShare();
		oks.disableSSOWhenAuthorize();
		oks.setTitle("BINGO");
		oks.setTitleUrl(Common.PageAddress);
		oks.setText(Common.ShareContent);
		oks.setImageUrl(Common.HOST+"img/ShareImg.png");
		oks.setUrl(Common.PageAddress);
		
		// 启动分享GUI
		oks.show(getActivity());
	}
	
	
	public class GetShareContent extends AsyncTask<String, String, String>{
		/**
		 * Toast text for any failed fetch; onPreExecute replaces it with the no-network message
		 * when the network check fails.
		 */
		String msg = "分享内容获取失败";
		
		/**
		 * Cleared when there is no network, so doInBackground returns "n" without posting
		 * anything.
		 */
		boolean flag = true;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			
			if(!Utils.isOpenNetwork(getActivity())){
					
				    msg = "当前网络不可用";
					flag = false;	
					MyToast.show(getActivity(), msg, Toast.LENGTH_SHORT);
			}
		}
		
	@Override
		protected String doInBackground(String... arg0) {
			String result = "n";
			if(!flag){
				return result;
			}
			try {
				String json = HttpTool.postHttp("API/UserCenter/Share",
						null);
				
				LogUtil.i(json);
				JSONObject obj = new JSONObject(json);
				result = obj.getString("Status");
				// The Common fields are written only when the status is "y"; a missing key makes
				// getString throw, and the result falls back to "n".
				if ("y".equals(result)) {
					Common.CustomerPhone=obj.getString("Msg");
					Common.VersionMsg=obj.getString("Data");
					Common.PageAddress=obj.getString("DataA");
					Common.FileAddress=obj.getString("DataB");
					Common.ShareContent=obj.getString("DataC");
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
				if("y".equals(result)){					
					Share();					
				}else {				
					MyToast.show(getActivity(), msg, Toast.LENGTH_SHORT);
				}
		}
	}
	

}
