/*
 * Shows HTML content fetched from WebserviceAPIsManager in a WebView, with a back button.
 * onCreateView inflates the layout, stores the root in the static mMainView, wires the button and
 * starts a background fetch. The fetched result is loaded into the WebView on the UI thread, and a
 * progress bar shows while the fetch runs. setHandler must be called before the back button is
 * pressed while a current user id is set, because that path sends to mHandler.
 */
package com.jalnevik.walbum.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;

import com.jalnevik.walbum.R;
import com.jalnevik.walbum.model.DataKeeper;
import com.jalnevik.walbum.model.WebserviceAPIsManager;

public class PrivacyViewFragment extends Fragment {
	
	/**
	 * Static, so every instance shares it; onCreateView assigns it before setOnClickListener reads
	 * it.
	 */
	private static View mMainView;
	
	private ProgressBar mProgressBar;
			
	private WebView mWebView;
	
	private Handler mHandler;
	
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.fragment_privacypolicy, container, false);
		
		mWebView = (WebView)rootView.findViewById(R.id.webView);
		
		mProgressBar = (ProgressBar)rootView.findViewById(R.id.progressBar);
		
		mMainView = rootView;
				
		setOnClickListener();
		
		loadWebView();
		
		return rootView;
	}
   
    @Override
    public void onDestroy() {
    	System.gc();
    	super.onDestroy();
    }
    
    public void setHandler(Handler handler) {
    	mHandler = handler;
    }
    
    private void setOnClickListener() {
    	((Button)mMainView.findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				// With no current user id (null or empty), the fragment removes itself with a
				// slide animation; otherwise message 8 goes to the owner's handler.
				if(DataKeeper.keeper().mCurrentUserId == null || DataKeeper.keeper().mCurrentUserId.equals("")) {
					getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right).
					remove(PrivacyViewFragment.this).commit();
					
				} else {
					Message msg = new Message();
					msg.what = 8;
					mHandler.sendMessage(msg);
				}
			}
		});
    }
   
    private void loadWebView() {
    	mProgressBar.setVisibility(View.VISIBLE);
    	
    	new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs off the UI thread, so the view updates below are posted back with
				// runOnUiThread, since views may only be touched there.
				final String contents = WebserviceAPIsManager.manager().getContents(1);
				
				// The screen may have been left while the fetch ran.
				if (getActivity() == null)
					return;
				getActivity().runOnUiThread(new Runnable() { 
					@Override
					public void run() {
						mProgressBar.setVisibility(View.GONE);
						
						mWebView.loadData(contents, "text/html", "utf-8");
					}
				 });
				
			}
		}).start();
    }
}
