/*
 * Reads an image file, scales it to fit a maximum box while keeping its aspect ratio, compresses
 * it as JPEG and returns the bytes as Base64 text. It returns null when the file cannot be read or
 * decoded.
 */
package com.melnelia.finova.customerapp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {

    public static String uriToBase64(Uri imageUri, int maxWidth, int maxHeight, int quality) {
        try {
            // Load the image from the URI (handled as a local file URI)
            InputStream inputStream = new FileInputStream(new File(imageUri.getPath()));
            Bitmap originalBitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            if (originalBitmap == null) {
                return null;
            }

            // Resize the bitmap if necessary
            int originalWidth = originalBitmap.getWidth();
            int originalHeight = originalBitmap.getHeight();
            // The smaller ratio wins, so both sides fit: 4000x3000 into 1280x1280 gives 0.32 and
            // 0.427, which yields 1280x960. Images smaller than the box get a factor above 1 and
            // are enlarged.
            float scalingFactor = Math.min((float) maxWidth / originalWidth, (float) maxHeight / originalHeight);

            int newWidth = Math.round(originalWidth * scalingFactor);
            int newHeight = Math.round(originalHeight * scalingFactor);
            Bitmap resizedBitmap = Bitmap.createScaledBitmap(originalBitmap, newWidth, newHeight, true);

            // Convert the resized bitmap to Base64
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            resizedBitmap.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream);
            // Base64.DEFAULT inserts line breaks into the output, and they appear in the returned
            // string.
            String base64String = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);

            // Log the length of the Base64 string in characters
            int base64Size = base64String.length();
            Log.i("base64Size", "Size of Base64 string: " + base64Size + " characters");


            return base64String;

        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached after an IOException, such as a missing file.
        return null;
    }
}
