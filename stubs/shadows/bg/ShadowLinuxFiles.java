// Stand-in for the kernel side of libcore's link and rename calls (android.system.Os readlink,
// symlink, rename reach libcore.io.Linux, whose natives do nothing under Robolectric): done on this
// machine's file system, with a box path taken where FS puts it (the link's target is kept as
// given), and an ErrnoException where the system call fails (ENOENT for a missing node, EINVAL
// for a node that is no link, EEXIST for a name already taken). Robolectric's own Linux stand-ins
// (stat, open ...) stay as they are.
package shadows.bg;

import android.system.ErrnoException;
import android.system.OsConstants;

import com.galdato.shell.FS;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotLinkException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", minSdk = 26, isInAndroidSdk = false)
public class ShadowLinuxFiles extends ShadowLinux {

    private static Path boxPath(String path) {
        return Paths.get(FS.makePath(path));
    }

    private static ErrnoException errno(String call, IOException e) {
        int errno = OsConstants.EIO;
        if (e instanceof NoSuchFileException) errno = OsConstants.ENOENT;
        else if (e instanceof NotLinkException) errno = OsConstants.EINVAL;
        else if (e instanceof FileAlreadyExistsException) errno = OsConstants.EEXIST;
        else if (e instanceof AccessDeniedException) errno = OsConstants.EACCES;
        else if (e instanceof DirectoryNotEmptyException) errno = OsConstants.ENOTEMPTY;
        return new ErrnoException(call, errno, e);
    }

    @Implementation
    protected String readlink(String path) throws ErrnoException {
        try {
            return Files.readSymbolicLink(boxPath(path)).toString();
        } catch (IOException e) {
            throw errno("readlink", e);
        }
    }

    @Implementation
    protected void symlink(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.createSymbolicLink(boxPath(newPath), Paths.get(oldPath));
        } catch (IOException e) {
            throw errno("symlink", e);
        }
    }

    @Implementation
    protected void rename(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.move(boxPath(oldPath), boxPath(newPath), StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw errno("rename", e);
        }
    }
}
