/*
 * Shows a pull-to-refresh list whose first row is a rotating banner carousel and whose other rows
 * are case cards. On creation it shows any locally saved banners and cases. LoadData fetches the
 * banners and then always starts GetCase, which fills the staging list caseEntitys2. Handler
 * message 0 copies that list into caseEntitys, which MyAdapter reads, and schedules message 1,
 * which turns the carousel every 3000 ms. The first time the header row is bound, it wires the
 * ViewPager through initLoop. Collect taps run CollectTask, which flips a case's mark and asks the
 * fragment at index 1 of MainActivity.fragmentsList to refresh.
 */
package com.melnoza.bingo.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melnoza.bingo.R;
import com.melnoza.bingo.activity.CameristDetailActivtiy;
import com.melnoza.bingo.activity.HomePageCaseDetailActivtiy;
import com.melnoza.bingo.activity.MainActivity;
import com.melnoza.bingo.activity.WebViewActivity;
import com.melnoza.bingo.common.Common;
import com.melnoza.bingo.entity.CaseEntity;
import com.melnoza.bingo.entity.ImageEntity;
import com.melnoza.bingo.refresh.PullToRefreshBase;
import com.melnoza.bingo.refresh.PullToRefreshListView;
import com.melnoza.bingo.ui.CircleImageView;
import com.melnoza.bingo.util.HttpTool;
import com.melnoza.bingo.util.LogUtil;
import com.melnoza.bingo.util.MyToast;
import com.melnoza.bingo.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.wwh.gifimageview.ImageViewUtil;
import com.wwh.gifimageview.UrlImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainFragment extends Fragment {
	// progress
	private LinearLayout common_progressbar;
	private ImageView common_progress_iv;
	private TextView common_progress_tv;
	/**
	 * Frame animation taken from common_progress_iv's background; each task starts it with the
	 * overlay and stops it when done.
	 */
	private AnimationDrawable animationDrawable;
	private ImageView nocontent_iv;

	// pull to refreshlistview
	private PullToRefreshListView pull_list_view;

	private MyAdapter myAdapter;

	private View topView;
	/**
	 * Page number, starting at 1, that GetCase requests; a pull from the top resets it to 1.
	 */
	private int page = 1;
	/**
	 * Page size, sent to the server under the key pageindex and used to turn the item total into
	 * pageTotal.
	 */
	private int pageCount = 4;
	/**
	 * Number of pages GetCase derived from the server's PageTotal; a pull from the bottom stops at
	 * it.
	 */
	private int pageTotal = 1;

	/** 顶部轮播图 ** */
	private ViewPager mViewPager;
	private List<View> mImageListViews = new ArrayList<View>();// 图片组
	/**
	 * Number of carousel pages, reset to entitys.size() by initLoop; it is the modulus message 1
	 * uses to wrap.
	 */
	private int loopCount = 2;
	/**
	 * Dot indicators, one per carousel page, at the same index as mImageListViews.
	 */
	private ArrayList<ImageView> loop_sliders = new ArrayList<ImageView>();
	private ArrayList<ImageEntity> entitys = new ArrayList<ImageEntity>();
	private ArrayList<ImageEntity> entitys2 = new ArrayList<ImageEntity>();

	/**
	 * Cases the adapter shows; only message 0 replaces this list, so the adapter sees it change on
	 * the main thread.
	 */
	private ArrayList<CaseEntity> caseEntitys = new ArrayList<CaseEntity>();
	/**
	 * Staging list that GetCase and the saved cache fill before message 0 publishes it.
	 */
	private ArrayList<CaseEntity> caseEntitys2 = new ArrayList<CaseEntity>();
	/**
	 * Index of the visible carousel page, kept by MyOnPageChangeListener and read by message 1 and
	 * banner clicks.
	 */
	private int selectIndex = 0;

	protected ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * Banner options, with a default background for empty or failed URIs.
	 */
	DisplayImageOptions options;
	/**
	 * Avatar options, showing the face placeholder while loading, on empty URIs and on failure.
	 */
	DisplayImageOptions options2;
	DisplayImageOptions options3;
	/**
	 * One listener shared by all case rows; getView points it at each row's background view before
	 * that row's load.
	 */
	private AnimateFirstDisplayListener animateFirstListener = new AnimateFirstDisplayListener();

	private View rootView;

	private boolean isLoop = true;

	/**
	 * Message 0 publishes the loaded cases and restarts the carousel timer. Message 1 advances the
	 * carousel and posts itself again every 3000 ms while the fragment is resumed.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case 0:
				// Replaces the shown cases with the staging list, so both a refresh and a next
				// page show the whole accumulated list.
				caseEntitys.clear();
				caseEntitys.addAll(caseEntitys2);
				// Clears any pending turn first, so each message 0 leaves one timer chain that
				// starts 3000 ms from now.
				handler.removeMessages(1);
				if (myAdapter == null) {
					myAdapter = new MyAdapter();
					pull_list_view.getRefreshableView()
							.setAdapter(myAdapter);
				} else {
					myAdapter.notifyDataSetChanged();
				}
				// The placeholder shows only when there are neither banners nor cases.
				if (entitys.isEmpty() && caseEntitys.isEmpty()) {
					nocontent_iv.setVisibility(View.VISIBLE);
				} else {
					nocontent_iv.setVisibility(View.GONE);
				}
				handler.sendEmptyMessageDelayed(1, 3000);
				break;

			case 1:
				handler.removeMessages(1);
				nocontent_iv.setVisibility(View.GONE);
				// The modulo wraps the last page back to the first. With loopCount 4 and
				// selectIndex 3, the next page is 0. The loopCount check keeps the modulo from
				// dividing by zero. A paused or destroyed fragment stops here; onResume restarts it.
				if (isResumed() && mViewPager != null && !entitys.isEmpty() && loopCount != 0) {
					mViewPager.setCurrentItem((selectIndex + 1) % loopCount);
					handler.sendEmptyMessageDelayed(1, 3000);
				}
				break;
			}
		};
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.main_fragment, container, false);
		// Restores lists saved by saveToLocal. Banners go straight into entitys; cases go through
		// the staging list and message 0, like fresh data.
		if (ImageEntity.toRead() != null && CaseEntity.toRead() != null) {
			entitys.addAll(ImageEntity.toRead());
			caseEntitys2.addAll(CaseEntity.toRead());
			handler.sendEmptyMessage(0);
		}
		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the carousel rotation; onResume starts it again.
		handler.removeMessages(1);
		LogUtil.i("onPause");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Message 0 re-publishes the cases and restarts the carousel timer that onPause stopped.
		handler.sendEmptyMessage(0);
		LogUtil.i("onResume");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		common_progressbar = (LinearLayout) rootView
				.findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) rootView
				.findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) rootView
				.findViewById(R.id.common_progress_tv);
		// The loading animation is set as a background and read back, so the tasks can start and
		// stop it.
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		animationDrawable = (AnimationDrawable) common_progress_iv
				.getBackground();
		nocontent_iv = (ImageView) rootView.findViewById(R.id.iv_nocontent);
		pull_list_view = (PullToRefreshListView) rootView
				.findViewById(R.id.pull_list_view);
		// A pull from the top reloads everything from page 1. A pull from the bottom loads the
		// next page if one exists: with pageTotal 3 and page 2 it asks for page 3, but at page 3
		// it shows the last-page toast. page is raised before GetCase runs, and GetCase steps it
		// back if the load fails.
		pull_list_view
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

					@Override
					public void onRefresh() {
						if (pull_list_view.hasPullFromTop()) {
							page = 1;
							new LoadData().execute();
						} else {
							if (page + 1 <= pageTotal) {
								page++;
								new GetCase().execute();
							} else {
								MyToast.show(getActivity(), "已经是最后一页",
										Toast.LENGTH_SHORT);
								pull_list_view.onRefreshComplete();
							}
						}
					}

				});

		// Both caches are on for banners; the three option sets differ in their placeholder
		// images.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.default_image_background)
				.showImageOnFail(R.drawable.default_image_background)
				.cacheInMemory(true).cacheOnDisc(true).cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.ALPHA_8)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();

		options2 = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.default_face_background)
				.showImageForEmptyUri(R.drawable.default_face_background)
				.showImageOnFail(R.drawable.default_face_background)
				.cacheInMemory(true).cacheOnDisc(true).cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.ALPHA_8)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();

		options3 = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisc(true).cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.ALPHA_8)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();

		// Without a network only the toast appears, and the list keeps whatever onCreateView
		// restored.
		if (!Utils.isOpenNetwork(getActivity())) {
			MyToast.show(getActivity(), "当前网络不可用", Toast.LENGTH_SHORT);
		} else {
			new LoadData().execute();
		}

	}

	/**
	 * Loads the banner images, which replace entitys on success. Whatever the result, it then
	 * starts the case list load.
	 */
	private class LoadData extends AsyncTask<Void, String, String> {
		private String msg = "轮播图加载失败";
		private boolean flag = true;
		/**
		 * Banners parsed on the worker thread; entitys takes them only in onPostExecute.
		 */
		private ArrayList<ImageEntity> rows = new ArrayList<ImageEntity>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The overlay shows only for first-page loads, so paging from the bottom does not
			// cover the list.
			if (page == 1) {
				common_progressbar.setVisibility(View.VISIBLE);
				common_progress_tv.setText("正在加载...");
				animationDrawable.start();
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			if (!flag) {
				return "n";
			}
			try {
				// Expects JSON with Status "y" and a Data array; any other status, or an exception
				// from the request or parsing, gives "n".
				String json = HttpTool.postHttp(
						"API/MainPage/GetMainPageInfo", null);
				LogUtil.i(json);
				JSONObject jobject = new JSONObject(json);
				String status = jobject.getString("Status");
				if ("y".equals(status)) {
					JSONArray jarray = jobject.getJSONArray("Data");
					for (int i = 0; i < jarray.length(); i++) {
						rows.add(ImageEntity.getInstance(jarray
								.getJSONObject(i)));
					}
					return "y";
				} else {
					return "n";
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return "n";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (page == 1) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}

			// GetCase reads the page and pageCount fields, not these arguments.
			new GetCase().execute(String.valueOf(page),
					String.valueOf(pageCount));
			// Banners that arrive replace the shown ones on the main thread, and the carousel is
			// rebuilt for them when its header is already bound. A failure keeps the shown ones.
			if ("y".equals(result)) {
				entitys.clear();
				entitys.addAll(rows);
				// Saved so the next onCreateView can show these banners before any request.
				ImageEntity.saveToLocal(entitys);
				if (mViewPager != null) {
					// The dot row is found through the ViewPager's parent, which is the header
					// row's layout.
					initLoop(mViewPager, (LinearLayout) ((View) mViewPager.getParent())
							.findViewById(R.id.loop_ll));
				}
				handler.sendEmptyMessage(0);
			} else if ("n".equals(result)) {
			}
		}

	}

	/**
	 * Rebuilds the carousel from entitys: one page view and one dot per banner. The first dot is
	 * selected, and each later dot gets 10 dp of left padding. It resets selectIndex, stops the
	 * timer and schedules the next turn. With no banners, that first message 1 fails its empty
	 * check and does not repeat.
	 */
	public void initLoop(ViewPager mViewPager, LinearLayout loop_ll) {
		handler.removeMessages(1);
		mImageListViews.clear();
		loop_sliders.clear();
		loop_ll.removeAllViews();
		selectIndex = 0;
		loopCount = entitys.size();
		for (int i = 0; i < loopCount; i++) {
			View view = View.inflate(getActivity(), R.layout.main_fragment_loop_item,
					null);
			ImageView loop_item_iv = (ImageView) view
					.findViewById(R.id.loop_item_iv);
			loop_item_iv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Uses selectIndex, not the loop index, so a tap opens the banner on the
					// visible page. An empty link or the text "null" does nothing. A link with "/"
					// opens a web view at Common.HOST plus the link, so "a/b" becomes HOST +
					// "a/b". Any other link is read as a user id, so "123" opens that user's
					// detail page.
					ImageEntity ie = entitys.get(selectIndex);
					if (ie != null) {
						String link = ie.getLink();
						if (TextUtils.isEmpty(link) || link.equals("null")) {
						} else {
							if (link.contains("/")) {
								Intent intent = new Intent(getActivity(), WebViewActivity.class);
								intent.putExtra("title", ie.getTitle());
								intent.putExtra("url", Common.HOST + link);
								startActivity(intent);
							} else {
								Intent intent = new Intent(getActivity(), CameristDetailActivtiy.class);
								intent.putExtra("userid", Integer.parseInt(link));
								startActivity(intent);
							}
						}
					}
				}
			});
			imageLoader.displayImage(Common.HOST
					+ entitys.get(i).getPicture_url(), loop_item_iv, options);
			mImageListViews.add(view);

			ImageView iv = new ImageView(getActivity());
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			iv.setLayoutParams(lp);
			if (i != 0) {
				iv.setPadding(Utils.dip2px(getActivity(), 10.0F), 0, 0, 0);
				iv.setImageResource(R.drawable.loop_unselect);
			} else {
				iv.setImageResource(R.drawable.loop_select);
			}
			loop_ll.addView(iv);
			loop_sliders.add(iv);
		}
		mViewPager.setCurrentItem(0);
		mViewPager.setAdapter(new MyImagePageAdapter());
		mViewPager.setOnPageChangeListener(new MyOnPageChangeListener());
		handler.sendEmptyMessageDelayed(1, 3000);
	}

	private class GetCase extends AsyncTask<String, String, String> {
		private String msg = "推荐案例加载";
		private boolean flag = true;
		private ArrayList<CaseEntity> rows = new ArrayList<CaseEntity>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Without a network, flag makes doInBackground return "n" at once. onPostExecute still
			// runs and re-publishes the current list, which a page-1 load has emptied here, as the
			// other lists do.
			if (!Utils.isOpenNetwork(getActivity())) {
				MyToast.show(getActivity(), "当前网络不可用", Toast.LENGTH_SHORT);
				pull_list_view.onRefreshComplete();
				msg = "当前网络不可用";
				flag = false;
			}
			if (page == 1) {
				common_progressbar.setVisibility(View.VISIBLE);
				common_progress_tv.setText("正在加载...");
				animationDrawable.start();
				caseEntitys2.clear();
			}
		}

		@Override
		protected String doInBackground(String... params) {
			if (!flag) {
				return "n";
			}
			// The request sends page and size, plus UserId only when a user is logged in.
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("page", String.valueOf(page));
			map.put("pageindex", String.valueOf(pageCount));
			if (Common.currUser != null && Common.currUser.getisLogin()) {
				map.put("UserId", String.valueOf(Common.currUser.getId()));
				LogUtil.i("iscoll");
			}
			try {
				String json = HttpTool.postHttp(
						"API/MainPage/GetCaseList", map);
				JSONObject jobject = new JSONObject(json);
				msg = jobject.getString("Msg");
				String status = jobject.getString("Status");
				// Turns the item total into a page count by rounding up. For example, 9 items with
				// pageCount 4 give 8/4+1 = 3, and 0 items give -1/4+1 = 1, because Java division
				// truncates toward zero. It runs before the status check, so a "n" reply carrying
				// PageTotal still updates pageTotal.
				int total = jobject.getInt("PageTotal");
				pageTotal = (total - 1) / pageCount + 1;
				if ("y".equals(status)) {
					JSONArray jarray = jobject.getJSONArray("Data");
					for (int i = 0; i < jarray.length(); i++) {
						rows.add(CaseEntity.getInstance(jarray
								.getJSONObject(i)));
					}
					return "y";
				} else {
					return "n";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "n";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (page == 1) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if (pull_list_view.isRefreshing()) {
				pull_list_view.onRefreshComplete();
			}
			// Both outcomes post message 0, so a failed load still ends the refresh and re-shows
			// whatever is loaded. The collected rows join caseEntitys2 here, on the main thread; a
			// first page replaces it, also the rows of a first-page load that ran alongside. A
			// failed later page steps back, so the next pull asks for it again.
			if (page == 1) {
				caseEntitys2.clear();
			}
			caseEntitys2.addAll(rows);
			if ("y".equals(result)) {
				// Only a successful load is saved locally.
				CaseEntity.saveToLocal(caseEntitys2);
				handler.sendEmptyMessage(0);
			} else if ("n".equals(result)) {
				if (page > 1)
					page--;
				handler.sendEmptyMessage(0);
			}
		}
	}

	/**
	 * Pages are the views that initLoop built. instantiateItem returns each view as its own key,
	 * which isViewFromObject compares.
	 */
	private class MyImagePageAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return mImageListViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The page's own view: a rebuilt carousel may have fewer pages than this adapter had.
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View item = null;
			// With no banners, no view is added and null is returned.
			if (entitys.size() != 0) {
				item = mImageListViews.get(position);
				container.addView(item);
			} else {
				item = null;
			}
			return item;
		}
	}

	/**
	 * Row 0 is always the carousel header, and row n shows caseEntitys[n-1], so getCount adds one.
	 * For example, 3 cases give 4 rows, and row 2 shows caseEntitys[1].
	 */
	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return caseEntitys.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The tag marks the row kind: 0 is the header and 1 is a case row. A recycled view of
			// the wrong kind is swapped out: position 0 gets the kept topView, and other positions
			// get a freshly inflated case row.
			if (convertView == null) {
				if (position == 0) {
					convertView = View.inflate(getActivity(),
							R.layout.loop_item, null);
					convertView.setTag(0);
					topView = convertView;
				} else {
					convertView = View.inflate(getActivity(),
							R.layout.main_item, null);
					convertView.setTag(1);
				}
			} else {
				int tag = Integer.valueOf(convertView.getTag().toString());
				if (position == 0 && tag == 1) {
					if (topView != null) {
						convertView = topView;
					} else {
						convertView = View.inflate(getActivity(),
								R.layout.loop_item, null);
						convertView.setTag(0);
					}

				}
				if (position != 0 && tag == 0) {
					convertView = View.inflate(getActivity(),
							R.layout.main_item, null);
					convertView.setTag(1);
				}
			}
			// The header is 16:9 at full screen width; a 1080 px screen gives 1080*9/16 = 607 px.
			// Case rows are square.
			float width = Utils.getScreenWidth(getActivity());
			if (position == 0) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						(int) width, ((int) width * 9 / 16));
				FrameLayout main_item_fl = (FrameLayout) convertView
						.findViewById(R.id.main_item_fl);
				main_item_fl.setLayoutParams(params);
				// The carousel is wired the first time a header is bound in this fragment. Later
				// binds reuse the same ViewPager, which LoadData rebuilds when banners arrive.
				if (mViewPager == null) {
					mViewPager = (ViewPager) convertView
							.findViewById(R.id.mViewPager);
					// Keeps the banner pages known at this first bind alive, so they are not
					// destroyed and re-added while swiping.
					mViewPager.setOffscreenPageLimit(entitys.size());
					// While a finger is down or moving, the list may not intercept, so horizontal
					// swipes reach the pager, and the rotation stops. On up or cancel the list may
					// intercept again, and the rotation resumes after 3000 ms if banners exist.
					// Returning false lets the ViewPager still handle the event.
					mViewPager.setOnTouchListener(new View.OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							switch (event.getAction()) {

							case MotionEvent.ACTION_DOWN:
								pull_list_view.requestDisallowInterceptTouchEvent(true);
								handler.removeMessages(1);
								break;
							case MotionEvent.ACTION_UP:
								pull_list_view.requestDisallowInterceptTouchEvent(false);
								if (!entitys.isEmpty()) {
									handler.sendEmptyMessageDelayed(1, 3000);
								}
								break;
							case MotionEvent.ACTION_CANCEL:
								pull_list_view.requestDisallowInterceptTouchEvent(false);
								if (!entitys.isEmpty()) {
									handler.sendEmptyMessageDelayed(1, 3000);
								}
								break;
							case MotionEvent.ACTION_MOVE:
								pull_list_view.requestDisallowInterceptTouchEvent(true);
								handler.removeMessages(1);
							default:
								break;
							}
							return false;
						}
					});
					LinearLayout loop_ll = (LinearLayout) convertView
							.findViewById(R.id.loop_ll);
					initLoop(mViewPager, loop_ll);
				}
			} else {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						(int) width, (int) width);
				FrameLayout main_item_fl = (FrameLayout) convertView
						.findViewById(R.id.main_item_fl);
				main_item_fl.setLayoutParams(params);
				FrameLayout click = (FrameLayout) convertView
						.findViewById(R.id.main_item_fl_click);

				// Listeners get the case index position - 1, matching the row-to-list offset.
				click.setOnClickListener(new CaseImage(position - 1));
				CircleImageView civ = (CircleImageView) convertView
						.findViewById(R.id.civ_main_item);
				UrlImageView ivbg = (UrlImageView) convertView
						.findViewById(R.id.iv_main_item_bg);
				TextView tvname = (TextView) convertView
						.findViewById(R.id.tv_main_item_name);
				TextView tvworth = (TextView) convertView
						.findViewById(R.id.tv_main_item_worth);
				TextView tvcomment = (TextView) convertView
						.findViewById(R.id.tv_main_item_comment);
				ImageView collect = (ImageView) convertView
						.findViewById(R.id.iv_main_item_collect);

				collect.setClickable(true);
				collect.setOnClickListener(new CollectClick(collect,
						position - 1));
				// An IsColl of "0" shows the empty icon; any other value shows the green one.
				if (caseEntitys.get(position - 1).getIsColl().equals("0")) {
					collect.setImageResource(R.drawable.shouchang2x);

				} else {
					collect.setImageResource(R.drawable.green_collect);

				}
				CaseEntity entity = caseEntitys.get(position - 1);
				// Points the shared listener at this row's view right before this row's load
				// starts.
				animateFirstListener.setView(ivbg);

				imageLoader.displayImage(Common.HOST
						+ entity.getImgSmall(), ivbg, options3,
						animateFirstListener);
				imageLoader.displayImage(Common.HOST
						+ entity.getFaceimg(), civ, options2);
				// A vip of "1" uses the VIP name color and "0" uses white; other values leave the
				// view's current color.
				if (entity.getVip() != null
						&& !"null".equals(entity.getVip())) {
					if ("1".equals(entity.getVip())) {
						tvname.setTextColor(getResources().getColor(
								R.color.vip_name));
					} else if ("0".equals(entity.getVip())) {
						tvname.setTextColor(getResources().getColor(
								R.color.common_whiter));
					}
				}
				tvname.setText(entity.getNick_name());
				tvworth.setText(entity.getWorth());
				// The concatenation yields a String, so the text overload of setText is used.
				tvcomment.setText(entity.getCommentSum() + "");
				civ.setOnClickListener(new CameristItemClickListener(entity
						.getUserid(), entity));
			}
			return convertView;
		}
	}

	/**
	 * Moves the selected dot image from the old page to the new one and stores the new index for
	 * message 1 and banner clicks.
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageSelected(int position) {
			if (selectIndex != position) {
				loop_sliders.get(selectIndex).setImageResource(
						R.drawable.loop_unselect);
				selectIndex = position;
				loop_sliders.get(selectIndex).setImageResource(
						R.drawable.loop_select);
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}

	/**
	 * Holds the case index and icon from bind time; only a logged-in user starts the request.
	 */
	private class CollectClick implements View.OnClickListener {
		private int position;
		private ImageView iv;

		public CollectClick(ImageView iv, int position) {
			this.position = position;
			this.iv = iv;
		}

		@Override
		public void onClick(View v) {
			if (Common.currUser == null || !Common.currUser.getisLogin()) {
				MyToast.show(getActivity(), "您还没有登录", Toast.LENGTH_SHORT);
			} else {
				new CollectTask(iv).execute(String.valueOf(position));
			}
		}
	}

	/**
	 * Toggles the collect mark on the server and then updates the icon and the case's IsColl to
	 * match the reply.
	 */
	private class CollectTask extends AsyncTask<String, String, String> {
		int position;
		String msg = "资源获取失败";
		boolean flag = true;
		ImageView iv;

		public CollectTask(ImageView iv) {
			this.iv = iv;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Offline, flag makes doInBackground return "n" at once, and onPostExecute toasts msg.
			if (!Utils.isOpenNetwork(getActivity())) {
				msg = "当前网络不可用";
				flag = false;
			}
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
		}

		@Override
		protected String doInBackground(String... params) {
			if (!flag) {
				return "n";
			}
			HashMap<String, String> map = new HashMap<String, String>();
			// Sends the case's userid as collectId with collectType "2". The index arrives as a
			// string argument and is kept in position for onPostExecute.
			map.put("userId", String.valueOf(Common.currUser.getId()));
			map.put("collectId",
					String.valueOf(caseEntitys.get(Integer.parseInt(params[0]))
							.getUserid()));
			map.put("collectType", "2");
			position = Integer.parseInt(params[0]);
			try {
				String json = HttpTool.postHttp(
						"API/BgCollect/AddCollect", map);
				JSONObject ob = new JSONObject(json);
				String status = ob.getString("Status");
				msg = ob.getString("Msg");
				if ("y".equals(status)) {
					return "y";
				} else {
					return "n";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "n";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Hides the overlay only while its animation runs.
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if ("y".equals(result)) {
				// The reply's Msg decides the new state: one fixed text marks the case collected
				// ("1", green icon), and the other marks it uncollected ("0", empty icon).
				if ("收藏成功".equals(msg)) {
					iv.setImageResource(R.drawable.green_collect);
					caseEntitys.get(position).setIsColl("1");
				} else if ("已取消收藏".equals(msg)) {
					iv.setImageResource(R.drawable.shouchang2x);
					caseEntitys.get(position).setIsColl("0");
				}
				// Sets the shared flag to 1 and calls flash on the fragment at index 1 of
				// MainActivity.fragmentsList.
				Common.isAttrModify = 1;
				SquareFragment fragment = (SquareFragment) MainActivity.fragmentsList
						.get(1);
				fragment.flash();
			} else {
				MyToast.show(getActivity(), msg, Toast.LENGTH_SHORT);
			}
		}

	}

	private class CaseImage implements View.OnClickListener {

		private int position;

		public CaseImage(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), HomePageCaseDetailActivtiy.class);
			// The detail screen receives the case through the static Common.caseEntity, set before
			// the activity starts.
			Common.caseEntity = caseEntitys.get(position);
			LogUtil.i(caseEntitys.get(position).toString());
			startActivity(intent);
		}
	}

	private class CameristItemClickListener implements View.OnClickListener {
		private int userID;
		private CaseEntity entity;

		public CameristItemClickListener(int userID, CaseEntity entity) {
			this.userID = userID;
			this.entity = entity;
		}

		@Override
		public void onClick(View arg0) {
			// Passes the user id and index 2 as extras, shares the case through Common.caseEntity,
			// and plays the slide animation.
			Intent intent = new Intent(getActivity(), CameristDetailActivtiy.class);
			intent.putExtra("index", 2);
			intent.putExtra("userid", userID);
			Common.caseEntity = entity;
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.translate_in,
					R.anim.translate_out);
		}

	}

	/**
	 * On the first load of a URI, it shows a loading GIF in the view last given to setView, then
	 * fades the result in over 800 ms and records the URI. Later loads of a recorded URI skip both
	 * steps. displayedImages is static and synchronized, so every instance shares it.
	 */
	static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		private UrlImageView uiv;

		private AnimateFirstDisplayListener() {
		}

		public void setView(UrlImageView uiv){
			this.uiv = uiv;
		}


		@Override
		public void onLoadingStarted(String imageUri, View view) {
			super.onLoadingStarted(imageUri, view);
			boolean firstDisplay = !displayedImages.contains(imageUri);
			if (firstDisplay) {
				uiv.setUrl(Common.HOST + "img/loads.gif", new ImageViewUtil.OnPushImageListener() {
					
					@Override
					public void onPushImageEnd(ImageView imageview, Bitmap bitmap) {
					}
					
					@Override
					public void onPushImageBegin() {
						
					}
				});
			}
			
		}

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 800);
					displayedImages.add(imageUri);
				}
			}
		}

	}

	/**
	 * Reloads page 1 of the cases only when Common.isAttrModify is 2, then resets it to 0; any
	 * other value leaves everything unchanged.
	 */
	public void flash() {
		if (Common.isAttrModify == 2) {
			page = 1;
			new GetCase().execute(String.valueOf(page), String.valueOf(pageCount));
			Common.isAttrModify = 0;
		}
	}
}
