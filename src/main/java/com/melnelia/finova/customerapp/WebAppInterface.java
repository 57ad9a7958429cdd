package com.melnelia.finova.customerapp;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.messaging.FirebaseMessaging;
import com.melnelia.finova.customerapp.bredatacollect.BreDataCollect;
import com.melnelia.finova.customerapp.common.systemevents.MainEventDispatcher;
import com.melnelia.finova.customerapp.credeau.CredeauSdkHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebAppInterface {
	/**
	 * Request codes passed to startActivityForResult. The static onActivityResult dispatches on
	 * these same values, so a change to one must be made in both the launcher and the handler.
	 */
	private static final int REQUEST_FILE_UPLOAD = 101;
	private static final int REQUEST_VIDEO_CAPTURE = 1122;
	private static final int REQUEST_IMAGE_CAPTURE_AND_UPLOAD = 12345;
	private static final int REQUEST_IMAGE_CAPTURE_OR_UPLOAD = 12355;
	private static final int CAMERA_REQUEST_CODE = 111;
	/**
	 * Static so that the static onActivityResult can raise it and any instance's
	 * isVideoCapturedData can report it; getVideoData lowers it.
	 */
	private static boolean isVideoBase64 = false;
	/**
	 * Static image flag. onActivityResult raises it when it stores an image or file payload,
	 * isCaptured reads it, and it is lowered on cancel and by getImageData.
	 */
	private static boolean isBase64 = false;
	private static final int AUTHENTICATION_REQUEST_FACE = 444;
	public String dummyLat = "";
	/**
	 * Static because openCamera writes it on an instance while the static onActivityResult reads
	 * it. It holds a file: URI string for the temp photo, used when the camera returns no data
	 * Intent.
	 */
	private static String mCameraPhotoPath;
	private String mVideoFilePath;

	/**
	 * Interval handed to startBreDataCollectBackgroundSync: 1800 seconds is 30 minutes.
	 */
	private static final long DEFAULT_BRE_SYNC_INTERVAL_SECONDS = 1800L;
	/** Last known location fix; getLatLong() returns it without starting a new location request. */
	private static volatile Location sTrackedLocation;
	/** Registered BRE types for data collection (e.g. Credeau). */
	private static final List<String> BRE_DATA_COLLECT_LIST = List.of("Credeau");
	private static final int AUTHENTICATION_REQUEST = 1234;
	private Activity mActivity;
	private Context mContext;
	private WebView mWebView;
	/**
	 * Created lazily by several status methods when null, and replaced by
	 * breDataCollectInitialization. isCredeauSdkInitiated only reflects the most recent
	 * initialize() result stored by this class.
	 */
	private CredeauSdkHelper credeauSdk;
	private boolean isCredeauSdkInitiated = false;
	private MainEventDispatcher mainEventDispatcher;

	/**
	 * Leaves mActivity null. As a result, getLatLong skips the fresh location request, permission
	 * requests and page callbacks return early, and methods that start activities need the other
	 * constructor.
	 */
	public WebAppInterface(Context c) {
		mContext = c;
		credeauSdk = new CredeauSdkHelper(c);
		// Initializes the helper eagerly and keeps the result, so the Credeau setters below refuse
		// work until it is true.
		isCredeauSdkInitiated = credeauSdk.initialize();
		mainEventDispatcher = new MainEventDispatcher(c);
	}

	/**
	 * Use this form from an Activity: the camera, pickers, permission prompts, fresh location
	 * requests and e-sign navigation all go through mActivity.
	 */
	public WebAppInterface(Context c, Activity activity) {
		mContext = c;

		mActivity = activity;
		credeauSdk = new CredeauSdkHelper(c);
		isCredeauSdkInitiated = credeauSdk.initialize();
		mainEventDispatcher = new MainEventDispatcher(c);
	}

	@JavascriptInterface
	public void openFileUpload() {

		// Starts the system content picker for a single openable document. EXTRA_MIME_TYPES
		// narrows the choice, and the result returns to onActivityResult under
		// REQUEST_FILE_UPLOAD, which applies a 5 MB limit.
		try {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("application/pdf | application/vnd.ms-excel | application/msword | application/vnd.openxmlformats-officedocument.wordprocessingml.document");
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
			intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/pdf", "application/vnd.ms-excel", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"});
			// Throws NullPointerException when the instance was built without an activity; the
			// catch below only logs it.
			mActivity.startActivityForResult(intent, REQUEST_FILE_UPLOAD);
		} catch (Exception e) {
			Log.e("FileUploadError", "An error occurred while opening the file uploader: " + e.getMessage());
		}
	}

	public void setWebView(WebView webView) {
		mWebView = webView;
	}

	@android.webkit.JavascriptInterface
	public void openPaytmApp() {
		String urlToOpen = "https://paytm.com/loan-emi-payment/finova-capital-private-ltd";
		// Opens a fixed payment web page in whichever app handles ACTION_VIEW for it.
		// FLAG_ACTIVITY_NEW_TASK is required when mContext is not an Activity.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlToOpen));
		browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(browserIntent);
	}

	@android.webkit.JavascriptInterface
	public void openPaytmOrPayuUrl(String redirectUrlWithOtherInfo) {
		// Opens the URL passed by the page in an external handler. If no app can handle it,
		// startActivity throws ActivityNotFoundException, which is not caught here.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(redirectUrlWithOtherInfo));
		browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(browserIntent);
	}

	/*
		 * Returns the device details as JSON.
		 * */
	@android.webkit.JavascriptInterface
	public String getDeviceInfo() {
		// Builds a flat string map and serializes it once. The numeric Build.VERSION_CODES.BASE is
		// concatenated into a string, and deviceId comes from getId.
		Map<String, String> map = new HashMap<String, String>();

		map.put("model", android.os.Build.MODEL);
		map.put("manufacturer", android.os.Build.MANUFACTURER);
		map.put("brand", android.os.Build.BRAND);
		map.put("type", android.os.Build.TYPE);
		map.put("user", android.os.Build.USER);
		map.put("base", "" + android.os.Build.VERSION_CODES.BASE);
		map.put("sdk", android.os.Build.VERSION.SDK);
		map.put("board", android.os.Build.BOARD);
		map.put("appVersion", "1.0.0");
		map.put("host", android.os.Build.HOST);
		map.put("fingerPrint", android.os.Build.FINGERPRINT);
		map.put("device", android.os.Build.DEVICE);
		map.put("product", android.os.Build.PRODUCT);
		map.put("os", "android");
		map.put("deviceId", getId(mContext));
		map.put("url", "https://play.google.com/store/games?hl=en&gl=US&pli=1");

		JSONObject jsonObject = new JSONObject(map);
		return jsonObject.toString();
	}

	/**
	 * Reads Settings.Secure.ANDROID_ID through the given context's resolver. On Android 8.0 (API
	 * 26) and later, this value is scoped to the app signing key, the user and the device.
	 */
	public String getId(Context c) {
		return Settings.Secure.getString(
				c.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	// Uses MainEventDispatcher
	@android.webkit.JavascriptInterface
	public void getDeviceInformation(String callbackName) {
		try {
			// The dispatcher answers through a callback, and its result goes to the page function
			// named callbackName with isError false. Only exceptions thrown synchronously by this
			// call reach the catch, which sends '{}' flagged as an error.
			mainEventDispatcher.getDeviceInformation(deviceInfo -> {
				JSONObject json = new JSONObject(deviceInfo);
				invokePermissionCallback(callbackName, json.toString(), false);
			});
		} catch (Exception e) {
			Log.e("WebAppInterface", "getDeviceInformation error", e);
			invokePermissionCallback(callbackName, "{}", true);
		}
	}

	// Uses MainEventDispatcher
	@android.webkit.JavascriptInterface
	public void trackEvent(String eventType, String eventDataJson) {
		try {
			// Copies the JSON object's top-level entries into a map; opt keeps nested objects and
			// arrays as org.json values. A null or empty string dispatches the event with an empty
			// map. Malformed JSON throws, is logged, and dispatches nothing.
			Map<String, Object> eventData = new HashMap<>();
			if (eventDataJson != null && !eventDataJson.isEmpty()) {
				JSONObject json = new JSONObject(eventDataJson);
				Iterator<String> keys = json.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					eventData.put(key, json.opt(key));
				}
			}
			mainEventDispatcher.dispatchEvent(eventType, eventData);
		} catch (Exception e) {
			Log.e("WebAppInterface", "trackEvent error for eventType: " + eventType, e);
		}
	}

	/**
	 * Stores the latest received location. WebView JSBridge getLatLong() uses this instead of starting a new location request.
	 */
	public static void updateTrackedLocation(Location location) {
		// A plain volatile write. Passing null clears the cache, so the next getLatLong tries a
		// fresh request again.
		sTrackedLocation = location;
	}

	/**
	 * Request one fresh location (balanced power accuracy) and block until callback fires or timeout.
	 * Updates sTrackedLocation on success.
	 */
	private Location awaitFreshLocation(long timeoutMs) {
		FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(mActivity);
		// Asks for exactly one update at balanced power accuracy; setNumUpdates(1) ends the
		// request after the first result.
		LocationRequest request = LocationRequest.create()
				.setInterval(1000)
				.setFastestInterval(500)
				.setNumUpdates(1)
				.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
		final CountDownLatch latch = new CountDownLatch(1);
		// A one-element array lets the anonymous callback hand its result back to this frame. The
		// latch countdown makes the write visible to the waiting thread.
		final Location[] result = new Location[1];
		LocationCallback callback = new LocationCallback() {
			@Override
			public void onLocationResult(LocationResult locationResult) {
				if (locationResult != null && locationResult.getLastLocation() != null) {
					result[0] = locationResult.getLastLocation();
				}
				// Counts down even when the result has no location, so an empty callback ends the
				// wait early and the method returns null.
				latch.countDown();
			}
		};
		// Updates are delivered on the main looper, so this method must run off the main thread;
		// otherwise the wait would block delivery and always last the full timeout. WebView bridge
		// methods such as getLatLong run on a separate thread.
		client.requestLocationUpdates(request, callback, Looper.getMainLooper());
		try {
			// Returns after the first callback or after timeoutMs, whichever comes first, and a
			// timeout leaves result[0] null. An interrupt restores the thread's flag and returns
			// whatever arrived before it.
			latch.await(timeoutMs, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			// Unregisters on every path, including timeout and interrupt, so the request does not
			// outlive this call.
			client.removeLocationUpdates(callback);
		}
		// Only a received location overwrites the cache; a failed attempt keeps the earlier value.
		if (result[0] != null) {
			sTrackedLocation = result[0];
		}
		return result[0];
	}

	@android.webkit.JavascriptInterface
	public String getLatLong() {
		// Every failure path returns an empty string, never null, so the page checks for '' rather
		// than parsing an error.
		if (mContext == null) {
			Log.i("LocationDebug", "getLatLong: mContext is null");
			return "";
		}
		boolean hasCoarse = PermissionAccess.isPermissionGranted(mContext, Manifest.permission.ACCESS_COARSE_LOCATION);
		boolean hasFine = PermissionAccess.isPermissionGranted(mContext, Manifest.permission.ACCESS_FINE_LOCATION);
		Log.i("LocationDebug", "getLatLong: hasCoarse=" + hasCoarse + " hasFine=" + hasFine + " tracked=" + sTrackedLocation);
		// Either coarse or fine permission is enough. With neither, no provider is queried.
		if (!hasCoarse && !hasFine) {
			return "";
		}
		// 1) Last tracked location (no new request when already available)
		Location tracked = sTrackedLocation;
		// A cached location is returned with no age check. Only updateTrackedLocation(null) clears
		// it so that a new lookup happens.
		if (tracked != null) {
			return locationToJson(tracked);
		}
		// 2) Activity available: get a fresh location and return JSON
		if (mActivity != null) {
			// Blocks the bridge thread for up to 3000 ms (3 seconds). This step is skipped when
			// the instance has no activity.
			Location fresh = awaitFreshLocation(3000);
			if (fresh != null) {
				return locationToJson(fresh);
			}
		}
		// 3) Fallback: LocationManager last known (no Fused API)
		try {
			LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
			if (lm == null) {
				return "";
			}
			Location best = null;
			// Only the network and passive providers are consulted, and among the enabled ones the
			// location with the larger getTime() wins. Example: network at time 1000 and passive
			// at 2000 returns the passive location.
			for (String provider : new String[]{ LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER }) {
				// A provider that throws SecurityException or IllegalArgumentException is skipped
				// instead of aborting the loop.
				try {
					if (!lm.isProviderEnabled(provider)) {
						continue;
					}
					Location loc = lm.getLastKnownLocation(provider);
					if (loc != null && (best == null || loc.getTime() > best.getTime())) {
						best = loc;
					}
				} catch (SecurityException | IllegalArgumentException e) {
					// skip
				}
			}
			if (best == null) {
				return "";
			}
			return locationToJson(best);
		} catch (Exception e) {
			Log.e("WebAppInterface", "getLatLong error", e);
			return "";
		}
	}

	/**
	 * Writes each coordinate twice, as latitude/longitude and as lat/long, with the same values.
	 * Returns '' if JSONObject rejects a value, as it does for a NaN coordinate.
	 */
	private static String locationToJson(Location location) {
		try {
			JSONObject obj = new JSONObject();
			obj.put("latitude", location.getLatitude());
			obj.put("longitude", location.getLongitude());
			obj.put("lat", location.getLatitude());
			obj.put("long", location.getLongitude());
			return obj.toString();
		} catch (JSONException e) {
			return "";
		}
	}
	@android.webkit.JavascriptInterface
	public void forceUpdate() {
		// Opens the store listing for this app's own package name in an external handler.
		String url = "https://play.google.com/store/apps/details?id=" + mContext.getPackageName();
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(i);
	}

	@android.webkit.JavascriptInterface
	public void downloadPdf(String base64, String fileName) {
		try {
			// A random suffix from 0 to 999999 gives repeated downloads of the same fileName
			// different display names, e.g. report_48213.pdf.
			Random rand = new Random();
			int randomNumber = rand.nextInt(1000000);
			// Accepts either a data URL or bare Base64. 'data:application/pdf;base64,XYZ' splits
			// at the comma and keeps 'XYZ', while a string without a comma is decoded whole.
			// Invalid Base64 throws IllegalArgumentException, which lands in the catch.
			String[] parts = base64.split(",");
			String base64Exact = parts.length > 1 ? parts[1] : base64;
			byte[] pdfBytes = Base64.getDecoder().decode(base64Exact.getBytes(StandardCharsets.UTF_8));

			String displayName = fileName + "_" + randomNumber + ".pdf";
			// A null URI means saveToPublicDownloads failed; no notification is posted in that
			// case.
			Uri uri = saveToPublicDownloads(displayName, "application/pdf", pdfBytes);
			if (uri == null) {
				Toast.makeText(mContext, "Pdf is Not Downloaded", Toast.LENGTH_LONG).show();
				return;
			}

			Intent openIntent = new Intent(Intent.ACTION_VIEW);
			openIntent.setDataAndType(uri, "application/pdf");
			// The read grant lets the chosen viewer open the saved file's content URI. NEW_TASK is
			// needed because the activity starts from a notification rather than from an Activity.
			openIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);

			// FLAG_IMMUTABLE is required for PendingIntents in apps targeting Android 12 (API 31)
			// or later.
			PendingIntent pendingIntent = PendingIntent.getActivity(
					mContext, 0, openIntent, PendingIntent.FLAG_IMMUTABLE);

			// On Android 8.0 and later, a notification on the 'download_pdf' channel only appears
			// if that channel has been created.
			NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, "download_pdf")
					.setSmallIcon(R.drawable.ic_stat_name)
					.setContentTitle("PDF Downloaded")
					.setContentText(fileName + "_" + randomNumber + ".pdf")
					.setPriority(NotificationCompat.PRIORITY_DEFAULT)
					.setContentIntent(pendingIntent)
					.setAutoCancel(true)
					.setStyle(new NotificationCompat.BigTextStyle().bigText(
							"PDF downloaded successfully: FILE_NAME_" + fileName + "_" + randomNumber + ".pdf"))
					.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

			NotificationManagerCompat manager = NotificationManagerCompat.from(mContext);
			// Notification id 0 is shared with sendingExcelBase64, so a PDF notice replaces a
			// showing Excel notice and vice versa.
			manager.notify(0, builder.build());

			Toast.makeText(mContext, "PDF Downloaded Successfully: " + fileName + ".pdf", Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			Toast.makeText(mContext, "Pdf is Not Downloaded", Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

	@android.webkit.JavascriptInterface
	public void previewPdf(String base64, String fileName) {
		try {
			// Strips a data URL the same way downloadPdf does. The bytes go to the app cache
			// instead of public Downloads, so nothing is added to the user's Downloads folder.
			String[] parts = base64.split(",");
			String base64Exact = parts.length > 1 ? parts[1] : base64;
			byte[] pdfBytes = Base64.getDecoder().decode(base64Exact.getBytes(StandardCharsets.UTF_8));

			// Create a temporary file to hold the PDF data; only the name's last part is used, so it stays in the cache
			File pdfFile = new File(mContext.getCacheDir(), new File(fileName).getName());
			// Overwrites any earlier cache file with the same name. Try-with-resources closes the
			// stream before a URI is handed out.
			try (FileOutputStream fos = new FileOutputStream(pdfFile)) {
				fos.write(pdfBytes);
			}

			// Get the URI for the file
			Uri pdfUri = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".fileprovider", pdfFile);

			// Create intent to view PDF
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(pdfUri, "application/pdf"); // MIME type for PDF
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
			// startActivity throws ActivityNotFoundException when no PDF viewer is installed.
			// getUriForFile above throws IllegalArgumentException unless a FileProvider with
			// authority '<package>.fileprovider' covers the cache directory. Both cases end in the
			// catch's toast.
			mContext.startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(mContext, "Unable to preview PDF", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}

	@android.webkit.JavascriptInterface
	public void sendingExcelBase64(String base64, String fileName) {
		try {
			// Mirrors downloadPdf with an .xlsx name and the OOXML spreadsheet MIME type. The same
			// MIME goes to MediaStore and to the view intent, so a spreadsheet app is offered.
			Random rand = new Random();
			int randomNumber = rand.nextInt(1000000);
			String[] parts = base64.split(",");
			String base64Exact = parts.length > 1 ? parts[1] : base64;
			byte[] excelBytes = Base64.getDecoder().decode(base64Exact.getBytes(StandardCharsets.UTF_8));

			String displayName = fileName + "_" + randomNumber + ".xlsx";
			String mime = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
			Uri uri = saveToPublicDownloads(displayName, mime, excelBytes);
			if (uri == null) {
				Toast.makeText(mContext, "Excel is Not Downloaded", Toast.LENGTH_LONG).show();
				return;
			}

			Intent openIntent = new Intent(Intent.ACTION_VIEW);
			openIntent.setDataAndType(uri, mime);
			openIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);

			PendingIntent pendingIntent = PendingIntent.getActivity(
					mContext, 0, openIntent, PendingIntent.FLAG_IMMUTABLE);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, "download_excel")
					.setSmallIcon(R.drawable.ic_stat_name)
					.setContentTitle("Excel Downloaded")
					.setContentText(fileName + "_" + randomNumber + ".xlsx")
					.setPriority(NotificationCompat.PRIORITY_DEFAULT)
					.setContentIntent(pendingIntent)
					.setAutoCancel(true)
					.setStyle(new NotificationCompat.BigTextStyle().bigText(
							"Excel downloaded successfully: FILE_NAME_" + fileName + "_" + randomNumber + ".xlsx"))
					.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

			NotificationManagerCompat manager = NotificationManagerCompat.from(mContext);
			// Posted under id 0, the same id downloadPdf uses.
			manager.notify(0, builder.build());

			Toast.makeText(mContext, "Excel Downloaded Successfully: " + fileName + ".xlsx", Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			Toast.makeText(mContext, "Excel is Not Downloaded", Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}
	@android.webkit.JavascriptInterface
	public void sendingImageBase64ForDownloading(String base64, String fileName, String fileType) {
		try {
			Random rand = new Random();
			int randomNumber = rand.nextInt(1000000);
			String[] parts = base64.split(",");
			String base64Exact = parts.length > 1 ? parts[1] : base64;
			byte[] imageBytes = Base64.getDecoder().decode(base64Exact.getBytes(StandardCharsets.UTF_8));

			String extension;
			String mime;
			// Maps fileType to an extension and MIME. 'image/png' gives .png, and 'image/jpeg' or
			// 'image/jpg' gives .jpeg. Any other value with a slash uses the part after it, e.g.
			// 'image/webp' gives .webp. Null or slash-less values fall back to .jpeg.
			if (fileType != null && fileType.equalsIgnoreCase("image/png")) {
				extension = ".png";
				mime = "image/png";
			} else if (fileType != null && (fileType.equalsIgnoreCase("image/jpeg") || fileType.equalsIgnoreCase("image/jpg"))) {
				extension = ".jpeg";
				mime = "image/jpeg";
			} else if (fileType != null && fileType.contains("/")) {
				extension = "." + fileType.substring(fileType.indexOf('/') + 1);
				mime = fileType;
			} else {
				extension = ".jpeg";
				mime = "image/jpeg";
			}

			// Unlike the PDF and Excel paths, the notification text reuses displayName, so it
			// includes the random suffix and the chosen extension.
			String displayName = fileName + "_" + randomNumber + extension;
			Uri uri = saveToPublicDownloads(displayName, mime, imageBytes);
			if (uri == null) {
				Toast.makeText(mContext, "Image is Not Downloaded", Toast.LENGTH_LONG).show();
				return;
			}

			Intent openIntent = new Intent(Intent.ACTION_VIEW);
			openIntent.setDataAndType(uri, mime);
			openIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);

			PendingIntent pendingIntent = PendingIntent.getActivity(
					mContext, 0, openIntent, PendingIntent.FLAG_IMMUTABLE);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, "download_image")
					.setSmallIcon(R.drawable.ic_stat_name)
					.setContentTitle("Image Downloaded")
					.setContentText(displayName)
					.setPriority(NotificationCompat.PRIORITY_DEFAULT)
					.setContentIntent(pendingIntent)
					.setAutoCancel(true)
					.setStyle(new NotificationCompat.BigTextStyle().bigText("Image downloaded successfully: " + displayName))
					.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

			NotificationManagerCompat manager = NotificationManagerCompat.from(mContext);
			// Uses id 2, so an image notice does not replace a PDF or Excel notice.
			manager.notify(2, builder.build());

			Toast.makeText(mContext, "Image Downloaded Successfully: " + fileName + extension, Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			Toast.makeText(mContext, "Image is Not Downloaded", Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

	/**
	 * Saves file to public Downloads using MediaStore. Returns null on failure (caller shows failure message).
	 */
	private Uri saveToPublicDownloads(String displayName, String mimeType, byte[] bytes) {
		// Returns null at once when there is no context, name or data, so callers need only one
		// null check.
		if (mContext == null || displayName == null || bytes == null) return null;
		try {
			// Relies on MediaStore.Downloads and RELATIVE_PATH, which the platform provides from
			// Android 10 (API 29).
			ContentResolver resolver = mContext.getContentResolver();
			ContentValues values = new ContentValues();
			values.put(MediaStore.Downloads.DISPLAY_NAME, displayName);
			values.put(MediaStore.Downloads.MIME_TYPE, mimeType);
			values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
			// IS_PENDING 1 hides the new row from other apps while the bytes are written. It is
			// cleared after the write, so the file only becomes visible once complete.
			values.put(MediaStore.Downloads.IS_PENDING, 1);
			Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
			if (uri == null) return null;
			try (OutputStream os = resolver.openOutputStream(uri)) {
				// A null stream would leave an empty pending row behind, so the row is deleted
				// before returning null.
				if (os == null) {
					resolver.delete(uri, null, null);
					return null;
				}
				os.write(bytes);
			}
			// Reuses the values object with only IS_PENDING 0, so the update changes just that
			// column.
			values.clear();
			values.put(MediaStore.Downloads.IS_PENDING, 0);
			resolver.update(uri, values, null, null);
			return uri;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	@JavascriptInterface
	public String isCredeauSdkAvailable() {
		// Returns the strings 'true' or 'false'. Both conditions must hold: the SDK reports
		// available, and the last stored initialize() succeeded.
		return (credeauSdk != null && credeauSdk.isAvailable() && isCredeauSdkInitiated) ? "true" : "false";
	}

	@JavascriptInterface
	public String initializeCredeauSdk() {
		try {
			if (credeauSdk == null) {
				credeauSdk = new CredeauSdkHelper(mContext);
			}
			// Runs initialize() again even when already initialized, and overwrites the flag with
			// the new result.
			isCredeauSdkInitiated = credeauSdk.initialize();

			if (isCredeauSdkInitiated) {
				Toast.makeText(mContext, "Credeau SDK initialized successfully", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(mContext, "Credeau SDK initialization failed", Toast.LENGTH_LONG).show();
			}
			return isCredeauSdkInitiated ? "true" : "false";
		} catch (Exception e) {
			Toast.makeText(mContext, "Error initializing Credeau SDK: " + e.getMessage(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
			return "false";
		}
	}

	@JavascriptInterface
	public void setCredeauUsername(String username) {
		try {
			// Each Credeau setter applies this same guard: with no helper or no successful
			// initialize(), it shows a toast and makes no SDK call.
			if (credeauSdk == null || !isCredeauSdkInitiated) {
				Toast.makeText(mContext, "Credeau SDK is not initialized", Toast.LENGTH_SHORT).show();
				return;
			}
			// Null and empty names are rejected; names made only of whitespace pass through.
			if (username == null || username.isEmpty()) {
				Toast.makeText(mContext, "Username cannot be empty", Toast.LENGTH_SHORT).show();
				return;
			}
			credeauSdk.setUsername(username);
			Toast.makeText(mContext, "Username set successfully", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Toast.makeText(mContext, "Error setting username: " + e.getMessage(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

	@JavascriptInterface
	public void setCredeauDeviceMatchParams(String name, String phone, String email) {
		try {
			if (credeauSdk == null || !isCredeauSdkInitiated) {
				Toast.makeText(mContext, "Credeau SDK is not initialized", Toast.LENGTH_SHORT).show();
				return;
			}
			// Passes the three values as given, without null checks; breDataCollectInitialization,
			// by contrast, replaces nulls with ''.
			credeauSdk.setDeviceMatchParams(name, phone, email);
			Toast.makeText(mContext, "Device match parameters set successfully", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Toast.makeText(mContext, "Error setting device match parameters: " + e.getMessage(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

	@JavascriptInterface
	public void disableCredeauSyncs(String[] categories) {
		try {
			if (credeauSdk == null || !isCredeauSdkInitiated) {
				Toast.makeText(mContext, "Credeau SDK is not initialized", Toast.LENGTH_SHORT).show();
				return;
			}
			// Only null is rejected; an empty array is passed on to disableSyncs.
			if (categories == null) {
				Toast.makeText(mContext, "Categories array cannot be empty", Toast.LENGTH_SHORT).show();
				return;
			}
			credeauSdk.disableSyncs(categories);
			Toast.makeText(mContext, "Syncs disabled successfully", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Toast.makeText(mContext, "Error disabling syncs: " + e.getMessage(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

	@JavascriptInterface
	public void startCredeauBackgroundSync(long intervalSeconds) {
		try {
			if (credeauSdk == null || !isCredeauSdkInitiated) {
				Toast.makeText(mContext, "Credeau SDK is not initialized", Toast.LENGTH_SHORT).show();
				return;
			}
			// Zero and negative intervals are rejected. Any positive number of seconds is
			// forwarded, e.g. 1800 for thirty minutes.
			if (intervalSeconds <= 0) {
				Toast.makeText(mContext, "Interval must be greater than 0", Toast.LENGTH_SHORT).show();
				return;
			}
			credeauSdk.startBackgroundSync(intervalSeconds);
			Toast.makeText(mContext, "Background sync started successfully", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Toast.makeText(mContext, "Error starting background sync: " + e.getMessage(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

	@JavascriptInterface
	public void syncCredeauData() {
		try {
			if (credeauSdk == null || !isCredeauSdkInitiated) {
				Toast.makeText(mContext, "Credeau SDK is not initialized", Toast.LENGTH_SHORT).show();
				return;
			}
			// The toast only reports that a sync was started, not its outcome;
			// getCredeauLastSyncStatus and getCredeauLastError report the outcome.
			credeauSdk.syncAllData();
			Toast.makeText(mContext, "Data sync initiated", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Toast.makeText(mContext, "Error syncing data: " + e.getMessage(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}
	@android.webkit.JavascriptInterface
	public String initializeCredeauSdkWithUsername(String username) {
		try {
			// Initialize the SDK
			if (credeauSdk == null) {
				credeauSdk = new CredeauSdkHelper(mContext);
			}

			// Same as initializeCredeauSdk, but on success it also sets a non-empty username. A
			// null or empty username only skips that step and does not fail the call.
			isCredeauSdkInitiated = credeauSdk.initialize();

			if (isCredeauSdkInitiated) {
				// Set username if provided
				if (username != null && !username.isEmpty()) {
					credeauSdk.setUsername(username);
					Toast.makeText(mContext, "Credeau SDK initialized and username set successfully", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(mContext, "Credeau SDK initialized successfully", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(mContext, "Credeau SDK initialization failed", Toast.LENGTH_LONG).show();
			}
			return isCredeauSdkInitiated ? "true" : "false";
		} catch (Exception e) {
			Toast.makeText(mContext, "Error initializing Credeau SDK: " + e.getMessage(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
			return "false";
		}
	}
	@android.webkit.JavascriptInterface
	public void breDataCollectInitialization(String fullName, String username, String phoneNumber, String email) {
		try {
			// Pick the first available BRE type from BRE_DATA_COLLECT_LIST.
			String breStatus = "";
			// Walks BRE_DATA_COLLECT_LIST and stops at the first type whose helper reports
			// available. If none does, breStatus stays '' and the creation step below returns
			// null.
			for (String breType : BRE_DATA_COLLECT_LIST) {
				switch (breType) {
					case "Credeau":
						// Replaces the shared credeauSdk field with a new helper;
						// isCredeauSdkInitiated keeps its previous value.
						credeauSdk = new CredeauSdkHelper(mContext);
						if (credeauSdk != null && credeauSdk.isAvailable()) {
							breStatus = breType;
						}
						break;
					default:
						break;
				}
				if (!breStatus.isEmpty()) {
					break;
				}
			}
			BreDataCollect breDataCollect = createBreDataCollectInstance(breStatus);
			if (breDataCollect == null) {
				Log.w("WebAppInterface", "Failed to create BreDataCollect for " + breStatus);
				return;
			}
			// The order is fixed: initialize must succeed before the username, device-match values
			// and background sync are set. On failure, nothing else runs.
			boolean initialized = breDataCollect.initialize();
			if (!initialized) {
				Log.w("WebAppInterface", "BRE init failed for " + breStatus);
				return;
			}
			// Null strings are replaced with '' before reaching the collector.
			breDataCollect.initializeBreDataCollectWithUsername(username != null ? username : "");
			breDataCollect.setBreDataCollectDeviceMatchParams(
					fullName != null ? fullName : "",
					phoneNumber != null ? phoneNumber : "",
					email != null ? email : "");
			breDataCollect.startBreDataCollectBackgroundSync(DEFAULT_BRE_SYNC_INTERVAL_SECONDS);
			Log.d("WebAppInterface", "BRE Data Collect initialized for " + breStatus);
		} catch (Exception e) {
			Log.e("WebAppInterface", "Error in breDataCollectInitialization", e);
			if (mContext != null) {
				// The mContext check guards only the toast; the error has already been logged.
				Toast.makeText(mContext, "Error initializing BRE Data Collect: " + e.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
	}

	/** Creates the BreDataCollect implementation for the given status name (e.g. "Credeau"). */
	private BreDataCollect createBreDataCollectInstance(String breStatus) {
		// Returns null for a null or empty name, which breDataCollectInitialization treats as no
		// available collector.
		if (breStatus == null || breStatus.isEmpty()) {
			return null;
		}
		try {
			// Class name: "Credeau" -> "CredeauBreDataCollect"
			String normalized = breStatus.substring(0, 1).toUpperCase() + breStatus.substring(1).toLowerCase();
			// The first letter is upper-cased and the rest lower-cased, so 'credeau' or 'CREDEAU'
			// both become 'Credeau'. That gives the class
			// com.melnelia.finova.customerapp.bredatacollect.CredeauBreDataCollect, which must
			// exist under exactly that name at runtime.
			String className = "com.melnelia.finova.customerapp.bredatacollect." + normalized + "BreDataCollect";
			Class<?> clazz = Class.forName(className);
			if ("Credau".equals(normalized) && credeauSdk != null) {
				Constructor<?> constructor = clazz.getConstructor(CredeauSdkHelper.class);
				return (BreDataCollect) constructor.newInstance(credeauSdk);
			}
			// Builds the collector through a public constructor that takes a Context. A missing
			// class, a missing constructor, or a class that does not implement BreDataCollect ends
			// in the catch, which returns null.
			Constructor<?> constructor = clazz.getConstructor(Context.class);
			return (BreDataCollect) constructor.newInstance(mContext);
		} catch (Exception e) {
			Log.e("WebAppInterface", "Failed to create " + breStatus + "BreDataCollect", e);
			return null;
		}
	}
	@android.webkit.JavascriptInterface
	public String getCredeauSdkStatus() {
		try {
			// Creates a helper when none exists but does not call initialize() on it.
			if (credeauSdk == null) {
				credeauSdk = new CredeauSdkHelper(mContext);
			}
			return credeauSdk.getStatus();
		} catch (Exception e) {
			Toast.makeText(mContext, "Error getting SDK status: " + e.getMessage(), Toast.LENGTH_SHORT).show();
			e.printStackTrace();
			return "{\"error\":\"" + e.getMessage() + "\"}";
		}
	}

	@android.webkit.JavascriptInterface
	public String getCredeauLastSyncStatus() {
		try {
			// Returns 'not_started' both when there is no helper and when the helper reports a
			// null status, and 'error' when reading the status throws.
			if (credeauSdk == null) return "not_started";
			String status = credeauSdk.getLastSyncStatus();
			return status != null ? status : "not_started";
		} catch (Exception e) {
			e.printStackTrace();
			return "error";
		}
	}

	@android.webkit.JavascriptInterface
	public String getCredeauLastError() {
		try {
			if (credeauSdk == null) return "";
			String error = credeauSdk.getLastError();
			return error != null ? error : "";
		} catch (Exception e) {
			// Errors while reading are returned as text rather than thrown, so the page always
			// receives a string.
			return "Error getting last error: " + e.getMessage();
		}
	}

	@android.webkit.JavascriptInterface
	public String isCredeauDataSent() {
		try {
			if (credeauSdk == null) return "false";
			String lastStatus = credeauSdk.getLastSyncStatus();
			// Only an exact 'success' status counts as sent. Any other value, including null,
			// returns 'false' and shows either the last error or a no-sync toast.
			boolean success = "success".equals(lastStatus);
			if (success) {
				Toast.makeText(mContext, "Last sync was successful", Toast.LENGTH_SHORT).show();
			} else {
				String error = credeauSdk.getLastError();
				if (error != null && !error.isEmpty()) {
					Toast.makeText(mContext, "Last sync failed: " + error, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(mContext, "No sync has been performed yet", Toast.LENGTH_SHORT).show();
				}
			}
			return success ? "true" : "false";
		} catch (Exception e) {
			Toast.makeText(mContext, "Error checking sync status: " + e.getMessage(), Toast.LENGTH_SHORT).show();
			e.printStackTrace();
			return "false";
		}
	}

	@android.webkit.JavascriptInterface
	public String isCredeauBackgroundSyncRunning() {
		try {
			if (credeauSdk == null) return "false";
			return credeauSdk.isBackgroundSyncRunning() ? "true" : "false";
		} catch (Exception e) {
			e.printStackTrace();
			return "false";
		}
	}

	@JavascriptInterface
	public void openESignUrl(String url) {
		// Casts mActivity to MainActivity without a check, so this needs the two-argument
		// constructor with a MainActivity. Otherwise the cast or the null activity throws.
		MainActivity mainActivity = (MainActivity) mActivity;
		WebView webView = mainActivity.getWebView();

		if (webView != null) {
			// WebView methods must run on the UI thread, while bridge calls arrive on a background
			// thread, so the navigation and the getUrl() read are posted with runOnUiThread.
			mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Records the current page before loadUrl replaces it, then stores the e-sign
					// URL and the open flag on MainActivity and shows the close icon.
					mainActivity.setPreviousUrl(webView.getUrl());
					Log.i("bcbcbcbc","cbcbcbc"+webView.getUrl());
					webView.loadUrl(url);
					mainActivity.setESignUrl(url);
					mainActivity.setESignUrlOpen(true);
					mainActivity.showCloseIcon(true);
				}
			});
		} else {
			Toast.makeText(mContext, "Unable to open E-Sign URL. Please try again later.", Toast.LENGTH_SHORT).show();
		}
	}

	@JavascriptInterface
	public void openEsignUrlWithoutCross(String url) {
		MainActivity mainActivity = (MainActivity) mActivity;
		WebView webView = mainActivity.getWebView();

		if (webView != null) {
			mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Same steps as openESignUrl, except that the close icon is not shown.
					mainActivity.setPreviousUrl(webView.getUrl());
					Log.i("bcbcbcbc","cbcbcbc"+webView.getUrl());
					webView.loadUrl(url);
					mainActivity.setESignUrl(url);
					mainActivity.setESignUrlOpen(true);
				}
			});
		} else {
			Toast.makeText(mContext, "Unable to open E-Sign URL. Please try again later.", Toast.LENGTH_SHORT).show();
		}
	}
	@JavascriptInterface
	public String verifyCredeauSdkConfiguration() {
		try {
			JSONObject result = new JSONObject();

			// Check if SDK is enabled
			boolean isEnabled = BuildConfig.ENABLE_CREDEAU_SDK;
			// Reads build-time BuildConfig fields, so the answers describe how this build was
			// configured, not anything fetched at runtime.
			result.put("sdkEnabled", isEnabled);

			// Check credentials presence
			boolean hasClientId = !BuildConfig.CREDEAU_CLIENT_ID.isEmpty();
			boolean hasAuthToken = !BuildConfig.CREDEAU_AUTH_TOKEN.isEmpty();
			boolean hasServerUrl = !BuildConfig.CREDEAU_SERVER_URL.isEmpty();

			// Only presence is reported: each credential is tested for emptiness, and no value is
			// put into the result.
			result.put("hasClientId", hasClientId);
			result.put("hasAuthToken", hasAuthToken);
			result.put("hasServerUrl", hasServerUrl);
			result.put("allCredentialsPresent", hasClientId && hasAuthToken && hasServerUrl);

			// Check SDK initialization
			if (credeauSdk == null) {
				credeauSdk = new CredeauSdkHelper(mContext);
			}
			// The helper created above is not initialized, so sdkAvailable can be true while
			// sdkInitialized is false.
			result.put("sdkAvailable", credeauSdk.isAvailable());
			result.put("sdkInitialized", isCredeauSdkInitiated);

			// Check sync status
			result.put("lastSyncStatus", credeauSdk.getLastSyncStatus());
			result.put("lastError", credeauSdk.getLastError() != null ? credeauSdk.getLastError() : "");

			// Overall status
			boolean isProperlyConfigured = isEnabled && hasClientId && hasAuthToken && hasServerUrl;
			// isProperlyConfigured ignores initialization. Example: with the SDK enabled, all
			// three credentials present and initialize() false, isProperlyConfigured is true while
			// the toast reads 'SDK issues: Not initialized; '.
			result.put("isProperlyConfigured", isProperlyConfigured);

			// Show status message
			String statusMessage;
			if (isProperlyConfigured && isCredeauSdkInitiated) {
				statusMessage = "SDK is properly configured and initialized";
				Toast.makeText(mContext, statusMessage, Toast.LENGTH_SHORT).show();
			} else {
				// Builds the issue list by appending one '; '-terminated phrase per failed check,
				// in a fixed order.
				String issues = "";
				if (!isEnabled) issues += "SDK disabled; ";
				if (!hasClientId) issues += "Missing Client ID; ";
				if (!hasAuthToken) issues += "Missing Auth Token; ";
				if (!hasServerUrl) issues += "Missing Server URL; ";
				if (!isCredeauSdkInitiated) issues += "Not initialized; ";

				statusMessage = "SDK issues: " + issues;
				Toast.makeText(mContext, statusMessage, Toast.LENGTH_LONG).show();
			}

			return result.toString();
		} catch (Exception e) {
			Toast.makeText(mContext, "Error verifying SDK: " + e.getMessage(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
			return "{\"error\":\"" + e.getMessage() + "\"}";
		}
	}
	/**
	 * Normalizes a name sent by the page: it trims it, turns spaces into underscores and matches
	 * case-insensitively. Example: ' coarse location ' becomes 'coarse_location', matches
	 * COARSE_LOCATION and returns ACCESS_COARSE_LOCATION. Unmatched names keep their case, so
	 * 'READ_CONTACTS' becomes 'android.permission.READ_CONTACTS', and a full
	 * 'android.permission.X' string is returned trimmed. Only null or empty input returns null.
	 */
	private String permissionTypeToAndroid(String permissionType) {
		if (permissionType == null || permissionType.isEmpty()) return null;
		String key = permissionType.trim().replace(" ", "_");
		switch (key.toUpperCase()) {
			case "CAMERA": return Manifest.permission.CAMERA;
			case "ACCESS_COARSE_LOCATION":
			case "COARSE_LOCATION": return Manifest.permission.ACCESS_COARSE_LOCATION;
			case "BLUETOOTH": return Manifest.permission.BLUETOOTH;
			case "BLUETOOTH_CONNECT": return Manifest.permission.BLUETOOTH_CONNECT;
			case "CALL_PHONE": return Manifest.permission.CALL_PHONE;
			case "RECORD_AUDIO": return Manifest.permission.RECORD_AUDIO;
			case "WRITE_EXTERNAL_STORAGE": return Manifest.permission.WRITE_EXTERNAL_STORAGE;
			case "READ_EXTERNAL_STORAGE": return Manifest.permission.READ_EXTERNAL_STORAGE;
			case "POST_NOTIFICATIONS": return Manifest.permission.POST_NOTIFICATIONS;
			case "READ_MEDIA_IMAGES": return Manifest.permission.READ_MEDIA_IMAGES;
			case "READ_MEDIA_VIDEO": return Manifest.permission.READ_MEDIA_VIDEO;
			case "BIND_NOTIFICATION_LISTENER_SERVICE":
			case "NOTIFICATION_LISTENER": return Manifest.permission.BIND_NOTIFICATION_LISTENER_SERVICE;
			default: {
				String orig = permissionType.trim();
				return orig.startsWith("android.permission.") ? orig : "android.permission." + key;
			}
		}
	}

	/** Parses permissionDetails JSON array; returns list of pairs (originalJsonObject, androidPermission). */
	private ArrayList<Object[]> parsePermissionObjects(String permissionsJson) throws JSONException {
		// Accepts a JSON array whose items are either objects with a permissionType field or plain
		// strings; other item types, such as numbers, are skipped. Each kept item becomes a pair:
		// the original object (or a new one holding permissionType) and its Android permission
		// name, in array order. Invalid JSON throws to the caller.
		JSONArray arr = new JSONArray(permissionsJson);
		ArrayList<Object[]> pairs = new ArrayList<>();
		for (int i = 0; i < arr.length(); i++) {
			Object item = arr.get(i);
			String androidPerm = null;
			JSONObject obj = null;
			if (item instanceof JSONObject) {
				obj = (JSONObject) item;
				String pType = obj.optString("permissionType", "");
				androidPerm = permissionTypeToAndroid(pType);
				// permissionTypeToAndroid returns null only for an empty type, so this fallback
				// yields the bare prefix 'android.permission.'. That value is non-empty, so the
				// item is still kept.
				if (androidPerm == null) androidPerm = pType.startsWith("android.permission.") ? pType : "android.permission." + pType;
			} else if (item instanceof String) {
				String s = (String) item;
				androidPerm = permissionTypeToAndroid(s);
				if (androidPerm == null) androidPerm = s.startsWith("android.permission.") ? s : "android.permission." + s;
				obj = new JSONObject();
				obj.put("permissionType", s);
			}
			if (androidPerm == null || androidPerm.isEmpty()) continue;
			pairs.add(new Object[] { obj != null ? obj : new JSONObject(), androidPerm });
		}
		return pairs;
	}

	@android.webkit.JavascriptInterface
	public boolean isPermissionGranted(String permissionType) {
		// Returns false when there is no context or the input is blank.
		if (mContext == null || permissionType == null || permissionType.trim().isEmpty()) return false;
		String androidPerm = permissionTypeToAndroid(permissionType.trim());
		if (androidPerm == null) androidPerm = permissionType.startsWith("android.permission.") ? permissionType : "android.permission." + permissionType;
		return PermissionAccess.isPermissionGranted(mContext, androidPerm);
	}

	@android.webkit.JavascriptInterface
	public boolean isPermissionEffectivelyGranted(String permissionType) {
		// Unlike isPermissionGranted, this returns true for blank input or a missing context.
		if (mContext == null || permissionType == null || permissionType.trim().isEmpty()) return true;
		String androidPerm = permissionTypeToAndroid(permissionType.trim());
		if (androidPerm == null) androidPerm = permissionType.startsWith("android.permission.") ? permissionType : "android.permission." + permissionType;
		return PermissionAccess.isPermissionEffectivelyGranted(mContext, mActivity, androidPerm);
	}

	@android.webkit.JavascriptInterface
	public String isEachPermissionEffectivelyGranted(String permissionsJson) {
		if (mContext == null) return "[]";
		try {
			// Invalid JSON makes parsePermissionObjects throw, and the catch answers '[]', the
			// same as an empty input array.
			ArrayList<Object[]> pairs = parsePermissionObjects(permissionsJson);
			JSONArray result = new JSONArray();
			for (Object[] p : pairs) {
				JSONObject obj = (JSONObject) p[0];
				String androidPerm = (String) p[1];
				// Copies each original object so every field the page sent is echoed back with
				// 'provided' added. Example: {"permissionType":"CAMERA","id":3} returns with
				// "provided" set to true or false.
				JSONObject out = new JSONObject(obj.toString());
				out.put("provided", PermissionAccess.isPermissionEffectivelyGranted(mContext, mActivity, androidPerm));
				result.put(out);
			}
			return result.toString();
		} catch (Exception e) {
			Log.e("WebAppInterface", "isEachPermissionEffectivelyGranted error", e);
			return "[]";
		}
	}

	@android.webkit.JavascriptInterface
	public String isEachPermissionGranted(String permissionsJson) {
		if (mContext == null) return "[]";
		try {
			ArrayList<Object[]> pairs = parsePermissionObjects(permissionsJson);
			JSONArray result = new JSONArray();
			for (Object[] p : pairs) {
				JSONObject obj = (JSONObject) p[0];
				String androidPerm = (String) p[1];
				JSONObject out = new JSONObject(obj.toString());
				// Uses the plain grant check; isEachPermissionEffectivelyGranted above uses the
				// effective check, which is also given the activity.
				out.put("provided", PermissionAccess.isPermissionGranted(mContext, androidPerm));
				result.put(out);
			}
			return result.toString();
		} catch (Exception e) {
			Log.e("WebAppInterface", "isEachPermissionGranted error", e);
			return "[]";
		}
	}

	@android.webkit.JavascriptInterface
	public void requestSinglePermission(String permissionName, String callbackName) {
		if (mActivity == null) {
			invokePermissionCallback(callbackName, "[]", true);
			return;
		}
		// A blank name answers '[]' with isError false through the JSON callback. A real request,
		// by contrast, answers with a single boolean through invokePermissionCallbackBoolean.
		if (permissionName == null || permissionName.trim().isEmpty()) {
			invokePermissionCallback(callbackName, "[]", false);
			return;
		}
		try {
			String androidPerm = permissionTypeToAndroid(permissionName.trim());
			if (androidPerm == null) androidPerm = permissionName.startsWith("android.permission.") ? permissionName : "android.permission." + permissionName;
			JSONObject originalObj = new JSONObject();
			originalObj.put("permissionType", permissionName);
			// Wraps the one permission in the same list-and-array shape that requestPermissions
			// builds, so both go through askPermissionsOneByOneNative.
			List<JSONObject> originalObjects = Collections.singletonList(originalObj);
			String[] androidPerms = { androidPerm };
			PermissionAccess.askPermissionsOneByOneNative(
					mActivity.getApplicationContext(),
					mActivity,
					androidPerms,
					originalObjects,
					new PermissionResultCallback() {
						@Override
						public void onResult(String jsonResult) {
							// Reduces the JSON answer to the first entry's 'provided' flag. An
							// empty array, a missing flag or unparsable JSON all count as not
							// granted.
							boolean granted = false;
							try {
								JSONArray arr = new JSONArray(jsonResult);
								if (arr.length() > 0) {
									granted = arr.getJSONObject(0).optBoolean("provided", false);
								}
							} catch (Exception ignored) {}
							invokePermissionCallbackBoolean(callbackName, granted);
						}
						@Override
						public void onError(String errorMessage) {
							Log.e("WebAppInterface", "requestSinglePermission error: " + errorMessage);
							invokePermissionCallbackBoolean(callbackName, false);
						}
					}
			);
		} catch (Exception e) {
			Log.e("WebAppInterface", "requestSinglePermission error", e);
			invokePermissionCallbackBoolean(callbackName, false);
		}
	}

	@android.webkit.JavascriptInterface
	public void requestPermissions(String permissionsJson, String callbackName) {
		if (mActivity == null) {
			invokePermissionCallback(callbackName, "[]", true);
			return;
		}
		try {
			ArrayList<Object[]> pairs = parsePermissionObjects(permissionsJson);
			// An empty array, or one whose items were all skipped, answers '[]' at once with
			// isError false, without prompting.
			if (pairs.isEmpty()) {
				invokePermissionCallback(callbackName, "[]", false);
				return;
			}
			List<JSONObject> originalObjects = new ArrayList<>();
			String[] androidPerms = new String[pairs.size()];
			// Splits the pairs into two parallel collections in which index i refers to the same
			// permission, in the page's order.
			for (int i = 0; i < pairs.size(); i++) {
				originalObjects.add((JSONObject) pairs.get(i)[0]);
				androidPerms[i] = (String) pairs.get(i)[1];
			}
			PermissionAccess.askPermissionsOneByOneNative(
					mActivity.getApplicationContext(),
					mActivity,
					androidPerms,
					originalObjects,
					new PermissionResultCallback() {
						@Override
						public void onResult(String jsonResult) {
							// Forwards the helper's JSON unchanged to the page.
							invokePermissionCallback(callbackName, jsonResult, false);
						}
						@Override
						public void onError(String errorMessage) {
							Log.e("WebAppInterface", "requestPermissions error: " + errorMessage);
							invokePermissionCallback(callbackName, "[]", true);
						}
					}
			);
		} catch (Exception e) {
			Log.e("WebAppInterface", "requestPermissions error", e);
			invokePermissionCallback(callbackName, "[]", true);
		}
	}

	/**
	 * Static entry point for activity results. It acts only on the five listed request codes and
	 * ignores every other code.
	 */
	public static void onActivityResult(Context context, int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_IMAGE_CAPTURE_AND_UPLOAD || requestCode == REQUEST_IMAGE_CAPTURE_OR_UPLOAD || requestCode == REQUEST_FILE_UPLOAD || requestCode == REQUEST_VIDEO_CAPTURE || requestCode == CAMERA_REQUEST_CODE) {
			// A cancelled picker or camera clears both image singletons and the image flag, so a
			// stale payload from an earlier capture is not read back. The video payload and its
			// flag are left unchanged.
			if (resultCode == Activity.RESULT_CANCELED) {
				ImageCapture.getInstance().clearImageData();
				MultipleImageCapture.getInstance().clearData();
				isBase64 = false;
			}
		}
		if (requestCode == REQUEST_IMAGE_CAPTURE_AND_UPLOAD) {
			if (resultCode == Activity.RESULT_OK) {
				// Picks the source of URIs in this order: no data Intent means the camera wrote to
				// mCameraPhotoPath; ClipData means several items were chosen; otherwise the single
				// getData() URI is used.
				Uri[] results = null;
				try {
					// Retrieve the selected images' URIs from the data returned by the file picker
					if (data == null) {
						if (mCameraPhotoPath != null) {
							results = new Uri[]{Uri.parse(mCameraPhotoPath)};
						}
					} else if (data.getClipData() != null) {
						// Handle multiple images
						int count = data.getClipData().getItemCount();
						results = new Uri[count];
						for (int i = 0; i < count; i++) {
							results[i] = data.getClipData().getItemAt(i).getUri();
						}
					} else if (data.getData() != null) {
						// Handle single image
						results = new Uri[]{data.getData()};
					}
				} catch (Exception e) {
					Log.e("Error", "Error retrieving selected images: ", e);
				}
				if (results != null) {
					// Sums the sizes of all chosen items and rejects the whole batch above 5 *
					// 1024 * 1024 = 5,242,880 bytes. Example: three 2 MB images total 6 MB, so
					// none is stored. A size that cannot be read adds nothing to the total.
					long totalSize = 0;
					for (Uri uri : results) {
						try {
							totalSize += FileUtils.getFileSize(context, uri);
						} catch (Exception e) {
							e.printStackTrace();
							Log.e("Error", "Error getting image size: ", e);
						}
					}
					if (totalSize > 5 * 1024 * 1024) {
						Toast.makeText(context, "Total size of images exceeds 5 MB, Try again", Toast.LENGTH_SHORT).show();
					} else {
						// Convert the selected images to Base64 encoded strings
						for (Uri uri : results) {
							// Each item is read whole into memory, Base64-encoded and handed to
							// MultipleImageCapture with its extension. A failure on one item is
							// logged, and the loop moves on to the next.
							try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
								byte[] bytes = getBytes(inputStream);
								String base64 = Base64.getEncoder().encodeToString(bytes);
								String ext = FileUtils.getFileExtension(context, uri);
								isBase64 = true;
								MultipleImageCapture.getInstance().setImageData(base64, ext);

								// Decodes the string again and compares it with the source bytes.
								// A mismatch is only logged, and the payload is kept.
								byte[] decodedBytes = Base64.getDecoder().decode(base64);
								boolean isMatch = Arrays.equals(bytes, decodedBytes);
								if (!isMatch) {
									Log.e("Error", "Base64 encoding/decoding mismatch");
								}
							} catch (Exception e) {
								e.printStackTrace();
								Log.e("Error", "Error converting image to Base64: ", e);
							}
						}
					}
				}
			}
		} else if (requestCode == REQUEST_IMAGE_CAPTURE_OR_UPLOAD) {
			if (resultCode == Activity.RESULT_OK) {
				// A data Intent's URI takes priority, and the photo path from openCamera is the
				// fallback, because ACTION_IMAGE_CAPTURE with EXTRA_OUTPUT may return no data.
				Uri imageUri = null;

				if (data != null) {
					imageUri = data.getData();
				}

				if (imageUri == null && mCameraPhotoPath != null) {
					imageUri = Uri.parse(mCameraPhotoPath);
				}

				if (imageUri != null) {
					// Convert image to Base64
					String base64String = ImageUtils.uriToBase64(imageUri, 1200, 1200, 80);
					if (base64String != null) {
						isBase64 = true;
						// The extension is always recorded as 'jpeg' on this path.
						ImageCapture.getInstance().setImageData(base64String, "jpeg");
					} else {
						Log.e("onActivityResult", "Base64 conversion failed");
					}
				} else {
					Log.e("onActivityResult", "Captured photo URI is null");
				}
			}
		} else if (requestCode == REQUEST_FILE_UPLOAD) {
			if (resultCode == Activity.RESULT_OK) {
				if (data != null && data.getData() != null) {
					Uri fileUri = data.getData();
					// Checks a single file against 5,242,880 bytes (5 MB). A larger file shows a
					// toast and returns before any encoding, leaving isBase64 unchanged.
					long fileSizeInBytes = FileUtils.getFileSize(context, fileUri);
					long maxSizeInBytes = 5 * 1024 * 1024; // 5MB in bytes

					if (fileSizeInBytes > maxSizeInBytes) {
						Toast.makeText(context, "File size exceeds 5MB limit", Toast.LENGTH_SHORT).show();
						return;
					}

					// A null Base64 result stores nothing and leaves the flag as it was.
					String base64 = FileUtils.uriToBase64(context, fileUri);
					String ext = FileUtils.getFileExtension(context, fileUri);
					if (base64 != null) {
						isBase64 = true;
						ImageCapture.getInstance().setImageData(base64, ext);
					}
				} else {
					Log.e("111", "File upload result data is null");
				}
			}
		} else if (requestCode == REQUEST_VIDEO_CAPTURE) {
			if (resultCode == Activity.RESULT_OK) {
				// Needs the data Intent's URI; unlike the photo path, there is no saved-path
				// fallback for video.
				Uri videoUri = data != null ? data.getData() : null;
				if (videoUri != null) {
					String videoBase64 = VideoUtils.uriToCompressedBase64(context, videoUri);

					if (videoBase64 != null) {
						isVideoBase64 = true;
						VideoCapture.getInstance().setVideoData(videoBase64);
					} else {
						Log.e("Video", "Video base64 conversion failed");
					}
				} else {
					Log.e("Video", "Video URI is null");
				}
			}
		} else if (requestCode == CAMERA_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				// The camera screen returns, under the 'base64FileUri' extra, the path of a file
				// whose content is already Base64 text.
				String filePath = data.getStringExtra("base64FileUri");

				if (filePath != null) {
					try {
						File file = new File(filePath);
						byte[] bytes = Files.readAllBytes(file.toPath());
						// Uses Android's default charset, UTF-8, which reads Base64's ASCII text
						// unchanged.
						String imageBase64Data = new String(bytes); // Base64 data as String

						ImageCapture.getInstance().setImageData(imageBase64Data, "jpeg");
						isBase64 = true;

						// The temporary file is deleted only after the payload is stored. A failed
						// delete is logged and does not undo the capture.
						boolean deleted = file.delete();
						if (!deleted) {
							Log.w("Camera", "Failed to delete temporary Base64 file");
						}
					} catch (IOException e) {
						Log.e("Camera", "Error reading Base64 file", e);
					}
				} else {
					Log.e("Camera", "Base64 file path is null");
				}
			}
		}
	}

	// Helper method to convert InputStream to byte array
	private static byte[] getBytes(InputStream inputStream) throws IOException {
		// Copies the stream in 1024-byte chunks until read returns -1. The whole content ends up
		// in memory, so size limits must be applied before this is called, as the multi-image path
		// does.
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		int bufferSize = 1024;
		byte[] buffer = new byte[bufferSize];
		int len;
		while ((len = inputStream.read(buffer)) != -1) {
			byteBuffer.write(buffer, 0, len);
		}
		return byteBuffer.toByteArray();
	}

	@android.webkit.JavascriptInterface
	public String getImageData() {
		Map<String, String> map = new HashMap<String, String>();
		// Returns the pending payload as {"base64": ..., "ext": ...}, with '' for any missing
		// part.
		String imageData = ImageCapture.getInstance().getImageData();
		String ext = ImageCapture.getInstance().getExtension();
		map.put("base64", imageData != null ? imageData : "");
		map.put("ext", ext != null ? ext : "");

		// Reset state so the next capture works
		if (imageData != null && !imageData.isEmpty()) {
			// Clears the singleton after a non-empty read so each payload is handed out once; the
			// flag is lowered in either branch.
			isBase64 = false;
			ImageCapture.getInstance().clearImageData();
		} else {
			isBase64 = false;
		}

		JSONObject jsonObject = new JSONObject(map);
		return jsonObject.toString();
	}

	@android.webkit.JavascriptInterface
	public String getVideoData() {
		Map<String, String> map = new HashMap<String, String>();

		// The flag is lowered before reading; the stored video itself is not cleared here.
		isVideoBase64 = false;  // Reset the flag after getting data

		String video = VideoCapture.getInstance().getVideoData();
		map.put("videoBase64", video);

		JSONObject jsonObject = new JSONObject(map);
		return jsonObject.toString();
	}

	@android.webkit.JavascriptInterface
	public boolean isCaptured() {
		// The page polls this after starting a picker or camera. It turns true once
		// onActivityResult has stored an image or file payload.
		return isBase64;

	}

	@android.webkit.JavascriptInterface
	public boolean isVideoCapturedData() {
		return isVideoBase64;
	}

	@android.webkit.JavascriptInterface
	public void openCamera() throws IOException {
		// Call the main method with default parameters
		openCamera("both");
	}

	@android.webkit.JavascriptInterface
	public void openCamera(String cameraType) throws IOException {
		try {
			// Creates an empty temp JPEG in the activity cache and asks the camera app to write to
			// it through a FileProvider content URI. The same file is remembered in
			// mCameraPhotoPath as a file: URI, so onActivityResult can fall back to it.
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			File file = createFile();
			if (file != null) {
				mCameraPhotoPath = "file:" + file.getAbsolutePath();
				Uri imageUri = FileProvider.getUriForFile(mContext, mActivity.getApplicationContext().getPackageName() + ".fileprovider", file);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
				// 'front' and 'back' add lens hints below that camera apps may ignore; any other
				// value, including 'both', sends none.
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

				// Add extra flags to specify the camera type
				if ("front".equalsIgnoreCase(cameraType)) {
					intent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1); // Front camera
					intent.putExtra("android.intent.extras.CAMERA_FACING", 1); // Another flag for older devices
					intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true); // Some devices recognize this
				} else if ("back".equalsIgnoreCase(cameraType)) {
					intent.putExtra("android.intent.extras.LENS_FACING_BACK", 0); // Back camera
					intent.putExtra("android.intent.extras.CAMERA_FACING", 0); // Another flag for older devices
				}
				// "both" implies no extra specification needed
			}
			// The result arrives under REQUEST_IMAGE_CAPTURE_OR_UPLOAD, where
			// ImageUtils.uriToBase64 converts it before it is stored.
			mActivity.startActivityForResult(intent, REQUEST_IMAGE_CAPTURE_OR_UPLOAD);
		} catch (IOException e) {
			Log.e("openCamera", "Error opening camera", e);
		}
	}

	private File createFile() throws IOException {
		// The name is 'JPEG_' plus a yyyyMMdd_HHmmss timestamp and '_'. createTempFile adds a
		// random part and '.jpg', so two captures in the same second still get distinct files.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";
		return File.createTempFile(imageFileName, ".jpg", mActivity.getCacheDir());
	}

	@android.webkit.JavascriptInterface
	public void openCustomizeCamera(String type) {
		// Call the main method with default parameters
		openCustomizeCamera(type, "back");
	}

	@android.webkit.JavascriptInterface
	public void openCustomizeCamera(String type, String cameraType) {
		// invokeLivenessSdk is true only when type is exactly 'profile' (case-sensitive); the
		// one-argument form defaults the camera to 'back'.
		openCustomizeCamera(type, cameraType, "profile".equals(type));
	}

	@android.webkit.JavascriptInterface
	public void openCustomizeCamera(String type, String cameraType, boolean invokeLivenessSdk) {
		// Launches CameraActivity1 with the three settings as extras. Its result returns under
		// CAMERA_REQUEST_CODE and is read from the 'base64FileUri' extra.
		Intent intent = new Intent(mActivity, CameraActivity1.class);
		intent.putExtra("type", type);
		intent.putExtra("cameraType", cameraType);
		intent.putExtra("invokeLivenessSdk", invokeLivenessSdk);
		mActivity.startActivityForResult(intent, CAMERA_REQUEST_CODE);
	}

	/** Invoke JavaScript callback with JSON result for permission APIs. */
	void invokePermissionCallback(String callbackName, String jsonResult, boolean isError) {
		// Returns without calling the page when there is no MainActivity or no WebView, so the
		// page gets no answer in those cases.
		if (mActivity == null || !(mActivity instanceof MainActivity)) {
			return;
		}
		MainActivity activity = (MainActivity) mActivity;
		WebView wv = activity.getWebView();
		if (wv == null) {
			return;
		}
		// Escapes the JSON so it survives inside a double-quoted JS string literal. Backslashes
		// are doubled first, so the backslashes added later for quotes are not doubled again.
		// Example: [{"a":"b"}] becomes [{\"a\":\"b\"}], and JSON.parse restores the original
		// array.
		String escaped = jsonResult.replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
		// Run eval on UI thread
		String js = "try{var _r=JSON.parse(\"" + escaped + "\");typeof window." + callbackName + "==='function'&&window." + callbackName + "(_r," + isError + ");}catch(e){typeof window." + callbackName + "==='function'&&window." + callbackName + "([],true);}";
		// The script calls window[callbackName](parsed, isError) only if it is a function, and
		// calls the same function with ([], true) when parsing fails. callbackName is inserted
		// as-is, so it must be a plain identifier.
		final String finalJs = "javascript:" + js;
		// evaluateJavascript must run on the UI thread, while bridge calls and SDK callbacks may
		// arrive on other threads.
		activity.runOnUiThread(() -> wv.evaluateJavascript(finalJs, null));
	}

	/** Invoke JavaScript callback with a single boolean (for requestSinglePermission). */
	private void invokePermissionCallbackBoolean(String callbackName, boolean granted) {
		if (mActivity == null || !(mActivity instanceof MainActivity)) return;
		MainActivity activity = (MainActivity) mActivity;
		WebView wv = activity.getWebView();
		if (wv == null) return;
		// Passes only the boolean, e.g. window.cb(true), without the isError argument that
		// invokePermissionCallback adds.
		String js = "typeof window." + callbackName + "==='function'&&window." + callbackName + "(" + granted + ");";
		final String finalJs = "javascript:" + js;
		activity.runOnUiThread(() -> wv.evaluateJavascript(finalJs, null));
	}

	@android.webkit.JavascriptInterface
	public void deleteFirebaseToken() {
		// Stores this instance in a static field of FirebasePushNotification before the token
		// changes.
		FirebasePushNotification.mWebAppInterface = this;
		// Deletes the current FCM registration token and, only if that succeeds, requests a new
		// one. The new token is only logged here, and a failed delete is ignored.
		FirebaseMessaging.getInstance().deleteToken()
				.addOnCompleteListener(task -> {
					if (task.isSuccessful()) {
						// Token deleted successfully
						FirebaseMessaging.getInstance().getToken()
								.addOnSuccessListener(token -> {
									Log.d("FCM_TOKEN", "New Token: " + token);

								});
					}
				});
	}


}
