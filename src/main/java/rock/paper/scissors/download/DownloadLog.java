/*
 * The download library's logger and key function, its Type helpers (canonical form, raw type,
 * equality, printing), and the base of its instance allocators.
 */
package rock.paper.scissors.download;

import android.util.Log;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

public abstract class DownloadLog {

    public static void d(DownloadRequest request, String message) {
        // Every message goes under the "ndownload" tag, prefixed with the request's file name.
        Log.d("ndownload", request.fileName + ": " + message);
    }

    /**
     * The MD5 of the text as 32 hex digits: the key of a download row and of a zip's unpacked
     * names.
     */
    public static String keyOf(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // BigInteger with signum 1 reads the digest as non-negative, and %032x pads with
            // leading zeros. A digest whose first byte is 0x0a still gives 32 digits starting
            // "0a".
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * "speed (done MB / total MB)", the speed in bytes per second and done as percent of total.
     */
    public static String formatProgress(int percent, float speed, long total) {
        // Speeds of 1048576 bytes per second or more show as MB/s, and lower ones as KB/s. Both
        // use two decimals and Locale.US, so the decimal mark is a dot; for example, 2097152 gives
        // "2.00MB/s".
        String rate = speed >= 1024 * 1024
                ? String.format(Locale.US, "%.2fMB/s", speed / 1024 / 1024)
                : String.format(Locale.US, "%.2fKB/s", speed / 1024);
        float totalMb = total / 1024F / 1024F;
        // The done amount comes from percent, not from a byte count. With total 104857600 and
        // percent 25, this gives "(25.00MB / 100.00MB)".
        return String.format(Locale.US, "%s (%.2fMB / %.2fMB)", rate, totalMb * percent / 100, totalMb);
    }

    /**
     * Array classes and generic arrays become a GenericArrayTypeImpl; other types stay as they are.
     */
    public static Type canonicalize(Type type) {
        // An array class becomes a GenericArrayTypeImpl, and its component is canonicalized
        // recursively, so int[][] becomes a nested pair of impls.
        if (type instanceof Class && ((Class) type).isArray()) {
            return new GenericArrayTypeImpl(canonicalize(((Class) type).getComponentType()));
        }
        // The instanceof check keeps an existing GenericArrayTypeImpl as it is. A foreign generic
        // array is rewrapped with its component left as given.
        if (type instanceof GenericArrayType && !(type instanceof GenericArrayTypeImpl)) {
            return new GenericArrayTypeImpl(((GenericArrayType) type).getGenericComponentType());
        }
        return type;
    }

    public static Class getRawType(Type type) {
        if (type instanceof Class) {
            return (Class) type;
        } else if (type instanceof ParameterizedType) {
            return (Class) ((ParameterizedType) type).getRawType();
        } else if (type instanceof GenericArrayType) {
            Type component = ((GenericArrayType) type).getGenericComponentType();
            // A generic array maps to the class of a zero-length array of its component's raw
            // type, so List<String>[] gives List[].
            return Array.newInstance(getRawType(component), 0).getClass();
        } else if (type instanceof WildcardType) {
            // A wildcard always has at least one upper bound, Object if none is declared, so index
            // 0 exists; ? extends Number gives Number.
            return getRawType(((WildcardType) type).getUpperBounds()[0]);
        }
        // Type variables and any other Type fall back to Object.
        return Object.class;
    }

    /**
     * Compares structurally rather than by class, so a GenericArrayTypeImpl equals a JDK generic
     * array type with an equal component.
     */
    public static boolean equals(Type a, Type b) {
        if (a == b) {
            return true;
        } else if (a instanceof ParameterizedType && b instanceof ParameterizedType) {
            ParameterizedType pa = (ParameterizedType) a;
            ParameterizedType pb = (ParameterizedType) b;
            // The owners are compared with Objects.equals because a top-level type has a null
            // owner.
            return Objects.equals(pa.getOwnerType(), pb.getOwnerType())
                    && pa.getRawType().equals(pb.getRawType())
                    && Arrays.equals(pa.getActualTypeArguments(), pb.getActualTypeArguments());
        } else if (a instanceof GenericArrayType && b instanceof GenericArrayType) {
            return arrayTypeEquals((GenericArrayType) a, (GenericArrayType) b);
        } else if (a instanceof WildcardType && b instanceof WildcardType) {
            WildcardType wa = (WildcardType) a;
            WildcardType wb = (WildcardType) b;
            // Type arguments and bounds are compared with their own equals methods, not
            // recursively with this one.
            return Arrays.equals(wa.getUpperBounds(), wb.getUpperBounds())
                    && Arrays.equals(wa.getLowerBounds(), wb.getLowerBounds());
        } else if (a instanceof TypeVariable && b instanceof TypeVariable) {
            TypeVariable va = (TypeVariable) a;
            TypeVariable vb = (TypeVariable) b;
            // Two type variables match only when they share the same declaring element and have
            // the same name.
            return va.getGenericDeclaration() == vb.getGenericDeclaration() && va.getName().equals(vb.getName());
        }
        // Any other pair, such as two Classes or two different kinds, falls to a.equals(b), and a
        // null a gives false.
        return a != null && a.equals(b);
    }

    public static boolean arrayTypeEquals(GenericArrayType a, GenericArrayType b) {
        return equals(a.getGenericComponentType(), b.getGenericComponentType());
    }

    public static String typeToString(Type type) {
        // A Class prints by getName, so int[] shows as "[I" and a nested class as Outer$Inner.
        // Other types use toString.
        return type instanceof Class ? ((Class) type).getName() : type.toString();
    }

    /**
     * Throws UnsupportedOperationException for an interface or an abstract class, which no
     * allocator can instantiate.
     */
    public static void checkType(Class type) {
        // Interfaces are checked first because their modifiers also include abstract, which would
        // otherwise produce the abstract-class message.
        if (type.isInterface()) {
            throw new UnsupportedOperationException("Cannot allocate interface " + type.getName());
        }
        if (Modifier.isAbstract(type.getModifiers())) {
            throw new UnsupportedOperationException("Cannot allocate abstract class " + type.getName());
        }
    }

    /**
     * Delegates to invokeFor, which throws at this level, so a subclass overrides invokeFor to
     * return an instance.
     */
    public Object allocate(Class type) throws Exception {
        return invokeFor(type);
    }

    public Object invokeFor(Class type) throws Exception {
        throw new UnsupportedOperationException("Cannot allocate " + type);
    }
}
