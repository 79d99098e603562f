/*
 * Runs a full-screen camera screen that shows a live preview, takes a still photo and hands it on
 * to the filter screen. Each resume builds a fresh CameraSurfaceView and registers the
 * accelerometer; each pause closes and removes the view and drops the pending GPS check. A pinch
 * on the preview changes zoom, and accelerometer readings keep a coarse device orientation. On
 * capture the JPEG is decoded, then rotated and cropped to a 640x640 square on a worker thread.
 * The result is written to the media directory, registered with MediaStore and the local database,
 * and stored in DataKeeper, after which the preview is restarted on the main thread.
 */
package com.jalnevik.walbum.activities;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.jalnevik.walbum.R;
import com.jalnevik.walbum.fragments.CameraSurfaceView;
import com.jalnevik.walbum.model.DataKeeper;
import com.jalnevik.walbum.model.DatabaseManager;
import com.jalnevik.walbum.utils.MacrosManager;
import com.jalnevik.walbum.videorecorder.FFmpegRecorderActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class TakePhotoActivity extends BaseFragmentActivity implements SensorEventListener
{
    /**
     * Request code for the video recorder; onActivityResult matches it to decide whether to close
     * this screen too.
     */
    private static final int REQUEST_RECORD = 1001;

    /**
     * Created with the activity on the main thread, so runnables posted here (the camera switch
     * and the delayed GPS check) run on the UI thread.
     */
    private Handler mHandler = new Handler();
    
    FrameLayout mCameraFrame;
    Button mBtnFlash;
    ImageButton mBtnGallery;
    
    // Camera
    CameraSurfaceView mCameraView;
    /**
     * m_Image holds the decoded camera frame; m_CorrectImage holds the rotated 640x640 crop that
     * is saved, shown on the gallery button and put in DataKeeper.
     */
    public Bitmap m_Image = null;
    public Bitmap m_CorrectImage = null;
    ImageView mImageResult;
    /**
     * Camera id passed to CameraSurfaceView; onSwitchFrontBack toggles it between 0 and 1, and
     * fixOrientation compares it with CAMERA_FACING_BACK to choose the rotation.
     */
    int m_nCamId = 0;
    /**
     * Cycles through off, on and auto in onChangeFlash.
     */
    String m_strFlashMode = "off";
    // Device orientation from the accelerometer (0..3), -1 until known
    int m_nOrientation = -1, m_nLastOrientation = -1;
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    String mStrTimestamp;
    
    // Camera Zoom in/out
    float m_nCameraZoom = 1.0f;
    /**
     * Finger spacing at the previous pinch event, in pixels; each move compares against it and
     * then replaces it.
     */
    private float oldDist = 1f;
    private PointF mid = new PointF();

    /**
     * 0 while no pinch is active, 1 after a second finger lands more than 10 pixels from the
     * first.
     */
    private int mode = 0;

    /**
     * A new Timer is made on each capture to restart the preview.
     */
    private Timer myTimer;

    // The GPS check posted by onResume; onPause takes it back.
    private Runnable mLocationCheck;

    private DatabaseManager mDbManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        // requestWindowFeature must come before setContentView, or the framework throws.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                             WindowManager.LayoutParams.FLAG_FULLSCREEN); 

        setContentView(R.layout.activity_take_photo);
        
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        mDbManager = new DatabaseManager(this);
        // Opens the database for writing once; setGalleryButtonImage and saveCapturedPhoto both
        // use mDbManager afterwards.
        mDbManager.getWritableDatabase();
        
        initView();
    }
    
    private void initView()
    {
        mCameraFrame = (FrameLayout)findViewById(R.id.camera_preview);
        mBtnFlash = (Button)findViewById(R.id.btnFlash);

        mBtnGallery = (ImageButton)findViewById(R.id.btnDraft);

        setGalleryButtonImage();
    }
    /**
     * Shows the last stored photo as the gallery button's background, falling back to the default
     * drawable when the database has no path or the file no longer exists.
     */
    private void setGalleryButtonImage()
    {
        String galleryImageFileName = mDbManager.getLastPhotoPath();
        if (galleryImageFileName != null)
        {
            File file = new File(galleryImageFileName);
            if (file.exists())
            {
                Drawable d = Drawable.createFromPath(galleryImageFileName);
                mBtnGallery.setBackground(d);
            }
            else
                mBtnGallery.setBackgroundResource(R.drawable.photos_pull);
        }
        else
            mBtnGallery.setBackgroundResource(R.drawable.photos_pull);
    }
    
    /**
     * Builds a new preview view for the current camera id and puts it on top of the frame; called
     * from each onResume, so every call pairs with the close and removeView in onPause.
     * mImageResult is recreated here too.
     */
    private void setupCamera()
    {
        mCameraView = new CameraSurfaceView(getApplicationContext(), m_nCamId);
        mImageResult = new ImageView(getApplicationContext());
        mImageResult.setBackgroundColor(Color.BLACK);

        mCameraFrame.addView(mCameraView);
        mCameraFrame.bringChildToFront(mCameraView);

        mCameraView.setClickable(true);
        mCameraView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_MASK strips the pointer index bits, so a second finger going down or up
                // matches the POINTER cases whatever its index.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_UP:
                        mode = 0;
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        oldDist = spacing(event);
                        // Spacings of 10 pixels or less are ignored, so two nearly touching
                        // fingers don't start a pinch with a tiny divisor.
                        if (oldDist > 10f) {
                            midPoint(mid, event);
                            mode = 1;
                        }
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        mode = 0;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (mode == 1) {
                            float newDist = spacing(event);
                            if (newDist > 10f) {
                                if (Math.abs(newDist - oldDist) > 1f)
                                {
                                    // The ratio is against the previous move, not the pinch start:
                                    // fingers going from 200 to 220 pixels apart give 1.1, and the
                                    // next event compares against 220. The value is kept so the
                                    // zoom can be reapplied after a capture.
                                    m_nCameraZoom = newDist / oldDist;
                                    mCameraView.zoomin(m_nCameraZoom);
                                }
                            }
                            // The spacing is stored after every move, even when the change was 1
                            // pixel or less.
                            oldDist = newDist;
                        }
                        break;
                }
                // Returning false leaves the event unconsumed, so the view's own touch handling
                // still runs.
                return false;
            }
        });
    }

    
    @Override
    protected void onPause() {
        super.onPause();
        // Releases the camera through the view and detaches it; onResume builds a replacement, so
        // mCameraView is not reused across a pause.
        mCameraView.close();
        mCameraFrame.removeView(mCameraView);
        mHandler.removeCallbacks(mLocationCheck);
        
        // Stops orientation updates while hidden; m_nOrientation keeps its last value until
        // onResume registers again.
        mSensorManager.unregisterListener(this);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // A new camera view is created on every resume. This pairs with mCameraView.close() and
        // its removal from the frame in onPause.
        setupCamera();
        mCameraFrame.bringChildToFront(mCameraView);
        mImageResult.setImageBitmap(null);

        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        
        // The GPS check runs 2000 ms after resume, on the main thread, because it may show a
        // dialog. It is dropped if the screen pauses first; the next resume posts it again.
        mHandler.postDelayed(mLocationCheck = new Runnable() {
            @Override
            public void run() {
                checkUserLocation();
            }
        }, 2000);
    }

    public void onCloseClick(View v)
    {
        finish();
        overridePendingTransition(R.anim.flip_in, R.anim.flip_out);
    }
    
    /**
     * Goes to the filter screen only once saveCapturedPhoto has put a photo in DataKeeper;
     * otherwise shows a dialog asking for one.
     */
    public void onForwardClick(View v)
    {
        if (DataKeeper.keeper().mLastTakenPhoto == null)
        {
            String strMsg = "Please take a photo.";
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(strMsg).setTitle("Nhere")
                    .setIcon(R.drawable.app_icon)
                    .setPositiveButton("OK", null).setCancelable(true)
                    .create().show();
        }
        else
        {
            Intent intent = new Intent(this, ImageFilterActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }
    /**
     * Steps the flash mode off, on, auto and back to off, updating the button icon, then passes
     * the new mode to the camera view.
     */
    public void onChangeFlash(View v)
    {
        if (m_strFlashMode.equals("off"))
        {
            m_strFlashMode = "on";
            mBtnFlash.setBackgroundResource(R.drawable.flash_icon);
        }
        else if (m_strFlashMode.equals("on"))
        {
            m_strFlashMode = "auto";
            mBtnFlash.setBackgroundResource(R.drawable.flash_auto);
        }
        else if (m_strFlashMode.equals("auto"))
        {
            m_strFlashMode = "off";
            mBtnFlash.setBackgroundResource(R.drawable.flash_off);
        }
            
        mCameraView.setCameraFlashMode(m_strFlashMode);
    }
    public void onSwitchFrontBack(View v)
    {
        // The front camera is chosen only when the device reports one; otherwise the click does
        // nothing. Going back to id 0 needs no check.
        if (m_nCamId == 0)
        {
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT))
                return;
            m_nCamId = 1;
        }
        else
            m_nCamId = 0;
        // Posting defers the switch until after the click handler returns; the preview is then
        // brought back to the top of the frame.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCameraView.switchCamera(m_nCamId);
                mImageResult.setImageBitmap(null);
                mCameraFrame.bringChildToFront(mCameraView);
            }
        });
    }

    public void onGoGallery(View v)
    {   
        Intent intent = new Intent(this, GalleryActivity.class);
        startActivity(intent);
    }

    public void onChangeCameraMode(View v)
    {
        Intent intent = new Intent(this, FFmpegRecorderActivity.class);
        // Opened for a result so this screen can close behind the recorder when recording
        // succeeds.
        startActivityForResult(intent, REQUEST_RECORD);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        // Any other result, including a cancelled recording, leaves this screen open.
        if (requestCode == REQUEST_RECORD && resultCode == RESULT_OK) {
            finish();
        }
    }

    /**
     * Runs from the delayed post in onResume. With GPS off it shows a non-cancelable dialog whose
     * positive button opens the location settings, and it makes the capture controls unclickable;
     * since the check repeats 2000 ms after each resume, coming back from settings with GPS on
     * re-enables them.
     */
    private void checkUserLocation()
    {
        final LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
        if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) )
        {
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage("GPS is disabled in your device. Enable it?")
                    .setCancelable(false)
                    .setPositiveButton("Enable GPS",
                            new DialogInterface.OnClickListener(){
                                public void onClick(DialogInterface dialog, int id){
                                    Intent callGPSSettingIntent = new Intent(
                                            android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    TakePhotoActivity.this.startActivity(callGPSSettingIntent);
                                    dialog.cancel();
                                }
                            });
            alertDialogBuilder.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int id){
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = alertDialogBuilder.create();
            alert.show();

            enableTaking(false);
        }
        else
        {
            // Location is saved and then loaded back through DataKeeper; saveCapturedPhoto later
            // reads mUserLocation for the address and coordinates.
            DataKeeper.saveCurrentLocation(this);
            DataKeeper.loadCurrentLocation(this);

            enableTaking(true);
        }
    }

    /**
     * Sets clickability of the record, forward, draft (gallery) and camcorder buttons together.
     */
    private void enableTaking(boolean bEnabled)
    {
        Button btnRecord = (Button)findViewById(R.id.btnRecord);
        btnRecord.setClickable(bEnabled);
        Button btnForward = (Button)findViewById(R.id.btnForward);
        btnForward.setClickable(bEnabled);
        ImageButton btnDraft = (ImageButton)findViewById(R.id.btnDraft);
        btnDraft.setClickable(bEnabled);
        Button btnCam = (Button)findViewById(R.id.btnCamcorder);
        btnCam.setClickable(bEnabled);
    }

    public void onTakePhoto(final View v) 
    {
        // The orientation is frozen at the press, so tilting the phone while the picture is taken
        // doesn't change the rotation fixOrientation applies.
        m_nLastOrientation = m_nOrientation;
        mCameraView.capture(jpegHandler);
    }    
    
    /**
     * Decodes the JPEG, stamps it with the current time in whole seconds, shows the spinner, then
     * does the rotate, crop and save work on a new thread.
     */
    public Camera.PictureCallback jpegHandler = new Camera.PictureCallback() 
    {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            m_Image = BitmapFactory.decodeByteArray(data, 0, data.length);
            mStrTimestamp = Long.toString(System.currentTimeMillis() / 1000L);
            MacrosManager.manager().showSpinner(TakePhotoActivity.this);
            new Thread(new Runnable() {
                public void run() {
                    // Order matters: saveCapturedPhoto reads m_CorrectImage, so the rotated crop
                    // must exist first.
                    m_CorrectImage = fixOrientation(m_Image);
                    saveCapturedPhoto();
                    // The spinner and button background must be changed on the main thread, so the
                    // worker hands the finish back to it.
                    MacrosManager.manager().performOnMainThread(new Runnable()
                    {
                        public void run()
                        {
                            MacrosManager.manager().closeSpinner();
                            mBtnGallery.setBackground(new BitmapDrawable(TakePhotoActivity.this.getResources(), m_CorrectImage));
                            // Restart the preview shortly after the capture
                            myTimer = new Timer();
                            // After 10 ms the Timer thread posts back to the UI thread, which
                            // reopens the current camera and reapplies the last pinch ratio.
                            myTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    TakePhotoActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mCameraView.switchCamera(m_nCamId);
                                            mCameraView.zoomin(m_nCameraZoom);
                                        }
                                    });
                                }
                            }, 10);
                        }
                    });
                }
            }).start();
        }
    };
    
    // Rotates the photo by the device orientation and crops it to a 640x640 square
    public Bitmap fixOrientation(Bitmap bmpSource)
    {
        // The rotation goes into the matrix that createBitmap applies to the crop, so the square
        // is rotated after being cut out.
        Matrix matrix = new Matrix();

        float angle = 0;
        // On the back camera orientation 0 to 3 maps to 90, 0, -90 and 180 degrees; -1, the value
        // before any sensor reading, matches no case and leaves the angle at 0.
        if (m_nCamId == Camera.CameraInfo.CAMERA_FACING_BACK)
        {
            if (m_nLastOrientation == 0)
                angle = 90;
            else if (m_nLastOrientation == 1)
                angle = 0;
            else if (m_nLastOrientation == 2)
                angle = -90;
            else if (m_nLastOrientation == 3)
                angle = 180;
            matrix.postRotate(angle);
        }
        else
        {
            // The front camera uses -90, 180, 90 and 0 degrees for orientations 0 to 3.
            if (m_nLastOrientation == 0)
                angle = -90;
            else if (m_nLastOrientation == 1)
                angle = 180;
            else if (m_nLastOrientation == 2)
                angle = 90;
            else if (m_nLastOrientation == 3)
                angle = 0;
            matrix.postRotate(angle);
            // preScale applies before the rotation, so the front image is flipped top to bottom
            // and then rotated.
            matrix.preScale(1.0f, -1.0f);
        }
        
        double dWidth = bmpSource.getWidth();
        double dHeight = bmpSource.getHeight();
        // Scales to a height of 640 keeping the aspect ratio: a 1920x1080 frame gives a width of
        // 1137.78, truncated to 1137.
        double dNewWidth = dWidth * (640.0 / dHeight);
        int nNewWidth = (int)dNewWidth;

        Bitmap scaledBmp = Bitmap.createScaledBitmap(bmpSource, nNewWidth, 640, true);

        // The crop starts a fixed fraction of the scaled width in: for a width of 1137.78 this is
        // 79, so columns 79 to 718 are kept. createBitmap throws if offset plus 640 exceeds the
        // scaled width, which needs a scaled width of about 689 or more.
        int nXOffset = (int)(0.07031112673580595 * dNewWidth);

        Bitmap bmpResult = Bitmap.createBitmap(scaledBmp, nXOffset, 0, 640, 640, matrix, true);

        return bmpResult;
    }

    /**
     * Writes m_CorrectImage as a quality-100 JPEG to the DataKeeper path for this timestamp,
     * creating the media directory if needed. Write errors are printed and the method continues,
     * so the gallery entry, DataKeeper fields and database row are still added.
     */
    private void saveCapturedPhoto()
    {
        String picturePath = DataKeeper.keeper().getStoredMediaPath("photo", mStrTimestamp);
        if (m_CorrectImage != null)
        {
            File mediaDir = new File(DataKeeper.keeper().mMediaDirectory);
            if (!mediaDir.exists())
                mediaDir.mkdirs();
            File file = new File(picturePath);
            try
            {
                file.createNewFile();
                // The whole JPEG is built in memory first, then written to the file in one call.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                m_CorrectImage.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                byte[] bitmapdata = bos.toByteArray();
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(bitmapdata);
                fos.close();
                bos.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            } catch (IllegalStateException e)
            {
                e.printStackTrace();
            }
        }
        
        // Registers the file with MediaStore so other gallery apps can list it.
        addImageToGallery(this, picturePath, "walbum", "Taken from Walbum");

        // Setting mLastTakenPhoto is what lets onForwardClick move on; mLastTakenMediaInfo records
        // type, timestamp, location and file path alongside it.
        DataKeeper.keeper().mLastTakenPhoto = m_CorrectImage;
        DataKeeper.keeper().mLastTakenMediaInfo.putString("type", "photo");
        DataKeeper.keeper().mLastTakenMediaInfo.putString("time", mStrTimestamp);
        DataKeeper.keeper().mLastTakenMediaInfo.putString("address", DataKeeper.keeper().mUserLocation.mAddress);
        DataKeeper.keeper().mLastTakenMediaInfo.putString("lat", Double.toString(DataKeeper.keeper().mUserLocation.mLatitude));
        DataKeeper.keeper().mLastTakenMediaInfo.putString("long", Double.toString(DataKeeper.keeper().mUserLocation.mLongitude));
        DataKeeper.keeper().mLastTakenMediaInfo.putString("photo", picturePath);

        // The row uses the same seconds timestamp that was passed to getStoredMediaPath, with an
        // empty string as the third value.
        mDbManager.addMedia(mStrTimestamp, DataKeeper.keeper().mUserLocation.mAddress, "", 
                            Double.toString(DataKeeper.keeper().mUserLocation.mLatitude), 
                            Double.toString(DataKeeper.keeper().mUserLocation.mLongitude), "photo");
    }
    
    /**
     * Inserts a row into the external images table that points at filepath through the _data
     * column, with DATE_TAKEN in milliseconds, and returns the Uri of the new row.
     */
    public static Uri addImageToGallery(final Context context, final String filepath, final String title, final String description) 
    {
        ContentValues values = new ContentValues();
 
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DESCRIPTION, description);
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
        values.put("_data", filepath);
 
        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }
    
    @Override
    public void onSensorChanged(SensorEvent event) 
    {
        Sensor mySensor = event.sensor;
        if (mySensor.getType() == Sensor.TYPE_ACCELEROMETER) 
        {
            // Readings are in m/s² against a 0.75 threshold, and the x axis is tested first, so x
            // = 5 and y = 8 gives 1. A phone held upright has y near 9.8 and x near 0, giving 0,
            // and a phone lying flat also falls back to 0.
            if (event.values[0] >= 0.75)
                m_nOrientation = 1;
            else if (event.values[0] <= -0.75)
                m_nOrientation = 3;
            else if (event.values[1] <= -0.75)
                m_nOrientation = 2;
            else if (event.values[1] >= 0.75)
                m_nOrientation = 0;
            else 
                m_nOrientation = 0;
        }
    }
    /**
     * Accuracy changes are not used.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) 
    {
    }

    // Camera zoom in out
    private float spacing(MotionEvent event) {
        // Euclidean distance between the first two pointers; called only while at least two
        // fingers are down, from the POINTER_DOWN case and pinch moves.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float)Math.sqrt(x * x + y * y);
    }

    private void midPoint(PointF point, MotionEvent event) {
        // Writes the midpoint of the first two pointers into the given PointF, so no new object is
        // made per event.
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }
}
