package com.jalnevik.walbum.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * Video view of a posted video, declared in the layouts; the screens hand it the video URL with
 * setVideoPath and drive playback through the VideoView methods.
 */
public class MyVideoPlayer extends VideoView {

	public MyVideoPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
