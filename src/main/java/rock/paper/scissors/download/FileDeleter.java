/*
 * Deletes files when run: mode 0 treats the payload as a List of File and deletes each, and any
 * other mode casts it to a single File.
 */
package rock.paper.scissors.download;

import java.io.File;
import java.io.Serializable;
import java.util.List;

public final class FileDeleter implements Runnable {
    public final Object payload;
    public final int mode;


    public FileDeleter(Serializable filePaths, int operation) {
        mode = operation;
        payload = filePaths;
    }


    @Override
    public final void run() {

        int op = mode;
        Object obj = payload;
        switch (op){
            case 0:
                for (File path : (List<File>) obj) {
                    // Exceptions are caught per file, so one failure does not stop deletion of the
                    // rest; delete results are not checked.
                    try {
                        path.getAbsolutePath();
                        path.delete();
                    } catch (Exception ignored) {
                        continue;
                    }
                }
                break;
            default:
                ((File) obj).delete();
                break;
        }

    }


}
