/*
 * startRecording sets up a filter (crop, rotate, scale, to RGBA), an FFmpeg recorder and, when
 * possible, an AudioRecord, then turns on the camera's preview callback. onPreviewFrame pushes
 * each preview frame through the filter into the recorder and keeps the first result as
 * mThumbnail, while mAudioLoop, on its own thread, feeds microphone samples up to the video's
 * current time. mRecording is the switch both read. stopRecording clears it, waits for the audio
 * thread, finishes the file and then saves or deletes it. onPause stops without keeping and closes
 * the camera, and onResume builds a new camera view each time.
 */
package com.jalnevik.walbum.videorecorder;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import com.jalnevik.walbum.R;
import com.jalnevik.walbum.activities.PostingActivity;
import com.jalnevik.walbum.fragments.CameraSurfaceView;
import com.jalnevik.walbum.model.DataKeeper;
import com.jalnevik.walbum.model.DatabaseManager;
import com.jalnevik.walbum.utils.MyConstants;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameFilter;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

/**
 * Video camera, opened for result by TakePhotoActivity's camcorder button. Record encodes the
 * camera's preview frames (the square middle, turned upright, 480x480) and the microphone's sound
 * with FFmpeg into an H.264/AAC mp4; Stop, or MyConstants.VIDEOLENGTH seconds, ends it. The mp4
 * and a JPEG of the first frame are stored under the video's time, a "video" media row is added,
 * DataKeeper gets the video as the last taken media, and PostingActivity opens; the result is
 * RESULT_OK. Without a usable microphone the video is recorded without sound.
 */
@SuppressWarnings("deprecation")
public class FFmpegRecorderActivity extends Activity implements Camera.PreviewCallback
{
    /**
     * Width and height of the square output video and so of the thumbnail.
     */
    private static final int VIDEO_SIZE = 480;
    private static final int FRAME_RATE = 30;
    /**
     * Microphone rate in Hz, mono 16-bit; also the rate given to the AAC encoder.
     */
    private static final int SAMPLE_RATE = 44100;

    private FrameLayout mCameraFrame;
    private Button mBtnRecord;
    private CameraSurfaceView mCameraView;
    private DatabaseManager mDbManager;
    private Handler mHandler = new Handler();

    private FFmpegFrameFilter mFilter;
    private FFmpegFrameRecorder mRecorder;
    private Frame mPreviewImage;
    private AudioRecord mAudioRecord;
    private Thread mAudioThread;
    /**
     * Written on the UI thread and read by the audio thread's loop, hence volatile.
     */
    private volatile boolean mRecording = false;
    /**
     * elapsedRealtime at start, in ms; frame timestamps count from here.
     */
    private long mStartTime;
    /**
     * Seconds since the epoch as text; it names the mp4, the JPEG and the media row, so all three
     * share it.
     */
    private String mStrTimestamp;
    /**
     * First filtered frame; still null at stop means no frame was recorded.
     */
    private Bitmap mThumbnail;

