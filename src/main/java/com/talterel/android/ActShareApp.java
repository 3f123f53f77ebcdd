/*
 * Sends an app link to the server for sharing, taking the text either from another app's share
 * intent or from what the user types. onResume copies EXTRA_TEXT into the field and submits it at
 * once when it looks like a Play Store link. submitApp sends the field as it stands. addApp does
 * the request in the background and shows a success or failure dialog.
 */
package com.talterel.android;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talterel.android.tools.DataHandler;
import com.talterel.android.tools.Dialogs;
import com.talterel.android.tools.PinActivity;

public class ActShareApp extends PinActivity {

	private EditText addAppText;
	private TextView addAppSend;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.act_shareapp);
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888);

		addAppText = (EditText) findViewById(R.id.addAppText);
		addAppSend = (TextView) findViewById(R.id.addAppSend);
		// Hidden until a submission fails, then shown.
		addAppSend.setVisibility(View.GONE);
	}

	@Override
	public void onResume() {
		super.onResume();
		String data = getIntent().getStringExtra(Intent.EXTRA_TEXT);
		if(data!=null)
			addAppText.setText(data);
		// Submits automatically only for text longer than 14 characters that starts with the Play
		// Store address, compared case-insensitively. The text is taken once, so a return to the
		// screen, or the screen made anew, does not submit it again.
		if(data!=null && data.length()>14 && data.toLowerCase().startsWith("https://play.google.com")){
			getIntent().removeExtra(Intent.EXTRA_TEXT);
			new addApp().execute(addAppText.getText().toString());
		}
	}

	/**
	 * Sends whatever the field holds, without the Play Store check that onResume applies.
	 */
	public void submitApp(View view) {
		new addApp().execute(addAppText.getText().toString());
	}

	private class addApp extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			startWaiting();
		}

		@Override
		protected String doInBackground(String... params) {
			String url = params[0];
			String results = "";

			// Text of three characters or fewer is never sent; it reports notset.
			if (url != null && url.length() > 3)
				results = DataHandler.shareApplication(ActShareApp.this, url);
			else
				results = "notset";
			return results;
		}

		@Override
		protected void onPostExecute(String results) {
			stopWaiting();
			// Both notset and nointernet show the same notset message and reveal addAppSend; any
			// other returned text counts as success.
			if (results.equals("notset") || results.equals("nointernet")) {
				Dialogs.showDialog(ActShareApp.this, getString(R.string.notset));
				addAppSend.setVisibility(View.VISIBLE);
			} else {
				Dialogs.showDialog(ActShareApp.this, getString(R.string.sharedappsuccess));
			}
		}

	}

}
