/*
 * Shows a list of users the viewer may follow, one row per JSON object, with avatar, full name,
 * username and a follow button whose background reflects the object's "is_following" flag. getView
 * inflates a row only when no recycled view is given, schedules its LayoutAdjuster scaling through
 * a Handler and keeps an ItemHolder in the view's tag so recycled rows skip the view lookups. A
 * tap on the button changes the flag in the row's JSON object at once, then a new thread calls the
 * web service and hands the result back through performOnMainThread. There it either draws the
 * confirmed state or restores the flag and shows the service's error text.
 */
package com.jalnevik.walbum.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnevik.walbum.R;
import com.jalnevik.walbum.library.LayoutAdjuster;
import com.jalnevik.walbum.library.SafeJSONArray;
import com.jalnevik.walbum.library.SafeJSONObject;
import com.jalnevik.walbum.model.WebserviceAPIsManager;
import com.jalnevik.walbum.utils.AppDataManager;
import com.jalnevik.walbum.utils.MacrosManager;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ShouldFollowCellAdapter extends BaseAdapter {

    /**
     * Static, so every instance of this adapter shares one listener, and a call to
     * setItemClickListener on any instance replaces it for all of them.
     */
    public static ShouldFollowCellItemClickListener mListener;

    public static interface ShouldFollowCellItemClickListener 
    {
        public void followButtonClicked(int nIndex);
    }

    public void setItemClickListener(ShouldFollowCellItemClickListener listener)
    {
        mListener = listener;
    }

    private Context mContext;

    /**
     * A Handler built with no arguments is bound to the looper of the thread that constructs the
     * adapter, and that is where the posted layout scaling runs.
     */
    private Handler mHandler = new Handler();

    private SafeJSONArray mFollowersArray;

    public ShouldFollowCellAdapter(Context c) {
        super();
        this.mContext = c;
    }

    /**
     * Replaces the whole data set and asks the list to redraw. It must be called before the list
     * first asks for rows, because getCount reads the array without a null check.
     */
    public void setFollowersArray(SafeJSONArray followersArray) {
        this.mFollowersArray = followersArray;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mFollowersArray.length();
    }

    @Override
    public Object getItem(int position) {
        return mFollowersArray.getJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow row order and do not identify a user
        // across calls to setFollowersArray.
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        ItemHolder holder = null;

        // Only a newly inflated row gets a holder and the scaling pass. A recycled view keeps both
        // from when it was first created.
        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(mContext);
            // Inflating with a null parent means the layout's own root layout parameters are not
            // applied, which is what the InflateParams suppression covers.
            v = vi.inflate(R.layout.adapter_should_follow, null);

            holder = new ItemHolder();

            final ViewGroup viewGroup = (ViewGroup) v;

            // The scaling is posted rather than run here, so it happens on a later turn of the
            // handler's message loop, after getView has returned the row. The same X rate is
            // passed for all four trailing arguments.
            mHandler.post(new Runnable() {
                public void run() {
                    LayoutAdjuster.adjuster().fitToScreen(
                            mContext, viewGroup, AppDataManager.manager()
                                    .getXRate(mContext), AppDataManager
                                    .manager().getXRate(mContext),
                                    AppDataManager.manager().getXRate(mContext),
                                    AppDataManager.manager().getXRate(mContext));
                }
            });

            holder.initUIElements(v, mContext);

            v.setTag(holder);
        } else {
            holder = (ItemHolder) v.getTag();
        }

        // The row is rebound on every call, new or recycled, so a reused view never keeps the
        // previous user's text or button state.
        SafeJSONObject followerInfo = (SafeJSONObject) getItem(position);

        holder.configureWithPost(followerInfo, position);

        return v;
    }

    /**
     * Caches one row's views and context. It lives in the row view's tag and is reused whenever
     * that view is recycled.
     */
    private static class ItemHolder {
        private ImageView mAvatarView;

        private TextView mFullname, mUsername;

        private Button mFollowButton;

        private Context context;

        public ItemHolder() {

        }

        public void initUIElements(View view, Context context) {

            this.context = context;

            this.mAvatarView = (ImageView) view.findViewById(R.id.imgAvatar);

            this.mFullname = (TextView) view.findViewById(R.id.tvFullname);
            this.mUsername = (TextView) view.findViewById(R.id.tvUsername);

            this.mFollowButton = (Button) view.findViewById(R.id.btnFollow);
        }

        public void configureWithPost(final SafeJSONObject followerInfo, final int index) {

            ImageLoader.getInstance().displayImage(
                    followerInfo.getString("avatar"), this.mAvatarView);

            this.mFullname.setText(followerInfo.getString("fullname"));
            this.mUsername.setText(followerInfo.getString("username"));

            String isFollowing = followerInfo.getString("is_following");

            // "Y" draws the green check and "P" the blue plus. Any other value, "N" included,
            // draws the black plus. The comparison ignores case, so "y" counts as following.
            if (isFollowing.equalsIgnoreCase("Y")) {
                this.mFollowButton
                .setBackgroundResource(R.drawable.btn_followcheck_green);
            } else if (isFollowing.equalsIgnoreCase("P")) {
                this.mFollowButton
                .setBackgroundResource(R.drawable.btn_followplus_blue);
            } else {
                this.mFollowButton
                .setBackgroundResource(R.drawable.btn_followplus_black);
            }

            this.mFollowButton.setClickable(true);
            
            // listen follow button click event
            this.mFollowButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {

                    // The flag is read at tap time, not bind time, and is changed before the
                    // request starts. For example, with "N" a first tap stores "Y" and starts
                    // followUser. A second tap before the reply sees "Y", stores "N" and starts
                    // unfollowUser.
                    String isFollowing = followerInfo.getString("is_following");

                    if (isFollowing.equalsIgnoreCase("Y")) {
                        followerInfo.putString("is_following", "N");
                        unfollowUser(followerInfo.getString("userid"), followerInfo);
                    } else if (isFollowing.equalsIgnoreCase("P")) {
                        // A pending "P" only redraws the blue plus. It sends no request and leaves
                        // the flag as it is.
                        mFollowButton
                        .setBackgroundResource(R.drawable.btn_followplus_blue);
                    } else {
                        followerInfo.putString("is_following", "Y");
                        followUser(followerInfo.getString("userid"), followerInfo);
                    }
                }
            });
        }

        /**
         * Each tap starts its own thread, so the network call stays off the thread that runs the
         * click, and the view work is handed to performOnMainThread.
         */
        private void followUser(final String userid, final SafeJSONObject followerInfo) {

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    final boolean result = WebserviceAPIsManager.manager()
                            .followUser(userid);

                    MacrosManager.manager().performOnMainThread(
                            new Runnable() {

                                @Override
                                public void run() {
                                    // The green check is drawn only after the server confirms. On
                                    // failure the server's error text is shown, the button is left
                                    // as it was and the flag goes back to not following.
                                    if (result) {
                                        mFollowButton
                                        .setBackgroundResource(R.drawable.btn_followcheck_green);
                                    } else {
                                        followerInfo.putString("is_following", "N");
                                        Toast.makeText(
                                                context,
                                                WebserviceAPIsManager.manager().errorString,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                }
            });

            thread.start();
        }

        /**
         * Same threading as followUser. On success it draws the black plus; on failure the flag
         * goes back to following.
         */
        private void unfollowUser(final String userid, final SafeJSONObject followerInfo) {

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    final boolean result = WebserviceAPIsManager.manager()
                            .unfollowUser(userid);

                    MacrosManager.manager().performOnMainThread(
                            new Runnable() {

                                @Override
                                public void run() {
                                    if (result) {
                                        mFollowButton
                                        .setBackgroundResource(R.drawable.btn_followplus_black);
                                    } else {
                                        followerInfo.putString("is_following", "Y");
                                        Toast.makeText(
                                                context,
                                                WebserviceAPIsManager.manager().errorString,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                }
            });

            thread.start();
        }
    }
}
