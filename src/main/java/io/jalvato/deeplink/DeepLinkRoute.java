package io.jalvato.deeplink;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an activity to be opened for deep links whose path matches one of the patterns, e.g.
 * "/products/{{id}}".
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DeepLinkRoute {
    String[] value();
}
