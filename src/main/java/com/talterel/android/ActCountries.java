/*
 * Lets the user pick a country, either at first start or when reached from the profile editor. At
 * first start, a stored country ISO code skips straight to ActLogin. Otherwise the screen toggles
 * between a country list and a summary panel that shows the chosen shortcode. Every onResume, and
 * also the refresh item, reloads the list in getCountriesTask and preselects the entry matching
 * tempCountry. Continue either stores the code and opens ActLogin, or, when from_edit was set,
 * hands the code to ActEditProfile as its "country" extra.
 */
package com.talterel.android;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talterel.android.adapters.CountriesAdapter;
import com.talterel.android.models.V1Country;
import com.talterel.android.tools.DataHandler;
import com.talterel.android.tools.Dialogs;
import com.talterel.android.tools.PinActivity;

import java.util.List;

public class ActCountries extends PinActivity {
	/**
	 * Shortcode that getCountriesTask preselects after a reload; when no country matches it, the
	 * list is shown so the user can choose by hand.
	 */
	public static String tempCountry = "";
	/**
	 * Taken from each launch's Intent: true only when it carries from_edit.
	 */
	private static boolean fromEditProfile = false; 
	private TextView languageContinueB, languageTop;
	private ListView listView1;
	private CountriesAdapter adapter;
	private LinearLayout countrylist ;
	private RelativeLayout countryDialog;
	/**
	 * Null until a row is tapped or a reload matches tempCountry; Continue does nothing while it
	 * is null.
	 */
	private V1Country selectedCountry;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.act_countries);
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		
		fromEditProfile = getIntent().getBooleanExtra("from_edit", false);
		
		
		String alreadySelected = DataHandler.getCountryISO(this);
		// A code longer than one character counts as a stored choice. The skip applies only when
		// the screen was not opened from the profile editor, so editing always shows the picker.
		if(!fromEditProfile && !(alreadySelected == null) && alreadySelected.length()>1){
			startActivity(new Intent(this, ActLogin.class));
			// finish removes this screen, so going back from ActLogin does not return here.
			finish();
		}else{

			adapter = new CountriesAdapter(this);

			languageTop = (TextView)findViewById(R.id.languageTop); 
			countrylist = (LinearLayout)findViewById(R.id.countrylist);
			// The summary panel is shown first; onPostExecute later decides which of the two views
			// stays visible.
			countrylist.setVisibility(View.GONE);
			countryDialog = (RelativeLayout)findViewById(R.id.countryDialog);
			countryDialog.setVisibility(View.VISIBLE);
			languageContinueB = (TextView)findViewById(R.id.languageContinueB); 
			languageContinueB.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					if(selectedCountry != null){
						if(!fromEditProfile){
							DataHandler.setCountryISO(ActCountries.this, selectedCountry.shortcode);
							startActivity(new Intent(ActCountries.this, ActLogin.class));
						}else{
							Intent in = new Intent(ActCountries.this,ActEditProfile.class);
							// On this path the code goes back only as an Intent extra;
							// DataHandler's stored country is left unchanged.
							in.putExtra("country", selectedCountry.shortcode);
							startActivity(in);
						}
						finish();
						
					}
				}
			});
			listView1 = (ListView)findViewById(R.id.listView1);				
			listView1.setAdapter(adapter);
			listView1.setFastScrollEnabled(true);

			listView1.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
					// Each row view carries its V1Country as its tag.
					V1Country item =  (V1Country)view.getTag();
					selectedCountry = item;
					languageTop.setText(item.shortcode);
					countrylist.setVisibility(View.GONE);
					countryDialog.setVisibility(View.VISIBLE);
				}
			});

			// Tapping the summary panel reopens the list for another choice.
			countryDialog.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					countrylist.setVisibility(View.VISIBLE);
					countryDialog.setVisibility(View.GONE);
				}
			});
		}
	}



	@Override
	public void onBackPressed() {
		if(countrylist.getVisibility() == View.VISIBLE){
			// With the list open, back returns to the summary only if it already shows a code
			// longer than one character; otherwise a toast asks for a selection. Outside the list,
			// back offers to exit.
			if(languageTop != null & languageTop.length() >1 ){
				countrylist.setVisibility(View.GONE);
				countryDialog.setVisibility(View.VISIBLE);
			}else{
				Toast.makeText(this, getString(R.string.mustselectcountry), Toast.LENGTH_SHORT).show();
			}
		}else{
			Dialogs.showExitDialog(ActCountries.this);
		}
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 1, 0, getString(R.string.refresh))
		.setIcon(R.drawable.refresh)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch(item.getItemId()){
		case 1:
			new getCountriesTask().execute("");
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	
	
	@Override
	public void onResume() {		
		super.onResume();
		// Because the list reloads on every resume, the tempCountry preselection runs again and
		// can change which panel is visible.
		new getCountriesTask().execute("");
	}
	

	private class getCountriesTask extends AsyncTask<String, Void, V1Country>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			startWaiting();
		}

		@Override
		protected V1Country doInBackground(String... params) {
			List<V1Country> countries = DataHandler.getCountries(ActCountries.this);
			// The adapter receives the new list here, but the list view is only told about it in
			// onPostExecute through notifyDataSetChanged.
			adapter.setItems(countries);
			
			for(V1Country  c : countries){
				if(c.shortcode.equals(ActCountries.tempCountry)){
					return c;
				}
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(V1Country result) {
			adapter.notifyDataSetChanged();
			
			stopWaiting();
			// No country matched tempCountry, so the list opens for a manual choice.
			if(result == null){
				countrylist.setVisibility(View.VISIBLE);
				countryDialog.setVisibility(View.GONE);
			}else{
				selectedCountry = result;
				languageTop.setText(result.shortcode);
				countrylist.setVisibility(View.GONE);
				countryDialog.setVisibility(View.VISIBLE);
			}
		}
	}
}
