package com.software.dsp.youtuberearth.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.software.dsp.youtuberearth.MainActivity;
import com.software.dsp.youtuberearth.R;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Helpers shared by the screens: blank checks, connection state, dialogs and plain GET requests.
 */
public class Utils {

    // True for null or for a value whose text is blank
    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean checkInternetConnection(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // Opens MainActivity again, so the config is fetched again, when the config has not loaded
    // and the device is online; otherwise does nothing.
    public static void openMainActivityIfConnected(Activity activity) {
        if (activity != null && MainActivity.getHasError() && checkInternetConnection(activity)) {
            Intent intent = new Intent(activity, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
        }
    }

    public static void showProgress(ProgressDialog progressDialog, String message) {
        if (progressDialog != null) {
            progressDialog.setMessage(message);
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }
    }

    public static void dismissProgress(ProgressDialog progressDialog) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    // Asks to enable location; yes opens the location settings. The dialog argument is the
    // caller's field, which this cannot set: the shown dialog is returned for it.
    public static AlertDialog showGpsDisabledDialog(AlertDialog alertDialog, Context context, final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getString(R.string.global_gps_disabled_info))
                .setCancelable(true)
                .setPositiveButton(R.string.global_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int id) {
                        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(R.string.global_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int id) {
                        d.dismiss();
                    }
                });
        AlertDialog gpsDialog = builder.create();
        gpsDialog.show();
        return gpsDialog;
    }

    // GET request; the answer as a JSON object, or null on any failure or non-JSON answer
    public static JSONObject fetchJson(String url) {
        try {
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .build();
            Response response = client.newCall(request).execute();
            try {
                if (!response.isSuccessful() || response.body() == null) {
                    return null;
                }
                return new JSONObject(response.body().string());
            } finally {
                response.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // Drops double quotes and backslashes and trims, before a text is stored or sent
    public static String sanitizeText(String text) {
        if (text == null) {
            return null;
        }
        return text.replaceAll("[\"\\\\]", AppConstants.emptyString).trim();
    }

    public static String encodeForUrl(String text) {
        if (text == null) {
            return null;
        }
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return text;
        }
    }

    // versionName of the app, or "" when it cannot be read
    public static String getAppVersion(Context context) {
        try {
            String version = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            return version != null ? version : AppConstants.emptyString;
        } catch (Exception e) {
            return AppConstants.emptyString;
        }
    }
}
