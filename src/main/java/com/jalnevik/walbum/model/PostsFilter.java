package com.jalnevik.walbum.model;

import com.jalnevik.walbum.library.SafeJSONArray;
import com.jalnevik.walbum.library.SafeJSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * <b>class for filtering posts by certain conditions<b>
 */
public class PostsFilter {
	public SafeJSONArray mFilteredPosts;
	Map<String, String> mHashConditions = new HashMap<String,String>();	
	String mSearchType;
	int m_nProximity;
	
	int mLastIndex = 0;
	int mLastId = 0;
	int mNewPostsCount = 0;
	int mMorePostsCount = 0;
	
	/**
	 * Unknown types start with no conditions. A null type throws on equals.
	 */
	public PostsFilter(String type) {		
		mSearchType = type;
		if (type.equals("myworldposts")){
			DataKeeper keeper = DataKeeper.keeper();
			mHashConditions.put("scope", "myfeed");
			mHashConditions.put("anonymous", "Y");
			int nProximity = DataKeeper.keeper().mProximity;
			if (nProximity == 0){
				mHashConditions.put("distance", "0");
				mHashConditions.put("anonymous_distance", "0");
			}else {
				// Whole number, no decimals. For example, proximity 2 gives "10560". Proximity 0
				// is sent as "0" above.
				mHashConditions.put("distance", String.format("%.0f", nProximity * 5280.0f));
				mHashConditions.put("anonymous_distance", String.format("%.0f", nProximity * 5280.0f));
			}
			mHashConditions.put("long", String.format("%.6f", keeper.mUserLocation.mLongitude));
			mHashConditions.put("lat", String.format("%.6f", keeper.mUserLocation.mLatitude));
		}else if (type.equals("walbumposts")){
			mHashConditions.put("scope", "public");
		}
		else if (type.equals("myworldmap")){
			mHashConditions.put("scope", "public");
			mHashConditions.put("summary", "Y");
			// Start time is now in seconds minus 365 days, which is 31536000 seconds. The product
			// fits in an int.
			mHashConditions.put("starttime", Long.toString(System.currentTimeMillis()/1000-365*24*60*60));
		}
		else if (type.equals("myworldmap_no_summary")){
			mHashConditions.put("scope", "follow");
		}
		else if (type.equals("walbummap")){
			mHashConditions.put("scope", "public");
			// Start time is now in seconds minus 30 days, which is 2592000 seconds.
			mHashConditions.put("starttime", Long.toString(System.currentTimeMillis()/1000-30*24*60*60));
			mHashConditions.put("summary", "Y");
		}
		else if (type.equals("placesearchmap")){
			mHashConditions.put("scope", "public");
			mHashConditions.put("summary", "Y");
		}
		else if (type.equals("walbummap_no_summary")){
			mHashConditions.put("scope", "public");
			mHashConditions.put("starttime", Long.toString(System.currentTimeMillis()/1000-30*24*60*60));
		}
		else if (type.equals("favoritedposts")){
			mHashConditions.put("scope", "favorites");
		}
		else if (type.equals("nhereplusposts")){
			mHashConditions.put("scope", "me");
			mHashConditions.put("plus_only", "Y");
			mHashConditions.put("summary", "NP");			
		}
	}
	
	/**
	 * set the search proximity
	 * @param nProximity
	 */
	public void SetProximity(int nProximity){
		m_nProximity = nProximity;
	}
	
	/**
	 * set the scope of filter
	 * @param scope
	 */
	public void setFilterSearchScope(String scope){
		mHashConditions.put("scope", scope);
	}
	
	/**
	 * get the scope of search
	 * @return search scope
	 */
	public String getFilterSearchScope(){
		return mHashConditions.get("scope");
	}
	
	/**
	 * set the period time of search
	 * @param nFrom
	 * @param nTill
	 */
	public void setFilterTime(int nFrom, int nTill){
		// Zero means no bound and is stored as an empty string. The getters turn empty or missing
		// back into 0.
		if (nFrom == 0)
			mHashConditions.put("starttime", "");
		else
			mHashConditions.put("starttime", Integer.toString(nFrom));
		if (nTill == 0)
			mHashConditions.put("endtime", "");
		else
			mHashConditions.put("endtime", Integer.toString(nTill));
	}
	
