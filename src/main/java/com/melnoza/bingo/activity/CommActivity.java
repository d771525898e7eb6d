/*
 * Shows the comments on one work, identified by the "CaseId" intent extra, page by page, and posts
 * a new comment or a reply to another user. CommentList fetches a page in the background, adds its
 * rows to commentEntities on the main thread, and posts message 0 to handler, which creates or
 * refreshes MyAdapter. Pulling from the top reloads page 1, and pulling from the bottom asks for
 * the next page while one remains. Tapping a row switches reply mode through replyId and open.
 * CommentTask sends the text, then on success bumps the shared comment counts in Common and
 * reloads from page 1.
 */
package com.melnoza.bingo.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melnoza.bingo.R;
import com.melnoza.bingo.common.Common;
import com.melnoza.bingo.entity.Comment;
import com.melnoza.bingo.refresh.PullToRefreshBase;
import com.melnoza.bingo.refresh.PullToRefreshListView;
import com.melnoza.bingo.ui.CircleImageView;
import com.melnoza.bingo.util.HttpTool;
import com.melnoza.bingo.util.MyToast;
import com.melnoza.bingo.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 评论或回复
 *
 */
public class CommActivity extends Activity {

    private TextView dock_center_tv;
    private ImageView dock_left_iv;
    /** 评论列表中用到的小动画 **/
    private AnimationDrawable animationDrawable;
    /** 当前作品ID **/
    private int caseId;
    private LinearLayout nocontent,submit_ll, common_progressbar;
    private EditText comment_et;/* 评论 */
    private PullToRefreshListView pull_list_view;
    private MyAdapter adapter;
    private TextView submit_tv, common_progress_tv;
    private ImageView common_progress_iv;
    // 参数
    private int CommentPage = 1;/* 分页 1 开始 */
    /**
     * Page size sent with each list request; it is also the divisor used to turn the comment total
     * into a page count.
     */
    private int CommentPageCount = 10;/* 每页记录条数 */
    /**
     * Starts at 1 so the first bottom pull before any response finds no next page; each response
     * overwrites it.
     */
    private int CommentPageTotal = 1;/* 总页数，第一页必须为 1 */
    private int CommentTotal = 1;/* 评论总数 */
    /**
     * -1 means a plain comment; any other value is the user id sent as "replyId" by CommentTask.
     */
    private int replyId = -1;// 回复时需要用到的用户ID

    /**
     * Backing list for MyAdapter; it is only changed on the main thread, in onPreExecute and
     * onPostExecute of the tasks.
     */
    private ArrayList<Comment> commentEntities = new ArrayList<Comment>();
    DisplayImageOptions options;
    protected ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Runs on the main thread because it is created while the activity is constructed. The first
     * message 0 builds the adapter and attaches it to the inner ListView, and later ones only
     * notify it, so there is one adapter for the screen's lifetime.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:

