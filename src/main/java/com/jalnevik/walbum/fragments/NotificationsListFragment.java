/*
 * Lists the user's notifications fetched from the web service and handles taps on their items.
 * onCreateView starts getMyNotifications, whose worker thread stores the reply in
 * mNotificationsArray. Back on the main thread, it may show a one-time points guide dialog and
 * then builds a NotificationAdapter with this fragment as its click listener. The item callbacks
 * read mNotificationsArray by index to open a profile or a post detail, or to send a follow accept
 * or deny whose reply replaces the list. The host activity must implement DataPassListener and is
 * told MSG_REFRESH_NOTIFS on back and on detach.
 */
package com.jalnevik.walbum.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.jalnevik.walbum.R;
import com.jalnevik.walbum.activities.ProfileActivity;
import com.jalnevik.walbum.adapters.NotificationAdapter;
import com.jalnevik.walbum.library.SafeJSONArray;
import com.jalnevik.walbum.model.DataKeeper;
import com.jalnevik.walbum.model.WebserviceAPIsManager;
import com.jalnevik.walbum.utils.AppUtilities;
import com.jalnevik.walbum.utils.DataPassListener;
import com.jalnevik.walbum.utils.MacrosManager;
import com.jalnevik.walbum.utils.MyConstants;

public class NotificationsListFragment extends Fragment implements NotificationAdapter.NotificationItemClickListener {
	
	private ListView mListView;
	private SafeJSONArray mNotificationsArray;
	private NotificationAdapter mNotificationAdatper;
	private static View mMainView;
	private ProgressBar mProgressBar;
	/**
	 * Set in onAttach from the host activity; used to ask it to refresh notifications.
	 */
	DataPassListener mCallback;

