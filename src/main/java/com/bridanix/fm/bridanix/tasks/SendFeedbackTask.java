/*
 * Posts user feedback to a given URL in the background, as a form-encoded body holding the
 * message, with device details appended, and the sender's email. Failures and non-200 responses
 * are logged and reported as exceptions. The task returns an empty string every time, so the
 * caller learns nothing about the outcome.
 */
package com.bridanix.fm.bridanix.tasks;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.bridanix.fm.bridanix.BridanixApplication;

import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class SendFeedbackTask extends AsyncTask<String, String, String> {
    private String url;
    private String email;
    private String message;

    public SendFeedbackTask(String url, String email, String message) {
        this.url = url;
        this.email = email;
        this.message = message;
    }

    /**
     * Builds the body from the fixed keys text and email; both values are URL-encoded as UTF-8 so
     * spaces, newlines and ampersands cannot break the form fields.
     */
    private String buildBody() {
        message += "\n\nОтправлено из Android:\n" + deviceInfo();

        try {
            return "text=" + URLEncoder.encode(message, "UTF-8") + "&email=" + URLEncoder.encode(email, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // Java guarantees UTF-8 support, so this empty-body branch is not expected to run.
            return "";
        }
    }

    /**
     * Plain-text block of manufacturer, model, API level and release string, one item per line.
     */
    private String deviceInfo() {
        return "vendor - " + Build.MANUFACTURER
                + "\n" + "model - " + Build.MODEL
                + "\n" + "version API - " + Build.VERSION.SDK_INT
                + "\n" + "version Release - " + Build.VERSION.RELEASE;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... strings) {
        // Making HTTP request
        try {
            Log.d("SendFeedbackTask", "url: " + url);

            URL targetUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) targetUrl.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            // Output must be enabled before getOutputStream is called; otherwise HttpURLConnection
            // refuses to provide a body stream.
            connection.setRequestMethod("POST");

            // The writer is closed once written, and the response is read only to check its
            // status code.
            OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
            out.write(buildBody());
            out.flush();
            out.close();

            // Waits for the server's reply. Only 200 counts as success, so any other code,
            // including other 2xx codes, is reported as an error.
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {

                String msg = "Error while sending email. Server responded with code: " + responseCode;
                Log.e("SendFeedbackTask", msg);
                BridanixApplication.getInstance().sendException(new Exception(msg));
            }
            connection.disconnect();

        } catch (Exception e) {
            Log.e("SendFeedbackTask", e.toString());
            BridanixApplication.getInstance().sendException(e);
        }

        return "";
    }
}
