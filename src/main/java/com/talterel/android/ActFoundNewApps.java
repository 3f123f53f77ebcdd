/*
 * Lists newly found installed apps, lets the user tick some, and sends the ticked ids to the
 * server. startActFoundNewApps stores both lists in static fields and opens the screen only when
 * appsToShow has entries; onResume hands appsToShow to the adapter, and a click on an item toggles
 * that PInfo's selection. The send button posts the selection on a background thread and, if the
 * server answers "ADDED", stores the full allInstalledApps list in the local database. A Mint
 * transaction "FoundNewApps" opens with the launch and closes on send or on a confirmed back
 * press.
 */
package com.talterel.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talterel.android.adapters.NewAppsFoundAdapter;
import com.talterel.android.models.PInfo;
import com.talterel.android.tools.DataHandler;
import com.talterel.android.tools.DialogShower;
import com.talterel.android.tools.Dialogs;
import com.talterel.android.tools.StaticTools;
import com.splunk.mint.Mint;

import java.util.ArrayList;

public class ActFoundNewApps extends Activity implements android.view.View.OnClickListener, DialogShower {

    private static ArrayList<String> allInstalledApps = null;
    private static ArrayList<PInfo> appsToShow = null;

    boolean doubleBackToExitPressedOnce = false;
    private ListView listview;
    private TextView send;
    private NewAppsFoundAdapter adapter;

    /**
     * Both lists are stored even when nothing is launched, replacing whatever an earlier call
     * left.
     */
    public static void startActFoundNewApps(Context ctx, ArrayList<String> allInstalledApps, ArrayList<PInfo> appsToShow) {
        ActFoundNewApps.allInstalledApps = allInstalledApps;
        ActFoundNewApps.appsToShow = appsToShow;

        // The activity and its transaction start only when there is at least one app to show.
        if(appsToShow != null && appsToShow.size() > 0) {
            Mint.transactionStart("FoundNewApps");
            ctx.startActivity(new Intent(ctx, ActFoundNewApps.class));
        }
    }

    @Override
    public void onBackPressed() {
        // Back exits only on a second press within 2000 ms. The first press sets the flag and
        // shows a hint, and the delayed runnable clears it, so a second press 2.5 s later counts
        // as a first press again.
        if (doubleBackToExitPressedOnce) {
            Mint.transactionCancel("FoundNewApps", "user pressed back");
            super.onBackPressed();
        }
        else {this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();

            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }

    @SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        getWindow().setFormat(PixelFormat.RGBA_8888);
        // The window format and the no-title feature are set before setContentView, because
        // requestWindowFeature must come before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.act_foundnewapps);
        super.onCreate(savedInstanceState);

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            // A touch outside the window does not close the screen, so it is left only by sending
            // or by the double back press; the call exists only from Honeycomb on.
            setFinishOnTouchOutside(false);
        }

        send = (TextView)findViewById(R.id.send);
        send.setOnClickListener(this);

        adapter = new NewAppsFoundAdapter(this);
        listview = (ListView)findViewById(R.id.listView1);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                PInfo app = adapter.getItem(position);
                // Each tap flips the item's selection and redraws the list so the change shows.
                if(app.getSelected()) {
                    app.setSelected(false);
                } else {
                    app.setSelected(true);
                }
                adapter.notifyDataSetChanged();
            }
        });

        listview.setAdapter(adapter);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Clearing the flag here stops a back press made before the screen was left from counting
        // toward exit.
        doubleBackToExitPressedOnce = false;

        adapter.addItems(appsToShow);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void showNotConnectedDialog() {

    }

    @Override
    public void showSomethingWrongDialog() {

    }

    @Override
    public void onClick(View v) {
        if(v == send) {
            final String apps = adapter.getSelectedIds();

            // A selection string of five characters or fewer is treated as nothing selected and
            // only shows a prompt.
            if(apps != null && apps.length() > 5) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Once the server accepts, the whole allInstalledApps list is recorded,
                        // not just the selected ids.
                        if(DataHandler.sendInstalledApps(ActFoundNewApps.this, apps).equals("ADDED")) {
                            StaticTools.getDataBaseHandler(ActFoundNewApps.this).addInstalledApps(allInstalledApps);
                        }
                    }
                }).start();

                // The transaction stops and the screen finishes at once, without waiting for the
                // send thread.
                Mint.transactionStop("FoundNewApps");
                finish();
            } else {
                Dialogs.showDialog(this, getString(R.string.shareselectsomething));
            }
        }
    }
}
