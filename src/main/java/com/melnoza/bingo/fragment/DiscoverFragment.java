/*
 * Shows a paged, pull-to-refresh feed of posts from the server, with a search box, and lets each
 * row open its author, the post or its images, or follow, share and like it. LoadList fetches a
 * page in the background, stages the rows in entities2 and caches them, then message 0 copies
 * entities2 into entities, the list the adapter reads. Page 1 reloads at start, on a pull from the
 * top, on search, and on resume when Common.isDelDiscover is set. Row listeners keep the row
 * position and use it to index entities.
 */
package com.melnoza.bingo.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melnoza.bingo.R;
import com.melnoza.bingo.activity.DiscoverAuthorDetailActivity;
import com.melnoza.bingo.activity.DiscoverDetailActivity;
import com.melnoza.bingo.activity.ImageToSeeActivity;
import com.melnoza.bingo.activity.MainActivity;
import com.melnoza.bingo.activity.PublishMessageActiity;
import com.melnoza.bingo.common.Common;
import com.melnoza.bingo.entity.DiscoverEntity;
import com.melnoza.bingo.entity.SayImageEntity;
import com.melnoza.bingo.refresh.PullToRefreshBase;
import com.melnoza.bingo.refresh.PullToRefreshListView;
import com.melnoza.bingo.ui.CircleImageView;
import com.melnoza.bingo.util.HttpTool;
import com.melnoza.bingo.util.MyToast;
import com.melnoza.bingo.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscoverFragment extends BaseFragment {
    private View rootView;

    /**
     * Title-bar views: the left icon goes back through MainActivity and the right icon opens the
     * publish screen.
     */
    private ImageView dock_left_iv, dock_right_iv;
    private TextView dock_center_tv;

    /**
     * Made visible when a first-page load fails, and hidden again after any load that succeeds.
     */
    private LinearLayout noContent_iv;
    private PullToRefreshListView pull_list_view;
    /**
     * page is the 1-based page last requested, pageCount is sent as pageSize, and pageTotal is
     * rebuilt from each reply; starting at 1 means a bottom pull before any reply only shows the
     * last-page toast.
     */
    private int page = 1, pageCount = 10, pageTotal = 1;

    /**
     * options is for post thumbnails and options2 for avatars, with different placeholders; both
     * cache in memory and on disk and decode as ALPHA_8 with in-sample scaling.
     */
    DisplayImageOptions options, options2;
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Loading overlay shared by page-1 loads and likes; each task hides it only if the animation
     * is still running.
     */
    private LinearLayout common_progressbar;
    private ImageView common_progress_iv;
    private TextView common_progress_tv;
    private AnimationDrawable animationDrawable;

    /**
     * entities is only replaced by the handler on the main thread, so the adapter never sees a
     * half-built list; entities2 is the staging list that LoadList fills and that gets saved
     * locally.
     */
    private ArrayList<DiscoverEntity> entities = new ArrayList<DiscoverEntity>(), entities2 = new ArrayList<DiscoverEntity>();
    private MyAdapter adapter;

    /**
     * Message 0 publishes entities2 to the list; any other code is ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Clearing before copying makes entities match entities2 exactly, so an empty
                    // staging list empties the visible feed.
                    entities.clear();
                    entities.addAll(entities2);
                    // The first message attaches a new adapter; later ones only notify it of the
                    // change.
                    if (adapter == null) {
                        adapter = new MyAdapter();
                        pull_list_view.getRefreshableView().setAdapter(adapter);
                    } else
                        adapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    };

    private EditText search_key_et;
    private LinearLayout search_ll;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.discover_fragment, container, false);

        // A list saved by an earlier successful load is staged and shown right away, so the feed
        // has rows while the first network page is still loading.
        if (DiscoverEntity.toRead() != null) {
            entities2.addAll(DiscoverEntity.toRead());
            handler.sendEmptyMessage(0);
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        dock_left_iv = (ImageView) rootView.findViewById(R.id.dock_left_iv);
        dock_center_tv = (TextView) rootView.findViewById(R.id.dock_center_tv);
        dock_right_iv = (ImageView) rootView.findViewById(R.id.dock_right_iv);

        dock_left_iv.setVisibility(View.VISIBLE);
        // The cast requires the host activity to be MainActivity.
        dock_left_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).back(0);
            }
        });

        dock_center_tv.setText("发现");
        dock_right_iv.setVisibility(View.VISIBLE);
        dock_right_iv.setImageResource(R.drawable.white_pen);
        dock_right_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PublishMessageActiity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.translate_in,
                        R.anim.translate_out);
            }
        });

        noContent_iv = (LinearLayout) rootView.findViewById(R.id.iv_nocontent);
        pull_list_view = (PullToRefreshListView) rootView.findViewById(R.id.pull_list_view);
        // A pull from the top always restarts at page 1; a pull from the bottom loads the next
        // page only while one remains.
        pull_list_view.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (pull_list_view.hasPullFromTop()) {
                    page = 1;
                    new LoadList().execute();
                } else {
                    // With pageTotal 3, page 2 becomes 3 and loads; at page 3 the check fails, and
                    // the spinner is ended here because no task will end it.
                    if ((page + 1) <= pageTotal) {
                        ++page;
                        new LoadList().execute();
                    } else {
                        MyToast.show(getActivity(), "已经是最后一页", Toast.LENGTH_SHORT);
                        pull_list_view.onRefreshComplete();
                    }
                }
            }
        });

        search_key_et = (EditText) rootView.findViewById(R.id.et_discover_fragment_key);
        search_ll = (LinearLayout) rootView.findViewById(R.id.ll_discover_fragment_search);
        // Search hides the keyboard and reloads page 1; the typed text is read later, when the
        // request map is built.
        search_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(search_key_et.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                page = 1;
                new LoadList().execute();
            }
        });

        common_progressbar = (LinearLayout) rootView.findViewById(R.id.common_progressbar);
        common_progress_iv = (ImageView) rootView.findViewById(R.id.common_progress_iv);
        common_progress_tv = (TextView) rootView.findViewById(R.id.common_progress_tv);
        // The frame animation is the background set just before, so getBackground must come after
        // setBackgroundResource.
        common_progress_iv.setBackgroundResource(R.anim.loading_image);
        animationDrawable = (AnimationDrawable) common_progress_iv.getBackground();

        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.default_image_background)
                .showImageForEmptyUri(R.drawable.default_image_background)
                .showImageOnFail(R.drawable.default_image_background).cacheInMemory(true)
                .cacheOnDisc(true).cacheOnDisc(true).bitmapConfig(Bitmap.Config.ALPHA_8)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();

        options2 = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.default_face_background)
                .showImageForEmptyUri(R.drawable.default_face_background)
                .showImageOnFail(R.drawable.default_face_background).cacheInMemory(true)
                .cacheOnDisc(true).cacheOnDisc(true).bitmapConfig(Bitmap.Config.ALPHA_8)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();

        // The first load runs only with a network; offline, only the cached rows from onCreateView
        // are shown.
        if (!Utils.isOpenNetwork(getActivity()))
            MyToast.show(getActivity(), "当前网络不可用", Toast.LENGTH_SHORT);
        else {
            page = 1;
            new LoadList().execute();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-publishes entities2 on every resume; when another screen has set isDelDiscover, page
        // 1 is reloaded and the flag cleared so it fires once.
        handler.sendEmptyMessage(0);
        if (Common.isDelDiscover) {
            page = 1;
            new LoadList().execute();
            Common.isDelDiscover = false;
        }
    }

    /**
     * Loads one page; a new instance is made for each load since an AsyncTask runs only once, and
     * rows belongs to that run alone.
     */
    private class LoadList extends AsyncTask<String, String, String> {
        private String msg;
        private boolean flag = true;
        private ArrayList<DiscoverEntity> rows = new ArrayList<DiscoverEntity>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Offline, the flag makes doInBackground return "n" without a request, and the pull
            // spinner is ended at once.
            if (!Utils.isOpenNetwork(getActivity())) {
                msg = "当前网络不可用";
                flag = false;
                pull_list_view.onRefreshComplete();
            }

            // A first-page load shows the overlay and clears the staging list, but the visible
            // rows stay until the result is published.
            if (page == 1) {
                common_progressbar.setVisibility(View.VISIBLE);
                common_progress_tv.setText("正在加载...");
                animationDrawable.start();
                entities2.clear();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            if (!flag)
                return "n";

            // Request body: page, pageSize, the user id only when logged in, and the search text
            // as key, which may be empty.
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("page", String.valueOf(page));
            map.put("pageSize", String.valueOf(pageCount));
            if (Common.currUser != null && Common.currUser.getisLogin())
                map.put("userId", String.valueOf(Common.currUser.getId()));
            map.put("key", search_key_et.getText().toString());

            try {
                String json = HttpTool.postHttp("API/Say/SelectSayData", map);

                Log.i("json", json);

                JSONObject ob = new JSONObject(json);

                msg = ob.getString("Msg");

                int total = ob.getInt("PageTotal");
                // Rounds the server's row count up to pages: 25 rows give (24 / 10) + 1 = 3, 20
                // give 2, and 0 gives (-1 / 10) + 1 = 1 since Java division truncates toward zero.
                pageTotal = (total - 1) / (pageCount) + 1;

                String status = ob.getString("Status");

                // Data is added only on status "y". Any other status or any exception ends in "n".
                // Rows are collected here and handed to entities2 on the main thread.
                if ("y".equals(status)) {
                    // If one element throws, the loop stops and "n" is returned, but rows parsed
                    // before it are still appended in onPostExecute.
                    JSONArray array = ob.getJSONArray("Data");
                    JSONObject temp;
                    for (int i = 0; i < array.length(); i++) {
                        temp = array.getJSONObject(i);
                        DiscoverEntity entity = DiscoverEntity.getInstance(temp);
                        rows.add(entity);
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

            // The overlay runs only for page-1 loads or a like, so later pages skip this.
            if (animationDrawable.isRunning()) {
                animationDrawable.stop();
                common_progressbar.setVisibility(View.GONE);
            }

            // Ends the top or bottom pull spinner, whichever started this load.
            if (pull_list_view.isRefreshing())
                pull_list_view.onRefreshComplete();

            // A first page replaces the posts, also those of a first-page load that ran alongside.
            if (page == 1)
                entities2.clear();
            entities2.addAll(rows);
            // The staging list is published even on failure, so a failed first page shows an empty
            // feed behind the no-content view.
            handler.sendEmptyMessage(0);

            if ("y".equals(result)) {
                // Saved only on success, so the local copy holds every page loaded so far in this
                // run of pages.
                DiscoverEntity.saveToLocal(entities2);

                noContent_iv.setVisibility(View.GONE);
            }

            // Any failure, including offline, a non-"y" status or a parse error, of a later page
            // steps the page back, so the next pull asks for it again, and leaves the rows shown.
            // A failed first page shows the no-content view.
            if ("n".equals(result)) {
                if (page > 1)
                    page--;
                else
                    noContent_iv.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Binds each post in entities to a recycled row view through ViewHolder.
     */
    private class MyAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return entities.size();
        }

        @Override
        public Object getItem(int position) {
            return entities.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable ids, so the position is used.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Views are looked up once per inflated row and kept in the holder set as the view's
            // tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(getActivity(), R.layout.discover_fragment_item, null);

                // The login check runs only when a row is inflated, so a recycled row keeps the
                // visibility it was given then.
                if (Common.currUser != null && Common.currUser.getisLogin()) {
                    LinearLayout discover_fragment_ll = (LinearLayout) convertView.findViewById(R.id.discover_fragment_ll);
                    discover_fragment_ll.setVisibility(View.GONE);
                }

                holder.bottom = (LinearLayout) convertView.findViewById(R.id.bottom);

                holder.head = (CircleImageView) convertView.findViewById(R.id.circleImageView);
                holder.discover_item_title_tv = (TextView) convertView.findViewById(R.id.discover_item_title_tv);
                holder.discover_item_content_tv = (TextView) convertView.findViewById(R.id.discover_item_content_tv);

                holder.time = (TextView) convertView.findViewById(R.id.tv_discover_fragment_item_time);
                holder.share = (TextView) convertView.findViewById(R.id.tv_discover_fragment_item_share);
                holder.praise = (TextView) convertView.findViewById(R.id.tv_discover_fragment_item_praise);
                holder.message = (TextView) convertView.findViewById(R.id.tv_discover_fragment_item_message);

                holder.attention_iv = (ImageView) convertView.findViewById(R.id.iv_discover_fragment_item_attention);

                holder.share_ll = (LinearLayout) convertView.findViewById(R.id.ll_discover_fragment_item_share);
                holder.praise_ll = (LinearLayout) convertView.findViewById(R.id.ll_discover_fragment_item_praise);
                holder.message_ll = (LinearLayout) convertView.findViewById(R.id.ll_discover_fragment_item_message);

                holder.oneLine = (LinearLayout) convertView.findViewById(R.id.ll_discover_fragment_item_oneline);
                holder.twoLine = (LinearLayout) convertView.findViewById(R.id.ll_discover_fragment_item_twoline);
                holder.threeLine = (LinearLayout) convertView.findViewById(R.id.ll_discover_fragment_item_threeline);

                // Ids of the nine image slots, indexed 0 to 8 across the three image rows.
                int[] taguri = new int[]{R.id.iv_dicover_fragment_item_tag0, R.id.iv_dicover_fragment_item_tag1, R.id.iv_dicover_fragment_item_tag2, R.id.iv_dicover_fragment_item_tag3, R.id.iv_dicover_fragment_item_tag4, R.id.iv_dicover_fragment_item_tag5, R.id.iv_dicover_fragment_item_tag6, R.id.iv_dicover_fragment_item_tag7, R.id.iv_dicover_fragment_item_tag8};
                for (int i = 0; i < taguri.length; i++) {
                    holder.tag[i] = (ImageView) convertView.findViewById(taguri[i]);
                }

                convertView.setTag(holder);
            }

            holder = (ViewHolder) convertView.getTag();

            // Listeners are rebuilt on every bind because a recycled view shows another position
            // than before.
            holder.head.setOnClickListener(new MyClickListener(CLICKTYPE.HEAD, position));
            holder.discover_item_title_tv.setOnClickListener(new MyClickListener(CLICKTYPE.HEAD, position));
            holder.discover_item_content_tv.setOnClickListener(new MyClickListener(CLICKTYPE.BODY, position));

            // Tags 0 to 3 pick the branch in FindAttentionClick; share and praise also pass their
            // count view so a like can update it in place.
            holder.attention_iv.setTag(0);
            holder.attention_iv.setOnClickListener(new FindAttentionClick(position, null));

            holder.share_ll.setTag(1);
            holder.share_ll.setOnClickListener(new FindAttentionClick(position, holder.share));

            holder.praise_ll.setTag(2);
            holder.praise_ll.setOnClickListener(new FindAttentionClick(position, holder.praise));

            holder.message_ll.setTag(3);
            holder.message_ll.setOnClickListener(new FindAttentionClick(position, null));

            DiscoverEntity entity = entities.get(position);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            LinearLayout ll_discover_content = (LinearLayout) convertView.findViewById(R.id.ll_discover_content);

            // A post with uid 0 hides the bottom action bar and takes its text and date from the
            // u-prefixed fields; others use the plain fields.
            if (entity.getUid() == 0) {
                holder.bottom.setVisibility(View.GONE);

                // The content area is hidden for an empty value or the literal text "null".
                if (!TextUtils.isEmpty(entity.getuContent()) && !"null".equals(entity.getuContent()))
                    ll_discover_content.setVisibility(View.VISIBLE);
                else
                    ll_discover_content.setVisibility(View.GONE);

                // A date that does not match yyyy-MM-dd HH:mm:ss is only logged, so the row keeps
                // whatever time a recycled view showed.
                try {
                    holder.time.setText(Utils.getLastTime(sdf.parse(entity.getuAddDate()), new Date()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                holder.discover_item_content_tv.setText(entity.getuContent());
            } else {
                holder.bottom.setVisibility(View.VISIBLE);

                if (!TextUtils.isEmpty(entity.getContent()) && !"null".equals(entity.getContent()))
                    ll_discover_content.setVisibility(View.VISIBLE);
                else
                    ll_discover_content.setVisibility(View.GONE);

                try {
                    holder.time.setText(Utils.getLastTime(sdf.parse(entity.getAddDate()), new Date()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                holder.discover_item_content_tv.setText(entity.getContent());
            }

            // Avatar URLs are the server path joined to Common.HOST.
            imageLoader.displayImage(Common.HOST + entity.getFaceimg(), holder.head, options2);

            String vip = entity.getVip();
            // "1" gives the VIP name color and "0" black; any other value keeps the color the
            // recycled view had.
            if ((null != vip) && !"null".equals(vip)) {
                if ("1".equals(entity.getVip()))
                    holder.discover_item_title_tv.setTextColor(getResources().getColor(R.color.vip_name));
                else if ("0".equals(entity.getVip()))
                    holder.discover_item_title_tv.setTextColor(getResources().getColor(R.color.common_black));
            }

            holder.discover_item_title_tv.setText(entity.getUser_name());

            holder.share.setText(entity.getShareSum());
            holder.praise.setText(String.valueOf(entity.getGood()));
            holder.message.setText(entity.getCommentSum());

            // All image rows and slots are reset on each bind, so a recycled row shows no images
            // left from another post.
            holder.oneLine.setVisibility(View.GONE);
            holder.twoLine.setVisibility(View.GONE);
            holder.threeLine.setVisibility(View.GONE);

            for (int k = 0; k < holder.tag.length; k++)
                holder.tag[k].setVisibility(View.INVISIBLE);

            SayImageEntity[] sayImageEntitys = entity.getSayImage();
            if (null != sayImageEntitys) {
                // One list object is passed to every image listener of the row and filled as the
                // loop goes, so after the loop each listener sees all of the post's full-size
                // paths.
                ArrayList<String> imgPath = new ArrayList<String>();

                for (int k = 0; k < sayImageEntitys.length; k++) {
                    // One image uses slot 0 of the first row.
                    if (sayImageEntitys.length == 1) {
                        holder.oneLine.setVisibility(View.VISIBLE);
                        holder.tag[k].setVisibility(View.VISIBLE);
                        imageLoader.displayImage(Common.HOST + sayImageEntitys[k].getImgSmall(), holder.tag[k], options);

                        imgPath.add(Common.HOST + sayImageEntitys[k].getImgUrl());
                        holder.tag[k].setOnClickListener(new ImgOnClickListener(imgPath));
                    } else if (sayImageEntitys.length == 4) {
                        holder.oneLine.setVisibility(View.VISIBLE);
                        holder.twoLine.setVisibility(View.VISIBLE);

                        // Four images go two per row, skipping the third slot of the first row
                        if (k >= 2) {
                            holder.tag[k + 1].setVisibility(View.VISIBLE);
                            imageLoader.displayImage(Common.HOST + sayImageEntitys[k].getImgSmall(), holder.tag[k + 1], options);
                            imgPath.add(Common.HOST + sayImageEntitys[k].getImgUrl());
                            holder.tag[k + 1].setOnClickListener(new ImgOnClickListener(imgPath));
                        } else {
                            holder.tag[k].setVisibility(View.VISIBLE);
                            imageLoader.displayImage(Common.HOST + sayImageEntitys[k].getImgSmall(), holder.tag[k], options);
                            imgPath.add(Common.HOST + sayImageEntitys[k].getImgUrl());
                            holder.tag[k].setOnClickListener(new ImgOnClickListener(imgPath));
                        }
                    } else if (sayImageEntitys.length <= 3) {
                        holder.oneLine.setVisibility(View.VISIBLE);
                        holder.tag[k].setVisibility(View.VISIBLE);
                        imageLoader.displayImage(Common.HOST + sayImageEntitys[k].getImgSmall(), holder.tag[k], options);
                        imgPath.add(Common.HOST + sayImageEntitys[k].getImgUrl());
                        holder.tag[k].setOnClickListener(new ImgOnClickListener(imgPath));
                    } else if (sayImageEntitys.length > 3 && sayImageEntitys.length <= 6) {
                        holder.oneLine.setVisibility(View.VISIBLE);
                        holder.twoLine.setVisibility(View.VISIBLE);
                        holder.tag[k].setVisibility(View.VISIBLE);
                        imageLoader.displayImage(Common.HOST + sayImageEntitys[k].getImgSmall(), holder.tag[k], options);
                        imgPath.add(Common.HOST + sayImageEntitys[k].getImgUrl());
                        holder.tag[k].setOnClickListener(new ImgOnClickListener(imgPath));
                    } else {
                        holder.oneLine.setVisibility(View.VISIBLE);
                        holder.twoLine.setVisibility(View.VISIBLE);
                        holder.threeLine.setVisibility(View.VISIBLE);
                        holder.tag[k].setVisibility(View.VISIBLE);
                        imageLoader.displayImage(Common.HOST + sayImageEntitys[k].getImgSmall(), holder.tag[k], options);
                        imgPath.add(Common.HOST + sayImageEntitys[k].getImgUrl());
                        holder.tag[k].setOnClickListener(new ImgOnClickListener(imgPath));
                    }
                }
            }

            return convertView;
        }
    }

    /**
     * Click kinds; MyClickListener acts only on HEAD and BODY, and other values do nothing.
     */
    public enum CLICKTYPE {
        HEAD, BODY, SHARE, GOOD, COMMEND
    }

    private class MyClickListener implements View.OnClickListener {
        private CLICKTYPE type;
        private int position;

        public MyClickListener(CLICKTYPE type, int position) {
            this.type = type;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // HEAD opens the author's page with the poster's user id; BODY opens the post detail.
            if (type == CLICKTYPE.HEAD) {
                Intent intent = new Intent(getActivity(), DiscoverAuthorDetailActivity.class);
                intent.putExtra("userid", entities.get(position).getUserId());
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.translate_in,
                        R.anim.translate_out);
            } else if (type == CLICKTYPE.BODY) {
                // The post is both stored in Common.discoverEntity and sent as a Serializable
                // extra.
                Common.discoverEntity = entities.get(position);
                Intent intent = new Intent(getActivity(), DiscoverDetailActivity.class);
                intent.putExtra("DiscoverFragmentEntity", (Serializable) entities.get(position));
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.translate_in,
                        R.anim.translate_out);
            }
        }
    }

    private class FindAttentionClick implements View.OnClickListener {
        private int position;
        private TextView tv;

        public FindAttentionClick(int position, TextView tv) {
            this.position = position;
            this.tv = tv;
        }

        @Override
        public void onClick(View v) {
            // The tag set in getView chooses the action: 0 follow, 1 share, 2 like, 3 open the
            // post.
            int tag = Integer.parseInt(v.getTag().toString());
            switch (tag) {
                case 0:
                    // Following and liking need a logged-in user; otherwise only a toast is shown.
                    if (Common.currUser != null && Common.currUser.getisLogin())
                        new AttentionTask().execute(String.valueOf(position));
                    else
                        MyToast.show(getActivity(), "您还没有登录", Toast.LENGTH_SHORT);

                    break;
                case 1:
                    showShare();

                    break;
                case 2:
                    if (Common.currUser != null && Common.currUser.getisLogin())
                        new PraiseCaseTask(tv).execute(String.valueOf(entities.get(position).getUserId()), entities.get(position).getGuids());
                    else
                        MyToast.show(getActivity(), "您还没有登录", Toast.LENGTH_SHORT);

                    break;
                case 3:
                    // Opens the post detail the same way a BODY click does.
                    Intent intent = new Intent(getActivity(), DiscoverDetailActivity.class);
                    Common.discoverEntity = entities.get(position);
                    intent.putExtra("DiscoverFragmentEntity", (Serializable) entities.get(position));
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.translate_in,
                            R.anim.translate_out);

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Follows the poster of the row whose position is passed as params[0], then toasts the
     * server's message.
     */
    private class AttentionTask extends AsyncTask<String, String, String> {
        String msg;
        boolean flag = true;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!Utils.isOpenNetwork(getActivity())) {
                msg = "当前网络不可用";
                flag = false;
            }
        }

        @Override
        protected String doInBackground(String... params) {
            if (!flag)
                return "n";

            HashMap<String, String> map = new HashMap<String, String>();
            // The current user is not null here only because the click handler checked login
            // first.
            map.put("userId", String.valueOf(Common.currUser.getId()));
            // attrId is the poster's user id and content the post's plain content field, sent with
            // attrType 1.
            map.put("attrId", String.valueOf(entities.get(Integer.parseInt(params[0])).getUserId()));
            map.put("content", entities.get(Integer.parseInt(params[0])).getContent());
            map.put("attrType", "1");

            try {
                String json = HttpTool.postHttp("API/BgAttention/AddAttention", map);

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
            // Shows the server's Msg on any result, or the offline text when no request was made.
            MyToast.show(getActivity(), msg, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Toggles a like on a post and changes the count shown in the row's praise view by one.
     */
    private class PraiseCaseTask extends AsyncTask<String, String, String> {
        private String msg;
        private boolean flag = true;
        private TextView tv;

        public PraiseCaseTask(TextView tv) {
            this.tv = tv;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (!Utils.isOpenNetwork(getActivity())) {
                msg = "当前网络不可用";
                flag = false;
            }

            // The overlay is shown even when offline, and onPostExecute hides it again.
            common_progressbar.setVisibility(View.VISIBLE);
            common_progress_tv.setText("正在加载...");
            animationDrawable.start();
        }

        @Override
        protected String doInBackground(String... params) {
            if (!flag)
                return "n";

            HashMap<String, String> map = new HashMap<String, String>();
            map.put("UserID", String.valueOf(Common.currUser.getId()));
            map.put("JectGuid", params[1]);
            map.put("Types", "1");

            try {
                String json = HttpTool.postHttp("API/Square/PraiseCase", map);

                JSONObject ob = new JSONObject(json);

                msg = ob.getString("Msg");
                String status = ob.getString("Status");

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
                // On success the reply's Msg tells which way the like went: "success" adds one,
                // for example 12 becomes 13, and the cancel message takes one away.
                if ("success".equals(msg)) {
                    tv.setText(String.valueOf((Integer.parseInt(tv.getText().toString()) + 1)));
                } else if ("已取消赞".equals(msg)) {
                    tv.setText(String.valueOf((Integer.parseInt(tv.getText().toString()) - 1)));
                }
            } else if ("n".equals(result))
                MyToast.show(getActivity(), msg, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Opens the image viewer with the row's full-size images, starting at the clicked one.
     */
    private class ImgOnClickListener implements View.OnClickListener {
        private ArrayList<String> imgPath;

        public ImgOnClickListener(ArrayList<String> imgPath) {
            this.imgPath = imgPath;
        }

        @Override
        public void onClick(View v) {
            // The clicked slot's tag gives its slot index and must parse as an int.
            int tag = Integer.parseInt(v.getTag().toString());
            // The viewer reads its images from the shared Common list, so it is refilled on every
            // click.
            Common.imageToSeeList.clear();
            for (int i = 0; i < imgPath.size(); i++) {
                Common.imageToSeeList.add(imgPath.get(i));
            }
            // With four images the grid leaves slot 2 empty, so the tags after it (3 and 4) are
            // shifted down by one to get the image index.
            if (imgPath.size() == 4 && tag > 1)
                Common.selectIndex = (tag - 1);
            else
                Common.selectIndex = tag;

            // Tells the image viewer to show its delete option for this list.
            Common.imageToSeeIshowDetele = true;

            Intent intent = new Intent(getActivity(), ImageToSeeActivity.class);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.translate_in,
                    R.anim.translate_out);
        }
    }

    /**
     * Cached child views of one row, built once per inflated view; tag holds the nine image slots
     * in grid order.
     */
    private class ViewHolder {
        LinearLayout bottom;
        TextView discover_item_title_tv;
        TextView discover_item_content_tv;
        TextView time, share, praise, message;
        CircleImageView head;
        ImageView attention_iv;
        LinearLayout share_ll, praise_ll, message_ll;
        LinearLayout oneLine, twoLine, threeLine;
        ImageView[] tag = new ImageView[9];
    }
}
