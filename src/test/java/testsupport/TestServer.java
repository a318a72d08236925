/*
 * Test-side client for a stub HTTP server that all tests in a JVM share. base() starts the server
 * on a free port the first time and stores its address in system properties, which the other calls
 * and the code under test read. requests, reset and fail talk to the server's control paths.
 * idleUntil polls a condition while advancing Robolectric's main looper, so timers posted there
 * fire while the test waits.
 */
package testsupport;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/** Starts the stub server once per JVM and points the four settings at it. */
public final class TestServer {
    private TestServer() {
    }

    /**
     * Synchronized, with the stub.base property as the marker, so concurrent first calls start one
     * server. Port 0 lets the OS pick a free port.
     */
    public static synchronized String base() {
        String base = System.getProperty("stub.base");
        if (base == null) {
            try {
                StubServer server = StubServer.start(0, new File("src/test/resources/stub"));
                base = "http://127.0.0.1:" + server.port();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("stub.base", base);
            System.setProperty("jalvato.host", base);
            System.setProperty("snaps.domain", base);
            System.setProperty("instagram.api", base + "/v1");
            System.setProperty("mapbox.api", base + "/v4");
        }
        return base;
    }

    public static List<JSONObject> requests() {
        try {
            JSONArray array = new JSONArray(call("GET", "/__requests"));
            List<JSONObject> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(array.getJSONObject(i));
            return list;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void reset() {
        call("POST", "/__reset");
    }

    public static void fail(String prefix, int status) {
        // The tests use this to make requests whose path starts with prefix answer with status
        // until the next reset. The prefix is placed in the query unencoded.
        call("POST", "/__fail?prefix=" + prefix + "&status=" + status);
    }

    /** Idles the main looper (and its clock) until cond holds; false on timeout. */
    public static boolean idleUntil(Callable<Boolean> cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            while (!cond.call()) {
                // The timeout is measured in wall-clock time, while each round moves the looper's
                // clock by 100 ms and sleeps 20 ms of real time so other threads can make
                // progress.
                if (System.currentTimeMillis() > end) return false;
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
            }
            return true;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String call(String method, String path) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(base() + path).openConnection();
            c.setRequestMethod(method);
            // getInputStream throws for an error status, so a failing control call fails the test
            // through the catch.
            InputStream in = c.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop; a zero read would end
            // it too.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
