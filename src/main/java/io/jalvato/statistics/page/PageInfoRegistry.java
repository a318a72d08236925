package io.jalvato.statistics.page;

import android.app.Activity;

import io.jalvato.DeepLinkActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Knows the app's screens by class name and which one is in front.
 */
public class PageInfoRegistry {
    private final Map<String, PageInfo> pages = new HashMap<>();

    public PageInfo currentPageInfo = new PageInfo(null, null);

    public void register(Activity activity) {
        String name = activity.getClass().getName();
        if (!pages.containsKey(name)) {
            CharSequence title = activity.getTitle();
            pages.put(name, new PageInfo(name, title == null ? null : title.toString()));
        }
    }

    /**
     * DeepLinkActivity closes before it shows, so it is no page of the session.
     */
    public boolean isTrackable(Activity activity) {
        return !(activity instanceof DeepLinkActivity);
    }

    public void setCurrentPage(Activity activity) {
        register(activity);
        currentPageInfo = pages.get(activity.getClass().getName());
    }

    public static class PageInfo {
        public final String componentName;
        public final String title;

        PageInfo(String componentName, String title) {
            this.componentName = componentName;
            this.title = title;
        }
    }
}
