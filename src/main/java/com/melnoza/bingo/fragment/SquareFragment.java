/*
 * Shows two swipeable tabs of server-fetched lists, service requests and photographers. Each tab
 * has pull-to-refresh paging, a shared category filter dialog and search results that come back
 * through onActivityResult. Loads run as AsyncTasks that collect rows off the main thread, add
 * them to per-tab staging lists in onPostExecute, then post a handler message that copies staging
 * into the lists the adapters read. Per-tab state (page, page total, category, IsLast, keyword,
 * area, prices) lives in fields that the filter, search, refresh and load code read and write,
 * branching on currIndex, which only the page-change listener sets. Rows offer follow and
 * favourite actions through further tasks, and photographer rows carry a photo gallery that opens
 * case details.
 */
package com.melnoza.bingo.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melnoza.bingo.R;
import com.melnoza.bingo.activity.CollectionDetailActivity;
import com.melnoza.bingo.activity.CommActivity;
import com.melnoza.bingo.activity.FindServiceDetailActivity;
import com.melnoza.bingo.activity.ImageToSeeActivity;
import com.melnoza.bingo.activity.MainActivity;
import com.melnoza.bingo.activity.NewCameristDetailActivtiy;
import com.melnoza.bingo.activity.SearchActivity;
import com.melnoza.bingo.adapter.GalleryAdapter;
import com.melnoza.bingo.common.Common;
import com.melnoza.bingo.entity.CollectionDetailImage;
import com.melnoza.bingo.entity.FindCameristEntity;
import com.melnoza.bingo.entity.FindServiceEntity;
import com.melnoza.bingo.entity.Image;
import com.melnoza.bingo.refresh.PullToRefreshBase;
import com.melnoza.bingo.refresh.PullToRefreshListView;
import com.melnoza.bingo.ui.CircleImageView;
import com.melnoza.bingo.ui.MyDialogDefault;
import com.melnoza.bingo.util.HttpTool;
import com.melnoza.bingo.util.LogUtil;
import com.melnoza.bingo.util.MyToast;
import com.melnoza.bingo.util.Utils;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 广场
 */
public class SquareFragment extends Fragment {
    /**
     * Photos of the case fetched by CaseDetailTask, written in its doInBackground and read in its
     * onPostExecute to build the viewer list. The photographer adapter's getView declares a local
     * of the same name, which hides this field there.
     */
    private CollectionDetailImage[] images;

    private ImageView dock_left_iv;// 左按钮
    private TextView dock_center_tv;// 中间
    private ImageView dock_right_iv;// 右按钮
    private View rootView;

    /**
     * Current 1-based page of the service list; every full reload resets it to 1, and a failed
     * later page steps it back by one.
     */
    private int findServicePage = 1;
    /**
     * Rows per page, sent as "pageindex" and used to turn the server's PageTotal into a page
     * count.
     */
    private int findServicePageCount = 10;
    /**
     * Number of service pages, recomputed from each response; e.g. PageTotal 25 at 10 per page
     * gives 3, and pull-up stops requesting once findServicePage reaches it.
     */
    private int findServicePageTotal = 1;
    /**
     * Sent as CategoryID: 0 for no category, otherwise the dialog index plus one, as checkBG sets
     * it.
     */
    private int findServiceCategoryID = 0;
    /**
     * Sent as IsLast: 1 or 0, following the tick in the filter dialog while the service tab is
     * current.
     */
    private int findServiceIsLast = 1;

    /**
     * Photographer counterparts of the service paging fields above, with the same rules.
     */
    private int findCameristPage = 1;
    private int findCameristPageCount = 10;
    private int findCameristPageTotal = 1;
    private int findCameristCategoryID = 0;
    private int findCameristIsLast = 1;

    /**
     * Set in onActivityCreated to half the screen width; it is both the slider's width and the
     * distance it moves per tab.
     */
    private int offset = 0;// 动画图片偏移量
    /**
     * 0 for the service tab, 1 for photographers; only the page-change listener changes it, while
     * search results, the dialog, checkBG and refreshes all branch on it.
     */
    private int currIndex = 0;// 当前页卡编号

    /**
     * The two tab labels, in tab order, recoloured green or white as tabs change.
     */
    private List<TextView> category_tv_lists = new ArrayList<TextView>();
    /**
     * Arrow of each tab, rotated when the filter dialog opens or closes.
     */
    private List<ImageView> category_iv_lists = new ArrayList<ImageView>();
    /**
     * Eight category labels inside the filter dialog, shared by both tabs.
     */
    private List<TextView> category_tvs = new ArrayList<TextView>();
    /**
     * Eight category icons inside the filter dialog, in the same order as the labels and shared by
     * both tabs.
     */
    private List<ImageView> category_ivs = new ArrayList<ImageView>();
    /**
     * Whether the dialog's tick is on for the service tab; restored when the dialog opens on that
     * tab and mirrored into findServiceIsLast.
     */
    private boolean findService = true;
    /**
     * Whether the dialog's tick is on for the photographer tab; restored when the dialog opens
     * there and mirrored into findCameristIsLast.
     */
    private boolean findCamerist = true;
    /**
     * Dialog index 0 to 7 of the service tab's chosen category, or -1 for none; the shared
     * dialog's highlight is redrawn from it when it opens.
     */
    private int findServiceIndex = -1;
    /**
     * Dialog index of the photographer tab's chosen category, or -1 for none.
     */
    private int findCameristIndex = -1;

    private ImageView square_date_iv;
    private RelativeLayout square_date_rl;

    private ViewPager mViewPager;

    private View square_slider;// 动画图片
    private LinearLayout square_ll_category;
    /**
     * Pager pages built in onActivityCreated: index 0 is the service list view, index 1 the
     * photographer list view; the pager adapter hands them out by position.
     */
    private ArrayList<View> fragmentsList;// Tab页面列表
    /**
     * Filter dialog shared by both tabs; dismissing it reloads the visible tab.
     */
    private MyDialogDefault dialog;
    /**
     * Service list; its refresh listener picks reload or next page from the pull direction.
     */
    private PullToRefreshListView pull_list_view_0;
    private PullToRefreshListView pull_list_view_1;
    // 找服务list

    private LinearLayout findserviceNoContent;
    // 找摄影师list
    private FindServiceAdapter findServiceAdapter;
    /**
     * Created the first time the handler publishes photographer rows, then only notified.
     */
    private FindCameristAdapter findCameristAdapter;

    /**
     * Content of the filter dialog: the tick row and eight category rows.
     */
    private View findView;

    // progressBar
    private LinearLayout common_progressbar;
    private ImageView common_progress_iv;
    private TextView common_progress_tv;
    /**
     * Frame animation taken from the loading image's background; tasks that show the loading bar
     * start it, and a finishing task that finds it running stops it and hides the bar.
     */
    private AnimationDrawable animationDrawable;

    /**
     * Service rows the adapter reads; their contents change only in the handler, which copies the
     * staging list.
     */
    private ArrayList<FindServiceEntity> findServiceEntities = new ArrayList<FindServiceEntity>();
    /**
     * Staging list of service rows, filled by onCreateView and the load tasks and published by
     * message 0.
     */
    private ArrayList<FindServiceEntity> findServiceEntities2 = new ArrayList<FindServiceEntity>();
    /**
     * Photographer rows the adapter reads; changed only by the handler's copy and by flag updates
     * from the follow and favourite tasks.
     */
    private ArrayList<FindCameristEntity> findCameristEntities = new ArrayList<FindCameristEntity>();
    /**
     * Staging list of photographer rows, published by message 1 and, through fall-through, by
     * message 0.
     */
    private ArrayList<FindCameristEntity> findCameristEntities2 = new ArrayList<FindCameristEntity>();
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions options;// 背景图片使用的
    DisplayImageOptions options2;// 人物头像使用的

