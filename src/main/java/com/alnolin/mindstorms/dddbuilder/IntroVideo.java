/*
 * Plays the intro video from the app's raw resources full screen and closes when it ends.
 */
package com.alnolin.mindstorms.dddbuilder;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

public class IntroVideo extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.introvideo);

		VideoView video = (VideoView) findViewById(R.id.introVideo);
		video.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				finish();
			}
		});
		video.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.introvideo));
		video.start();
	}
}
