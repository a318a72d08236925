package io.jalvato.deeplink;

import android.net.Uri;
import android.os.Bundle;

/**
 * A link URL. toBundle gives the same Bundle on every call, so parameters added to it stay.
 */
public class Link {
    private final String url;
    private final Uri uri;
    private Bundle bundle;

    public Link(String url) {
        this.url = url;
        this.uri = Uri.parse(url);
    }

    public Uri getUri() {
        return uri;
    }

    /**
     * Starts with the link's query parameters.
     */
    public Bundle toBundle() {
        if (bundle == null) {
            bundle = new Bundle();
            for (String name : uri.getQueryParameterNames()) {
                bundle.putString(name, uri.getQueryParameter(name));
            }
        }
        return bundle;
    }

    @Override
    public String toString() {
        return url;
    }
}
