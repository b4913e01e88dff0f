/*
 * Unit tests pin down the behaviour of the download code's small helpers, each test driving one
 * group through its entry points and checking the results with JUnit assertions. Type tokens and
 * generic array types are compared against the types that reflection reports for this class's own
 * fields. The ZipCrypto test builds its ciphertext with a local key update, so the decrypt path
 * has an independent reference. Files and links are made in a per-test temporary folder, and the
 * linked-iterator test builds its list by hand on an EntryMap header.
 */
package rock.paper.scissors.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.solvoza.mod.lib.ndownload.DownloadPair;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.AbstractList;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SmallPartsTest {

    /**
     * TemporaryFolder gives each test a fresh directory and deletes it afterwards, so the file
     * test's names f, link, a, b and c never clash between runs.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // Fields read only for their generic types.
    List<String> listField;
    /**
     * Reflection reports this field as a JDK GenericArrayType of List<String>, the reference that
     * GenericArrayTypeImpl is compared with below.
     */
    List<String>[] arrayField;
    List<? extends Number> wildcardField;

    /**
     * Reads a field's declared generic type, so List<String> comes back as a ParameterizedType
     * rather than the bare List class; an unknown name throws NoSuchFieldException.
     */
    private static Type typeOf(String field) throws Exception {
        return SmallPartsTest.class.getDeclaredField(field).getGenericType();
    }

    @Test
    public void typeTokensAndGenericArraysCompareByType() throws Exception {
        // The anonymous subclass lets TypeToken read List<String> from its generic superclass;
        // building TypeToken<Object> directly has no such superclass, hence the "Missing type
        // parameter." failure checked below.
        TypeToken<List<String>> token = new TypeToken<List<String>>() {};
        assertEquals(typeOf("listField"), token.type);
        assertEquals(List.class, token.rawType);
        assertEquals(new TypeToken<>(typeOf("listField")), token);
        assertEquals(new ListTypeToken(), token);
        assertEquals(new ListTypeToken().hashCode(), token.hashCode());
        RuntimeException e = assertThrows(RuntimeException.class, () -> new TypeToken<Object>());
        assertEquals("Missing type parameter.", e.getMessage());

        TypeToken<String[]> array = new TypeToken<String[]>() {};
        assertTrue(array.type instanceof GenericArrayTypeImpl);
        assertEquals(String[].class, array.rawType);
        assertEquals(new TypeToken<>(String[].class), array);
        assertNotEquals(new TypeToken<>(String.class), array);

        // Equality must hold in both directions and with matching hash codes, so tokens built from
        // JDK types and from GenericArrayTypeImpl can be mixed as keys in hash maps.
        GenericArrayType jdk = (GenericArrayType) typeOf("arrayField");
        GenericArrayTypeImpl ours = new GenericArrayTypeImpl(typeOf("listField"));
        assertEquals(ours, jdk);
        assertEquals(jdk, ours);
        assertEquals(jdk.hashCode(), ours.hashCode());
        assertNotEquals(new GenericArrayTypeImpl(String.class), jdk);
        // getRawType maps a generic array to an array of its raw component (List<String>[] gives
        // List[]), a wildcard to its upper bound (? extends Number gives Number), and a type
        // variable such as List's E to Object.
        assertEquals(List[].class, DownloadLog.getRawType(jdk));
        Type wildcard = ((ParameterizedType) typeOf("wildcardField")).getActualTypeArguments()[0];
        assertEquals(Number.class, DownloadLog.getRawType(wildcard));
        assertEquals(Object.class, DownloadLog.getRawType(List.class.getTypeParameters()[0]));
    }

    @Test
    public void downloadPairJsonNames() {
        Gson gson = new Gson();
        Type type = new RangeMapTypeToken().type;
        HashMap<Integer, DownloadPair<Long, Long>> ranges = new HashMap<>();
        ranges.put(3, DownloadPair.create(10L, 20L));
        // Gson writes the Integer key 3 as the string "3" and the pair's fields as a and b.
        String json = gson.toJson(ranges, type);
        assertEquals("{\"3\":{\"a\":10,\"b\":20}}", json);
        assertEquals(ranges, gson.fromJson(json, type));
        // Reading also accepts the names first and second, so JSON written with those names still
        // yields the same pair.
        HashMap<Integer, DownloadPair<Long, Long>> old = gson.fromJson("{\"7\":{\"first\":1,\"second\":2}}", type);
        assertEquals(DownloadPair.create(1L, 2L), old.get(7));
    }

    @Test
    public void numbersParsedFromText() {
        // 4294967297 is 2^32 + 1, so narrowing to int keeps the low 32 bits and gives 1; the
        // fractional "2.9" truncates to 2 for both int and long.
        assertEquals(1, new StringNumber("4294967297").intValue());
        assertEquals(2, new StringNumber("2.9").intValue());
        assertEquals(2L, new StringNumber("2.9").longValue());
        assertNotEquals(new StringNumber("1"), new StringNumber("1.0"));
        assertThrows(NumberFormatException.class, () -> new StringNumber("abc").intValue());

        // The range includes begin and excludes end: indices 1 to 4 of "x0042y" give "0042", which
        // parses to 42, and an empty range such as 1 to 1 gives 0. A negative begin, an end past
        // the text, a begin after the end, a minus sign or a space all throw.
        assertEquals(42, TimeParseUtils.parseIntRange("x0042y", 1, 5));
        assertEquals(0, TimeParseUtils.parseIntRange("x", 1, 1));
        assertThrows(NumberFormatException.class, () -> TimeParseUtils.parseIntRange("12", -1, 2));
        assertThrows(NumberFormatException.class, () -> TimeParseUtils.parseIntRange("12", 0, 3));
        assertThrows(NumberFormatException.class, () -> TimeParseUtils.parseIntRange("12", 2, 1));
        assertThrows(NumberFormatException.class, () -> TimeParseUtils.parseIntRange("-1", 0, 2));
        assertThrows(NumberFormatException.class, () -> TimeParseUtils.parseIntRange("1 ", 0, 2));
        assertTrue(TimeParseUtils.charMatchesAt("ab", 1, 'b'));
        // An index past the end answers false rather than throwing.
        assertFalse(TimeParseUtils.charMatchesAt("ab", 2, 'b'));
    }

    @Test
    public void factoriesAndComparator() {
        Class<?>[] kinds = {ConcurrentHashMap.class, TreeMap.class, LinkedHashMap.class, EntryMap.class,
                TreeSet.class, LinkedHashSet.class, ArrayDeque.class, ArrayList.class};
        for (int kind = 0; kind < kinds.length; kind++) {
            // Each kind index from 0 to 7 selects the class at that position in kinds, so
            // reordering the array changes what this loop expects.
            assertEquals(kinds[kind], new CollectionFactory(kind).create().getClass());
        }
        // An index outside those eight, -1 here, falls back to a ConcurrentSkipListMap, and each
        // create call returns a new instance.
        Factory other = new CollectionFactory(-1);
        assertEquals(ConcurrentSkipListMap.class, other.create().getClass());
        assertNotSame(other.create(), other.create());

        NaturalOrderComparator comparator = new NaturalOrderComparator();
        assertTrue(comparator.compare("a", "b") < 0);
        assertTrue(comparator.compare(2, 1) > 0);
        assertThrows(ClassCastException.class, () -> comparator.compare(new Object(), "a"));
    }

    private static BaseLinkedIterator iterator(EntryMap map) {
        return new BaseLinkedIterator(map) {
            @Override
            public Object next() {
                return nextEntry();
            }
        };
    }

    @Test
    public void linkedIteratorWalksRemovesAndFailsFast() {
        EntryMap map = new EntryMap();
        // Each node is linked in just before the header, at the tail, which is why iteration
        // yields a, b, c in creation order.
        AvlNode a = new AvlNode(null, "a", map.header, map.header.prev);
        AvlNode b = new AvlNode(null, "b", map.header, map.header.prev);
        AvlNode c = new AvlNode(null, "c", map.header, map.header.prev);
        BaseLinkedIterator it = iterator(map);
        assertSame(a, it.next());
        assertSame(b, it.next());
        // Removing b bumps modCount to 1 and splices a and c together; the iterator stays usable
        // after its own removal, but a second remove before next is refused.
        it.remove();
        assertEquals(1, map.modCount);
        assertSame(c, a.next);
        assertSame(a, c.prev);
        assertThrows(IllegalStateException.class, it::remove);
        assertSame(c, it.next());
        assertFalse(it.hasNext());
        assertThrows(NoSuchElementException.class, it::next);

        // An iterator created before modCount changes fails fast on its next call.
        BaseLinkedIterator stale = iterator(map);
        map.modCount++;
        assertThrows(ConcurrentModificationException.class, stale::next);
    }

    @Test
    public void decryptReversesZipCrypto() throws Exception {
        byte[] password = "secret".getBytes(StandardCharsets.UTF_8);
        byte[] plain = "Zip \u00ff\u00fe crypto text".getBytes(StandardCharsets.UTF_8);
        int[] k = {0x12345678, 0x23456789, 0x34567890};
        ZipCryptoKeys keys = new ZipCryptoKeys();
        System.arraycopy(k, 0, keys.keys, 0, 3);
        for (byte p : password) {
            update(k, p);
            keys.updateKeys(p);
        }
        // Two spare leading bytes check that decrypt honours the offset and leaves the bytes
        // before it at zero.
        byte[] data = new byte[plain.length + 2];
        for (int i = 0; i < plain.length; i++) {
            // The keystream byte is bits 8 to 15 of t * (t ^ 1), with t = (k2 & 0xFFFF) | 2; the
            // key update then takes the plaintext byte, which decryption must mirror.
            int t = (k[2] & 0xFFFF) | 2;
            data[i + 2] = (byte) (plain[i] ^ ((t * (t ^ 1)) >>> 8));
            update(k, plain[i]);
        }
        ConnectionFactory factory = new ConnectionFactory();
        // decrypt takes its keys from the connection field, so the keys already primed with the
        // password are placed there.
        factory.connection = keys;
        assertEquals(plain.length, factory.decrypt(data, 2, plain.length));
        assertArrayEquals(plain, Arrays.copyOfRange(data, 2, data.length));
        assertEquals(0, data[0] | data[1]);
        // A negative offset is reported as DownloadError rather than as an array index exception.
        assertThrows(DownloadError.class, () -> factory.decrypt(data, -1, 1));
    }

    /** The textbook ZipCrypto key update, with a bitwise CRC-32 step. */
    private static void update(int[] k, byte b) {
        // k0 and k2 each advance by one CRC-32 byte step; k2 takes the top byte of k1, which mixes
        // in k0's low byte through a multiply-and-add step.
        k[0] = crc(k[0], b);
        k[1] = (k[1] + (k[0] & 0xFF)) * 134775813 + 1;
        k[2] = crc(k[2], k[1] >>> 24);
    }

    private static int crc(int c, int b) {
        c ^= b & 0xFF;
        for (int i = 0; i < 8; i++) {
            // Each pass handles one bit of the reflected CRC-32, so eight passes consume the byte
            // mixed in above.
            c = (c >>> 1) ^ ((c & 1) != 0 ? 0xEDB88320 : 0);
        }
        return c;
    }

    @Test
    public void streamsMapBytesAndHonourLimits() throws IOException {
        ByteArrayInputStream bytes = new ByteArrayInputStream(new byte[] {(byte) 0xFF});
        boolean[] closed = {false};
        DelegatingInputStream in = new DelegatingInputStream(new InputSource() {
            public int read(byte[] buffer, int offset, int length) {
                return bytes.read(buffer, offset, length);
            }

            public void unread(PushbackInputStream stream, int byteCount) { }

            public void close() {
                closed[0] = true;
            }
        }) {};
        // The byte 0xFF must come back as 255, since -1 would signal the end of the stream; close
        // is passed through to the source.
        assertEquals(255, in.read());
        assertEquals(-1, in.read());
        in.close();
        assertTrue(closed[0]);

        RangeInputStream range = new RangeInputStream();
        range.source = new ByteArrayInputStream(new byte[] {1, 2, 3, 4, 5});
        range.buffer = new byte[1];
        // With a one-byte buffer and a limit of 3, a single read yields 1, a bulk read is cut to
        // the two bytes left within the limit, and the stream then ends; bytesRead counts all
        // three.
        range.limit = 3;
        assertEquals(1, range.read());
        assertEquals(2, range.read(new byte[10]));
        assertEquals(-1, range.read());
        assertEquals(3, range.bytesRead);
        // A limit of -1 lifts the cap, so the remaining bytes 4 and 5 become readable.
        range.limit = -1;
        assertEquals(2, range.read(new byte[10]));
    }

    @Test
    public void fileHelpersAndDeleter() throws IOException {
        Path file = tmp.newFile("f").toPath();
        FileUtils.setLastModified(file, FileTime.fromMillis(1_000_000_000_000L));
        assertEquals(1_000_000_000_000L, Files.getLastModifiedTime(file).toMillis());
        FileUtils.setPosixPermissions(file, new HashSet<>(PosixFilePermissions.fromString("r--r-----")));
        assertEquals("r--r-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)));
        Path link = file.resolveSibling("link");
        FileUtils.createSymlink(link, file, new FileAttribute<?>[0]);
        assertEquals(file, Files.readSymbolicLink(link));

        File a = tmp.newFile("a"), b = tmp.newFile("b"), c = tmp.newFile("c");
        // Both the list form and the single-file form delete what they are given and nothing else,
        // as c's survival shows.
        new FileDeleter(new ArrayList<>(List.of(a, b)), 0).run();
        assertFalse(a.exists() || b.exists());
        assertTrue(c.exists());
        new FileDeleter(c, 1).run();
        assertFalse(c.exists());
    }

    /**
     * It is public and static so that getMethod finds it and the invoker can call it with a null
     * receiver.
     */
    public static String nameOf(Class<?> type) {
        return type.getSimpleName();
    }

    @Test
    public void allocatorsCheckTypes() throws Exception {
        // The invoker hands the requested class to nameOf and returns its result for a concrete
        // class, while interfaces and abstract classes are refused with
        // UnsupportedOperationException.
        MethodInvoker invoker = new MethodInvoker(SmallPartsTest.class.getMethod("nameOf", Class.class), null);
        assertEquals("ArrayList", invoker.allocate(ArrayList.class));
        assertThrows(UnsupportedOperationException.class, () -> invoker.allocate(List.class));
        assertThrows(UnsupportedOperationException.class, () -> invoker.allocate(AbstractList.class));
        assertThrows(UnsupportedOperationException.class, () -> new ThrowingAllocator().allocate(String.class));
    }
}
