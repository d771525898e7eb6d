/*
 * Shows the current user's bank cards in a pull-to-refresh list, fetched five per page from the
 * server. Depending on how it was started, tapping a card returns it to the caller, or
 * long-pressing a card offers to delete it. getBankCardList fetches a page off the main thread and
 * stages its rows in bankCaseEntity2. The handler's message 0 then copies that staged list into
 * bankCaseEntity, which the adapter reads. A page-1 load first clears the staged list, while later
 * pages append to it, and a successful delete restarts loading from page 1.
 */
package com.melnoza.bingo.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melnoza.bingo.R;
import com.melnoza.bingo.common.Common;
import com.melnoza.bingo.entity.BankCardEntity;
import com.melnoza.bingo.refresh.PullToRefreshBase;
import com.melnoza.bingo.refresh.PullToRefreshListView;
import com.melnoza.bingo.util.HttpTool;
import com.melnoza.bingo.util.LogUtil;
import com.melnoza.bingo.util.MyToast;
import com.melnoza.bingo.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class BankcardAuthenticationActivity extends Activity {
	private ImageView dock_left_iv;
	private TextView dock_center_tv,dock_right_tv;

	/** 数据加载进度 */
	private LinearLayout common_progressbar;
	private ImageView common_progress_iv;
	private TextView common_progress_tv;
	/** 帧动画 */
	private AnimationDrawable animationDrawable;
	
	private PullToRefreshListView bank_show_lv;
	private LinearLayout nocontent;
	private BankCardAdapter adapter;
	/**
	 * page is the last requested page, pageCount is the page size sent with each request, and
	 * pageTotal is the page count derived from the server's total. page starts at 1 so that
	 * onResume performs the first load.
	 */
	private int page = 1,pageCount = 5,pageTotal = 1;
	/**
	 * bankCaseEntity backs the adapter and is changed only in the handler on the main thread.
	 * bankCaseEntity2 is filled from each load's rows in onPostExecute and copied over on message 0.
	 */
	private ArrayList<BankCardEntity> bankCaseEntity = new ArrayList<BankCardEntity>();
	private ArrayList<BankCardEntity> bankCaseEntity2 = new ArrayList<BankCardEntity>();
	/**
	 * Read from the "select" extra, defaulting to -1. A value of 1 makes tapping a card return it
	 * to the caller; any other value makes a long press offer deletion.
	 */
	private int selectIndex;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bankcard_authentication);
		selectIndex = getIntent().getIntExtra("select", -1);
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setVisibility(View.VISIBLE);
		dock_center_tv.setText("我的银行卡");
		dock_right_tv = (TextView) findViewById(R.id.dock_right_tv);
		dock_right_tv.setVisibility(View.VISIBLE);
		dock_right_tv.setText("添加");
		
		bank_show_lv = (PullToRefreshListView) findViewById(R.id.pull_list_view);
		bank_show_lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A pull from the top restarts at page 1, which clears the shown cards. A pull
				// from the bottom asks for the next page only while one is left: with pageTotal 3
				// and page 3, it shows the last-page toast and ends the refresh instead.
				if (bank_show_lv.hasPullFromTop()) {
					page = 1;
					new getBankCardList().execute();
				} else {
					if (page + 1 <= pageTotal) {
						page++;
						new getBankCardList().execute();
					} else {
						MyToast.show(BankcardAuthenticationActivity.this, "已经是最后一页", Toast.LENGTH_SHORT);
						bank_show_lv.onRefreshComplete();
					}
				}
			}

			

		});
		nocontent= (LinearLayout) findViewById(R.id.iv_nocontent);
		common_progressbar = (LinearLayout) findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) findViewById(R.id.common_progress_tv);
		// 加载帧动画
				common_progress_iv
						.setBackgroundResource(R.anim.loading_image);
				// The loading_image resource is set as the background so it can be read back as
				// the AnimationDrawable that the tasks start and stop around their requests.
				animationDrawable = (AnimationDrawable) common_progress_iv
						.getBackground();
		
	}
	
	@Override
	protected void onResume() {
	      super.onResume();
	      
	        // Loads only while page is 1. This covers the first load after onCreate and a fresh
	        // reload on returning, for example from AddBankCardActivity, without discarding pages
	        // already appended by pulling up.
	        if(page == 1){
	            new getBankCardList().execute();
	           }
	      
	 }
	
	// 左侧点击
		public void clickLeft(View view) {
			finish();
			overridePendingTransition(R.anim.translate_out_back,
					R.anim.translate_in_back);
		}
		
		// 右侧点击
		public void clickRight(View view) {
			Intent intent = new Intent(this,AddBankCardActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.translate_in,R.anim.translate_out);
		}
	
	/**
	 * Reads bankCaseEntity directly, so it may only be notified after the handler has changed that
	 * list.
	 */
	private class BankCardAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return bankCaseEntity.size();
		}

		@Override
		public Object getItem(int position) {
			return bankCaseEntity.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(BankcardAuthenticationActivity.this, R.layout.my_bankcard_item, null);
			}
			// Views are recycled, so the listener is set again for each position to bind it to the
			// card now shown.
			if(selectIndex == 1){
			convertView.setOnClickListener(new ItemOnClickListener(bankCaseEntity.get(position)));
			}else{
				convertView.setOnLongClickListener(new ItemLongClickListener(bankCaseEntity.get(position)));	
			}
			TextView chikaren = (TextView) convertView.findViewById(R.id.tv_my_bankcard_item_chikaren);
			TextView suoshuyinhang = (TextView) convertView.findViewById(R.id.tv_my_bankcard_item_suoshuyinhang);
			TextView kaihuhang = (TextView) convertView.findViewById(R.id.tv_my_bankcard_item_kaihuhang);
			TextView kahao = (TextView) convertView.findViewById(R.id.tv_my_bankcard_item_kahao);
			chikaren.setText(bankCaseEntity.get(position).getUserName());
			suoshuyinhang.setText(bankCaseEntity.get(position).getBankName());
			kaihuhang.setText(bankCaseEntity.get(position).getAddress());
			String kahao_str = bankCaseEntity.get(position).getBankCard();
			// Keeps the first six and last four characters of the card number, so
			// "1234567890123456" shows as "123456**** **** ****3456". The card number must be at
			// least six characters long.
			String kahao_str1 = kahao_str.substring(0, 6);
			String kahao_str2 = kahao_str.substring(kahao_str.length()-4);
			kahao.setText(kahao_str1+"**** **** ****"+kahao_str2);
			return convertView;
		}

	}

	// 列表点击事件
	private class ItemOnClickListener implements View.OnClickListener {
		private BankCardEntity entity;

		public ItemOnClickListener(BankCardEntity entity) {
			this.entity = entity;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			// Hands the chosen card back under the "bankCard" extra with result code 500, then
			// closes the screen.
			intent.putExtra("bankCard", entity);
			setResult(500, intent);
			finish();
			overridePendingTransition(R.anim.translate_out_back,R.anim.translate_in_back);
		}

	}
	
	/** 长按监听器  */
	private class ItemLongClickListener implements View.OnLongClickListener{
		private BankCardEntity entity;
		public ItemLongClickListener(BankCardEntity entity) {
			this.entity = entity;
		}
		@Override
		public boolean onLongClick(View v) {
			showAlterDialog(entity);
			return true;
		}
		}
	

	/**
	 * 获取银行卡列表
	 */
	private class getBankCardList extends AsyncTask<String, String, String> {
		/**
		 * When the network is off, onPreExecute sets flag to false, which makes doInBackground
		 * skip the request and return "n".
		 */
		private String msg = "暂无数据";
		private boolean flag = true;
		/** This load's cards, collected on the background thread and staged in onPostExecute. */
		private ArrayList<BankCardEntity> rows = new ArrayList<BankCardEntity>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (!Utils.isOpenNetwork(BankcardAuthenticationActivity.this)) {
				msg = "当前网络不可用";
				flag = false;
				bank_show_lv.onRefreshComplete();
			}
			if (page == 1) {
				common_progressbar.setVisibility(View.VISIBLE);
				common_progress_tv.setText("正在加载...");
				animationDrawable.start();
                // Clearing the staged list and sending message 0 empties the shown list before
                // page 1 is fetched, so the new rows replace the old ones rather than follow them.
                bankCaseEntity2.clear();
                handler.sendEmptyMessage(0);
				
			}
		}

		@Override
		protected String doInBackground(String... params) {
			if (!flag) {
				return "n";
			}
			HashMap<String, String> map = new HashMap<String, String>();
			// Expects Common.currUser to be set; pageCount is sent under the key pageindex.
			map.put("UserId", Common.currUser.getId() + "");
			map.put("page",page+"");
			map.put("pageindex",pageCount+"");

			try {
				String json = HttpTool.postHttp("API/UserCenter/GetBankCardList",map);
				LogUtil.i("BankShowList", json);
				JSONObject ob = new JSONObject(json);
				String status = ob.getString("Status");
				msg = ob.getString("Msg");
				int total = ob.getInt("PageTotal");

				// Turns the server's PageTotal, used here as the number of cards, into a page
				// count by rounding up. 12 cards give (12-1)/5+1 = 3 pages, and 0 gives (-1)/5+1 =
				// 1 because Java integer division truncates toward zero.
				pageTotal = (total-1)/pageCount +1;
				

				if ("y".equals(status)) {
					JSONArray array = ob.getJSONArray("Data");
					for (int i = 0; i < array.length(); i++) {
						rows
								.add(BankCardEntity.getInstance(array.getJSONObject(i)));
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

			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}

			if (bank_show_lv.isRefreshing()) {
				bank_show_lv.onRefreshComplete();
			}

			// Runs on failure too, when rows may be empty, so the message then only republishes
			// the list already staged.
			bankCaseEntity2.addAll(rows);
			handler.sendEmptyMessage(0);
			if ("y".equals(result)) {
				nocontent.setVisibility(View.GONE);
			} else {
				nocontent.setVisibility(View.VISIBLE);
				// A failed next page is asked for again by the next pull.
				if (page > 1) page--;
			}
		}
	}
	
	
	/**
	 * Created in a field initializer while the activity is built on the main thread, so
	 * handleMessage runs there and may touch the adapter and views. Message 0 is the only one it
	 * acts on.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				
				bankCaseEntity.clear();
				bankCaseEntity.addAll(bankCaseEntity2);
				// The adapter is created and attached on the first message 0, which page 1's
				// onPreExecute sends; later messages only notify it.
				if (adapter == null) {
					adapter = new BankCardAdapter();
					bank_show_lv.getRefreshableView()
							.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}

				break;
			default:
				break;

			}
		}
	};
	
	
	/**
	 * Confirming starts DeleteBankCard with the card's ID as its idList parameter. Cancelling, or
	 * touching outside the dialog, just dismisses it.
	 */
	private void showAlterDialog(final BankCardEntity entity) {
		final Dialog dialog = new Dialog(this, R.style.Theme_dialog);
		View view = View.inflate(this, R.layout.dialog, null);
		TextView title = (TextView) view.findViewById(R.id.dialog_title);
		TextView content = (TextView) view.findViewById(R.id.dialog_content);
		TextView quxiao = (TextView) view.findViewById(R.id.dialog_quxiao);
		TextView queren = (TextView) view.findViewById(R.id.dialog_queren);
		title.setText("删除银行卡");
		content.setText("确认要删除此银行卡吗？");
		quxiao.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		queren.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String idList = entity.getID()+"";
				new DeleteBankCard().execute(idList);
				dialog.dismiss();
			}
		});
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	/**
	 * Deletes one card on the server and reloads the list on success. On failure it shows the
	 * server's message, or the network message, as a toast.
	 */
	private class DeleteBankCard extends AsyncTask<String, String, String>{
		private String msg = "暂无数据";
		private boolean flag = true;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// With the network off, the progress bar still appears, but doInBackground returns "n"
			// at once, so the toast shows the network message.
			if (!Utils.isOpenNetwork(BankcardAuthenticationActivity.this)) {
				msg = "当前网络不可用";
				flag = false;
			}
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在删除...");
			animationDrawable.start();

		}

		@Override
		protected String doInBackground(String... params) {
			if (!flag) {
				return "n";
			}
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("idList",params[0]);

			try {
				String json = HttpTool.postHttp("API/UserCenter/DeleteBankCard", map);
				LogUtil.i("DeletBankShowList", json);
				JSONObject ob = new JSONObject(json);
				String status = ob.getString("Status");
				msg = ob.getString("Msg");

				if ("y".equals(status)) {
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

			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if ("y".equals(result)) {
				// Reloads from page 1, which clears the staged cards, so none is shown twice or
				// after its deletion.
				page = 1;
				new getBankCardList().execute();
			} else {
				MyToast.show(BankcardAuthenticationActivity.this, msg, Toast.LENGTH_SHORT);
			}
			
			// Republishes the staged list to the adapter whether or not the delete succeeded.
			handler.sendEmptyMessage(0);
		}
	
	}
}
