/*
 * Shows the help layout under a header with a back icon and a title, and closes with the back
 * slide transition when clickLeft is called.
 */
package com.melnoza.bingo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnoza.bingo.R;

public class HelpActivity extends Activity {

    private TextView dock_center_tv;
    private ImageView dock_left_iv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
        dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
        dock_left_iv.setVisibility(View.VISIBLE);
        dock_left_iv.setImageResource(R.drawable.back);
        dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
        dock_center_tv.setVisibility(View.VISIBLE);
        dock_center_tv.setText("帮助");
    }

    /**
     * 返回
     *
     * @param view
     */
    public void clickLeft(View view) {
        // finish comes before overridePendingTransition so the custom back animations apply to
        // this exit.
        finish();
        overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
    }

}
