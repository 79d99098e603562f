/*
 * Shows one tutorial image, chosen by a drawable resource id. newInstance stores the id both in a
 * field and in the arguments, and onCreate restores it from the arguments. onCreateView shows it
 * in an ImageView wrapped in a FrameLayout that fills its parent.
 */
package com.jalnevik.walbum.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

public final class TutorialViewsFragment extends Fragment {
	/**
	 * -1 means no image has been given.
	 */
	private int tutorialImageResID = -1;
	
	/**
	 * The id is also kept in the arguments bundle, so an instance recreated by the framework
	 * reads it back in onCreate and still shows its image.
	 */
	public static TutorialViewsFragment newInstance(int tutorialImageResID) {
		TutorialViewsFragment fragment = new TutorialViewsFragment();
		fragment.tutorialImageResID = tutorialImageResID;
		Bundle args = new Bundle();
		args.putInt("tutorialImageResID", tutorialImageResID);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null)
			tutorialImageResID = getArguments().getInt("tutorialImageResID", -1);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ImageView tutorialView = new ImageView(this.getActivity());
		// An id of zero or less, including the -1 default when the arguments lack it, leaves the
		// view blank.
		if (tutorialImageResID > 0) {
			tutorialView.setBackgroundResource(tutorialImageResID);
		}
		
		FrameLayout view = new FrameLayout(this.getActivity());
		LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
		view.setLayoutParams(layoutParam);
		view.addView(tutorialView);
		return view;
	}
}
