// Stand-in for the Facebook SDK (a sign-in service, not rebuilt): called members only; it signs nobody in.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final FacebookException error;

    GraphResponse(FacebookException error) {
        this.error = error;
    }

    public FacebookException getError() {
        return error;
    }

    /**
     * Always null here; the SDK gives the parsed reply.
     */
    public JSONObject getJSONObject() {
        return null;
    }

    public String getRawResponse() {
        return null;
    }
}
