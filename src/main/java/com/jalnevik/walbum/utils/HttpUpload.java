/*
 * Uploads a photo, or a video with its thumbnail, as one multipart POST on a background thread,
 * reports upload progress as a percentage, and hands back the points and post id the server
 * returns. A constructor picks the endpoint and the media mode. onPreExecute creates the client.
 * doInBackground adds every form part, records the total length that the progress callback divides
 * by, sends the request and parses the JSON reply. onProgressUpdate and onPostExecute pass results
 * to the listener. Caught network and parse failures are only printed, so the listener then
 * receives 0 for both values.
 */
package com.jalnevik.walbum.utils;

import android.os.AsyncTask;
import android.util.Log;

import com.jalnevik.walbum.library.SafeJSONObject;
import com.jalnevik.walbum.model.DataKeeper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Using Async task On the Background
 *
 */
public class HttpUpload extends AsyncTask<Void, Integer, Void>{
    private String url;
    private HttpClient client;
    /**
     * Set from the finished entity just before the request is sent, so it is already known when
     * transfer callbacks start dividing by it.
     */
    private long totalSize;

    private String imgPath;
    private String videoPath;
    private String caption;
    private String location;
    private String latitude;
    private String longitude;
    private String timestamp;
    private String category;
    private String visibility;
    private String leave_map;
    private String share_fb;
    private String share_tw;
    private String boost_distance;
    private String publish_requested_time;
    /**
     * Both stay 0 unless the reply has status "success"; onPostExecute reports them whatever
     * happened.
     */
    private int points = 0;
    private int postId = 0;
    /**
     * True selects a single "photo" part; false sends "thumb" and "video" parts plus the video
     * metadata fields.
     */
    private boolean isPhoto;

    /**
     * AsyncTask calls these on the main thread; progress carries a whole percentage from 0 to 100.
     */
    public interface MediaUploadListener {
        void onProgressUpdated(float progress);
        void onUploadFinished(int points, int postId);
    }
    /**
     * Called without a null check, so it must be set for progress and finish callbacks.
     */
    MediaUploadListener mListener;

    /**
     * Photo mode: videoPath stays null and is never read.
     */
    public HttpUpload(MediaUploadListener listener, String filepath, String caption, String location, String latitude,
                      String longitude, String time, String category, String visibility, String leave_map, String share_fb, String share_tw, String distance, String publish_time) {
        mListener = listener;
        this.imgPath = filepath;
        this.caption = caption;
        this.location = location;
        this.latitude = latitude;
        this.longitude = longitude;
        this.timestamp = time;
        this.category = category;
        this.visibility = visibility;
        this.leave_map = leave_map;
        this.boost_distance = distance;
        this.publish_requested_time = publish_time;
        this.share_fb = share_fb;
        this.share_tw = share_tw;
        isPhoto = true;
        this.url = com.jalnevik.walbum.model.WebserviceAPIsManager.WEBAPI_POST_PHOTO;
    }

    /**
     * Video mode: photopath is sent as the "thumb" image next to the video file.
     */
    public HttpUpload(MediaUploadListener listener, String photopath, String videopath, String caption, String location, String latitude,
                      String longitude, String time, String category, String visibility, String leave_map, String share_fb, String share_tw, String distance, String publish_time) {
        mListener = listener;
        this.imgPath = photopath;
        this.videoPath = videopath;
        this.caption = caption;
        this.location = location;
        this.latitude = latitude;
        this.longitude = longitude;
        this.timestamp = time;
        this.category = category;
        this.visibility = visibility;
        this.leave_map = leave_map;
        this.boost_distance = distance;
        this.publish_requested_time = publish_time;
        this.share_fb = share_fb;
        this.share_tw = share_tw;
        isPhoto = false;
        this.url = com.jalnevik.walbum.model.WebserviceAPIsManager.WEBAPI_POST_VIDEO;
    }


