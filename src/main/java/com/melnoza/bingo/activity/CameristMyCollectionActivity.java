/*
 * Shows the signed-in user's saved collection list in a pull-to-refresh list, loaded ten rows a
 * page from a server API, and lets the user select rows and cancel those collections.
 * getCollectionList fetches a page in the background and appends it to entities, while
 * DelCollection posts the ids of the rows whose positions are in delEntitys and then drops those
 * rows. Both tasks and the edit button redraw the list by sending message 0 to handler, which
 * binds the adapter on first use. The right dock text doubles as the edit state: 编辑 means
 * browsing, 取消 means selecting with nothing chosen, and 删除 means at least one row is chosen;
 * clickRight, CheckedChange and getView all branch on it.
 */
package com.melnoza.bingo.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melnoza.bingo.R;
import com.melnoza.bingo.common.Common;
import com.melnoza.bingo.entity.CameristCollectionEntity;
import com.melnoza.bingo.refresh.PullToRefreshBase;
import com.melnoza.bingo.refresh.PullToRefreshListView;
import com.melnoza.bingo.ui.CircleImageView;
import com.melnoza.bingo.util.HttpTool;
import com.melnoza.bingo.util.MyToast;
import com.melnoza.bingo.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CameristMyCollectionActivity extends Activity
{
	private LinearLayout nocontent;
	private ImageView common_progress_iv, dock_left_iv;
	private AnimationDrawable animationDrawable;
	private TextView common_progress_tv, dock_right_tv, dock_center_tv;
	private PullToRefreshListView pull_list_view;
	private myAdapter adapter;
	private LinearLayout common_progressbar;

	/**
	 * The 1-based page last requested; pulling up increments it before the load and a failed load
	 * steps it back.
	 */
	private int page = 1;
	/**
	 * Page size, sent to the server under the "pageindex" key.
	 */
	private int pageCount = 10;
	/**
	 * Number of pages, recomputed from the server's count on each load; pulling up stops once page
	 * reaches it.
	 */
	private int pageTotal = 1;
	private boolean isShow = false;// 显示编辑项的标识
	private ArrayList<CameristCollectionEntity> entities = new ArrayList<CameristCollectionEntity>();
	/**
	 * Scratch list used only while deleting, holding the selected entities so they can be removed
	 * together.
	 */
	private ArrayList<CameristCollectionEntity> entities2 = new ArrayList<CameristCollectionEntity>();
	/**
	 * Positions index into entities, so they name the right rows only while entities is unchanged;
	 * each position is stored once, and a reload from page 1 drops them.
	 */
	private ArrayList<Integer> delEntitys = new ArrayList<Integer>();// 被选中删除项的position集合

	DisplayImageOptions options1;// 加载参数
	DisplayImageOptions options2;// 加载参数
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_collection);

		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setVisibility(View.VISIBLE);
		dock_center_tv.setText("我的收藏");
		dock_right_tv = (TextView) findViewById(R.id.dock_right_tv);
		dock_right_tv.setVisibility(View.VISIBLE);
		dock_right_tv.setText("编辑");

		nocontent = (LinearLayout) findViewById(R.id.iv_nocontent);
		common_progressbar = (LinearLayout) findViewById(R.id.common_progressbar);
		// 进度条
		common_progress_iv = (ImageView) findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) findViewById(R.id.common_progress_tv);
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		animationDrawable = (AnimationDrawable) common_progress_iv.getBackground();
		pull_list_view = (PullToRefreshListView) findViewById(R.id.my_collection_pull_list_view);
		// Pulling from the top restarts at page 1 and replaces the list; pulling from the bottom
		// loads the next page only while one remains, e.g. at page 3 of pageTotal 3 it only shows
		// a toast and ends the refresh.
		pull_list_view.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				if (pull_list_view.hasPullFromTop())
				{
					page = 1;
					new getCollectionList().execute();
				}
				else
				{
					if (page + 1 <= pageTotal)
					{
						page++;
						new getCollectionList().execute();
					}
					else
					{
						MyToast.show(CameristMyCollectionActivity.this, "已经是最后一页", Toast.LENGTH_SHORT);
						pull_list_view.onRefreshComplete();
					}
				}
			}
		});
		// Both option sets show a placeholder drawable while loading, for an empty URI and on
		// failure, cache in memory and on disk, and decode as RGB_565, which takes two bytes per
		// pixel instead of four; options1 is the one used for row avatars.
		options1 = new DisplayImageOptions.Builder().showStubImage(R.drawable.default_face_background)
				.showImageForEmptyUri(R.drawable.default_face_background).showImageOnFail(R.drawable.default_face_background)
				.cacheInMemory(true).cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
		options2 = new DisplayImageOptions.Builder().showStubImage(R.drawable.default_image_background)
				.showImageForEmptyUri(R.drawable.default_image_background).showImageOnFail(R.drawable.default_image_background)
				.cacheInMemory(true).cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();

		// Initial load of page 1.
		new getCollectionList().execute();
	}

	/**
	 * Created on the main thread, so handleMessage runs there; message 0 is the only one handled,
	 * and the first one comes from the first load's onPreExecute, which binds the adapter while
	 * entities is still empty.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 0:
				if (adapter == null)
				{
					adapter = new myAdapter();
					pull_list_view.getRefreshableView().setAdapter(adapter);
				}
				else
				{
					adapter.notifyDataSetChanged();
				}
				break;

			default:
				break;
			}
		};
	};

	public void clickLeft(View v)
	{
		finish();
		overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
	}

	/**
	 * Cycles on the dock text: 编辑 enters selection mode, 取消 leaves it, and 删除, set only by
	 * CheckedChange once a row is checked, asks for confirmation; the redraw through handler makes
	 * getView show or hide the checkboxes.
	 */
	public void clickRight(View v)
	{
		if (dock_right_tv.getText().toString().equals("编辑"))
		{
			dock_right_tv.setText("取消");
			isShow = true;
			handler.sendEmptyMessage(0);
		}
		else if (dock_right_tv.getText().toString().equals("取消"))
		{
			dock_right_tv.setText("编辑");
			isShow = false;
			handler.sendEmptyMessage(0);
		}
		else if (dock_right_tv.getText().toString().equals("删除"))
		{
			// 删除弹出框
			showAlterDialog();
		}
	}

	private void showAlterDialog()
	{
		final Dialog dialog = new Dialog(this, R.style.Theme_dialog);
		View view = View.inflate(this, R.layout.dialog, null);
		TextView title = (TextView) view.findViewById(R.id.dialog_title);
		TextView content = (TextView) view.findViewById(R.id.dialog_content);
		TextView quxiao = (TextView) view.findViewById(R.id.dialog_quxiao);
		TextView queren = (TextView) view.findViewById(R.id.dialog_queren);

		title.setText("温馨提醒");
		content.setText("确认要与删除吗？");

		quxiao.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
		// Confirming starts the delete task and closes the dialog, while the cancel button or a
		// touch outside only closes it.
		queren.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// 执行删除操作,则关闭对话框
				new DelCollection().execute();
				dialog.dismiss();
			}
		});
		// 将布局设置给Dialog
		dialog.setContentView(view);
		// 设置触摸Dialog之外的区域是否让Dialog消失
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * 适配器
	 * 
	 */
	private class myAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return entities.size();
		}

		@Override
		public Object getItem(int position)
		{
			return entities.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				convertView = View.inflate(CameristMyCollectionActivity.this, R.layout.my_collection_item_service, null);
			}

			CameristCollectionEntity entity = entities.get(position);
			CheckBox cb = (CheckBox) convertView.findViewById(R.id.cb_my_collection_item_service);
			// The listener for this position is set before the setChecked calls below, so the
			// programmatic check on a recycled row updates this row's entry in delEntitys and not
			// the previous row's.
			cb.setOnCheckedChangeListener(new CheckedChange(position));
			// In browse mode a row tap opens the detail screen for its TID; in selection mode it
			// toggles the row's checkbox.
			if (dock_right_tv.getText().toString().equals("编辑"))
			{
				convertView.setOnClickListener(new convertViewClick(entity.getTID()));
			}
			else
			{
				convertView.setOnClickListener(new convertViewCBClick(cb, position));
			}
			// Checkbox state is rebuilt from delEntitys on every bind, because a recycled view
			// keeps the check of the row it last showed.
			if (isShow)
			{
				cb.setVisibility(View.VISIBLE);
				if (delEntitys.contains(position))
				{
					cb.setChecked(true);
				}
				else
				{
					cb.setChecked(false);
				}
			}
			else
			{
				cb.setVisibility(View.INVISIBLE);
			}
			ImageView photo = (ImageView) convertView.findViewById(R.id.iv_my_collection_item_service);
			CircleImageView civ = (CircleImageView) convertView.findViewById(R.id.civ_my_collection_item);
			TextView title = (TextView) convertView.findViewById(R.id.tv_my_collection_item_name);
			TextView city = (TextView) convertView.findViewById(R.id.tv_my_collection_item_city);
			TextView summary = (TextView) convertView.findViewById(R.id.tv_my_collection_item_summary);
			TextView time = (TextView) convertView.findViewById(R.id.tv_my_collection_item_service_time);

			// The avatar URL is Common.HOST followed by the entity's face path; the other image
			// view is hidden for these rows.
			imageLoader.displayImage(Common.HOST + entity.getFaceimg(), civ, options1);
			photo.setVisibility(View.GONE);

			title.setText(entity.getUser_name());
			city.setText(entity.getCity());
			summary.setText(entity.getSummary());
			// AddDate is read as "yyyy-MM-dd HH:mm:ss" and Utils.getLastTime turns its gap to now
			// into the label; on a parse failure the stack trace is printed and the label is not
			// set.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try
			{
				time.setText(Utils.getLastTime(format.parse(entity.getAddDate()), new Date()));
			}
			catch (ParseException e)
			{
				e.printStackTrace();
			}

			return convertView;
		}

	}

	/**
	 * 点击convertView选中CB
	 * 
	 */
	private class convertViewCBClick implements View.OnClickListener
	{
		private CheckBox cb;

		public convertViewCBClick(CheckBox cb, int position)
		{
			this.cb = cb;
		}

		@Override
		public void onClick(View v)
		{
			if (cb.isChecked())
			{
				cb.setChecked(false);
			}
			else
			{
				cb.setChecked(true);
			}
		}

	}

	/**
	 * 点击convertView跳转到服务项目详情
	 * 
	 */
	private class convertViewClick implements View.OnClickListener
	{
		private int tid;

		public convertViewClick(int tid)
		{
			this.tid = tid;
		}

		@Override
		public void onClick(View v)
		{
			Intent intent = new Intent(CameristMyCollectionActivity.this, FindServiceDetailActivity.class);
			intent.putExtra("TID", tid);
			startActivity(intent);
			overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
		}
	}

	/**
	 * Keeps delEntitys and the dock text in step, e.g. checking rows 2 and 5 gives [2, 5] and 删除,
	 * unchecking 2 leaves [5], and unchecking 5 leaves an empty list and resets the text to 取消.
	 */
	private class CheckedChange implements CompoundButton.OnCheckedChangeListener
	{
		private int position;

		public CheckedChange(int position)
		{
			this.position = position;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			if (isChecked)
			{
				dock_right_tv.setText("删除");
				if (!delEntitys.contains(position))
				{
					delEntitys.add(position);
				}
			}
			else
			{
				if (delEntitys.contains(position))
				{
					// Integer.valueOf makes this remove(Object); remove(int) would treat the
					// position as an index into the list.
					delEntitys.remove(Integer.valueOf(position));
				}

				if (delEntitys.isEmpty())
				{
					dock_right_tv.setText("取消");
				}
			}
		}

	}

	/**
	 * 获取收藏列表
	 * 
	 */
	private class getCollectionList extends AsyncTask<String, String, String>
	{
		private String msg = "暂无数据";
		/**
		 * Cleared when there is no network so doInBackground skips the request.
		 */
		private boolean flag = true;
		// Rows read in the background, handed to entities on the main thread.
		private ArrayList<CameristCollectionEntity> rows = new ArrayList<CameristCollectionEntity>();

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			if (!Utils.isOpenNetwork(CameristMyCollectionActivity.this))
			{
				msg = "当前网络不可用";
				flag = false;
				pull_list_view.onRefreshComplete();
			}

			// The first page replaces the list, so rows and the selected positions are cleared
			// (selection mode goes back to 取消) and the empty list shown before loading; later
			// pages append without the progress bar.
			if (page == 1)
			{
				common_progressbar.setVisibility(View.VISIBLE);
				common_progress_tv.setText("正在加载...");
				animationDrawable.start();
				entities.clear();
				delEntitys.clear();
				if (isShow)
				{
					dock_right_tv.setText("取消");
				}
				handler.sendEmptyMessage(0);
			}
		}

		@Override
		protected String doInBackground(String... params)
		{
			if (!flag)
			{
				return "n";
			}

			HashMap<String, String> map = new HashMap<String, String>();
			map.put("UserId", Common.currUser.getId() + "");
			map.put("page", page + "");
			map.put("pageindex", pageCount + "");

			try
			{
				String json = HttpTool.postHttp("API/UserCenter/GetCollectionTaskList", map);
				JSONObject ob = new JSONObject(json);
				String status = ob.getString("Status");
				int total = ob.getInt("PageTotal");
				// PageTotal is read as an item count and rounded up to pages: 25 with pageCount 10
				// gives 24/10+1 = 3, 10 gives 1, and 0 gives -1/10+1 = 1 because int division
				// truncates toward zero; this runs before the status is checked.
				pageTotal = (total - 1) / pageCount + 1;
				// A "y" status with a non-empty Data string parses each object into an entity; a
				// Data of an empty array still returns "y" with no rows, and any exception from
				// the request or parsing falls through to "n".
				if ("y".equals(status))
				{
					String jsonArray = ob.getString("Data");

					if (jsonArray != null && !TextUtils.isEmpty(jsonArray))
					{
						JSONArray array = new JSONArray(jsonArray);

						for (int i = 0; i < array.length(); i++)
						{
							rows.add(CameristCollectionEntity.getInstance(array.getJSONObject(i)));
						}
						return "y";

					}
					return "n";
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return "n";
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			if (animationDrawable.isRunning())
			{
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if (pull_list_view.isRefreshing())
			{
				pull_list_view.onRefreshComplete();
			}

			// Rows are appended here on the main thread, where the adapter reads entities, and the
			// list is redrawn.
			entities.addAll(rows);
			handler.sendEmptyMessage(0);
			// Any result other than "y" shows the empty view, including no network, a non-"y"
			// status, an empty Data field or a failed request; a failed next page is asked for
			// again by the next pull.
			if ("y".equals(result))
			{
				nocontent.setVisibility(View.GONE);
			}
			else
			{
				nocontent.setVisibility(View.VISIBLE);
				if (page > 1) page--;
			}
		}

	}
	

	/**
	 * Cancels the collection of every selected row in one request, then removes those rows locally
	 * on success.
	 */
	private class DelCollection extends AsyncTask<String, String, String>
	{
		private boolean flag = true;
		private String msg;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			if (!Utils.isOpenNetwork(CameristMyCollectionActivity.this))
			{
				msg = "当前网络不可用";
				flag = false;
				pull_list_view.onRefreshComplete();
			}

			// The progress bar and animation stay until onPostExecute stops them.
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在删除...");
			animationDrawable.start();
		}

		@Override
		protected String doInBackground(String... params)
		{
			// Ids are joined with commas, each new one put in front: positions [2, 5, 7] with IDs
			// 11, 12 and 13 give "13,12,11"; an empty selection sends an empty idList.
			String idList = "";
			for (int i = 0; i < delEntitys.size(); i++)
			{
				if (TextUtils.isEmpty(idList))
				{
					idList = "" + entities.get(delEntitys.get(i)).getID();
				}
				else
				{
					idList = entities.get(delEntitys.get(i)).getID() + "," + idList;
				}
			}

			HashMap<String, String> map = new HashMap<String, String>();
			map.put("idList", idList);
			try
			{
				String json = HttpTool.postHttp("API/UserCenter/CancelCollection", map);
				JSONObject ob = new JSONObject(json);
				String status = ob.getString("Status");
				// The server's Msg is kept so a failed delete can show it as a toast.
				msg = ob.getString("Msg");
				if ("y".equals(status))
				{
					return "y";
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			return "n";
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			if (animationDrawable.isRunning())
			{
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if (pull_list_view.isRefreshing())
			{
				pull_list_view.onRefreshComplete();
			}

			if ("y".equals(result))
			{
				// Success returns to browse mode.
				dock_right_tv.setText("编辑");
				isShow = false;
				// The selected entities are gathered first and removed with one removeAll, because
				// removing by position one at a time would shift the later indexes; removing
				// position 2 would move old position 5 to 4.
				for (int i = 0; i < delEntitys.size(); i++)
				{
					entities2.add(entities.get(delEntitys.get(i)));
				}
				entities.removeAll(entities2);
				entities2.clear();
				delEntitys.clear();

				handler.sendEmptyMessage(0);

				if (entities.isEmpty())
				{
					nocontent.setVisibility(View.VISIBLE);
				}
				else
				{
					nocontent.setVisibility(View.GONE);
				}
			}
			else
			{
				// On failure the selection and mode are left as they were, so the user can confirm
				// the delete again.
				MyToast.show(CameristMyCollectionActivity.this, msg, Toast.LENGTH_SHORT);
			}

		}

	}
}