	/**
	 * get the start of time search
	 * @return start of time search
	 */
	public int getFilterStartTime(){
		String strStartTime = mHashConditions.get("starttime");
		if (strStartTime == null || strStartTime.length() == 0)
			return 0;
		// Throws NumberFormatException if the value is not an integer string, which the String
		// overload of setFilterConditionsWithBase can store.
		return Integer.parseInt(strStartTime);
	}
	
	/**
	 * get the end of time search
	 * @return end of time search
	 */
	public int getFilterEndTime(){
		String strEndTime = mHashConditions.get("endtime");
		if (strEndTime == null || strEndTime.length() == 0)
			return 0;
		return Integer.parseInt(strEndTime);
	}
	
	/**
	 * set the search conditions with query and time period
	 * @param query
	 * @param nFrom
	 * @param nTill
	 */
	public void setFilterConditionsWithQuery(String query, int nFrom, int nTill){
		// Resets to the type defaults first, so place, category, tag and location set earlier are
		// lost.
		clearFilters();
		mHashConditions.put("query", query);
		if (nFrom == 0)
			mHashConditions.put("starttime", "");
		else
			mHashConditions.put("starttime", Integer.toString(nFrom));
		if (nTill == 0)
			mHashConditions.put("endtime", "");
		else
			mHashConditions.put("endtime", Integer.toString(nTill));
	}
	
	/**
	 * set the query search
	 * @param query
	 */
	public void setFilterQuery(String query){
		mHashConditions.put("query", query);
	}
	
	/**
	 * get the query string
	 * @return query string
	 */
	public String getFilterQuery(){
		return mHashConditions.get("query");
	}
	
	/**
	 * set the search place and whether to search popular posts
	 * @param name
	 * @param isPlace
	 */
	public void setSearchPlace(String name, boolean isPlace){
		mHashConditions.put("place", name);
		mHashConditions.put("anonymous", "Y");
		// isPlace only decides the popular flag. Anonymous is always turned on.
		mHashConditions.put("popular", isPlace ? "Y" : "N");
	}
	
	/**
	 * set the filter condition with location info
	 * @param lat
	 * @param lng
	 * @param distance
	 * @param ne_lat
	 * @param ne_lng
	 * @param sw_lat
	 * @param sw_lng
	 */
	public void setFilterConditionsWithLocation(String lat, String lng, String distance, String ne_lat, String ne_lng, String sw_lat, String sw_lng){
		// Replaces every earlier condition with the type defaults plus this centre, distance and
		// bounding box.
		clearFilters();
		mHashConditions.put("lat", lat);
		mHashConditions.put("long", lng);
		mHashConditions.put("distance", distance);
		
		mHashConditions.put("ne_lat", ne_lat);
		mHashConditions.put("ne_long", ne_lng);
		mHashConditions.put("sw_lat", sw_lat);
		mHashConditions.put("sw_long", sw_lng);
	}
	
	/**
	 * set the filter condition with location and time period
	 * @param lat
	 * @param lng
	 * @param distance
	 * @param startTime
	 * @param endTime
	 */
	public void setFilterConditionsWithBase(String lat, String lng, String distance, String startTime, String endTime){
		mHashConditions.put("distance", distance);
		mHashConditions.put("lat", lat);
		mHashConditions.put("long", lng);
		mHashConditions.put("starttime", startTime);
		mHashConditions.put("endtime", endTime);
	}

	public void setFilterConditionsWithBase(double lat, double lng, double distance, int startTime, int endTime){
	}

	/**
	 * set the filter condition with distance range and location
	 * @param distance
	 * @param distance_min
	 * @param lat
	 * @param lng
	 */
	public void setFilterConditionsWithDistance(String distance, String distance_min, String lat, String lng){
		mHashConditions.put("distance", distance);
		mHashConditions.put("distance_min", distance_min);
		// The anonymous distance range always copies the normal range.
		mHashConditions.put("anonymous_distance", distance);
		mHashConditions.put("anonymous_distance_min", distance_min);
		
		mHashConditions.put("lat", lat);
		mHashConditions.put("long", lng);
	}
	
