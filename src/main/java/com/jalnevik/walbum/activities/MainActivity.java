/*
 * Hosts the app's bottom tab bar and swaps one fragment at a time into framelayout_main,
 * remembering the selected tab in tabViewType and any open More sub-screen in
 * currentSubViewTypeOfMore. During onCreate it wires the tab buttons, shows the feeds tab, and
 * checks Google Play Services; when the check passes it loads or obtains a GCM registration ID and
 * reports it to the backend on a worker thread. Unread-notification and new-post counts live in
 * the DataKeeper singleton, which the fragments share; this activity updates them from the server,
 * from incoming pushes and from the feed tab click. More sub-screens report back through
 * ViewManagementHandler, while other components call passData to trigger refreshes.
 */
package com.jalnevik.walbum.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalnevik.walbum.R;
import com.jalnevik.walbum.fragments.FeedsViewFragment;
import com.jalnevik.walbum.fragments.MapFeedsViewFragment;
import com.jalnevik.walbum.fragments.MapViewFragment;
import com.jalnevik.walbum.fragments.MoreViewFragment;
import com.jalnevik.walbum.fragments.NotificationSettingsViewFragment;
import com.jalnevik.walbum.fragments.PrivacyViewFragment;
import com.jalnevik.walbum.fragments.ReportProblemViewFragment;
import com.jalnevik.walbum.fragments.TermsViewFragment;
import com.jalnevik.walbum.fragments.WalbumGalleryFragment;
import com.jalnevik.walbum.library.SafeJSONObject;
import com.jalnevik.walbum.model.DataKeeper;
import com.jalnevik.walbum.model.WebserviceAPIsManager;
import com.jalnevik.walbum.utils.AppUtilities;
import com.jalnevik.walbum.utils.DataPassListener;
import com.jalnevik.walbum.utils.MyConstants;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import net.masonliu.statusbarcolor.StatusBarColorUtil;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MainActivity extends BaseFragmentActivity implements MoreViewFragment.ViewChangeListener, DataPassListener {

    public static int EXPLORE_FEEDS_VIEW = 522;

    public static String TYPE_FOLLOWER_POST = "follower_post";

    public FeedsViewFragment mFeedsView;
    public MapFeedsViewFragment mMapFeedsView;
    public MapViewFragment mMapView;
    public WalbumGalleryFragment mGalleryView;
    public MoreViewFragment mMoreView;

    private int tabViewType = 0; // 0: feeds, 1: map, 2: camera, 3: explore, 4: more
    /**
     * Holds the view type of the open More sub-screen, or -1 when none is open; viewChanged sets
     * it and backToMoreView resets it.
     */
    private int currentSubViewTypeOfMore = -1;

    /**
     * Handed to each More sub-screen fragment in viewChanged so those fragments can post
     * navigation messages back here.
     */
    private ViewManagementHandler mViewHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        StatusBarColorUtil.setStatusBarColorResourceAfterSetContentView(this, R.color.statusbar_transparent);
		
        // Published through a static field so code outside this activity can post to it; it keeps
        // a reference to this activity.
        MyConstants.exploreFeedsViewHandler = new ExploreFeedsViewHandler(this);

        DataKeeper.loadCurrentLocation(this);

        mViewHandler = new ViewManagementHandler(this);

        // Stores this activity in the shared DataKeeper so other components can reach it, for
        // example to deliver pushes to onReceiveNotification.
        DataKeeper.keeper().mMainActivity = this;
        // The buttons must be wired before the first tab is shown, and tabViewType starts at 0, so
        // the feeds tab appears first.
        this.TabButtonClickListener();
        this.showTabWithIndex(tabViewType);

        context = getApplicationContext();

        // Check device for Play Services APK. If check succeeds, proceed with
        //  GCM registration.
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(this);
            // Loaded before registerInBackground runs because that task registers only when this
            // ID is empty, meaning it was never stored or the app version changed.
            DataKeeper.keeper().mRegisterationId = getRegistrationId(context);
            registerInBackground();
        } else {
            Log.i(TAG, "No valid Google Play Services APK found.");
        }

        // Fetched at startup so the badges are right before any push arrives.
        this.getNotificationsCount();

        (findViewById(R.id.framelayout_tutorial)).setVisibility(View.GONE);
        getWindow();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Runs the network request on a new thread and applies the result on the UI thread, since the
     * view updates must happen there. A null response leaves both counters and the badges
     * unchanged. The feeds fragment badge is refreshed only when that fragment has been created.
     */
    public void getNotificationsCount() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final SafeJSONObject retVal = WebserviceAPIsManager.manager().getUnreadNotificationsCount();

                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (retVal != null) {
                            DataKeeper.keeper().m_nNewNotifCount = retVal.getInt("notification");
                            DataKeeper.keeper().m_nNewPostsCount = retVal.getInt("new_posts");
                            MainActivity.this.showNewPostsCountOnTab();

                            if (mFeedsView != null) {
                                mFeedsView.showNotifsNumber();
                            }
                        }
                    }
                });
            }
        }).start();
    }

    public class ExploreFeedsViewHandler extends Handler {
        MainActivity activity;

        public ExploreFeedsViewHandler(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    }

    /**
     * Handler created on the main thread in onCreate, so its handleMessage runs there and can
     * touch fragments. Message what values 4 to 8 return to the More list. For 9, arg1 0 or 1
     * jumps to the feeds tab, arg1 2 returns to the More list, and any other arg1 does nothing;
     * all other what values are ignored.
     */
    private class ViewManagementHandler extends Handler {
        MainActivity activity;
        public ViewManagementHandler(MainActivity mainActivity) {
            activity = mainActivity;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    activity.backToMoreView(msg.what);
                    break;
                case 9:
                    if (msg.arg1 == 0 || msg.arg1 == 1) {
                        activity.showTabWithIndex(0);
                    } else if (msg.arg1 == 2) {
                        activity.backToMoreView(msg.what);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Application context, set in onCreate and used by the registration helpers so the background
     * task does not depend on the activity.
     */
    Context context;

    /**
     * Created in onCreate after the Play Services check, or lazily inside the background task if
     * it is still null.
     */
    GoogleCloudMessaging gcm;

    public static final String EXTRA_MESSAGE = "message";
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    String PUSH_SENDER_ID = "YOUR_GCM_SENDER_ID";

    static final String TAG = "Nhere";

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    private void registerInBackground() {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object... params) {
                String msg = "";
                try {
                    if (DataKeeper.keeper().mRegisterationId.isEmpty()) {
                        if (gcm == null) {
                            gcm = GoogleCloudMessaging.getInstance(context);
                        }
                        DataKeeper.keeper().mRegisterationId = gcm.register(PUSH_SENDER_ID);
                        msg = "Device registered, registration ID=" + DataKeeper.keeper().mRegisterationId;

                        Log.i(TAG, "Device registered.");

                        // Persist the regID - no need to register again.
                        storeRegistrationId(context, DataKeeper.keeper().mRegisterationId);
                    }

                    sendRegistrationIdToBackend();
                } catch (IOException ex) {
                    System.out.println(ex.getMessage());
                }
                return msg;
            }

            @Override
            protected void onPostExecute(Object msg) {
            }

        }.execute(null, null, null);
    }

    /**
     * Gets the current registration ID for application on GCM service.
     * <p>
     * If result is empty, the registration has failed.
     *
     * @return registration ID, or empty string if there is no existing
     * registration ID.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        // Uses a private preferences file named after this class, so the ID and version are read
        // and written in one place by getRegistrationId and storeRegistrationId.
        return getSharedPreferences(MainActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing entry for the app's own package is treated as fatal and rethrown
            // unchecked.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Sends the registration ID to the backend.
     */
    private void sendRegistrationIdToBackend() {
        WebserviceAPIsManager.manager().setSocialToken(DataKeeper.keeper().mRegisterationId, "", "", "device");
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId   registration ID
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit writes synchronously; this is called from the background task, so the UI thread
        // does not wait on it.
        editor.commit();
    }

    /**
     * Returns early when the push has no type. A follower_post push raises the new-posts badge
     * only while the feeds tab is selected and is otherwise dropped; it never touches the
     * notification count. Every other type raises the notification count, then refreshes the badge
     * on the feeds or map fragment, whichever tab is showing, and a "like" also shows the
     * vote-points display. On any other tab only the counter changes.
     */
    public void onReceiveNotification(Bundle extra) {
        System.out.print(extra.toString());
        if (extra.getString("type") == null) {
            return;
        }

        if (extra.getString("type").equals(TYPE_FOLLOWER_POST)) {
            if (tabViewType == 0) {
                DataKeeper.keeper().m_nNewPostsCount += 1;
                this.showNewPostsCountOnTab();
            }
            return;
        }

        DataKeeper.keeper().m_nNewNotifCount += 1;

        switch (tabViewType) {
            case 0:
                mFeedsView.showNotifsNumber();
                if (extra.getString("type").equals("like")) {
                    mFeedsView.showGetVotePoints();
                }
                break;
            case 1:
                mMapView.showNotifsNumber();
                if (extra.getString("type").equals("like")) {
                    mMapView.showGetVotePoints();
                }
                break;
            default:
                break;
        }
    }

    /**
     * A count below 1 shows an empty label rather than "0"; a count of 3 shows "3".
     */
    public void showNewPostsCountOnTab() {
        TextView labelNewPostNum = (TextView) this.findViewById(R.id.tvNewPostsNum);

        if (DataKeeper.keeper().m_nNewPostsCount < 1) {
            labelNewPostNum.setText("");
        } else {
            labelNewPostNum.setText(Integer.toString(DataKeeper.keeper().m_nNewPostsCount));
        }
    }

    public void TabButtonClickListener() {

        ImageButton buttonTabFeed = (ImageButton) this.findViewById(R.id.button_tab_feed);
        buttonTabFeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.this.showTabWithIndex(0);

                // Clears the badge locally and tells the server on a worker thread, but only when
                // there was something to clear, which avoids a request on each feed tab tap.
                if (DataKeeper.keeper().m_nNewPostsCount > 0) {
                    DataKeeper.keeper().m_nNewPostsCount = 0;
                    MainActivity.this.showNewPostsCountOnTab();

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            WebserviceAPIsManager.manager().setNewPostsCount();
                        }
                    }).start();
                }
            }
        });

        ImageButton buttonTabMap = (ImageButton) this.findViewById(R.id.button_tab_map);
        buttonTabMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.this.showTabWithIndex(1);
            }
        });

        ImageButton buttonTabCamera = (ImageButton) this.findViewById(R.id.button_tab_camera);
        buttonTabCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.this.showTabWithIndex(2);
            }
        });

        ImageButton buttonTabExplore = (ImageButton) this.findViewById(R.id.button_tab_explore);
        buttonTabExplore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.this.showTabWithIndex(3);
            }
        });

        ImageButton buttonTabMore = (ImageButton) this.findViewById(R.id.button_tab_more);
        buttonTabMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.this.showTabWithIndex(4);
            }
        });
    }

    /**
     * Each call builds a new fragment instance and replaces whatever occupied framelayout_main,
     * without adding to the back stack, so the public fragment fields point at the most recently
     * created instance. The camera tab opens TakePhotoActivity instead of replacing the fragment,
     * yet tabViewType is still set to 2. Any index above 0 clears the More sub-screen state first.
     */
    public void showTabWithIndex(int tabIndex) {

        tabViewType = tabIndex;

        if (tabIndex > 0) {
            currentSubViewTypeOfMore = -1;
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        switch (tabIndex) {
            case 0:
                mFeedsView = new FeedsViewFragment();
                ft.replace(R.id.framelayout_main, mFeedsView);
                ft.commit();
                break;
            case 1:
                mMapView = new MapViewFragment();
                ft.replace(R.id.framelayout_main, mMapView);
                ft.commit();
                break;
            case 2:
                Intent intent = new Intent(this, TakePhotoActivity.class);
                startActivity(intent);
                break;
            case 3:
                mGalleryView = new WalbumGalleryFragment();
                ft.replace(R.id.framelayout_main, mGalleryView);
                ft.commit();
                break;
            case 4:
                if (currentSubViewTypeOfMore > 0) {
                    this.backToMoreView(currentSubViewTypeOfMore);
                } else {
                    mMoreView = new MoreViewFragment();
                    mMoreView.setViewChangeListener(this);
                    ft.replace(R.id.framelayout_main, mMoreView);
                    ft.commit();
                }
            default:
                break;
        }
    }

    @Override
    public void viewChanged(int viewType) {
        currentSubViewTypeOfMore = viewType;
        switch (currentSubViewTypeOfMore) {
            case 6:
                NotificationSettingsViewFragment notifsSettingsView = new NotificationSettingsViewFragment();
                notifsSettingsView.setHandler(mViewHandler);
                AppUtilities.transferFragment(this, notifsSettingsView, true);
                break;
            case 7:
                PrivacyViewFragment privacySettingsView = new PrivacyViewFragment();
                privacySettingsView.setHandler(mViewHandler);
                AppUtilities.transferFragment(this, privacySettingsView, true);
                break;
            case 8:
                TermsViewFragment termsView = new TermsViewFragment();
                termsView.setHandler(mViewHandler);
                AppUtilities.transferFragment(this, termsView, true);
                break;
            case 9:
                ReportProblemViewFragment reportView = new ReportProblemViewFragment();
                reportView.setHandler(mViewHandler);
                AppUtilities.transferFragment(this, reportView, true);
                break;
            default:
                break;
        }
    }

    /**
     * Clears the sub-screen state and always builds a fresh MoreViewFragment. The custom
     * animations make it slide in from the left, and the listener is set again so later selections
     * reach viewChanged.
     */
    public void backToMoreView(int subViewType) {
        currentSubViewTypeOfMore = -1;

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right,
                R.anim.slide_in_right, R.anim.slide_out_left);
        MoreViewFragment moreView = new MoreViewFragment();
        moreView.setViewChangeListener(this);
        ft.replace(R.id.framelayout_main, moreView);
        ft.commit();
    }

    @Override
    public void passData(String data) {
        if (data.equals(MyConstants.MSG_REFRESH_FEEDS)) {
            if (mFeedsView != null) {
                mFeedsView.displayFeedsList();
            }
            if (mMapFeedsView != null) {
                mMapFeedsView.displayFeedsList();
            }
        } else if (data.equals(MyConstants.MSG_REFRESH_NOTIFS)) {
            if (mFeedsView != null) {
                mFeedsView.showNotifsNumber();
            }
            if (mMapView != null) {
                mMapView.showNotifsNumber();
            }
        }
    }

    public void setResultToReturn() {
        Intent intent = new Intent();

        // When the activity is embedded in a parent activity, the result is set on the parent.
        if (getParent() == null) {
            setResult(Activity.RESULT_OK, intent);
        } else {
            getParent().setResult(Activity.RESULT_OK, intent);
        }
    }

    @Override
    public void onBackPressed() {
        // Pops one fragment back-stack entry if any exist; only with an empty stack does Back fall
        // through to the default behaviour and leave the activity.
        int popupCount = getSupportFragmentManager().getBackStackEntryCount();

        if (popupCount == 0) {
            super.onBackPressed();
        }else{
            getSupportFragmentManager().popBackStack();
        }
    }
}
