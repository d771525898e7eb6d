/*
 * Shows the current user's income and expenditure records as a paged pull-to-refresh list,
 * filtered by two header choices, record type and time range, which are picked in a popup dialog.
 * Each load runs the getList task with the two filter codes read from the header TextViews' tags.
 * The task posts them with the current page to the finance record endpoint and gets back rows, a
 * record total and income and expenditure sums. When the task completes, its rows go into
 * recordEntities2, and a handler message then copies them into recordEntities, the list the
 * adapter reads. Page 1 clears recordEntities2 first, so later pages append; closing the dialog or
 * pulling from the top restarts at page 1, while pulling from the bottom loads the next page.
 */
package com.melnoza.bingo.activity;

import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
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
import com.melnoza.bingo.ui.MyDialogDefault;
import com.melnoza.bingo.util.HttpTool;
import com.melnoza.bingo.util.LogUtil;
import com.melnoza.bingo.util.MyToast;
import com.melnoza.bingo.util.Utils;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IncomeExpenditureDetailedActivity extends FragmentActivity {

	/**
	 * Inflated once in onCreate and reused by the dialog; it holds both the type options and the
	 * time options, and only one section is visible at a time.
	 */
	private View dialogView;
	private MyDialogDefault dialog;
	
	private TextView income_in_tv,income_out_tv;
	private PullToRefreshListView back_show_lv;
	private myListViewAdapter adapter;
	
	/** 加载中视图 **/
	private LinearLayout common_progressbar;
	private ImageView common_progress_iv;
	private TextView common_progress_tv,dock_center_tv;
	private ImageView dock_left_iv;
	private LinearLayout nocontent;
	
	private AnimationDrawable animationDrawable;
	/**
	 * page is the next page to request, pageCount the page size sent as "pageindex", and pageTotal
	 * the page count taken from the last response; pageTotal starts at 1, so a bottom pull before
	 * any response is refused.
	 */
	private int page = 1, pageCount = 10, pageTotal = 1;
	/**
	 * Totals from the last response; the handler shows them in the two summary TextViews.
	 */
	private String inSumMoney = "0.0", outSumMoney = "0.0";
	
	/**
	 * currIndex says which header opened the dialog, 0 for type and 1 for time; clickDialogType,
	 * clickDialogTime and the closing arrow animation all act on the header at this index.
	 */
	private int offset = 0,
						currIndex = 0;
	private LinearLayout square_ll_category_1,
								square_ll_category_2,
								income_expenditure_type_ll,income_expenditure_time_ll;
	/**
	 * Index 0 is the type header and index 1 the time header; their tags hold the current filter
	 * codes that every later load parses with Integer.parseInt, so each needs a numeric tag before
	 * the first dismiss or pull.
	 */
	private List<TextView> category_tv_lists = new ArrayList<TextView>();
	private List<ImageView> category_iv_lists = new ArrayList<ImageView>();
	/**
	 * The loop in clickDialogType and clickDialogTime treats the clicked view's parsed tag as an
	 * index into these lists, so the option at that index is marked and its text copied to the
	 * header.
	 */
	private List<TextView> type_lists = new ArrayList<TextView>();
	private List<TextView> time_lists = new ArrayList<TextView>();
	private ArrayList<RecordEntity> recordEntities = new ArrayList<RecordEntity>();
	/**
	 * Filled from each load's rows in onPostExecute, then copied into recordEntities by the handler.
	 */
	private ArrayList<RecordEntity> recordEntities2 = new ArrayList<RecordEntity>();
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.income_expenditure_detailed);
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setVisibility(View.VISIBLE);
		dock_center_tv.setText("收支明细");
		nocontent = (LinearLayout) findViewById(R.id.iv_nocontent);
		income_in_tv = (TextView) findViewById(R.id.tv_income_in);
		income_out_tv = (TextView) findViewById(R.id.tv_income_out);
		category_tv_lists.add((TextView)findViewById(R.id.square_tv_category_1));
		category_tv_lists.add((TextView)findViewById(R.id.square_tv_category_2));
		category_iv_lists.add((ImageView)findViewById(R.id.square_iv_category_1));
		category_iv_lists.add((ImageView)findViewById(R.id.square_iv_category_2));
		square_ll_category_1 = (LinearLayout)findViewById(R.id.square_ll_category_1);
		square_ll_category_2 = (LinearLayout)findViewById(R.id.square_ll_category_2);
		square_ll_category_1.setOnClickListener(new MyClickListener(0));
		square_ll_category_2.setOnClickListener(new MyClickListener(1));
		
		dialogView = View.inflate(this, R.layout.income_expenditure_type_item, null);
		income_expenditure_type_ll = (LinearLayout)dialogView.findViewById(R.id.ll_income_expenditure_type);
		income_expenditure_time_ll = (LinearLayout)dialogView.findViewById(R.id.ll_income_expenditure_time);
		type_lists.add((TextView)dialogView.findViewById(R.id.tv_type_all));
		type_lists.add((TextView)dialogView.findViewById(R.id.tv_type_income));
		type_lists.add((TextView)dialogView.findViewById(R.id.tv_type_expenditure));
		time_lists.add((TextView)dialogView.findViewById(R.id.tv_time_oneweek));
		time_lists.add((TextView)dialogView.findViewById(R.id.tv_time_onemonth));
		time_lists.add((TextView)dialogView.findViewById(R.id.tv_time_threemonth));
		time_lists.add((TextView)dialogView.findViewById(R.id.tv_time_bannian));
		time_lists.add((TextView)dialogView.findViewById(R.id.tv_time_quanbu));
		dialog = new MyDialogDefault(this);
		dialog.setRootView(dialogView);
		dialog.setOnDismissListener(new MyDialogDefault.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				// Each dismiss reloads from page 1 with both current filter codes, whether or not
				// the selection changed.
				int type = Integer.parseInt(category_tv_lists.get(0).getTag().toString());
				int time = Integer.parseInt(category_tv_lists.get(1).getTag().toString());
				page = 1;
				new getList().execute(type+"",time + "");
				/** 关闭时候的动画 **/
				ObjectAnimator height_imageview3 = ObjectAnimator.ofFloat(
						category_iv_lists.get(currIndex), "rotation", 0f,
						-180f, -180);
				// The arrow turns back half a turn in 300 ms; the listener then resets rotation to
				// 0 and swaps in the down arrow image, so the arrow looks the same but has no
				// leftover rotation.
				height_imageview3.setDuration(300).start();
				height_imageview3.addListener(new MyAnimatorListener(category_iv_lists.get(currIndex), false));
			}
		});
		
		back_show_lv = (PullToRefreshListView) findViewById(R.id.pull_list_view);
		back_show_lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A pull from the top restarts at page 1; a pull from the bottom asks for the next
				// page only while it is within pageTotal. With pageTotal 3 and page 3, page + 1 is
				// 4, so the toast is shown and the refresh indicator is closed here, since no task
				// will close it.
				if (back_show_lv.hasPullFromTop()) {
					page = 1;
					int type = Integer.parseInt(category_tv_lists.get(0).getTag().toString());
					int time = Integer.parseInt(category_tv_lists.get(1).getTag().toString());
					new getList().execute(type + "",time + "");
				} else if (page + 1 <= pageTotal) {
					// page is advanced before the task runs; onPostExecute steps it back if the
					// load fails.
					page++;
					int type = Integer.parseInt(category_tv_lists.get(0).getTag().toString());
					int time = Integer.parseInt(category_tv_lists.get(1).getTag().toString());
					new getList().execute(type + "",time + "");
				}
				else{
					MyToast.show(IncomeExpenditureDetailedActivity.this, "已经是最后一页", Toast.LENGTH_SHORT);
					back_show_lv.onRefreshComplete();
				}
			}
		});
		
		common_progressbar=(LinearLayout)findViewById(R.id.common_progressbar);
		common_progress_iv=(ImageView)findViewById(R.id.common_progress_iv);
		common_progress_tv=(TextView)findViewById(R.id.common_progress_tv);
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		animationDrawable = (AnimationDrawable) common_progress_iv.getBackground();
		// The first load asks for page 1 with filter codes 0 and 0, before any option has been
		// picked.
		new getList().execute("0","0");
	}

	/** 返回 **/
	public void clickLeft(View v) {
		finish();
		overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
	}
	
	/** 点击类型 **/
	public void clickDialogType(View view){
		int type = Integer.parseInt(view.getTag().toString());
		income_in_tv.setVisibility(View.INVISIBLE);
		income_out_tv.setVisibility(View.INVISIBLE);
		// Type 0 shows both totals, 1 only income and 2 only expenditure; any other code leaves
		// both hidden.
		if(type == 0){
			income_in_tv.setVisibility(View.VISIBLE);
			income_out_tv.setVisibility(View.VISIBLE);
		}
		else if(type == 1){
			income_in_tv.setVisibility(View.VISIBLE);
		}
		else if(type == 2){
			income_out_tv.setVisibility(View.VISIBLE);
		}
		// Marks the chosen option green and the rest black, writes the option's label and code
		// onto the header that opened the dialog, and closes the dialog.
		for(int i=0;i<type_lists.size();i++){
			if(type == i){
				category_tv_lists.get(currIndex).setText(type_lists.get(i).getText());
				category_tv_lists.get(currIndex).setTag(type);
				type_lists.get(i).setTextColor(getResources().getColor(R.color.common_green));
				dialog.dismiss();
			}
			else{
				type_lists.get(i).setTextColor(getResources().getColor(R.color.common_black));
			}
		}
	}
	
	/** 点击时间 **/
	public void clickDialogTime(View view){
		// Works like clickDialogType but for the five time options, storing the chosen code on the
		// current header.
		int time = Integer.parseInt(view.getTag().toString());
		for(int i=0;i<time_lists.size();i++){
			if(time == i){
				category_tv_lists.get(currIndex).setText(time_lists.get(i).getText());
				category_tv_lists.get(currIndex).setTag(time);
				time_lists.get(i).setTextColor(getResources().getColor(R.color.common_green));
				dialog.dismiss();
			}
			else{
				time_lists.get(i).setTextColor(getResources().getColor(R.color.common_black));
			}
		}
	}
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message 0 is the only one handled: it refreshes the totals and rebinds the list,
			// creating the adapter on first use.
			switch (msg.what) {
			case 0:
				income_in_tv.setText("收入：" + inSumMoney);
				income_out_tv.setText("支出：" + outSumMoney);
				// recordEntities backs the adapter. It is refilled here on the main thread from
				// recordEntities2, which onPostExecute fills, also on the main thread, with the rows
				// doInBackground collected. No list is changed while another thread reads it.
				recordEntities.clear();
				recordEntities.addAll(recordEntities2);
				if (adapter == null) {
					adapter = new myListViewAdapter();
					back_show_lv.getRefreshableView().setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
				break;
			}
		}
	};
	
	/**
	 * Loads one page for the filter codes passed as params[0] (type) and params[1] (time range)
	 * and returns "y" on success or "n" otherwise; it reads page when it runs, so callers set page
	 * before execute.
	 */
	private class getList extends AsyncTask<String, String, String> {
		private String msg = "暂无数据";
		private boolean flag = true;
		/** This load's rows, collected on the background thread and staged in onPostExecute. */
		private ArrayList<RecordEntity> rows = new ArrayList<RecordEntity>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Without a network the task still runs: doInBackground returns "n" at once, and the
			// no-content view is shown.
			if (!Utils.isOpenNetwork(IncomeExpenditureDetailedActivity.this)) {
				msg = "当前网络不可用";
				flag = false;
				back_show_lv.onRefreshComplete();
			}
			if (page == 1) {
				common_progressbar.setVisibility(View.VISIBLE);
				common_progress_tv.setText("正在加载...");
				animationDrawable.start();
				// For a first page the staged rows are cleared and the handler is told at once, so
				// the old list is emptied while the request is in flight.
				recordEntities2.clear();
				handler.sendEmptyMessage(0);
			}

		}

		@Override
		protected String doInBackground(String... params) {
			if (!flag) return "n";
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("UserId", Common.currUser.getId() + "");
			map.put("page", page + "");
			map.put("pageindex", pageCount + "");
			map.put("types", params[0]);
			map.put("timerange", params[1]);
			LogUtil.i(params[0]);
			LogUtil.i(params[1]);
			try {
				String json = HttpTool.postHttp("API/MyFinance/GetFinanceRecord" , map);
				JSONObject ob = new JSONObject(json);
				String status = ob.getString("Status");
				msg = ob.getString("Msg");
				int total = ob.getInt("PageTotal");
				// Rounds the record total up to whole pages. A total of 25 with pageCount 10 gives
				// 24 / 10 + 1 = 3; a total of 0 gives -1 / 10 + 1 = 1, because integer division
				// truncates toward zero.
				pageTotal = (total - 1)/pageCount + 1;
				inSumMoney = ob.getString("DataA");
				outSumMoney = ob.getString("DataB");
				// pageTotal and both sums are updated from any parsed reply, even one whose status
				// is not "y"; a missing key or bad JSON throws, and the task returns "n".
				if ("y".equals(status)) {
					JSONArray array = ob.getJSONArray("Data");
					for(int i = 0;i<array.length();i++){
						rows.add(RecordEntity.getInstance(array.getJSONObject(i)));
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
			// Only a page-1 load starts the animation, so only that load hides the progress view
			// here.
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if (back_show_lv.isRefreshing()) {
				back_show_lv.onRefreshComplete();
			}
			// On failure rows is empty, so the list keeps what it had; the handler still refreshes
			// the totals.
			recordEntities2.addAll(rows);
			handler.sendEmptyMessage(0);
			// Any failed load, including a later page, shows the no-content view over the list.
			if("y".equals(result)){
				nocontent.setVisibility(View.GONE);
			}
			else{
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
			// A recycled row keeps its old text wherever a branch below sets nothing: a status
			// other than "true" or "false", a date that fails to parse, or a type outside 0 to 5.
			if (convertView == null) {
				convertView = View.inflate(IncomeExpenditureDetailedActivity.this, R.layout.record_item, null);
			}
			TextView time = (TextView) convertView.findViewById(R.id.tv_record_item_time);
			TextView type = (TextView) convertView.findViewById(R.id.tv_record_type);
			TextView money = (TextView) convertView.findViewById(R.id.tv_record_item_money);
			// Reformats the record date from a full timestamp to year/month/day only.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy/MM/dd");
			String status = recordEntities.get(position).getStatus();
			if("false".equals(status)){
				String newMessageInfo = "<font color='red'><b>【进行中】</b></font> "
						+ recordEntities.get(position).getSummary();
				type.setText(Html.fromHtml(newMessageInfo));
			}
			else if("true".equals(status)){
				String newMessageInfo = "<font color='gray'><b>【已完成】</b></font> "
						+ recordEntities.get(position).getSummary();
				type.setText(Html.fromHtml(newMessageInfo));
			}
			try {
				time.setText(sdf2.format(sdf.parse(recordEntities.get(position).getAddDate())));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// Types 0 and 3 show the received amount, and types 1, 2, 4 and 5 the spent amount; a
			// non-numeric type makes Integer.valueOf throw NumberFormatException.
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
			default:
				break;
			}

			return convertView;
		}
	}
	
	/**
	 * Runs when an arrow rotation ends: it resets rotation to 0 and sets the up image after an
	 * opening turn or the down image after a closing one, so the arrow rests unrotated with the
	 * matching image.
	 */
	public class MyAnimatorListener implements Animator.AnimatorListener {

		private ImageView imageView;
		private boolean open;

		public MyAnimatorListener(ImageView imageView, boolean open) {
			this.imageView = imageView;
			this.open = open;
		}

		@Override
		public void onAnimationCancel(Animator animation) {
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			imageView.setRotation(0);
			if (open == false) {
				imageView.setImageResource(R.drawable.whiter_arrow_down);
			} else {
				imageView.setImageResource(R.drawable.green_arrow_up);
			}
		}

		@Override
		public void onAnimationRepeat(Animator animation) {
		}

		@Override
		public void onAnimationStart(Animator animation) {
		}
	}
	
	/**
	 * Opens the dialog for one header: tag 0 shows the type section and any other tag the time
	 * section. currIndex is set first so the option handlers and the closing animation target this
	 * header.
	 */
	private class MyClickListener implements View.OnClickListener {
		int tag;

		public MyClickListener(int tag) {
			super();
			this.tag = tag;
		}

		@Override
		public void onClick(View v) {
			if (tag == 0) {// 》类型
				currIndex = 0;
				income_expenditure_type_ll.setVisibility(View.VISIBLE);
				income_expenditure_time_ll.setVisibility(View.INVISIBLE);
				// Both branches anchor the dialog to the first header layout.
				dialog.show(square_ll_category_1,
						MyDialogDefault.DialogAnimStyle.ANIM_GROW_FROM_BOTTOM, false, true);
				// The arrow turns half a turn in 500 ms before the listener swaps in the up arrow
				// image.
				ObjectAnimator height_imageview = ObjectAnimator.ofFloat(
						category_iv_lists.get(0), "rotation", 0f, 180f, 180);
				height_imageview.setDuration(500).start();
				height_imageview.addListener(new MyAnimatorListener(category_iv_lists.get(0), true));
			} else {// 》全部时间
				currIndex = 1;
				income_expenditure_type_ll.setVisibility(View.INVISIBLE);
				income_expenditure_time_ll.setVisibility(View.VISIBLE);
				dialog.show(square_ll_category_1,
						MyDialogDefault.DialogAnimStyle.ANIM_GROW_FROM_BOTTOM, false, true);
				ObjectAnimator height_imageview2 = ObjectAnimator.ofFloat(
						category_iv_lists.get(1), "rotation", 0f, 180f, 180);
				height_imageview2.setDuration(500).start();
				height_imageview2.addListener(new MyAnimatorListener(category_iv_lists.get(1), true));
			}
		}
	}
}
