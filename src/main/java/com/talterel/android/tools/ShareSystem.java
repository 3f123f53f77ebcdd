/*
 * Builds a share dialog in which the user toggles Facebook, Twitter and email targets, then sends
 * the message to each chosen target when the share button is pressed. The selection is kept in
 * static flags that every showShareAppDialog call resets and the icon listeners flip. Facebook and
 * Twitter are reached by opening their web share URLs, and email goes through the system share
 * chooser. A Mint transaction runs from showing the dialog until sharing.
 */
package com.talterel.android.tools;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talterel.android.R;
import com.splunk.mint.Mint;

import java.net.URLEncoder;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class ShareSystem {

	private static SharedPreferences mSharedPreferences;
	/**
	 * Toggled by the icon listeners and read by the share button; because they are static, they
	 * keep the last dialog's choices after it closes.
	 */
	public static boolean selectedFB=false, selectedTW=false, selectedEM=false;

	public static void showShareAppDialog(final Activity cnt,final String description,final String name,final String url) {
		selectedFB=false;
		selectedTW=false;
		selectedEM=false;
		Mint.transactionStart("ShareDialog");
		final Dialog dialog = new Dialog(cnt);
		dialog.setContentView(R.layout.dialogshare);
		dialog.setTitle(cnt.getString(R.string.share));
		dialog.setCancelable(true);
		StaticTools.sendEvent(cnt,"ShareDialog Shown");
		TextView shareButton=(TextView)dialog.findViewById(R.id.shareButton);
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With nothing selected, the dialog stays open and a toast asks the user to choose
				// something.
				if(selectedEM||selectedFB||selectedTW ){
					if(selectedEM){
						shareOthers(cnt,description+" "+name+" "+url);
					}
					if(selectedTW){
						shareTwitter(cnt,description+" "+name+" "+url);
					}
					if(selectedFB){
						shareFacebook(cnt,description, cnt.getString(R.string.shareapplabel), name, url);
					}
					Mint.transactionStop("ShareDialog");
					dialog.dismiss();
				}else{
					cnt.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(cnt, cnt.getString(R.string.shareselectsomething), Toast.LENGTH_LONG).show();

						}
					});
				}
			}
		});
		final ImageView facebook=(ImageView)dialog.findViewById(R.id.sharefacebook);
		facebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap flips the flag and swaps the icon between its plain and checked
				// drawable, so the picture matches the flag.
				if(selectedFB){
					selectedFB=false;
					facebook.setImageResource(R.drawable.facebookshare);
				}else{
					selectedFB=true;
					facebook.setImageResource(R.drawable.facebooksharechecked);
				}
			}
		});
		final ImageView twitter=(ImageView)dialog.findViewById(R.id.sharetwitter);
		twitter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(selectedTW){
					selectedTW=false;
					twitter.setImageResource(R.drawable.twittershare);
				}else{
					selectedTW=true;
					twitter.setImageResource(R.drawable.twittersharechecked);
				}
			}
		});
		final ImageView email=(ImageView)dialog.findViewById(R.id.shareemail);
		email.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(selectedEM){
					selectedEM=false;
					email.setImageResource(R.drawable.sharemail);
				}else{
					selectedEM=true;
					email.setImageResource(R.drawable.sharemailchecked);
				}
			}
		});
		// Only showing the dialog is routed to the UI thread; the dialog and its listeners are
		// built on the caller's thread.
		cnt.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dialog.show();
			}
		});
	}

	private static void shareFacebook(Activity act, String description,String caption,String name,String link){
		Mint.transactionStop("ShareDialog");
		StaticTools.sendEvent(act,"Share: Facebook");

		Bundle params = new Bundle();

		StaticTools.openURL(act,"http://www.facebook.com/sharer/sharer.php?u="+ URLEncoder.encode(link));
	}

	public static void shareTwitter(Activity act,String message){
		// String.valueOf turns a null message into the text "null" instead of failing inside the
		// encoder.
		StaticTools.openURL(act, "http://twitter.com/share?text="+URLEncoder.encode(String.valueOf(message)));

	}

	public static void shareOthers(Activity act,String message){
		Mint.transactionStop("ShareDialog");
		StaticTools.sendEvent(act,"Share: others");
		try{
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, act.getString(R.string.app_name));
			intent.putExtra(Intent.EXTRA_TEXT, message);
			// The chooser offers every app that accepts plain text; if starting it fails, the
			// error is printed and swallowed.
			act.startActivity(Intent.createChooser(intent, act.getString(R.string.shareapp)));
		}catch(Exception e){
			e.printStackTrace();
		}
	}

}
