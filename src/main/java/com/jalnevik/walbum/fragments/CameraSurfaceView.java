/*
 * Shows a live preview from android.hardware.Camera and drives the camera from the surface
 * callbacks. surfaceCreated opens the camera by id and attaches the preview display.
 * surfaceChanged then sets the display orientation, picks sizes, enables continuous focus where it
 * is offered and starts the preview. surfaceDestroyed only stops the preview. clsCamera is shared
 * by every method: it is null until surfaceCreated and again after close, and capture, zoomin and
 * setCameraFlashMode use it without a check. switchCamera replays the destroy, create and change
 * callbacks by hand for a new camera id.
 */
package com.jalnevik.walbum.fragments;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.util.List;

@SuppressWarnings("deprecation")
public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback  
{
	private SurfaceHolder mHolder; // Surface holder
	/**
	 * This field is null before the first surfaceCreated and after close.
	 */
	public Camera clsCamera = null;
	private int mCameraId = 0;
	
	/**
	 * The zoom step is kept between zoomin calls and is clamped to the range from 1 to the
	 * camera's maximum zoom.
	 */
	int currentZoomLevel = 1;  
	int maxZoomLevel = 0;  
	private Context mContext = null;

	public CameraSurfaceView(Context context, int nCamId)
	{
		super(context);
		mContext = context;
		mCameraId = nCamId;
		
		// Install a SurfaceHolder.Callback so we get notified when the  
		// underlying surface is created and destroyed.
		mHolder = this.getHolder();  
		mHolder.addCallback(this);
	}
		
	/**
	 * The width and height are ignored, which is why switchCamera can pass zeros. It needs
	 * clsCamera already opened by surfaceCreated.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		// Now that the size is known, set up the camera parameters and  
	    // begin the preview.
		Camera.Parameters params  = clsCamera.getParameters();

	    setCameraDisplayOrientation();
	    
	    // This step writes the chosen sizes to the camera itself. The focus mode then goes into
	    // the same params object, which is applied again just before the preview starts.
	    initialCameraPictureSize(mContext, params);

	    List<String> focusModes = params.getSupportedFocusModes();  
	    if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))  
	    {  
	    	params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);  
	    }
	    
	    clsCamera.setParameters(params);
	    clsCamera.startPreview();
	}

	/**
	 * Picks the size whose width is nearest 1920, with heights ignored and ties going to the
	 * earlier entry. For widths 1280, 1920 and 2048 the difference 0 wins and 1920 is chosen. A
	 * starting difference of 10000 rules out any size more than 9999 pixels away.
	 */
	private void initialCameraPictureSize(Context context, Camera.Parameters parameters)
	{
		int nDiff = 10000;
		Camera.Size bestSize = null;
		
		List<Camera.Size> supportedPictureSizes = parameters.getSupportedPictureSizes();
        if (supportedPictureSizes != null)
        {
        	bestSize = null;
	        for (Camera.Size size : supportedPictureSizes)
	        {
	        	int widthDiff = Math.abs(size.width - 1920);
	        	if (widthDiff < nDiff)
	        	{
	        		nDiff = widthDiff;
	        		bestSize = size;
	        	}
	        }

	        if (bestSize != null) 
	        	parameters.setPictureSize(bestSize.width, bestSize.height);
	        else
	        	Log.e("CameraSettings", "No supported picture size found");
        }
        
        // The same search is run for preview sizes, with the best difference and size reset so the
        // picture-size result cannot carry over.
        supportedPictureSizes = parameters.getSupportedPreviewSizes();
        if (supportedPictureSizes != null)
        {
        	nDiff = 10000;
        	bestSize = null;
	        for (Camera.Size size : supportedPictureSizes)
	        {
	        	int widthDiff = Math.abs(size.width - 1920);
	        	if (widthDiff < nDiff)
	        	{
	        		nDiff = widthDiff;
	        		bestSize = size;
	        	}
	        }

	        if (bestSize != null) 
	        	parameters.setPreviewSize(bestSize.width, bestSize.height);
	        else
	        	Log.e("CameraSettings", "No supported picture size found");
        }
        
        clsCamera.setParameters(parameters);
	}
	
	/**
	 * Turns the display rotation into degrees and combines it with the sensor's mounting angle. A
	 * back camera mounted at 90 with the display at 90 gives (90 - 90 + 360) % 360 = 0.
	 */
	private void setCameraDisplayOrientation()
	{
		Camera.CameraInfo info = new Camera.CameraInfo();
		
		Camera.getCameraInfo(mCameraId, info);

		WindowManager winManager = 
				(WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		
		int rotation = winManager.getDefaultDisplay().getRotation();

		int degrees = 0;
		switch (rotation)
		{
			case Surface.ROTATION_0 :
				degrees = 0;
			break;
			
			case Surface.ROTATION_90 :
				degrees = 90;
			break;
			
			case Surface.ROTATION_180 :
				degrees = 180;
			break;
			
			case Surface.ROTATION_270 :
				degrees = 270;
			break;
		}

		int result;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
		{
			result = (info.orientation + degrees) % 360;
			// The front preview is mirrored, so the summed angle is reversed. With a mounting
			// angle of 270 and a rotation of 0, (270 + 0) % 360 = 270, which becomes (360 - 270) %
			// 360 = 90.
			result = (360 - result) % 360;
		} else
		{
			result = (info.orientation - degrees + 360) % 360;
		}
		
		clsCamera.setDisplayOrientation(result);
	}
	
	/**
	 * The mode string is passed through unchecked, using a read, modify and write of the camera
	 * parameters.
	 */
	public void setCameraFlashMode(String strMode)
	{
		Camera.Parameters param = clsCamera.getParameters();
		param.setFlashMode(strMode);
		clsCamera.setParameters(param);
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		clsCamera = Camera.open(mCameraId);

		try
		{
			// If attaching the display fails, the error is only printed and the camera stays open
			// without a preview target.
			clsCamera.setPreviewDisplay(mHolder);
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		// Only the preview stops here. The camera is released in close or switchCamera.
		if ( clsCamera != null )
		{
			clsCamera.stopPreview();
		}
	}
	
	/**
	 * Does nothing while no camera is open. Otherwise it stops and releases the current camera,
	 * then calls the create and change callbacks directly so the new id is opened, configured and
	 * previewed on the same surface.
	 */
	public void switchCamera(int nCamId)
	{
		if ( clsCamera != null )
		{
			mCameraId = nCamId;
			surfaceDestroyed(mHolder);
			mHolder.removeCallback(this);
			clsCamera.release();
			clsCamera = null;

			mHolder.addCallback(this);
			surfaceCreated(mHolder);
			surfaceChanged(mHolder, 0, 0, 0);
		}
	}
	
	/**
	 * Assumes a camera is open, since it releases clsCamera without a null check.
	 */
	public void close()
	{
		surfaceDestroyed(mHolder);
		mHolder.removeCallback(this);
		clsCamera.release();
		clsCamera = null;
	}
	
	// capture a photo and hand the JPEG data to the given callback
	public void capture(final Camera.PictureCallback jpegHandler)
	{
		// capture picture.
		clsCamera.takePicture(null, null, jpegHandler);
	}
	
	/**
	 * A factor above 1 is added to the level and any other factor multiplies it, with the result
	 * cut to an integer and clamped. For example, level 1 with factor 1.5 gives 2.5, so level 2.
	 * Level 4 with 0.5 gives 2, and level 1 with 0.9 gives 0, which is clamped up to 1.
	 */
	public void zoomin(float factor)
	{  
		Camera.Parameters params = clsCamera.getParameters();  
		if (params.isZoomSupported()) 
		{  
			maxZoomLevel = params.getMaxZoom();  
			float zoomLevel = currentZoomLevel;
			if( factor > 1.0f )
				zoomLevel += factor;
			else
				zoomLevel *= factor;
			currentZoomLevel = (int)zoomLevel;
			if (currentZoomLevel > maxZoomLevel)  
				currentZoomLevel = maxZoomLevel;  
			
			if (currentZoomLevel < 1)  
				currentZoomLevel = 1;  
		
			params.setZoom(currentZoomLevel);  
			clsCamera.setParameters(params);  
		} 
	}
}
