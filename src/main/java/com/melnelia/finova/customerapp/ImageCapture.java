/*
 * Single shared holder for one captured image, as Base64 text plus an optional extension, filled
 * from native code and read by page JavaScript through the two @JavascriptInterface getters.
 */
package com.melnelia.finova.customerapp;

import android.webkit.JavascriptInterface;

public class ImageCapture {

    private String base64Data;

    private String extension;
    private String filePath;
    private String fileUri;

    private static ImageCapture instance = null;

    /**
     * Created lazily; the synchronized static method makes all callers get the same instance.
     */
    public static synchronized ImageCapture getInstance() {
        if (null == instance) {
            instance = new ImageCapture();
        }
        return instance;
    }

    @JavascriptInterface
    public String getImageData() {
        return base64Data;
    }

    /**
     * Clears the extension as well, so getExtension returns null after this overload.
     */
    public void setImageData(String base64Data) {
       // Reset base64Data and extension here
        this.base64Data = null;
        this.extension = null;

        this.base64Data = base64Data;
           
    }

    @JavascriptInterface
    public String getExtension() {
        return extension;
    }

    public void setImageData(String base64Data, String extension) {
       // Reset base64Data and extension here
        this.base64Data = null;
        this.extension = null;

        this.base64Data = base64Data;
        this.extension = extension;
    }

    /**
     * Leaves the holder empty, so both getters return null until the next set.
     */
    public void clearImageData() {
        base64Data = null;
        extension = null;
    }
}
