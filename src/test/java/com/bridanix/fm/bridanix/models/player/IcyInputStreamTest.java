/*
 * Checks that IcyInputStream, with a metadata interval of 16, strips the metadata blocks that
 * follow each 16 audio bytes, hands each title to the MetadataParser's listener and passes the
 * audio through unchanged, whatever the sizes of the reads.
 */
package com.bridanix.fm.bridanix.models.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class IcyInputStreamTest {

    @Test
    public void titlesAreTakenOutOfAStreamWithSeveralOfThem() throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        ByteArrayOutputStream audio = new ByteArrayOutputStream();
        // The null middle entry becomes a zero-length block, which carries no title, so three
        // blocks give two titles.
        String[] blocks = {"StreamTitle='Artist A - Song A';StreamUrl='';", null, "StreamTitle='B';"};
        for (int i = 0; i < blocks.length; i++) {
            byte[] chunk = new byte[16];
            java.util.Arrays.fill(chunk, (byte) (i + 1));
            stream.write(chunk);
            audio.write(chunk);
            stream.write(metadata(blocks[i]));
        }
        // Three trailing bytes, fewer than an interval, end the stream partway through a chunk.
        stream.write(new byte[]{9, 9, 9});
        audio.write(new byte[]{9, 9, 9});

        MetadataParser parser = new MetadataParser();
        List<String> titles = new ArrayList<>();
        parser.setTitleListener(titles::add);
        IcyInputStream icy = new IcyInputStream(new ByteArrayInputStream(stream.toByteArray()), 16, parser, null);
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        // One single-byte read, then reads of 7 bytes, so reads straddle the boundaries between
        // audio chunks and metadata blocks.
        read.write(icy.read());
        byte[] buffer = new byte[7];
        for (int n; (n = icy.read(buffer, 0, buffer.length)) != -1; ) {
            read.write(buffer, 0, n);
        }

        assertEquals(List.of("Artist A - Song A", "B"), titles);
        assertArrayEquals(audio.toByteArray(), read.toByteArray());
    }

    /** A metadata block: its length in units of 16, then the zero-padded text; null for none. */
    private static byte[] metadata(String text) {
        if (text == null) {
            return new byte[]{0};
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // Example: "StreamTitle='B';" is 16 bytes, so the length byte is (16 + 15) / 16 = 1 and
        // the block is 17 bytes; a 17-byte text would give 2 and 33.
        byte[] block = new byte[1 + (bytes.length + 15) / 16 * 16];
        block[0] = (byte) ((bytes.length + 15) / 16);
        System.arraycopy(bytes, 0, block, 1, bytes.length);
        return block;
    }
}
