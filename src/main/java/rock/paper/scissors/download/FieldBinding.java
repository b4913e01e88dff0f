package rock.paper.scissors.download;

import java.io.Serializable;

public final class FieldBinding implements Serializable {

    public boolean serialized = false;

    public final FieldFilter filter;
    public final String serializedName;
    public final String typeName;
    public final String fieldName;

    /**
     * serializedName and typeName stay null, and serialized starts false.
     */
    public FieldBinding(FieldFilter filter, String fieldName) {
        this.filter = filter;
        this.serializedName = null;
        this.typeName = null;
        this.fieldName = fieldName;
    }

}
