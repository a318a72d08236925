/*
 * Collects device, app and network facts and turns them into a Param payload. fetch runs on a
 * worker thread. It fills the public fields and an id provider from the given context, keeps the
 * application context for later lookups, and posts the FETCHED state to the main thread once the
 * fields are set. serialize combines those stored fields with values read at call time
 * (orientation, IP address, network state), so it depends on fetch having run first. getInstance
 * hands out one shared, lazily created object.
 */
package io.jalvato.deviceinfo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import io.jalvato.internal.Param;
import io.jalvato.internal.StateOwner;
import io.jalvato.internal.log.Logger;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DeviceInfo extends StateOwner<DeviceInfo.State> {
    public static final String ATTRIBUTION_ID_COLUMN_NAME = "aid";
    /**
     * Content provider queried for the attribution ID; fetchFacebookAttributionId reads the aid
     * column from its first row.
     */
    private static final Uri ATTRIBUTION_ID_CONTENT_URI =
            Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider");
    private static DeviceInfo instance;
    private Context context;
    private UuidProvider uuidProvider;

    /**
     * Stays null until a provider row is found; it becomes empty when the row exists but its aid
     * value is null.
     */
    @Nullable
    String facebookAttributionId;

    public int screenWidth;
    public int screenHeight;
    /**
     * Dots per inch, copied from DisplayMetrics.densityDpi.
     */
    public int screenDensity;
    /**
     * Set to tablet, mobile or wearable from the diagonal estimate in getDevideType.
     */
    public String deviceType;
    public boolean systemAutoTime;
    public String locale;
    public String timezone;
    public String appVersion;
    public String appVersionCode;
    public String packageName;

    public enum State {
        NONE,
        FETCHED,;
    }

    public DeviceInfo() {
        setState(State.NONE);
    }

    /**
     * Creates the shared instance on the first call and returns that same object afterwards.
     */
    public static DeviceInfo getInstance() {
        if (instance != null) {
            return instance;
        }

        instance = new DeviceInfo();
        return instance;
    }

    @WorkerThread
    public void fetch(Context context) {
        // Only the application context is kept for later calls such as getNetworkInfo, while the
        // fetch steps below still use the context passed in.
        this.context = context.getApplicationContext();
        Looper mainLooper = Looper.getMainLooper();
        fetchFacebookAttributionId(context);
        fetchAutoTimeConfig(context);
        fetchScreenSize(context);

        // A new provider is built on each fetch and replaces the old one; until this line runs,
        // getUUID and getGAID return null and getLimitedAdTracking returns false.
        uuidProvider = new UuidProvider(context);
        uuidProvider.update(context);

        // Language and country are joined by a hyphen, so "ko" and "KR" give "ko-KR"; an empty
        // country gives "ko-".
        locale = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
        timezone = TimeZone.getDefault().getID();

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = packageInfo.versionName;
            appVersionCode = String.valueOf(packageInfo.versionCode);
            packageName = packageInfo.packageName;
        } catch (Exception ex) {
            // If the package lookup fails, the version fields hold a placeholder and the package
            // name still comes from the context.
            appVersion = "(N/A)";
            appVersionCode = "(N/A)";
            packageName = context.getPackageName();
        }

        try {
            // The state change is posted to the main looper, so it happens on the main thread,
            // after every field above has been assigned.
            new Handler(mainLooper).post(new Runnable() {
                @Override
                public void run() {
                    setState(State.FETCHED);
                }
            });
        } catch (Exception ex) {
            Logger.d(ex.getMessage());
        }
    }

    void fetchFacebookAttributionId(Context context) {
        // Any failure, including an exception from the query, is logged at debug level and leaves
        // the attribution ID as it was.
        try {
            String[] projection = { ATTRIBUTION_ID_COLUMN_NAME };
            Cursor cursor = context.getContentResolver().query(
                    ATTRIBUTION_ID_CONTENT_URI,
                    projection, null, null, null);

            // A null cursor or an empty result leaves the attribution ID unchanged, which is null
            // unless an earlier fetch set it.
            if (cursor == null || !cursor.moveToFirst()) {
                // fb app not found
                if (cursor != null) cursor.close();
                return;
            }

            this.facebookAttributionId =
                    cursor.getString(cursor.getColumnIndex(ATTRIBUTION_ID_COLUMN_NAME));
            if (this.facebookAttributionId == null) {
                this.facebookAttributionId = "";
            }
            cursor.close();
        } catch (Throwable ignore) {
            Logger.d("Unable to retrieve Facebook Attribution ID.");
        }
    }

    void fetchScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        screenDensity = metrics.densityDpi;

        // On API 17 and up, getRealSize reports the full physical display, including areas taken
        // by system bars, unlike metrics.widthPixels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Point size = new Point();
            display.getRealSize(size);
            screenWidth = size.x;
            screenHeight = size.y;
            deviceType = getDevideType(metrics, screenWidth, screenHeight);

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                // On API 14 to 16 the raw size is read through reflection; on any failure the code
                // falls through to the metrics size below.
                screenWidth = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                screenHeight = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
                deviceType = getDevideType(metrics, screenWidth, screenHeight);
                return;
            } catch (Exception ignored) {
            }

            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;
            deviceType = getDevideType(metrics, screenWidth, screenHeight);

        } else {
            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;
            deviceType = getDevideType(metrics, screenWidth, screenHeight);
        }
    }

    private void fetchAutoTimeConfig(Context context) {
        try {
            // AUTO_TIME is 1 when the device takes its time from the network; a missing setting
            // counts as off.
            systemAutoTime = Settings.System.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME) == 1;

        } catch (Settings.SettingNotFoundException ignored) {
            systemAutoTime = false;
        }
    }

    public Param serialize() {
        // Orientation, IP and network values are read now rather than at fetch time, so they
        // reflect the device state when serialize is called.
        Param result = new Param()
                .put("deviceModel", Build.MODEL)
                .put("manufacturer", Build.MANUFACTURER)
                .put("osName", "Android")
                .put("osVersion", Build.VERSION.RELEASE)
                .put("locale", locale)
                .put("timezone", timezone)
                .put("orientation", getOrientation())
                .put("deviceIP", getIPAddress())
                .put("deviceUUID", getUUID())
                .put("gaid", getGAID())
                .put("limitAdTracking", getLimitedAdTracking())
                .put("facebookAttributionID", facebookAttributionId)
                .put("systemAutoTime", systemAutoTime);

        // Screen values are nested under "screen" and network flags under "network" instead of
        // sitting at the top level.
        Param screen = new Param()
                .put("width", screenWidth)
                .put("height", screenHeight)
                .put("density", screenDensity);
        result.put("screen", screen);

        result.put("network", getNetworkInfo());
        result.maybePut("deviceType", deviceType);

        return result;
    }

    public String getUUID() {
        if (uuidProvider == null) return null;
        return uuidProvider.uuid;
    }

    public String getGAID() {
        if (uuidProvider == null) return null;
        return uuidProvider.adIdInfo != null ? uuidProvider.adIdInfo.id : null;
    }

    public boolean getLimitedAdTracking() {
        if (uuidProvider == null) return false;
        return uuidProvider.adIdInfo != null && uuidProvider.adIdInfo.isLAT;
    }

    private String getOrientation() {
        // Uses the current resource metrics, so a square screen (equal width and height) counts as
        // portrait.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        if (metrics.widthPixels > metrics.heightPixels) {
            return "landscape";
        } else {
            return "portrait";
        }
    }

    public String getIPAddress() {
        try {
            List<NetworkInterface> interfaces;

            interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());

            for (NetworkInterface inf : interfaces) {
                for (InetAddress addr : Collections.list(inf.getInetAddresses())) {
                    if (!addr.isLoopbackAddress()) {
                        String ip = addr.getHostAddress();
                        // Textual IPv6 addresses always contain a colon, so the first non-loopback
                        // address without one, in interface enumeration order, is returned as the
                        // IPv4 address.
                        boolean isIPv4 = ip.indexOf(':') < 0;
                        if (isIPv4) {
                            return ip;
                        }
                    }
                }
            }
        }
        catch (Exception ex) { } // ignore exceptions

        // Returns an empty string when no such address exists or the lookup throws.
        return "";
    }

    @SuppressLint("MissingPermission")
    public Param getNetworkInfo() {
        ConnectivityManager connectivityManager;
        try {
            connectivityManager =
                    (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        } catch (Exception ex) {
            return new Param();
        }

        boolean isWifi = false;
        boolean isBluetooth = false;
        boolean isCellular = false;
        String carrierName = null;

        try {
            // Only the active network counts: Wi-Fi and Bluetooth set their own flags, and every
            // other type is reported as cellular. With no active network all three flags stay
            // false.
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (info != null) {
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    isWifi = true;

                } else if (info.getType() == ConnectivityManager.TYPE_BLUETOOTH) {
                    isBluetooth = true;

                } else {
                    isCellular = true;
                }
            }

            // Without an active Bluetooth network, the flag falls back to whether the adapter is
            // switched on, but only when the Bluetooth permission is held.
            if (!isBluetooth && hasPermission(Manifest.permission.BLUETOOTH)) {
                isBluetooth = BluetoothAdapter.getDefaultAdapter().isEnabled();
            }

            // The carrier name stays null unless the phone-state permission is granted.
            if (hasPermission(Manifest.permission.READ_PHONE_STATE)) {
                TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                carrierName = manager.getNetworkOperatorName();
            }
        } catch (Exception ex) {
            // A failure keeps whatever flags were already set, and the method still returns a
            // Param with all four keys.
            Logger.e("Failed to fetch network info", ex);
        }

        return new Param()
                .put("wifi", isWifi)
                .put("bluetooth", isBluetooth)
                .put("cellular", isCellular)
                .put("carrier", carrierName);
    }

    private boolean hasPermission(String permission) {
        // Either check is enough to count as granted: the runtime check on API 23 and up, or the
        // package manager's record for this package.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)
                || context.getPackageManager().checkPermission(permission,
                context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    private String getDevideType(DisplayMetrics displayMetrics, int widthPixels, int heightPixels){
        // Diagonal size in inches from the pixel size and per-axis dpi. Example: 1080 x 1920 at
        // 420 dpi gives 2.571 and 4.571 inches, and sqrt(6.61 + 20.90) ≈ 5.25, so the result is
        // "mobile".
        double x = Math.pow((double) widthPixels/displayMetrics.xdpi,2);
        double y = Math.pow((double) heightPixels/displayMetrics.ydpi,2);
        double screenInches = Math.sqrt(x+y);
        // Above 7 inches is a tablet, above 2 up to 7 is mobile, and 2 or less is wearable;
        // exactly 7.0 counts as mobile.
        if (screenInches > 7.0){
            return "tablet";
        }else if(screenInches > 2.0){
            return "mobile";
        }else{
            return "wearable";
        }
    }
}
