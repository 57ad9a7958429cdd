/*
 * Exercises the picture, file and video paths of MainActivity: the page starts a picker or the
 * camera through the WebAppInterface bridge, and the test answers with a result, either through
 * Robolectric's shadow receiveResult or by calling onActivityResult directly. It then reads what
 * the page would get back from the bridge or from the ImageCapture and MultipleImageCapture
 * singletons. Picked files come from FakeMediaStore, which lets a test give each file a reported
 * size that differs from its real bytes. Those singletons outlive a single test, so setup drains
 * them before each one.
 */
package com.melnelia.finova.customerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Base64;

/** Files and pictures the page asks for, coming back through MainActivity's results. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

    private MainActivity main;
    private WebAppInterface bridge;
    /**
     * Registered under the authority "media", so the MediaStore URIs that put returns resolve back
     * to this provider through the app's content resolver.
     */
    private FakeMediaStore media;

    @Before
    public void openPortal() throws Exception {
        main = AppProcess.openPortal();
        bridge = AppProcess.bridge(main);
        media = Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        // The shadow MimeTypeMap needs these mappings so the app can turn "application/pdf" and
        // "image/png" into the "pdf" and "png" checked below.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        // Reading the image data clears the captured flag, as the first test shows, so one read
        // here drops anything a previous test left behind.
        bridge.getImageData();
        MultipleImageCapture.getInstance().clearData();
    }

    @Test
    public void pickedFileComesBackAsBase64UpToFiveMegabytes() throws Exception {
        // 20 bytes of text: the first pick reports this true length, and the second reuses the
        // same bytes with a larger reported size.
        byte[] pdf = "%PDF-1.4 salary slip".getBytes();
        bridge.openFileUpload();
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        // 101 is the request code the picker result has to come back under.
        assertEquals(101, asked.requestCode);
        Intent picker = asked.intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(media.put("application/pdf", pdf, pdf.length)));
        assertTrue(bridge.isCaptured());
        JSONObject data = new JSONObject(bridge.getImageData());
        assertEquals("pdf", data.getString("ext"));
        // Line breaks are stripped first, so the check also passes if the app's Base64 output
        // wraps its lines.
        assertEquals(Base64.getEncoder().encodeToString(pdf), data.getString("base64").replace("\n", ""));
        // The read itself resets the flag, so the page sees each capture only once.
        assertFalse(bridge.isCaptured());

        bridge.openFileUpload();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(media.put("application/pdf", pdf, 5L * 1024 * 1024 + 1)));
        assertEquals("File size exceeds 5MB limit", ShadowToast.getTextOfLatestToast());
        assertFalse(bridge.isCaptured());
        // A rejected file leaves the base64 field as an empty string rather than keeping the
        // previous capture.
        assertEquals("", new JSONObject(bridge.getImageData()).getString("base64"));
    }

    @Test
    public void cameraPhotoComesBackAsJpegAndACancelClearsIt() throws Exception {
        bridge.openCamera("front");
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        // 12355 is the camera request code, separate from the picker's 101.
        assertEquals(12355, asked.requestCode);
        Intent camera = asked.intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI must come from the app's own FileProvider so the camera app can write
        // into the app's cache directory.
        assertEquals("com.melnelia.finova.customerapp.fileprovider", output.getAuthority());
        // The camera app writes its photo to the file behind EXTRA_OUTPUT.
        File photo = new File(main.getCacheDir(), output.getLastPathSegment());
        // A 1600 by 1200 bitmap saved as JPEG at quality 90 stands in for the photo the camera app
        // would write.
        Bitmap shot = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The camera returns no data intent; the app has to read the photo from the file it gave
        // in EXTRA_OUTPUT.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        assertTrue(bridge.isCaptured());
        assertEquals("jpeg", ImageCapture.getInstance().getExtension());
        assertFalse(ImageCapture.getInstance().getImageData().isEmpty());

        bridge.openCamera("back");
        // Cancelling a second camera request clears the earlier photo, so the page reads an empty
        // base64 and a false flag.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertFalse(bridge.isCaptured());
        assertEquals("", new JSONObject(bridge.getImageData()).getString("base64"));
    }

    @Test
    public void severalPickedImagesAndAVideo() throws Exception {
        byte[] first = {1, 2, 3};
        byte[] second = {4, 5, 6, 7};
        // A multiple selection arrives as ClipData with one item per picked file, not as the
        // intent's data URI.
        ClipData clip = ClipData.newRawUri("images", media.put("image/png", first, first.length));
        clip.addItem(new ClipData.Item(media.put("image/png", second, second.length)));
        Intent picked = new Intent();
        picked.setClipData(clip);
        // Calling onActivityResult directly with 12345 skips the bridge and feeds the
        // multiple-image result straight to MainActivity.
        main.onActivityResult(12345, Activity.RESULT_OK, picked);
        // The page reads them as JSON text, the one form of a list that crosses the bridge.
        String images = MultipleImageCapture.getInstance().getImageData();
        String extensions = MultipleImageCapture.getInstance().getExtensions();
        assertEquals(2, new JSONArray(images).length());
        // Order is kept, so index 1 holds the second file, {4, 5, 6, 7}.
        assertEquals(Base64.getEncoder().encodeToString(second), new JSONArray(images).getString(1));
        assertEquals("png", new JSONArray(extensions).getString(0));

        byte[] video = new byte[3000];
        video[2999] = 9;
        main.onActivityResult(1122, Activity.RESULT_OK,
                new Intent().setData(media.put("video/mp4", video, video.length)));
        assertTrue(bridge.isVideoCapturedData());
        String base64 = new JSONObject(bridge.getVideoData()).getString("videoBase64");
        assertNotNull(base64);
        // Decoding has to give back all 3000 bytes; android.util.Base64 in DEFAULT mode also
        // accepts wrapped lines.
        assertEquals(3000, android.util.Base64.decode(base64, android.util.Base64.DEFAULT).length);
        // As with images, reading the video data clears its captured flag.
        assertFalse(bridge.isVideoCapturedData());
    }
}