    private Runnable mStopAtLimit = new Runnable() {
        @Override
        public void run() {
            stopRecording(true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_ffmpeg_recorder);

        mCameraFrame = (FrameLayout) findViewById(R.id.camera_preview);
        mBtnRecord = (Button) findViewById(R.id.btnRecord);
        mDbManager = new DatabaseManager(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // A new preview view each time the screen comes back, removed again in onPause.
        mCameraView = new CameraSurfaceView(getApplicationContext(), Camera.CameraInfo.CAMERA_FACING_BACK);
        mCameraFrame.addView(mCameraView);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Leaving the screen drops a recording in progress.
        if (mRecording)
            stopRecording(false);
        if (mCameraView.clsCamera != null)
            mCameraView.close();
        mCameraFrame.removeView(mCameraView);
    }

    public void onRecordClick(View v)
    {
        if (mRecording)
            stopRecording(true);
        else
            startRecording();
    }

    private void startRecording()
    {
        // The camera is opened when the preview surface is created.
        Camera camera = mCameraView.clsCamera;
        // No camera yet: Record does nothing.
        if (camera == null)
            return;
        Camera.Size size = camera.getParameters().getPreviewSize();
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, info);
        // Rotation follows the back camera's sensor orientation so the picture ends upright, e.g.
        // 90 gives transpose=clock and 0 adds nothing.
        String turn = info.orientation == 90 ? "transpose=clock," : info.orientation == 270 ? "transpose=cclock,"
                : info.orientation == 180 ? "hflip,vflip," : "";

        mStrTimestamp = Long.toString(System.currentTimeMillis() / 1000);
        String videoPath = DataKeeper.keeper().getStoredMediaPath("video", mStrTimestamp);
        // Makes the media folder if needed, since the recorder writes straight to this path.
        new File(videoPath).getParentFile().mkdirs();

        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // Buffer of at least SAMPLE_RATE/5 = 8820 bytes, that is 4410 16-bit samples or 0.1 s, the
        // size of mAudioLoop's reads.
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                                       AudioFormat.ENCODING_PCM_16BIT, Math.max(bufferSize, SAMPLE_RATE / 5));
        // A microphone that could not be opened leaves mAudioRecord null and gives the recorder 0
        // audio channels.
        boolean withSound = mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED;
        if (!withSound)
        {
            mAudioRecord.release();
            mAudioRecord = null;
        }

        try
        {
            // Preview frames are NV21; the filter gives RGBA so the first frame can be the thumbnail.
            mFilter = new FFmpegFrameFilter("crop='min(iw,ih)':'min(iw,ih)'," + turn + "scale=" + VIDEO_SIZE + ":" + VIDEO_SIZE
                                            + ",format=rgba", size.width, size.height);
            // Input is NV21 at preview size; the crop keeps the middle min(w,h) square, e.g. a
            // 640x480 preview becomes 480x480 before turning and scaling.
            mFilter.setPixelFormat(avutil.AV_PIX_FMT_NV21);
            mFilter.start();
            // Two bytes per pixel, room for an NV21 frame's one and a half; onPreviewFrame copies
            // each preview into it.
            mPreviewImage = new Frame(size.width, size.height, Frame.DEPTH_UBYTE, 2);

            mRecorder = new FFmpegFrameRecorder(videoPath, VIDEO_SIZE, VIDEO_SIZE, withSound ? 1 : 0);
            mRecorder.setFormat("mp4");
            mRecorder.setVideoCodec(avcodec.AV_CODEC_ID_H264);
            // The encoder is fed YUV 4:2:0, converted from the filter's RGBA.
            mRecorder.setPixelFormat(avutil.AV_PIX_FMT_YUV420P);
            mRecorder.setFrameRate(FRAME_RATE);
            if (withSound)
            {
                mRecorder.setAudioCodec(avcodec.AV_CODEC_ID_AAC);
                mRecorder.setSampleRate(SAMPLE_RATE);
            }
            mRecorder.start();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Failed setup: release without finishing the file and stay out of recording.
            releaseEncoders(false);
            return;
        }

        mThumbnail = null;
        mStartTime = SystemClock.elapsedRealtime();
        // Set before the audio thread and the preview callback start, since both stop as soon as
        // it is false.
        mRecording = true;
        if (withSound)
        {
            mAudioRecord.startRecording();
            mAudioThread = new Thread(mAudioLoop);
            mAudioThread.start();
        }
        // Registered last, so frames only arrive once the encoders are ready.
        camera.setPreviewCallback(this);
        mBtnRecord.setText("Stop");
        // Seconds to ms.
        mHandler.postDelayed(mStopAtLimit, MyConstants.VIDEOLENGTH * 1000);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera)
    {
        if (!mRecording)
            return;
        // Microseconds, the recorder's unit: 2.5 s after start gives 2,500,000.
        long timestamp = 1000 * (SystemClock.elapsedRealtime() - mStartTime);
        try
        {
            ((ByteBuffer) mPreviewImage.image[0].position(0)).put(data);
            mFilter.push(mPreviewImage, avutil.AV_PIX_FMT_NV21);
            Frame frame;
            // The filter may hold frames back, so everything it has ready is pulled.
            while ((frame = mFilter.pull()) != null)
            {
                if (mThumbnail == null)
                    mThumbnail = toBitmap(frame);
                // Frames follow the clock; frames that come faster than the frame rate take the next slots.
                if (timestamp > mRecorder.getTimestamp())
                    mRecorder.setTimestamp(timestamp);
                mRecorder.record(frame, avutil.AV_PIX_FMT_RGBA);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // Reads the microphone, never running ahead of the video recorded so far, so sound and picture keep together.
    private Runnable mAudioLoop = new Runnable() {
        @Override
        public void run() {
            // Reads of at most 4410 samples, 0.1 s.
            short[] samples = new short[SAMPLE_RATE / 10];
            long written = 0;
            try
            {
                while (mRecording)
                {
                    // Samples still owed to match the video so far, read from the recorder's
                    // timestamp: e.g. 1,000,000 µs calls for 44100 samples, so with 40000 written,
                    // 4100 are due.
                    long due = mRecorder.getTimestamp() * SAMPLE_RATE / 1000000 - written;
                    if (due <= 0)
                    {
                        // The sound has caught up with the picture: wait for more frames.
                        Thread.sleep(10);
                        continue;
                    }
                    // Never reads past what is due, so the sound cannot run ahead.
                    int count = mAudioRecord.read(samples, 0, (int) Math.min(samples.length, due));
                    if (count > 0)
                    {
                        mRecorder.recordSamples(SAMPLE_RATE, 1, ShortBuffer.wrap(samples, 0, count));
                        written += count;
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    };

    /**
     * keep false deletes what was recorded. A recording that got no frame is deleted as well.
     */
    private void stopRecording(boolean keep)
    {
        // Cleared first so the audio loop and the frame callback stop before the recorder goes
        // away.
        mRecording = false;
        mHandler.removeCallbacks(mStopAtLimit);
        if (mCameraView.clsCamera != null)
            mCameraView.clsCamera.setPreviewCallback(null);
        try
        {
            // Waits for the audio thread's last write, so that thread never touches a released
            // recorder.
            if (mAudioThread != null)
                mAudioThread.join();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        mAudioThread = null;
        // Whole seconds, for example 4.6 s gives "5".
        String duration = Long.toString(Math.round(mRecorder.getTimestamp() / 1000000.0));
        // Comes after the duration is read, since this sets mRecorder to null.
        releaseEncoders(true);
        mBtnRecord.setText("Record");

        String videoPath = DataKeeper.keeper().getStoredMediaPath("video", mStrTimestamp);
        // Dropped or empty: the mp4 is deleted and nothing else is saved or opened.
        if (!keep || mThumbnail == null)
        {
            new File(videoPath).delete();
            return;
        }

        String photoPath = DataKeeper.keeper().getStoredMediaPath("photo", mStrTimestamp);
        try
        {
            new File(photoPath).getParentFile().mkdirs();
            FileOutputStream fos = new FileOutputStream(photoPath);
            // Full-quality JPEG of the first frame.
            mThumbnail.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        DataKeeper keeper = DataKeeper.keeper();
        // Location at stop time from DataKeeper, stored both in the media info and in the database
        // row.
        String address = keeper.mUserLocation.mAddress;
        String latitude = Double.toString(keeper.mUserLocation.mLatitude);
        String longitude = Double.toString(keeper.mUserLocation.mLongitude);
        keeper.mLastTakenPhoto = mThumbnail;
        keeper.mLastTakenMediaInfo.putString("type", "video");
        keeper.mLastTakenMediaInfo.putString("time", mStrTimestamp);
        keeper.mLastTakenMediaInfo.putString("address", address);
        keeper.mLastTakenMediaInfo.putString("lat", latitude);
        keeper.mLastTakenMediaInfo.putString("long", longitude);
        keeper.mLastTakenMediaInfo.putString("photo", photoPath);
        keeper.mLastTakenMediaInfo.putString("video", videoPath);
        keeper.mLastTakenMediaInfo.putString("duration", duration);
        // Width and height of the thumbnail, the same as the video's.
        keeper.mLastTakenMediaInfo.putString("width", Integer.toString(mThumbnail.getWidth()));
        keeper.mLastTakenMediaInfo.putString("height", Integer.toString(mThumbnail.getHeight()));
        mDbManager.addMedia(mStrTimestamp, address, duration, latitude, longitude, "video");

        // Videos skip the filter screen, as in GalleryActivity.
        startActivity(new Intent(this, PostingActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        // Result set before finish so the caller gets RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }

    // finishFile ends the mp4 properly (flush and trailer) before releasing.
    private void releaseEncoders(boolean finishFile)
    {
        try
        {
            if (mAudioRecord != null)
            {
                // Capture started only when setup succeeded, so it is stopped only then; release
                // happens in every case.
                if (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
                    mAudioRecord.stop();
                mAudioRecord.release();
            }
            if (mFilter != null)
                mFilter.release();
            if (mRecorder != null && finishFile)
                mRecorder.stop();
            else if (mRecorder != null)
                mRecorder.release();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Nulled even after an exception, so no encoder is released twice.
        mAudioRecord = null;
        mFilter = null;
        mRecorder = null;
    }

    // RGBA rows (imageStride bytes apart) to an opaque ARGB bitmap.
    private static Bitmap toBitmap(Frame frame)
    {
        ByteBuffer buffer = (ByteBuffer) frame.image[0];
        int[] pixels = new int[frame.imageWidth * frame.imageHeight];
        for (int y = 0; y < frame.imageHeight; y++)
        {
            for (int x = 0; x < frame.imageWidth; x++)
            {
                // The R, G and B bytes of pixel x in row y become one ARGB int with full alpha and
                // the fourth byte is skipped, e.g. 10, 20, 30 give 0xff0a141e.
                int i = y * frame.imageStride + x * 4;
                pixels[y * frame.imageWidth + x] = 0xff000000 | (buffer.get(i) & 0xff) << 16
                        | (buffer.get(i + 1) & 0xff) << 8 | (buffer.get(i + 2) & 0xff);
            }
        }
        return Bitmap.createBitmap(pixels, frame.imageWidth, frame.imageHeight, Bitmap.Config.ARGB_8888);
    }
}
