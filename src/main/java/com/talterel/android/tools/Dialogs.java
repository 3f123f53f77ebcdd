/*
 * Static helpers that build AlertDialogs, a ProgressDialog and a Toast on a given activity, mostly
 * titled with the app name. Most methods build the dialog on the calling thread and post only
 * show() through runOnUiThread, which runs it at once when already on the UI thread. The two
 * showDialog overloads share shownDialogs so the same message text is not stacked while one copy
 * is open; their OK and cancel listeners remove the entry again. The waiting dialog is held in a
 * static field so closeWaitingDialog can dismiss what showWaitingDialog opened, and a timer thread
 * closes it after 40 seconds otherwise.
 */
package com.talterel.android.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.talterel.android.ActLogin;
import com.talterel.android.R;
import com.splunk.mint.Mint;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class Dialogs {

	/**
	 * Messages of the showDialog alerts that are open now, each with the activity it shows on. An
	 * entry stays until OK or cancel removes it, or that activity is destroyed.
	 */
	private static HashMap<String, WeakReference<Activity>> shownDialogs = new HashMap<String, WeakReference<Activity>>();

	/**
	 * Last progress dialog opened by showWaitingDialog; both closeWaitingDialog and the next
	 * showWaitingDialog read it, so it may still point to a dialog that has already closed.
	 */
	public static ProgressDialog waitindDialog;

	/**
	 * Shows a long Toast with the message; no dialog is built.
	 */
	public static void showRegisterDialog(Context cnt, String message) {
		Toast.makeText(cnt, message, Toast.LENGTH_LONG).show();
	}

	public static void showLogOutDialog(final Activity cnt) {
		try {
			// Not cancelable, so back cannot close it: the user must pick OK, which logs out
			// through ActLogin, shows a toast and finishes cnt, or cancel, whose empty listener
			// leaves only the button's default dismiss.
			AlertDialog.Builder builder = new AlertDialog.Builder(cnt);
			builder
					.setMessage(cnt.getResources().getString(R.string.logoutmsg))
					.setTitle(cnt.getResources().getString(R.string.app_name))
					.setCancelable(false)
					.setIcon(R.drawable.ic_launcher)
					.setPositiveButton(
							cnt.getResources().getString(R.string.OK),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									ActLogin.logout(cnt);
									Toast.makeText(
											cnt,
											cnt.getResources().getString(
													R.string.logoutsuccessfull),
											Toast.LENGTH_LONG).show();
									cnt.finish();
								}
							})
					.setNegativeButton(
							cnt.getResources().getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

								}
							});
			final AlertDialog alert = builder.create();
			cnt.runOnUiThread(new Runnable() {
				public void run() {
					alert.show();
				}
			});
		} catch (Exception e) {
			// Any failure while building, such as a missing resource, is printed and no dialog
			// appears.
			e.printStackTrace();
		}
	}

	public static void showExitDialog(final Activity cnt) {
		try {
			// Same shape as the logout dialog; exit finishes only cnt, not other activities in the
			// task.
			AlertDialog.Builder builder = new AlertDialog.Builder(cnt);
			builder.setMessage(cnt.getString(R.string.exitappconfirmation))
					.setTitle(cnt.getResources().getString(R.string.app_name))
					.setCancelable(false)
					.setIcon(R.drawable.ic_launcher)
					.setPositiveButton(
							cnt.getResources().getString(R.string.exit),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									cnt.finish();
								}
							})
					.setNegativeButton(
							cnt.getResources().getString(R.string.back),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

								}
							});
			final AlertDialog alert = builder.create();
			cnt.runOnUiThread(new Runnable() {
				public void run() {
					alert.show();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Whether msg's alert is open on an activity that still lives.
	 */
	private static boolean isShown(String msg) {
		WeakReference<Activity> shownOn = shownDialogs.get(msg);
		Activity act = shownOn == null ? null : shownOn.get();
		// A missing entry, a collected activity and a destroyed one all count as not shown, so a
		// message whose activity died can be shown again, and put overwrites its stale entry.
		return act != null && !act.isDestroyed();
	}

	public static void showDialog(final Activity cnt, final String msg) {
		if (shownDialogs == null)
			shownDialogs = new HashMap<String, WeakReference<Activity>>();
		// The message is recorded before the alert is built, and dropped again if building throws.
		if (!isShown(msg)) {
			shownDialogs.put(msg, new WeakReference<Activity>(cnt));
		} else {
			return;
		}
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(cnt);
			// Cancelable, so back fires the cancel listener, which clears the entry just as OK
			// does; without either removal this message would stay blocked until its activity is
			// destroyed.
			builder.setMessage(msg)
					.setTitle(cnt.getResources().getString(R.string.app_name))
					.setCancelable(true).setIcon(R.drawable.ic_launcher)
					.setPositiveButton(
							cnt.getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									shownDialogs.remove(msg);
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							shownDialogs.remove(msg);
						}
					});
			final AlertDialog alert = builder.create();
			cnt.runOnUiThread(new Runnable() {
				public void run() {
					alert.show();
				}
			});
		} catch (Exception e) {
			shownDialogs.remove(msg);
			// The entry was removed first so a later call can retry; the message text goes to Mint
			// with the exception under the key dialogmessage.
			Mint.logExceptionMessage("dialogmessage", msg, e);
			e.printStackTrace();
		}
	}

	/**
	 * Like the one-argument overload, but OK also runs runnable on the UI thread after clearing
	 * the entry; cancelling with back does not run it. A call made while the same message is open
	 * returns early, so its runnable never runs.
	 */
	public static void showDialog(final Activity cnt, final String msg,
			final Runnable runnable) {
		if (shownDialogs == null)
			shownDialogs = new HashMap<String, WeakReference<Activity>>();
		if (!isShown(msg)) {
			shownDialogs.put(msg, new WeakReference<Activity>(cnt));
		} else {
			return;
		}

		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(cnt);
			builder.setMessage(msg)
					.setTitle(cnt.getResources().getString(R.string.app_name))
					.setCancelable(true).setIcon(R.drawable.ic_launcher)
					.setPositiveButton(
							cnt.getResources().getString(R.string.OK),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									shownDialogs.remove(msg);
									runnable.run();
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							shownDialogs.remove(msg);
						}
					});
			final AlertDialog alert = builder.create();
			cnt.runOnUiThread(new Runnable() {
				public void run() {
					alert.show();
				}
			});
		} catch (Exception e) {
			shownDialogs.remove(msg);
			Mint.logExceptionMessage("dialogmessage", msg, e);
			e.printStackTrace();
		}
	}

	public static void showWaitingDialog(final Activity act,
			final String message) {
		// Does nothing while a waiting dialog is showing, so a second call neither replaces it nor
		// changes its text.
		if ((waitindDialog == null) || (!waitindDialog.isShowing())) {
			// ProgressDialog.show creates and shows the dialog in one step; indeterminate means a
			// spinner with no progress value.
			waitindDialog = ProgressDialog.show(act, act.getResources()
					.getString(R.string.app_name), message, true);
			waitindDialog.setIndeterminate(true);
			// Captured in a local so the timer acts on this dialog even after waitindDialog is
			// reassigned.
			final ProgressDialog timed = waitindDialog;
			// closes the dialog automatically after 40 seconds
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// 40000 ms is 40 s. Only this dialog is closed, not a newer one showing by
						// then.
						Thread.sleep(40000);
					} catch (InterruptedException e) {
						// An interrupt ends the sleep early and the dialog is then closed at once.
						e.printStackTrace();
					}
					if (timed.isShowing())
						timed.dismiss();
				}
			}).start();
			act.runOnUiThread(new Runnable() {
				public void run() {
					waitindDialog.show();
				}
			});
			// Not cancelable, so back does not close it; only closeWaitingDialog or the timer do.
			waitindDialog.setCancelable(false);
		}
	}

	public static void closeWaitingDialog() {
		// Does nothing when no waiting dialog was opened or it has already closed.
		if ((waitindDialog != null) && (waitindDialog.isShowing()))
			waitindDialog.dismiss();
	}

	public static void showNewVersion(final Activity act) {
		// Unlike the others, built and shown directly on the calling thread with no try, so it
		// must be called on the UI thread; not cancelable, so only OK closes it.
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setTitle("Update Available")
				.setMessage(act.getString(R.string.newversion))
				.setCancelable(false)
				.setPositiveButton(act.getString(R.string.OK),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								final String MARKET_URI;
								MARKET_URI = "market://details?id="
										+ act.getPackageName();
								Uri marketUri = Uri.parse(MARKET_URI);
								try {
									Intent marketIntent = new Intent(
											Intent.ACTION_VIEW);
									marketIntent.setData(marketUri);
									// When no app handles the market scheme startActivity throws,
									// and the empty catch leaves the dialog closed with no
									// feedback.
									act.startActivity(marketIntent);
								} catch (Exception fne) {

								}
							}
						});
		builder.show();
	}

	public static void showToShareMustLogWith(final Activity cnt, String with) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(cnt);
			// The message is the resource text, a space and with, e.g. resource text "Log in with"
			// and with "email" give "Log in with email".
			builder.setMessage(
					cnt.getString(R.string.toshareyoumustloginwith) + " "
							+ with)
					.setTitle(cnt.getResources().getString(R.string.app_name))
					.setCancelable(false)
					.setIcon(R.drawable.ic_launcher)
					.setPositiveButton(
							cnt.getResources().getString(R.string.login),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// Starts the login screen on top of cnt without finishing it,
									// so back returns here.
									cnt.startActivity(new Intent(cnt, ActLogin.class));
								}
							})
					.setNegativeButton(
							cnt.getResources().getString(R.string.back),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

								}
							});
			final AlertDialog alert = builder.create();
			cnt.runOnUiThread(new Runnable() {
				public void run() {
					alert.show();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void showLoginSkipDialog(final Activity cnt,
			final Handler handler) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(cnt);
			// The login button only dismisses; only skip reports back, by sending a Message with
			// what 24 to handler, so the caller's handler decides what skipping does. Back also
			// just dismisses, since the dialog is cancelable.
			builder.setMessage(cnt.getString(R.string.loginwithoutregister))
					.setTitle(cnt.getResources().getString(R.string.app_name))
					.setCancelable(true)
					.setIcon(R.drawable.ic_launcher)
					.setPositiveButton(
							cnt.getResources().getString(R.string.login),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

								}
							})
					.setNegativeButton(
							cnt.getResources().getString(R.string.loginskip),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									Message message = new Message();
									message.what = 24;
									// sendMessage delivers on the thread of the handler's own
									// looper, not necessarily the dialog's.
									handler.sendMessage(message);
								}
							});
			final AlertDialog alert = builder.create();
			cnt.runOnUiThread(new Runnable() {
				public void run() {
					alert.show();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