	/**
	 * set the filter condition with featured search
	 */
	public void setFeaturedCondition(){
		clearFilters();
		mHashConditions.put("featured", "Y");
	}
	
	/**
	 * set the filter condition with popular search
	 */
	public void setPopularCondition(){
		clearFilters();
		mHashConditions.put("popular", "Y");
	}

	/**
	 * set the filter by tag
	 * @param tag_id
	 */
	public void setConditionsTag(String tag_id){
		clearFilters();
		mHashConditions.put("tag_id", tag_id);
	}
	
	/**
	 * set the filter by category
	 * @param category_id
	 */
	public void setConditionCategory(String category_id){
		mHashConditions.put("category_id", category_id);
	}
	
	/**
	 * get tag search condition criteria
	 * @return tag_id
	 */
	public String getConditionsTag(){
		return mHashConditions.get("tag_id");
	}
	
	/**
	 * get the category search condiion criteria
	 * @return category id
	 */
	public String getConditionCategory(){
		return mHashConditions.get("category_id");
	}
	
	/**
	 * set the search condition for summary
	 * @param bSummary
	 */
	public void setSummaryCondition(boolean bSummary){
		// False removes the key instead of sending "N".
		if (bSummary)
			mHashConditions.put("summary", "Y");
		else mHashConditions.remove("summary");
	}
	
	/**
	 * set the search condition for anonymous search
	 * @param bSearch
	 */
	public void setSearchAnonymous(boolean bSearch){
		mHashConditions.put("anonymous", bSearch ? "Y" : "N");
	}
	
	/**
	 * clear all the search conditions
	 */
	public void clearFilters(){
		// Every condition is dropped, then only the type defaults come back. For "myworldposts"
		// the distance is reset with a fixed proximity of 1, giving "5280", not the keeper's
		// proximity the constructor used. "posts_for_tag" gets a scope only here, and unknown
		// types end up with an empty map.
		DataKeeper keeper = DataKeeper.keeper();
		mHashConditions.clear();
		if (mSearchType.equals("myworldposts")){
			mHashConditions.put("scope", "myfeed");
			mHashConditions.put("anonymous", "Y");
			int nProximity = 1;
			mHashConditions.put("distance", String.format("%.0f", nProximity * 5280.0));
			mHashConditions.put("anonymous_distance", String.format("%.0f", nProximity * 5280.0));
			mHashConditions.put("long", String.format("%.6f", keeper.mUserLocation.mLongitude));
			mHashConditions.put("lat", String.format("%.6f", keeper.mUserLocation.mLatitude));
		}else if (mSearchType.equals("walbumposts")){
			mHashConditions.put("scope", "public");
		}else if (mSearchType.equals("myworldmap")){
			mHashConditions.put("scope", "public");
			mHashConditions.put("summary", "Y");
			mHashConditions.put("starttime", Long.toString(System.currentTimeMillis()/1000-365*24*60*60));
		}else if (mSearchType.equals("myworldmap_no_summary")){
			mHashConditions.put("scope", "follow");
		}else if (mSearchType.equals("walbummap")){
			mHashConditions.put("scope", "public");
			mHashConditions.put("starttime", Long.toString(System.currentTimeMillis()/1000-30*24*60*60));
			mHashConditions.put("summary", "Y");
		}else if (mSearchType.equals("placesearchmap")){
			mHashConditions.put("scope", "public");
			mHashConditions.put("summary", "Y");
		}else if (mSearchType.equals("walbummap_no_summary")){
			mHashConditions.put("scope", "public");
			mHashConditions.put("starttime", Long.toString(System.currentTimeMillis()/1000-30*24*60*60));
		}else if (mSearchType.equals("posts_for_tag")){
			mHashConditions.put("scope", "public");
		}
	}
	
	/**
	 * Call the web API for the first loaing of posts
	 * @return an array of posts
	 */
	public SafeJSONArray firstLoadPosts(){
		// Zero for both asks for the first page. The "msg" field of the reply becomes the lastid
		// used by every later append or insert.
		mHashConditions.put("lastid", "0");
		mHashConditions.put("lastindex", "0");
		
		SafeJSONObject objPost = WebserviceAPIsManager.manager().searchPosts(mHashConditions);
		if (objPost == null) return null;
		mLastId = objPost.getInt("msg");
    	mFilteredPosts = objPost.getJSONArray("result");
    	mMorePostsCount = mFilteredPosts.length();
    	return mFilteredPosts;
	}

