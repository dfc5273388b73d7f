/*
 * Static helpers shared across the app: API-level checks, launching settings, store, mail and web
 * screens, building the persistent status-bar notification, small dialogs, bitmap scaling, size
 * and date formatting, and typed access to the default shared preferences. Every version check
 * goes through getAndroidSDKVersion. Each launch helper builds an Intent and hands it to the given
 * Context. The mutable static fields act as process-wide state: market chooses the links and icons
 * used by the store, feedback and notification helpers, and NotificationEnabled is read by
 * enableNotification and cleared by disableNotification, which share notification id 0. The
 * feedback flow records its progress through the preference helpers near the bottom.
 */
package mobi.rennovik.taskmanagerpro;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.aduwant.ads.sdk.FeatureListActivity;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    public static final String TAG = "Utils";
    public static final boolean isDebug = false;

    /**
     * When true, notification text and mail subjects use the pro app name string instead of the
     * plain one.
     */
    public static boolean isProVersion = true;
    /**
     * Checked by enableNotification, which posts nothing while it is set; disableNotification
     * resets it to false.
     */
    public static boolean NotificationEnabled = false;
    /**
     * Selects the store whose links and notification icons the store, feedback and notification
     * helpers use, so changing it redirects all of them at once.
     */
    public static Markets market = Markets.google;
    public static String sShortShareLink = "http://goo.gl/fD2HSo";
    
    /**
     * Parses the deprecated string form of the API level, hence the suppressed warning; it gives 9
     * on Android 2.3, and every version helper below compares against this number.
     */
    @SuppressWarnings("deprecation")
    public static int getAndroidSDKVersion() {
        return Integer.parseInt(Build.VERSION.SDK);
    }

    /**
     * API level 8 or higher, that is Android 2.2 and later.
     */
    public static boolean isGEAndroidV22()
    {
        return (getAndroidSDKVersion() >= 8);
    }
    
    /**
     * Exactly level 8; showApplicationInfo uses this to choose the extra name that the 2.2
     * settings screen reads.
     */
    public static boolean isAndroidV22()
    {
        return (getAndroidSDKVersion() == 8);
    }
    
    public static boolean isAndroidV23()
    {
        return (getAndroidSDKVersion() == 9);
    }
    
    public static boolean isGEAndroidV23()
    {
        return (getAndroidSDKVersion() >= 9);
    }
    
    /**
     * Level 11 is Android 3.0; from here up enableNotification takes getNotificationIcon rather
     * than getNotificationIcon2X.
     */
    public static boolean isGEAndroidV30()
    {
        return (getAndroidSDKVersion() >= 11);
    }
    
    public static boolean isGEAndroidV44()
    {
        return (getAndroidSDKVersion() >= 19);
    }
    
    public static boolean isGEAndroid412()
    {
        return (getAndroidSDKVersion() >= 16);
    }

    public static boolean isGEAndroidV40()
    {
        return (getAndroidSDKVersion() >= 14);
    }

    /**
     * True from API level 4 (Android 1.6) upward, since the test is greater than 3.
     */
    public static boolean isGEAndroidV16()
    {
        return (getAndroidSDKVersion() > 3);
    }
        
    /**
     * True from API level 5 (Android 2.0) upward, that is strictly after 1.6.
     */
    public static boolean isGTAndroidV16()
    {
        return (getAndroidSDKVersion() >= 5);
    }
    
    /**
     * Opens the system details page for one installed package, in one of three forms chosen by API
     * level. Level 9 and up uses the standard details action with a package: URI. Level 8 targets
     * the settings component directly and passes the name in the pkg extra. Older levels target
     * the same component and use the longer extra name.
     */
    public static void showApplicationInfo(Context context, String packageName) {
        Intent intent = null;
            if (isGEAndroidV23()) {
                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            } else {
                intent = new Intent(Intent.ACTION_VIEW);
                String pkg = "com.android.settings";
                String cls = "com.android.settings.InstalledAppDetails";          
                intent.setClassName(pkg, cls);
            }
            if (isAndroidV22()) {
                intent.putExtra("pkg", packageName);
            } else if (isGEAndroidV23()) {
                intent.setData(Uri.parse("package:" + packageName));
            } else {
                intent.putExtra("com.android.settings.ApplicationPkgName", packageName);
            }
        // Throws ActivityNotFoundException if no activity matches, and nothing here catches it.
        context.startActivity(intent);
    }
    
    public static void log(String msg) {
    }
    
    /**
     * Reads this app's versionCode from the package manager; any failure leaves the fallback value
     * 1.
     */
    public static int getCurrentVersionCode(Context context){
        int code = 1;
        
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        try {
            PackageInfo pInfo = pm.getPackageInfo(packageName, 0);
            code = pInfo.versionCode;
        } catch (Exception e) {
        }
        
        return code;
    }
    
    /**
     * A successful package lookup counts as installed. Only NameNotFoundException is caught, so
     * any other error propagates.
     */
    public static boolean checkAppInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packageName, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return installed;
    }
    
    public static boolean isGoogleMarketInstalled(Context context) {
        return checkAppInstalled(context, "com.android.vending");
    }
    
    /**
     * Uses the market: scheme when the store app is installed, so the link opens in it, and a web
     * search URL otherwise. Both forms end with pname:, so the caller appends a package name.
     */
    public static String getMarketURLPrefix(Context context) {
        String urlPrefix = "http://market.android.com/search?q=pname:";
        if (Utils.isGoogleMarketInstalled(context)) {
            urlPrefix = "market://search?q=pname:";
        }
        return urlPrefix;
    }
    
    /**
     * The link comes from the current market value, given the target package, this app's own
     * package and a tag; the callers here pass feedback, update or upgrade.
     */
    public static void gotoMarket(Context context, String packageName, String analyticName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(market.getAppMarketLink(context, packageName, context.getPackageName(), analyticName)));
        context.startActivity(intent);
    }
    
    public static void showRENNOVIKAppsInMarket(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(market.getRENNOVIKMarketLink()));
        context.startActivity(intent);
    }    
    
    public static void followUs(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com/example_publisher"));
        context.startActivity(intent);
    }
    
    /**
     * Returns free memory in whole mebibytes, truncating: 1,610,612,736 bytes available gives
     * 1536.
     */
    public static long getAvailableMemory(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(android.content.Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(mi);
        return mi.availMem / 1048576L;
    }
    
    /**
     * Returns the MemTotal figure as text, in the unit the file itself uses, or null if the file
     * cannot be read. The reader is closed in finally on both paths.
     */
    public static String getTotalRAM() {
        RandomAccessFile reader = null;
        String total = null;
        try {
            reader = new RandomAccessFile("/proc/meminfo", "r");
            String load = reader.readLine();

            // First line looks like "MemTotal:   123456 kB"; take the number between ':' and 'k'
            total = load.trim().substring(load.indexOf(":") + 1, load.indexOf("k")).trim();
        } catch (IOException ex) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        return total;
    }    

    /**
     * Posts the ongoing notification with id 0, the same id that disableNotification cancels. It
     * returns early when the setting is off or NotificationEnabled is already set.
     */
    public static void enableNotification(Context context) {
        if (!SettingActivity.enableNotification(context) || NotificationEnabled) {
            return;
        }

        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(ns);
        Notification notification = new Notification();
        // The old-icon setting overrides the market icon. Otherwise level 11 and up takes
        // getNotificationIcon, and older levels take getNotificationIcon2X.
        if (SettingActivity.useOldIcon(context)) {
            notification.icon = R.drawable.old_icon_notification;
        } else {
            if (Utils.isGEAndroidV30()) {
                notification.icon = market.getNotificationIcon();
            } else {
                notification.icon = market.getNotificationIcon2X();
            }
        }
        notification.when = 0;
        // The ongoing and no-clear flags keep the entry from being removed by the clear-all
        // action.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.flags |= Notification.FLAG_NO_CLEAR;

        // Tapping the notification starts StartupActivity.
        Intent intent = new Intent(context, StartupActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                intent, 0);

        if (SettingActivity.enableNotificationShowData(context)) {
            // A zero battery reading falls back to the app-name text below. Otherwise the memory
            // figure is turned back from mebibytes into bytes for formatSize: 1536 becomes
            // 1610612736 and prints as 1.5GB. Any part below one mebibyte was already dropped by
            // getAvailableMemory.
            if (TaskManagerService.sBatteryUsage != 0) {
                long availableMemory = Utils.getAvailableMemory(context);
                String availableMemoryInfo = "";
                availableMemoryInfo += formatSize(availableMemory * 1024L * 1024L);
                notification
                        .setLatestEventInfo(
                                context,
                                context.getString(R.string.app_manager_taskmanager_battery_life) +
                                " " + TaskManagerService.sBatteryUsage + "%",
                                availableMemoryInfo + " " + context.getString(R.string.notification_title_mem_free),
                                contentIntent);
            } else {
                notification.setLatestEventInfo(
                        context,
                        isProVersion ? context
                                .getText(R.string.app_name_pro) : context
                                .getText(R.string.app_name), context
                                .getString(R.string.notification_disable),
                        contentIntent);
            }
        } else {
            notification
                    .setLatestEventInfo(
                            context,
                            isProVersion ? context
                                    .getText(R.string.app_name_pro) : context
                                    .getText(R.string.app_name),
                            context.getString(R.string.notification_disable),
                            contentIntent);
        }

        // Id 0 must match the id cancelled in disableNotification; posting again with it replaces
        // the existing entry.
        notificationManager.notify(0, notification);
    }

    /**
     * Cancels notification id 0 and clears the flag, so the next enableNotification call posts
     * again.
     */
    public static void disableNotification(Context context) {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(ns);
        notificationManager.cancel(0);
        NotificationEnabled = false;
    }

    /**
     * Compares the call state with CALL_STATE_IDLE, so ringing and off-hook both give false.
     */
    public static boolean isCallStateIdle(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE);
    }

    /**
     * Opens the running-services settings screen on levels 8 to 10 and on 14 and up. On levels
     * below 8 and on 11 to 13 it does nothing and shows no message. If the screen cannot be
     * started, a toast reports no support.
     */
    public static void startServiceManager(Context context) {
        if ((isGEAndroidV22() && !isGEAndroidV30()) || isGEAndroidV40()) { // Android 2.2-2.3 or 4.0+
            try {
                Intent intent = new Intent(Intent.ACTION_MAIN);

                ComponentName cn = new ComponentName("com.android.settings",
                        "com.android.settings.RunningServices");
                intent.setComponent(cn);

                context.startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(context, R.string.no_support, Toast.LENGTH_LONG)
                        .show();
            }
        }
    }

    /**
     * Info dialog whose single button only dismisses it.
     */
    public static void showFroyoUserNotice(Context context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.froyo_user_notice_title)
                .setMessage(R.string.froyo_user_notice_content)
                .setPositiveButton(context.getString(R.string.ok),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                            }
                        }).show();
    }

    /**
     * Falls back to the text Beta when the package lookup fails.
     */
    public static String getCurrentVersionName(Context context) {
        String versionName = "Beta";

        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        try {
            PackageInfo pInfo = pm.getPackageInfo(packageName, 0);
            versionName = pInfo.versionName;
        } catch (Exception e) {
        }
        return versionName;
    }

    /**
     * Shows a three-choice feedback prompt and stores the outcome in the feedback_opened counter
     * and in first_startup_time. Rating or emailing sets the counter to 2. Backing out or choosing
     * later stamps the current time and adds one, so a first later from nothing gives 1 and a
     * second gives 2.
     */
    public static void sendFeedback(final Context context,
            final CachedList ignoreList, final CachedList whiteList, final boolean debug) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.feedback_confirm);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // The literal 0 selects the int overloads, so feedback_opened is read and written
                // as an int, while first_startup_time goes through the long overloads. Reading
                // either key with the other type would make SharedPreferences throw
                // ClassCastException.
                Utils.putDefaultPreference(context, "first_startup_time",
                        System.currentTimeMillis());
                Utils.putDefaultPreference(context, "feedback_opened",
                        getDefaultPreference(context, "feedback_opened", 0) + 1);
            }
        });

        String[] items = { context.getResources().getString(R.string.feedback_confirm_positive),
                context.getResources().getString(R.string.feedback_confirm_negative),
                context.getResources().getString(R.string.update_later) };

        builder.setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: {
                        // The store opens only if the current market allows it, but the counter is
                        // set to 2 either way.
                        if (market.enableSearchGoogleMarket()) {
                            gotoMarket(context, context.getPackageName(), "feedback");
                        }
                        putDefaultPreference(context, "feedback_opened", 2);
                        break;
                    }
    
                    case 1: {
                        sendEmail2Developer(context, ignoreList, whiteList, debug);
                        putDefaultPreference(context, "feedback_opened", 2);
                        break;
                    }
                    case 2: {
                        putDefaultPreference(context, "first_startup_time",
                                System.currentTimeMillis());
                        putDefaultPreference(context, "feedback_opened",
                                getDefaultPreference(context, "feedback_opened", 0) + 1);
                        break;
                    }
                    default:
                        break;
                }
            }
        });
        builder.show();
    }

    /**
     * Opens a mail composer through a mailto URI. Debug info from TaskManager is included only
     * when debug is true and the user setting also allows it. The device block with model,
     * release, SDK, build display, app version and SIM operator is always appended.
     */
    public static void sendEmail2Developer(Context context, CachedList ignoreList, CachedList whiteList, final boolean debug) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:support@taskapp.example"));
        int appNameId = isProVersion ? R.string.app_name_pro : R.string.app_name;
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(appNameId) + " " + context.getString(R.string.feedback));
        String emailContent = "";
        
        if (debug) {
            if (SettingActivity.enableSendDebugInfo(context)) {
                String debugInfo = TaskManager.getInstance(context, ignoreList, whiteList).getDebugInfo();
                emailContent += "\n\n---------debug info--------\n" + debugInfo;
                }
        }
        
        emailContent += "\n\n----"
                + "\nPhone model: " + android.os.Build.MODEL
                + "\nSys Version: " + android.os.Build.VERSION.RELEASE
                + "\nSDK Version: " + android.os.Build.VERSION.SDK
                + "\nDisplay: " + android.os.Build.DISPLAY
                + "\nApp Version: " + getCurrentVersionName(context)
                + "\nOperator: " + getOperator(context)
                + "\n----";
        intent.putExtra(Intent.EXTRA_TEXT, emailContent);
        // If no app handles mailto, the exception is swallowed and nothing opens.
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Utils.log("send action");
        }
    }
    
    /**
     * Returns the SIM operator name, or an empty string when the telephony service is unavailable.
     */
    public static String getOperator(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);  
        if (null != tm) {  
            return tm.getSimOperatorName();
        }  
        return "";
    }
    
    /**
     * Opens the store page of the package named by this app's package plus the suffix pro, tagged
     * upgrade.
     */
    public static void upgrade(Context context) {
        gotoMarket(context, context.getPackageName()+"pro", "upgrade");
    }
    
    /**
     * A BitmapDrawable returns the bitmap it already holds, so the result is shared with that
     * drawable. Other drawables are drawn into a new ARGB_8888 bitmap at their intrinsic size,
     * which must be positive; a drawable that reports -1 makes createBitmap throw
     * IllegalArgumentException.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap;
        if(drawable instanceof BitmapDrawable){
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // This changes the bounds of the passed drawable as a side effect.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        return bitmap;
    }

    public static Bitmap resizeDrawableBitmap(Drawable drawable, int w, int h) {
        // load the original Bitmap
        Bitmap bitmapOrg = drawableToBitmap(drawable);

        // Scales to exactly w by h, ignoring aspect ratio; filter false means nearest-neighbour
        // sampling.
        return Bitmap.createScaledBitmap(bitmapOrg, w, h, false);
    }

    public static Drawable resizeDrawable(Drawable drawable, int w, int h) {
        Bitmap bitmap = resizeDrawableBitmap(drawable, w, h);

        // return the resized Drawable
        return new BitmapDrawable(bitmap);
    }
    
    /**
     * These typed pairs all use the default shared preferences file and write with commit, which
     * saves synchronously; the boolean it returns is ignored. A key must be read with the same
     * type it was written with.
     */
    public static void putDefaultPreference(Context context, String key, boolean value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putBoolean(key, value).commit();
    }
    
    public static boolean getDefaultPreference(Context context, String key, boolean defValue) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean(key, defValue);
    }
    
    public static void putDefaultPreference(Context context, String key, long value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putLong(key, value).commit();
    }
    
    public static long getDefaultPreference(Context context, String key, long defValue) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getLong(key, defValue);
    }
    
    public static void putDefaultPreference(Context context, String key, String value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putString(key, value).commit();
    }
    
    public static String getDefaultPreference(Context context, String key, String defValue) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString(key, defValue);
    }
    
    public static void putDefaultPreference(Context context, String key, int value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putInt(key, value).commit();
    }
    
    public static int getDefaultPreference(Context context, String key, int defValue) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getInt(key, defValue);
    }
    
    /**
     * Rounds to the nearest pixel by adding 0.5 before truncation: 11 dp at density 1.5 is 16.5,
     * plus 0.5 gives 17.0, so the result is 17.
     */
    public static int dip2px(Context context, float dipValue) { 
        final float scale = context.getResources().getDisplayMetrics().density; 
        return (int) (dipValue * scale + 0.5f); 
    } 
    
    public static void downloadHiapkMarket(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://sc.hiapk.com/Download.aspx?aid=77&sc=1"));
        context.startActivity(intent);
    }
    
    /**
     * Picks the largest unit the size reaches, with 1024-based steps and one decimal: 1,572,864
     * bytes gives 1.5MB, 512 bytes gives 0.5KB, and 1073741824 bytes gives 1.0GB.
     */
    public static String formatSize(long size) {
        String ret = "";
        long g = 1073741824;
        long m = 1048576;
        long k = 1024;
        if (size >= g) {
            ret += formatDecimal((double)size / g, 1) + "GB";
        } else if (size >= m) {
            ret += formatDecimal((double)size / m, 1) + "MB";
        } else if (size < m) {
            ret += formatDecimal((double)size / k, 1) + "KB";
        }
        return ret;
    }
    
    /**
     * new BigDecimal(double) keeps the exact binary value, then HALF_DOWN rounds exact ties toward
     * zero: 2.25 is exact in binary, so at scale 1 it gives 2.2.
     */
    public static String formatDecimal(double d, int scale) {
        BigDecimal bd = new BigDecimal(d);
        bd = bd.setScale(scale, BigDecimal.ROUND_HALF_DOWN);
        return bd.toString();
    }
    
    /**
     * Uses the device's default time zone, so the same millisecond value can print as different
     * days on different devices.
     */
    public static String formatDate(long time) {
        Date d = new Date(time);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(d);
    }
    
    /**
     * Help dialog. The tutorial button opens a video link in whatever app handles it, and the OK
     * button only dismisses.
     */
    public static void showHelp(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(R.string.menu_help)
                .setMessage(R.string.help_content);
        builder.setPositiveButton(context.getString(R.string.tutorial),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://www.youtube.com/watch?v=aF7DbSaelF0")));
                    }
                });

        builder.setNegativeButton(context.getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        builder.show();
    }
    
    /**
     * Builds the update prompt from msg.obj, which must be a JSONObject or null; any other type
     * throws ClassCastException at the cast. An update_info string, if present, is appended under
     * a what's-new heading, and otherwise only the base message shows.
     */
    public static void bringUserToUpdate(final Context context, Message msg) {
        String updateInfo = "";
        if (msg.obj != null) {
            JSONObject jsonObject = (JSONObject) msg.obj;
            if (jsonObject.has("update_info")) {
                try {
                    updateInfo = jsonObject
                            .getString("update_info");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        String updateMsg = context.getString(R.string.notice_update_msg);
        if (!updateInfo.equals("")) {
            updateMsg += "\n\n" + context.getString(R.string.what_is_new)
                    + "\n\n" + updateInfo;
        }

        // Any exception while building or showing the dialog is swallowed, so the prompt simply
        // does not appear.
        try {
            new AlertDialog.Builder(context)
                    .setMessage(updateMsg)
                    .setPositiveButton(
                            context.getString(R.string.menu_update),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    Utils.gotoMarket(context, context.getPackageName(), "update");
                                }
                            })
                    .setNegativeButton(context.getString(R.string.update_later),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                }
                            }).show();
        } catch (Exception e) {

        }

    }
    
    /**
     * Tells the user that no update is available. As in bringUserToUpdate, errors while showing
     * the dialog are swallowed.
     */
    public static void noticeNoUpdate(Context context) {
        try {
            new AlertDialog.Builder(context).setMessage(R.string.no_update_txt)
                    .setPositiveButton(context.getString(R.string.ok),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                }
                            }).show();
        } catch (Exception e) {

        }

    }
    
    /**
     * Starts FeatureListActivity from the imported ads SDK package.
     */
    public static void showFeaturedApps(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, FeatureListActivity.class);
        context.startActivity(intent);
    }
    
    /**
     * Exact, case-sensitive comparison of the stored promotion code with a fixed string.
     */
    public static boolean isPromotionCodeValidated(Context context) {
        return SettingActivity.getPromotionCode(context).equals("appoftheday");
    }
    
    /**
     * Applies the language chosen in settings to this activity's base resources and to the JVM
     * default locale; auto leaves the system locale alone. A value like pt_BR becomes language pt
     * with country BR, and any parts after the second are ignored. A plain code like de sets the
     * language only.
     */
    public static void setLocale(Activity activity){
        String selectedLanguage = SettingActivity.getLanguage(activity);
        if (TextUtils.equals(selectedLanguage, "auto")) {
            return;
        }

        Locale locale;
        if (selectedLanguage.contains("_")) {
            String[] tokens = selectedLanguage.split("_");
            locale = new Locale(tokens[0], tokens[1]);
        } else {
           locale = new Locale(selectedLanguage);
        }

        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        activity.getBaseContext().getResources().updateConfiguration(config,
                activity.getBaseContext().getResources().getDisplayMetrics());
    }

    /**
     * Check-and-set: returns the previous flag and marks it true, so the first call returns false
     * and every later call returns true.
     */
    public static final String PREF_KEY_VIRUS_SCAN_NOTIFIED = "virus_scan_notified";
    public static boolean isVirusScanNotified(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        
        boolean result = pref.getBoolean(PREF_KEY_VIRUS_SCAN_NOTIFIED, false);
        if (!result) {
            pref.edit().putBoolean(PREF_KEY_VIRUS_SCAN_NOTIFIED, true).commit();
        }
        
        return result;
    }

    public static final String KEY_AD_TYPE = "ad_type";
    public static final String KEY_AD_KEYWORDS = "adkeywords";
    public static final String KEY_AD2_KEYWORDS = "ad2keywords";


}
