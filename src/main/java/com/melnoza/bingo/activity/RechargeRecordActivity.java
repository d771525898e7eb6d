/*
 * Shows a paged list of finance records loaded from a server, with a recharge total above the
 * list. Pulling the list from the top reloads page 1, and pulling from the bottom asks for the
 * next page while one remains; each pull starts a getList task. The task posts the query on a
 * worker thread and parses the JSON into RecordEntity rows. Back on the main thread it appends
 * those rows to a staging list and signals the handler, which copies the staging list into the
 * list the adapter reads and redraws.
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

public class RechargeRecordActivity extends Activity {


	private PullToRefreshListView recharge_record_lv;
	private myListViewAdapter adapter;
	/**
	 * Current page, starting at 1. The refresh listener sets it, the task sends it, and a failed
	 * load steps it back.
	 */
	private int page = 1;
	/**
	 * Rows per page. It is sent as "pageindex" and is also the divisor that turns the server's
	 * total into pageTotal.
	 */
	private int pageCount = 10;
	/**
	 * Derived from the server's PageTotal as a row count: with 25 rows and 10 per page,
	 * (25-1)/10+1 = 3.
	 */
	private int pageTotal = 1; // 总页数

	private LinearLayout common_progressbar;
	private ImageView common_progress_iv;
	private TextView common_progress_tv;
	private AnimationDrawable animationDrawable;

	private LinearLayout nocontent;
	private ImageView dock_left_iv;
	private TextView dock_center_tv;
	private TextView rechargeSum;

	/**
	 * Totals kept as strings from DataA and DataB. The worker thread writes them and the handler
	 * reads inSumMoney into the header.
	 */
	private String inSumMoney = "0.0";
	private String outSumMoney = "0.0";

	// 数据集合
	private ArrayList<RecordEntity> recordEntities = new ArrayList<RecordEntity>();

	/**
	 * This list is filled from each load's rows in onPostExecute. The adapter reads only
	 * recordEntities, which the handler refills from this list; both change on the main thread.
	 */
	private ArrayList<RecordEntity> recordEntities2 = new ArrayList<RecordEntity>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recharge_record);

		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_left_iv.setImageResource(R.drawable.back);

		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setVisibility(View.VISIBLE);
		dock_center_tv.setText("充值记录");

		nocontent = (LinearLayout) findViewById(R.id.iv_nocontent);

		rechargeSum = (TextView) findViewById(R.id.tv_recharge_sumMoney);

		recharge_record_lv = (PullToRefreshListView) findViewById(R.id.lv_recharge_record);

		recharge_record_lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// A top pull restarts at page 1, so onPreExecute clears the staged rows before the
				// reload.
				if (recharge_record_lv.hasPullFromTop()) {
					page = 1;
					new getList().execute("3", "4");

				} else {
					// A bottom pull only advances while the next page is within pageTotal.
					// Otherwise no task runs, so the refresh indicator is ended here.
					if ((page + 1) <= pageTotal) {
						page++;
						new getList().execute("3", "4");
					} else {
						MyToast.show(RechargeRecordActivity.this, "已经是最后一页", Toast.LENGTH_SHORT);
						recharge_record_lv.onRefreshComplete();
					}
				}
			}
		});

		common_progressbar = (LinearLayout) findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) findViewById(R.id.common_progress_tv);

		// The loading frames come from the background drawable. onPreExecute starts them and
		// onPostExecute stops them.
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		animationDrawable = (AnimationDrawable) common_progress_iv
				.getBackground();
		// First load for page 1; the two arguments become the "types" and "timerange" fields of
		// the request.
		new getList().execute("3", "4");
	}

	/**
	 * Closes the screen and applies the back slide animations as the exit transition.
	 */
	public void clickLeft(View v) {
		this.finish();
		overridePendingTransition(R.anim.translate_out_back,
				R.anim.translate_in_back);
	}

	private class getList extends AsyncTask<String, String, String> {
		private String msg = "暂无数据";
		/**
		 * Set false in onPreExecute when there is no network, so doInBackground returns "n"
		 * without sending a request.
		 */
		private boolean flag = true;
		/** This load's rows, collected on the background thread and staged in onPostExecute. */
		private ArrayList<RecordEntity> rows = new ArrayList<RecordEntity>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(RechargeRecordActivity.this)) {
				msg = "当前网络不可用";
				flag = false;
				recharge_record_lv.onRefreshComplete();
			}

			// Only a page-1 load shows the spinner and empties the staging list. Later pages keep
			// the rows already shown and append to them.
			if (page == 1) {
				common_progressbar.setVisibility(View.VISIBLE);
				common_progress_tv.setText("正在加载...");
				animationDrawable.start();
				recordEntities2.clear();
				// Redraws at once, so the visible list empties before the reload finishes.
				handler.sendEmptyMessage(0);
			}
		}

		@Override
		protected String doInBackground(String... params) {
			if (!flag) {
				return "n";
			} else {
				HashMap<String, String> map = new HashMap<String, String>();

				map.put("UserId", Common.currUser.getId() + "");
				map.put("page", page + "");
				map.put("pageindex", pageCount + "");
				map.put("types", params[0]);
				map.put("timerange", params[1]);

				LogUtil.i(params[0]);
				LogUtil.i(params[1]);

				try {
					String json = HttpTool.postHttp(
							"API/MyFinance/GetFinanceRecord", map);
					JSONObject obj = new JSONObject(json);
					String Status = obj.getString("Status");
					msg = obj.getString("Msg");
					int pageT = obj.getInt("PageTotal");
					// Recomputed on every successful parse, so the bottom-pull limit follows the
					// server's current total.
					pageTotal = (pageT - 1) / pageCount + 1;

					inSumMoney = obj.getString("DataA");
					outSumMoney = obj.getString("DataB");

					// Rows are collected only when Status is "y". Any other status returns "n"
					// with rows left empty.
					if ("y".equals(Status)) {
						JSONArray arr = obj.getJSONArray("Data");
						for (int i = 0; i < arr.length(); i++) {
							JSONObject obj2 = arr.getJSONObject(i);
							rows.add(RecordEntity
									.getInstance(obj2));
						}

						return "y";
					}

				} catch (Exception e) {

					// Any failure, such as a network error, bad JSON or a missing key, is printed
					// and falls through to the "n" result.
					e.printStackTrace();
				}
				return "n";
			}
		}

		@Override
		protected void onPostExecute(final String result) {
			super.onPostExecute(result);
			// The animation only runs for page-1 loads, so the spinner is hidden only in that
			// case.
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if (recharge_record_lv.isRefreshing()) {
				recharge_record_lv.onRefreshComplete();
			}
			// Rows are appended even on failure, when the list is empty, so the handler still
			// redraws the existing data.
			recordEntities2.addAll(rows);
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
	 * Message 0 refreshes the header total and replaces the adapter's list with the staged rows.
	 * The adapter is created on the first message and only notified after that.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				rechargeSum.setText("充值总数：" + inSumMoney);
				recordEntities.clear();
				recordEntities.addAll(recordEntities2);
				if (adapter == null) {
					adapter = new myListViewAdapter();
					recharge_record_lv.getRefreshableView().setAdapter(adapter);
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
	 * 充值记录适配器的类
	 *
	 */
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
			// Recycled row views are reused, but their child views are looked up again on every
			// call.
			if (convertView == null) {
				convertView = View.inflate(RechargeRecordActivity.this,
						R.layout.record_item, null);
			}
			TextView time = (TextView) convertView
					.findViewById(R.id.tv_record_item_time);// 时间

			TextView type = (TextView) convertView
					.findViewById(R.id.tv_record_type);// 状态与摘要

			TextView money = (TextView) convertView
					.findViewById(R.id.tv_record_item_money);// 金额

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy/MM/dd");

			// A status of "false" gets a red in-progress tag and "true" gets a gray completed tag.
			// Any other value leaves the text view as it was.
			String status = recordEntities.get(position).getStatus();
			if ("false".equals(status)) {
				String newMessageInfo = "<font color='red'><b>【进行中】</b></font> "
						+ recordEntities.get(position).getSummary();
				type.setText(Html.fromHtml(newMessageInfo));
			} else if ("true".equals(status)) {
				String newMessageInfo = "<font color='gray'><b>【已完成】</b></font> "
						+ recordEntities.get(position).getSummary();
				type.setText(Html.fromHtml(newMessageInfo));
			}

			try {
				// Reformats the timestamp from yyyy-MM-dd HH:mm:ss to yyyy/MM/dd. If parsing
				// fails, the time text is left unchanged.
				time.setText(sdf2.format(sdf.parse(recordEntities.get(position)
						.getAddDate())));
			} catch (ParseException e) {
				e.printStackTrace();
			}

			// 按记录类型显示对应金额
			int types = Integer.valueOf(recordEntities.get(position).getTypes());
			// Types 0 and 3 show GetMoney, and types 1, 2, 4 and 5 show SetMoney. Any other type
			// leaves the money text as it was.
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
