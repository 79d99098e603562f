/*
 * Runs the onboarding screen: a horizontally paged guide that snaps to the nearest page, and a
 * login panel offering Facebook, Twitter or username/password sign-in. On the first window focus,
 * saved settings decide whether to hide the panel and replay the last successful login
 * automatically. Each path first puts its credentials in fields or settings, then calls
 * loginWithType, which makes the webservice call on a background thread and returns to the main
 * thread to open MainActivity or show an error and the panel again. A successful login blanks the
 * stored credentials of the other types and sets the remember flag that drives the next restore.
 * Twitter sign-in is two AsyncTasks around a web-view activity started with request code 1; every
 * other activity result goes to the Facebook callback manager.
 */
package com.jalnevik.walbum.activities;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.jalnevik.walbum.R;
import com.jalnevik.walbum.library.LayoutAdjuster;
import com.jalnevik.walbum.library.PagingHorizontalScrollview;
import com.jalnevik.walbum.model.DataKeeper;
import com.jalnevik.walbum.model.WebserviceAPIsManager;
import com.jalnevik.walbum.utils.AppDataManager;
import com.jalnevik.walbum.utils.MacrosManager;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;

import java.util.Arrays;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class OnboardingActivity extends FragmentActivity {
    /**
     * Guards the one-time layout fit and login restore in onWindowFocusChanged, because focus can
     * be gained many times during the activity's life.
     */
    private boolean mFocusChangeProcessed = false;

    private PagingHorizontalScrollview mScrollView = null;

    int indexView = 0;
    private FrameLayout mLoginSubview = null;

    private CallbackManager mFBLoginCallbackManager = null;
    private AccessTokenTracker mFBAccessTokenTracker = null;
    /**
     * Set when the Facebook login UI is launched, so onResume knows to look for a token once the
     * user comes back.
     */
    private boolean mFBLoginSelected = false;

    /**
     * Credential fields filled on the main thread or by GetTwitterAccessTokenTask, and read later
     * by the background thread in loginWithType.
     */
    private String mStrFacebookToken = null;
    private String mStrTwitterToken = null;
    private String mStrTwitterSecret = null;

    /**
     * Static client created by TwitterLoginTask and reused by GetTwitterAccessTokenTask, so the
     * verifier exchange only works after the request-token step has run.
     */
    private static  Twitter twitter;
    private ProgressDialog progress;

    /**
     * Holds the remember flag, the credentials of the last successful login type, and the visit
     * counter and guide flags written by backupLoginInfo.
     */
    private SharedPreferences userSettings = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /*
        set full screen mode
         */
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Window features and flags are set before setContentView, since Android requires features
        // to be requested before content is added.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        /*
        set main layout
         */
        setContentView(R.layout.activity_onboarding);

        userSettings = getSharedPreferences("Walbum", Context.MODE_PRIVATE);

        // Stores the version name in the shared DataKeeper; it is an empty string if the package
        // lookup fails.
        DataKeeper.keeper().mCurVersion = getCurVersion();

        /*
        assign controls
         */
        mScrollView = (PagingHorizontalScrollview) this.findViewById(R.id.scrollView);

        pagingGuideScrollView();

        mLoginSubview = (FrameLayout) this.findViewById(R.id.layout_login_subview);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus && !mFocusChangeProcessed) {
            mFocusChangeProcessed = true;

            FrameLayout container = (FrameLayout)this.findViewById(R.id.framelayout_activity_container);
            // The same X rate value is passed for each of the four rate arguments.
            LayoutAdjuster.adjuster().fitToScreen(this, container, AppDataManager.manager().getXRate(this), AppDataManager.manager().getXRate(this), AppDataManager.manager().getXRate(this), AppDataManager.manager().getXRate(this));


            // Runs after the layout fit and only once, so a remembered login is started a single
            // time per activity instance.
            restoreLoginInfo();
        }
    }

    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to every view this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // After the Facebook login screen closes, a current token means success and login starts;
        // with no token the flag is cleared and the panel visibility is set below as usual.
        if (mFBLoginSelected) {
            AccessToken fbToken = AccessToken.getCurrentAccessToken();
            if (fbToken == null) {
                mFBLoginSelected = false;
            } else {
                Log.d("facebook ac:", "token received");
                mStrFacebookToken = fbToken.getToken();
                mFBLoginSelected = false;
                loginWithType(0);

                // Skips the panel toggle below, since loginWithType has already hidden the panel.
                return;
            }
        }

        // Panel visibility follows the remember flag on each resume, so returning from
        // MainActivity after a remembered login keeps the panel hidden.
        if (userSettings.getBoolean("remember", false)) {
            mLoginSubview.setVisibility(View.GONE);
        } else {
            mLoginSubview.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Add listener to manage paging guide view scroller
     */
    private void pagingGuideScrollView() {
        mScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Snapping happens only when the finger lifts; returning false leaves the normal
                // scrolling and fling handling to the scroll view.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    float currentPosition = mScrollView.getScrollX();
                    float pagesCount = mScrollView.getChildCount();
                    // Page width is measured width divided by child count; with 1080 px and a
                    // child count of 1, a page is 1080 px wide.
                    float pageLengthInPx = (float)mScrollView.getMeasuredWidth() / pagesCount;

                    float currentPage = currentPosition / pageLengthInPx;
                    // Example: scrollX 1700 gives page 1.574, fraction 0.574 > 0.5, so it snaps to
                    // 2 × 1080 = 2160; a fraction of exactly 0.5 snaps back.
                    Boolean isBehindHalfScreen = (currentPage - (int)currentPage) > 0.5;

                    float edgePosition = 0.f;

                    if (isBehindHalfScreen)
                        edgePosition = (1 + (int)currentPage) * pageLengthInPx;
                    else
                        edgePosition = (int)currentPage * pageLengthInPx;

                    // Animates the scrollX property to the page edge over 200 ms.
                    ObjectAnimator animScroll = ObjectAnimator.ofInt(mScrollView, "scrollX", new int[]{(int)edgePosition});
                    animScroll.setDuration(200);
                    animScroll.start();
                }

                return false;
            }
        });
    }

    private String getCurVersion(){

        String pVersionName = "";

        try {

            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);

            pVersionName = pInfo.versionName;

        } catch (Exception e){

            e.printStackTrace();

        }

        return pVersionName;

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The tracker only exists after a Facebook button tap; stopping it ends its token-change
        // notifications.
        if (mFBAccessTokenTracker != null)
            mFBAccessTokenTracker.stopTracking();
    }

    public void loginWithType(final int loginType) {
        // Every path on the thread below posts back either showPanel or the result runnable, and
        // both close the spinner shown here.
        mLoginSubview.setVisibility(View.GONE);

        MacrosManager.manager().showSpinner(this);

        // Posted when a credential is missing and no call is made: the spinner closes and the
        // panel shows again, as after a failed login.
        final Runnable showPanel = new Runnable() {
            @Override
            public void run() {
                MacrosManager.manager().closeSpinner();
                mLoginSubview.setVisibility(View.VISIBLE);
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                // Kept as the alert text only if loginType is none of 0, 1 or 2; the three known
                // types either replace it or post showPanel and return.
                String message = "Can't connect to server!";

                // Type codes are 0 Facebook, 1 Twitter, 2 stored username and password;
                // backupLoginInfo uses the same codes.
                if (loginType == 0) {
                    if (mStrFacebookToken != null && !mStrFacebookToken.equals("")) {
                        success = WebserviceAPIsManager.manager().signupWithFacebook(mStrFacebookToken);
                        // The manager's error text is read after the call and shown only if the
                        // call failed.
                        message = WebserviceAPIsManager.manager().errorString;
                    } else {
                        MacrosManager.manager().performOnMainThread(showPanel);
                        return;
                    }
                } else if (loginType == 1) {
                    // Both token and secret must be non-null and non-empty; otherwise no call is
                    // made and the panel reappears.
                    if (mStrTwitterToken != null && mStrTwitterSecret != null) {
                        if (mStrTwitterToken.equals("") || mStrTwitterSecret.equals("")) {
                            MacrosManager.manager().performOnMainThread(showPanel);
                            return;
                        }

                        success = WebserviceAPIsManager.manager().signupWithTwitter(mStrTwitterToken, mStrTwitterSecret);
                        message = WebserviceAPIsManager.manager().errorString;
                    } else {
                        MacrosManager.manager().performOnMainThread(showPanel);
                        return;
                    }

                } else if (loginType == 2) {
                    if(userSettings.getString("username","").equals("") || userSettings.getString("password","").equals("") ){
                        MacrosManager.manager().performOnMainThread(showPanel);
                        return;
                    } else {
                        // loginWithUsername returns error text, and an empty string counts as
                        // success.
                        message = WebserviceAPIsManager.manager().loginWithUsername(userSettings.getString("username",""), userSettings.getString("password",""));
                        success = message.equals("");
                    }


                }

                final boolean finalSuccess = success;
                final String finalMessage = message;
                MacrosManager.manager().performOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        MacrosManager.manager().closeSpinner();

                        if (finalSuccess) {
                            // Credentials are saved before MainActivity starts, so the next launch
                            // restores this same login type.
                            backupLoginInfo(loginType);

                            Intent intent = new Intent(OnboardingActivity.this, MainActivity.class);
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left );
                        } else {
                            // On failure the stored settings are untouched, so the remember flag
                            // and saved credentials stay as they were.
                            AlertDialog.Builder builder = new AlertDialog.Builder(OnboardingActivity.this);
                            builder.setMessage(finalMessage);
                            builder.setNegativeButton("Ok", null);
                            builder.show();

                            mLoginSubview.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Handle when user tap the facebook login button
     */
    public void onLoginFacebook(View view) {
        // Created lazily on the first Facebook tap; onActivityResult hands it every result whose
        // request code is not 1.
        if (mFBLoginCallbackManager == null) {
            // Prepare facbook sdk
            mFBLoginCallbackManager = CallbackManager.Factory.create();
        }

        if (mFBAccessTokenTracker == null) {
            // Created once with an empty change callback; onDestroy stops it.
            mFBAccessTokenTracker = new AccessTokenTracker() {
                @Override
                protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {

                }
            };
        }

        AccessToken fbToken = AccessToken.getCurrentAccessToken();
        // Without a current token the Facebook login UI is launched and onResume picks up the
        // result; with one, login starts straight away.
        if (fbToken == null) {
            mFBLoginSelected = true;
            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email", "public_profile", "user_friends"));
        } else {
            mStrFacebookToken = fbToken.getToken();
            loginWithType(0);
        }
    }

    /**
     * Handle when user tap the twitter login button
     */
    public void onLoginTwitter(View view) {
        // Builds the Twitter client and requests a token off the main thread, then opens the login
        // web view.
        new TwitterLoginTask().execute();
    }

    /**
     * Opens registration without a social login; nothing is saved to settings here.
     */
    public void onLoginWithoutSocial(View view) {
        Intent intent = new Intent(this, RegisterActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left );
    }

    /**
     * Checks Facebook first, then Twitter, then username/password; since backupLoginInfo blanks
     * the other types, normally only one kind is stored.
     */
    private void restoreLoginInfo() {
        if (userSettings.getBoolean("remember", false)) {
            mLoginSubview.setVisibility(View.GONE);

            if (!userSettings.getString("facebook","").equals("")) {
                mStrFacebookToken = userSettings.getString("facebook","");

                loginWithType(0);
            } else if (!userSettings.getString("twitter_token","").equals("") || !userSettings.getString("twitter_secret","").equals("")) {
                mStrTwitterToken = userSettings.getString("twitter_token","");
                mStrTwitterSecret = userSettings.getString("twitter_secret","");

                loginWithType(1);
            } else if(!userSettings.getString("username","").equals("") || !userSettings.getString("password","").equals("") ) {
                loginWithType(2);
            }



        } else {
            mLoginSubview.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Saves the successful type's credentials and blanks the others, so restoreLoginInfo picks
     * that type next time.
     */
    private void backupLoginInfo(int loginType) {
        SharedPreferences.Editor editor = userSettings.edit();

        if (loginType == 0) {
            editor.putString("facebook", mStrFacebookToken);
            editor.putString("twitter_token", "");
            editor.putString("twitter_secret", "");
            editor.putString("username","");
            editor.putString("password","");
        } else if (loginType == 1) {
            editor.putString("facebook", "");
            editor.putString("twitter_token", mStrTwitterToken);
            editor.putString("twitter_secret", mStrTwitterSecret);
            editor.putString("username","");
            editor.putString("password", "");
        } else if (loginType == 2) {
            editor.putString("facebook", "");
            editor.putString("twitter_token", "");
            editor.putString("twitter_secret", "");
            // Type 2 reads its credentials from settings only, so username and password are
            // rewritten with their current stored values.
            editor.putString("username",userSettings.getString("username",""));
            editor.putString("password", userSettings.getString("password",""));
        }

        // A new user gets visit_count 1 and all guide flags reset; otherwise the count grows by
        // one, e.g. 3 becomes 4 and a missing value becomes 1.
        if (DataKeeper.keeper().mUserProfileInfo.getString("is_new").equals("Y")) {
            editor.putInt("visit_count", 1);
            editor.putInt("proximity", 1);
            editor.putBoolean("nherenow_guide", false);
            editor.putBoolean("nhereplus_rules_guide", false);
            editor.putBoolean("like_post_guide", false);
            editor.putBoolean("favorite_post_guide", false);
        } else {
            editor.putInt("visit_count", userSettings.getInt("visit_count", 0)+1);
        }

        // Set after every successful login; restoreLoginInfo and onResume both use it.
        editor.putBoolean("remember", true);

        // commit writes synchronously, so the values are stored before MainActivity is started.
        editor.commit();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is the Twitter web view from launchLoginWebView; a cancelled result does
        // nothing.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                String result = data.getStringExtra("ro.octa.twittersample.extra.callbackUrlKey");
                getTwitterAccessToken(result);
            }
        } else {
            mFBLoginCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void getTwitterAccessToken(String callbackUrl) {
        Uri uri = Uri.parse(callbackUrl);
        // The oauth_verifier query parameter of the callback URL is what the access-token exchange
        // needs.
        String verifier = uri.getQueryParameter("oauth_verifier");

        GetTwitterAccessTokenTask getAccessTokenTask = new GetTwitterAccessTokenTask();
        getAccessTokenTask.execute(verifier);
    }

    private void launchLoginWebView(RequestToken requestToken) {
        Intent intent = new Intent(this, LoginToTwitter.class);
        // The authentication URL goes to LoginToTwitter under this extra key, and the callback URL
        // comes back under the key read in onActivityResult.
        intent.putExtra("ro.octa.twittersample.extra.authUrlKey", requestToken.getAuthenticationURL());

        startActivityForResult(intent, 1);
    }

    /**
     * Swaps the verifier for an access token, stores its token and secret, then loads the user to
     * confirm the account; login starts only if a user was returned.
     */
    private class GetTwitterAccessTokenTask extends AsyncTask<String, Void, User> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress=ProgressDialog.show(OnboardingActivity.this, "Loading...","Wait for it…", true);
        }

        @Override
        protected User doInBackground(String... params) {
            String verifier = params[0];
            User user = null;
            try {
                twitter4j.auth.AccessToken accessToken = twitter.getOAuthAccessToken(verifier);

                // Set on the background thread, before showUser, so the token and secret are kept
                // even if fetching the user fails.
                mStrTwitterToken = accessToken.getToken();
                mStrTwitterSecret = accessToken.getTokenSecret();

                user = twitter.showUser(accessToken.getUserId());
            } catch (Exception e) {
                e.printStackTrace();
            }

            return user;
        }

        @Override
        protected void onPostExecute(User user) {
            super.onPostExecute(user);

            progress.dismiss();

            if (user != null) {
                loginWithType(1);
            }
        }
    }

    /**
     * Creates the Twitter client from the consumer key and secret resources, asks for a request
     * token with the callback URL, and opens the web view with its authentication URL; a
     * TwitterException is only logged.
     */
    private class TwitterLoginTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            ConfigurationBuilder builder = new ConfigurationBuilder();
            builder.setOAuthConsumerKey(getString(R.string.twitter_consumer_key));
            builder.setOAuthConsumerSecret(getString(R.string.twitter_consumer_secret));

            Configuration configuration = builder.build();

            TwitterFactory factory = new TwitterFactory(configuration);
            // The other task's single-argument getOAuthAccessToken(verifier) relies on the request
            // token held by this same instance, which is why it is kept in the static field.
            twitter = factory.getInstance();
            try {
                RequestToken requestToken = twitter.getOAuthRequestToken(getString(R.string.twitter_callback_url));
                launchLoginWebView(requestToken);

            } catch (TwitterException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

        }
    }
}
