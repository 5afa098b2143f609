/*
 * Turns Base64 text that holds gzip-compressed bytes back into the UTF-8 string it was made from.
 */
package kd.epm.epbs.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

/**
 * Compressed text.
 */
public class GZIPUtils {

    /**
     * Base64-decodes the text, then gunzips it into a UTF-8 string.
     */
    public static String unZipAndBase64(String data) {
        // Text that is not valid Base64 throws IllegalArgumentException here, before any stream
        // opens.
        byte[] zipped = Base64.getDecoder().decode(data);
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(zipped))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decoding only after every byte is read keeps a multi-byte character split across two
            // reads whole.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Bytes that are not gzip data end here as an unchecked exception.
            throw new UncheckedIOException(e);
        }
    }
}
