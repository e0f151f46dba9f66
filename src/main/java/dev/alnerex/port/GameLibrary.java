/*
 * Works out which region's game library to load and makes it available as a real file on disk.
 * assetAbi picks the ABI folder, and has, chosen and unpack all build their asset paths on it. The
 * usual order is chosen, then choose, then unpack. readSmall and writeSmall are the only file I/O
 * for the region choice, the unpack stamp and the next-start requests, so each of those files is
 * either the old version or a complete new one. The next-start pair passes short text requests
 * across a restart as tagged lines.
 */
package dev.alnerex.port;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The game binary ships in the APK as an asset per ABI (assets/native/&lt;abi&gt;/libmain_&lt;tag&gt;.lib)
 * and is unpacked into noBackupFilesDir/game/ as libmain_&lt;tag&gt;.so. A stamp file next to it
 * (lastUpdateTime, versionCode and ABI) decides whether a later launch can reuse it. The chosen
 * region is kept in noBackupFilesDir/region.txt.
 */
final class GameLibrary {

    private static final String TAG = "ttyd";

    /** The region tags. */
    static final String[] VERSIONS = {"jp", "us", "eu"};

    private GameLibrary() {}

    /** The first supported ABI that has a non-empty folder under assets/native/, null if none. */
    static String assetAbi(Context context) {
        // Build.SUPPORTED_ABIS lists the device's ABIs in preference order, so the first one that
        // has packaged files wins. An empty folder also moves on to the next ABI.
        for (String a : Build.SUPPORTED_ABIS) {
            try {
                String[] files = context.getAssets().list("native/" + a);
                if (files != null && files.length > 0) {
                    return a;
                }
            } catch (Exception ignored) {
                // this ABI's folder can't be listed; try the next one
            }
        }
        return null;
    }

    /** True if the APK carries the game for at least one supported ABI. */
    static boolean isUniversal(Context context) {
        return assetAbi(context) != null;
    }

