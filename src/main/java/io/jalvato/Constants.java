package io.jalvato;

public class Constants {
    /**
     * Read at each call, so the setting can point the SDK at another server.
     */
    public static String getHost() {
        return System.getProperty("jalvato.host", "https://api.jalvato.io");
    }
}
