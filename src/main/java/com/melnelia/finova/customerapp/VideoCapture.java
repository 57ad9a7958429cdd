/*
 * Holds one shared Base64 string in a lazily created singleton; native code stores it with
 * setVideoData and page script reads it through the JavaScript-exposed getter, null until set.
 */
package com.melnelia.finova.customerapp;

import android.webkit.JavascriptInterface;

public class VideoCapture {
    private static VideoCapture instance;
    private String videoBase64Data;

    public static synchronized VideoCapture getInstance() {
        if (instance == null) {
            instance = new VideoCapture();
        }
        return instance;
    }

    @JavascriptInterface
    public String getVideoData() {
        return videoBase64Data;
    }

    public void setVideoData(String base64Data) {
        this.videoBase64Data = base64Data;
    }
}
