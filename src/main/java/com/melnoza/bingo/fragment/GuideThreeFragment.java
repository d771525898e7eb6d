/*
 * Inflates a page with one text view that fades in when anim is called. This class never calls
 * anim itself, and anim needs onActivityCreated to have run first so that textview1 is set.
 */
package com.melnoza.bingo.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnoza.bingo.R;
import com.nineoldandroids.animation.ObjectAnimator;

public class GuideThreeFragment extends Fragment {

	private TextView textview1;
	private View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.guid_three_fragment, container,
				false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		textview1 = (TextView) rootView.findViewById(R.id.textView1);
	}

	public void anim() {
		// With keyframes 0, 0, 1, the text stays invisible for the first half of the animation's
		// progress and then fades in.
		ObjectAnimator.ofFloat(textview1,"alpha",0f,0f,1f).setDuration(500).start();
	}

}
