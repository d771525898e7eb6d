/*
 * Shows the current user's withdrawal records in a pull-to-refresh list, with the withdrawal total
 * above it, one page at a time. For each load a getList task posts the page number, the page size
 * and two filter codes to the finance-record endpoint and parses the rows on a background thread.
 * In onPostExecute it appends those rows to the staged list recordEntities2, and a handler message
 * then copies that list into recordEntities, which the adapter reads. Pulling from the top
 * restarts at page 1 and clears the staged list, so page 1 replaces the contents while later pages
 * add to them. pageTotal, set from each response, bounds how far a pull from the bottom may go.
 */
package com.melnoza.bingo.activity;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melnoza.bingo.R;
import com.melnoza.bingo.common.Common;
import com.melnoza.bingo.entity.RecordEntity;
import com.melnoza.bingo.refresh.PullToRefreshBase;
import com.melnoza.bingo.refresh.PullToRefreshListView;
import com.melnoza.bingo.util.HttpTool;
import com.melnoza.bingo.util.LogUtil;
import com.melnoza.bingo.util.MyToast;
import com.melnoza.bingo.util.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 提现记录
 * 
 */
public class WithdrawalsRecordActivity extends Activity {
	private LinearLayout nocontent;
	private PullToRefreshListView withdrawals_record_lv;
	private TextView withdrawalsSum;
	private ImageView dock_left_iv;
	private TextView dock_center_tv;
	private LinearLayout common_progressbar;
	private ImageView common_progress_iv;
	private TextView common_progress_tv;
	private myListViewAdapter adapter;
	/**
	 * 1-based page to request next, set before each task starts and read by that task.
	 */
	private int page = 1;
	/**
	 * Rows per page, sent as pageindex and used to turn the item total into pageTotal.
	 */
	private int pageCount = 10;
	/**
	 * Starts at 1, so a bottom pull before any response reaches the last-page toast (page 1 + 1 >
	 * 1).
	 */
	private int pageTotal = 1;
	private String inSumMoney = "0.0";
	/**
	 * Withdrawal total from the last response (DataB), written into withdrawalsSum by the handler.
	 */
	private String outSumMoney = "0.0";
	private ArrayList<RecordEntity> recordEntities = new ArrayList<RecordEntity>();
	private ArrayList<RecordEntity> recordEntities2 = new ArrayList<RecordEntity>();
	private AnimationDrawable animationDrawable;
	/**
	 * Rows are staged in recordEntities2 by the task's onPostExecute and copied into recordEntities
	 * only here, so both lists change only on the UI thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				withdrawalsSum.setText("提现总数：" + outSumMoney);
				recordEntities.clear();
				recordEntities.addAll(recordEntities2);
				// The adapter is created and attached on the first message; later messages only
				// notify it that the contents changed.
				if (adapter == null) {
					adapter = new myListViewAdapter();
					withdrawals_record_lv.getRefreshableView().setAdapter(adapter);
				} else
					adapter.notifyDataSetChanged();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.withdrawals_record);

		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setVisibility(View.VISIBLE);
		dock_center_tv.setText("提现记录");
		nocontent = (LinearLayout) findViewById(R.id.iv_nocontent);
		withdrawalsSum = (TextView) findViewById(R.id.tv_withdrawals_sumMoney);
		withdrawals_record_lv = (PullToRefreshListView) findViewById(R.id.lv_withdrawals_record);
		withdrawals_record_lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A top pull reloads from page 1. A bottom pull asks for the next page only while
				// it stays within pageTotal: with pageTotal 3 and page 3 the toast shows instead,
				// and the indicator is closed here because no task runs.
				if (withdrawals_record_lv.hasPullFromTop()) {
					page = 1;
					new getList().execute("4", "4");
				} else {
					if (page + 1 <= pageTotal) {
						page++;
						new getList().execute("4", "4");
					} else {
						MyToast.show(WithdrawalsRecordActivity.this, "已经是最后一页", Toast.LENGTH_SHORT);
						withdrawals_record_lv.onRefreshComplete();
					}
				}
			}
		});
		common_progressbar = (LinearLayout) findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) findViewById(R.id.common_progress_tv);
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		animationDrawable = (AnimationDrawable) common_progress_iv.getBackground();

		// Initial load of page 1; the two arguments fill the types and timerange request fields.
		new getList().execute("4", "4");
	}

	public void clickLeft(View v) {
		// Closes the screen and plays the back slide transition.
		finish();
		overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
	}

	/**
	 * One load of the current page. A new instance runs for each refresh, since an AsyncTask
	 * executes only once.
	 */
	private class getList extends AsyncTask<String, String, String> {
		/**
		 * msg starts as the no-data text and is replaced by the network message or the server's
		 * Msg; flag false makes doInBackground skip the request.
		 */
		private String msg = "暂无数据";
		private boolean flag = true;
		/** This load's rows, collected on the background thread and staged in onPostExecute. */
		private ArrayList<RecordEntity> rows = new ArrayList<RecordEntity>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Without a network the task still runs, but doInBackground returns "n" at once, so
			// onPostExecute shows the empty view.
			if (!Utils.isOpenNetwork(WithdrawalsRecordActivity.this)) {
				msg = "当前网络不可用";
				flag = false;
				withdrawals_record_lv.onRefreshComplete();
			}
			// Only a first-page load shows the spinner and clears the staged rows; the message
			// empties the visible list right away, before the new rows arrive.
			if (page == 1) {
				common_progressbar.setVisibility(View.VISIBLE);
				common_progress_tv.setText("正在加载...");
				animationDrawable.start();
				recordEntities2.clear();
				handler.sendEmptyMessage(0);
			}
		}