    @Override
    protected void onPreExecute() {
        // Created on the main thread before doInBackground runs, which uses it to execute the
        // post.
        client = new DefaultHttpClient();
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            HttpPost post = new HttpPost(url);


            MultipartEntity entity = new MyMultipartEntity(new MyMultipartEntity.ProgressListener() {
                @Override
                public void transferred(long num) {
                    // Converts the reported byte count to an int percentage, truncating: 125000 of
                    // 500000 bytes gives 0.25 * 100 = 25.
                    publishProgress((int) ((num / (float) totalSize) * 100));
                }
            });
            // Every text part is encoded as UTF-8 so captions and place names keep non-ASCII
            // characters.
            Charset chars = Charset.forName("UTF-8");

            entity.addPart("contents", new StringBody(caption, chars));
            entity.addPart("location", new StringBody(location, chars));
            entity.addPart("latitude", new StringBody(latitude, chars));
            entity.addPart("longitude", new StringBody(longitude, chars));
            entity.addPart("created_at", new StringBody(timestamp, chars));
            entity.addPart("categories", new StringBody(category, chars));
            entity.addPart("visibility", new StringBody(visibility, chars));
            entity.addPart("leave_map", new StringBody(leave_map, chars));
            entity.addPart("share_facebook", new StringBody(share_fb, chars));
            entity.addPart("share_twitter", new StringBody(share_tw, chars));
            entity.addPart("boost_distance", new StringBody(boost_distance, chars));
            entity.addPart("publish_requested_time", new StringBody(publish_requested_time, chars));
            // Identity and security token come from the shared DataKeeper, not the constructor.
            entity.addPart("userid", new StringBody(DataKeeper.keeper().mCurrentUserId, chars));
            entity.addPart("appsecurity", new StringBody(DataKeeper.keeper().mAppSecurity, chars));

            File imageFile = new File(imgPath);
            if (isPhoto) {
                entity.addPart("photo", new FileBody(imageFile, "image/jpeg"));
            }
            else {
                File videoFile = new File(videoPath);
                entity.addPart("thumb", new FileBody(imageFile, "image/jpeg"));
                entity.addPart("video", new FileBody(videoFile, "video/mp4"));
                // Video metadata comes from the last captured media info held by DataKeeper, so
                // that info must describe this video before execute.
                entity.addPart("video_time", new StringBody(DataKeeper.keeper().mLastTakenMediaInfo.getString("duration"), chars));
                entity.addPart("width", new StringBody(DataKeeper.keeper().mLastTakenMediaInfo.getString("width"), chars));
                entity.addPart("height", new StringBody(DataKeeper.keeper().mLastTakenMediaInfo.getString("height"), chars));
            }
            // Must follow every addPart call, or the percentage would be based on a smaller
            // length.
            totalSize = entity.getContentLength();
            post.setEntity(entity);

            HttpResponse response = client.execute(post);
            // Reads the whole reply body into memory before parsing.
            String strResponse = EntityUtils.toString(response.getEntity());
            Log.v("upload response", strResponse);
            // Any failure while parsing the reply, including a missing key or non-JSON body, is
            // caught here and leaves points and postId unchanged.
            try {
                SafeJSONObject res = new SafeJSONObject(strResponse);
                // Only a status of exactly "success" reads the "result" object; any other status
                // gives 0.
                points = res.getString("status").equals("success") ? res.getJSONObject("result").getInt("points") : 0;
                postId = res.getString("status").equals("success") ? res.getJSONObject("result").getInt("postid") : 0;
            }
            catch (Throwable e) {
                e.printStackTrace();
            }

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
    @Override
    protected void onProgressUpdate(Integer... progress) {
        // The int percentage is widened to float for the listener.
        mListener.onProgressUpdated(progress[0]);
    }

    @Override
    protected void onPostExecute(Void result) {
        mListener.onUploadFinished(points, postId);
    }
}
