/*
 * Inflates a page with two text views that slide in from opposite sides when anim runs. This class
 * never calls anim itself, so a caller must wait until onActivityCreated has found both views.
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

public class GuideTwoFragment extends Fragment {

	private TextView textview1;
	private TextView textview2;
	private View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.guid_two_fragment, container,
				false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		textview1 = (TextView) rootView.findViewById(R.id.textView1);
		textview2 = (TextView) rootView.findViewById(R.id.textView2);
	}

	public void anim() {
		// The trailing 0, 0 keyframes hold each view still, so it reaches its place after the
		// first third of the 1500 ms progress and stays there. textview1 enters from the left, and
		// textview2 below enters from the right.
		ObjectAnimator.ofFloat(textview1, "translationX",
				-Utils.getScreenWidth(getActivity()), 0, 0, 0)
				.setDuration(1500).start();

		ObjectAnimator.ofFloat(textview2, "translationX",
				Utils.getScreenWidth(getActivity()), 0, 0, 0)
				.setDuration(1500).start();
	}

}