		@Override
		protected String doInBackground(String... arg0) {
			if (!flag) {
				return "n";
			}
			String result = "";
			HashMap<String, String> map = new HashMap<String, String>();
			// page carries the page number, pageindex the page size, and the task arguments fill
			// types and timerange.
			map.put("UserId", String.valueOf(Common.currUser.getId()));
			map.put("page", String.valueOf(page));
			map.put("pageindex", String.valueOf(pageCount));
			map.put("types", arg0[0]);
			map.put("timerange", arg0[1]);
			LogUtil.i(arg0[0]);
			LogUtil.i(arg0[1]);
			try {
				result = HttpTool.postHttp("API/MyFinance/GetFinanceRecord", map);
				JSONObject ob = new JSONObject(result);
				String status = ob.getString("Status");
				msg = ob.getString("Msg");
				int total = ob.getInt("PageTotal");
				// Turns the item count into a page count, rounding up. 25 items gives 24/10+1 = 3
				// pages, 10 gives 1, and 0 gives -1/10+1 = 1, since integer division truncates
				// toward zero.
				pageTotal = (total - 1) / pageCount + 1;
				// The totals are read before the status is checked, so a response whose status is
				// not y still updates them.
				inSumMoney = ob.getString("DataA");
				outSumMoney = ob.getString("DataB");
				// Any status other than y, a missing key, or a network or parse exception ends in
				// "n". Rows parsed before an exception stay in rows and are still staged.
				if ("y".equals(status)) {
					JSONArray array = ob.getJSONArray("Data");
					for (int i = 0; i < array.length(); i++) {
						JSONObject objec = array.getJSONObject(i);
						rows.add(RecordEntity.getInstance(objec));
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
			// The spinner runs only for first-page loads, so it is hidden only then.
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if (withdrawals_record_lv.isRefreshing()) {
				withdrawals_record_lv.onRefreshComplete();
			}
			// Appends to the staged list, which a page-1 load cleared in onPreExecute; the handler
			// then republishes the whole list.
			recordEntities2.addAll(rows);
			handler.sendEmptyMessage(0);
			if ("y".equals(result))
				nocontent.setVisibility(View.GONE);
			else {
				nocontent.setVisibility(View.VISIBLE);
				// A failed next page is asked for again by the next pull.
				if (page > 1) page--;
			}
		}
	}

	private class myListViewAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return recordEntities.size();
		}

		@Override
		public Object getItem(int position) {
			return recordEntities.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(WithdrawalsRecordActivity.this, R.layout.record_item, null);
			}
			TextView time = (TextView) convertView.findViewById(R.id.tv_record_item_time);
			TextView type = (TextView) convertView.findViewById(R.id.tv_record_type);
			TextView money = (TextView) convertView.findViewById(R.id.tv_record_item_money);
			// Dates arrive as yyyy-MM-dd HH:mm:ss and are shown as yyyy/MM/dd; a value that fails
			// to parse leaves the time view as it was.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy/MM/dd");
			String status = recordEntities.get(position).getStatus();
			// Status "false" marks the record in progress with a red label and "true" marks it
			// completed in gray. Each label is followed by the summary and rendered through
			// Html.fromHtml.
			if ("false".equals(status)) {
				String newMessageInfo = "<font color='red'><b>【进行中】</b></font> " + recordEntities.get(position).getSummary();
				type.setText(Html.fromHtml(newMessageInfo));
			} else if ("true".equals(status)) {
				String newMessageInfo = "<font color='gray'><b>【已完成】</b></font> " + recordEntities.get(position).getSummary();
				type.setText(Html.fromHtml(newMessageInfo));
			}
			try {
				time.setText(sdf2.format(sdf.parse(recordEntities.get(position).getAddDate())));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// Types 0 and 3 show the get amount; 1, 2, 4 and 5 show the set amount; any other
			// value leaves the money text as it was.
			int types = Integer.valueOf(recordEntities.get(position).getTypes());
			switch (types) {
			case 0:
				money.setText(recordEntities.get(position).getGetMoney());
				break;
			case 1:
				money.setText(recordEntities.get(position).getSetMoney());
				break;
			case 2:
				money.setText(recordEntities.get(position).getSetMoney());
				break;
			case 3:
				money.setText(recordEntities.get(position).getGetMoney());
				break;
			case 4:
				money.setText(recordEntities.get(position).getSetMoney());
				break;
			case 5:
				money.setText(recordEntities.get(position).getSetMoney());
				break;
			}

			return convertView;
		}
	}
}