    private LinearLayout findcameristNoContent;
    /**
     * Main-thread publisher of the staging lists: what 0 copies the service rows, then, having no
     * break, falls into case 1 and copies the photographer rows too; what 1 copies only
     * photographer rows. A list's first publish creates and attaches its adapter, later ones just
     * notify it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Clearing and refilling the same list object keeps the adapter bound to it,
                    // so notifyDataSetChanged sees the new rows.
                    findServiceEntities.clear();
                    findServiceEntities.addAll(findServiceEntities2);
                    if (findServiceAdapter == null) {
                        findServiceAdapter = new FindServiceAdapter();
                        pull_list_view_0.getRefreshableView()
                                .setAdapter(findServiceAdapter);
                    } else
                        findServiceAdapter.notifyDataSetChanged();
                    // 找服务刷新后也刷新摄影师列表
                case 1:
                    findCameristEntities.clear();
                    findCameristEntities.addAll(findCameristEntities2);
                    if (findCameristAdapter == null) {
                        findCameristAdapter = new FindCameristAdapter();
                        pull_list_view_1.getRefreshableView()
                                .setAdapter(findCameristAdapter);
                    } else {
                        findCameristAdapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
    };
    /**
     * Minimum and maximum price of the service search, split from "min-max"; a fresh two-slot
     * array means no price, and its null slots are skipped when the request is built.
     */
    private String[] prices = new String[2];
    /**
     * Search keyword for the service tab; later pages are fetched with it, as page 1 was.
     */
    private String conditions;
    /**
     * Keyword of the photographer search, reused for its later pages and cleared by each full
     * reload.
     */
    private String Cameristconditions;
    /**
     * Area of the service search, sent as Region and reused for later pages.
     */
    private String area;
    /**
     * Area of the photographer search, sent as Region and reused for later pages.
     */
    private String Cameristarea;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Cached rows are staged before any network load, so the lists can show them first; the
        // handler fills the adapters, because the list views are only looked up in
        // onActivityCreated.
        rootView = inflater.inflate(R.layout.square_fragment, container, false);
        if (FindServiceEntity.toRead() != null) {
            findServiceEntities2.addAll(FindServiceEntity.toRead());
            // 有数据就发送
            handler.sendEmptyMessage(0);
        }
        // Message 0 above already republishes the photographer staging list through fall-through,
        // so when both caches exist these rows are published twice.
        if (FindCameristEntity.toRead() != null) {
            findCameristEntities2.addAll(FindCameristEntity.toRead());
            handler.sendEmptyMessage(1);
        }
        return rootView;
    }

    /**
     * Handles the search screen started with request code 200: result code 500 carries conditions,
     * area, type and, for services, price, and is applied to whichever tab is current.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 500) {
            if (currIndex == 0) {
                conditions = data.getStringExtra("conditions");
                // A missing service type defaults to 0; any type other than -1 becomes the
                // category ID.
                int type = data.getIntExtra("type", 0);
                area = data.getStringExtra("area");
                String price = data.getStringExtra("price");
                if (type != -1)
                    findServiceCategoryID = type;
                // checkBG also rewrites the current tab's category ID, so the last call decides
                // it: unselecting the old index sets 0 and selecting type - 1 sets type again.
                // E.g. type 3 highlights dialog index 2 and leaves findServiceCategoryID at 3.
                if(findServiceIndex != -1) {
                    if (type >= 0) {
                        checkBG(findServiceIndex, false);
                        checkBG(type - 1, true);
                        findServiceIndex = type - 1;
                    }
                }else  {
                    if (type != -1) {
                        checkBG(type - 1, true);
                        findServiceIndex = type - 1;
                    }
                }
                // Search results always start again from page 1.
                findServicePage = 1;
                // Price arrives as "min-max"; e.g. "100-500" becomes MinMoney 100 and MaxMoney
                // 500, while an empty value or "[]" sends no price.
                if (!TextUtils.isEmpty(price) && !"[]".equals(price)) {
                    prices = price.split("-");
                    new LoadServiceList().execute(conditions, area, prices[0],
                            prices[1]);
                } else {
                    prices = new String[2];
                    new LoadServiceList().execute(conditions, area, null, null);
                }
            } else if (currIndex == 1) {
                Cameristconditions = data.getStringExtra("conditions");
                Cameristarea = data.getStringExtra("area");
                // Here a missing type defaults to -1, which leaves the photographer category
                // untouched.
                int type = data.getIntExtra("type", -1);
                if (type != -1)
                    findCameristCategoryID = type;
                if(findCameristIndex != -1) {
                    if (type >= 0) {
                        checkBG(findCameristIndex, false);
                        checkBG(type - 1, true);
                        findCameristIndex = type - 1;
                    }
                }else  {
                    if (type != -1) {
                        checkBG(type - 1, true);
                        findCameristIndex = type - 1;
                    }
                }
                findCameristPage = 1;
                // Only keyword and area are passed; the photographer request has no price fields.
                new LoadCameristList().execute(Cameristconditions,
                        Cameristarea);
            }
        }
    }

    /**
     * Wires the screen once the view exists: title bar, tabs and slider, both pull lists, the
     * filter dialog, row clicks, scroll hiding of the category bar, image options and the first
     * load of both lists.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        dock_left_iv = (ImageView) rootView.findViewById(R.id.dock_left_iv);
        dock_center_tv = (TextView) rootView.findViewById(R.id.dock_center_tv);
        dock_right_iv = (ImageView) rootView.findViewById(R.id.dock_right_iv);
        // 初始化顶部图标
        dock_left_iv.setVisibility(View.VISIBLE);
        // Casts the host to MainActivity, so the fragment must be hosted by it for the back button
        // to work.
        dock_left_iv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).back(0);
            }
        });

        dock_center_tv.setText("广场");
        dock_right_iv.setVisibility(View.VISIBLE);
        dock_right_iv.setImageResource(R.drawable.whiter_search);
        // Opens search for the current tab, passing its index; the reply comes back through
        // onActivityResult.
        dock_right_iv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                intent.putExtra("index", currIndex);
                startActivityForResult(intent, 200);
                getActivity().overridePendingTransition(R.anim.translate_in,
                        R.anim.translate_out);
            }
        });

        // Labels and arrows are added in tab order so index 0 is service and 1 photographer,
        // matching currIndex.
        category_tv_lists.add((TextView) rootView
                .findViewById(R.id.square_tv_category_1));
        category_tv_lists.add((TextView) rootView
                .findViewById(R.id.square_tv_category_2));
        category_iv_lists.add((ImageView) rootView
                .findViewById(R.id.square_iv_category_1));
        category_iv_lists.add((ImageView) rootView
                .findViewById(R.id.square_iv_category_2));

        common_progressbar = (LinearLayout) rootView
                .findViewById(R.id.common_progressbar);
        common_progress_iv = (ImageView) rootView
                .findViewById(R.id.common_progress_iv);
        common_progress_tv = (TextView) rootView
                .findViewById(R.id.common_progress_tv);
        // 通过ImageView控件获取其背景图片转化为AnimationDrawable（帧动画）
        common_progress_iv.setBackgroundResource(R.anim.loading_image);
        // The animation resource is first set as the background, so getBackground returns the
        // AnimationDrawable that the tasks start and stop.
        animationDrawable = (AnimationDrawable) common_progress_iv
                .getBackground();

        square_slider = rootView.findViewById(R.id.square_slider);
        // E.g. a 1080-pixel-wide screen gives offset 540: the slider is 540 pixels wide and 3 dp
        // high.
        offset = (int) (Utils.getScreenWidth(getActivity()) / 2.0f);
        square_slider.setLayoutParams(new LinearLayout.LayoutParams(offset,
                Utils.dip2px(getActivity(), 3.0f)));
        LinearLayout square_ll_category_1 = (LinearLayout) rootView
                .findViewById(R.id.square_ll_category_1);
        // A tap switches to that tab, or opens the filter when the tab is already current (see
        // MyClickListener).
        square_ll_category_1.setOnClickListener(new MyClickListener(0));
        LinearLayout square_ll_category_2 = (LinearLayout) rootView
                .findViewById(R.id.square_ll_category_2);
        square_ll_category_2.setOnClickListener(new MyClickListener(1));

        mViewPager = (ViewPager) rootView.findViewById(R.id.mViewPager);
        // Both page views are inflated once and kept here; the pager only adds and removes them.
        fragmentsList = new ArrayList<View>();
        // 找服务
        View findSericeView = View.inflate(getActivity(),
                R.layout.find_service_fragment, null);
        pull_list_view_0 = (PullToRefreshListView) findSericeView
                .findViewById(R.id.pull_list_view_0);
        findserviceNoContent = (LinearLayout) findSericeView
                .findViewById(R.id.iv_nocontent);
        fragmentsList.add(findSericeView);

        // 找摄影师
        View findCameristView = View.inflate(getActivity(),
                R.layout.find_camerist_fragment, null);
        pull_list_view_1 = (PullToRefreshListView) findCameristView
                .findViewById(R.id.pull_list_view_1);
        findcameristNoContent = (LinearLayout) findCameristView
                .findViewById(R.id.iv_nocontent);
        fragmentsList.add(findCameristView);

        pull_list_view_0.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Pull-down reloads page 1 with no arguments, so keyword, area and price are not
                // sent, and are dropped for the later pages too. Category and IsLast still are,
                // because they are fields.
                if (pull_list_view_0.hasPullFromTop()) {
                    findServicePage = 1;
                    conditions = area = null;
                    prices = new String[2];
                    new LoadServiceList().execute();
                } else {
                    // Uses the page total from the last response; e.g. at page 3 of 3 the pull
                    // shows the last-page toast and ends the refresh without a request.
                    if (findServicePage + 1 <= findServicePageTotal) {
                        // Later pages are fetched with the keyword, area and prices of page 1.
                        findServicePage += 1;
                        new LoadServiceList().execute(conditions, area,
                                prices[0], prices[1]);
                    } else {
                        MyToast.show(getActivity(), "已经是最后一页", Toast.LENGTH_SHORT);
                        pull_list_view_0.onRefreshComplete();
                    }
                }
            }

        });

        pull_list_view_1.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Pull-down reloads page 1 without keyword and area, and drops them for the later
                // pages too.
                if (pull_list_view_1.hasPullFromTop()) {
                    findCameristPage = 1;
                    Cameristconditions = Cameristarea = null;
                    new LoadCameristList().execute();
                } else {
                    // 准备加载数据
                    if (findCameristPage + 1 <= findCameristPageTotal) {
                        findCameristPage += 1;
                        new LoadCameristList().execute(Cameristconditions,
                                Cameristarea);
                    } else {
                        MyToast.show(getActivity(), "已经是最后一页", Toast.LENGTH_SHORT);
                        pull_list_view_1.onRefreshComplete();
                    }
                }
            }
        });
        mViewPager.setCurrentItem(0);
        mViewPager.setAdapter(new MyImagePageAdapter());
        // 光标移动改变事件
        mViewPager.setOnPageChangeListener(new MyOnPageChangeListener());

        square_ll_category = (LinearLayout) rootView
                .findViewById(R.id.square_ll_category);
        // 分类筛选弹窗
        findView = View.inflate(getActivity(), R.layout.find_service_dialog,
                null);
        dialog = new MyDialogDefault(getActivity());
        dialog.setRootView(findView);
        dialog.setOnDismissListener(new MyDialogDefault.OnDismissListener() {

            @Override
            public void onDismiss() {
                // The pivot is moved to the arrow's centre so it spins in place; the spin ends at
                // -180, then MyAnimatorListener resets rotation to 0 and shows the down arrow.
                ViewHelper
                        .setPivotX(
                                category_iv_lists.get(currIndex),
                                category_iv_lists.get(currIndex).getWidth() / 2.0f);
                ViewHelper
                        .setPivotY(
                                category_iv_lists.get(currIndex),
                                category_iv_lists.get(currIndex).getHeight() / 2.0f);
                ObjectAnimator anim2 = ObjectAnimator.ofFloat(
                        category_iv_lists.get(currIndex), "rotation", 0.0f,
                        -180.0f, -180.0f);
                anim2.setDuration(300).start();
                anim2.addListener(new MyAnimatorListener(category_iv_lists
                        .get(currIndex), false));
                // Only the visible tab reloads; the other tab keeps its list until it is filtered
                // or refreshed. The reload drops the search, for the later pages too.
                if (currIndex == 0) {
                    findServicePage = 1;
                    conditions = area = null;
                    prices = new String[2];
                    new LoadServiceList().execute();
                } else if (currIndex == 1) {
                    findCameristPage = 1;
                    Cameristconditions = Cameristarea = null;
                    new LoadCameristList().execute();
                }
            }
        });
        square_date_rl = (RelativeLayout) findView
                .findViewById(R.id.square_date_rl);
        square_date_iv = (ImageView) findView
                .findViewById(R.id.square_date_iv);
        square_date_rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tick flips IsLast for the current tab only; the new value is sent by the
                // reload that dismissing the dialog starts.
                if (square_date_iv.getVisibility() == View.VISIBLE)
                    square_date_iv.setVisibility(View.GONE);
                else
                    square_date_iv.setVisibility(View.VISIBLE);
                if (currIndex == 0) {
                    findService = (square_date_iv.getVisibility() == View.VISIBLE);
                    if (findService) {
                        findServiceIsLast = 1;
                    } else {
                        findServiceIsLast = 0;
                    }
                } else if (currIndex == 1) {
                    findCamerist = (square_date_iv.getVisibility() == View.VISIBLE);
                    if (findCamerist) {
                        findCameristIsLast = 1;
                    } else {
                        findCameristIsLast = 0;
                    }
                }
            }
        });
        // Icons and labels are listed in dialog order, so list index i is category row i + 1 and
        // category ID i + 1.
        category_ivs
                .add((ImageView) findView.findViewById(R.id.category_iv_1));
        category_ivs
                .add((ImageView) findView.findViewById(R.id.category_iv_2));
        category_ivs
                .add((ImageView) findView.findViewById(R.id.category_iv_3));
        category_ivs
                .add((ImageView) findView.findViewById(R.id.category_iv_4));
        category_ivs
                .add((ImageView) findView.findViewById(R.id.category_iv_5));
        category_ivs
                .add((ImageView) findView.findViewById(R.id.category_iv_6));
        category_ivs
                .add((ImageView) findView.findViewById(R.id.category_iv_7));
        category_ivs
                .add((ImageView) findView.findViewById(R.id.category_iv_8));
        category_tvs.add((TextView) findView.findViewById(R.id.category_tv_1));
        category_tvs.add((TextView) findView.findViewById(R.id.category_tv_2));
        category_tvs.add((TextView) findView.findViewById(R.id.category_tv_3));
        category_tvs.add((TextView) findView.findViewById(R.id.category_tv_4));
        category_tvs.add((TextView) findView.findViewById(R.id.category_tv_5));
        category_tvs.add((TextView) findView.findViewById(R.id.category_tv_6));
        category_tvs.add((TextView) findView.findViewById(R.id.category_tv_7));
        category_tvs.add((TextView) findView.findViewById(R.id.category_tv_8));
        // Row N of the dialog passes index N - 1 to its listener, matching the list indexes above.
        findView.findViewById(R.id.category_ll_1).setOnClickListener(
                new MyCategoryClickListener(0));
        findView.findViewById(R.id.category_ll_2).setOnClickListener(
                new MyCategoryClickListener(1));
        findView.findViewById(R.id.category_ll_3).setOnClickListener(
                new MyCategoryClickListener(2));
        findView.findViewById(R.id.category_ll_4).setOnClickListener(
                new MyCategoryClickListener(3));
        findView.findViewById(R.id.category_ll_5).setOnClickListener(
                new MyCategoryClickListener(4));
        findView.findViewById(R.id.category_ll_6).setOnClickListener(
                new MyCategoryClickListener(5));
        findView.findViewById(R.id.category_ll_7).setOnClickListener(
                new MyCategoryClickListener(6));
        findView.findViewById(R.id.category_ll_8).setOnClickListener(
                new MyCategoryClickListener(7));
        // Opens the service detail with the ID of findServiceEntities at the clicked position.
        pull_list_view_0.getRefreshableView().setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        Intent intent = new Intent(getActivity(),
                                FindServiceDetailActivity.class);
                        intent.putExtra("TID", findServiceEntities.get(
                                position).getID());
                        startActivity(intent);
                        getActivity().overridePendingTransition(
                                R.anim.translate_in, R.anim.translate_out);
                    }
                });
        pull_list_view_0.getRefreshableView().setOnScrollListener(
                new AbsListView.OnScrollListener() {

                    @Override
                    public void onScrollStateChanged(AbsListView arg0, int arg1) {
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem,
                                         int visibleItemCount, int totalItemCount) {
                        // The shared category bar hides once the first row scrolls away and
                        // returns when the list is back at its top.
                        if (firstVisibleItem > 0) {
                            if (square_ll_category.getVisibility() == View.VISIBLE)
                                square_ll_category.setVisibility(View.GONE);
                        } else if (firstVisibleItem == 0) {
                            if (square_ll_category.getVisibility() == View.GONE)
                                square_ll_category.setVisibility(View.VISIBLE);
                        }
                    }
                });
        // Same hiding rule for the photographer list, acting on the same category bar.
        pull_list_view_1.getRefreshableView().setOnScrollListener(
                new AbsListView.OnScrollListener() {

                    @Override
                    public void onScrollStateChanged(AbsListView arg0, int arg1) {
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem,
                                         int visibleItemCount, int totalItemCount) {
                        if (firstVisibleItem > 0) {
                            if (square_ll_category.getVisibility() == View.VISIBLE)
                                square_ll_category.setVisibility(View.GONE);
                        } else if (firstVisibleItem == 0) {
                            if (square_ll_category.getVisibility() == View.GONE)
                                square_ll_category.setVisibility(View.VISIBLE);
                        }
                    }
                });
        // Both option sets show a placeholder while loading, for empty URIs and on failure, cache
        // on disc only and decode as ALPHA_8 with subsampling; the adapters pass options2 for
        // faces.
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.default_image_background)
                .showImageForEmptyUri(R.drawable.default_image_background)
                .showImageOnFail(R.drawable.default_image_background)
                .cacheInMemory(false).cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.ALPHA_8)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
        options2 = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.default_face_background)
                .showImageForEmptyUri(R.drawable.default_face_background)
                .showImageOnFail(R.drawable.default_face_background)
                .cacheInMemory(false).cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.ALPHA_8)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
        // Offline at start, only a toast is shown; the lists keep any cached rows from
        // onCreateView until a pull or filter loads again.
        if (!Utils.isOpenNetwork(getActivity())) {
            MyToast.show(getActivity(), "当前网络不可用", Toast.LENGTH_SHORT);
        } else {
            new LoadServiceList().execute();
            new LoadCameristList().execute();
        }
    }

    /**
     * Reloads the photographer list only when Common.isAttrModify is 1, then resets the flag so
     * repeated calls do nothing. The reload drops the search, for the later pages too.
     */
    public void flash() {
        if (Common.isAttrModify == 1) {
            findCameristPage = 1;
            Cameristconditions = Cameristarea = null;
            new LoadCameristList().execute();
            // The flag is cleared after the load starts, so calls made while it is 0 do nothing.
            Common.isAttrModify = 0;
        }
    }

    /**
     * Unconditionally reloads the service list from page 1 with no keyword, area or price, for
     * the later pages too.
     */
    public void flashService() {
        findServicePage = 1;
        conditions = area = null;
        prices = new String[2];
        new LoadServiceList().execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Republishes the visible tab's staging list; message 0 falls through, so on the service
        // tab both lists are republished.
        if(currIndex == 0)
            handler.sendEmptyMessage(0);
        else if (currIndex == 1)
            handler.sendEmptyMessage(1);
    }

    // 找服务获取列表 广场找服务
    private class LoadServiceList extends AsyncTask<String, String, String> {
        String msg = "列表获取失败";
        /**
         * Cleared in onPreExecute when offline; doInBackground then returns "n" without a request
         * and onPostExecute treats it as a failed load.
         */
        boolean flag = true;
        /**
         * Rows of this response only, built on the worker thread and handed to the staging list in
         * onPostExecute on the main thread.
         */
        private ArrayList<FindServiceEntity> rows = new ArrayList<FindServiceEntity>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Offline ends the pull at once; the task still runs through onPostExecute as a
            // failure.
            if (!Utils.isOpenNetwork(getActivity())) {
                msg = "当前网络不可用";
                flag = false;
                pull_list_view_0.onRefreshComplete();
            }
            // Only a first page shows the loading bar and empties the staging list; later pages
            // load without the bar and append.
            if (findServicePage == 1) {
                common_progressbar.setVisibility(View.VISIBLE);
                common_progress_tv.setText("正在加载...");
                // 进度条开始转动
                animationDrawable.start();
                findServiceEntities2.clear();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            String result;
            if (!flag)
                return "n";
            HashMap<String, String> map = new HashMap<String, String>();
            // Page, page size, category and IsLast are read from the fields when the request is
            // built, so changes made before this point are sent.
            map.put("page", findServicePage + "");
            map.put("pageindex", findServicePageCount + "");
            map.put("CategoryID", findServiceCategoryID + "");
            map.put("IsLast", findServiceIsLast + "");
            // Calls with no arguments send none of the search fields; calls with arguments pass
            // four values, keyword, area, min and max, each skipped when empty, and the area also
            // when it is "[]".
            if (params.length != 0) {
                if (!TextUtils.isEmpty(params[0])) {
                    map.put("key", params[0]);
                }
                if (!TextUtils.isEmpty(params[1]) && !"[]".equals(params[1]))
                    map.put("Region", params[1]);
                if (!TextUtils.isEmpty(params[2]))
                    map.put("MinMoney", params[2]);
                if (!TextUtils.isEmpty(params[3]))
                    map.put("MaxMoney", params[3]);
            }
            // The user ID is added only for a current user that is logged in.
            if (Common.currUser != null && Common.currUser.getisLogin())
                map.put("UserId", Common.currUser.getId() + "");
            try {
                String json = HttpTool.postHttp(
                        "API/Task/GetTaskList", map);
                // Msg, Status and PageTotal are read before Status is checked, so a response
                // lacking any of them, or not parseable, lands in the catch and returns "n".
                JSONObject ob = new JSONObject(json);
                msg = ob.getString("Msg");
                String status = ob.getString("Status");
                int total = ob.getInt("PageTotal");
                // Ceiling division of the row total: 25 rows at 10 per page give 24 / 10 + 1 = 3,
                // 10 give 1, and 0 give -1 / 10 + 1 = 1, since Java division truncates toward
                // zero.
                findServicePageTotal = (total - 1) / findServicePageCount + 1;
                if ("y".equals(status)) {
                    result = "y";
                    JSONArray array = ob.getJSONArray("Data");
                    // Entries are collected here and appended to the staging list on the main
                    // thread, so later pages extend the list that was cleared at page 1.
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject o = array.getJSONObject(i);
                        FindServiceEntity entity = FindServiceEntity
                                .getInstance(o);
                        rows.add(entity);
                    }
                } else {
                    result = "n";
                }
            } catch (Exception e) {
                result = "n";
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // 进度条结束转动
            if (animationDrawable.isRunning()) {
                animationDrawable.stop();
                common_progressbar.setVisibility(View.GONE);
            }
            if (pull_list_view_0.isRefreshing())
                pull_list_view_0.onRefreshComplete();
            // Posted on both success and failure, so the displayed list always matches the staging
            // list afterwards.
            // A first page replaces the rows, also those of a first-page load that ran alongside.
            if (findServicePage == 1)
                findServiceEntities2.clear();
            // rows is empty after a failure, so a failed first page publishes an empty list; e.g.
            // offline at page 1 the list empties and the no-content view below is shown.
            findServiceEntities2.addAll(rows);
            handler.sendEmptyMessage(0);
            // Only a successful load is cached, as the whole staging list, which onCreateView
            // reads back next time.
            if ("y".equals(result)) {
                FindServiceEntity.saveToLocal(findServiceEntities2);
                findserviceNoContent.setVisibility(View.GONE);
            } else if ("n".equals(result)) {
                // A failed later page steps back, so the next pull asks for it again, and leaves
                // the rows shown.
                if (findServicePage > 1)
                    findServicePage--;
                else
                    findserviceNoContent.setVisibility(View.VISIBLE);
            }
        }
    }

    // 广场找摄影师获取列表
    private class LoadCameristList extends AsyncTask<String, String, String> {
        String msg = "摄影师列表获取失败";
        /**
         * Cleared when offline, so doInBackground returns "n" without a request.
         */
        boolean flag = true;
        /**
         * Rows of this response, built on the worker thread and appended to the staging list in
         * onPostExecute.
         */
        private ArrayList<FindCameristEntity> rows = new ArrayList<FindCameristEntity>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Offline ends the photographer pull at once; the task still finishes through
            // onPostExecute as a failure.
            if (!Utils.isOpenNetwork(getActivity())) {
                msg = "当前网络不可用";
                flag = false;
                pull_list_view_1.onRefreshComplete();
            }
            // As for services, only the first page shows the loading bar and empties the staging
            // list.
            if (findCameristPage == 1) {
                // 进度条
                common_progressbar.setVisibility(View.VISIBLE);
                common_progress_tv.setText("正在加载...");
                // 进度条开始转动
                animationDrawable.start();
                findCameristEntities2.clear();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            String result;
            if (!flag)
                return "n";
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("page", findCameristPage + "");
            map.put("pageindex", findCameristPageCount + "");
            map.put("CategoryID", findCameristCategoryID + "");
            map.put("IsLast", findCameristIsLast + "");
            // Calls with arguments pass two values, keyword and area; empty ones, and an area of
            // "[]", are not sent.
            if (params.length != 0) {
                if (!TextUtils.isEmpty(params[0])) {
                    map.put("key", params[0]);
                }
                if (!TextUtils.isEmpty(params[1]) && !"[]".equals(params[1]))
                    map.put("Region", params[1]);
            }
            if (Common.currUser != null && Common.currUser.getisLogin())
                map.put("UserId", Common.currUser.getId() + "");

            try {
                String json = HttpTool
                        .postHttp(
                                "API/Square/GetPhotographerList", map);
                JSONObject ob = new JSONObject(json);
                msg = ob.getString("Msg");
                String status = ob.getString("Status");
                int total = ob.getInt("PageTotal");
                // Same ceiling division as the service list; e.g. PageTotal 31 at 10 per page
                // gives 4 pages.
                findCameristPageTotal = (total - 1) / findCameristPageCount + 1;
                if ("y".equals(status)) {
                    result = "y";
                    JSONArray array = ob.getJSONArray("Data");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        FindCameristEntity entity = FindCameristEntity
                                .getInstance(obj);
                        rows.add(entity);
                    }
                } else {
                    result = "n";
                }
            } catch (Exception e1) {
                result = "n";
                e1.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // 进度条结束转动
            if (animationDrawable.isRunning()) {
                animationDrawable.stop();
                common_progressbar.setVisibility(View.GONE);
            }
            if (pull_list_view_1.isRefreshing())
                pull_list_view_1.onRefreshComplete();
            // Always republishes, after the collected rows join the staging list on the main
            // thread, a first page replacing it as for the service list; on success it also
            // caches the results and hides the empty view.
            if (findCameristPage == 1)
                findCameristEntities2.clear();
            findCameristEntities2.addAll(rows);
            handler.sendEmptyMessage(1);
            if ("y".equals(result)) {
                // A successful load caches the whole photographer staging list.
                FindCameristEntity.saveToLocal(findCameristEntities2);
                findcameristNoContent.setVisibility(View.GONE);
            } else if ("n".equals(result)) {
                // A failed later page steps back, as for the service list.
                if (findCameristPage > 1)
                    findCameristPage--;
                else
                    findcameristNoContent.setVisibility(View.VISIBLE);
            }
        }
    }

    // 广场找服务适配器
    private class FindServiceAdapter extends BaseAdapter {

        /**
         * Count and items come from the displayed list, so the adapter sees new rows only after
         * the handler copies staging and notifies it.
         */
        @Override
        public int getCount() {
            return findServiceEntities.size();
        }

        @Override
        public Object getItem(int position) {
            return findServiceEntities.get(position);
        }

        /**
         * Item IDs are plain positions.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled through a ViewHolder stored as the view's tag; every field is rebound
         * on each call, since a recycled view still shows its previous row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {

                holder = new ViewHolder();
                convertView = View.inflate(getActivity(),
                        R.layout.find_service_item, null);
                holder.title = (TextView) convertView
                        .findViewById(R.id.tv_find_service_title);
                holder.city = (TextView) convertView
                        .findViewById(R.id.tv_find_service_city);
                holder.money = (TextView) convertView
                        .findViewById(R.id.tv_find_service_money);
                holder.time = (TextView) convertView
                        .findViewById(R.id.tv_find_service_time);
                holder.summary = (TextView) convertView
                        .findViewById(R.id.tv_find_service_summary);
                holder.civ = (CircleImageView) convertView
                        .findViewById(R.id.civ_find_service_item_face);
                holder.collect = (ImageView) convertView
                        .findViewById(R.id.iv_find_service_item_collect);
                convertView.setTag(holder);
            }
            FindServiceEntity entity = findServiceEntities
                    .get(position);
            holder = (ViewHolder) convertView.getTag();
            holder.title.setText(entity.getTitle());
            holder.city.setText(entity.getCity());
            holder.money.setText("￥" + entity.getMoney());
            // Remaining time runs from now to the row's end date and changes only when the row is
            // rebound.
            holder.time.setText("剩余时间：" + Utils.getSurplusTime(new Date(), entity.getEndDate()));
            holder.summary.setText(entity.getSummary());
            // The face URL is Common.HOST joined with the row's face path; options2 gives the face
            // placeholder.
            imageLoader.displayImage(
                    Common.HOST
                            + findServiceEntities.get(position)
                            .getFaceimg(),
                    holder.civ, options2);
            holder.collect.setClickable(true);
            // A new listener per bind captures this position and collect type 3, which makes
            // CollectTask use the service list.
            holder.collect.setOnClickListener(new CollectClick(
                    holder.collect, position, 3));
            // Only "0" and "1" set the icon; any other IsColl value leaves the recycled view's
            // icon.
            if ("0".equals(entity.getIsColl())) {
                holder.collect.setImageResource(R.drawable.shouchang2x);
            } else if ("1".equals(entity.getIsColl())) {
                holder.collect.setImageResource(R.drawable.green_collect);
            }
            return convertView;
        }
    }

    /**
     * Views of one service row, looked up once when the row is inflated and reused through the
     * view's tag.
     */
    private class ViewHolder {
        TextView title;// 标题
        TextView city;// 地区
        TextView money;// 酬劳
        TextView time;// 时间
        TextView summary;// 简介
        CircleImageView civ;
        ImageView collect;
    }

    // 找摄影师适配器
    private class FindCameristAdapter extends BaseAdapter {

        /**
         * Count and items come from the displayed photographer list.
         */
        @Override
        public int getCount() {
            return findCameristEntities.size();
        }

        @Override
        public Object getItem(int position) {
            return findCameristEntities.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Looks up every view of the row on each call, with no holder, and binds fresh listeners
         * for this position each time.
         */
        @SuppressLint("ResourceAsColor")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(getActivity(),
                        R.layout.find_camerist_item, null);
            }
            LinearLayout find_camerist_item = (LinearLayout) convertView
                    .findViewById(R.id.find_camerist_item);
            find_camerist_item
                    .setOnClickListener(new CameristItemClickListener(position));

            FrameLayout main_item_fl = (FrameLayout) convertView
                    .findViewById(R.id.main_item_fl);

            // The photo frame is made square, as wide and as high as the screen.
            float width = Utils.getScreenWidth(getActivity());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    (int) width, (int) width);
            main_item_fl.setLayoutParams(params);
            FindCameristEntity entity = findCameristEntities
                    .get(position);
            // This local array hides the images field used by CaseDetailTask.
            Image[] images = entity.getPhotoImage();

            ImageView vip_iv = (ImageView) convertView
                    .findViewById(R.id.iv_find_camerist_item_vip);
            CircleImageView civ = (CircleImageView) convertView
                    .findViewById(R.id.civ_find_camerist_item);
            TextView name = (TextView) convertView
                    .findViewById(R.id.tv_find_camerist_item_name);
            TextView company = (TextView) convertView
                    .findViewById(R.id.tv_find_camerist_item_company);
            TextView city = (TextView) convertView
                    .findViewById(R.id.tv_find_camerist_item_city);
            TextView typename = (TextView) convertView
                    .findViewById(R.id.tv_find_camerist_item_typename);
            TextView vip = (TextView) convertView
                    .findViewById(R.id.tv_find_camerist_item_vip);
            TextView comCount = (TextView) convertView
                    .findViewById(R.id.tv_find_camerist_item_comCount);
            TextView attCount = (TextView) convertView
                    .findViewById(R.id.tv_find_camerist_item_attCount);
            ImageView guanzhu_iv = (ImageView) convertView
                    .findViewById(R.id.iv_find_camerist_guanzhu);
            ImageView shouchang_iv = (ImageView) convertView
                    .findViewById(R.id.iv_find_camerist_shouchang);
            LinearLayout comments = (LinearLayout) convertView
                    .findViewById(R.id.ll_find_camerist_item_comments);

            LinearLayout attention = (LinearLayout) convertView
                    .findViewById(R.id.ll_find_camerist_item_attention);
            LinearLayout collection = (LinearLayout) convertView
                    .findViewById(R.id.ll_find_camerist_item_collection);
            // Follow and favourite listeners capture this position; favourites use collect type 2,
            // which CollectTask maps to the photographer list.
            attention.setOnClickListener(new AttentionClick(position,
                    guanzhu_iv));
            collection.setOnClickListener(new CollectClick(shouchang_iv,
                    position, 2));
            imageLoader.displayImage(
                    Common.HOST
                            + entity.getFaceimg(),
                    civ, options2);

            name.setText(entity.getUser_name());
            company.setText(entity.getCompanyName());
            city.setText(entity.getAddress());
            typename.setText(entity.getType_name());
            // The raw VIP value is shown as text and also picks the badge: "1" shows it with the
            // VIP name colour, "0" hides it with black.
            vip.setText(entity.getVip());
            attCount.setText(entity.getAttCount());

            name.setTextColor(R.color.black);
            vip_iv.setVisibility(View.INVISIBLE);
            if ("0".equals(entity.getVip())) {
                vip_iv.setVisibility(View.INVISIBLE);
                name.setTextColor(getResources().getColor(R.color.black));
            } else if ("1".equals(entity.getVip())) {
                vip_iv.setVisibility(View.VISIBLE);
                name.setTextColor(getResources().getColor(R.color.vip_name));
            }
            // As for service rows, only "0" and "1" change the favourite and follow icons.
            if ("0".equals(entity.getIsColl())) {
                shouchang_iv.setImageResource(R.drawable.sweishouchang2x);
            } else if ("1".equals(entity.getIsColl())) {
                shouchang_iv.setImageResource(R.drawable.sshouchang2x_01_01);
            }
            if ("0".equals(entity.getIsAttr())) {
                guanzhu_iv.setImageResource(R.drawable.weiguanzhu2x);
            } else if ("1".equals(entity.getIsAttr())) {
                guanzhu_iv.setImageResource(R.drawable.sguanzhu2x);
            }
            // The first photo's comment count is shown at first; a null or empty photo array
            // throws here and is caught, leaving the text as it was.
            try {
                comCount.setText(entity.getPhotoImage()[0].getCommentSum());
            } catch (Exception e3) {
                e3.printStackTrace();
            }
            // Rows without a photo array hide the whole photo frame; otherwise the gallery is
            // filled from each photo's small image.
            if (images == null) {
                main_item_fl.setVisibility(View.GONE);
            } else {
                main_item_fl.setVisibility(View.VISIBLE);
                // Holds one small-image path per photo, in photo order, so gallery positions match
                // photo indexes.
                String[] imagesurl = new String[images.length];
                for (int i = 0; i < images.length; i++) {
                    imagesurl[i] = images[i].getImgSmall();
                    Gallery galleryFlow = (Gallery) convertView
                            .findViewById(R.id.mGallery);
                    GalleryAdapter adapter = new GalleryAdapter(getActivity(),
                            imagesurl);
                    // Item clicks open the case of the tapped photo in this row; selections show
                    // that photo's comment count and point the comments row at it.
                    galleryFlow.setOnItemClickListener(new GalleryItemClick(
                            position));
                    galleryFlow.setOnItemSelectedListener(new CurrentImg(
                            entity, comCount, comments));
                    galleryFlow.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }
            }
            return convertView;
        }

    }

    // 摄影师的人物项点击
    private class CameristItemClickListener implements View.OnClickListener {

        private int position;

        public CameristItemClickListener(int position) {
            this.position = position;
        }

        /**
         * Opens the photographer detail with index 2 and the user ID; the entity itself is handed
         * over through Common.findCameristEntity, set before the activity starts.
         */
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(),
                    NewCameristDetailActivtiy.class);
            intent.putExtra("index", 2);
            intent.putExtra("userid", findCameristEntities.get(position)
                    .getId());
            Common.findCameristEntity = findCameristEntities.get(position);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.translate_in,
                    R.anim.translate_out);
        }
    }

    private class GalleryItemClick implements AdapterView.OnItemClickListener {

        /**
         * Row position in findCameristEntities; onItemClick's own position parameter is the
         * photo's index within that row's gallery.
         */
        private int position;

        public GalleryItemClick(int position) {
            super();
            this.position = position;
        }

        /**
         * Passes the case ID of that photo as text to CaseDetailTask, which loads the case and
         * opens the image viewer.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // 查案例详情
            new CaseDetailTask()
                    .execute(findCameristEntities.get(this.position)
                            .getPhotoImage()[position].getCaseId()
                            + "");

        }

    }

    /**
     * Keeps the comment count and the comments row in step with the gallery's selected photo.
     */
    private class CurrentImg implements AdapterView.OnItemSelectedListener {
        private TextView tv;
        private FindCameristEntity entity;
        private LinearLayout comments;

        /**
         * The view is cast to TextView, so callers must pass the comment-count text view.
         */
        public CurrentImg(FindCameristEntity entity, View view,
                          LinearLayout comments) {
            super();
            this.entity = entity;
            this.tv = (TextView) view;
            this.comments = comments;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int position, long id) {
            tv.setText(entity.getPhotoImage()[position].getCommentSum() + "");
            // A new CommentsClient per selection, so the comments row opens the selected photo; in
            // this fragment that row gets its listener only here.
            comments.setOnClickListener(new CommentsClient(entity, position));
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }

    }

    private class CommentsClient implements View.OnClickListener {

        FindCameristEntity entity;
        private int gallPosition;

        public CommentsClient(FindCameristEntity entity, int gallPosition) {
            super();
            this.entity = entity;
            this.gallPosition = gallPosition;
        }

        /**
         * Hands the selected photo to CommActivity through Common.photoImages and its case ID as
         * the "CaseId" extra; the shared field is set before the activity starts.
         */
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), CommActivity.class);
            Common.photoImages = entity.getPhotoImage()[gallPosition];
            intent.putExtra("CaseId",entity.getPhotoImage()[gallPosition].getCaseId());
            startActivity(intent);
        }
    }

    /**
     * After a tab arrow's spin ends, resets its rotation and swaps the drawable, so the arrow
     * rests unrotated showing the up or down image.
     */
    public class MyAnimatorListener implements Animator.AnimatorListener {

        private ImageView imageView;
        private boolean open;// true 打开 false 关闭

        public MyAnimatorListener(ImageView imageView, boolean open) {
            super();
            this.imageView = imageView;
            this.open = open;
        }

        @Override
        public void onAnimationCancel(Animator arg0) {

        }

        @Override
        public void onAnimationEnd(Animator arg0) {
            // Resetting to 0 matters because both spins animate from 0, so the next one starts
            // from the resting pose.
            imageView.setRotation(0.0f);
            if (!open)
                imageView.setImageResource(R.drawable.whiter_arrow_down);
            else
                imageView.setImageResource(R.drawable.green_arrow_up);
        }

        @Override
        public void onAnimationRepeat(Animator arg0) {

        }

        @Override
        public void onAnimationStart(Animator arg0) {

        }
    }

    // 查案例详情
    private class CaseDetailTask extends AsyncTask<String, String, String> {

        /**
         * The server's Msg, or the offline text; shown in a toast when the load fails.
         */
        String msg;
        boolean flag = true;
        /**
         * Kept from the parameters so onPostExecute can pass it to the viewer as an int.
         */
        private String caseId;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!Utils.isOpenNetwork(getActivity())) {
                msg = "当前网络不可用";
                flag = false;
            }
            // Unlike the list loads, this task always shows the loading bar.
            common_progressbar.setVisibility(View.VISIBLE);
            common_progress_tv.setText("正在加载...");
            // 进度条开始转动
            animationDrawable.start();
        }

        @Override
        protected String doInBackground(String... params) {
            String result;
            if (!flag)
                return "n";
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("CaseId", params[0]);
            caseId = params[0];
            try {
                String json = HttpTool
                        .postHttp("API/Square/GetCaseDetail", map);
                JSONObject ob = new JSONObject(json);
                String status = ob.getString("Status");
                msg = ob.getString("Msg");
                if ("y".equals(status)) {
                    result = "y";
                    // 解析案例图片
                    String array = ob.getString("Data");
                    // Data is taken as a string and parsed by CollectionDetailImage.getInstance
                    // into the images field, which onPostExecute reads.
                    images = CollectionDetailImage.getInstance(array);
                } else {
                    result = "n";
                }
            } catch (Exception e1) {
                result = "n";
                e1.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // 进度条结束转动
            if (animationDrawable.isRunning()) {
                animationDrawable.stop();
                common_progressbar.setVisibility(View.GONE);
            }
            // On success the viewer's shared list is rebuilt from the case images prefixed with
            // Common.HOST, opened at the first image with the comment and delete flags set, and
            // the case ID passed as an int.
            if ("y".equals(result)) {
                Common.imageToSeeList.clear();
                for (int i = 0; i < images.length; i++) {
                    Common.imageToSeeList.add(Common.HOST
                            + images[i].getImgUrl());
                }
                Common.selectIndex = 0;
                Common.imageToSeeIshowComm = true;
                Common.imageToSeeIshowDetele = true;
                Intent intent = new Intent(getActivity(),
                        ImageToSeeActivity.class);
                intent.putExtra("CaseId", Integer.parseInt(caseId));
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.translate_in,
                        R.anim.translate_out);
            } else if ("n".equals(result)) {
                MyToast.show(getActivity(), msg, Toast.LENGTH_SHORT);
            }
        }
    }

    // 关注监听器
    private class AttentionClick implements View.OnClickListener {
        private int position;

        private ImageView tv;

        public AttentionClick(int position, View view) {
            super();
            this.position = position;
            tv = (ImageView) view;
        }

        /**
         * Without a logged-in user only a toast is shown; otherwise the row position goes to
         * AttentionTask as text.
         */
        @Override
        public void onClick(View v) {
            if (Common.currUser == null || !Common.currUser.getisLogin()) {
                MyToast.show(getActivity(), "您还没有登录", Toast.LENGTH_SHORT);
            } else {
                new AttentionTask(tv).execute(position + "");
            }
        }
    }

    // 关注
    private class AttentionTask extends AsyncTask<String, String, String> {

        /**
         * Shown in the toast when the request fails before the server's Msg is read.
         */
        String msg = "网络连接超时";
        boolean flag = true;
        ImageView iv;
        /**
         * Row position parsed in doInBackground and used afterwards to update that row's IsAttr.
         */
        int position;

        public AttentionTask(View view) {
            iv = (ImageView) view;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!Utils.isOpenNetwork(getActivity())) {
                msg = "当前网络不可用";
                flag = false;
            }
            common_progressbar.setVisibility(View.VISIBLE);
            common_progress_tv.setText("正在加载...");
            // 进度条开始转动
            animationDrawable.start();
        }

        @Override
        protected String doInBackground(String... params) {
            String result;
            if (!flag)
                return "n";
            HashMap<String, String> map = new HashMap<String, String>();
            // Reads Common.currUser on the worker thread; AttentionClick only starts this task for
            // a logged-in user.
            map.put("userId", Common.currUser.getId() + "");
            map.put("attrId", findCameristEntities.get(Integer.parseInt(params[0]))
                    .getId()
                    + "");
            map.put("attrType", "2");
            position = Integer.parseInt(params[0]);
            try {
                String json = HttpTool.postHttp(
                        "API/BgAttention/AddAttention",
                        map);
                JSONObject ob = new JSONObject(json);
                String status = ob.getString("Status");
                msg = ob.getString("Msg");
                if ("y".equals(status)) {
                    result = "y";

                } else {
                    result = "n";
                }
            } catch (Exception e1) {
                result = "n";
                e1.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // 进度条结束转动
            if (animationDrawable.isRunning()) {
                animationDrawable.stop();
                common_progressbar.setVisibility(View.GONE);
            }
            // The same call answers both ways, so Msg decides: the cancel message sets the
            // unfollowed icon and IsAttr "0", the success message the followed icon and "1"; any
            // other message changes nothing.
            if ("y".equals(result)) {
                if ("已取消关注".equals(msg)) {
                    iv.setImageResource(R.drawable.weiguanzhu2x);
                    findCameristEntities.get(position).setIsAttr("0");

                } else if ("关注成功".equals(msg)) {
                    iv.setImageResource(R.drawable.sguanzhu2x);
                    findCameristEntities.get(position).setIsAttr("1");
                }
            } else {
                MyToast.show(getActivity(), msg, Toast.LENGTH_SHORT);
            }
        }
    }

    // 收藏监听器
    private class CollectClick implements View.OnClickListener {
        /**
         * Row position in the list chosen by index, which is the collect type: 2 for
         * photographers, 3 for services.
         */
        private int position;
        private int index;
        private ImageView iv;

        public CollectClick(ImageView iv, int position, int index) {
            super();
            this.position = position;
            this.index = index;
            this.iv = iv;
        }

        /**
         * Same login check as follows; passes row position and collect type as text.
         */
        @Override
        public void onClick(View v) {
            if (Common.currUser == null || !Common.currUser.getisLogin()) {
                MyToast.show(getActivity(), "您还没有登录", Toast.LENGTH_SHORT);
            } else {
                new CollectTask(iv).execute(position + "", index + "");
            }
        }
    }

    // 收藏
    private class CollectTask extends AsyncTask<String, String, String> {

        String msg = "网络连接超时";
        boolean flag = true;
        ImageView iv;
        private int position;
        private int index;

        public CollectTask(ImageView iv) {
            this.iv = iv;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!Utils.isOpenNetwork(getActivity())) {
                msg = "当前网络不可用";
                flag = false;
            }
            common_progressbar.setVisibility(View.VISIBLE);
            common_progress_tv.setText("正在加载...");
            // 进度条开始转动
            animationDrawable.start();
        }

        @Override
        protected String doInBackground(String... params) {
            String result;
            if (!flag)
                return "n";
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("userId", Common.currUser.getId() + "");
            // Position and type are kept for onPostExecute; type "2" picks the photographer list
            // and any other value the service list, and the type is also sent as collectType.
            position = Integer.parseInt(params[0]);
            index = Integer.parseInt(params[1]);
            if ("2".equals(params[1])) {
                map.put(
                        "collectId",
                        findCameristEntities.get(
                                Integer.parseInt(params[0])).getId()
                                + "");
            } else {
                map.put("collectId", findServiceEntities.get(
                        Integer.parseInt(params[0])).getID()
                        + "");
            }
            map.put("collectType", params[1]);
            try {
                String json = HttpTool.postHttp(
                        "API/BgCollect/AddCollect", map);
                JSONObject ob = new JSONObject(json);
                String status = ob.getString("Status");
                msg = ob.getString("Msg");
                if ("y".equals(status)) {
                    result = "y";

                } else {
                    result = "n";
                }
            } catch (Exception e1) {
                result = "n";
                e1.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // 进度条结束转动
            if (animationDrawable.isRunning()) {
                animationDrawable.stop();
                common_progressbar.setVisibility(View.GONE);
            }
            // As for follows, Msg decides: the added message sets IsColl "1" and the filled icon,
            // the cancelled message "0" and the empty icon, each from the icon pair of its type.
            if ("y".equals(result)) {
                if (iv != null) {
                    if ("收藏成功".equals(msg)) {
                        if (index == 2) {
                            findCameristEntities.get(position).setIsColl("1");
                            iv.setImageResource(R.drawable.sshouchang2x_01_01);
                        } else {
                            iv.setImageResource(R.drawable.green_collect);
                            findServiceEntities.get(position).setIsColl("1");
                        }
                    } else if ("已取消收藏".equals(msg)) {
                        if (index == 2) {
                            iv.setImageResource(R.drawable.sweishouchang2x);
                            findCameristEntities.get(position).setIsColl("0");
                        } else {
                            iv.setImageResource(R.drawable.shouchang2x);
                            findServiceEntities.get(position).setIsColl("0");
                        }
                    }
                }
                // After a photographer favourite succeeds, sets the shared flag to 2 and calls
                // flash on the fragment at index 0 of MainActivity.fragmentsList, cast to
                // MainFragment.
                if (index == 2) {
                    Common.isAttrModify = 2;
                    MainFragment fragment = (MainFragment) MainActivity.fragmentsList
                            .get(0);
                    fragment.flash();
                }
            } else {
                MyToast.show(getActivity(), msg, Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Opens the collection detail screen with no extras.
     */
    private class CommentsClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // 跳转到详情
            Intent intent = new Intent(getActivity(),
                    CollectionDetailActivity.class);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.translate_in,
                    R.anim.translate_out);
        }
    }

    /**
     * Tab label tap: on another tab it only switches the pager, which then updates currIndex; on
     * the current tab it spins the arrow to 180 over 500 ms and opens the filter dialog, from the
     * left for services and from the right for photographers.
     */
    private class MyClickListener implements View.OnClickListener {

        private int tag;

        public MyClickListener(int tag) {
            super();
            this.tag = tag;
        }

        @Override
        public void onClick(View v) {
            if (tag == currIndex) {
                ViewHelper
                        .setPivotX(
                                category_iv_lists.get(currIndex),
                                category_iv_lists.get(currIndex).getWidth() / 2.0f);
                ViewHelper
                        .setPivotY(
                                category_iv_lists.get(currIndex),
                                category_iv_lists.get(currIndex).getHeight() / 2.0f);
                LogUtil.i("" + category_iv_lists.get(currIndex).getRotation());
                ObjectAnimator anim2 = ObjectAnimator
                        .ofFloat(category_iv_lists.get(currIndex), "rotation",
                                0.0f, 180.0f, 180.0f);
                anim2.setDuration(500).start();
                anim2.addListener(new MyAnimatorListener(category_iv_lists
                        .get(currIndex), true));
                // The dialog's icons are shared, so both tabs' highlights are cleared and only
                // this tab's is redrawn. These calls also rewrite this tab's category ID: clearing
                // sets 0 and restoring sets it back, so a saved index 4 ends at ID 5 and no saved
                // index leaves 0.
                if (findCameristIndex != -1) {
                    checkBG(findCameristIndex, false);
                }
                if(findServiceIndex != -1){
                    checkBG(findServiceIndex, false);
                }
                // The tick view is shared too, so it is set from this tab's saved choice.
                if (tag == 0) {
                    if (findService)
                        square_date_iv.setVisibility(View.VISIBLE);
                    else
                        square_date_iv.setVisibility(View.GONE);
                    if (findServiceIndex != -1)
                        checkBG(findServiceIndex, true);
                    dialog.show(square_ll_category, MyDialogDefault.DialogAnimStyle.ANIM_GROW_FROM_LEFT, true, false);
                } else {
                    if (findCamerist)
                        square_date_iv.setVisibility(View.VISIBLE);
                    else
                        square_date_iv.setVisibility(View.GONE);
                    if (findCameristIndex != -1)
                        checkBG(findCameristIndex, true);
                    dialog.show(square_ll_category, MyDialogDefault.DialogAnimStyle.ANIM_GROW_FROM_RIGHT, true, false);
                }
            } else {
                mViewPager.setCurrentItem(tag);
            }
        }

    }

    /**
     * Draws dialog category 0 to 7 as chosen or not, using that row's _1 or _0 icon and a green or
     * default label colour, and sets the current tab's category ID to postion + 1 or 0; e.g.
     * checkBG(4, true) on tab 1 sets findCameristCategoryID to 5.
     */
    public void checkBG(int postion, boolean ischeck) {
        if (postion == 0) {
            if (ischeck)
                category_ivs.get(postion).setImageResource(R.drawable.category_1_1);
            else
                category_ivs.get(postion).setImageResource(R.drawable.category_1_0);
        } else if (postion == 1) {
            if (ischeck)
                category_ivs.get(postion).setImageResource(R.drawable.category_2_1);
            else
                category_ivs.get(postion).setImageResource(R.drawable.category_2_0);
        } else if (postion == 2) {
            if (ischeck)
                category_ivs.get(postion).setImageResource(R.drawable.category_3_1);
            else
                category_ivs.get(postion).setImageResource(R.drawable.category_3_0);
        } else if (postion == 3) {
            if (ischeck)
                category_ivs.get(postion).setImageResource(R.drawable.category_4_1);
            else
                category_ivs.get(postion).setImageResource(R.drawable.category_4_0);
        } else if (postion == 4) {
            if (ischeck)
                category_ivs.get(postion).setImageResource(R.drawable.category_5_1);
            else
                category_ivs.get(postion).setImageResource(R.drawable.category_5_0);
        } else if (postion == 5) {
            if (ischeck)
                category_ivs.get(postion).setImageResource(R.drawable.category_6_1);
            else
                category_ivs.get(postion).setImageResource(R.drawable.category_6_0);
        } else if (postion == 6) {
            if (ischeck)
                category_ivs.get(postion).setImageResource(R.drawable.category_7_1);
            else
                category_ivs.get(postion).setImageResource(R.drawable.category_7_0);
        } else if (postion == 7) {
            if (ischeck)
                category_ivs.get(postion).setImageResource(R.drawable.category_8_1);
            else
                category_ivs.get(postion).setImageResource(R.drawable.category_8_0);
        }
        // Because of this ID write, the order of callers' checkBG calls decides the final category
        // ID.
        if (ischeck) {
            category_tvs.get(postion).setTextColor(
                    getResources().getColor(R.color.common_green));
            if (currIndex == 0)
                findServiceCategoryID = postion + 1;
            else if (currIndex == 1)
                findCameristCategoryID = postion + 1;
        } else {
            category_tvs.get(postion).setTextColor(
                    getResources().getColor(R.color.dock_selector_background));
            if (currIndex == 0)
                findServiceCategoryID = 0;
            else if (currIndex == 1)
                findCameristCategoryID = 0;
        }
    }

    private class MyCategoryClickListener implements View.OnClickListener {

        private int position;

        public MyCategoryClickListener(int position) {
            super();
            this.position = position;
        }

        /**
         * Toggles one category of the current tab: tapping the chosen one clears it (ID 0, index
         * -1), tapping another clears the old highlight and selects the new one; the list reloads
         * when the dialog closes.
         */
        @Override
        public void onClick(View v) {

            if (currIndex == 0) {
                if (findServiceIndex == position) {
                    checkBG(position, false);
                    findServiceIndex = -1;
                } else {
                    if (findServiceIndex != -1) {
                        checkBG(findServiceIndex, false);
                    }
                    findServiceIndex = position;
                    checkBG(findServiceIndex, true);
                }
            } else {
                if (findCameristIndex == position) {
                    checkBG(position, false);
                    findCameristIndex = -1;
                } else {
                    if (findCameristIndex != -1) {
                        checkBG(findCameristIndex, false);
                    }
                    findCameristIndex = position;
                    checkBG(findCameristIndex, true);
                }
            }

        }
    }

    // 自定义页卡适配器
    private class MyImagePageAdapter extends PagerAdapter {

        /**
         * Pages are the two prebuilt views: instantiateItem adds the view at that position and
         * returns it as its key, destroyItem removes it, and isViewFromObject compares by
         * identity.
         */
        @Override
        public int getCount() {
            return fragmentsList.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(ViewGroup view, int position, Object object) {
            view.removeView(fragmentsList.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            View itemView = fragmentsList.get(position);
            view.addView(itemView);
            return itemView;
        }

    }

    /**
     * 页卡切换监听
     */
    public class MyOnPageChangeListener implements
            ViewPager.OnPageChangeListener {
        /**
         * Slides the slider from the old tab's offset to the new one's over 500 ms, kept in place
         * by fillAfter; e.g. offset 540 from tab 0 to 1 moves 0 to 540. currIndex changes between
         * the two recolourings, so white goes to the old label and green to the new.
         */
        @Override
        public void onPageSelected(int tag) {
            // Selecting the tab that is already current does nothing.
            if (currIndex != tag) {
                Animation animation = new TranslateAnimation(currIndex * offset,
                        tag * offset, 0, 0);

                animation.setFillAfter(true);
                animation.setDuration(500);
                square_slider.startAnimation(animation);

                category_tv_lists.get(currIndex).setTextColor(Color.WHITE);
                currIndex = tag;
                category_tv_lists.get(currIndex).setTextColor(
                        getResources().getColor(R.color.common_green));

            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }
    }
}
