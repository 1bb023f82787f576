/*
 * Splash screen that plays an animation on its image view and, once the animator reports it has
 * finished, closes itself and starts WHTMainActivity.
 */
package com.valteno.android.whitelabel.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;

import com.go.abclocal.kfsn.android.weather.R;
import com.valteno.android.whitelabel.WHTMainActivity;

import unnamed.SplashAnimator;

/**
 * WHTSplashActivity.java 
 *
 * Simple splash screen activity
 *
 */
public class WHTSplashActivity extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must precede setContentView, since Android rejects window features requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		setContentView(R.layout.activity_splash);
		
		SplashAnimator.animate(this, (ImageView)findViewById(R.id.splashView), 2000L, new SplashAnimator.Callback() {

			@Override
			public void onFinished() {
				// Finishing the splash keeps it off the back stack, so Back from the main screen
				// does not return here.
				finish();
				
				Intent intent = new Intent(WHTSplashActivity.this, WHTMainActivity.class);
				startActivity(intent);
			}
		});
		
	}
	
}
