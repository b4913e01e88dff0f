/*
 * Decrypts part of a byte array and returns an int, throwing DownloadError when it fails.
 */
package rock.paper.scissors.download;

public interface Decryptor {
    int decrypt(byte[] data, int offset, int length) throws DownloadError;
}
