/*
 * Builds one intro page: a full-width frame holding an image view that shows a drawable chosen by
 * resource id. The id comes from newInstance, is stored in the arguments and read back in
 * onCreate, so a fragment the system recreates shows the same image.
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

public final class IntroViewsFragment extends Fragment {
	/**
	 * -1 means no image. Only positive ids are set on the view, and the id is set only through
	 * newInstance, which also keeps it in the arguments for a recreated instance.
	 */
	private int introImageResID = -1;

    public static IntroViewsFragment newInstance(int tutorialImageResID) {
    	IntroViewsFragment fragment = new IntroViewsFragment();
    	// The field is set directly and also saved in the arguments, because a recreated instance
    	// is built with the no-argument constructor and only the arguments carry over.
    	fragment.introImageResID = tutorialImageResID;
    	Bundle args = new Bundle();
    	args.putInt("introImageResID", tutorialImageResID);
    	fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the id, using -1 when the key is absent.
        if (getArguments() != null)
        	introImageResID = getArguments().getInt("introImageResID", -1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ImageView tutorialView = new ImageView(getActivity());
        
        // Zero and negative ids leave the image view empty.
        if(introImageResID > 0)
        	tutorialView.setImageResource(introImageResID);
        
        tutorialView.setScaleType( ImageView.ScaleType.FIT_CENTER );
        FrameLayout layout = new FrameLayout( getActivity() );
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.addView( tutorialView );

        return layout;
    }
}
