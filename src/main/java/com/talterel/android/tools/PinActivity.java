/*
 * Base activity that shows a frame-animated loading indicator and error dialogs, and keeps a Mint
 * session open from start to stop. startWaiting and stopWaiting can be called from any thread,
 * because both hand their work to the UI thread. The two dialog methods stop the indicator before
 * showing their message. Every use of the indicator checks for a null view, so a layout without it
 * just shows nothing.
 */
package com.talterel.android.tools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.talterel.android.R;
import com.splunk.mint.Mint;

public class PinActivity extends Activity implements DialogShower{

	private ImageView loadingImage;
	/**
	 * Set only when loadingImage is set, so it is non-null whenever loadingImage is non-null.
	 */
	private AnimationDrawable loadingAnimation;

	@SuppressLint("ResourceType")
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Mint.startSession(this);
		Fresco.initialize( this );
		// findViewById returns null when the current layout has no such view, and the rest of the
		// class relies on that null check.
		loadingImage=(ImageView)findViewById(R.id.loadingimage);
		if(loadingImage!=null){
			loadingImage.setVisibility(View.GONE);
			loadingImage.setBackgroundResource(R.anim.loadinganim);
			loadingAnimation=(AnimationDrawable) loadingImage.getBackground();
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		// Opens again the session that onStop closed; on the first start it is already open.
		Mint.startSession(this);
	}

	@Override
	public void onResume(){
		super.onResume();}

	@Override
	public void onStop() {
		super.onStop();
		Mint.closeSession(this);
		if(loadingImage!=null){
			loadingImage.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void showNotConnectedDialog() {
		// Hides the indicator first so it does not keep spinning behind the dialog; the dialog is
		// then posted to the UI thread, so worker threads can call this too.
		stopWaiting();
		PinActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					Dialogs.showDialog(PinActivity.this,
											  getResources()
														.getString(
																   R.string.nointernet_string));
				} catch (Exception e) {
					// Any failure to show the dialog is printed and swallowed, so the caller never
					// sees it.
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void showSomethingWrongDialog() {
		stopWaiting();
		PinActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					Dialogs.showDialog(PinActivity.this,
											  getResources()
														.getString(
																   R.string.nointernetorerrorapp));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void startWaiting() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A layout without the loading image shows no indicator.
				if(loadingImage==null)
					return;
				loadingImage.setVisibility(View.VISIBLE);
				loadingAnimation.setVisible(true, true);
				// Starting is posted to the view's queue so it runs after the visibility change
				// made just above has been handled.
				loadingImage.post(new Runnable() {
					@Override
					public void run() {
						if(loadingAnimation!=null){
							loadingAnimation.start();
						}
					}
				});
			}
		});
	}

	public void stopWaiting() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(loadingImage!=null){
					loadingImage.setVisibility(View.GONE);
					loadingImage.post(new Runnable() {
						@Override
						public void run() {
							if(loadingAnimation!=null){
								loadingAnimation.stop();
							}
						}
					});
				}
			}
		});
	}

}