	@Override   	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_notifications_list, container, false);
		mListView = (ListView) view.findViewById(R.id.listview_notifications);
		mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		
		((Button) view.findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The refresh request goes out before the removal, and onDetach sends it again
				// once the fragment is detached.
				mCallback.passData(MyConstants.MSG_REFRESH_NOTIFS);
				getActivity().getSupportFragmentManager().beginTransaction()
				.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
				.remove(NotificationsListFragment.this)
				.commit();
			}
		});
		mMainView = view;
		getMyNotifications();
		
		return view;
	}
	
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);

	    try {
	    	// The cast fails for a host that is not a DataPassListener; the new exception carries
	    	// only the activity's toString text.
	    	mCallback = (DataPassListener) activity;
	    } catch (ClassCastException e) {
	        throw new ClassCastException(activity.toString());
	    }
	}

	@Override
	public void onDetach() {
	    super.onDetach();
	    mCallback.passData(MyConstants.MSG_REFRESH_NOTIFS);
	}
	
	private void getMyNotifications() {
		
		mProgressBar.setVisibility(View.VISIBLE);
		
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				// The field is written on the worker thread and read afterwards on the main
				// thread; a null reply means the list and the new-notification count are left as
				// they were.
				mNotificationsArray = WebserviceAPIsManager.manager().getMyNotifications();
				
				MacrosManager.manager().performOnMainThread(new Runnable() {
					
					@Override
					public void run() {
						
						mProgressBar.setVisibility(View.INVISIBLE);
						// A fragment left before the reply came has no activity to show it in.
						if (getActivity() == null)
							return;
						showPointsGuideDialog();
						if (mNotificationsArray != null) {
							// The count is cleared only for a non-null reply; a failed fetch keeps
							// the unread number.
							DataKeeper.keeper().m_nNewNotifCount = 0;
							reloadListView();
						}
					}
				});
			}
		});
		
		thread.start();
	}
	
	private void showPointsGuideDialog() {
		
		if (mNotificationsArray == null)
			return;
		
		boolean toShowDialog = false;
		
		// Looks for any notification whose type is "like"; one is enough, e.g. types comment,
		// like, follow stop the loop at index 1.
		for (int idx = 0; idx < mNotificationsArray.length(); idx++) {
			if (mNotificationsArray.getJSONObject(idx).getString("type").equals("like")) {
				toShowDialog = true;
				break;
			}
		}
		
		SharedPreferences settings = getActivity().getSharedPreferences("Walbum", 0);
		// The preference defaults to true, so a first visit whose list holds a like shows the
		// dialog.
		toShowDialog = toShowDialog && settings.getBoolean(MyConstants.ARRAY_POINTS_TARGETS[1], true);
		// The flag is written false on every call that gets past the null check, even when the
		// list has no like, so any later list shows no dialog while the flag stays false.
		DataKeeper.writeBooleanToPreference(getActivity(), MyConstants.ARRAY_POINTS_TARGETS[1], false);
		
		if (toShowDialog) {
			// The dialog closes on a touch outside it or on a tap anywhere on the popup layout.
			final Dialog dialog = new Dialog(getActivity());
			
			//setting custom layout to dialog
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_points_guide_popup);
			dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			dialog.setCanceledOnTouchOutside(true);
			
			((FrameLayout) dialog.findViewById(R.id.layout_points_guide_popup)).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					dialog.dismiss();
				}
			});
			((ImageView) dialog.findViewById(R.id.imageview_points_guide)).setBackgroundResource(R.drawable.points_getvote_popup);
			dialog.show();
		}
	}
	
	private void reloadListView() {
		
		// A fresh adapter is made on each reload and given this fragment for item clicks; the
		// accept and deny handlers later update this adapter in place.
		mNotificationAdatper = new NotificationAdapter(getActivity());
		mNotificationAdatper.setItemClickListener(this);
		mNotificationAdatper.setNotificationsArray(mNotificationsArray);
		mListView.setAdapter(mNotificationAdatper);
	}

	@Override
	public void imageAvatarClicked(int index) {
		
		Intent intent = new Intent(getActivity(), ProfileActivity.class);
		// The profile is opened by the sender's username, with user_id left empty.
		intent.putExtra("user_id", "");
		intent.putExtra("user_name", mNotificationsArray.getJSONObject(index).getJSONObject("sender").getString("username"));
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	@Override
	public void imageMediaClicked(int index) {
		
		PostDetailFragment postDetailFragment = new PostDetailFragment();
		// The post id comes from the post object of the notification at that index.
		postDetailFragment.postId = mNotificationsArray.getJSONObject(index).getJSONObject("post").getString("postid");
		AppUtilities.transferFragment(getActivity(), postDetailFragment, true);
	}

	@Override
	public void buttonAcceptClicked(final int index) {
		
		mProgressBar.setVisibility(View.VISIBLE);
		
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				// The sender id is read from the current list on the worker thread, and the
				// server's reply then replaces the whole list; a failed call keeps the list.
				final SafeJSONArray result = WebserviceAPIsManager.manager().acceptFollow(mNotificationsArray.getJSONObject(index).getJSONObject("sender").getString("userid"));
				
				MacrosManager.manager().performOnMainThread(new Runnable() {
					
					@Override
					public void run() {
						
						mProgressBar.setVisibility(View.INVISIBLE);
						// The list and the adapter get the new list only when the reply is non-null.
						if (result != null) {
							mNotificationsArray = result;
							mNotificationAdatper.setNotificationsArray(mNotificationsArray);
						}
					}
				});
			}
		});
		
		thread.start();
	}

	@Override
	public void buttonDenyClicked(final int index) {
		
		mProgressBar.setVisibility(View.VISIBLE);
		
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				// Same flow as accept but calling denyFollow; a non-null reply replaces the list
				// and the adapter's data.
				final SafeJSONArray result = WebserviceAPIsManager.manager().denyFollow(mNotificationsArray.getJSONObject(index).getJSONObject("sender").getString("userid"));
				
				MacrosManager.manager().performOnMainThread(new Runnable() {
					
					@Override
					public void run() {
						
						mProgressBar.setVisibility(View.INVISIBLE);
						if (result != null) {
							mNotificationsArray = result;
							mNotificationAdatper.setNotificationsArray(mNotificationsArray);
						}
					}
				});
			}
		});
		
		thread.start();
	}
}
