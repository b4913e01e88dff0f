/*
 * Represents an array type by its component type, canonicalized through DownloadLog.canonicalize
 * at construction.
 */
package rock.paper.scissors.download;

import java.io.Serializable;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Type;

public final class GenericArrayTypeImpl implements GenericArrayType, Serializable {

    public final Type componentType;

    public GenericArrayTypeImpl(Type type) {
        componentType = DownloadLog.canonicalize(type);
    }

    @Override
    public final boolean equals(Object o) {
        // Any GenericArrayType implementation can compare equal, with the comparison left to
        // DownloadLog.arrayTypeEquals.
        return o instanceof GenericArrayType && DownloadLog.arrayTypeEquals(this, (GenericArrayType) o);
    }

    @Override
    public final Type getGenericComponentType() {
        return componentType;
    }

    @Override
    public final int hashCode() {
        return componentType.hashCode();
    }

    @Override
    public final String toString() {
        // Appends [] to the component's text from DownloadLog.typeToString.
        return DownloadLog.typeToString(componentType) + "[]";
    }
}
