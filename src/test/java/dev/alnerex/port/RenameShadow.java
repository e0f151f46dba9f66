package dev.alnerex.port;

import android.system.ErrnoException;
import android.system.OsConstants;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * The host's part of Os.rename: Robolectric leaves libcore's native rename empty, so the journal's
 * moves would do nothing. This one renames as the system call does, replacing the target, and
 * keeps Robolectric's own ShadowLinux for the rest.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class RenameShadow extends ShadowLinux {
    @Implementation
    protected void rename(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.move(Paths.get(oldPath), Paths.get(newPath),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new ErrnoException("rename", OsConstants.EIO);
        }
    }
}
