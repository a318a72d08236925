/*
 * Holds deep-link routes and dispatches an opened link through them. Routes are added in order as
 * Layer entries. callHandlers runs every registered filter, then every plain handler, then the
 * action of the first Layer whose path pattern matches, falling back to the default action when
 * none does. An action is either an Activity class, which is started with the link's data and
 * extras, or a DeepLink.Handler, which is called directly. DeepLink.init creates an instance only
 * when DeepLinkActivity is declared in the app's manifest.
 */
package io.jalvato.deeplink;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import io.jalvato.internal.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class Router {
    /**
     * Routes are kept in the order they were added, and findMatches returns the first match, so an
     * earlier, broader pattern hides later ones.
     */
    List<Layer> layerStack = new ArrayList<>();
    Object defaultHandler;

    List<DeepLink.Filter> filters = new ArrayList<>();
    List<DeepLink.Handler> handlers = new ArrayList<>();

    Router() {
    }

    /**
     * callHandlers acts only on an Activity class or a DeepLink.Handler; any other object can
     * match a route but then does nothing.
     */
    public void addRoute(String pathPattern, Object action) {
        layerStack.add(new Layer(pathPattern, action));
    }

    public void filter(DeepLink.Filter filter) {
        filters.add(filter);
    }

    public void addHandler(DeepLink.Handler handler) {
        handlers.add(handler);
    }

    public void setDefaultHandler(Object action) {
        this.defaultHandler = action;
    }

    Object findMatches(DeepLink deepLink) {
        for (Layer layer : layerStack) {
            Object handler = layer.match(deepLink);
            if (handler != null) {
                return handler;
            }
        }

        return null;
    }

    /**
     * @return Matched or no
     */
    public boolean callHandlers(DeepLink deepLink, Context context) {
        // One filter returning true stops the dispatch before any handler runs, and the call
        // returns false, the same result as an unmatched link.
        for (DeepLink.Filter filter : filters) {
            if (filter.filter(context, deepLink)) {
                return false;
            }
        }

        // Plain handlers see every link that passed the filters, whether or not a route matches,
        // and run before the route's action.
        for (DeepLink.Handler handler : handlers) {
            handler.onLink(context, deepLink);
        }

        boolean matched = true;
        Object handler = findMatches(deepLink);
        if (handler == null) {
            Logger.i("No match route found with URL : " + deepLink.getUri());
            matched = false;
            // When a default is set, the default action still runs, but the method returns false
            // because matched was already cleared.
            if (defaultHandler != null) {
                handler = defaultHandler;
            }
        }

        if (handler instanceof Class<?>) {
            Intent intent = new Intent(context, (Class<?>) handler);
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.putExtras(deepLink.toBundle());
            intent.putExtra("jalvato", true);
            intent.setData(deepLink.getUri());
            // Starting an activity from a non-Activity context needs a new task; from an Activity
            // the new screen joins that activity's task.
            if (!(context instanceof Activity)) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } else if (handler instanceof DeepLink.Handler) {
            ((DeepLink.Handler) handler).onLink(context, deepLink);
        }

        return matched;
    }

    static class Layer {
        public List<String> pathSegments;
        public Object handler;

        /**
         * Normalizes the pattern, so "Users/{{id}}/" becomes "/users/{{id}}" with the segments
         * users and {{id}}; lowercasing also lowercases placeholder names.
         */
        public Layer(String pathPattern, Object handler) {
            if (pathPattern.endsWith("/")) {
                pathPattern = pathPattern.substring(0, pathPattern.length() - 1);
            }

            if (!pathPattern.startsWith("/")) {
                pathPattern = "/" + pathPattern;
            }

            this.pathSegments = Uri.parse(pathPattern.toLowerCase()).getPathSegments();
            this.handler = handler;
        }

        public Object match(DeepLink deepLink) {
            List<String> otherPathSegments = deepLink.getUri().getPathSegments();
            // A "*" segment matches the rest of the path, so the link may be longer there.
            if (otherPathSegments.size() != pathSegments.size()
                    && !(otherPathSegments.size() > pathSegments.size() && pathSegments.contains("*"))) {
                return null;
            }

            Bundle localParameters = new Bundle();
            int i = 0;
            for (String myPathSegment : pathSegments) {
                // The index stays in range because the size check left the link with at least as
                // many segments as the pattern. Link segments are lowercased, so "/users/ABC"
                // against "/users/{{id}}" stores id as "abc".
                String otherPathSegment = otherPathSegments.get(i++).toLowerCase();
                if (myPathSegment.startsWith("{{") && myPathSegment.endsWith("}}")) {
                    localParameters.putString(
                            myPathSegment.substring(2, myPathSegment.length() - 2),
                            otherPathSegment
                    );
                } else if (myPathSegment.equals("*")) {
                    break;
                } else {
                    if (!myPathSegment.equals(otherPathSegment)) {
                        return null;
                    }
                }
            }

            // Captured values are merged only after every segment matched, so a failed route adds
            // no partial parameters.
            deepLink.toBundle().putAll(localParameters);
            return handler;
        }
    }
}