	/**
	 * Same as firstLoadPosts, but paging starts from the given post id instead of 0.
	 */
	public SafeJSONArray firstLoadFromPost(String postId){
		mHashConditions.put("lastid", postId);
		mHashConditions.put("lastindex", "0");
		
		SafeJSONObject objPost = WebserviceAPIsManager.manager().searchPosts(mHashConditions);
		if (objPost == null) return null;
		mLastId = objPost.getInt("msg");
    	mFilteredPosts = objPost.getJSONArray("result");
    	mMorePostsCount = mFilteredPosts.length();
    	
    	return mFilteredPosts;
	}
	
	public SafeJSONArray firstLoadFromPost(String postId, String postIndex){
		mHashConditions.put("lastid", postId);
		mHashConditions.put("lastindex", postIndex);
		
		SafeJSONObject objPost = WebserviceAPIsManager.manager().searchPosts(mHashConditions);
		if (objPost == null) return null;
		mLastId = objPost.getInt("msg");
    	mFilteredPosts = objPost.getJSONArray("result");
    	mMorePostsCount = mFilteredPosts.length();
    	
    	return mFilteredPosts;
	}
	
	/**
	 * Call the web API for appending more posts
	 * @return an array of posts
	 */
	public SafeJSONArray loadAppendMorePosts(){
		// The offset is the count of posts held plus 20. For example, 40 held gives lastindex 60,
		// sent with the lastid from the first load.
		mLastIndex = mMorePostsCount + 20;
		
		mHashConditions.put("lastid", Integer.toString(mLastId));
		mHashConditions.put("lastindex", Integer.toString(mLastIndex));
		
		SafeJSONObject objResult = WebserviceAPIsManager.manager().searchPosts(mHashConditions);
		// A null reply leaves the list and counters unchanged.
		if (objResult == null)
			return mFilteredPosts;
		
		SafeJSONArray morePosts = objResult.getJSONArray("result");
		mMorePostsCount += morePosts.length();
    	mFilteredPosts = concatArray(mFilteredPosts, morePosts);
    	return mFilteredPosts;
	}
	
	public void removePostFromList(int nPost){
		mFilteredPosts.removeJSONObject(nPost);
		// Keeps the count matched to the list length, so the next append offset stays in step with
		// what is shown.
		mMorePostsCount -= 1;
	}
	
	
	/**
	 * Call the web API for inserting new posts
	 * @return an array of posts
	 */
	public SafeJSONArray loadInsertNewPosts(){
		// A negative lastindex is sent, and the results go in front of the current list. For
		// example, 5 new posts so far gives -25.
		mLastIndex = -1 * mNewPostsCount - 20;
		
		mHashConditions.put("lastid", Integer.toString(mLastId));
		mHashConditions.put("lastindex", Integer.toString(mLastIndex));
		
		SafeJSONObject objResult = WebserviceAPIsManager.manager().searchPosts(mHashConditions);
		// A null reply leaves the list and counters unchanged.
		if (objResult == null)
			return mFilteredPosts;
		
		SafeJSONArray morePosts = objResult.getJSONArray("result");
    	mNewPostsCount += morePosts.length();
    	mFilteredPosts = concatArray(morePosts, mFilteredPosts);
    	return mFilteredPosts;
	}
	
	/**
	 * concatenate two arrays
	 * @param arr1
	 * @param arr2
	 * @return concated array
	 */
	private SafeJSONArray concatArray(SafeJSONArray arr1, SafeJSONArray arr2){
		// A null array counts as empty. A new array is returned, with arr1's items before arr2's.
		SafeJSONArray result = new SafeJSONArray();
		if (arr1 != null)
		for (int i = 0; i < arr1.length(); i ++){
			result.addJSONObject(arr1.getJSONObject(i));
		}
		if (arr2 != null)
		for (int i = 0; i < arr2.length(); i ++){
			result.addJSONObject(arr2.getJSONObject(i));
		}
		return result;
	}
}