    /** Is this region's file included in the package. */
    static boolean has(Context context, String tag) {
        String abi = assetAbi(context);
        // With no ABI folder nothing is packaged, and a null tag is rejected before it is joined
        // into the asset path.
        if (abi == null || tag == null) {
            return false;
        }
        try {
            // Opening the asset is the existence check. The stream is closed at once, and any
            // failure, including a missing file, gives false.
            InputStream in = context.getAssets().open("native/" + abi + "/libmain_" + tag + ".lib");
            if (in != null) {
                in.close();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static File regionFile(Context context) {
        return new File(context.getNoBackupFilesDir(), "region.txt");
    }

    /** The trimmed content of a small file, an empty string if it can't be read. */
    static String readSmall(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Writes a small file as a whole: the content goes to a ".part" file first, is synced and
     * then renamed over the target, so a killed write leaves the old file in place.
     */
    static boolean writeSmall(File file, String content) {
        // The ".part" file sits in the same directory as the target, so the final rename stays
        // within one file system.
        File tmp = new File(file.getPath() + ".part");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            // sync pushes the bytes to storage before the rename makes them visible under the real
            // name.
            out.getFD().sync();
        } catch (Exception e) {
            tmp.delete();
            return false;
        }
        // The rename's result is the method's result, so a failed rename reports false.
        return tmp.renameTo(file);
    }

    /**
     * The region to use: the stored one if its file is packaged, else "us" if packaged, else the
     * first packaged one in VERSIONS, null if none is.
     */
    static String chosen(Context context) {
        String stored = readSmall(regionFile(context));
        // A stored region whose file is no longer packaged falls through to the defaults. For
        // example, a stored "jp" in a package holding only "us" and "eu" gives "us".
        if (has(context, stored)) {
            return stored;
        }
        if (has(context, "us")) {
            return "us";
        }
        // Reached only when "us" is missing, so a package with only "eu" returns "eu".
        for (String tag : VERSIONS) {
            if (has(context, tag)) {
                return tag;
            }
        }
        return null;
    }

    /** Records the chosen region in region.txt. */
    static void choose(Context context, String tag) {
        // A failed write is only logged, and chosen then keeps returning its fallback on later
        // launches.
        if (!writeSmall(regionFile(context), tag)) {
            Log.w(TAG, "game library: region.txt not written");
        }
    }

    /**
     * Unpacks the region's game library into noBackupFilesDir/game/ and returns its absolute path,
     * or null if there is no packaged ABI, the directory can't be made or the unpack fails.
     * A library whose stamp still matches is reused without copying.
     */
    static String unpack(Context context, String tag) {
        String abi = assetAbi(context);
        if (abi == null) {
            return null;
        }
        File dir = new File(context.getNoBackupFilesDir(), "game");
        // An existing directory is reused, and mkdirs runs only when it is missing.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        String name = "libmain_" + tag + ".so";
        File lib = new File(dir, name);

        // the stamp: this build's lastUpdateTime and versionCode plus the ABI
        String stamp;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // A change in any part makes the stamp differ and forces a fresh copy: an update
            // changes lastUpdateTime, a new build changes versionCode, and the ABI may differ.
            stamp = pi.lastUpdateTime + " " + pi.getLongVersionCode() + " " + abi;
        } catch (Exception e) {
            // If package info can't be read the stamp is "?", so reuse then depends on the stamp
            // file holding that same text.
            stamp = "?";
        }
        // Reuse needs both the library and a matching stamp. A library without a stamp, as after
        // an interrupted unpack, is copied again.
        if (lib.isFile() && stamp.equals(readSmall(new File(dir, name + ".stamp")))) {
            Log.i(TAG, "game library: " + name + " (" + lib.length() + " bytes, unpacked before)");
            // Other regions' libraries are removed even on reuse, so after a region switch only
            // one copy stays on disk.
            removeOthers(dir, name);
            return lib.getPath();
        }

        long started = System.nanoTime();
        File tmp = new File(dir, name + ".part");
        new File(dir, name + ".stamp").delete();    // the stamp is written again only after a complete unpack
        lib.setWritable(true);    // the previous copy was left read-only
        try (InputStream in = context.getAssets().open("native/" + abi + "/libmain_" + tag + ".lib");
             FileOutputStream out = new FileOutputStream(tmp)) {
            // The copy uses a 256 KiB buffer. read returns -1 at the end of the stream, which ends
            // the loop.
            byte[] buffer = new byte[262144];
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            out.getFD().sync();
        } catch (Exception e) {
            Log.e(TAG, "game library: " + name + " couldn't be unpacked: " + e);
            tmp.delete();
            return null;
        }
        // Renaming the synced ".part" file over the old library means the name only ever points at
        // a complete copy.
        if (!tmp.renameTo(lib)) {
            tmp.delete();
            return null;
        }
        lib.setReadOnly();
        // The stamp write's result isn't checked. If it fails, the path is still returned and the
        // next launch copies the library again.
        writeSmall(new File(dir, name + ".stamp"), stamp);
        removeOthers(dir, name);
        Log.i(TAG, "game library: " + name + " unpacked (" + lib.length() + " bytes,"
                + " " + (System.nanoTime() - started) / 1000000 + " ms)");
        return lib.getPath();
    }

    /** Deletes every libmain_* file in the directory that doesn't start with the kept name. */
    private static void removeOthers(File dir, String keep) {
        File[] files = dir.listFiles();
        // listFiles gives null when the directory can't be listed, and then nothing is removed.
        if (files == null) {
            return;
        }
        for (File file : files) {
            String fileName = file.getName();
            // The prefix match keeps the library's own stamp and part files. With keep
            // "libmain_us.so", "libmain_us.so.stamp" stays, while "libmain_jp.so" and
            // "libmain_jp.so.stamp" are deleted.
            if (!fileName.startsWith(keep) && fileName.startsWith("libmain_")) {
                file.setWritable(true);    // unpacked libraries are read-only
                if (!file.delete()) {
                    Log.w(TAG, "game library: " + fileName + " not removed");
                }
            }
        }
    }

    // Requests for the next start: written before a restart and read on the next launch.

    /** The backup-excluded file holding the requests for the next start. */
    static File nextStartFile(Context context) {
        // The file lives in the same backup-excluded directory as region.txt.
        return new File(context.getNoBackupFilesDir(), "next_start.txt");
    }

    /**
     * Reads and deletes the file and returns [actions ("A" lines), entries ("E" lines with a '='
     * after the first character)]. A file older than 60 seconds is ignored.
     */
    static List<List<String>> takeNextStart(Context context) {
        List<String> actions = new ArrayList<>();
        List<String> entries = new ArrayList<>();
        File file = nextStartFile(context);
        // The window is 60000 ms: a file written 59 s ago is read, and one written 61 s ago is
        // skipped.
        if (file.isFile() && System.currentTimeMillis() - file.lastModified() < 60000L) {
            // readSmall trims the content, so the trailing newline doesn't become an extra line.
            for (String line : readSmall(file).split("\n")) {
                if (line.startsWith("A")) {
                    actions.add(line.substring(1));
                } else if (line.startsWith("E") && line.indexOf('=') > 1) {
                    entries.add(line.substring(1));
                }
            }
        }
        // The file is deleted whether it was read, stale or absent, so requests apply to one
        // launch at most.
        file.delete();
        // Index 0 holds the actions and index 1 the entries; either may be empty.
        List<List<String>> out = new ArrayList<>();
        out.add(actions);
        out.add(entries);
        return out;
    }

    /**
     * Writes the requests one per line. Returns whether the file was written.
     */
    static boolean writeNextStart(Context context, List<String> actions, List<String> entries) {
        StringBuilder sb = new StringBuilder();
        for (String action : actions) {
            // Each line is a one-letter tag followed by the text, the same format takeNextStart
            // parses.
            sb.append('A').append(action).append('\n');
        }
        for (String entry : entries) {
            sb.append('E').append(entry).append('\n');
        }
        // Writing through writeSmall means the next launch sees either the old file or the whole
        // new one.
        return writeSmall(nextStartFile(context), sb.toString());
    }
}
