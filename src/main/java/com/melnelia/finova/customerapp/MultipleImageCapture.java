/*
 * Shared holder that collects several captured images as Base64 strings with their extensions in
 * two parallel lists. Native code appends and clears under the instance lock, and page JavaScript
 * reads each list as one JSON array string.
 */
package com.melnelia.finova.customerapp;

import android.webkit.JavascriptInterface;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

public class MultipleImageCapture {

    private List<String> base64Data = new ArrayList<>();
    private List<String> extensions = new ArrayList<>();
    private static MultipleImageCapture instance = null;

    public static synchronized MultipleImageCapture getInstance() {
        if (null == instance) {
            instance = new MultipleImageCapture();
        }
        return instance;
    }

    /**
     * Entry i here belongs with entry i of getExtensions, because setImageData appends to both
     * lists together.
     */
    @JavascriptInterface
    public String getImageData() {
        // Return all base64Data records, as a JSON array: a List cannot cross to JavaScript
        return new JSONArray(base64Data).toString();
    }

    @JavascriptInterface
    public String getExtensions() {
        // Return all extensions, as a JSON array
        return new JSONArray(extensions).toString();
    }

    /**
     * Empties the lists but keeps the same list objects, so the getters then return "[]".
     */
    public synchronized void clearData() {
        // Clear both base64Data and extensions
        if (base64Data != null) {
            base64Data.clear();
        }
        if (extensions != null) {
            extensions.clear();
        }
    }

    /**
     * Appends one pair to the end of both lists, so their order and lengths stay in step;
     * duplicates are kept. The null checks recreate lists that are missing.
     */
    public synchronized void setImageData(String base64Data, String extension) {
        if (this.base64Data == null) {
            this.base64Data = new ArrayList<>();
        }
        if (this.extensions == null) {
            this.extensions = new ArrayList<>();
        }
        this.base64Data.add(base64Data);
        this.extensions.add(extension);
    }
}
