package rock.paper.scissors.download;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the plain files of a folder, the ones that cleanStaleFiles may delete.
 */
public final class StaleFileFilter implements FileFilter {
    @Override
    public final boolean accept(File file) {
        return file.isFile();
    }
}
