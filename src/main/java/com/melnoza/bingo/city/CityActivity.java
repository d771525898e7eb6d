/*
 * Shows a searchable list of city names and hands the tapped one back to the caller. onCreate
 * binds the ListView to an ArrayAdapter backed by the mutable cities list. filter refills that
 * list from the fixed CITIES array whenever the search text changes, then tells the adapter to
 * redraw. Tapping a row puts its name under the extra "cityName", sets RESULT_OK and closes
 * through clickLeft, which also plays the back slide animation.
 */
package com.melnoza.bingo.city;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melnoza.bingo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择城市: returns the chosen name as the String extra "cityName".
 */
public class CityActivity extends Activity {

    /**
     * The source for every search; filter only reads it, so clearing the search restores the full
     * list in this order.
     */
    private static final String[] CITIES = { "北京", "上海", "广州", "深圳", "天津", "重庆",
            "杭州", "南京", "苏州", "无锡", "宁波", "武汉", "成都", "西安", "长沙", "郑州",
            "青岛", "济南", "沈阳", "大连", "哈尔滨", "长春", "石家庄", "太原", "合肥", "福州",
            "厦门", "南昌", "南宁", "昆明", "贵阳", "海口", "三亚", "兰州", "西宁", "银川",
            "乌鲁木齐", "呼和浩特", "拉萨", "东莞", "佛山", "珠海", "温州", "徐州", "烟台", "洛阳" };

    private ImageView dock_left_iv;
    private TextView dock_center_tv;
    private EditText search_et;
    private ListView city_lv;
    /**
     * The adapter holds this same list object, so filter must clear and add to it in place;
     * assigning a new list would leave the adapter showing the old one.
     */
    private List<String> cities = new ArrayList<String>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.city);
        dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
        dock_left_iv.setVisibility(View.VISIBLE);
        dock_left_iv.setImageResource(R.drawable.back);
        dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
        dock_center_tv.setVisibility(View.VISIBLE);
        dock_center_tv.setText("选择城市");

        city_lv = (ListView) findViewById(R.id.city_lv);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, cities);
        city_lv.setAdapter(adapter);
        city_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // position indexes the current filtered list, which is exactly what the adapter
                // shows, so the name matches the tapped row.
                intent.putExtra("cityName", cities.get(position));
                setResult(RESULT_OK, intent);
                // setResult comes before finish so the result reaches the caller; null is passed
                // because clickLeft does not use its view.
                clickLeft(null);
            }
        });

        search_et = (EditText) findViewById(R.id.city_search_et);
        search_et.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimming means a search of only spaces behaves like an empty key and shows every
                // city.
                filter(s.toString().trim());
            }
        });
        // Fills the list at start: the empty key is contained in every name, so all cities appear.
        filter("");
    }

    /**
     * Shows the cities whose name contains key.
     */
    private void filter(String key) {
        cities.clear();
        for (int i = 0; i < CITIES.length; i++) {
            // A plain substring test; for example, key "南" keeps 南京, 济南, 南昌 and 南宁, in array
            // order.
            if (CITIES[i].contains(key)) {
                cities.add(CITIES[i]);
            }
        }
        // Without this the ListView keeps drawing the rows from before the list changed.
        adapter.notifyDataSetChanged();
    }

    public void clickLeft(View view) {
        finish();
        // Called right after finish so the closing screen slides out with the back animation.
        overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
    }
}
