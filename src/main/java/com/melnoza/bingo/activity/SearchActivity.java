/*
 * Collects search filters and hands them back to the calling screen. Type and price are picked
 * from two bottom dialogs whose entries call getType and getPrice, and the area comes back from
 * CityActivity through onActivityResult. None of the three picker fields accepts typing. The
 * search button packs the keyword, type id, area and price into an intent returned with result
 * code 500, then closes through clickLeft. An "index" extra of 1 hides the price row.
 */
package com.melnoza.bingo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnoza.bingo.R;
import com.melnoza.bingo.city.CityActivity;
import com.melnoza.bingo.ui.MyDialogDefault;

public class SearchActivity extends Activity {
	private ImageView dock_left_iv;
	private TextView dock_center_tv;

	private EditText search_conditions_et;
	private EditText search_type_et;
	private EditText search_area_et;
	private EditText search_price_et;
	private LinearLayout search_type_ll;
	private LinearLayout search_area_ll;
	private LinearLayout search_price_ll;

	private MyDialogDefault dialog;
	private MyDialogDefault dialog2;
	
	private View dialogView;// 自定义dialog
	private View dialogView2;// 自定义dialog

	private int index;
	private Button search_but;
	/**
	 * Type id read from the chosen entry's tag, and what the result's "type" carries instead of
	 * the shown text; it stays -1 until a type is picked.
	 */
	private int CID = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setVisibility(View.VISIBLE);
		dock_center_tv.setText("广场");
		
		index = this.getIntent().getIntExtra("index", -1);
		search_conditions_et = (EditText) findViewById(R.id.search_conditions_et);
		search_type_et = (EditText) findViewById(R.id.search_type_et);
		search_area_et = (EditText) findViewById(R.id.search_area_et);
		search_price_et = (EditText) findViewById(R.id.search_price_et);
		// TYPE_NULL keeps the keyboard away, so these fields are filled only by the pickers.
		search_type_et.setInputType(InputType.TYPE_NULL);
		search_area_et.setInputType(InputType.TYPE_NULL);
		search_price_et.setInputType(InputType.TYPE_NULL);
		search_type_ll = (LinearLayout) findViewById(R.id.search_type_ll);
		search_area_ll = (LinearLayout) findViewById(R.id.search_area_ll);
		search_price_ll = (LinearLayout) findViewById(R.id.search_price_ll);
		if (index == 1) {
			search_price_ll.setVisibility(View.GONE);
		}
		search_but = (Button) findViewById(R.id.search_but);
		search_type_ll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.show(search_type_ll, MyDialogDefault.DialogAnimStyle.ANIM_GROW_FROM_BOTTOM, false, true);
			}
		});
		search_area_ll.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(SearchActivity.this,CityActivity.class);
				// Request code 500 is checked in onActivityResult to pick up the chosen city.
				startActivityForResult(intent, 500);
				overridePendingTransition(R.anim.translate_in,
						R.anim.translate_out);
			}
		});
		search_price_ll.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog2.show(search_price_ll, MyDialogDefault.DialogAnimStyle.ANIM_GROW_FROM_BOTTOM, false, true);
			}
		});
		
		search_but.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				// Each field is sent as its shown text, even when empty.
				intent.putExtra("conditions", search_conditions_et.getText().toString());
				intent.putExtra("type", CID);
				intent.putExtra("area", search_area_et.getText().toString());
				intent.putExtra("price", search_price_et.getText().toString());
				// Set before clickLeft finishes the activity so the caller receives it; clickLeft
				// ignores its view argument, hence null.
				setResult(500, intent);
				clickLeft(null);
			}
		});
		
		// The dialogs are built at the end of onCreate; the listeners above only use them on a
		// later tap.
		dialog = new MyDialogDefault(this);
		dialogView = View.inflate(this, R.layout.search_type_dialog, null);
		dialog.setRootView(dialogView);
		
		dialog2 = new MyDialogDefault(this);
		dialogView2 = View.inflate(this, R.layout.search_price_dialog, null);
		dialog2.setRootView(dialogView2);
	}
	
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}



	public void clickLeft(View view) {
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		// Hides the keyboard before closing so it does not stay over the previous screen.
		imm.hideSoftInputFromWindow(search_conditions_et.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		finish();
		overridePendingTransition(R.anim.translate_out_back,
				R.anim.translate_in_back);
	};
	
	public void getType(View view) {
		// The entry's tag must hold an integer string; a missing tag or a non-number throws here.
		CID = Integer.parseInt(view.getTag().toString());
		search_type_et.setText(((TextView)view).getText());
		dialog.dismiss();
	}
	
	public void getPrice(View view) {
		// Price keeps no separate id, only the entry's text.
		search_price_et.setText(((TextView)view).getText());
		dialog2.dismiss();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode==500&&data!=null) {
			String cityName=data.getStringExtra("cityName");
			// An empty or missing city leaves the current area text unchanged.
			if (!TextUtils.isEmpty(cityName)) {
				search_area_et.setText(cityName);
			}
		}
	};
	
}
