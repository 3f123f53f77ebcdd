/*
 * Static helpers for an Android app that format times, open content entities, set up location
 * updates, check network and storage, track installed packages, hash strings, cache a user id and
 * hold shared image-loading settings. Lazily created singletons are kept in static fields: the
 * database handler, the location manager with its receiver and chosen provider, the user id, a
 * fade-in animation and the image options. openEntity logs each click through the database handler
 * before starting the matching screen. checkForNewInstalledApps compares the current package list
 * with a stored snapshot, and uploadNewApps rate-limits uploads through shared preferences.
 * stopLocationManager clears the manager so the next setLocationManager call builds it again.
 */
package com.talterel.android.tools;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.talterel.android.ActAddInvite;
import com.talterel.android.ActAppDetails;
import com.talterel.android.ActBox;
import com.talterel.android.ActFoundNewApps;
import com.talterel.android.ActProfile;
import com.talterel.android.ActSearch;
import com.talterel.android.R;
import com.talterel.android.models.EntityType;
import com.talterel.android.models.PInfo;
import com.talterel.android.models.V1Entity;
import com.splunk.mint.Mint;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class StaticTools {

    public static final int SCROLL_OFFSET = 5;

    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    private static DisplayImageOptions loaderOptions;

    /**
     * Volatile and set only inside the synchronized getDataBaseHandler, so a single handler is
     * built and other threads see it once assigned.
     */
    private static volatile DataBaseHandler dbHandler;

    private static LocationManager locationManager;

    private static GPSReceiver gpsReceiver;

    /**
     * Provider name chosen by setLocationManager; it is read later on the UI thread when updates
     * are requested, and it keeps its value between calls.
     */
    private static String bestProvider = "";

    private static Animation fadeInAnimation;

    public static void Log(final String message) {
    }

    public static void sendEvent(final Context ctx, final String event) {
        Mint.logEvent(event);
    }

    /**
     * Rounds to the nearest pixel for positive input: at density 1.5, 3 dips gives 4.5 + 0.5 =
     * 5.0, so 5.
     */
    public static int convertDipToPixels(final Context ctx, final float dips) {
        final float scale = ctx.getResources().getDisplayMetrics().density;
        return (int) (dips * scale + 0.5f);
    }

    /**
     * Reads a "yyyy-MM-dd HH:mm:ss" string as UTC and shows it in the device's zone and locale; if
     * parsing fails, the input string is returned unchanged.
     */
    public static String getLocalDateFromUTC(final String date) {
        String result = date;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date myDate = simpleDateFormat.parse(date);
            result = myDate.toLocaleString();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Picks the largest unit that fits, truncating: a gap of 90 minutes gives diffMinutes 90,
     * which is not under 60, so diffHours 1 is used with the singular hour string. From 30 days
     * on, only the "very long" text is returned. A future date gives a negative minute count and
     * lands in the first branch.
     */
    public static String getDateDifference(final Context ctx, final Date thenDate) {
        Calendar now = Calendar.getInstance(TimeZone.getDefault());
        Calendar then = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        now.setTime(new Date());
        then.setTime(thenDate);

        // Changing the zone does not change the instant, so the millisecond values below depend
        // only on the two Date objects.
        now.setTimeZone(TimeZone.getDefault());
        then.setTimeZone(TimeZone.getDefault());

        long nowMs = now.getTimeInMillis();
        long thenMs = then.getTimeInMillis();

        long diff = nowMs - thenMs;
        long min = 1000 * 60;
        long hours = min * 60;
        long days = hours * 24;

        long diffMinutes = diff / (min);
        long diffHours = diff / (hours);
        long diffDays = diff / (days);

        if (diffMinutes < 60) {
            if (diffMinutes == 1) {
                return diffMinutes + " " + ctx.getString(R.string.beforeminute);
            } else {
                return diffMinutes + " " + ctx.getString(R.string.beforeminutes);
            }
        } else if (diffHours < 24) {
            if (diffHours == 1) {
                return diffHours + " " + ctx.getString(R.string.beforehour);
            } else {
                return diffHours + " " + ctx.getString(R.string.beforehours);
            }
        } else if (diffDays < 30) {
            if (diffDays == 1) {
                return diffDays + " " + ctx.getString(R.string.beforeday);
            } else {
                return diffDays + " " + ctx.getString(R.string.beforedays);
            }
        } else {
            return " " + ctx.getString(R.string.beforeverylong);
        }
    }

    /**
     * Synchronized lazy singleton; the handler is built with the first Context passed, and later
     * contexts are ignored.
     */
    public static synchronized DataBaseHandler getDataBaseHandler(final Context ctx) {
        if (dbHandler == null) {
            dbHandler = new DataBaseHandler(ctx);
        }
        return dbHandler;
    }

    /**
     * Records the click and then opens the screen for the entity's type. The click key is the id
     * when present; otherwise it is the type followed by the URL-encoded URL or by the name.
     * Returns true only when something was opened, so a null entity, an unknown type or an
     * unrecognised system code returns false, although the click is still recorded in the last two
     * cases.
     */
    public static boolean openEntity(final Context ctx, final V1Entity entity) {
        if (entity != null) {
            if (entity.id == null) {
                if (entity.type == EntityType.URL) {
                    getDataBaseHandler(ctx).addClickedEntity(String.valueOf(entity.type + " " + URLEncoder.encode(entity.url)));
                } else {
                    getDataBaseHandler(ctx).addClickedEntity(String.valueOf(entity.type + " " + entity.name));
                }
            } else {
                getDataBaseHandler(ctx).addClickedEntity(String.valueOf(entity.id));
            }
            if (entity.type == EntityType.URL) {
                openURL(ctx, entity.url);
                return true;
            } else if (entity.type == EntityType.APP) {
                ActAppDetails.startActAppDetails(ctx, entity);
                return true;
            } else if (entity.type == EntityType.BOX) {
                ActBox.startActBox(ctx, entity.id, entity.name);
                return true;
            } else if (entity.type == EntityType.SYS) {
                if (entity.syscode.equals("PROFILE")) {
                    if (DataHandler.getUserLoggedIn(ctx)) {
                        ctx.startActivity(new Intent(ctx, ActProfile.class));
                    } else {
                        Dialogs.showRegisterDialog(ctx, ctx.getResources().getString(R.string.loginforprofile));
                    }
                    return true;
                } else if (entity.syscode.equals("SEARCH")) {
                    ctx.startActivity(new Intent(ctx, ActSearch.class));
                    return true;
                } else if (entity.syscode.equals("RANDOMAPP")) {
                    ActAppDetails.startActAppDetails(ctx, true);
                    return true;
                } else if (entity.syscode.equals("ADDINVITE")) {
                    ctx.startActivity(new Intent(ctx, ActAddInvite.class));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Without a network, only a toast is shown; any exception from starting the view activity is
     * swallowed, so the call never reports failure.
     */
    public static void openURL(final Context ctx, final String url) {
        if (isConnected(ctx)) {
            try {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                ctx.startActivity(browserIntent);
            } catch (Exception e) {
            }
        } else {
            Toast.makeText(ctx, ctx.getString(R.string.nointernet_string), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts location updates only when coarse location permission is granted; otherwise the
     * current static manager is returned, which may be null. The provider flags are filled only
     * while the manager is null, so on later calls both stay false and the earlier bestProvider is
     * reused.
     */
    public static LocationManager setLocationManager(final Activity activity, final Context act) {
        String permission = "android.permission.ACCESS_COARSE_LOCATION";
        int res = act.checkCallingOrSelfPermission(permission);
        if (res == PackageManager.PERMISSION_GRANTED) {
            StaticTools.Log("StartLocationManager");
            boolean gps_enabled = false;
            boolean network_enabled = false;

            if (locationManager == null) {
                // The provider is reset only on a fresh setup, so a name kept from before
                // stopLocationManager cannot win over the new checks.
                bestProvider = "";
                gpsReceiver = new GPSReceiver(act);
                locationManager = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);

                try {
                    gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                } catch (Exception e) {
                }
                try {
                    network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                } catch (Exception e) {
                }
            }
            if (network_enabled) {
                List<String> providers = locationManager.getAllProviders();
                for (String provider : providers) {
                    StaticTools.Log("LocationProvider" + provider);
                }
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                criteria.setAltitudeRequired(false);
                criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
                bestProvider = locationManager.getBestProvider(criteria, false);
            }
            // GPS is used only when no provider was chosen and GPS is enabled.
            if (bestProvider.length() < 1) {
                if (gps_enabled) {
                    bestProvider = LocationManager.GPS_PROVIDER;
                }
            }
            // Any name shorter than two characters, or one containing "null", falls back to the
            // network provider.
            if (bestProvider.length() < 2 || bestProvider.contains("null")) {
                bestProvider = LocationManager.NETWORK_PROVIDER;
            }

            try {
                // requestLocationUpdates without an explicit Looper needs a thread that has one,
                // so the request is posted to the activity's UI thread; it asks for updates every
                // 2000 ms with no minimum distance.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (locationManager != null) {
                            try {
                                locationManager.requestLocationUpdates(bestProvider, 2000, 0, gpsReceiver);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            // Feeds the last known fix to the receiver at once, before any update arrives; this
            // fix may be null.
            Location lastloc = locationManager.getLastKnownLocation(bestProvider);
            gpsReceiver.onLocationChanged(lastloc);
        }
        return locationManager;
    }

    /**
     * Setting the manager to null makes the next setLocationManager call create a new receiver and
     * choose the provider again.
     */
    protected static void stopLocationManager() {
        StaticTools.Log("StopLocationManager");
        if (locationManager != null) {
            locationManager.removeUpdates(gpsReceiver);
            locationManager = null;
        }
    }

    /**
     * True only when a context is given and the active network reports CONNECTED; connecting or
     * missing network states count as offline.
     */
    public static boolean isConnected(final Context act) {
        if (act != null) {
            ConnectivityManager cm = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo netInfo;
            try {
                netInfo = cm.getActiveNetworkInfo();
            } catch (final NullPointerException npe) {
                return false;
            }

            if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * A read-write mount passes in both modes; a read-only mount passes only when write access is
     * not required.
     */
    public static boolean hasStorage(final boolean requireWriteAccess) {
        String state = Environment.getExternalStorageState();

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else if (!requireWriteAccess && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Package names of installed applications, skipping every package whose name starts with
     * "com.android.".
     */
    public static ArrayList<String> getInstalledApps(final Context ctx) {
        ArrayList<String> installedApplications = new ArrayList<String>();
        final List<ApplicationInfo> packages = ctx.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);

        for (ApplicationInfo packageInfo : packages) {
            if (!packageInfo.packageName.startsWith("com.android.")) {
                installedApplications.add(packageInfo.packageName);
            }
        }
        return installedApplications;
    }

    /**
     * Strips the store details-page prefix from the link to get the package name; a bare package
     * name passes through replace unchanged. The full package list is fetched on each call.
     */
    public static boolean isAppInstalled(final Context ctx, final String url) {
        ArrayList<String> installedApplications = getInstalledApps(ctx);
        return installedApplications.contains(url.replace("https://play.google.com/store/apps/details?id=", ""));
    }

    public static void SendEmail(DialogShower act, String subject, String message) {
        InternetFetcher iF = new InternetFetcher();
        // Subject and message are URL-encoded so they can travel as query parameters; the reply
        // goes to the DialogShower through the fetcher.
        iF.getJsonData((Context) act, act, "http://www.mailer.example/sendliam.php?subject=" + URLEncoder.encode(subject) + "&message=" + URLEncoder.encode(message));
    }

    /**
     * Returns the digest as lowercase hex, two characters per byte (32 in all), using the platform
     * default charset for the bytes. Each byte is masked with 0xFF so negative bytes do not
     * sign-extend, and single digits are padded: 0x0A becomes "0a". Returns an empty string if MD5
     * is unavailable.
     */
    public static final String md5(final String s) {
        String result = "";
        try {
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuffer hexString = new StringBuffer();
            for (int i = 0;i < messageDigest.length;i++) {
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2) {
                    h = "0" + h;
                }
                hexString.append(h);
            }
            result = hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * In-memory copy of the stored "userid" preference, shared by getUniqueID and setUniqueID.
     */
    private static String UniqueID = null;

    public static String getUniqueID(final Context ctx) {
        // A null or empty cache triggers a read from preferences, so an id that was never stored
        // is looked up again on every call.
        if (UniqueID == null || UniqueID.length() <= 0) {
            UniqueID = DataHandler.getPreferences(ctx).getString("userid", "");
            return UniqueID;
        } else {
            return UniqueID;
        }
    }

    /**
     * The memory value changes at once, but the write to preferences runs on a background thread,
     * so the stored value may still be the old one for a short time.
     */
    public static void setUniqueID(final Context ctx, final String uid) {
        UniqueID = uid;
        new Thread(new Runnable() {
            public void run() {
                DataHandler.init(ctx);
                DataHandler.getEditor(ctx).putString("userid", uid).commit();
            }
        }).start();

    }

    public static int getResultsSmallValue() {
        return 16;
    }

    public static int getResultsBigValue() {
        return 100;
    }

    /**
     * A single Animation instance is loaded with the first context and then shared by all callers.
     */
    public static Animation getFadeInAnimation(final Context ctx) {
        if (fadeInAnimation == null) {
            fadeInAnimation = AnimationUtils.loadAnimation(ctx, R.anim.fadein);
        }
        return fadeInAnimation;
    }

    /**
     * Shared loader options: memory and disk caching, downsampling by powers of two, and RGB_565
     * decoding, which uses two bytes per pixel instead of four for ARGB_8888.
     */
    public static DisplayImageOptions getImLoOpts() {
        if (loaderOptions == null) {
            loaderOptions = (new DisplayImageOptions.Builder())
                    .showImageForEmptyUri(R.drawable.ic_launcher)
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                    .bitmapConfig(Bitmap.Config.RGB_565).build();
        }
        return loaderOptions;
    }

    /**
     * Tries, in order, the root of mounted external storage, the app's external cache, its
     * internal cache and its files directory, then appends "/pinappsdata". The directory is not
     * created here.
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
    public static String getImageCacheDir(final Context ctx) {
        String returnValue = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? Environment.getExternalStorageDirectory().getAbsolutePath() : null;
        if (returnValue == null && ctx.getExternalCacheDir() != null) {
            returnValue = ctx.getExternalCacheDir().getAbsolutePath();
        }
        if (returnValue == null) {
            returnValue = ctx.getCacheDir().getAbsolutePath();
        }
        if (returnValue == null) {
            returnValue = ctx.getFilesDir().getAbsolutePath();
        }
        returnValue += "/pinappsdata";
        return returnValue;
    }

    /**
     * On the first run, only a snapshot of current packages is stored, on a background thread.
     * Later runs do the same when the stored list is empty; otherwise they subtract the stored
     * list from the current one. For example, stored {a, b} and current {a, b, c} leave {c}, and
     * the new-apps screen receives the full current list and the details of c. Being synchronized,
     * it shares the class lock with getDataBaseHandler and getAppFromPackage.
     */
    public static synchronized void checkForNewInstalledApps(final Context ctx) {
        if (DataHandler.getFirstTime(ctx) == false) {
            ArrayList<String> prevInstalledApps = getDataBaseHandler(ctx).getPrevInstalledApps();
            final ArrayList<String> currentInstalledApps = getInstalledApps(ctx);

            if (prevInstalledApps.size() == 0) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        getDataBaseHandler(ctx).addInstalledApps(currentInstalledApps);
                    }
                }).start();
            } else {
                ArrayList<String> newApps = new ArrayList<String>(currentInstalledApps);
                newApps.removeAll(prevInstalledApps);

                if (newApps != null && newApps.size() > 0) {
                    PackageManager pm = ctx.getPackageManager();

                    ArrayList<PInfo> showApps = new ArrayList<PInfo>();
                    // The full package list is read again here because label and icon need
                    // ApplicationInfo, while newApps holds names only.
                    final List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                    for (ApplicationInfo packageInfo : packages) {
                        if (newApps.contains(packageInfo.packageName)) {
                            showApps.add(new PInfo(packageInfo.loadLabel(pm).toString(), packageInfo.packageName, packageInfo.loadIcon(pm)));
                        }
                    }
                    ActFoundNewApps.startActFoundNewApps(ctx, currentInstalledApps, showApps);
                }
            }
        } else {
            final ArrayList<String> currentInstalledApps = getInstalledApps(ctx);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    getDataBaseHandler(ctx).addInstalledApps(currentInstalledApps);
                }
            }).start();
        }
    }

    /**
     * Linear scan of every installed application; returns null when the package is absent. Unlike
     * getInstalledApps, it does not skip "com.android." packages.
     */
    public static synchronized PInfo getAppFromPackage(final Context ctx, final String packagename) {
        PackageManager pm = ctx.getPackageManager();
        final List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo packageInfo : packages) {
            if (packagename.equals(packageInfo.packageName)) {
                return new PInfo(packageInfo.loadLabel(pm).toString(), packageInfo.packageName, packageInfo.loadIcon(pm));
            }
        }
        return null;
    }

    /**
     * Uploads the installed-app list at most once every three days. A missing timestamp reads as
     * 0, so the first call always uploads.
     */
    public static void uploadNewApps(final Context ctx) {

        final SharedPreferences prefs = ctx.getSharedPreferences("uploadnewapps", Context.MODE_PRIVATE);
        long lastUpdateTime = prefs.getLong("uploadnewappstime", 0);

        // 3 * 24 * 60 * 60 * 1000 = 259,200,000, which fits in an int before it is added to the
        // long.
        long dif = lastUpdateTime + (3 * 24 * 60 * 60 * 1000); //3 days in millis
        if (dif < System.currentTimeMillis()) {
            // The new time is stored before the upload call, so another call made in between does
            // not upload a second time.
            lastUpdateTime = System.currentTimeMillis();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("uploadnewappstime", lastUpdateTime);
            editor.commit();

            DataHandler.uploadInstalledApps(ctx);

        }

    }


    /**
     * A BitmapDrawable that already holds a bitmap returns that bitmap directly. Any other
     * drawable is drawn onto a new ARGB_8888 bitmap at its intrinsic size, or at 1x1 when it
     * reports no positive size (for example, a color drawable reports -1).
     */
    public static Bitmap drawableToBitmap(final Drawable drawable) {
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }
        if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(bitmap);
        // Drawing needs bounds that fill the canvas; this also leaves the drawable with these
        // bounds after the call.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
