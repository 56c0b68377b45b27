package com.bridanix.fm.bridanix.models.player;

import android.util.Log;

import com.bridanix.fm.bridanix.BridanixApplication;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Strips ICY metadata blocks out of an audio stream, so callers see only audio bytes, and forwards
 * the parsed key-value pairs.
 */
public class IcyInputStream extends FilterInputStream {

    /**
     * Charset used for converting the meta data to a String.
     */
    protected String charset;

    /**
     * The length of the meta data blocks.
     */
    protected int metaInterval;

    /**
     * Bytes until next metadata block.
     */
    protected int bytesUntilMetadata;

    /**
     * Buffer holding metadata content.
     * Grown to 16*<metadata size> when a larger block is read.
     */
    protected byte[] metadataBuffer;

    /**
     * The registered listener for metadata entries.
     */
    protected PlayerMessageListener listener;


    /**
     * Creates a new stream for reading ICY protocol data.
     *
     * @param in       the original stream with the ICY data
     * @param interval the meta interval
     * @param listener the listener
     * @param charset  the charset for the contents, or
     *                 {@code null} for the default (UTF-8)
     */
    public IcyInputStream(InputStream in, int interval,
                               PlayerMessageListener listener,
                               String charset) {
        super(in);

        metaInterval = interval;
        this.listener = listener;
        this.charset = (charset != null) ? charset : "UTF-8";

        // The first metadata block follows after exactly interval audio bytes.
        bytesUntilMetadata = metaInterval;

        metadataBuffer = new byte[128];
    }


    /**
     * Reads new metadata, notifies the listener if found.
     */
    protected void readMetadata() throws IOException {
        // called when bytesUntilMetadata is already 0,
        // but reset it already here to protect against
        // recursive listener calls
        bytesUntilMetadata = metaInterval;

        // first byte is metadata length divided by 16
        int mdLen = in.read();
        // A zero length byte means no metadata this interval; -1 at EOF is also treated as empty.
        if (mdLen < 1)
            return; // empty metadata, done

        // need to increase buffer size?
        mdLen <<= 4;
        if (metadataBuffer.length < mdLen) {
            metadataBuffer = null; // help gc a little
            metadataBuffer = new byte[mdLen];
        }

        // how much valid data should the buffer contain?
        int read = readFully(metadataBuffer, 0, mdLen);

        // trim trailing zeroes to end of read data or first zero
        int end = 0;
        // The text stops at the first zero byte, since blocks are padded with zeros.
        while (end < read) {
            if (metadataBuffer[end] != 0)
                end++;
            else
                break;
        }

        // convert the bytes to a String
        String md;
        try {
            md = new String(metadataBuffer, 0, end, charset);
        } catch (Exception x) {
            Log.e("IcyInputStream", "Cannot convert bytes to String");
            BridanixApplication.getInstance().sendException(x);

            // don't call listener in this case
            return;
        }

        parseMetadata(md);
    }

    protected void parseMetadata(String metadata) {

        // Values containing ';' are split, so a StreamTitle such as 'A;B' arrives cut short.
        final String[] lines = metadata.split(";");
        for (String line : lines) {

            final int eqidx = line.indexOf('=');
            // a key needs at least one character before '='
            if (eqidx >= 1) {
                final String value;
                boolean wrappedInQuotes =
                        (eqidx + 1 < line.length()) &&
                                (line.charAt(eqidx + 1) == '\'') &&
                                (line.charAt(line.length() - 1) == '\'');
                // Quotes are removed only when both the first value character and the last line
                // character are quotes; for StreamTitle='X', value is X.
                if (wrappedInQuotes)
                    value = line.substring(eqidx + 2, line.length() - 1);
                else if (eqidx + 1 < line.length())
                    value = line.substring(eqidx + 1);
                else
                    value = "";

                final String key = line.substring(0, eqidx);
                if (listener != null)
                    listener.onMessage(key, value);

            } // eqidx valid
        } // for lines
    }


    /**
     * Reads from the stream until the length is reached or EOF.
     * This is a helper method.
     *
     * @param b   the array to store into
     * @param off the offset for storing
     * @param len the desired length to read
     * @return the number of bytes read, or less
     * if EOF has been reached
     * @throws IOException in case of a read error
     */
    protected final int readFully(byte[] b, int off, int len)
            throws IOException {
        int count = off;
        while (len > 0) {
            final int read = in.read(b, count, len);
            if (read == -1)
                break;
            count += read;
            len -= read;
        }
        // Returns bytes actually read, which may be fewer than len at EOF.
        return count - off;
    }


    // ------------------------------------------------------------------------
    // java.io.InputStream related methods
    // ------------------------------------------------------------------------

    /**
     * Returns the next byte from the underlying stream and reads the
     * following metadata block once the meta interval is reached.
     *
     * @return the next byte from the stream
     * @throws IOException in case of an I/O error
     */
    @Override
    public int read() throws IOException {
        int result = super.read();
        // The countdown also runs on EOF, when super.read returns -1.
        bytesUntilMetadata--;
        if (bytesUntilMetadata == 0)
            readMetadata();
        return result;
    }


    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // Never reads past the next metadata boundary, so audio and metadata bytes are never mixed
        // in one call.
        int read = in.read(b, off,
                (bytesUntilMetadata < len) ? bytesUntilMetadata : len);
        // A -1 return at EOF is subtracted too, which raises the counter.
        if (bytesUntilMetadata == read)
            readMetadata();
        else
            bytesUntilMetadata -= read;
        return read;
    }
}
