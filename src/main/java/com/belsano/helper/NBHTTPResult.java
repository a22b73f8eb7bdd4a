package com.belsano.helper;

import org.json.JSONObject;

/**
 * Answer of an NBHTTP request, called on the main thread.
 */
public interface NBHTTPResult {
    /**
     * Called only for an answer whose code is exactly 0.
     */
    void onSuccess(JSONObject json);

    /**
     * Also called for network and parse errors, with {code:-1,msg}.
     */
    void onFailed(JSONObject json);
}
