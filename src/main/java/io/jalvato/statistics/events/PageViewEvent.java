package io.jalvato.statistics.events;

import io.jalvato.JalvaTo;
import io.jalvato.internal.Param;
import io.jalvato.statistics.Tracker;
import io.jalvato.statistics.page.PageInfoRegistry;

/**
 * Sent when a trackable screen comes to the front; it names the current page.
 */
public class PageViewEvent extends Event {
    private static final int EVENT_CATEGORY = 9264;

    private final PageInfoRegistry.PageInfo pageInfo = JalvaTo.getPageInfoRegistry().currentPageInfo;

    @Override
    public Param getEventData(Tracker tracker) {
        return new Param()
                .put("page", pageInfo.componentName)
                .maybePut("title", pageInfo.title);
    }

    @Override
    public int getCategory() {
        return EVENT_CATEGORY;
    }
}
