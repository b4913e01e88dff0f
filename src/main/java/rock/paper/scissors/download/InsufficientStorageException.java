package rock.paper.scissors.download;

/**
 * The device has too little free space for the downloads and their unpacked files.
 */
public final class InsufficientStorageException extends Exception {
}
