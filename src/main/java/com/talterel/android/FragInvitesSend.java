/*
 * Screen in the invite flow that lists people to invite, filled either by a friend search or by
 * contact maps returned from another activity. searchedWord starts a SearchFriends task only while
 * the page is visible. That task shows the spinner, queries DataHandler on a worker thread, then
 * replaces the adapter's rows with the matches or shows a not-found toast. onActivityResult turns
 * phone or email maps into rows in the same replacing way. The host activity must be an
 * ActAddInvite, because both the adapter setup and the search cast it to that type.
 */
package com.talterel.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.talterel.android.adapters.SendInvitesAdapter;
import com.talterel.android.models.SendInviteModel;
import com.talterel.android.models.V1Friend;
import com.talterel.android.tools.DataHandler;
import com.talterel.android.tools.DialogShower;
import com.talterel.android.tools.Dialogs;
import com.talterel.android.tools.StaticTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressLint("ValidFragment")
public class FragInvitesSend extends Fragment implements DialogShower
{
	/**
	 * Request codes that let onActivityResult tell a phone-contact result from an email-contact
	 * result.
	 */
	private static final int REQUEST_SMS_CONTACTS = 1001;
	private static final int REQUEST_EMAIL_CONTACTS = 1002;

	private SendInvitesAdapter adapter;
	private ListView listview;
	private RelativeLayout signintoseefriends;
	private ImageView loadingImage;
	private AnimationDrawable loadingAnimation;
	/**
	 * Holds the most recent search task; each call to searchedWord overwrites it with a new one.
	 */
	private SearchFriends mSearchFriends = null;
	private int offset = 0;

	/**
	 * Created without an explicit looper, so it binds to the looper of the thread that builds the
	 * fragment, and messages sent by the adapter are handled there.
	 */
	private Handler handler = new Handler(new Handler.Callback()
	{
		@Override
		public boolean handleMessage(Message msg)
		{
			// Only message code 24 refreshes the list; any other code is ignored.
			if (msg.what == 24)
			{
				// notify the adapter
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			// Returning false lets the Handler's own handleMessage run as well, which does nothing
			// because it is not overridden.
			return false;
		}

	});

	// constructor
	public FragInvitesSend()
	{

	}

	/**
	 * Set from setUserVisibleHint; while it is false, searchedWord starts no search, so a page
	 * that is off screen ignores search input.
	 */
	private boolean fragVisible = false;

	public static Fragment newInstance()
	{
		FragInvitesSend f = new FragInvitesSend();
		return f;
	}

	@Override
	@SuppressLint("ResourceType")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{

		// Inflated with no parent, so layout params declared on the XML root are not applied; this
		// view becomes the fragment's view.
		ViewGroup root1 = (ViewGroup) inflater.inflate(
				R.layout.frag_invitesemailsms, null);
		getActivity().getWindow().setFormat(PixelFormat.RGBA_8888);
		setHasOptionsMenu(true);
		offset = 0;

		loadingImage = (ImageView) root1.findViewById(R.id.loadingimage);
		if (loadingImage != null)
		{
			loadingImage.setVisibility(View.GONE);
			loadingImage.setBackgroundResource(R.anim.loadinganim);
			// The cast requires the loadinganim background to be an AnimationDrawable; it is kept
			// so startWaiting and stopWaiting can run and stop it.
			loadingAnimation = (AnimationDrawable) loadingImage.getBackground();
		}

		signintoseefriends = (RelativeLayout) root1
				.findViewById(R.id.signintoseefriends);
		signintoseefriends.setVisibility(View.GONE);
		listview = (ListView) root1.findViewById(R.id.listView1);
		// The cast means the host must be an ActAddInvite, or building the view fails; the adapter
		// also receives the handler and this fragment.
		adapter = new SendInvitesAdapter((ActAddInvite) getActivity(), handler, this);
		listview.setAdapter(adapter);

		return root1;
	}

	@Override
	public void onResume()
	{
		super.onResume();

	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser)
		{
			fragVisible = true;
		} else if (!isVisibleToUser)
		{
			fragVisible = false;
		}
	}

