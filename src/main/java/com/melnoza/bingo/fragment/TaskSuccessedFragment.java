package com.melnoza.bingo.fragment;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melnoza.bingo.R;
import com.melnoza.bingo.activity.FindServiceDetailActivity;
import com.melnoza.bingo.activity.PingjiaActivity;
import com.melnoza.bingo.common.Common;
import com.melnoza.bingo.entity.FindServiceEntity;
import com.melnoza.bingo.refresh.PullToRefreshBase;
import com.melnoza.bingo.refresh.PullToRefreshListView;
import com.melnoza.bingo.util.HttpTool;
import com.melnoza.bingo.util.MyToast;
import com.melnoza.bingo.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的任务 - 已完成的
 *
 */
public class TaskSuccessedFragment extends Fragment {

    private View rootView;
    private PullToRefreshListView myTaskSuccessed;
    private int page=1;//第一页
    private int pageCount=10;//每页条数
    private int pageTotal=1;//总页数
    private LinearLayout common_progressbar;
    private ImageView common_progress_iv;
    private TextView common_progress_tv;
    private AnimationDrawable animationDrawable;
    private ArrayList<FindServiceEntity> mytaskEntities= new ArrayList<FindServiceEntity>();
    private LinearLayout nocontent;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        initView(inflater,container);
        return rootView;
    }
    /**初始化视图*/
    private void initView(LayoutInflater inflater, ViewGroup container) {
        // Same views as the photographer's completed orders.
        rootView =inflater.inflate(R.layout.my_order_successed, container, false);
        nocontent=(LinearLayout)rootView.findViewById(R.id.iv_nocontent);
        myTaskSuccessed = (PullToRefreshListView) rootView.findViewById(R.id.my_order_successed);
        myTaskSuccessed.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

            @Override
            public void onRefresh() {
                if (myTaskSuccessed.hasPullFromTop()) {
                    page=1;
                    new MyTaskSuccess().execute();
                } else {
                    if ((page+1)<=pageTotal) {
                        page++;
                        new MyTaskSuccess().execute();
                    } else {
                        MyToast.show(getActivity(), "已经是最后一页", Toast.LENGTH_SHORT);
                        myTaskSuccessed.onRefreshComplete();
                    }
                }
            }
        });

        /******正在加载******/
        common_progressbar = (LinearLayout) rootView.findViewById(R.id.common_progressbar);
        common_progress_iv = (ImageView) rootView.findViewById(R.id.common_progress_iv);
        common_progress_tv = (TextView) rootView.findViewById(R.id.common_progress_tv);
        common_progress_iv.setBackgroundResource(R.anim.loading_image);
        animationDrawable = (AnimationDrawable) common_progress_iv.getBackground();

        new MyTaskSuccess().execute();
    }

    private MyAdapter adapter;
    public Handler handler =new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if(adapter==null){
                        adapter=new MyAdapter();
                        myTaskSuccessed.getRefreshableView().setAdapter(adapter);
                    }else{
                        adapter.notifyDataSetChanged();
                    }
                    break;
                case 1://列表为空时重新加载第一页
                    if(mytaskEntities.size()==0){
                        page=1;
                        new MyTaskSuccess().execute();
                    }
                    break;
                case 2://重新加载第一页
                    page=1;
                    new MyTaskSuccess().execute();
                    break;
            }
        };
    };
    @Override
    public void onResume() {
        super.onResume();
        // A task evaluated in PingjiaActivity gets its new status there, so the rows are redrawn.
        handler.sendEmptyMessage(0);
    }


    /**
     * 已完成的任务 异步加载
     *
     */
    private class MyTaskSuccess extends AsyncTask<String, String, String>{
        private boolean flag=true;
        private String msg;
        private ArrayList<FindServiceEntity> rows=new ArrayList<FindServiceEntity>();
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!Utils.isOpenNetwork(getActivity())) {
                msg="当前网络不可用";
                flag=false;
                myTaskSuccessed.onRefreshComplete();
            }
            if (page==1) {
                common_progressbar.setVisibility(View.VISIBLE);
                common_progress_tv.setText("正在加载...");
                animationDrawable.start();
                mytaskEntities.clear();
                handler.sendEmptyMessage(0);
            }
        }
        @Override
        protected String doInBackground(String... params) {
            if (!flag) {
                return "n";
            }
            //请求数据
            HashMap<String,String> map = new HashMap<String,String>();
            map.put("UserId",Common.currUser.getId()+"");// 发布人ID,
            map.put("page",page+"");// 页码,
            map.put("pageindex",pageCount+"");//每页条数,
            map.put("Status", "1");// 已完成
            try {
                String str = HttpTool.postHttp("API/MyTask/GetTaskList",map);
                JSONObject ob = new JSONObject(str);
                String status = ob.getString("Status");
                msg = ob.getString("Msg");
                int total=ob.getInt("PageTotal");//总记录条数
                pageTotal=(total-1)/pageCount+1;//总页数
                if("y".equals(status)){
                    JSONArray data = ob.getJSONArray("Data");//数据
                    // Rows are collected here and handed to the shown list on the main thread.
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject jsonObject = data.getJSONObject(i);
                        FindServiceEntity instanceTask = FindServiceEntity.getTaskInstancenew(jsonObject);//任务列表, with PersonName for PingjiaActivity
                        rows.add(instanceTask);//添加到数组中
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
            if (myTaskSuccessed.isRefreshing()) {
                myTaskSuccessed.onRefreshComplete();
            }
            // A first page replaces the rows, also those of a first-page load that ran alongside.
            if (page==1) {
                mytaskEntities.clear();
            }
            mytaskEntities.addAll(rows);
            handler.sendEmptyMessage(0);//更新任务列表
            if("y".equals(result)){//加载成功
                nocontent.setVisibility(View.GONE);
            }else if(page>1){// A failed later page steps back, so the next pull asks for it again
                page--;
            }else{//加载失败
                nocontent.setVisibility(View.VISIBLE);
            }
        }
    }

    /**数据适配器*/
    private class MyAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return mytaskEntities.size();
        }

        @Override
        public Object getItem(int position) {
            return mytaskEntities.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView==null){
                convertView=View.inflate(getActivity(), R.layout.my_order_condent_item, null);
            }
            FindServiceEntity entity=mytaskEntities.get(position);
            LinearLayout ll_condent =(LinearLayout) convertView.findViewById(R.id.ll_my_order_condent_item);
            ll_condent.setOnClickListener(new ItemClickListener(entity));
            TextView titleTV=(TextView) convertView.findViewById(R.id.tv_my_order_condent_item_title);
            TextView countTV=(TextView) convertView.findViewById(R.id.tv_my_order_condent_item_count);
            TextView moneyTV=(TextView) convertView.findViewById(R.id.tv_my_order_condent_item_money);
            titleTV.setText(entity.getTitle());//标题
            countTV.setText(entity.getPartSum()+"个投标");//投标数
            moneyTV.setText(entity.getMoney());//报价
            TextView time_tv=(TextView) convertView.findViewById(R.id.my_order_condent_item_time);//时间
            time_tv.setVisibility(View.VISIBLE);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            time_tv.setText(dateFormat.format(entity.getEndDate()));
            int status = Integer.parseInt(entity.getStatus());
            TextView paishe_tv=(TextView) convertView.findViewById(R.id.my_order_condent_item_paishe);
            LinearLayout pingjia_ll=(LinearLayout) convertView.findViewById(R.id.my_order_condent_item_pingjia);
            paishe_tv.setVisibility(View.GONE);
            pingjia_ll.setVisibility(View.GONE);
            if(status==5){
                // 已验收, 等待评价
                pingjia_ll.setVisibility(View.VISIBLE);
                pingjia_ll.setOnClickListener(new PingjiaClickListener(entity));
            }else if(status>=6){
                paishe_tv.setVisibility(View.VISIBLE);
                paishe_tv.setText("已完成");
            }
            return convertView;
        }

    }
    private class ItemClickListener implements View.OnClickListener{
        private FindServiceEntity entity;

        public ItemClickListener(FindServiceEntity entity) {
            this.entity = entity;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), FindServiceDetailActivity.class);
            intent.putExtra("TID", entity.getID());
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
        }

    }
    /**评价 (晒单)*/
    private class PingjiaClickListener implements View.OnClickListener{
        private FindServiceEntity entity;

        public PingjiaClickListener(FindServiceEntity entity) {
            this.entity = entity;
        }

        @Override
        public void onClick(View v) {
            // PingjiaActivity reads the task from Common and sets its status to 6 when done.
            Common.findServiceEntity = entity;
            Intent intent = new Intent(getActivity(), PingjiaActivity.class);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
        }

    }
}
