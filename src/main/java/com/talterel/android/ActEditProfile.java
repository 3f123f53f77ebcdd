/*
 * Edits the profile of a V1User handed in by startActEditProfile and sends the changes to
 * DataHandler.saveUserProfile. Name and email each switch between a label and an inline editor.
 * The birthday comes from a DatePickerDialog and the country from ActCountries. Choosing a country
 * finishes this screen, and ActCountries then starts a new instance with a "country" extra; the
 * static user and country fields keep their state across that restart. Saving checks the email
 * only if its text changed, then posts the profile in the background and replaces this screen with
 * ActProfile.
 */
package com.talterel.android;

import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.talterel.android.models.V1User;
import com.talterel.android.tools.DataHandler;
import com.talterel.android.tools.PinActivity;
import com.talterel.android.tools.StaticTools;
import com.splunk.mint.Mint;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActEditProfile extends PinActivity {

	/**
	 * Dialog id shared by showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DATE_DIALOG_ID = 1;
	
	private EditText editName, editEmail;
	private TextView mDateDisplay, editNameButton, editEmailButton, name, email, city;
	private RadioButton selectedRadioButton; 
	/**
	 * mDay, mMonth and mYear hold the date the picker shows and setDate turns into birthdate; as
	 * in Calendar, mMonth is zero based.
	 */
	private int mDay = 0;
	private int mMonth;
	private int mYear;
	private RadioGroup genderRadioGroup;
	private CheckBox showPhoto;
	/**
	 * Static so it survives the round trip through ActCountries, which starts a fresh instance
	 * without calling startActEditProfile.
	 */
	private static V1User user = null;
	/**
	 * Set by any text change in editEmail, including the setText in editEmail(View); only then
	 * does validData check the address.
	 */
	private boolean mail_edit = false;
	/**
	 * Day-month-year string sent on save; setDate leaves it empty while the selected date equals
	 * today.
	 */
	private static String birthdate = "";
	/**
	 * Cleared by startActEditProfile and set when an Intent carries "country". An empty value
	 * means user.country is shown.
	 */
	private static String country = "";
	private RelativeLayout edit_name_rel, edit_email_rel;



	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.act_editprofile);
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		Mint.transactionStart("ActEditProfile");
		// capture our View elements
		editName = (EditText) findViewById(R.id.editName);
		editEmail = (EditText) findViewById(R.id.editEmail);
		editNameButton = (TextView) findViewById(R.id.edit_name_button);
		editEmailButton = (TextView) findViewById(R.id.edit_email_button);
		name = (TextView) findViewById(R.id.name);
		email = (TextView) findViewById(R.id.email);
		city = (TextView) findViewById(R.id.city);
		editEmail.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				mail_edit = true;
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		// Only ActCountries sets this extra, on its profile path; when it is absent, the value set
		// by startActEditProfile or by an earlier launch stays.
		if(getIntent().getExtras() != null)
			if(getIntent().getExtras().containsKey("country"))
				country = getIntent().getExtras().getString("country");
		
		mDateDisplay = (TextView) findViewById(R.id.birthday);
		// get the current date
		final Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
		// The date fields hold today here, so birthdate stays empty until a different day is
		// picked.
		setDate();
		genderRadioGroup = (RadioGroup) findViewById(R.id.gender_radios);
		showPhoto = (CheckBox) findViewById(R.id.show_photo);
		edit_name_rel =(RelativeLayout)findViewById(R.id.edit_name_rel);
		edit_email_rel = (RelativeLayout)findViewById(R.id.edit_mail_rel);
		showData();
	}
	
	public static void startActEditProfile(Context context, V1User usr) {
		user = usr;
		country = "";
		context.startActivity(new Intent(context, ActEditProfile.class));
	}
	

	public void editName(View v) {
		editNameButton.setVisibility(View.INVISIBLE);
		edit_name_rel.setVisibility(View.VISIBLE);
		editName.setVisibility(View.VISIBLE);
		// The editor is prefilled only when it is empty, so text typed earlier survives closing
		// and reopening it.
		if(user != null && editName.getText().toString().equals("")) {
			editName.setText(user.name);
		}
	}
	
	public void closeEditName(View v) {
		edit_name_rel.setVisibility(View.GONE);
		editNameButton.setVisibility(View.VISIBLE);
		// The label takes the typed value at once; nothing is saved until the save menu item is
		// chosen.
		name.setText(editName.getText().toString());
	}
	
	public void editEmail(View v) {
		editEmailButton.setVisibility(View.INVISIBLE);
		edit_email_rel.setVisibility(View.VISIBLE);
		if(user != null && editEmail.getText().toString().equals("")) {
			editEmail.setText(user.email);
		}
	}
	
	public void closeEditMail(View v) {
		editEmailButton.setVisibility(View.VISIBLE);
		email.setText(editEmail.getText().toString());
		edit_email_rel.setVisibility(View.GONE);
	}
	
	public void editCity(View v) {
		Intent i = new Intent(ActEditProfile.this, ActCountries.class);
		i.putExtra("from_edit", true);
		startActivity(i);
		// This instance ends here; ActCountries starts a new one carrying the chosen code.
		finish();
	}
	
	public void editBirthday(View v) {
		showDialog(DATE_DIALOG_ID);
	}

	private void showData() {
		if(user != null) {
			ImageView i = (ImageView)findViewById(R.id.pic);
			ImageLoader.getInstance().displayImage(user.imageUrl, i, StaticTools.getImLoOpts());
			name.setText(user.name);
			email.setText(user.email);
			mDateDisplay.setText(user.birthday);
			// The show-photo box reflects the stored "showImage" preference, which defaults to
			// true; it is not read from user.
			showPhoto.setChecked(DataHandler.getPreferences(this).getBoolean("showImage", true));
			if(user.gender != null ) {
				if(user.gender.equals("male")) {
					genderRadioGroup.check(R.id.radio_male);
				} else if (user.gender.equals("female")) {
					genderRadioGroup.check(R.id.radio_female);
				}
			}
			// A country picked in ActCountries takes priority over the one stored on the user.
			if(!country.equals("")) {
				city.setText(country);
			} else {
				city.setText(user.country);
			}
		}
		
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 1, 0, "save").setIcon(R.drawable.save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
  }
  
  /* Handles item selections */
  
 	public boolean onOptionsItemSelected(MenuItem item) {
 		boolean result = true;
 		switch (item.getItemId()) {
 		case 1:
 			// If the email is invalid, saving is blocked with a toast and nothing is sent.
 			if(validData()) {
 				Mint.transactionStop("ActEditProfile");
				new editProfileTask().execute();
 			} else {
 				Toast.makeText(this, getResources().getString(R.string.addvalidemail), Toast.LENGTH_LONG).show();	
 			}
 			break;
 		default:
 			result = super.onOptionsItemSelected(item);
 		}
 		return result;
 	}
  
 	private boolean validData() {
 		boolean valid = true;
 		if(mail_edit) {
 			String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
 			String email = editEmail.getText().toString();
 			Pattern p = Pattern.compile(EMAIL_PATTERN);
 			Matcher m = p.matcher(email);
 			boolean matchFound = m.matches();
 			if (!matchFound) {
 				valid = false;
 			}
 		}
 		return valid;
 	}
 	
 	
	// the listener of the datapicker
	private OnDateSetListener mDateSetListener =
	new OnDateSetListener() {
		public void onDateSet(DatePicker view, int year,
		int monthOfYear, int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			updateDisplay();
			// updateDisplay shows the picked date and setDate then rebuilds birthdate; for
			// example, day 5, month index 2 and year 1990 give "5-3-1990".
			setDate();
		}
	};
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case DATE_DIALOG_ID:
			// open the picker on the currently selected date
			dialog = new DatePickerDialog (this, mDateSetListener, mYear, mMonth, mDay);
			break;
		default:
			dialog = null;
		}
		return dialog;
	}
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch(id) {
		case DATE_DIALOG_ID:
			((DatePickerDialog) dialog).updateDate(mYear, mMonth, mDay);
			break;
		}
	}
	
	
	// update date and format it
	private void updateDisplay() {
		// The shown text ends with a trailing space, for example "5-3-1990 ", which birthdate does
		// not have.
		mDateDisplay.setText (
		new StringBuilder()
		.append(mDay).append("-") // Month is 0 based so add 1
		.append(mMonth + 1).append("-")
		.append(mYear).append(" "));
	}
	
	private void setDate() {
		Calendar c = Calendar.getInstance();
		// today's date is the untouched default and means no birthday
		if(!(mDay == c.get(Calendar.DAY_OF_MONTH) && mMonth == c.get(Calendar.MONTH) && mYear == c.get(Calendar.YEAR)))
			birthdate = mDay+"-"+(mMonth+1)+"-"+mYear;
		else
			birthdate = "";
	}
	
	/**
	 * Returns "male" or "female" from the checked radio button, or an empty string when none is
	 * checked, since findViewById then gets -1 and finds no view.
	 */
	private String getGender() {
		String gender = "";
		int selected_id = genderRadioGroup.getCheckedRadioButtonId();
		selectedRadioButton = (RadioButton) findViewById(selected_id);
		if(selectedRadioButton != null) {
			if (selectedRadioButton.getId() == R.id.radio_male) {
				gender = "male";
    	    } else if (selectedRadioButton.getId() == R.id.radio_female) {
    	    	gender = "female";
    	    }
		}
		
		return gender;
	}
	
	private class editProfileTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			// Empty strings fill the slots this screen does not edit; country is empty unless one
			// was picked in ActCountries.
			DataHandler.saveUserProfile(ActEditProfile.this, "", editEmail.getText().toString(), editName.getText().toString(), "", getGender(), birthdate, showPhoto.isChecked(), country, "", "");
			return null;
		}
		
		protected void onPostExecute(String result) {
			Toast.makeText(ActEditProfile.this, getResources().getString(R.string.editprofile), Toast.LENGTH_LONG).show();
			finish();
			// After the save request, ActProfile is opened in place of this finished screen.
			startActivity(new Intent(ActEditProfile.this, ActProfile.class));
		}
	}
	
	
}
