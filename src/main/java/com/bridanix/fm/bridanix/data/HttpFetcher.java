/*
 * Opens a connection and gives up on any status but 200. It then copies the body into memory in 8
 * KB chunks and decodes it, turning every failure into a logged null.
 */
package com.bridanix.fm.bridanix.data;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain GET of a URL's body.
 */
public class HttpFetcher {
    /**
     * Returns the body as UTF-8 text, or null when the request fails or the server does not answer
     * 200.
     */
    public String fetch(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Allows up to 5 s to connect and then 10 s for each read to wait for data.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e("HttpFetcher", url + " answered " + connection.getResponseCode());
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, and each chunk writes only the bytes
            // actually read.
            for (int read; (read = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, read);
            }
            return body.toString("UTF-8");
        } catch (Exception e) {
            Log.e("HttpFetcher", url + ": " + e);
            return null;
        } finally {
            // The connection is released on every path, including the early null return.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
