package com.melnelia.finova.customerapp;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class VideoUtils {
    /**
     * Reads the whole stream into memory and returns it Base64-encoded. It returns null on an
     * IOException or when memory runs out.
     */
    public static String uriToCompressedBase64(Context context, Uri videoUri) {
        // Get the ContentResolver
        ContentResolver resolver = context.getContentResolver();

        // Open an input stream for the video; it is closed however the reading ends
        try (InputStream inputStream = resolver.openInputStream(videoUri)) {
            // Create a ByteArrayOutputStream to store the video data
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

            // Byte buffer to read data from the input stream
            byte[] buffer = new byte[1024];
            int bytesRead;

            // Read data from input stream and write to the ByteArrayOutputStream
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                // Copies only the bytesRead count, because the final read can fill just part of
                // the 1024-byte buffer.
                byteArrayOutputStream.write(buffer, 0, bytesRead);
            }

            // Convert the ByteArrayOutputStream to a byte array
            byte[] compressedData = byteArrayOutputStream.toByteArray();

            // Encode the byte array as Base64
            String base64Data = Base64.encodeToString(compressedData, Base64.DEFAULT);

            // Base64 output is about 4/3 of the input size. For example, 3 MB of video becomes
            // roughly 4 MB of text. DEFAULT also inserts line breaks.
            return base64Data;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            // Large videos can exhaust the heap while buffering or encoding. In that case the user
            // sees a toast and the caller gets null.
            showToast(context, "Out of memory error occurred");
        }
        return null;
    }

    private static void showToast(Context context, String message) {
          Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
