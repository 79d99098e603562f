/*
 * Lets the user finish a post for media already captured and stored in DataKeeper: it previews the
 * photo or looping video, edits a 140-character caption, and picks one of three share modes that
 * switch buttons, panels and the caption's mention prefixes. Followers are loaded on a background
 * thread into one list, which a search filters and an adapter shows with check boxes; checking a
 * row adds or removes an @ or d@ mention in the caption. Facebook and Twitter sharing flags are
 * switched on either from tokens already in the profile or after a login flow, whose tokens are
 * sent to the web service. Leaving through either send button first calls saveEdition, which
 * writes the caption, the share flags and a photo file back into DataKeeper's media info.
 */
package com.jalnevik.walbum.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.VideoView;

import com.jalnevik.walbum.R;
import com.jalnevik.walbum.adapters.DirectFollowerAdapter;
import com.jalnevik.walbum.library.SafeJSONArray;
import com.jalnevik.walbum.model.DataKeeper;
import com.jalnevik.walbum.model.WebserviceAPIsManager;
import com.jalnevik.walbum.utils.MacrosManager;
import com.jalnevik.walbum.utils.MyConstants;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Pattern;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class PostingActivity extends BaseActivity implements DirectFollowerAdapter.DirectFollowerCellListener
{
    /**
     * Shared singleton that holds the last taken media, its info map, the current user id and the
     * profile fields read here.
     */
    private DataKeeper mDataKeeper = DataKeeper.keeper();

    private ListView        mListViewFollowers;
    private TextView        mTextCharsNum;

    private EditText        mTextCaption;
    private ImageView       mPhotoPreview;
    private VideoView       mVideoPreview;

    private DirectFollowerAdapter mAdapterFollower;
    private ProgressBar         mProgressBarNetworking;
    /**
     * Keyed by username; true means the row is checked. The same map is passed to the adapter on
     * every list change, so checks survive filtering.
     */
    HashMap<String, Boolean>    selectedReceipients = new HashMap<String, Boolean>();

    private View mGuideView;

    private Button mFacebookButton;
    private Button mTwitterButton;

    /**
     * mArrayFollowers is the full loaded list; mArrayUsers is what the list view currently shows,
     * either that same list or a search result.
     */
    private SafeJSONArray mArrayFollowers;
    private SafeJSONArray mArrayUsers;

    Button btnAddPeople;
    SearchView searchviewUsers;

    boolean     bCaptionTapped = false;

    private int     mShareType = 0;             // 0: share to followers, 1: direct to the user, 2: anonymous

    /**
     * Written into the media info as "Y" or "N" by saveEdition, whatever share mode is active.
     */
    boolean bFacebookShare = false;
    boolean bTwitterShare = false;

    private CallbackManager mFBLoginCallbackManager = null;
    private AccessTokenTracker mFBAccessTokenTracker = null;
    /**
     * Set just before a Facebook login or token registration, so onResume knows to look for a new
     * token.
     */
    private boolean         mFBLoginSelected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_posting);
        
        initView();
        displayLastTakenMedia();
        loadFollowersList();

        // The followers mode is applied half a second after creation, from the main thread, so the
        // buttons, arrows and caption start in that state.
        MacrosManager.manager().performOnMainThread(new Runnable() {
            @Override
            public void run() {

                PostingActivity.this.onShareTypeSelected(findViewById(R.id.btnFollowers));
            }
        }, 500);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // After a Facebook login the token is picked up here. Either way the flag is cleared so
        // later resumes don't switch sharing on again.
        if (mFBLoginSelected)
        {
            com.facebook.AccessToken fbToken = com.facebook.AccessToken.getCurrentAccessToken();
            if (fbToken != null)
            {
                Log.d("facebook ac:", fbToken.getToken());

                bFacebookShare = true;
                registerSocialToken(mFacebookButton,"facebook", fbToken.getUserId(), fbToken.getToken(), "");
            }
            mFBLoginSelected = false;
        }    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (mFBAccessTokenTracker != null) mFBAccessTokenTracker.stopTracking();
    }

    /**
     * Looks up the views once and wires their listeners. The caption counter, touch flag, search
     * submit and close button are all set up here.
     */
    private void initView()
    {
        mProgressBarNetworking = (ProgressBar) findViewById(R.id.progressBar);
        mListViewFollowers = (ListView) findViewById(R.id.listviewFollowers);

        mPhotoPreview = (ImageView) findViewById(R.id.imgvPhotoPreview);
        mVideoPreview = (VideoView) findViewById(R.id.videoPreview);
        // Each time a video is prepared it is set to loop, so the preview keeps replaying.
        mVideoPreview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {

                mp.setLooping(true);
            }
        });

        mTextCaption = (EditText) findViewById(R.id.textCaption);
        mTextCharsNum = (TextView) findViewById(R.id.textLetterNum);
        mTextCaption.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Counts down from 140 with no floor, so a 150-character caption shows -10.
                int leftChars = 140 - mTextCaption.getText().toString().length();
                mTextCharsNum.setText(Integer.toString(leftChars));
                return;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                return;
            }
        });

        mTextCaption.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Returning false leaves the EditText's own focus and cursor handling to run after
                // the flag is set.
                bCaptionTapped = true;
                return false;
            }
        });

        mGuideView = findViewById(R.id.guide_view);

        searchviewUsers = (SearchView) findViewById(R.id.searchView_addusername);
        searchviewUsers.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {

                // Filters on submit only; onQueryTextChange returns false without filtering, so
                // typing alone changes nothing.
                searchUsers(query);

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm.isAcceptingText()) imm.hideSoftInputFromWindow(mTextCaption.getWindowToken(), 0);
                // Returning false lets the SearchView also run its default submit handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        // The framework's close-button id is found by name at run time and given a listener that
        // also clears the filter.
        int id = searchviewUsers.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null);
        ImageView closeButton = (ImageView) searchviewUsers.findViewById(id);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Restores the full list before the query text is cleared; passing false to
                // setQuery means clearing does not count as a submit.
                searchUsers("");
                searchviewUsers.setQuery("", false);

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm.isAcceptingText()) imm.hideSoftInputFromWindow(mTextCaption.getWindowToken(), 0);
            }
        });

        // the search view's text field sits at a fixed depth in its layout
        LinearLayout ll = (LinearLayout) searchviewUsers.getChildAt(0);

        // Children 2, 1 and 0 are taken in turn to reach the inner AutoCompleteTextView, which
        // gets a 15-point text size.
        LinearLayout ll2 = (LinearLayout) ll.getChildAt(2);
        LinearLayout ll3 = (LinearLayout) ll2.getChildAt(1);
        AutoCompleteTextView autoComplete = (AutoCompleteTextView) ll3.getChildAt(0);
        autoComplete.setTextSize(15f);

        btnAddPeople = (Button) findViewById(R.id.btnAddPeople);

        // social buttons
        mFacebookButton = (Button) findViewById(R.id.btnFacebook);
        mTwitterButton = (Button) findViewById(R.id.btnTwitter);
    }

    /**
     * The "type" entry picks the preview. "photo" shows the bitmap held in DataKeeper, and "video"
     * plays the path in "video" only if that file exists. Any other type, or a missing video file,
     * leaves both previews as the layout set them.
     */
    private void displayLastTakenMedia()
    {
        if (mDataKeeper.mLastTakenMediaInfo.getString("type").equals("photo"))
        {
            mVideoPreview.setVisibility(View.GONE);
            mPhotoPreview.setVisibility(View.VISIBLE);

            mPhotoPreview.setImageBitmap(mDataKeeper.mLastTakenPhoto);
        }
        else if (mDataKeeper.mLastTakenMediaInfo.getString("type").equals("video"))
        {
            File videoFile = new File(mDataKeeper.mLastTakenMediaInfo.getString("video"));

            if(videoFile.exists()) {

                mPhotoPreview.setVisibility(View.GONE);
                mVideoPreview.setVisibility(View.VISIBLE);

                MediaController mc = new MediaController(this);
                mVideoPreview.setMediaController(mc);
                mVideoPreview.setVideoPath(mDataKeeper.mLastTakenMediaInfo.getString("video"));
                // The media controller is shown at once and playback starts; looping comes from
                // the prepared listener set in initView.
                mc.show();
                mVideoPreview.start();
            }
        }
    }

    /**
     * Hides the guide and calls DataKeeper.saveAnonymousGuide. Whether the guide appears again is
     * decided by isShowAnonymousGuide in the anonymous branch below.
     */
    public void onGuideCloseClick(View view)
    {
        mGuideView.setVisibility(View.INVISIBLE);
        DataKeeper.saveAnonymousGuide(this);
    }

    /**
     * Called by the three mode buttons and by the delayed call in onCreate. The views are looked
     * up on each call. Each known id sets colours, arrows, share buttons, panels and mShareType to
     * 0, 1 or 2; any other id changes nothing.
     */
    public void onShareTypeSelected(View btnSelected)
    {
        Button btnFollowers = (Button) findViewById(R.id.btnFollowers);
        Button btnDirect = (Button) findViewById(R.id.btnDirect);
        Button btnAnon = (Button) findViewById(R.id.btnAnonymous);

        ImageButton btnShare = (ImageButton) findViewById(R.id.btnShare);
        ImageButton btnDirectShare = (ImageButton) findViewById(R.id.btnDirectSend);
        ImageButton btnNhereShare = (ImageButton) findViewById(R.id.btnNherPLUSShare);

        ImageView arrowFollowers = (ImageView) findViewById(R.id.arrow1);
        ImageView arrowDirect = (ImageView) findViewById(R.id.arrow2);
        ImageView arrowAnon = (ImageView) findViewById(R.id.arrow3);

        FrameLayout tagPeopleFL = (FrameLayout) findViewById(R.id.tagPeopleFL);
        LinearLayout layoutSocial = (LinearLayout) findViewById(R.id.linearlayoutSocial);

        TextView textviewAddPeople = (TextView) findViewById(R.id.textViewAddPeople);
        
        switch (btnSelected.getId()) {
        case R.id.btnFollowers:

            btnFollowers.setTextColor(MyConstants.PURPLE_COLOR);
            btnDirect.setTextColor(Color.GRAY);
            btnAnon.setTextColor(Color.GRAY);
            btnShare.setVisibility(View.VISIBLE);
            btnNhereShare.setVisibility(View.VISIBLE);
            btnDirectShare.setVisibility(View.INVISIBLE);
            btnShare.setImageResource(R.drawable.button_posting);

            arrowFollowers.setVisibility(View.VISIBLE);
            arrowDirect.setVisibility(View.INVISIBLE);
            arrowAnon.setVisibility(View.INVISIBLE);

            // The follower list is closed on every mode switch; onTagPeopleClick opens it again.
            mListViewFollowers.setVisibility(View.INVISIBLE);
            tagPeopleFL.setVisibility(View.VISIBLE);
            layoutSocial.setVisibility(View.VISIBLE);
            textviewAddPeople.setText("Tag People");

            // Takes the "d" off each "d@", e.g. "d@ann hi" becomes "@ann hi"; captions without
            // "d@" are unchanged.
            mTextCaption.setText(mTextCaption.getText().toString().replace("d@", "@"));
            mShareType = 0;

            break;

        case R.id.btnDirect:

            btnFollowers.setTextColor(Color.GRAY);
            btnDirect.setTextColor(MyConstants.PURPLE_COLOR);
            btnAnon.setTextColor(Color.GRAY);
            btnShare.setVisibility(View.INVISIBLE);
            btnNhereShare.setVisibility(View.INVISIBLE);
            btnDirectShare.setVisibility(View.VISIBLE);

            arrowFollowers.setVisibility(View.INVISIBLE);
            arrowDirect.setVisibility(View.VISIBLE);
            arrowAnon.setVisibility(View.INVISIBLE);

            mListViewFollowers.setVisibility(View.INVISIBLE);
            tagPeopleFL.setVisibility(View.VISIBLE);
            // Hiding the social row does not clear bFacebookShare or bTwitterShare, so saveEdition
            // still writes their current values.
            layoutSocial.setVisibility(View.GONE);
            textviewAddPeople.setText("Type or Select recipients");

            // Every "@" in the caption gets one "d" in front, e.g. "@ann hi" and "d@ann hi" both
            // become "d@ann hi"; the followers branch takes the "d" back off each "@".
            mTextCaption.setText(mTextCaption.getText().toString().replace("d@", "@").replace("@","d@"));
            mShareType = 1;
            break;

        case R.id.btnAnonymous:

            btnFollowers.setTextColor(Color.GRAY);
            btnDirect.setTextColor(Color.GRAY);
            btnAnon.setTextColor(MyConstants.PURPLE_COLOR);
            btnShare.setVisibility(View.VISIBLE);
            btnNhereShare.setVisibility(View.VISIBLE);
            btnDirectShare.setVisibility(View.INVISIBLE);
            // The anonymous mode reuses the same share button with another image, and it hides
            // tagging and social sharing.
            btnShare.setImageResource(R.drawable.anonymous_button);

            arrowFollowers.setVisibility(View.INVISIBLE);
            arrowDirect.setVisibility(View.INVISIBLE);
            arrowAnon.setVisibility(View.VISIBLE);

            mListViewFollowers.setVisibility(View.INVISIBLE);
            tagPeopleFL.setVisibility(View.INVISIBLE);
            layoutSocial.setVisibility(View.INVISIBLE);

            if (DataKeeper.isShowAnonymousGuide(this))
                mGuideView.setVisibility(View.VISIBLE);

            // sendPostToScreen turns 2 into "anonymous" visibility; modes 0 and 1 both give
            // "public".
            mShareType = 2;
            break;

        default:
            break;
        }
    }

    /**
     * Only an INVISIBLE list is opened; a VISIBLE or GONE list is set to INVISIBLE.
     */
    public void onTagPeopleClick(View view)
    {
        if (mListViewFollowers.getVisibility() == View.INVISIBLE)
            mListViewFollowers.setVisibility(View.VISIBLE);
        else
            mListViewFollowers.setVisibility(View.INVISIBLE);
    }

    /**
     * Three paths. If sharing is on, it is switched off and the button is restored. A non-empty
     * token stored in the profile switches it on with no network call. Otherwise the login objects
     * are created once, and either a login starts or the SDK's current token is registered.
     */
    public void onFacebookClick(View view)
    {
        if (bFacebookShare)
        {
            mFacebookButton.setBackgroundResource(R.drawable.share_facebook_direct);
            bFacebookShare = false;
        }
        else {
            if (mDataKeeper.mUserProfileInfo.getString("facebook_token") != null &&
                    !mDataKeeper.mUserProfileInfo.getString("facebook_token").equals("")) {
                mFacebookButton.setBackgroundResource(R.drawable.share_facebook_selected);

                bFacebookShare = true;
                return;
            }

            // Needed before login because onActivityResult hands every request code other than 1
            // to this manager.
            if (mFBLoginCallbackManager == null)
                mFBLoginCallbackManager = CallbackManager.Factory.create();

            // The tracker has an empty callback and is stopped in onDestroy; the token itself is
            // read in onResume.
            if (mFBAccessTokenTracker == null) {
                mFBAccessTokenTracker = new AccessTokenTracker() {
                    @Override
                    protected void onCurrentAccessTokenChanged(com.facebook.AccessToken oldAccessToken, com.facebook.AccessToken currentAccessToken) {
                    }
                };
            }

            mFBLoginSelected = true;
            com.facebook.AccessToken fbToken = com.facebook.AccessToken.getCurrentAccessToken();
            if (fbToken == null) {
                // Login leaves this activity. When it comes back, onActivityResult forwards the
                // result and onResume registers the new token because mFBLoginSelected is set.
                LoginManager.getInstance().logInWithReadPermissions(
                        this,
                        Arrays.asList("email", "public_profile", "user_friends")
                );
            } else {

                // The button image changes only after registerSocialToken's server call returns,
                // but the share flag is set at once.
                registerSocialToken(mFacebookButton, "facebook", fbToken.getUserId(), fbToken.getToken(), "");

                bFacebookShare = true;
            }
        }
    }


    /**
     * Like onFacebookClick. It switches off if on, or on from a stored non-empty Twitter token,
     * and otherwise starts the OAuth flow through TwitterLoginTask, LoginToTwitter and
     * GetTwitterAccessTokenTask.
     */
    public void onTwitterClick(View view)
    {
        if (bTwitterShare)
        {
            mTwitterButton.setBackgroundResource(R.drawable.share_twitter_direct);
            bTwitterShare = false;
        }
        else {
            if (mDataKeeper.mUserProfileInfo.getString("twitter_auth_token") != null &&
                    !mDataKeeper.mUserProfileInfo.getString("twitter_auth_token").equals("")) {

                mTwitterButton.setBackgroundResource(R.drawable.share_twitter_selected);

                bTwitterShare = true;

                return;
            }

            new TwitterLoginTask().execute();
        }
    }

    /**
     * The fetch runs on a new thread and its result goes back through performOnMainThread. Each
     * username starts unchecked; a duplicate username collapses to one map key. If the fetch
     * returns null, only the spinner is hidden and the adapter stays null, so searchUsers does
     * nothing.
     */
    private void loadFollowersList()
    {
        mProgressBarNetworking.setVisibility(View.VISIBLE);

        new Thread(new Runnable() {

            @Override
            public void run() {

                mArrayFollowers = WebserviceAPIsManager.manager().getUserFollowers(mDataKeeper.mCurrentUserId, "-1");
                if (mArrayFollowers != null)
                {
                    mArrayUsers = mArrayFollowers;

                    for (int i=0; i<mArrayFollowers.length(); i++)
                        selectedReceipients.put(mArrayFollowers.getJSONObject(i).getString("username"), Boolean.valueOf(false));
                }

                MacrosManager.manager().performOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressBarNetworking.setVisibility(View.GONE);
                        if (mArrayFollowers != null)
                        {
                            // The adapter and its listener are made once; later loads only swap
                            // its data.
                            if (mAdapterFollower == null)
                            {
                                mAdapterFollower = new DirectFollowerAdapter(PostingActivity.this);
                                mAdapterFollower.setFollowersArray(mArrayFollowers, selectedReceipients);
                                mAdapterFollower.setDirectFollowerListener(PostingActivity.this);
                                mListViewFollowers.setAdapter(mAdapterFollower);
                            }
                            else mAdapterFollower.setFollowersArray(mArrayFollowers, selectedReceipients);
                        }
                    }
                });
            }
        }).start();
    }

    public void searchUsers(String keyword)
    {
        // An empty keyword restores the full list. Otherwise the match is a case-insensitive
        // substring of username or fullname, e.g. "an" matches "Anna". Both mArrayFollowers and
        // mAdapterFollower come from a successful followers load; until then there is nothing to search.
        if (mAdapterFollower == null)
            return;
        if (keyword.length() > 0)
        {
            SafeJSONArray tempArray = new SafeJSONArray();
            for (int i=0; i<mArrayFollowers.length(); i++)
            {
                if (mArrayFollowers.getJSONObject(i).getString("username").toLowerCase().contains(keyword.toLowerCase())
                        || mArrayFollowers.getJSONObject(i).getString("fullname").toLowerCase().contains(keyword.toLowerCase()))
                {
                    tempArray.addJSONObject(mArrayFollowers.getJSONObject(i));
                }
            }

            // Keeping the filtered array in mArrayUsers lets checkButtonClicked look up a row
            // index in the same list the adapter shows.
            mArrayUsers = tempArray;
        }
        else
            mArrayUsers = mArrayFollowers;

        mAdapterFollower.setFollowersArray(mArrayUsers, selectedReceipients);
    }

    /**
     * Saves the edits, marks the media for upload, stores the visibility and returns to
     * MainActivity. CLEAR_TOP finishes any activities above an existing MainActivity in the task.
     * The slide animation runs left-to-right, as for going back.
     */
    public void sendPostToScreen(View view)
    {
        saveEdition();

        mDataKeeper.m_bWillUploadLastTakenMedia = true;
        mDataKeeper.mLastTakenMediaInfo.putString("visibility", mShareType == 2 ? "anonymous" : "public");

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Saves the edits like sendPostToScreen, but sets neither the upload flag nor the visibility
     * before opening NherePlusSetupActivity with a forward slide.
     */
    public void sendPostToNherePLUS(View view)
    {
        saveEdition();

        Intent intent = new Intent(this, NherePlusSetupActivity.class);
        startActivity(intent);

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Only a "photo" entry with a bitmap is written to disk, at one fixed path that each save
     * overwrites, as a JPEG at quality 100. An IOException or IllegalStateException is printed and
     * ignored, and the caption and share flags are still stored afterwards.
     */
    private void saveEdition()
    {
        if (mDataKeeper.mLastTakenMediaInfo.getString("type").equals("photo") && mDataKeeper.mLastTakenPhoto != null)
        {
            File mediaDir = new File(DataKeeper.keeper().mMediaDirectory);

            String mediaPath = mediaDir + "/image/lastphoto.jpg";

            if (!new File(mediaPath).getParentFile().exists()) {
                // The image folder is created under the media directory on first use.
                new File(mediaPath).getParentFile().mkdirs();
            }

            File temp = new File(mediaPath);

            try {

                // createNewFile returns false when the file already exists; the FileOutputStream
                // below truncates it in either case.
                temp.createNewFile();

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                mDataKeeper.mLastTakenPhoto.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                byte[] bitmapdata = bos.toByteArray();

                FileOutputStream fos = new FileOutputStream(temp);
                fos.write(bitmapdata);
                fos.close();
                bos.close();

            } catch (IOException e) {

                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        mDataKeeper.mLastTakenMediaInfo.putString("share_facebook", bFacebookShare ? "Y" : "N");
        mDataKeeper.mLastTakenMediaInfo.putString("share_twitter", bTwitterShare ? "Y" : "N");
        mDataKeeper.mLastTakenMediaInfo.putString("contents", mTextCaption.getText().toString());
    }

    public void onBackwardClick(View view)
    {
        finish();
    }

    /**
     * Gets touches that no child view handled, hides the keyboard if it is up, and consumes the
     * event.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event)
    {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isAcceptingText())
            imm.hideSoftInputFromWindow(mTextCaption.getWindowToken(), 0);

        return true;
    }

    //	implementation of DirectFollowerAdapter.DirectFollowerCellListener
    @Override
    public void checkButtonClicked(int index)
    {
        // index refers to mArrayUsers, the possibly filtered list shown by the adapter, not to
        // mArrayFollowers. The selection flag read here decides whether the mention is removed or
        // added.
        String strCaption = mTextCaption.getText().toString();
        String keyUsername = mArrayUsers.getJSONObject(index).getString("username");
        if (selectedReceipients.get(keyUsername).booleanValue() == false)
        {
            // The longer forms go first so that removing "@name" can't leave a stray "d" or a
            // trailing space behind, e.g. "d@ann hi" becomes "hi".
            // The name is matched literally and only as a whole mention, so "@ann" leaves "@anna".
            String mention = Pattern.quote(mArrayUsers.getJSONObject(index).getString("username")) + "(?![\\p{L}\\p{N}_])";
            strCaption = strCaption.replaceAll("d@"+mention + " ", "");
            strCaption = strCaption.replaceAll("d@"+mention, "");
            strCaption = strCaption.replaceAll("@"+mention + " ", "");
            strCaption = strCaption.replaceAll("@"+mention, "");
        }
        else
        {
            // Mode 0 puts "@name " in front of the caption; modes 1 and 2 put "d@name ", e.g. "hi"
            // in direct mode becomes "d@ann hi".
            if (mShareType == 0)
            {
                strCaption = "@"+mArrayUsers.getJSONObject(index).getString("username") + " " + strCaption;
            }
            else strCaption = "d@"+mArrayUsers.getJSONObject(index).getString("username") + " " + strCaption;

        }

        // Setting the text also fires the TextWatcher, so the character counter updates.
        mTextCaption.setText(strCaption);
    }

    /**
     * Sends the token, secret (empty for Facebook), user id and service name to the web service on
     * a new thread. It then marks the button selected on the UI thread: "twitter" gets the Twitter
     * image, any other type the Facebook one. The caller sets the share flag; this method does not
     * change it.
     */
    private void registerSocialToken(final Button button,  final String socialType, final String userId, final String token, final String secret)
    {
        new Thread(new Runnable() {

            @Override
            public void run() {
                WebserviceAPIsManager.manager().setSocialToken(token, secret, userId, socialType);

                PostingActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        button.setBackgroundResource("twitter".equals(socialType)
                                ? R.drawable.share_twitter_selected : R.drawable.share_facebook_selected);
                    }
                });
            }
        }).start();
    }

    /**
     * Builds a twitter4j client from the consumer key and secret in string resources and keeps it
     * in the static twitter field. The request token for the callback URL is then used to open the
     * login screen. A TwitterException is only printed, and the share stays off.
     */
    private class TwitterLoginTask extends AsyncTask<Void,Void,Void> {

        @Override
        protected void onPostExecute(Void aVoid) {

        }

        @Override
        protected Void doInBackground(Void... params) {

            ConfigurationBuilder builder = new ConfigurationBuilder();
            builder.setOAuthConsumerKey(getString(R.string.twitter_consumer_key));
            builder.setOAuthConsumerSecret(getString(R.string.twitter_consumer_secret));
            Configuration configuration = builder.build();

            TwitterFactory factory = new TwitterFactory(configuration);
            // GetTwitterAccessTokenTask must use this same instance, since twitter4j keeps the
            // request token on it for the verifier exchange.
            twitter = factory.getInstance();
            try {
                RequestToken requestToken = twitter.getOAuthRequestToken(getString(R.string.twitter_callback_url));
                launchLoginWebView(requestToken);
            } catch (TwitterException e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Passes the request token's authentication URL as an extra; request code 1 is what
     * onActivityResult checks to route the answer back.
     */
    private void launchLoginWebView(final RequestToken requestToken) {

        final Intent intent = new Intent(this, LoginToTwitter.class);
        intent.putExtra("ro.octa.twittersample.extra.authUrlKey", requestToken.getAuthenticationURL());
        startActivityForResult(intent, 1);
    }

    private void getTwitterAccessToken(String callbackUrl){

        // Takes the oauth_verifier query parameter, e.g. a callback whose query has
        // oauth_verifier=abc gives "abc".
        final String verifier = Uri.parse(callbackUrl).getQueryParameter("oauth_verifier");
        GetTwitterAccessTokenTask getAccessTokenTask = new GetTwitterAccessTokenTask();
        getAccessTokenTask.execute(verifier);
    }

    /**
     * Request code 1 is the Twitter login: only RESULT_OK goes on to the token exchange, and a
     * cancel does nothing. Every other code goes to the Facebook callback manager.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {

            if (resultCode == RESULT_OK) {
                final String callbackUrl = data.getStringExtra("ro.octa.twittersample.extra.callbackUrlKey");
                getTwitterAccessToken(callbackUrl);
            }
        }
        else
            mFBLoginCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Trades the verifier for an access token and loads the matching user while an indeterminate
     * dialog is shown. Any exception in either step leaves the user null, and no share is switched
     * on.
     */
    private class GetTwitterAccessTokenTask extends AsyncTask<String,Void,User> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress=ProgressDialog.show(PostingActivity.this, "Loading...",
                    "Wait for it…", true);
        }

        @Override
        protected User doInBackground(String... strings) {

            final String verifier = strings[0];
            User user = null;
            try {
                // The access token is kept in a field so onPostExecute can send its user id, token
                // and secret.
                mTwitterAuthToken = twitter.getOAuthAccessToken(verifier);
                user = twitter.showUser(mTwitterAuthToken.getUserId());
            } catch (Exception e) {
                e.printStackTrace();
            }

            return user;
        }

        @Override
        protected void onPostExecute(final User user) {
            super.onPostExecute(user);
            progress.dismiss();
            // A non-null user means both calls succeeded, so mTwitterAuthToken is set when it is
            // read here.
            if (user!=null) {

                bTwitterShare = true;
                registerSocialToken(mTwitterButton, "twitter", String.valueOf(mTwitterAuthToken.getUserId()), mTwitterAuthToken.getToken(), mTwitterAuthToken.getTokenSecret());
            }
        }
    }

    /**
     * Static, so it is held at class level and shared by TwitterLoginTask and
     * GetTwitterAccessTokenTask, in that order.
     */
    private static Twitter twitter;
    private AccessToken mTwitterAuthToken;
    /**
     * Created in onPreExecute and dismissed in onPostExecute of GetTwitterAccessTokenTask.
     */
    private ProgressDialog progress;
}
