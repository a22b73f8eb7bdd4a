package com.belsano.helper;

import java.util.Collections;
import java.util.Map;

/**
 * The one listener through which the SDK answers the game (codes in BELSANO) and its own steps.
 */
public interface NBResult {
    /**
     * This map is immutable and shared. A receiver must copy it before adding entries.
     */
    Map<String, String> DEFAULT_RESULT = Collections.emptyMap();

    void onResult(int code, Map<String, String> data);
}