                    if (adapter == null) {
                        adapter = new MyAdapter();
                        ListView actualListView = pull_list_view
                                .getRefreshableView();
                        actualListView.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
    };
    /**
     * Shared by every row: true means the next tap on another user's row enters reply mode, and
     * false means the next such tap, on any row, goes back to a plain comment.
     */
    private boolean open = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.discover_detail);
        dock_left_iv=(ImageView) findViewById(R.id.dock_left_iv);
        dock_left_iv.setVisibility(View.VISIBLE);
        dock_left_iv.setImageResource(R.drawable.back);
        dock_center_tv=(TextView) findViewById(R.id.dock_center_tv);
        dock_center_tv.setVisibility(View.VISIBLE);
        dock_center_tv.setText("评论详情");
        // Falls back to -1 when the extra is absent, and that value is still sent as "JectId".
        caseId = getIntent().getIntExtra("CaseId", -1);

        nocontent = (LinearLayout) findViewById(R.id.iv_nocontent);
        pull_list_view = (PullToRefreshListView) findViewById(R.id.pull_list_view);
        pull_list_view
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

                    @Override
                    public void onRefresh() {
                        // A top pull resets to page 1, and CommentList's onPreExecute then empties
                        // the list. A bottom pull only moves forward while a further page exists;
                        // otherwise the refresh is closed here, since no task will close it.
                        if (pull_list_view.hasPullFromTop()) {
                            CommentPage = 1;
                            new CommentList().execute();
                        } else {
                            // For example, with CommentPageTotal 3 and CommentPage 3, 4 > 3, so
                            // the toast shows and the page stays at 3.
                            if ((CommentPage + 1) <= CommentPageTotal) {
                                CommentPage += 1;
                                new CommentList().execute();
                            } else {
                                MyToast.show(CommActivity.this, "已经是最后一页",
                                        Toast.LENGTH_SHORT);
                                pull_list_view.onRefreshComplete();
                            }
                        }
                    }
                });
        comment_et = (EditText) this.findViewById(R.id.et_discover_detail_comment);
        submit_tv = (TextView) findViewById(R.id.tv_discover_detail_submit);
        submit_ll=(LinearLayout) this.findViewById(R.id.ll_discover_detail_submit);
        submit_ll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String commet = comment_et.getText().toString();
                if (TextUtils.isEmpty(commet)) {
                    MyToast.show(CommActivity.this, "请输入评论内容", Toast.LENGTH_SHORT);
                } else if (Common.currUser == null
                        || !Common.currUser.getisLogin()) {
                    MyToast.show(CommActivity.this, "您还没有登录", Toast.LENGTH_SHORT);
                } else {
                    // The text goes to the task as params[0]; the field is cleared only once the
                    // post succeeds, so a failed post keeps it.
                    new CommentTask().execute(commet);

                }
            }
        });

        common_progressbar=(LinearLayout) findViewById(R.id.common_progressbar);
        common_progress_iv=(ImageView) findViewById(R.id.common_progress_iv);
        common_progress_tv=(TextView) findViewById(R.id.common_progress_tv);
        common_progress_iv.setBackgroundResource(R.anim.loading_image);
        animationDrawable = (AnimationDrawable) common_progress_iv.getBackground();
        // Faces fall back to the default background image while loading, for an empty URI and on
        // failure. They are cached on disc only and decoded as RGB_565 with power-of-two
        // subsampling to keep memory low.
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.default_face_background)
                .showImageForEmptyUri(R.drawable.default_face_background)
                .showImageOnFail(R.drawable.default_face_background)
                .cacheOnDisc(true)
                .cacheInMemory(false)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .build();
        // First load, with CommentPage still 1.
        new CommentList().execute();
    }

    /**
     * Closes the screen with the back slide animations.
     */
    public void clickLeft(View v) {
        this.finish();
        this.overridePendingTransition(R.anim.translate_out_back,
                R.anim.translate_in_back);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the shared entities whose comment counts CommentTask bumps, so later screens don't
        // carry this screen's references.
        Common.photoImages = null;
        Common.collectionEntity = null;
        Common.myBaskShowEntity = null;

    }


    /** 评论列表异步请求 **/
    private class CommentList extends AsyncTask<String, String, String> {

        /**
         * Set on the failure paths but not shown to the user by this task.
         */
        String msg = "暂无评论";
        boolean flag = true;
        /** The page read in the background; it joins commentEntities on the main thread. */
        private ArrayList<Comment> rows = new ArrayList<Comment>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Without a network, flag makes doInBackground return "n" at once. The progress bar
            // still starts so that onPostExecute, which stops it, runs the same path.
            if (!Utils.isOpenNetwork(CommActivity.this)) {
                msg = "当前网络不可用";
                pull_list_view.onRefreshComplete();
                flag = false;
            }
            common_progressbar.setVisibility(View.VISIBLE);
            common_progress_tv.setText("正在加载...");
            animationDrawable.start();
            // On page 1 the old rows are cleared and the adapter refreshed before the request, so
            // stale comments vanish even if the load fails.
            if (CommentPage == 1) {
                commentEntities.clear();
                handler.sendEmptyMessage(0);
            }
        }

        @Override
        protected String doInBackground(String... params) {

            if (!flag) {
                return "n";
            }

            // Sends the page number as "page", the page size under "pageindex" and the work id as
            // "JectId".
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("page", CommentPage + "");
            map.put("pageindex", CommentPageCount + "");
            map.put("JectId", caseId + "");
            try {
                String json = HttpTool.postHttp("API/Square/CaseCommentsList",
                        map);
                JSONObject ob = new JSONObject(json);
                String status = ob.getString("Status");
                CommentTotal = ob.getInt("PageTotal");
                // Ceiling division treating "PageTotal" as the comment count: 25 comments gives
                // (24)/10+1 = 3 pages, and 0 gives (-1)/10+1 = 0+1 = 1, because Java division
                // truncates toward zero.
                CommentPageTotal = (CommentTotal - 1) / CommentPageCount + 1;
                if ("y".equals(status)) {
                    String data = ob.getString("Data");
                    if (data == null) {
                        return "n";
                    }
                    // Each element goes through Comment.getInstance into rows, not
                    // commentEntities, so the list the adapter reads is never touched from the
                    // background thread.
                    JSONArray array = new JSONArray(data);
                    for (int i = 0; i < array.length(); i++) {
                        Comment entity = Comment.getInstance(array
                                .getJSONObject(i));
                        rows.add(entity);
                    }
                    return "y";

                } else {
                    // Any parse or network exception skips this and falls through to "n".
                    msg = ob.getString("Msg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "n";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The bar is hidden only when the animation is still running, so it stays up if
            // something else has already stopped the animation.
            if(animationDrawable.isRunning())
            {
                animationDrawable.stop();
                common_progressbar.setVisibility(View.GONE);
            }
            // Closes the pull indicator for pull-started loads; the initial load and reloads after
            // posting don't start one.
            if (pull_list_view.isRefreshing()) {
                pull_list_view.onRefreshComplete();
            }
            if ("y".equals(result)) {
                nocontent.setVisibility(View.GONE);
                commentEntities.addAll(rows);
                handler.sendEmptyMessage(0);
            } else {
                // The empty view shows on any failure, including a failed later page while earlier
                // rows are still listed.
                nocontent.setVisibility(View.VISIBLE);
                // A failed next page is asked for again by the next pull.
                if (CommentPage > 1) CommentPage--;
            }
        }

    }

    /**
     * Holds its row's position at bind time and reads commentEntities when tapped, so the tap uses
     * whatever is at that index then.
     */
    private class ItemClick implements View.OnClickListener {

        private int position;

        public ItemClick(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // 点击自己发布的评论时恢复为普通评论
            Comment entity = commentEntities.get(position);
            // Tapping your own comment always returns to plain comment mode and sets open so the
            // next tap on another user's row starts a reply.
            if (Common.currUser != null && Common.currUser.isLogin()
                    && Common.currUser.getId() == entity.getUser_id()) {

                comment_et.setHint("我有话要说~");
                submit_tv.setText("评论");
                replyId = -1;
                open = true;
            } else {
                // Alternates: the first tap targets this row's author, and the next tap on any
                // non-own row cancels rather than retargeting.
                if (open) {
                    comment_et.setHint("回复:" + entity.getUser_name());
                    replyId = entity.getUser_id();

                    submit_tv.setText("回复");
                    open = false;
                } else {

                    comment_et.setHint("我有话要说~");
                    submit_tv.setText("评论");
                    replyId = -1;
                    open = true;
                }
            }
        }

    }

    private class CIVCLICK implements View.OnClickListener {

        private int position;

        public CIVCLICK(int position) {
            this.position = position;

        }

        @Override
        public void onClick(View v) {

            // Opens the tapped author's detail screen, passing their user id as "userid".
            Intent intent = new Intent(CommActivity.this,
                    DiscoverAuthorDetailActivity.class);
            intent.putExtra("userid", commentEntities.get(position)
                    .getUser_id());
            startActivity(intent);
        }

    }

    private class MyAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // The row count follows the list, so the clear on page 1 empties the view as soon as
            // handler notifies.
            return commentEntities.size();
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

            // Recycled views are reused. Both click listeners are set again on each bind, so a
            // reused view acts on its new position and not the old one.
            if (null == convertView) {
                convertView = View.inflate(CommActivity.this,
                        R.layout.discover_detail_item, null);
            }

            CircleImageView civ = (CircleImageView) convertView.findViewById(R.id.civ_discover_detail_item);

            civ.setClickable(true);
            civ.setOnClickListener(new CIVCLICK(position));
            convertView.setOnClickListener(new ItemClick(position));
            TextView name = (TextView) convertView
                    .findViewById(R.id.tv_discover_detail_item_name);
            TextView content = (TextView) convertView
                    .findViewById(R.id.tv_discover_detail_item_content);
            if(!commentEntities.isEmpty()){
                imageLoader.displayImage(
                        Common.HOST+commentEntities.get(position).getFaceimg(), civ,options);
                String vip=commentEntities.get(position).getVip();
                // "1" gets the VIP name color and "0" black. Any other value, or a missing one,
                // leaves whatever color the recycled view last had.
                if(vip!=null&&!"null".equals(vip)){
                    if("1".equals(vip)){
                        name.setTextColor(getResources().getColor(R.color.vip_name));
                    }else if("0".equals(vip)){
                        name.setTextColor(getResources().getColor(R.color.common_black));
                    }
                }
                name.setText(commentEntities.get(position).getUser_name());
                // When a reply target name is present and is not the literal text "null", the
                // content is built as HTML with a gray bold "回复：name" prefix and rendered through
                // Html.fromHtml; otherwise the plain content is shown.
                if(!TextUtils.isEmpty(commentEntities.get(position).getReply_user_name())&&!commentEntities.get(position).getReply_user_name().equals("null")){
                    String newMessageInfo = "<font color='gray'><b>回复："+commentEntities.get(position).getReply_user_name()+"</b></font> "+commentEntities.get(position).getContent();
                    content.setText(Html.fromHtml(newMessageInfo));
                }else {
                    content.setText(commentEntities.get(position).getContent());
                }
            }
            return convertView;
        }
    }

    private class CommentTask extends AsyncTask<String, String, String> {

        String msg;
        boolean flag = true;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // As in CommentList, no network turns doInBackground into an immediate "n", and
            // onPostExecute then toasts this message.
            if (!Utils.isOpenNetwork(CommActivity.this)) {
                msg = "当前网络不可用";
                flag = false;
            }
            common_progressbar.setVisibility(View.VISIBLE);
            common_progress_tv.setText("正在评论...");
            animationDrawable.start();
        }

        @Override
        protected String doInBackground(String... params) {
            if (!flag) {
                return "n";
            }
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("JectId", caseId + "");
            // Relies on the click handler having checked that currUser exists and is logged in
            // before starting the task.
            map.put("UserID", Common.currUser.getId() + "");
            // "replyId" is sent only in reply mode, so a plain comment omits the key.
            if (replyId != -1) {
                map.put("replyId", replyId + "");
            }
            map.put("Comment", params[0]);

            try {
                String json = HttpTool.postHttp("API/Square/CommentCase", map);
                JSONObject ob = new JSONObject(json);
                // Msg is read before Status so the server's text can be toasted on an error
                // status; on an exception msg stays null.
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
            if(animationDrawable.isRunning())
            {
                animationDrawable.stop();
                common_progressbar.setVisibility(View.GONE);
            }
            // The keyboard is hidden whether the post succeeded or not.
            InputMethodManager manager = ((InputMethodManager) CommActivity.this
                    .getSystemService(Context.INPUT_METHOD_SERVICE));
            manager.hideSoftInputFromWindow(comment_et.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
            if ("y".equals(result)) {
                comment_et.setText("");
                comment_et.setHint("我有话要说~");
                submit_tv.setText("评论");
                replyId = -1;
                // photoImages and myBaskShowEntity keep the count as a string, so it is parsed,
                // incremented and turned back into a string, for example "4" becomes "5".
                // collectionEntity keeps it as an int.
                if (Common.photoImages != null) {
                    Common.photoImages.setCommentSum((Integer
                            .parseInt(Common.photoImages
                                    .getCommentSum()) + 1) + "");
                }
                if (Common.collectionEntity != null) {
                    Common.collectionEntity.setCommentSum(Common.collectionEntity.getCommentSum()+1);
                }
                if(Common.myBaskShowEntity!=null){
                    Common.myBaskShowEntity.setCommentSum((Integer
                            .parseInt(Common.myBaskShowEntity
                                    .getCommentSum()) + 1) + "");
                }
                // Only a successful post empties the list, and the reload starts again at page 1,
                // so the new comment and the earlier pages show and nothing is added twice.
                commentEntities.clear();
                // Resetting the page keeps the next bottom pull counting from page 1 of the fresh
                // list.
                CommentPage = 1;
                new CommentList().execute();
            } else {
                MyToast.show(CommActivity.this, msg, Toast.LENGTH_SHORT);
            }
        }

    }

}
