/*
 * Captures a generic Type at runtime, either from an anonymous subclass's type argument or from a
 * Type passed in. It stores the result of DownloadLog.canonicalize with its raw class and a hash
 * computed once.
 */
package rock.paper.scissors.download;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Objects;

public class TypeToken<T> {

    public final Type type;

    // cached field hash code and raw type
    public final Class rawType;
    public final int cachedHash;

    public TypeToken() {
        Type superclass = getClass().getGenericSuperclass();
        // A subclass that does not parameterize TypeToken yields a plain Class here, which has no
        // type argument to read, so construction fails.
        if (superclass instanceof Class) {
            throw new RuntimeException("Missing type parameter.");
        }
        this.type = DownloadLog.canonicalize(((ParameterizedType) superclass).getActualTypeArguments()[0]);
        this.rawType = DownloadLog.getRawType(type);
        // type is final, so its hash is computed once and reused by hashCode.
        this.cachedHash = type.hashCode();
    }

    @Override public final boolean equals(Object o) {
        return o instanceof TypeToken && DownloadLog.equals(type, ((TypeToken<?>) o).type);
    }

    @Override public final int hashCode() {
        return cachedHash;
    }

    @Override public final String toString() {
        return DownloadLog.typeToString(type);
    }

    public TypeToken(Type type) {
        Objects.requireNonNull(type);
        this.type = DownloadLog.canonicalize(type);
        this.rawType = DownloadLog.getRawType(this.type);
        this.cachedHash = this.type.hashCode();
    }
}
