/*
 * Inflates a page with two text views and animates them as soon as the host activity is created,
 * because onActivityCreated calls anim directly.
 */
package com.melnoza.bingo.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnoza.bingo.R;
import com.melnoza.bingo.util.Utils;
import com.nineoldandroids.animation.ObjectAnimator;

public class GuideOneFragment extends Fragment {

	private TextView textview1;
	private TextView textview2;
	private View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.guid_one_fragment, container,
				false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		textview1 = (TextView) rootView.findViewById(R.id.textView1);
		textview2 = (TextView) rootView.findViewById(R.id.textView2);
		anim();
	}

	public void anim() {
		// Both views start one screen width to the right, off screen, and slide to 0. They then
		// overshoot in opposite directions, 40 px right here and 40 px left below, before settling
		// back at 0 over 1500 ms.
		ObjectAnimator.ofFloat(textview1, "translationX",
				Utils.getScreenWidth(getActivity()), 0, 40, 0)
				.setDuration(1500).start();

		ObjectAnimator.ofFloat(textview2, "translationX",
				Utils.getScreenWidth(getActivity()), 0, -40, 0)
				.setDuration(1500).start();
	}

}
