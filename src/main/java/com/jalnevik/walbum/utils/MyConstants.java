/*
 * Holds app-wide constants plus a few mutable static fields that screens share: field selection
 * ids, time spans in seconds, unit conversions, default map center, list and map scope keys,
 * colors, server query parameter names, category and points names, and tables of numeric options.
 * The non-final statics (location, avatar, feed handler, message strings, colors) act as global
 * state, so any writer changes them for every reader.
 */
package com.jalnevik.walbum.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.jalnevik.walbum.activities.MainActivity;

public class MyConstants {
    public static final String PREFS_NAME = "Walbum";


    /**
     * Ids for which text field is selected; -1 means none.
     */
    public static final int ETEXT_NOSELECT = -1;
    public static final int ETEXT_USERNAME = 0;
    public static final int ETEXT_STARTDATE = 1;
    public static final int ETEXT_ENDDATE = 2;
    public static final int ETEXT_PLACE = 3;

    /**
     * Spans in seconds; a month is counted as 30 days, 30 * 86400 = 2592000.
     */
    public static final int HOURINSECOND = 1 * 60 * 60;
    public static final int DAYINSECOND = 24 * 60 * 60;
    public static final int MONTHINSECOND = 30 * 24 * 60 * 60;

    /**
     * Current position as strings; null until something assigns them.
     */
    public static String latitude = null;
    public static String longitude = null;
    public static Bitmap avatarBitmap = null;

    public static final int AVATAR_PHOTO_CAPTURE = 1112;
    public static final int LOGOUT_REQUEST_CODE = 1111;
    public static final int POSTS_PER_PAGE = 20;

    public static final int NOTIF_EMPTY = 0;
    public static final int NOTIF_COMMENT = 1;
    public static final int NOTIF_NON_COMMENT = 2;

    /**
     * Feet per mile, used with the meter factors below: 1 mile = 5280 * 0.3048 = 1609.344 m,
     * matching MILE_TO_METERS.
     */
    public static final int MILEINFEET = 5280;
    public static final float MILE_TO_METERS = 1609.344f;
    public static final float FEET_TO_METERS = 0.3048f;
    /**
     * Map center used when no position is available.
     */
    public static final float DEFAULT_MAP_LATITUDE = 40.0f;
    public static final float DEFAULT_MAP_LONGITUDE =  -95.0f;

    public static final int VIDEOLENGTH = 20;

    public static final String MEDIA_TYPE_PHOTO = "photo";
    public static final String MEDIA_TYPE_VIDEO = "video";

    /**
     * Not final, so these message strings can be reassigned at runtime.
     */
    public static String MSG_REFRESH_FEEDS = "Has to refresh feeds list";
    public static String MSG_REFRESH_NOTIFS = "Has to refresh notifications number";

    public static final String TAGPOSTS = "posts_for_tag";
    public static final String WALBUMPOSTS = "walbumposts";
    public static final String MYWORLDPOSTS = "myworldposts";
    public static final String NHEREPLUSPOSTS = "nhereplusposts";
    public static final String WALBUMMAP = "walbummap";
    public static final String WALBUMMAP_NO_SUMMARY = "walbummap_no_summary";
    public static final String MYWORLDMAP = "myworldmap";
    public static final String MYWORLDMAP_NO_SUMMARY = "myworldmap_no_summary";
    public static final String PLACESEARCHMAP = "placesearchmap";
    public static final String FAVORITEDPOSTS = "favoritedposts";

    /**
     * Null until a MainActivity handler is assigned; readers must check it.
     */
    public static MainActivity.ExploreFeedsViewHandler exploreFeedsViewHandler = null;

    /**
     * Parsed once when the class loads; not final, so reassignment changes the color everywhere.
     */
    public static int PURPLE_COLOR = Color.parseColor("#8E009A");
    public static int BLUE_COLOR = Color.parseColor("#5191d3");
    public static int GRAY_COLOR = Color.parseColor("#d3d3d3");
    public static int LIGHT_PURPLE_COLOR = Color.parseColor("#f6f1f8");
    public static int BUTTON_BLUE = Color.parseColor("#3B5998");

    /**
     * Parameter names for feed queries, eighteen entries.
     */
    public static final String[] ARRAY_CONDITION_NAMES = {
            "scope",
            "lastid",
            "lastindex",
            "username",
            "starttime",
            "endtime",
            "location",
            "lat",
            "long",
            "distance",
            "tag_id",
            "favorite",
            "ne_lat",
            "ne_long",
            "sw_lat",
            "sw_long",
            "sort_by",
            "summary"
    };

    /**
     * Eight category names.
     */
    public static final String[] ARRAY_CATEGORY_NAMES = {
        "Shopping",
        "Restaurants",
        "Entertainment",
        "Bars",
        "Scenic",
        "Attractions",
        "Culture",
        "Activities"
    };

    /**
     * Nine names of actions that earn points.
     */
    public static final String[] ARRAY_POINTS_TARGETS = {
            "GiveVote",
            "GetVote",
            "NewPost",
            "PostIn50mi",
            "PostIn100mi",
            "PostOut100mi",
            "InvitePeople",
            "LikePostGuide",
            "FavoritePostGuide"
    };
    /**
     * Three rows of five values each, read by row and column.
     */
    public static final double[][] ARRAY_BOOST_VALUES = {
            {0, 0.25, 0.35, 0.5, 0.95},
            {0, 0.25, 0.4, 0.55, 1},
            {1, 5, 10, 25, 45}
    };
    /**
     * Ten ascending area options, from 0.5 to 25.
     */
    public static final double[] ARRAY_NHEREPLUS_AREA = {
            0.5, 1, 2, 3, 4, 5, 10, 15, 20, 25
    };
}
