/*
 * Keeps app-wide screen metrics, layout scale rates and the device location in one shared
 * instance, created on the first call to manager(). The four scale rates live in fields and are
 * also written to the "Walbum" preferences once all four are positive. Each rate getter reads the
 * stored value back whenever its field is still zero, so rates saved on an earlier run survive a
 * process restart. Location is held only in memory until setLocation replaces it, and fixed
 * default coordinates are also available.
 */
package com.jalnevik.walbum.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class AppDataManager
{
	/**
	 * Design canvas size in pixels; AppStart divides the measured container size by these to get
	 * the scale rates.
	 */
	public static final float   DESIGN_WIDTH = 640;
	public static final float   DESIGN_HEIGHT = 1136;
    public static final double  DEFAULT_LATITUDE = 54.972033;
    public static final double  DEFAULT_LONGITUDE = -2.714950;

	public static int	DEV_MODE = 0;
	
	private static AppDataManager	instance = null;
	
	/**
	 * The first call creates the instance and later calls return that same one; the constructor is
	 * public, so further instances can still be made directly.
	 */
	public static AppDataManager manager()
	{
		if ( instance == null )
			instance = new AppDataManager();
		return instance;
	}
	
	private int mScreenWidth;
	private int mScreenHeight;
	private float mXRate;
	private float mYRate;
	private float mWRate;
	private float mHRate;
	
	private boolean	    mIsGpsAvailable;
	private double  mMyLatitude;
	private double  mMyLongitude;
	
	public AppDataManager()
	{
		mScreenWidth = mScreenHeight = 0;
		mXRate = mYRate = mWRate = mHRate = 0.f;
	}
	
	public void setScreenSize( int width, int height )
	{
		mScreenWidth = width;
		mScreenHeight = height;
	}
	
	public int getScreenWidth()
	{
		return mScreenWidth;
	}
	
	public int getScreenHeight()
	{
		return mScreenHeight;
	}
	
	public void saveScaleRates( float xrate, float yrate, float wrate, float hrate, Context context )
	{
		mXRate = xrate;
		mYRate = yrate;
		mWRate = wrate;
		mHRate = hrate;
		
		// The rates are written only when all four are positive, so a zero or negative rate stays
		// in memory while the previously stored set is left untouched.
		if ( mXRate > 0 && mYRate > 0 && mWRate > 0 && mHRate > 0 )
		{
			SharedPreferences pref = context.getSharedPreferences("Walbum", 0);
			SharedPreferences.Editor editor = pref.edit();
			editor.putFloat("xrate", mXRate);			
			editor.putFloat("yrate", mYRate);
			editor.putFloat("wrate", mWRate);
			editor.putFloat("hrate", mHRate);
			editor.commit();
		}
	}
	
	/**
	 * Zero means "not loaded yet": on a cold start the field is zero, so the rate is read from
	 * preferences and stays 0 if it was never saved. The other three getters work the same way.
	 */
	public float getXRate(Context context)
	{
		if ( mXRate == 0 )
		{
			SharedPreferences pref = context.getSharedPreferences("Walbum", 0);
			mXRate = pref.getFloat("xrate", 0.f);
		}
		return mXRate;
	}
	
	public float getYRate(Context context)
	{
		if ( mYRate == 0)
		{
			SharedPreferences pref = context.getSharedPreferences("Walbum", 0);
			mYRate = pref.getFloat("yrate", 0.f);
		}
		return mYRate;
	}
	
	public float getWRate(Context context)
	{
		if ( mWRate == 0 )
		{
			SharedPreferences pref = context.getSharedPreferences("Walbum", 0);
			mWRate = pref.getFloat("wrate", 0.f);
		}
		return mWRate;
	}
	
	public float getHRate(Context context)
	{
		if ( mHRate == 0 )
		{
			SharedPreferences pref = context.getSharedPreferences("Walbum", 0);
			mHRate = pref.getFloat("hrate", 0.f);
		}
		return mHRate;
	}
	
	/**
	 * Values are stored as given; nothing here checks the coordinates when isGpsAvailable is
	 * false.
	 */
	public void setLocation(boolean isGpsAvailable, double lati, double longi)
	{
		mIsGpsAvailable = isGpsAvailable;
		mMyLatitude = lati;
		mMyLongitude = longi;
	}
	
	public double getMyLatidue()
	{
		return mMyLatitude;
	}
	
	public double getMyLongitude()
	{
		return mMyLongitude;
	}
	
    /**
     * Returns the constant whatever the GPS state is.
     */
    public double getMyDefaultLatidue()
    {
        return DEFAULT_LATITUDE;
    }
    
    public double getMyDefaultLongitude()
    {
        return DEFAULT_LONGITUDE;
    }
    
    public boolean isGpsAvailable()
    {
        return mIsGpsAvailable;
    }
}
