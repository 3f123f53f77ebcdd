/*
 * Tests two ways of sharing: ActShareApp receiving a text/plain ACTION_SEND intent with a store
 * link, and the share dialog opened from ActBox's menu. Each test starts the server as usr_eva
 * before and stops it after. Results are read through AppDetailsTest helpers for dialog text,
 * toasts and the count of apps usr_eva has shared.
 */
package com.talterel.android;

import static com.talterel.android.AppRun.app;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** A store link shared with the server, and the share dialog's choices. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest
{
	@Before
	public void reset() throws Exception
	{
		AppRun.startServer("usr_eva");
	}

	@After
	public void stop()
	{
		AppRun.server.stop();
	}

	/**
	 * The intent names cls explicitly, so it opens that activity directly with no chooser.
	 */
	static Intent shared(Class<?> cls, String text)
	{
		return new Intent(Intent.ACTION_SEND).setClass(app(), cls).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
	}

	@Test
	public void sharedLinkSubmittedOrTypedAndSent()
	{
		// A link whose id matches no app shows the notset dialog and leaves the send button, so a
		// link can be typed instead.
		Activity a = AppRun.open(shared(ActShareApp.class, "https://play.google.com/store/apps/details?id=nolink"));
		View send = a.findViewById(R.id.addAppSend);
		assertTrue(AppRun.until(() -> a.getString(R.string.notset).equals(AppDetailsTest.dialog())));
		assertEquals(View.VISIBLE, send.getVisibility());
		((EditText) a.findViewById(R.id.addAppText)).setText("  https://play.google.com/store/apps/details?id=com.example.pixel_pond");
		send.performClick();
		assertTrue(AppRun.until(() -> a.getString(R.string.sharedappsuccess).equals(AppDetailsTest.dialog())));
		assertTrue(AppDetailsTest.eva("\"appsSharedCount\":2"));

		Activity b = AppRun.open(shared(ActShareApp.class, "https://play.google.com/store/apps/details?id=com.example.lenslab"));
		assertTrue(AppRun.until(() -> AppDetailsTest.eva("\"appsSharedCount\":3")));
		// A link that resolves is submitted without a tap, so the send button is hidden.
		assertEquals(View.GONE, b.findViewById(R.id.addAppSend).getVisibility());
		AppRun.resumeAgain(b);	// a return does not submit the link again
		assertFalse(AppRun.until(() -> AppDetailsTest.eva("\"appsSharedCount\":4"), 1000));
	}

	@Test
	public void shareDialogOpensEachChosenShare()
	{
		ActBox.startActBox(app(), 2L, "Games");
		Activity box = AppRun.follow(2000);
		ActBox.startActBox(app(), 1L, "Home");	// an inner box, then Back: Share still names Games
		AppRun.follow(2000);
		// Menu item 1 opens the share dialog for the box.
		shadowOf(box).clickMenuItem(1);
		AppRun.until(() -> true);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// With no channel chosen, Share only shows a toast, keeps the dialog open and starts
		// nothing.
		dialog.findViewById(R.id.shareButton).performClick();
		AppRun.until(() -> true);
		assertTrue(AppDetailsTest.toast(box, R.string.shareselectsomething));
		assertTrue(dialog.isShowing());
		assertNull(shadowOf(app()).getNextStartedActivity());

		dialog.findViewById(R.id.shareemail).performClick();
		dialog.findViewById(R.id.sharetwitter).performClick();
		dialog.findViewById(R.id.sharefacebook).performClick();
		dialog.findViewById(R.id.shareButton).performClick();
		List<String> opened = new ArrayList<>();
		// Drains every started intent; ones wrapping another intent in EXTRA_INTENT give that
		// inner intent's text, the others give their data URL.
		for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; )
			opened.add(i.hasExtra(Intent.EXTRA_INTENT) ? i.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT) : i.getDataString());
		// Three channels were chosen, so exactly three intents start.
		assertEquals(3, opened.size());
		assertTrue(opened.contains("Check out this box: Games Games https://www.app.example/"));	// email and others
		assertTrue(opened.contains("http://twitter.com/share?text=Check+out+this+box%3A+Games+Games+https%3A%2F%2Fwww.app.example%2F"));
		assertTrue(opened.contains("http://www.facebook.com/sharer/sharer.php?u=https%3A%2F%2Fwww.app.example%2F"));
		assertFalse(dialog.isShowing());
	}
}
