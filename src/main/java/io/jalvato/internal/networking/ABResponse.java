/*
 * Holds an HTTP status and body, plus two shared synthetic responses that ABRequest returns when a
 * send fails without a server reply.
 */
package io.jalvato.internal.networking;

/**
 * A wrapper class that represents a http response.
 */
public class ABResponse {
    /**
     * EventQueue compares against this instance by reference, so a new object with status 1000
     * would not match.
     */
    public static final ABResponse ERROR_NO_NETWORK = new ABResponse(1000);
    public static final ABResponse ERROR_SEND = new ABResponse(2000);

    public int status;

    public String body;

    public ABResponse( int status ) {
        this.status = status;
    }

    public ABResponse( int status, String body ) {
        this.status = status;
        this.body = body;
    }

    /**
     * Any status strictly above 400 fails, so both synthetic statuses, 1000 and 2000, count as
     * failures.
     */
    public boolean isFailed() {
        return status > 400;
    }

}
