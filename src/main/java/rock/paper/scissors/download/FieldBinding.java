package rock.paper.scissors.download;

import java.io.Serializable;

import net.lingala.zip4j.ZipFile;

public final class FieldBinding implements Serializable {

    public boolean serialized = false;

    public final ZipFile filter;
    public final String serializedName;
    public final String typeName;
    public final String fieldName;

    /**
     * serializedName and typeName stay null, and serialized starts false.
     */
    public FieldBinding(ZipFile filter, String fieldName) {
        this.filter = filter;
        this.serializedName = null;
        this.typeName = null;
        this.fieldName = fieldName;
    }

}
