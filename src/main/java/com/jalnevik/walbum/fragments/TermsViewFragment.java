/*
 * Shows terms content fetched from the web service in a WebView. onCreateView binds the views,
 * sets up the back button and starts loadWebView, which fetches the HTML on a new thread and hands
 * it to the WebView on the UI thread. The back button either messages the handler given through
 * setHandler or removes this fragment, depending on whether a user id is stored.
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

public class TermsViewFragment extends Fragment {
	private WebView mWebView = null;
	private ProgressBar mProgressBar = null;	// show when load data from webservice

	private static View mMainView;

	private Handler mHandler = null;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_termsofservice, container, false);
		mWebView = (WebView)view.findViewById(R.id.webView);
		mProgressBar = (ProgressBar)view.findViewById(R.id.progressBar);
		mMainView = view;
		
		setOnClickListener();
		loadWebView();
		return view;
	}
	
	@Override
	public void onDestroy() {
		System.gc();
		super.onDestroy();
	}
	
	/**
	 * Must be set before the back button is tapped while a user id is stored, since that path
	 * sends its message to this handler.
	 */
	public void setHandler(final Handler handler) {
		mHandler = handler;
	}

	/**
	 * This method sets listeners for view components
	 */
	private void setOnClickListener() {
		Button btnBack = (Button)mMainView.findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a non-empty current user id, the host is told through message code 8 to
				// handle leaving. With a null or empty id, the fragment removes itself.
				if (DataKeeper.keeper().mCurrentUserId != null && !DataKeeper.keeper().mCurrentUserId.equals("")) {
					Message msg = new Message();
					msg.what = 8;
					mHandler.sendMessage(msg);
				} else {
					getActivity().getSupportFragmentManager().beginTransaction()
							.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right).remove(TermsViewFragment.this).commit();
				}
			}
		});
	}
	
	private void loadWebView() {
		mProgressBar.setVisibility(View.VISIBLE);
		
		 new Thread(new Runnable() {
	          public void run() {
	        	  // Content id 0 is requested. The fetch stays off the UI thread, and only the
	        	  // view updates are posted back.
	        	  final String contents = WebserviceAPIsManager.manager().getContents(0);
	        	  // The screen may have been left while the fetch ran.
	        	  if (getActivity() == null)
	        		  return;
					getActivity().runOnUiThread(new Runnable() {
						  
						  public void run() {
							  mProgressBar.setVisibility(View.GONE);
							  // The fetched string is loaded as HTML with UTF-8 encoding.
							  mWebView.loadData(contents, "text/html", "utf-8");
						  }
					 	});
	          }
	      }).start();
	}
}
