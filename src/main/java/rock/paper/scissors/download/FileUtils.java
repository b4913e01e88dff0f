/*
 * Thin static wrappers over java.nio.file.Files that set a file's modification time or POSIX
 * permissions, or create a symbolic link, passing arguments straight through and propagating any
 * IOException.
 */
package rock.paper.scissors.download;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashSet;

public abstract class FileUtils {
	
	public static void setLastModified(java.nio.file.Path file, java.nio.file.attribute.FileTime lastModifiedTime) throws IOException {
		Files.setLastModifiedTime(file, lastModifiedTime);
	}

	public static void setPosixPermissions(java.nio.file.Path path, HashSet<PosixFilePermission> permissions) throws IOException {

		// On file systems without POSIX attribute support, Files throws
		// UnsupportedOperationException.
		Files.setPosixFilePermissions(path, permissions);
	}

	public static void createSymlink(java.nio.file.Path file, java.nio.file.Path target, java.nio.file.attribute.FileAttribute<?>[] attrs) throws IOException {
		Files.createSymbolicLink(file, target, attrs);
	}
}