	private void startExtrasForType(int type)
	{

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Activity act = getActivity();
		// A cancelled or failed pick leaves the list as it was.
		if (resultCode == Activity.RESULT_OK)
		{
			switch (requestCode)
			{
				case REQUEST_SMS_CONTACTS:
					// Contacts come back as a string map under the "data" extra; without that key,
					// the shown rows are left untouched.
					if (data.getExtras().containsKey("data"))
					{
						HashMap<String, String> smsList = (HashMap<String, String>) data
								.getExtras().get("data");
						ArrayList<SendInviteModel> list = SendInviteModel
								.fromSMS(smsList);
						// setItems replaces the current rows, so a contact result discards any
						// earlier search results, and the reverse also holds.
						adapter.setItems(list);
						adapter.notifyDataSetChanged();
					}
					break;

				case REQUEST_EMAIL_CONTACTS:
					if (data.getExtras().containsKey("data"))
					{
						HashMap<String, String> emailsList = (HashMap<String, String>) data
								.getExtras().get("data");
						ArrayList<SendInviteModel> list = SendInviteModel
								.fromEmails(emailsList);
						adapter.setItems(list);
						adapter.notifyDataSetChanged();
					}
					break;
			}
		}
	}

	/**
	 * Posting to the image runs the change on the UI thread, so any thread can call this; without
	 * a loading image it only logs.
	 */
	public void startWaiting()
	{
		if (loadingImage != null)
		{
			loadingImage.post(new Runnable()
			{
				@Override
				public void run()
				{
					loadingImage.setVisibility(View.VISIBLE);
					loadingAnimation.setVisible(true, true);
					loadingAnimation.start();
				}
			});

		} else
		{
			StaticTools.Log("LOADING IMAGE IS NULL!!!");
		}

	}

	public void stopWaiting()
	{
		if (loadingImage != null)
		{
			loadingImage.post(new Runnable()
			{
				@Override
				public void run()
				{
					loadingImage.setVisibility(View.GONE);
					loadingAnimation.stop();
				}
			});
		}

	}

	/**
	 * Each call builds a new task because an AsyncTask can execute only once. A task from an
	 * earlier call is not cancelled, so every task that finishes replaces the rows in turn.
	 */
	public void searchedWord(String word)
	{
		if (fragVisible)
		{
			mSearchFriends = new SearchFriends();
			mSearchFriends.execute(word);
		}
	}

	@Override
	public void showNotConnectedDialog()
	{
		// The spinner is hidden first so that a failed search does not leave it running.
		stopWaiting();
		Activity act = getActivity();
		if (act != null)
		{
			// runOnUiThread shows the dialog on the main thread whichever thread reports the
			// failure. With no activity, nothing is shown, and any exception raised while showing
			// is printed and dropped.
			act.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						Dialogs.showDialog(getActivity(), getResources()
								.getString(R.string.nointernet_string));
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});
		}
	}

	@Override
	public void showSomethingWrongDialog()
	{
		stopWaiting();
		Activity act = getActivity();
		if (act != null)
		{
			act.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						Dialogs.showDialog(getActivity(), getResources()
								.getString(R.string.nointernetorerrorapp));
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Takes the search word as its first argument, fetches matches on a worker thread and updates
	 * the list on the UI thread.
	 */
	private class SearchFriends extends
			AsyncTask<String, String, List<V1Friend>>
	{

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			startWaiting();
		}

		@Override
		protected ArrayList<V1Friend> doInBackground(String... args)
		{
			String friendname = args[0];
			// The host activity is passed both as a Context and as an ActAddInvite.
			ArrayList<V1Friend> response = DataHandler.searchFriends(
					getActivity(), (ActAddInvite) getActivity(), friendname);
			return response;

		}

		@Override
		protected void onPostExecute(List<V1Friend> results)
		{
			stopWaiting();
			boolean found = false;
			ArrayList<SendInviteModel> items=null;
			// Example: three matches become three rows built by fromFriend with the "talterel"
			// argument, and they replace the list. A null or empty result reaches the else branch
			// with found still false, so the toast appears and the existing rows stay.
			if ((results != null) && (results.size() > 0))
			{
				items = SendInviteModel.fromFriend(results, "talterel");
				adapter.setItems(items);
				adapter.notifyDataSetChanged();
				found = true;
			} else if ((!found) || (items.size() == 0))
			{
				//notify the user that the search found nothing
				Toast.makeText(getActivity(), getString(R.string.searchnotfound), Toast.LENGTH_LONG).show();
			}
			
		}
	}

}
