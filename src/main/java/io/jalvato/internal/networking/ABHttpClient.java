/*
 * Performs one blocking HTTP exchange for an ABRequest and wraps the status and body in an
 * ABResponse. Every request asks for JSON and carries the static token set by JalvaTo.init.
 * Methods other than GET send the request body as UTF-8 JSON. The connection is disconnected
 * whether the call returns or throws.
 */
package io.jalvato.internal.networking;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends an ABRequest over HttpURLConnection. Connection failures are thrown to the caller.
 */
public class ABHttpClient {
    /**
     * In milliseconds (15 seconds), used for both the connect and the read timeout.
     */
    private static final int TIMEOUT = 15000;

    /**
     * The app token, sent with every request.
     */
    public static String token;

    public ABResponse call(ABRequest request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod(request.method);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Authorization", "AB-TOKEN " + token);

            // Any method other than GET writes a body, so request.body must be non-null for those
            // methods.
            if (!"GET".equals(request.method)) {
                byte[] body = request.body.toString().getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }

            int status = connection.getResponseCode();
            // getInputStream throws for status 400 and above, so those statuses read the error
            // stream. The response is returned and not thrown, and a missing stream gives a null
            // body.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new ABResponse(status, in == null ? null : read(in));
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at the end of the stream, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
