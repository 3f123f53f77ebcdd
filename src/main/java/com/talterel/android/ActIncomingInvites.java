/*
 * Shows incoming invites in a list, or a placeholder panel when there are none. onCreate builds
 * the list and then runs getInvites, which shows the loading animation, fetches the invites off
 * the UI thread and hands them to IncomingInvitesAdapter. The adapter gets the handler when it is
 * built and can send it message 24 to redraw the list. ActMain.clearUser() is called each time the
 * screen stops.
 */
package com.talterel.android;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.talterel.android.adapters.IncomingInvitesAdapter;
import com.talterel.android.models.V1UserIncomingInvite;
import com.talterel.android.tools.DataHandler;
import com.talterel.android.tools.DialogShower;
import com.talterel.android.tools.Dialogs;
import com.talterel.android.tools.PinActivity;
import com.talterel.android.tools.StaticTools;

import java.util.ArrayList;

@SuppressLint("ValidFragment")
public class ActIncomingInvites extends PinActivity implements DialogShower {

	private ImageView loadingImage;
	private AnimationDrawable loadingAnimation;

    private RelativeLayout noinvites;

    private ListView listview;
    private IncomingInvitesAdapter  adapter;

    private getInvites mGetInvites = null;

    @Override
    public void onStop() {
        super.onStop();
        // Called on every stop, not only when the screen is finishing.
        ActMain.clearUser();
    }

    @SuppressLint("ResourceType")
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.act_incinvites);

        getWindow().setFormat(PixelFormat.RGBA_8888);

        loadingImage = (ImageView) findViewById(R.id.loadingimage);
		if (loadingImage != null) {
			loadingImage.setVisibility(View.GONE);
			loadingImage.setBackgroundResource(R.anim.loadinganim);
			loadingAnimation = (AnimationDrawable) loadingImage
					.getBackground();
		}

        listview = (ListView)findViewById(R.id.listView1);

        noinvites = (RelativeLayout)findViewById(R.id.noinvites);
        // The placeholder starts hidden and is shown only when the fetch returns an empty list.
        noinvites.setVisibility(View.GONE);

        // handler is set by a field initializer, so it already exists here even though it is
        // declared further down.
        adapter = new IncomingInvitesAdapter(this, handler);
        listview.setAdapter(adapter);

        // A new task is created unless one is pending or running, and execute is called only when
        // the task is not running, since an AsyncTask can be executed only once.
        if (mGetInvites == null || mGetInvites.getStatus() == AsyncTask.Status.FINISHED) {
            mGetInvites = new getInvites();
        }

        if (mGetInvites.getStatus() != AsyncTask.Status.RUNNING) {
            mGetInvites.execute("");
        }
	}

    /**
     * Opens the screen for adding invites; the view argument is not used.
     */
    public void openAddFriends(View view) {
        startActivity(new Intent(ActIncomingInvites.this, ActAddInvite.class));
    }

    @Override
	public void startWaiting() {
		if (loadingImage != null) {
			// Posting to the view runs the change on the UI thread; getInvites calls this from
			// onPreExecute.
			loadingImage.post(new Runnable() {
				@Override
				public void run() {
					loadingImage.setVisibility(View.VISIBLE);
					loadingAnimation.setVisible(true, true);
					loadingAnimation.start();
				}
			});
        } else {
            StaticTools.Log("LOADING IMAGE IS NULL!!!");
		}
	}

	@Override
	public void stopWaiting() {
		if (loadingImage != null) {
			// Also posted, so it runs after any pending startWaiting queued on the same view.
			loadingImage.post(new Runnable() {
				@Override
				public void run() {
					loadingImage.setVisibility(View.GONE);
					loadingAnimation.stop();
				}
			});
		}
	}

	@Override
	public void showNotConnectedDialog() {
		// The animation is stopped before the dialog appears; the dialog is shown on the UI
		// thread, and any exception it throws is only printed.
		stopWaiting();

        if (ActIncomingInvites.this != null) {
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						Dialogs.showDialog(ActIncomingInvites.this, getResources()
                                .getString(R.string.nointernet_string));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}

	}

	@Override
	public void showSomethingWrongDialog() {
		// Follows the same steps as showNotConnectedDialog with the app-error message.
		stopWaiting();

        if (ActIncomingInvites.this != null) {
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						Dialogs.showDialog(ActIncomingInvites.this,
                                getResources().getString(R.string.nointernetorerrorapp));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}

	}

    private class getInvites extends AsyncTask<String, Integer, ArrayList<V1UserIncomingInvite>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			startWaiting();
		}

		@Override
		protected ArrayList<V1UserIncomingInvite> doInBackground(String... params) {
            return DataHandler.getIncomingInvites(ActIncomingInvites.this);
        }

		@Override
		protected void onPostExecute(ArrayList<V1UserIncomingInvite> result) {
			stopWaiting();

			// A null result means the fetch failed and shows the no-internet dialog; an empty list
			// shows the noinvites panel instead.
			if (result == null) {
                Dialogs.showDialog(ActIncomingInvites.this, getString(R.string.nointernet_string));
			} else if (result.size() > 0) {
                adapter.setItems(result);
				adapter.notifyDataSetChanged();
			} else {
                noinvites.setVisibility(View.VISIBLE);
            }
		}
	}


    // Refreshes the list when the adapter reports a data change
    private Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // Only message code 24 redraws the list, and only once the adapter exists; other codes
            // are ignored. Returning false also lets the Handler's own handleMessage run.
            switch(msg.what) {
                case 24:
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    break;
            }
            return false;
        }

    });

}
