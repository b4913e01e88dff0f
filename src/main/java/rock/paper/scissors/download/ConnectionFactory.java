/*
 * Opens HTTP GET connections, optionally ranged, and through decrypt XORs byte buffers in place
 * with masks from a ZipCryptoKeys object read from the same shared field.
 */
package rock.paper.scissors.download;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class ConnectionFactory implements Decryptor {

    public Object connection;

    /**
     * Opens a GET request with 5-second connect and read timeouts and does not follow redirects.
     * Synchronized because the blocks of one download share this factory and its field.
     */
    public final synchronized HttpURLConnection openConnection(String urladdress,long start, long end) throws IOException {
        connection = (HttpURLConnection) new URL(urladdress).openConnection();
        ((HttpURLConnection) connection).setReadTimeout(5000);
        ((HttpURLConnection) connection).setConnectTimeout(5000);
        ((HttpURLConnection) connection).setRequestMethod("GET");
        ((HttpURLConnection) connection).setDoInput(true);
        // A Range header is sent only when neither bound is -1; bounds are inclusive, so start 0
        // and end 1023 request 1024 bytes.
        if (start != -1 && end != -1) {
            ((HttpURLConnection) connection).setRequestProperty("Range", "bytes=" + start + "-" + end);
        }
        ((HttpURLConnection) connection).setInstanceFollowRedirects(false);
        ((HttpURLConnection) connection).connect();

        return (HttpURLConnection) connection;

    }

    @Override
    public final int decrypt(byte[] data, int offset, int length) throws DownloadError {

        if (offset < 0 || length < 0)
            throw new DownloadError("one of the input parameters were null in standard decrypt data");

        for (int i = offset; i < (offset + length); i++) {

            int mask = ((ZipCryptoKeys) connection).decryptByte();

            // Masking with 0xFF gives the unsigned value, so byte -1 becomes 255 before the XOR.
            int j = (data[i] & 0xFF);

            // For each byte the mask is read first, then updateKeys gets the XOR result rather
            // than the input byte.
            byte encrypted = (byte) (j ^ mask);

            ((ZipCryptoKeys) connection).updateKeys(encrypted);

            data[i] = encrypted;
        }

        // Returns length unchanged; length 0 leaves data untouched.
        return length;
    }
}
