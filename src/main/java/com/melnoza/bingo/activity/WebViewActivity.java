/*
 * Shows a web page inside this activity. The title and URL come from the starting intent's "title"
 * and "url" extras, the dock shows a back icon and that title, and the page loads with JavaScript
 * enabled. A WebViewClient shows an animated loading bar from the moment a page starts until it
 * finishes. Each tapped link opens as a new instance of this same activity with the same title, so
 * going back leaves one page at a time.
 */
package com.melnoza.bingo.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnoza.bingo.R;

public class WebViewActivity extends Activity {

	private ImageView dock_left_iv;
	private TextView dock_center_tv;
	private WebView webview;

	private LinearLayout common_progressbar;
	private ImageView common_progress_iv;
	private TextView common_progress_tv;
	private AnimationDrawable animationDrawable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_view);

		common_progressbar = (LinearLayout) this.findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) this.findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) this.findViewById(R.id.common_progress_tv);
		// The loading_image resource must be an animation-list, because the next line casts the
		// view's background to AnimationDrawable.
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		animationDrawable = (AnimationDrawable) common_progress_iv.getBackground();

		dock_left_iv = (ImageView) this.findViewById(R.id.dock_left_iv);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_left_iv.setVisibility(View.VISIBLE);

		dock_center_tv = (TextView) this.findViewById(R.id.dock_center_tv);
		dock_center_tv.setVisibility(View.VISIBLE);
		dock_center_tv.setText(getIntent().getStringExtra("title"));

		webview = (WebView) this.findViewById(R.id.webView1);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.loadUrl(getIntent().getStringExtra("url"));
		webview.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				common_progressbar.setVisibility(View.VISIBLE);
				common_progress_tv.setText("正在加载...");
				animationDrawable.start();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The bar is hidden only while an animation started by onPageStarted is still
				// running, so a finish with no matching start leaves the views as they are.
				if (animationDrawable.isRunning()) {
					animationDrawable.stop();
					common_progressbar.setVisibility(View.GONE);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				// A server redirect or a script's navigation loads in this view; a tapped link
				// goes on below
				return request.hasGesture() && !request.isRedirect()
						&& shouldOverrideUrlLoading(view, request.getUrl().toString());
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// A tapped link opens in a new instance of this activity
				Intent intent = new Intent(WebViewActivity.this, WebViewActivity.class);
				// The new page keeps this page's title, not the link's, so every page opened from
				// here shows the title of the first one.
				intent.putExtra("title", getIntent().getStringExtra("title"));
				intent.putExtra("url", url);
				startActivity(intent);
				return true;
			}

		});
	}

	/**
	 * Click handler for the dock's left button. It closes this page and plays the back slide
	 * animations in place of the default transition.
	 */
	public void clickLeft(View view) {
		super.finish();
		this.overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
	}

}
