package io.jalvato.deeplink;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.annotation.Nullable;

import io.jalvato.DeepLinkActivity;
import io.jalvato.internal.log.Logger;
import io.jalvato.statistics.events.DeepLinkLaunchEvent;

/**
 * Holds the optional deep link router plus static helpers for reading and classifying incoming
 * VIEW intents.
 */
public class DeepLink extends Link {
    /**
     * Stays null unless init finds DeepLinkActivity declared in this app, and getRouter returns it
     * as is, so callers must handle null.
     */
    @Nullable
    static Router router;

    public static void init(Context context) {
        if (hasRouterActivityRegistered(context)) {
            Logger.i("Using Jalvato DeepLink Router.");
            router = new Router();
            AnnotationScanner.scanAndRegister(context, router);
        }
    }

    /**
     * Any failure, including a null activities array when the app declares none, is caught and
     * reported as not registered.
     */
    private static boolean hasRouterActivityRegistered(Context context) {
        String deepLinkRouterActivityName = DeepLinkActivity.class.getName();
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_ACTIVITIES);
            for (ActivityInfo activity : packageInfo.activities) {
                if (activity.name.equals(deepLinkRouterActivityName)) {
                    return true;
                }
            }
        } catch (Throwable ignore) {
        }
        return false;
    }

    public static Router getRouter() {
        return router;
    }

    /**
     * 딥링킹 URL로 부터 Intent 를 생성합니다.
     *
     * @see Router
     *
     * @param url 딥링킹 수신시 사용하고자 하는 URL
     */
    public static Intent createIntent(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setData(Uri.parse(url));
        return intent;
    }

    /**
     * True only for a VIEW intent that carries data, which lets fromActivity call getData()
     * without a null check.
     */
    public static boolean hadOpened(Activity activity) {
        return activity.getIntent() != null
                && Intent.ACTION_VIEW.equals(activity.getIntent().getAction())
                && activity.getIntent().getDataString() != null;
    }

    /**
     * Plain substring test over the whole URL, so a marker in the path or fragment also counts.
     * url must not be null.
     */
    public static boolean isFromJalvato(String url) {
        return (url.contains("jalvato_referrer=")
                || url.contains("jalvato=")
                || url.contains("udl="));
    }

    /**
     * Null-safe form for intents: anything but a VIEW intent with data returns false before the
     * URL is scanned.
     */
    public static boolean isFromJalvato(Intent intent) {
        return intent != null
                && Intent.ACTION_VIEW.equals(intent.getAction())
                && intent.getDataString() != null
                && isFromJalvato(intent.getDataString());
    }

    /**
     * Sets a process-wide static flag that nothing here resets.
     */
    public static void trackJalvatoLinkOnly() {
        DeepLinkLaunchEvent.trackJalvatoLinkOnly = true;
    }

    /**
     * Returns null when the activity was not opened by a VIEW intent with data.
     */
    public static DeepLink fromActivity(Activity activity) {
        if (!hadOpened(activity)) {
            return null;
        }
        return new DeepLink(activity.getIntent().getData().toString());
    }

    public interface Filter {
        /**
         * 이 메서드는 딥링크가 접근 될 때마다 호출됩니다.
         * true 를 반환하는 순간 필터링을 통과하지 못한 것으로 처리되어, 등록된 핸들러와 딥링크 라우트가 호출되지 않으며,
         * false 를 반환하면 필터링을 통과한 것이 되어 등록된 딥링크 라우팅이 일어납니다.
         *
         * @param context onCreate 에서 이 메서드를 호출할 경우 Activity 입니다.
         * @param deepLink 열린 딥링크입니다.
         * @return true 이면 필터에 걸러짐, false 이면 다음 필터 또는 핸들러로 정상 전달됨.
         */
        boolean filter(Context context, DeepLink deepLink);
    }

    public interface Handler {
        /**
         * 이 메서드는 필터를 통과한 딥링크가 열렸을 때 호출됩니다.
         *
         * @param context onCreate 에서 이 메서드를 호출할 경우 Activity 입니다.
         * @param deepLink 열린 딥링크입니다.
         */
        void onLink(Context context, DeepLink deepLink);
    }

    public DeepLink(String url) {
        super(url);
    }
}
