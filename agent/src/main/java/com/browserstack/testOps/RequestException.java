/*
 * Exception tagged with a kind string. Wrapped failures default to "REQUEST", and unsuccessful
 * HTTP statuses use "NON_200" and carry the Response. The two constructors that take a Throwable
 * leave response null.
 */
package com.browserstack.testOps;

import okhttp3.Response;

public class RequestException extends Exception {
    private final String kind;

    private Response response;

    public RequestException(String errorMessage, Throwable err, String kind) {
        super(errorMessage, err);
        this.kind = kind;
    }

    public RequestException(String errorMessage, Throwable err) {
        super(errorMessage, err);
        this.kind = "REQUEST";
    }

    public RequestException(String errorMessage, String kind, Response response) {
        super(errorMessage);
        this.kind = kind;
        this.response = response;
    }

    public static RequestException non200(Response response) {
        return new RequestException("Non 200 response", "NON_200", response);
    }

    public boolean isNon200() {
        // Compares exactly with "NON_200", the kind set by non200.
        return kind.equals("NON_200");
    }

    public Response getResponse() {
        return response;
    }

}
