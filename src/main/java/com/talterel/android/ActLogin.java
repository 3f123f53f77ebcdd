package com.talterel.android;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.talterel.android.models.V1User;
import com.talterel.android.tools.DataHandler;
import com.talterel.android.tools.Dialogs;
import com.talterel.android.tools.GsonParse;
import com.talterel.android.tools.PinActivity;
import com.talterel.android.tools.StaticTools;

/**
 * Sign in with email, name and password (a new email registers), or skip and use the app signed
 * out. Either way ActMain opens and this screen closes.
 */
public class ActLogin extends PinActivity {

	private EditText loginEmail;
	private EditText loginName;
	private EditText loginPassword;

	// Dialogs.showLoginSkipDialog sends what = 24 when the user skips.
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 24) {
				logout(ActLogin.this);
				openMain();
			}
			return true;
		}
	});

	/**
	 * Clears the signed-in state, the stored user id and ActMain's cached profile.
	 */
	public static void logout(Activity act) {
		DataHandler.setUserLoggedIn(act, false);
		// Stored at once, so that getUniqueID cannot read the old id back before the background write.
		DataHandler.getEditor(act).putString("userid", "").commit();
		StaticTools.setUniqueID(act, "");
		ActMain.clearUser();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.act_login);
		super.onCreate(savedInstanceState);

		loginEmail = (EditText) findViewById(R.id.loginEmail);
		loginName = (EditText) findViewById(R.id.loginName);
		loginPassword = (EditText) findViewById(R.id.loginPassword);
	}

	public void login(View v) {
		String email = loginEmail.getText().toString().trim();
		String name = loginName.getText().toString().trim();
		String password = loginPassword.getText().toString();
		if (email.length() == 0 || name.length() == 0 || password.length() == 0) {
			Toast.makeText(this, getString(R.string.fillallfields), Toast.LENGTH_LONG).show();
		} else {
			new loginTask().execute(email, name, password);
		}
	}

	public void skip(View v) {
		Dialogs.showLoginSkipDialog(this, handler);
	}

	private void openMain() {
		// Clearing the top drops an ActMain already in the stack, so the new one starts fresh.
		Intent intent = new Intent(this, ActMain.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	private class loginTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			startWaiting();
		}

		@Override
		protected String doInBackground(String... params) {
			return DataHandler.login(ActLogin.this, params[0], params[1], params[2]);
		}

		@Override
		protected void onPostExecute(String result) {
			stopWaiting();
			V1User user = GsonParse.parseUser(result);
			if (user != null && user.unique_id != null) {
				StaticTools.setUniqueID(ActLogin.this, user.unique_id);
				DataHandler.setUserLoggedIn(ActLogin.this, true);
				// Lets ActMain fetch the new user's profile.
				ActMain.clearUser();
				openMain();
			} else if (result.equals("wrongpassword")) {
				Dialogs.showDialog(ActLogin.this, getString(R.string.wrongpassword));
			} else if (result.equals("nointernet")) {
				showNotConnectedDialog();
			} else {
				showSomethingWrongDialog();
			}
		}
	}
}
