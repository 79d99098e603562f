/*
 * Wraps the app server's mobile web service, plus one public geocoding lookup, as methods on one
 * shared instance. Each method posts form fields through HttpUtils, waits for the reply text it
 * returns, and parses that text into SafeJSONObject. The login and signup methods store the user
 * id, security token and profile from a successful reply in DataKeeper. Nearly every other method
 * sends those two values back as "userid" and "appsecurity", so one of the sign-in paths has to
 * succeed first. Replies carry a "status" field: on "success" a method hands back part of
 * "result", and on anything else many of them copy the server's "msg" into errorString. Because
 * parsing sits inside catch blocks, most failures come back as null, false or a message string
 * rather than as exceptions.
 */
package com.jalnevik.walbum.model;

import android.os.StrictMode;
import android.util.Log;

import com.jalnevik.walbum.library.HttpUtils;
import com.jalnevik.walbum.library.SafeJSONArray;
import com.jalnevik.walbum.library.SafeJSONObject;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class WebserviceAPIsManager {
	
	/**
	 * Read once from the "walbum.server" system property when the class loads, with a fixed
	 * default. It must end in a slash because route paths are appended to it directly. Every URL
	 * constant below is computed from it at load time, so setting the property after this class is
	 * first used has no effect.
	 */
	public static final String SERVER_IP = System.getProperty("walbum.server", "http://203.0.113.10/walbum/");
	/**
	 * Every endpoint constant is this prefix plus a route, so the login URL is the base address
	 * followed by "index.php?/mobileservice/auth/signin".
	 */
	private static final String WEBSERVER = SERVER_IP + "index.php?/mobileservice/";
	
	/**
	 * Created lazily by manager() and then reused for the life of the process.
	 */
	private static WebserviceAPIsManager instance;
	
	/**
	 * Holds the last failure text written by this class, either the server's "msg" or a fixed
	 * local message. No method clears it on success, so read it only right after a call that
	 * reported failure; otherwise it may describe an older request.
	 */
	public String errorString = null;
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call, so
	 * errorString is shared by all callers.
	 */
	public static WebserviceAPIsManager manager() {
		if (instance == null) {
			instance = new WebserviceAPIsManager();
		}
		return instance;
	}
	
	/**
	 * customized default searching
	 */
	public SafeJSONObject searchPosts(Map<String, String> conditions) {
		// Posts the caller's search conditions as form fields. Unlike most methods here, it
		// returns the whole reply object rather than its "result" part. Null means a non-success
		// status or a reply that could not be parsed.
		String retVal = null;
		SafeJSONObject result = null;
		
		String searchUrl = WEBAPI_GET_SEARCH_POSTS;
		// Writes the session fields into the caller's own map, so the map is changed after the
		// call and any existing "userid" or "appsecurity" entry is overwritten. The map must
		// therefore accept puts.
		conditions.put("userid", DataKeeper.keeper().mCurrentUserId);
		conditions.put("appsecurity", DataKeeper.keeper().mAppSecurity);
		retVal = HttpUtils.HTTPPostHashValues(searchUrl, conditions);
		// Logs the full URL and the raw reply text at info level.
		Log.i("api call result", searchUrl + "=" + retVal);
		
		// Parsing happens inside the try, so a reply that cannot be read as JSON ends in the catch
		// and the method returns null.
		try {
			result = new SafeJSONObject(retVal);
			// Any status other than exactly "success" discards the parsed object; errorString is
			// left untouched on this path.
			if (!result.getString("status").equals("success")) {
				result = null;
			}
		} catch (Throwable e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}
	
    //=======================Usual Settings===================================//
    //type for changing settings with web api, etc.
    public static final String SETTING_TYPE_MENTION = "push_mention";
    /**
     * Option names sent as the "option" field by changeUserSetting. Each one matches one of the
     * push_ fields that changeUserSettings sends all at once.
     */
    public static final String SETTING_TYPE_MESSAGE = "push_message";
    public static final String SETTING_TYPE_UPVOTE = "push_like";
    public static final String SETTING_TYPE_FAVORITE = "push_favorite";
    public static final String SETTING_TYPE_COMMENT = "push_comment";
    public static final String SETTING_TYPE_SHARE = "push_share";
    public static final String SETTING_TYPE_FOLLOW = "push_follow";
    public static final String SETTING_TYPE_FEED = "push_post_from_follower";
	
	//================================Web APIs============================//
	private static final String WEBAPI_LOGIN_WITH_USERNAME = WEBSERVER + "auth/signin"; //POST(username, password, device, latitude, longitude, os, version) - login as a user
	private static final String WEBAPI_SIGNUP_WITH_USERNAME = WEBSERVER + "auth/signup"; //POST(username, password, fullname, email, phone, proximity, timezone, ref_code, device, os, version) - sign up
	private static final String WEBAPI_VALIDATE_USERNAME = WEBSERVER + "auth/validate_username"; //POST(username) - check whether username is valid
	private static final String WEBAPI_FORGOT_PASSWORD = WEBSERVER + "auth/forgot_password"; //POST(email_or_username)
	private static final String WEBAPI_GET_TAGS = WEBSERVER + "hot/trending_hashtags"; //POST(userid, appsecurity, scope)
	private static final String WEBAPI_SIGNUP_WITH_FACEBOOK = WEBSERVER + "auth/signup_with_facebook"; //POST(token, timezone, device, latitude, longitude, os, version) - FB signup
	private static final String WEBAPI_SIGNUP_WITH_TWITTER = WEBSERVER + "auth/signup_with_twitter"; //POST(auth_token, auth_secret, device, latitude, longitude, os, timezone, version) - twitter signup
	
	private static final String WEBAPI_GET_USERS = WEBSERVER + "profile/users"; //POST(userid, appsecurity) - get near users
	private static final String WEBAPI_LIKE_POST = WEBSERVER + "walbum/like_set"; //POST(userid, appsecurity, postid)
	private static final String WEBAPI_GET_USER_POSTS = WEBSERVER + "profile/my_walbums"; //POST(userid, appsecurity, profile_userid, lastid) - get posts of specific user by id
	private static final String WEBAPI_EDIT_POST = WEBSERVER + "walbum/edit_post"; //POST(userid, appsecurity, postid, contents, latitude, longitude, boost_distance, publish_requested_time) - 게시물 수정
	private static final String WEBAPI_FOLLOW_USER = WEBSERVER + "profile/want_follow"; //POST(userid, appsecurity, follow_userid) - 사용자추종
	private static final String WEBAPI_UNFOLLOW_USER = WEBSERVER + "profile/unfollow"; //POST(userid, appsecurity, follow_userid) - 사용자언추종

	private static final String WEBAPI_SEARCH_ALL = WEBSERVER + "search/all"; //POST(userid, appsecurity, query, type)
	private static final String WEBAPI_GET_SEARCH_POSTS = WEBSERVER + "search/posts"; //POST(userid, appsecurity, search conditions)
	
	private static final String WEBAPI_GET_POST_BY_ID = WEBSERVER + "walbum/get_post_by_id"; //POST(userid, appsecurity, postid)
	private static final String WEBAPI_WRITE_COMMENT = WEBSERVER + "walbum/comment_write"; //POST(userid, appsecurity, postid, comment)
	private static final String WEBAPI_FLAG_POST = WEBSERVER + "walbum/flag_set"; //POST(userid, appsecurity, postid, type=spam)
	private static final String WEBAPI_EDIT_PROFILE = WEBSERVER + "options/edit_profile"; //POST(userid, appsecurity, username, fullname, password, email, bio, phone, gender, public, location, url, avatar)
	private static final String WEBAPI_GET_SHOULD_FOLLOWERS = WEBSERVER + "search/get_users_to_follow"; //POST(userid, appsecurity, count)
	private static final String WEBAPI_SEARCH_SHOULD_FOLLOWERS = WEBSERVER + "search/search_users_to_follow"; //POST(userid, appsecurity, keyword, lastindex, count)
	private static final String WEBAPI_LOGOUT = WEBSERVER + "options/logout"; //POST(userid, appsecurity)

	private static final String WEBAPI_SET_SOCIAL_TOKEN = WEBSERVER + "profile/set_tokens"; //POST(userid, appsecurity, shenme, id, token, secret)
	private static final String WEBAPI_HIDE_POST = WEBSERVER + "walbum/hide_set"; //POST(userid, appsecurity, postid)
	private static final String WEBAPI_SEARCH_BY_PHONE = WEBSERVER + "search/search_users_by_phones"; //POST(userid, appsecurity, phones)
	private static final String WEBAPI_UPDATE_LOCATION = WEBSERVER + "profile/edit_location"; //POST(userid, appsecurity, location, lat, long)
	private static final String WEBAPI_CHANGE_SETTINGS = WEBSERVER + "options/change_options"; //POST(userid, appsecurity, push_mention, push_message, push_like, push_favorite, push_comment, push_share, push_follow, push_post_from_follower)
	/**
	 * These two upload routes are public, unlike the rest, so code outside this class can post
	 * media to them; no method here uses them.
	 */
	public static final String WEBAPI_POST_PHOTO = WEBSERVER + "walbum/post_photo";
	public static final String WEBAPI_POST_VIDEO = WEBSERVER + "walbum/post_video";
	private static final String WEBAPI_UPLOAD_AVATAR = WEBSERVER + "options/upload_avatar"; //POST(userid, appsecurity, avatar)
	private static final String WEBAPI_CHANGE_PASSWORD = WEBSERVER + "options/change_password"; //POST(userid, appsecurity, current_password, new_password, renew_password)
	private static final String WEBAPI_DELETE_POST = WEBSERVER + "profile/delete_post"; //POST(userid, appsecurity, postid)
	private static final String WEBAPI_FAVORITE_POST = WEBSERVER + "walbum/favorite_set"; //POST(userid, appsecurity, postid)
	private static final String WEBAPI_UNFAVORITE_POST = WEBSERVER + "walbum/favorite_unset"; //POST(userid, appsecurity, postid)
	private static final String WEBAPI_REPORT_PROBLEM = WEBSERVER + "walbum/report_to_admins"; //POST(userid, appsecurity, message, attachment)
	private static final String WEBAPI_CHANGE_SETTING = WEBSERVER + "options/change_option"; //POST(userid, appsecurity, option, option_value)
	private static final String WEBAPI_GET_CONTENTS = WEBSERVER + "contents/get_by_key"; //POST(key), key= mobile.page.tos, mobile.page.privacy
	private static final String WEBAPI_GET_PROFILE = WEBSERVER + "profile/my_walbum"; //POST(userid, appsecurity, profile_userid)
	private static final String WEBAPI_GET_OTHER_PROFILE = WEBSERVER + "profile/my_walbum_by_username"; //POST(userid, appsecurity, username)
	private static final String WEBAPI_GET_MY_NOTIFICATIONS = WEBSERVER + "notifications/get_my_notifications"; //POST(userid, appsecurity, lastid)
	private static final String WEBAPI_GET_UNREAD_COUNT = WEBSERVER + "notifications/get_unread_count"; //POST(userid, appsecurity)
	private static final String WEBAPI_GET_CLIENT_TOKEN = WEBSERVER + "profile/client_token"; //POST(userid, appsecurity)
	private static final String WEBAPI_GET_FOLLOWINGS = WEBSERVER + "profile/get_followings"; //POST(userid, appsecurity, profile_userid, lastid)
	private static final String WEBAPI_ACCEPT_FOLLOW = WEBSERVER + "profile/accept_follow"; //POST(userid, appsecurity, follower_id)
	private static final String WEBAPI_DENY_FOLLOW = WEBSERVER + "profile/deny_follow"; //POST(userid, appsecurity, follower_id)
	private static final String WEBAPI_GET_FOLLOWERS = WEBSERVER + "profile/get_followers"; //POST(userid, appsecurity, profile_userid, lastid)
	private static final String WEBAPI_SEARCH_BY_KEYWORD = WEBSERVER + "search/search_by_keyword"; //POST(userid, appsecurity, keyword)
	private static final String WEBAPI_SET_NEW_POSTS_COUNT = WEBSERVER + "notifications/reset_new_post_count"; //POST(userid, appsecurity)
	private static final String WEBAPI_BOOST_PAYLMENT = WEBSERVER + "walbum/pay"; //POST(userid, appsecurity, payment_method_nonce, postid, boost_distance, amount)
	private static final String WEBAPI_TRENDING_HASHTAGS = WEBSERVER + "hot/trending_hashtags_by_distance"; //POST(userid, appsecurity, lat, long, extended(Y/N))
	private static final String WEBAPI_EXPLORE_PEOPLE = WEBSERVER + "hot/explore_people"; //POST(userid, appsecurity, lat, long)
	private static final String WEBAPI_DISCOVER_PEOPLE = WEBSERVER + "hot/new_nearby_people"; // POST(userid, appsecurity, lat, long)
	
    /**
     * Selectors accepted by getContents; any other number makes it skip the request entirely.
     */
    public static final int CONTENTS_TYPE_TERMS = 0;
    public static final int CONTENTS_TYPE_PRIVACY = 1;

	
	//=======================Public API functions===========================//
	
	//login registration functions
	public String loginWithUsername(String username, String password) {
		// An empty string means success. On failure the returned text is also stored in
		// errorString, so callers test for an empty result instead of a boolean.
		String retValue = "";
		String requestUrl = WEBAPI_LOGIN_WITH_USERNAME;
		// A null push registration id is sent as an empty "device" field. The stored location is
		// sent as decimal text, so a latitude of 37.5 goes out as "37.5".
		String strResult = HttpUtils.HTTPPostStringValues(requestUrl,
					"username", username,
					"password", password,
					"device", DataKeeper.keeper().mRegisterationId == null ? ""
							: DataKeeper.keeper().mRegisterationId,
							"latitude", Double.toString(DataKeeper.keeper().mUserLocation.mLatitude),
							"longitude", Double.toString(DataKeeper.keeper().mUserLocation.mLongitude),
							"os", "android",
							"version", DataKeeper.keeper().mCurVersion);
		
	    try {
	    	SafeJSONObject obj = new SafeJSONObject(strResult);
			String success = obj.getString("status");
			if (success.contentEquals("success")) {
				// The reply's "result" object becomes the stored profile, and its "userid" and
				// "security" entries become the credentials that every authenticated call sends.
				DataKeeper.keeper().mUserProfileInfo = obj.getJSONObject("result");
				DataKeeper.keeper().mCurrentUserId = DataKeeper.keeper().mUserProfileInfo.getString("userid");
				DataKeeper.keeper().mAppSecurity = DataKeeper.keeper().mUserProfileInfo.getString("security");
			}
			else retValue = errorString = obj.getString("msg");
	    }
		catch (Throwable t) {
			t.printStackTrace();
			// Any Throwable raised while parsing or reading the reply lands here and reports this
			// fixed connection text. The message alone does not prove the network was unreachable.
			retValue = errorString = "Can't connect to server!";
		}
		
		return retValue;
	}
	
	/**
	 * Creates an account and, on success, stores the same profile, user id and security token that
	 * loginWithUsername stores. It returns true only in that case.
	 */
	public boolean signupWithUsername(String username, String password, String fullname, String email, String phone, String ref_code) {
		boolean bRetValue = false;
		String requestUrl = WEBAPI_SIGNUP_WITH_USERNAME;
		// The "Z" pattern formats the device's current UTC offset as sign, hours and minutes, for
		// example "+0900" east of UTC or "-0500" west of it. That text is sent as the timezone
		// field.
		SimpleDateFormat tz = new SimpleDateFormat("Z");
		String strTimezone = tz.format(new Date());		
		String strResult = HttpUtils.HTTPPostStringValues(requestUrl,
						"username", username,
						"password", password,
						"fullname", fullname,
						"email", email,
						"phone", phone,
						"proximity", "1",
						"timezone", strTimezone,
						"ref_code", ref_code,
						"device", DataKeeper.keeper().mRegisterationId == null ? ""
								: DataKeeper.keeper().mRegisterationId,
								"os", "android",
								"version", DataKeeper.keeper().mCurVersion);
		try {
			SafeJSONObject obj = new SafeJSONObject(strResult);
			String success = obj.getString("status");
			if (success.contentEquals("success")) {
				DataKeeper.keeper().mUserProfileInfo = obj.getJSONObject("result");
				DataKeeper.keeper().mCurrentUserId = DataKeeper.keeper().mUserProfileInfo.getString("userid");
				DataKeeper.keeper().mAppSecurity = DataKeeper.keeper().mUserProfileInfo.getString("security");
				// Only this path returns true; a server refusal leaves false with the server's
				// "msg" in errorString.
				bRetValue = true;
			}
			else errorString = obj.getString("msg");
		}
		catch (Throwable t) {
			t.printStackTrace();
			errorString = "Can't connect to server!";
		}
		
		return bRetValue;
	}
	
	//social signup functions
	public boolean signupWithFacebook(String token) {
		// Sends the given token with the same timezone, device, location, os and version fields as
		// the other signup paths. On success it stores the session in DataKeeper exactly as
		// loginWithUsername does.
		boolean bRetValue = false;
		String requestUrl = WEBAPI_SIGNUP_WITH_FACEBOOK;
		SimpleDateFormat tz = new SimpleDateFormat("Z");
		String strTimezone = tz.format(new Date());
		String strResult = HttpUtils.HTTPPostStringValues(requestUrl,
				"token", token,
				"timezone", strTimezone,
				"device", DataKeeper.keeper().mRegisterationId == null ? ""
						: DataKeeper.keeper().mRegisterationId,
						"latitude", Double.toString(DataKeeper.keeper().mUserLocation.mLatitude),
						"longitude", Double.toString(DataKeeper.keeper().mUserLocation.mLongitude),
						"os", "android",
						"version", DataKeeper.keeper().mCurVersion);
		try {
			SafeJSONObject obj = new SafeJSONObject(strResult);
			String success = obj.getString("status");
			if (success.contentEquals("success")) {
				DataKeeper.keeper().mUserProfileInfo = obj.getJSONObject("result");
				DataKeeper.keeper().mCurrentUserId = DataKeeper.keeper().mUserProfileInfo.getString("userid");
				DataKeeper.keeper().mAppSecurity = DataKeeper.keeper().mUserProfileInfo.getString("security");
				bRetValue = true;
			}
			else errorString = obj.getString("msg");
		}
		catch (Throwable t) {
			t.printStackTrace();
			errorString = "Can't connect to server!";
		}
		
		return bRetValue;
	}
	
	/**
	 * Follows the same flow as signupWithFacebook, but with a token and secret pair posted as
	 * "auth_token" and "auth_secret". On success it stores the session the same way and returns
	 * true.
	 */
	public boolean signupWithTwitter(String authToken, String auth_secret) {
		boolean bRetValue = false;
		String requestUrl = WEBAPI_SIGNUP_WITH_TWITTER;
		SimpleDateFormat tz = new SimpleDateFormat("Z");
		String strTimezone = tz.format(new Date());
		String strResult = HttpUtils.HTTPPostStringValues(requestUrl,
				"auth_token", authToken,
				"auth_secret", auth_secret,
				"device", DataKeeper.keeper().mRegisterationId == null ? ""
						: DataKeeper.keeper().mRegisterationId,
						"latitude", Double.toString(DataKeeper.keeper().mUserLocation.mLatitude),
						"longitude", Double.toString(DataKeeper.keeper().mUserLocation.mLongitude),
						"os", "android",
						"timezone", strTimezone,
						"version", DataKeeper.keeper().mCurVersion);
		try {
			SafeJSONObject obj = new SafeJSONObject(strResult);
			String success = obj.getString("status");
			if (success.contentEquals("success")) {
				DataKeeper.keeper().mUserProfileInfo = obj.getJSONObject("result");
				DataKeeper.keeper().mCurrentUserId = DataKeeper.keeper().mUserProfileInfo.getString("userid");
				DataKeeper.keeper().mAppSecurity = DataKeeper.keeper().mUserProfileInfo.getString("security");
				bRetValue = true;
			}
			else errorString = obj.getString("msg");
		}
		catch (Throwable t) {
			t.printStackTrace();
			errorString = "Can't connect to server!";
		}
		
		return bRetValue;
	}
	
	/**
	 * Returns true only when the reply's "msg" is exactly "valid"; the "status" field is not read.
	 * Any failure, including an unreadable reply, reads as an invalid name, and errorString is not
	 * set.
	 */
	public boolean validateUsername(String username) {
		boolean bValidUser = false;
		String requestUrl = WEBAPI_VALIDATE_USERNAME;
		String strResult = HttpUtils.HTTPPostStringValues(requestUrl,
					"username", username);
	    try {
	    	SafeJSONObject jsonObj = new SafeJSONObject(strResult);	    
	    	String result = jsonObj.getString("msg");
	    	if (result.equals("valid")) {
	    		bValidUser = true;
	    	}
	    }
		catch (Throwable t) {
			t.printStackTrace();
		}
		return bValidUser;
	}
	
	/**
	 * Sends the input as "email_or_username", so either form can be passed.
	 */
	public String forgotPassword(String email) {
		String sendResult = "";
		String requestUrl = WEBAPI_FORGOT_PASSWORD;				
		String strResult = HttpUtils.HTTPPostStringValues(requestUrl,
					"email_or_username", email);
		try {
	    	SafeJSONObject jsonObj = new SafeJSONObject(strResult);	    
	    	// The server's "msg" is returned whatever the status is, so success and refusal both
	    	// come back as display text and share the same type.
	    	sendResult = jsonObj.getString("msg");
		}
		catch (Throwable t) {
			t.printStackTrace();
			// Only a Throwable during parsing produces this fixed text.
			sendResult = "Failed to reset password.";
		}
		return sendResult;
	}
	
	//set post like
	public boolean setPostLike(String postId) {
		// Starts as true and turns false on a non-success status or any Throwable; errorString is
		// not written on either path.
		boolean retValue = true;
		String requestUrl = WEBAPI_LIKE_POST;
		String strResult = HttpUtils.HTTPPostStringValues(requestUrl,
				"userid", DataKeeper.keeper().mCurrentUserId,
				"appsecurity", DataKeeper.keeper().mAppSecurity,
				"postid", postId);
		
		try {
			SafeJSONObject obj = new SafeJSONObject(strResult);
			String result = obj.getString("status");
			if (!result.equals("success")) {
				retValue = false;
			}
		}
		catch(Throwable t) {
			t.printStackTrace();
			retValue = false;
		}
		
		return retValue;
	}
	
	/**
	 * Covers both directions: favorite true posts to the favorite route and false to the
	 * unfavorite route, with identical fields. Returns true only on "success" and leaves
	 * errorString as it was.
	 */
	public boolean setPostFavorite(String postId, boolean favorite) {
		boolean retValue = true;
		
		String requestUrl;
		String strResult;
		
		if (favorite)
			requestUrl = WEBAPI_FAVORITE_POST;
		else
			requestUrl = WEBAPI_UNFAVORITE_POST;
		strResult = HttpUtils.HTTPPostStringValues(requestUrl,
				"userid", DataKeeper.keeper().mCurrentUserId,
				"appsecurity", DataKeeper.keeper().mAppSecurity,
				"postid", postId);

		try {
			SafeJSONObject obj = new SafeJSONObject(strResult);
			String result = obj.getString("status");
			if (!result.equals("success")) {
				retValue = false;
			}
		}
		catch(Throwable t) {
			t.printStackTrace();
			retValue = false;
		}
		
		return retValue;
	}
	
	/**
	 * Asks the server to delete the post using the current user's credentials. Returns true on
	 * "success" and false otherwise, without setting errorString.
	 */
	public boolean setPostDelete(String postId) {
		boolean retValue = true;
		String requestUrl = WEBAPI_DELETE_POST;
		String strResult = HttpUtils.HTTPPostStringValues(requestUrl,
				"userid", DataKeeper.keeper().mCurrentUserId,
				"appsecurity", DataKeeper.keeper().mAppSecurity,
				"postid", postId);
		
		try {
			SafeJSONObject obj = new SafeJSONObject(strResult);
			String result = obj.getString("status");
			if (!result.equals("success")) {
				retValue = false;
			}
		}
		catch(Throwable t) {
			t.printStackTrace();
			retValue = false;
		}
		
		return retValue;
	}
	
	/**
	 * Hides a post for the current user, with the same true/false rule as setPostDelete;
	 * errorString is not written.
	 */
	public boolean setPostHide(String postId) {
		boolean retValue = true;
		String requestUrl = WEBAPI_HIDE_POST;
		String strResult = HttpUtils.HTTPPostStringValues(requestUrl,
				"userid", DataKeeper.keeper().mCurrentUserId,
				"appsecurity", DataKeeper.keeper().mAppSecurity,
				"postid", postId);
		
		try {
			SafeJSONObject obj = new SafeJSONObject(strResult);
			String result = obj.getString("status");
			if (!result.equals("success")) {
				retValue = false;
			}
		}
		catch(Throwable t) {
			t.printStackTrace();
			retValue = false;
		}
		
		return retValue;
	}
	
	/**
	 * Returns the post object found under "result", or null on a non-success status or a parse
	 * failure. errorString is left untouched.
	 */
	public SafeJSONObject getPostById(String postId) {
		SafeJSONObject retValue = null;
		String requestUrl = WEBAPI_GET_POST_BY_ID;
		String strResult = HttpUtils.HTTPPostStringValues(requestUrl,
				"userid", DataKeeper.keeper().mCurrentUserId,
				"appsecurity", DataKeeper.keeper().mAppSecurity,
				"postid", postId);
		
		try {
			SafeJSONObject obj = new SafeJSONObject(strResult);
			String result = obj.getString("status");
			if (result.equals("success")) {
				retValue = new SafeJSONObject(strResult).getJSONObject("result");
			}
		}
		catch(Throwable t) {
			t.printStackTrace();
		}
		
		return retValue;
	}
	
	/**
	 * Posts a comment and returns the array under result.comments in the reply. Returns null on
	 * failure, without setting errorString.
	 */
	public SafeJSONArray writeComment(String postId, String comment) {
		SafeJSONArray retValue = null;
		String requestUrl = WEBAPI_WRITE_COMMENT;
		String strResult = HttpUtils.HTTPPostStringValues(requestUrl,
				"userid", DataKeeper.keeper().mCurrentUserId,
				"appsecurity", DataKeeper.keeper().mAppSecurity,
				"postid", postId,
				"comment", comment);
		
		try {
			SafeJSONObject obj = new SafeJSONObject(strResult);
			String result = obj.getString("status");
			if (result.equals("success")) {
				retValue = new SafeJSONObject(strResult).getJSONObject("result").getJSONArray("comments");
			}
		}
		catch(Throwable t) {
			t.printStackTrace();
		}
		
		return retValue;
	}
	
	//open api which can be called without authentication
	public SafeJSONArray searchPlaceFromGoogle(String place) {
       // Looks up a free-text place name with the geocoding web service; no session fields are
       // sent. Returns the reply's "results" array, or null when encoding fails or parsing raises
       // a NullPointerException.
       SafeJSONArray retValue = null;
       
       // Replaces the calling thread's StrictMode policy with one that detects disk reads, disk
       // writes and network access and only logs them. That policy stays in force on the thread
       // after this method returns.
       StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork().penaltyLog().build();
       StrictMode.setThreadPolicy(policy);
       
       // Sets a process-wide VM policy that logs leaked SQLite objects and then ends the process
       // through penaltyDeath. Like the thread policy, it stays in place for every later
       // operation, not just this lookup.
       StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath().build());
	   
	   try {
		   // Form-encodes the place as UTF-8 before it is appended as the address parameter, so
		   // "New York, NY" becomes "New+York%2C+NY".
		   String replacedUrlParam = URLEncoder.encode(place, "utf-8");
		   // The service host can be overridden with the "walbum.maps" system property. The
		   // request is a plain GET carrying only the address parameter.
		   String requestHttp = System.getProperty("walbum.maps", "https://maps.googleapis.com") + "/maps/api/geocode/json?address=" + replacedUrlParam;
		   String strResult = HttpUtils.HttpGetWithEntity(requestHttp);
		   
		   try{
			   SafeJSONObject obj = new SafeJSONObject(strResult);
			   retValue = obj.getJSONArray("results");
			   
		   }
		   catch(NullPointerException e){
			   // Only a NullPointerException raised while parsing is caught here. It records a
			   // map-server message in errorString and leaves the result null; other unchecked
			   // exceptions reach the caller.
			   e.printStackTrace();
			   errorString = "Can't connect to Google Maps server.";
		   }
	   }
	   catch (UnsupportedEncodingException e) {
			// UTF-8 support is required of every Java platform, so this path only logs.
			e.printStackTrace();
	   }
	   
       return retValue;
	}
	
	/**
	 * Fetches a static text page by key, without session fields. Returns the page text from
	 * result.value, or an empty string on failure.
	 */
	public String getContents(int contentsType) {
		String retValue = "";
		String requestUrl = "";
		String strResult = null;
		
		// CONTENTS_TYPE_TERMS selects key "mobile.page.tos" and CONTENTS_TYPE_PRIVACY selects
		// "mobile.page.privacy", so passing 1 fetches the privacy page. Any other value matches no
		// case and no request is sent.
		switch (contentsType) {
		case CONTENTS_TYPE_TERMS:
			requestUrl = WEBAPI_GET_CONTENTS;
			strResult = HttpUtils.HTTPPostStringValues(requestUrl,
					"key", "mobile.page.tos");
			break;
		case CONTENTS_TYPE_PRIVACY:
			requestUrl = WEBAPI_GET_CONTENTS;
			strResult = HttpUtils.HTTPPostStringValues(requestUrl,
					"key", "mobile.page.privacy");
			break;
		}		
		
		try {
			// A null here, whether from an unknown contentsType or from HttpUtils, skips parsing
			// and returns the empty string.
			if (strResult != null) {
				SafeJSONObject jsonObj = new SafeJSONObject(strResult);
				String result = jsonObj.getString("status");
				
				if (result.equals("success")) {
					retValue = new SafeJSONObject(strResult)
							.getJSONObject("result").getString("value");
				}
			}
		}
		
		catch(Throwable t) {
			t.printStackTrace();
		}
		
		return retValue;
	}
	
	/**
	 * Sends a problem report with its attachment file through the file-capable helper. On a
	 * non-success status it returns false with the server's "msg" in errorString; on a Throwable
	 * it returns false and errorString keeps its older value.
	 */
	public boolean sendReportRequest(String message, File attatchment) {
		boolean retValue = true;
		String requestUrl = WEBAPI_REPORT_PROBLEM;
		String strResult = HttpUtils.HTTPPostValuesWithFiles(requestUrl,
				"userid", DataKeeper.keeper().mCurrentUserId,
				"appsecurity", DataKeeper.keeper().mAppSecurity,
				"message", message,
				"attachment", attatchment);
		
		try {
			SafeJSONObject obj = new SafeJSONObject(strResult);
			String result = obj.getString("status");
			if (!result.equals("success")) {
				retValue = false;
				errorString = new SafeJSONObject(strResult).getString("msg");
			}
		}
		catch(Throwable t) {
			t.printStackTrace();
			retValue = false;
		}
		
		return retValue;
	}
	
	/**
	 * Turns one push option on or off on the same route: state true sends option_value "Y" and
	 * false sends "N". For example, (SETTING_TYPE_FOLLOW, false) posts option "push_follow" with
	 * value "N".
	 */
	public boolean changeUserSetting(String settingType, boolean state) {
		boolean retValue = true;
		String requestUrl;
		String strResult;
		
		if (state) {
			requestUrl = WEBAPI_CHANGE_SETTING;
			strResult = HttpUtils.HTTPPostStringValues(requestUrl,
					"userid", DataKeeper.keeper().mCurrentUserId,
					"appsecurity", DataKeeper.keeper().mAppSecurity,
					"option", settingType,
					"option_value", "Y");
		}

		else {
			requestUrl = WEBAPI_CHANGE_SETTING;
			strResult = HttpUtils.HTTPPostStringValues(requestUrl,
					"userid", DataKeeper.keeper().mCurrentUserId,
					"appsecurity", DataKeeper.keeper().mAppSecurity,
					"option", settingType,
					"option_value", "N");
		}
		
		// On success the reply's "result" replaces DataKeeper's stored profile, so later reads see
		// the setting as the server returned it.
		try {
			SafeJSONObject obj = new SafeJSONObject(strResult);
			String result = obj.getString("status");
			if (!result.equals("success")) {
				// On failure the server's "msg" goes to errorString and the stored profile is kept
				// as it was.
				retValue = false;
				errorString = new SafeJSONObject(strResult).getString("msg");
			}
			else 
				DataKeeper.keeper().mUserProfileInfo = new SafeJSONObject(strResult).getJSONObject("result");
		}
		catch(Throwable t) {
			t.printStackTrace();
			retValue = false;
		}
		
		return retValue;
	}
	
	/**
	 * Sends all eight push options in one request, passing each argument unchanged, so the caller
	 * supplies the server's value text, such as the "Y" and "N" that changeUserSetting uses. The
	 * parameter order differs from the field order: like goes to "push_like", follower to
	 * "push_post_from_follower", and so on.
	 */
	public boolean changeUserSettings(String like, String favorite, String share, String comment, String follow, String mention, String message, String follower) {
		boolean retValue = true;
		String requestUrl;
		String strResult;
		
		requestUrl = WEBAPI_CHANGE_SETTINGS;
		// Posted through the file-capable helper even though every value here is text. On success
		// the reply's "result" replaces the stored profile.
		strResult = HttpUtils.HTTPPostValuesWithFiles(requestUrl,
				"userid", DataKeeper.keeper().mCurrentUserId,
				"appsecurity", DataKeeper.keeper().mAppSecurity,
				"push_like", like,
				"push_favorite", favorite,
				"push_share", share,
				"push_comment", comment,
				"push_follow", follow,
				"push_mention", mention,
				"push_message", message,
				"push_post_from_follower", follower);
		
		try {
			SafeJSONObject obj = new SafeJSONObject(strResult);
			String result = obj.getString("status");
			if (!result.equals("success")) {
				retValue = false;
				errorString = new SafeJSONObject(strResult).getString("msg");
			}
			else
				DataKeeper.keeper().mUserProfileInfo = new SafeJSONObject(strResult).getJSONObject("result");
		}
		catch(Throwable t) {
			t.printStackTrace();
			retValue = false;
		}
		
		return retValue;
	}
	
	/**
	 * Loads the profile for a user id and returns its "result" object, or null with the server's
	 * "msg" in errorString on a non-success status. Only Exception is caught here, so an Error
	 * thrown during parsing reaches the caller.
	 */
	public SafeJSONObject getUserProfileById(String userId) {
		SafeJSONObject result = null;
		
		String requestUrl = WEBAPI_GET_PROFILE;
		String strResult = HttpUtils.HTTPPostStringValues(requestUrl,
				"userid", DataKeeper.keeper().mCurrentUserId, 
				"appsecurity", DataKeeper.keeper().mAppSecurity,				
				"profile_userid", userId);
		
		try {
			SafeJSONObject obj = new SafeJSONObject(strResult);
			if (obj.getString("status").equals("success"))
				result = obj.getJSONObject("result"); 
			else {
				errorString = new SafeJSONObject(strResult).getString("msg");
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Works like getUserProfileById, but looks the profile up by username instead of by id.
	 */
	public SafeJSONObject getUserProfileByUserName(String username) {
		SafeJSONObject result = null;
		String requestUrl = WEBAPI_GET_OTHER_PROFILE;
		String strResult = HttpUtils.HTTPPostStringValues(requestUrl,
				"userid", DataKeeper.keeper().mCurrentUserId, 
				"appsecurity", DataKeeper.keeper().mAppSecurity,				
				"username", username);

		try {
			SafeJSONObject obj = new SafeJSONObject(strResult);
			if (obj.getString("status").equals("success"))
				result = obj.getJSONObject("result");
			else
			{
				errorString = new SafeJSONObject(strResult).getString("msg");
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * The new password fills both the new_password and renew_password fields, so the caller
	 * supplies it only once.
	 */
	public boolean changePassword(String oldPassword, String newPassword) {
		boolean retValue = true;
		String requestUrl = WEBAPI_CHANGE_PASSWORD;
		String strResult = HttpUtils.HTTPPostStringValues(requestUrl,
				"userid", DataKeeper.keeper().mCurrentUserId,				
				"appsecurity", DataKeeper.keeper().mAppSecurity,
				"current_password", oldPassword,
				"new_password", newPassword,
				"renew_password", newPassword);
		
		try {
			SafeJSONObject obj = new SafeJSONObject(strResult);
			String result = obj.getString("status");
			if (!result.equals("success")) {
				retValue = false;
				errorString = new SafeJSONObject(strResult).getString("msg");
			}
		}
		catch(Throwable t) {
			t.printStackTrace();
			retValue = false;
			// Any Throwable sets errorString to "unknown error" instead of leaving an older value
			// there.
			errorString = "unknown error";
		}
		
		return retValue;
	}
	
	/**
	 * Sends all profile fields plus an avatar file in one request, posting each string as given.
	 * On success the reply's "result" replaces the stored profile, so later reads of it see the
	 * edits.
	 */
	public boolean editProfile(String username, String fullname, String password, String email, String bio, 
			String phone, String gender, String publicStr, String location, String url, File avatar) {
		boolean retValue = true;
		String requestUrl = WEBAPI_EDIT_PROFILE;
		String strResult = HttpUtils.HTTPPostValuesWithFiles(requestUrl,
				"userid", DataKeeper.keeper().mCurrentUserId,				
				"appsecurity", DataKeeper.keeper().mAppSecurity,
				"username", username,				
				"fullname", fullname,
				"password", password,
				"email", email,
				"bio", bio,
				"phone", phone,
				"gender", gender,
				"public", publicStr,				
				"location", location,
				"url", url,
				"avatar", avatar);
		
		try {
			SafeJSONObject obj = new SafeJSONObject(strResult);
			String result = obj.getString("status");
			if (!result.equals("success")) {
				retValue = false;
				errorString = new SafeJSONObject(strResult).getString("msg");
			}
			else {
				DataKeeper.keeper().mUserProfileInfo = new SafeJSONObject(strResult).getJSONObject("result");
			}
		}
		catch(Throwable t) {
			t.printStackTrace();
			retValue = false;
			errorString = "unknown error";
		}
		
		return retValue;
	}

	/**
	 * Returns one page of the given user's followers, passing lastid through for paging. On a
	 * non-success status the server's "msg" goes to errorString and null is returned.
	 */
	public SafeJSONArray getUserFollowers(String userid, String lastid) {
		SafeJSONArray result = null;
		
		String requestUrl = WEBAPI_GET_FOLLOWERS;
		String strResult = HttpUtils.HTTPPostStringValues(requestUrl,
				"userid", DataKeeper.keeper().mCurrentUserId,
				"appsecurity", DataKeeper.keeper().mAppSecurity,
				"profile_userid", userid,
				"lastid", lastid);
		
		try {
			SafeJSONObject obj = new SafeJSONObject(strResult);
			if (obj.getString("status").equals("success"))
				result = new SafeJSONObject(strResult).getJSONArray("result");
			else {
				errorString = new SafeJSONObject(strResult).getString("msg");
			}
		}
		
		catch(Throwable t) {
			t.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * The followings counterpart of getUserFollowers, with the same paging field and error
	 * handling.
	 */
	public SafeJSONArray getUserFollowings(String userid, String lastid) {
		SafeJSONArray result = null;
		
		String requestUrl = WEBAPI_GET_FOLLOWINGS;
		String strResult = HttpUtils.HTTPPostStringValues(requestUrl,
				"userid", DataKeeper.keeper().mCurrentUserId,
				"appsecurity", DataKeeper.keeper().mAppSecurity,
				"profile_userid", userid,
				"lastid", lastid);
		
		try {
			SafeJSONObject obj = new SafeJSONObject(strResult);
			if (obj.getString("status").equals("success"))
				result = new SafeJSONObject(strResult).getJSONArray("result");
			else {
				errorString = new SafeJSONObject(strResult).getString("msg");
			}
		}
		
		catch(Throwable t) {
			t.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Accepts the follow request from followerId and returns the reply's "result" array, or null
	 * on failure.
	 */
	public SafeJSONArray acceptFollow(String followerId) {
		SafeJSONArray retValue = null;
		String requestUrl = WEBAPI_ACCEPT_FOLLOW;
		String strResult = HttpUtils.HTTPPostStringValues(requestUrl,
				"userid", DataKeeper.keeper().mCurrentUserId,
				"appsecurity", DataKeeper.keeper().mAppSecurity,
				"follower_id", followerId);
		
		try {
			SafeJSONObject obj = new SafeJSONObject(strResult);
			String result = obj.getString("status");
			if (result.equals("success"))
				retValue = new SafeJSONObject(strResult).getJSONArray("result");
			else {
				errorString = new SafeJSONObject(strResult).getString("msg");
			}
		}
		
		catch(Throwable t) {
			t.printStackTrace();
		}
		
		return retValue;
	}

	/**
	 * Declines the follow request from followerId, with the same reply handling as acceptFollow.
	 */
	public SafeJSONArray denyFollow(String followerId) {
		SafeJSONArray retValue = null;
		String requestUrl = WEBAPI_DENY_FOLLOW;
		String strResult = HttpUtils.HTTPPostStringValues(requestUrl,
				"userid", DataKeeper.keeper().mCurrentUserId,
				"appsecurity", DataKeeper.keeper().mAppSecurity,
				"follower_id", followerId);
		
		try {
			SafeJSONObject obj = new SafeJSONObject(strResult);
			String result = obj.getString("status");
			if (result.equals("success"))
				retValue = new SafeJSONObject(strResult).getJSONArray("result");
			else {
				errorString = new SafeJSONObject(strResult).getString("msg");
			}
		}
		
		catch(Throwable t) {
			t.printStackTrace();
		}
		
		return retValue;
	}
	
	/**
	 * Posts followId as "follow_userid". Returns false on failure, with errorString set only when
	 * the server answered with a non-success status.
	 */
	public boolean followUser(String followId) {
		boolean retValue = true;
		String requestUrl = WEBAPI_FOLLOW_USER;
		String strResult = HttpUtils.HTTPPostStringValues(requestUrl,
				"userid", DataKeeper.keeper().mCurrentUserId,
				"appsecurity", DataKeeper.keeper().mAppSecurity,
				"follow_userid", followId);
		
		try {
			SafeJSONObject obj = new SafeJSONObject(strResult);
			String result = obj.getString("status");
			if (!result.equals("success")) {
				retValue = false;
				errorString = new SafeJSONObject(strResult).getString("msg");
			}
		}
		catch(Throwable t) {
			t.printStackTrace();
			retValue = false;
		}
		
		return retValue;
	}
	
	/**
	 * Uses the same fields and the same result and errorString rules as followUser, against the
	 * unfollow route.
	 */
	public boolean unfollowUser(String followId) {
		boolean retValue = true;
		String requestUrl = WEBAPI_UNFOLLOW_USER;
		String strResult = HttpUtils.HTTPPostStringValues(requestUrl,
				"userid", DataKeeper.keeper().mCurrentUserId,
				"appsecurity", DataKeeper.keeper().mAppSecurity,
				"follow_userid", followId);
		
		try {
			SafeJSONObject obj = new SafeJSONObject(strResult);
			String result = obj.getString("status");
			if (!result.equals("success")) {
				retValue = false;
				errorString = new SafeJSONObject(strResult).getString("msg");
			}
		}
		catch(Throwable t) {
			t.printStackTrace();
			retValue = false;
		}
		
		return retValue;
	}
	
	/**
	 * more=false requests scope "follower" and more=true requests scope "all". Returns the
	 * "result" array or null.
	 */
	public SafeJSONArray getTags(boolean more) {
		SafeJSONArray retValue = null;
		
		String requestUrl = WEBAPI_GET_TAGS;
		String feedScope = "follower";
		
		if (more)
			feedScope = "all";	

		String strResult = HttpUtils.HTTPPostStringValues(requestUrl,
				"userid", DataKeeper.keeper().mCurrentUserId, 
				"appsecurity", DataKeeper.keeper().mAppSecurity,
				"scope", feedScope);			
		
		try {
			SafeJSONObject obj = new SafeJSONObject(strResult);
			if (obj.getString("status").equals("success"))
				retValue = new SafeJSONObject(strResult).getJSONArray("result");
			else {
				errorString = new SafeJSONObject(strResult).getString("msg");
			}
		}
		catch(Throwable t) {
			t.printStackTrace();
		}
		
		return retValue;
	}
	
	/**
	 * Flags a post with the fixed type "spam"; no other type can be sent through this method.
	 */
	public boolean setPostFlag(String postId) {
		boolean retValue = true;
		String requestUrl = WEBAPI_FLAG_POST;
		String strResult = HttpUtils.HTTPPostStringValues(requestUrl,
				"userid", DataKeeper.keeper().mCurrentUserId,
				"appsecurity", DataKeeper.keeper().mAppSecurity,
				"postid", postId,
				"type", "spam");
		
		try {
			SafeJSONObject obj = new SafeJSONObject(strResult);
			String result = obj.getString("status");
			if (!result.equals("success")) {
				retValue = false;
			}
		}
		catch(Throwable t) {
			t.printStackTrace();
			retValue = false;
		}
		
		return retValue;
	}
	
	/**
	 * Uploads an avatar file on its own. Unlike editProfile, it does not refresh DataKeeper's
	 * stored profile, and errorString is not set on failure.
	 */
	public boolean uploadAvatar(File avatar) {
		boolean retValue = true;
		String requestUrl = WEBAPI_UPLOAD_AVATAR;
		String strResult = HttpUtils.HTTPPostValuesWithFiles(requestUrl,
				"userid", DataKeeper.keeper().mCurrentUserId,
				"appsecurity", DataKeeper.keeper().mAppSecurity,
				"avatar", avatar);
		
		try {
			SafeJSONObject obj = new SafeJSONObject(strResult);
			String result = obj.getString("status");
			if (!result.equals("success")) {
				retValue = false;
			}
		}
		catch(Throwable t) {
			t.printStackTrace();
			retValue = false;
		}
		
		return retValue;
	}
	
	/**
	 * count is sent as decimal text, so 20 becomes "20". Returns the "result" array, or null with
	 * the server's "msg" in errorString.
	 */
	public SafeJSONArray getShouldFollowers(int count) {
		SafeJSONArray retValue = null;
		String requestUrl = WEBAPI_GET_SHOULD_FOLLOWERS;
		String strResult = HttpUtils.HTTPPostStringValues(requestUrl,
				"userid", DataKeeper.keeper().mCurrentUserId, 
				"appsecurity", DataKeeper.keeper().mAppSecurity,
				"count", Integer.toString(count)
				);
		
		try {
			SafeJSONObject obj = new SafeJSONObject(strResult);
			String result = obj.getString("status");
			if (result.equals("success")) {
				retValue = new SafeJSONObject(strResult).getJSONArray("result");
			}
			else 
			{
				errorString = new SafeJSONObject(strResult).getString("msg");
			}
		}
		
		catch(Throwable t) {
			t.printStackTrace();
		}
		
		return retValue;
	}
	
	/**
	 * Sends the keyword with lastIndex and count as decimal text. Returns the "result" array, or
	 * null on failure.
	 */
	public SafeJSONArray searchShouldFollowers(String query, int lastIndex, int count) {
		SafeJSONArray retValue = null;
		String requestUrl = WEBAPI_SEARCH_SHOULD_FOLLOWERS;
		String strResult = HttpUtils.HTTPPostStringValues(requestUrl,
				"userid", DataKeeper.keeper().mCurrentUserId, 
				"appsecurity", DataKeeper.keeper().mAppSecurity,
				"keyword", query,
				"lastindex", Integer.toString(lastIndex),
				"count", Integer.toString(count)
				);
		
		try {
			SafeJSONObject obj = new SafeJSONObject(strResult);
			String result = obj.getString("status");
			if (result.equals("success"))
				retValue = new SafeJSONObject(strResult).getJSONArray("result");
			else {
				errorString = new SafeJSONObject(strResult).getString("msg");
			}
		}
		
		catch(Throwable t) {
			t.printStackTrace();
		}
		
		return retValue;
	}
	
	/**
	 * Posts the id, token and secret for the current user, with tokenType in the "shenme" field.
	 * Returns true only on "success" and does not set errorString.
	 */
	public boolean setSocialToken(String token, String secret, String id, String tokenType) {
		boolean retValue = true;
		String requestUrl = WEBAPI_SET_SOCIAL_TOKEN;
		String strResult = HttpUtils.HTTPPostStringValues(requestUrl,
				"userid", DataKeeper.keeper().mCurrentUserId,
				"appsecurity", DataKeeper.keeper().mAppSecurity,
				"shenme", tokenType,
				"id", id,
				"token", token,
				"secret", secret);

		try {
			SafeJSONObject obj = new SafeJSONObject(strResult);
			String result = obj.getString("status");
			if (!result.equals("success")) {
				retValue = false;
			}
		}
		catch(Throwable t) {
			t.printStackTrace();
			retValue = false;
		}
		
		return retValue;
	}
	
	public SafeJSONArray getMyNotifications() {
		SafeJSONArray retValue = null;
		String requestUrl = WEBAPI_GET_MY_NOTIFICATIONS;
		// lastid is always "0", so every call asks for the same starting point and this method
		// offers no paging.
		String strResult = HttpUtils.HTTPPostStringValues(requestUrl,
				"userid", DataKeeper.keeper().mCurrentUserId,
				"appsecurity", DataKeeper.keeper().mAppSecurity,
				"lastid", "0");
		
		try {
			SafeJSONObject obj = new SafeJSONObject(strResult);
			String result = obj.getString("status");
			if (result.equals("success")) {
				retValue = new SafeJSONObject(strResult).getJSONArray("result");
			}
			else errorString = new SafeJSONObject(strResult).getString("msg");
		}
		catch(Throwable t) {
			t.printStackTrace();
		}
		
		return retValue;
	}
	
	/**
	 * Returns the unread-count reply's "result" object as is, leaving its fields for the caller to
	 * read.
	 */
	public SafeJSONObject getUnreadNotificationsCount() {
		SafeJSONObject retValue = null;
		String requestUrl = WEBAPI_GET_UNREAD_COUNT;
		String strResult = HttpUtils.HTTPPostStringValues(requestUrl,
				"userid", DataKeeper.keeper().mCurrentUserId,
				"appsecurity", DataKeeper.keeper().mAppSecurity);
		
		try {
			SafeJSONObject obj = new SafeJSONObject(strResult);
			String result = obj.getString("status");
			if (result.equals("success")) {
				retValue = new SafeJSONObject(strResult).getJSONObject("result");
			}
			else errorString = new SafeJSONObject(strResult).getString("msg");
		}
		catch(Throwable t) {
			t.printStackTrace();
		}
		
		return retValue;
	}
	
	public SafeJSONArray searchUsersByKeyword(String keyword) {
		SafeJSONArray retValue = null;
		String requestUrl = WEBAPI_SEARCH_BY_KEYWORD;
		String strResult = HttpUtils.HTTPPostStringValues(requestUrl,
				"userid", DataKeeper.keeper().mCurrentUserId,
				"appsecurity", DataKeeper.keeper().mAppSecurity,
				"keyword", keyword);
		
		try {
			SafeJSONObject obj = new SafeJSONObject(strResult);
			String result = obj.getString("status");
			if (result.equals("success")) {
				// The matching users are read from result.users, one level deeper than the other
				// list calls here.
				retValue = new SafeJSONObject(strResult).getJSONObject("result").getJSONArray("users");
			}
			else {
				errorString = new SafeJSONObject(strResult).getString("msg");
			}
		}
		catch(Throwable t) {
			t.printStackTrace();
		}
		
		return retValue;
	}

	/**
	 * phones is sent as one string, so several numbers must already be combined by the caller into
	 * a single value.
	 */
	public SafeJSONArray searchUsersByPhone(String phones) {
		SafeJSONArray retValue = null;
		String requestUrl = WEBAPI_SEARCH_BY_PHONE;
		String strResult = HttpUtils.HTTPPostStringValues(requestUrl,
				"userid", DataKeeper.keeper().mCurrentUserId,
				"appsecurity", DataKeeper.keeper().mAppSecurity,
				"phones", phones);
		
		try {
			SafeJSONObject obj = new SafeJSONObject(strResult);
			String result = obj.getString("status");
			if (result.equals("success")) {
				retValue = new SafeJSONObject(strResult).getJSONArray("result");
			}
			else {
				errorString = new SafeJSONObject(strResult).getString("msg");
			}
		}
		catch(Throwable t) {
			t.printStackTrace();
		}
		
		return retValue;
	}
	
	/**
	 * Returns result.client_token as a string, or null on any failure; errorString is not set.
	 */
	public String getClientToken() {
		String retValue = null;
		String requestUrl = WEBAPI_GET_CLIENT_TOKEN;
		String strResult = HttpUtils.HTTPPostStringValues(requestUrl,
				"userid", DataKeeper.keeper().mCurrentUserId,
				"appsecurity", DataKeeper.keeper().mAppSecurity);
		
		try {
			SafeJSONObject obj = new SafeJSONObject(strResult);
			String result = obj.getString("status");
			if (result.equals("success")) {
				retValue = new SafeJSONObject(strResult).getJSONObject("result").getString("client_token");
			}
		}
		catch(Throwable t) {
			t.printStackTrace();
		}
		
		return retValue;
	}
	
	/**
	 * Sends the nonce with the post and boost values, turning numbers into text through toString:
	 * postId 42 gives "42", amount 4.99f gives "4.99" and 5f gives "5.0". Returns true only on
	 * "success".
	 */
	public boolean paymentWithBraintree(String nonce, int postId, int boostDistance, float amount) {
		boolean retValue = true;
		String requestUrl = WEBAPI_BOOST_PAYLMENT;
		String strResult = HttpUtils.HTTPPostStringValues(requestUrl,
				"userid", DataKeeper.keeper().mCurrentUserId,
				"appsecurity", DataKeeper.keeper().mAppSecurity,
				"payment_method_nonce", nonce,
				"postid", Integer.toString(postId),
				"boost_distance", Integer.toString(boostDistance),
				"amount", Float.toString(amount));
		
		try {
			SafeJSONObject obj = new SafeJSONObject(strResult);
			String result = obj.getString("status");
			if (!result.equals("success")) {
				retValue = false;
				errorString = new SafeJSONObject(strResult).getString("msg");
			}
		}
		catch(Throwable t) {
			t.printStackTrace();
			retValue = false;
		}
		
		return retValue;
	}

	/**
	 * extended true sends "Y" and false sends "N"; the coordinates go unchanged under "lat" and
	 * "long".
	 */
	public SafeJSONArray getTrendingHashtags(boolean extended, String latitude, String longitude) {
		SafeJSONArray retValue = null;
		String requestUrl = WEBAPI_TRENDING_HASHTAGS;
		String strResult = HttpUtils.HTTPPostStringValues(requestUrl,
				"userid", DataKeeper.keeper().mCurrentUserId, 
				"appsecurity", DataKeeper.keeper().mAppSecurity,
				"lat", latitude,
				"long", longitude,
				"extended", (extended ? "Y" : "N"));			
		
		try {
			SafeJSONObject obj = new SafeJSONObject(strResult);
			if (obj.getString("status").equals("success"))
				retValue = new SafeJSONObject(strResult).getJSONArray("result");
			else {
				errorString = new SafeJSONObject(strResult).getString("msg");
			}
		}
		catch(Throwable t) {
			t.printStackTrace();
		}
		
		return retValue;
	}

	/**
	 * Posts the caller's coordinates as given and returns the "result" array, or null with the
	 * server's "msg" in errorString on a non-success status.
	 */
	public SafeJSONArray getExploredPeople(String latitude, String longitude) {
		SafeJSONArray retValue = null;
		String requestUrl = WEBAPI_EXPLORE_PEOPLE;
		String strResult = HttpUtils.HTTPPostStringValues(requestUrl,
				"userid", DataKeeper.keeper().mCurrentUserId, 
				"appsecurity", DataKeeper.keeper().mAppSecurity,
				"lat", latitude,
				"long", longitude);			
		
		try {
			SafeJSONObject obj = new SafeJSONObject(strResult);
			if (obj.getString("status").equals("success"))
				retValue = new SafeJSONObject(strResult).getJSONArray("result");
			else {
				errorString = new SafeJSONObject(strResult).getString("msg");
			}
		}
		catch(Throwable t) {
			t.printStackTrace();
		}
		
		return retValue;
	}
	
	/**
	 * Uses the same request shape and error handling as getExploredPeople, against the
	 * new-nearby-people route.
	 */
	public SafeJSONArray getDiscoverdPeople(String latitude, String longitude) {
		SafeJSONArray retValue = null;
		String requestUrl = WEBAPI_DISCOVER_PEOPLE;
		String strResult = HttpUtils.HTTPPostStringValues(requestUrl,
				"userid", DataKeeper.keeper().mCurrentUserId,
				"appsecurity", DataKeeper.keeper().mAppSecurity, 
				"lat", latitude,
				"long", longitude);			
		
		try {
			SafeJSONObject obj = new SafeJSONObject(strResult);
			if (obj.getString("status").equals("success"))
				retValue = new SafeJSONObject(strResult).getJSONArray("result");
			else {
				errorString = new SafeJSONObject(strResult).getString("msg");
			}
		}
		catch(Throwable t) {
			t.printStackTrace();
		}
		
		return retValue;
	}
	
	/**
	 * Sends query and type unchanged and returns the "result" array. errorString is set only when
	 * the server replies with a non-success status.
	 */
	public SafeJSONArray getSearchAll(String query, String type){
		SafeJSONArray retValue = null;
		String requestUrl = WEBAPI_SEARCH_ALL;
		String strResult = HttpUtils.HTTPPostStringValues(requestUrl,
				"userid", DataKeeper.keeper().mCurrentUserId,
				"appsecurity", DataKeeper.keeper().mAppSecurity, 
				"query", query,
				"type", type);
		
		try{
			SafeJSONObject obj = new SafeJSONObject(strResult);
			if (obj.getString("status").equals("success"))
				retValue = new SafeJSONObject(strResult).getJSONArray("result");
			else
				errorString = new SafeJSONObject(strResult).getString("msg");
		}
		catch(Throwable t){
			t.printStackTrace();
		}
		return retValue;
	}
	
	/**
	 * Returns one page of a user's posts, passing lastid through for paging.
	 */
	public SafeJSONArray getUserPosts(String userid, String lastid){
		SafeJSONArray retValue = null;
		String requestUrl = WEBAPI_GET_USER_POSTS;
		String strResult = HttpUtils.HTTPPostStringValues(requestUrl,
				"userid", DataKeeper.keeper().mCurrentUserId,
				"appsecurity", DataKeeper.keeper().mAppSecurity,
				"profile_userid", userid,
				"lastid", lastid);
		
		try {
			SafeJSONObject obj = new SafeJSONObject(strResult);
			if (obj.getString("status").equals("success"))
				retValue = new SafeJSONObject(strResult).getJSONArray("result");
			else {
				errorString = new SafeJSONObject(strResult).getString("msg");
			}
		}
		catch(Throwable t) {
			t.printStackTrace();
		}
		
		return retValue;		
	}
	
	/**
	 * Sends the post's new text, position, boost distance and publish time. distance goes through
	 * String.valueOf, so 10 becomes "10.0" and 2.5 becomes "2.5".
	 */
	public boolean editNherePLUSPost(String postid, String contents, String latitude, String longitude, double distance, String showTime){
		boolean retValue = true;
		String requestUrl = WEBAPI_EDIT_POST;
		String strResult = HttpUtils.HTTPPostStringValues(requestUrl,
				"userid", DataKeeper.keeper().mCurrentUserId,				
				"appsecurity", DataKeeper.keeper().mAppSecurity,
				"postid", postid,				
				"contents", contents,
				"latitude", latitude,
				"longitude", longitude,
				"boost_distance", String.valueOf(distance),
				"publish_requested_time", showTime);
		
		try {
			SafeJSONObject obj = new SafeJSONObject(strResult);
			String result = obj.getString("status");
			if (!result.equals("success")) {
				retValue = false;
				errorString = new SafeJSONObject(strResult).getString("msg");
			}
		}
		catch(Throwable t) {
			t.printStackTrace();
			retValue = false;
		}
		
		return retValue;
	}
	
	/**
	 * Sends only the session fields; no location is passed in the request.
	 */
	public SafeJSONArray getNearUsers() {
		SafeJSONArray retValue = null;
		String requestUrl = WEBAPI_GET_USERS;
		String strResult = HttpUtils.HTTPPostStringValues(requestUrl,
				"userid", DataKeeper.keeper().mCurrentUserId,
				"appsecurity", DataKeeper.keeper().mAppSecurity);
		
		try {
			SafeJSONObject obj = new SafeJSONObject(strResult);
			if (obj.getString("status").equals("success"))
				retValue = new SafeJSONObject(strResult).getJSONArray("result");
			else {
				errorString = new SafeJSONObject(strResult).getString("msg");
			}
		}
		
		catch(Throwable t) {
			t.printStackTrace();
		}
		
		return retValue;
	}
		
	/**
	 * Sends the address and coordinates and ignores the reply, so the caller gets no signal of
	 * success or failure.
	 */
	public void updateUserLocation(String address, String latitude, String longitude) {
		String requestUrl = WEBAPI_UPDATE_LOCATION;
		HttpUtils.HTTPPostStringValues(requestUrl,
				"userid", DataKeeper.keeper().mCurrentUserId,
				"appsecurity", DataKeeper.keeper().mAppSecurity,
				"location", address,
				"lat", latitude,
				"long", longitude
				);
	}
	
	/**
	 * Sends only the session fields and discards the reply.
	 */
	public void setNewPostsCount() {
		String requestUrl = WEBAPI_SET_NEW_POSTS_COUNT;
		HttpUtils.HTTPPostStringValues(requestUrl,
				"userid", DataKeeper.keeper().mCurrentUserId,				
				"appsecurity", DataKeeper.keeper().mAppSecurity
				);
	}
	
	/**
	 * Posts the logout with the current credentials, ignoring the reply, and then clears the local
	 * user id.
	 */
	public void logout() {
		String requestUrl = WEBAPI_LOGOUT;
		HttpUtils.HTTPPostStringValues(requestUrl,
				"userid", DataKeeper.keeper().mCurrentUserId,				
				"appsecurity", DataKeeper.keeper().mAppSecurity
				);		
		// Cleared only after the request, so the request still carries the id. mAppSecurity and
		// mUserProfileInfo are left as they were.
		DataKeeper.keeper().mCurrentUserId = "";
	}

}
