/*
 * Holds a zip4j ZipFile together with a destination path in one Serializable object; the
 * constructor fills only those two, and serialized is the one field left open to change.
 */
package rock.paper.scissors.download;

import java.io.Serializable;

import net.lingala.zip4j.ZipFile;

public final class ZipParameter implements Serializable {

    public boolean serialized = false;

    public final ZipFile zipFile;
    public final String entryName;
    public final String newFileName;
    public final String destination;

    /**
     * entryName and newFileName stay null, and serialized starts false.
     */
    public ZipParameter(ZipFile zipFile, String destination) {
        this.zipFile = zipFile;
        this.entryName = null;
        this.newFileName = null;
        this.destination = destination;
    }

}
