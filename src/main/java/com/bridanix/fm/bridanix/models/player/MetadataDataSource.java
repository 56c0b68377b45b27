/*
 * open must come before read: it connects, stores the connection and picks the stream that read
 * passes through to. close only disconnects. The field is volatile, so a value cleared by one
 * thread is seen by the others.
 */
package com.bridanix.fm.bridanix.models.player;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The player's data source for a stream URL: asks the server for ICY metadata and, when it sends
 * them, reads the body through IcyInputStream so the stream titles reach the parser.
 */
public class MetadataDataSource implements DataSource {
    private final MetadataParser parser;
    private volatile HttpURLConnection connection;
    private InputStream stream;

    public MetadataDataSource(MetadataParser parser) {
        this.parser = parser;
    }

    @Override
    public long open(Uri uri) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        this.connection = connection;
        connection.setRequestProperty("Icy-MetaData", "1");
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException(uri + " answered " + connection.getResponseCode());
        }
        // icy-metaint is the number of audio bytes between metadata blocks. Without that header
        // the value is 0, and the body is read as it is.
        int interval = connection.getHeaderFieldInt("icy-metaint", 0);
        InputStream body = connection.getInputStream();
        stream = interval > 0 ? new IcyInputStream(body, interval, parser, null) : body;
        // Returns -1 when the server sends no length.
        return connection.getContentLengthLong();
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return stream.read(buffer, offset, length);
    }

    @Override
    public void close() {
        // The field is cleared before disconnecting, so a second close finds null and does
        // nothing.
        HttpURLConnection connection = this.connection;
        this.connection = null;
        if (connection != null) {
            connection.disconnect();
        }
    }
}
