/*
 * Inflates its page layout and wires a start button that replaces the host activity with
 * LoginActivity. The view is inflated in onCreateView, and the button is looked up in
 * onActivityCreated, so the click listener exists only after the host activity has been created.
 */
package com.melnoza.bingo.fragment;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnoza.bingo.R;
import com.melnoza.bingo.activity.LoginActivity;

public class GuideFourFragment extends Fragment {
	private AnimationDrawable animationDrawable;  
	@SuppressWarnings("unused")
	private ImageView common_progress_iv;
	private View rootView;
	private TextView start;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.guid_four_fragment, container,
				false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		start = (TextView) rootView.findViewById(R.id.guide_four_start);
		
		start.setOnClickListener(new View.OnClickListener() {  
			  
            @Override  
            public void onClick(View v) {  
            	Intent intent = new Intent(getActivity(),LoginActivity.class);
            	startActivity(intent);
            	// Finishing the host activity removes this page from the back stack, so pressing
            	// Back on the login screen does not return here. The custom transition is applied
            	// right after startActivity and finish.
            	getActivity().finish();
            	getActivity().overridePendingTransition(R.anim.login_translate_in, R.anim.login_translate_out);
            }  
        }); 
		
	}


	public void anim() {
		
	}

}
