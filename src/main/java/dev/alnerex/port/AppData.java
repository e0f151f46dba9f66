/*
 * Keeps the app's two data roots recoverable across moves and restores. A backup walks both roots
 * and zips each kept file under a "files/" or "external/" prefix into a ".part" file. It reads
 * that file back whole and only then renames it into the backup area. A restore checks the chosen
 * zip, backs up what is there now, unpacks entries into per-root staging, then writes a journal of
 * renames that rollForward carries out, so a committed journal cut short is finished at the next
 * start. atStart, under a non-blocking lock in the move area, finishes or drops a journal, drops
 * cut-off backups, runs a pending restore request and makes the first backup once, reporting
 * through the notice file and the volatile status fields.
 */
package dev.alnerex.port;

import android.content.Context;
import android.system.Os;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The app's data: backups of the two data roots, restores carried out
 * through a journal, and the work done at a start.
 */
final class AppData {
    private AppData() {}

    static final String TAG = "ttyd";

    // The two data roots.
    static File userDir(Context context) { return context.getFilesDir(); }
    /**
     * getExternalFilesDir returns null when shared storage isn't available, so every caller of
     * this checks for null before use.
     */
    static File externalDir(Context context) { return context.getExternalFilesDir(null); }

    // The move area: the lock, the journal, the restore request, the
    // notice and the staging of the "files" root.
    static File moveDir(Context context) {
        // mkdirs on each call lets callers create files inside without checking; being under the
        // no-backup folder keeps these files out of Android's automatic backup.
        File d = new File(context.getNoBackupFilesDir(), "move");
        d.mkdirs();
        return d;
    }

    // Where the backups are kept.
    static File backupDir(Context context) {
        File d = new File(context.getNoBackupFilesDir(), "data_backups");
        d.mkdirs();
        return d;
    }

    // The staging folder's name inside the external root.
    static final String STAGING_NAME = ".papercut-move-staging";

    // Where a root's restored files wait until the journal puts them in
    // place; null when the external root isn't there.
    static File stagingFor(Context context, String root) {
        // Staging inside the external root keeps each staged file on the same file system as its
        // target, so the journal's renames can work.
        if ("external".equals(root)) {
            File e = externalDir(context);
            return e == null ? null : new File(e, STAGING_NAME);
        }
        // The "files" staging sits in the move area, which is on internal storage like the user
        // folder itself.
        return new File(moveDir(context), "staging_files");
    }

    // A data root, by its name: "files" (the user folder, where the saves
    // are) or "external".
    static File rootDir(Context context, String root) {
        return "external".equals(root) ? externalDir(context) : userDir(context);
    }

    /**
     * A held lock on the move area's lock file, released on close.
     */
    static final class Lock implements AutoCloseable {
        private final RandomAccessFile file;
        private final FileLock lock;

        private Lock(RandomAccessFile file, FileLock lock) {
            this.file = file;
            this.lock = lock;
        }

        @Override
        public void close() {
            // Both steps swallow their errors, so close never throws; this lets atStart use the
            // lock in try-with-resources.
            try { lock.release(); } catch (IOException ignored) {}
            try { file.close(); } catch (IOException ignored) {}
        }
    }

    // With wait, blocks until the lock is free; without, null when it is
    // taken. Null too when the lock can't be had at all.
    static Lock lock(Context context, boolean wait) {
        RandomAccessFile file = null;
        try {
            // Mode "rw" creates the lock file when missing.
            file = new RandomAccessFile(new File(moveDir(context), "lock"), "rw");
            // Within one process a lock already held through another channel makes both calls
            // throw OverlappingFileLockException, which lands in the catch and also gives null.
            FileLock lock = wait ? file.getChannel().lock() : file.getChannel().tryLock();
            if (lock == null) {
                // tryLock returns null when another process holds the lock; the file is closed so
                // its descriptor doesn't stay open.
                file.close();
                return null;
            }
            return new Lock(file, lock);
        } catch (Exception e) {
            Log.w(TAG, "data: no lock: " + e);
            // The file opened before the lock call failed is closed too.
            if (file != null) try { file.close(); } catch (IOException ignored) {}
            return null;
        }
    }

    /**
     * Gives 15 characters, eight date digits, a hyphen and six time digits; Locale.ROOT keeps the
     * digits ASCII, and label relies on these fixed positions.
     */
    static String stamp() {
        return new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date());
    }

    // --- backup ----------------------------------------------------------

    // Files larger than this are left out of a backup.
    private static final long BIG_FILE = 256L << 20;

    // Caches, the staging, disc images and very large files are not backed up.
    static boolean skipInBackup(String path, File file) {
        // top is the first path segment: "art_cache/a/b.png" gives "art_cache", and a top-level
        // file gives its whole name.
        String top = path.contains("/") ? path.substring(0, path.indexOf('/')) : path;
        // && binds tighter than ||, so the "remake" test stands alone: only paths inside a
        // "remake" folder ("remake/" is 7 characters) are skipped, while a top-level file named
        // exactly "remake" is kept. The size test applies only to files larger than 256 MB (256L
        // << 20 bytes).
        return top.equals("art_cache") || top.equals("pack_cache")
                || top.equals("remake_music") || top.equals("remake") && path.length() > 7
                || top.equals("spm_disc") || top.equals("cache")
                || top.equals(STAGING_NAME)
                || top.startsWith("dawn_cache.db") || top.startsWith("pipeline_cache.db")
                || isDiscImage(path)
                || file.isFile() && file.length() > BIG_FILE;
    }

    /**
     * Files a move leaves where they are: caches, records, the window
     * layout and the staging.
     */
    static boolean notMoved(String path) {
        // Unlike skipInBackup this compares prefixes of the whole relative path, so "art_cache/"
        // with its slash matches only that folder's contents, while the staging prefix also
        // matches the folder itself.
        return path.startsWith("dawn_cache.db") || path.startsWith("pipeline_cache.db")
                || path.startsWith("flight_record") || path.startsWith("memory_record")
                || path.equals("imgui.ini")
                || path.startsWith("art_cache/") || path.startsWith("pack_cache/")
                || path.startsWith(STAGING_NAME);
    }

    /** Whether the name ends in a disc or cartridge image extension. */
    static boolean isDiscImage(String path) {
        // Lower-casing first makes ".ISO" match ".iso".
        String p = path.toLowerCase(Locale.ROOT);
        for (String e : new String[]{".iso", ".gcm", ".rvz", ".ciso", ".gcz", ".wbfs",
                ".wia", ".tgc", ".nkit", ".z64", ".n64", ".v64"}) {
            if (p.endsWith(e)) return true;
        }
        return false;
    }

    /** Every file under a folder, sorted, by path relative to it. */
    static void listFiles(File dir, String prefix, List<String> out) {
        // listFiles gives null for a non-folder or an unreadable one, which adds nothing.
        File[] kids = dir.listFiles();
        if (kids == null) return;
        // Sorting each folder's children makes the output depth-first with every level in name
        // order, so a backup's entry order is repeatable.
        Arrays.sort(kids);
        for (File k : kids) {
            String rel = prefix.isEmpty() ? k.getName() : prefix + "/" + k.getName();
            // Only folders and regular files are looked at; anything that is neither is passed
            // over.
            if (k.isDirectory()) {
                listFiles(k, rel, out);
            } else if (k.isFile()) {
                out.add(rel);
            }
        }
    }

    /**
     * Hashes a whole file; the stream is closed even when reading fails.
     */
    static String sha256(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return sha256(in, null);
        }
    }

    /**
     * The SHA-256 of the stream read to its end, in hex; what is read is
     * also written to copy when one is given.
     */
    static String sha256(InputStream in, OutputStream copy) throws IOException {
        MessageDigest md;
        try {
            // getInstance throws a checked NoSuchAlgorithmException; wrapping it lets callers
            // handle a single IOException.
            md = MessageDigest.getInstance("SHA-256");
        } catch (Exception e) {
            throw new IOException(e);
        }
        byte[] buf = new byte[128 << 10];
        int n;
        // read returns -1 at the end and would return 0 only for an empty buffer, so > 0 runs to
        // the end.
        while ((n = in.read(buf)) > 0) {
            md.update(buf, 0, n);
            if (copy != null) copy.write(buf, 0, n);
        }
        StringBuilder h = new StringBuilder();
        // Two lower-case hex digits per byte give 64 characters for the 32-byte digest.
        for (byte b : md.digest()) h.append(String.format(Locale.ROOT, "%02x", b));
        return h.toString();
    }

    /**
     * Children go first because File.delete fails on a folder that isn't empty; a null or missing
     * file returns at once, so a null from stagingFor can be passed straight in. Failures are only
     * logged.
     */
    static void deleteTree(File file) {
        if (file == null || !file.exists()) return;
        File[] kids = file.isDirectory() ? file.listFiles() : null;
        if (kids != null) {
            for (File kid : kids) deleteTree(kid);
        }
        if (!file.delete()) Log.w(TAG, "data: not removed: " + file);
    }

    static long usable(File file) {
        // A missing root counts as no space, so any space check against it fails.
        return file == null ? 0 : file.getUsableSpace();
    }

    // --- the backup ------------------------------------------------------

    // The backup made, or why there is none, and what was left out of it.
    static final class BackupResult {
        final File zip;          // in the backup area when it worked
        final String error;      // what stopped it, when it didn't
        /**
         * Root-prefixed paths of disc images and files over the size limit, filled even when the
         * backup fails.
         */
        final List<String> leftOut;

        BackupResult(File zip, String error, List<String> leftOut) {
            this.zip = zip;
            this.error = error;
            this.leftOut = leftOut;
        }
    }

    /**
     * why becomes part of the file name, which label later turns into words.
     */
    static BackupResult backup(Context context, String why) {
        File dir = backupDir(context);
        // freeName keeps two backups made in the same second, or with the same reason, from
        // sharing a name.
        File into = freeName(dir, "papercut-backup-" + stamp() + "-" + why);
        // Writing to ".part" keeps list from showing an unfinished zip and lets dropPartBackups
        // clear one cut off.
        File part = new File(into.getPath() + ".part");
        // Entries are named with their root first.
        List<String> big = new ArrayList<>();
        // LinkedHashMap keeps the listing order, so entries are all "files/" paths in sorted
        // order, then the "external/" ones.
        Map<String, File> inZip = new LinkedHashMap<>();
        long total = 0;
        String[] roots = {"files", "external"};
        for (String root : roots) {
            File rootDir = rootDir(context, root);
            // A missing external root is simply not backed up.
            if (rootDir == null) continue;
            List<String> all = new ArrayList<>();
            listFiles(rootDir, "", all);
            for (String name : all) {
                File file = new File(rootDir, name);
                if (skipInBackup(name, file)) {
                    // Only disc images and big files are reported as left out; caches and the
                    // staging are left out silently.
                    if (isDiscImage(name) || file.length() > BIG_FILE) {
                        big.add(root + "/" + name);
                    }
                } else {
                    inZip.put(root + "/" + name, file);
                    total += file.length();
                }
            }
        }
        // Room for the files and 64 MB more.
        if (usable(dir) < total + (64L << 20)) {
            // total >> 20 rounds down: files of 300.5 MB show as "300 MB needed", while the check
            // asked for about 364.5 MB free, because compressed size isn't known beforehand.
            return new BackupResult(null, "not enough free space for a backup (" + (total >> 20) + " MB needed)", big);
        }
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(part))) {
            // The note goes first and is one more entry than inZip holds; the read-back count
            // below includes it.
            StringBuilder note = new StringBuilder("Paper Cut backup (" + why + "), " + new Date() + "\n");
            note.append("files/: the user folder (saves, settings, library); external/: the external files folder.\n");
            for (String b : big) {
                note.append("not in this backup (a disc image or a very large file, never changed by the move): ").append(b).append('\n');
            }
            zip.putNextEntry(new ZipEntry("papercut-backup.txt"));
            zip.write(note.toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            byte[] buf = new byte[128 << 10];
            long done = 0;
            for (Map.Entry<String, File> e : inZip.entrySet()) {
                ZipEntry entry = new ZipEntry(e.getKey());
                // Each entry keeps the file's modification time, which restore sets back on the
                // unpacked file.
                entry.setTime(e.getValue().lastModified());
                zip.putNextEntry(entry);
                try (InputStream in = new FileInputStream(e.getValue())) {
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        zip.write(buf, 0, n);
                        done += n;
                        // Writing takes progress from 0 to 90, leaving 90 to 100 for the
                        // read-back: 150 MB done of 300 MB gives 45; with no files, total is 0 and
                        // progress stays 0.
                        sProgress = total > 0 ? (int) (90L * done / total) : 0;
                    }
                }
                zip.closeEntry();
            }
            // finish writes the zip's central directory; the stream itself is closed by the try.
            zip.finish();
            zip.flush();
        } catch (Exception e) {
            // On any failure the part file goes, so no half-written backup stays behind.
            part.delete();
            return new BackupResult(null, "the backup couldn't be written (" + e.getMessage() + ")", big);
        }
        sProgress = 90;
        // Read back in whole before it is kept.
        String err = checkZip(part, inZip.size() + 1);
        sProgress = 100;
        if (err != null) {
            part.delete();
            return new BackupResult(null, "the backup didn't read back whole (" + err + ")", big);
        }
        // The rename is within one folder; failing it, no zip is kept at all.
        if (!part.renameTo(into)) {
            part.delete();
            return new BackupResult(null, "the backup couldn't be named", big);
        }
        Log.i(TAG, "data: backup " + into.getName() + " (" + inZip.size() + " files, " + into.length() + " bytes)");
        return new BackupResult(into, null, big);
    }

    /**
     * Tries "base.zip", then "base-2.zip", "base-3.zip" and on; a name whose ".part" exists is
     * skipped too, so two writers never share a part file.
     */
    static File freeName(File dir, String base) {
        File f = new File(dir, base + ".zip");
        int n = 2;
        while (f.exists() || new File(f.getPath() + ".part").exists()) {
            f = new File(dir, base + "-" + n + ".zip");
            n++;
        }
        return f;
    }

    /**
     * Reads every entry to its end: what failed, or a wrong entry count
     * when expect isn't negative, or null when it is whole.
     */
    static String checkZip(File zip, int expect) {
        // Reading each entry to its end makes ZipInputStream compare the data with the stored CRC
        // and size, throwing ZipException on a mismatch; that exception's text is returned.
        int entries = 0;
        byte[] buf = new byte[128 << 10];
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            while (in.getNextEntry() != null) {
                while (in.read(buf) > 0) {}
                entries++;
            }
        } catch (Exception e) {
            return e.toString();
        }
        if (expect >= 0 && entries != expect) return entries + " entries of " + expect;
        return null;
    }

    // --- what to choose from -----------------------------------------------

    /** The backups, newest first, as "name\tdate (size)" lines. */
    static String list(Context context) {
        // A ".zip.part" name fails the endsWith test, so unfinished backups are never listed.
        File[] files = backupDir(context).listFiles((d, n) -> n.startsWith("papercut-backup-") && n.endsWith(".zip"));
        if (files == null) return "";
        // Reverse name order is newest first, because every name shares a prefix followed by the
        // fixed-width stamp.
        Arrays.sort(files, (a, b) -> b.getName().compareTo(a.getName()));
        StringBuilder out = new StringBuilder();
        for (File f : files) {
            // Sizes show in whole megabytes, at least 1, so a small backup reads "1 MB".
            out.append(f.getName()).append('\t').append(label(f.getName()))
                    .append(" (").append(Math.max(1, f.length() >> 20)).append(" MB)\n");
        }
        return out.toString();
    }

    /** A backup's file name with its date and why written, in words. */
    static String label(String fileName) {
        // Strips the prefix and ".zip", leaving the stamp, then an optional hyphen and reason.
        String stamp = fileName.substring("papercut-backup-".length(), fileName.length() - 4);
        // A stamp of 15 characters or less, or an unexpected name, is shown as it is.
        if (stamp.length() < 16) return stamp;
        // Builds "yyyy-MM-dd HH:mm" from the stamp's fixed positions; seconds are dropped.
        String when = stamp.substring(0, 4) + "-" + stamp.substring(4, 6) + "-" + stamp.substring(6, 8)
                + " " + stamp.substring(9, 11) + ":" + stamp.substring(11, 13);
        // Index 16 skips the hyphen between stamp and reason.
        String why = stamp.length() > 16 ? stamp.substring(16) : "";
        if (why.matches(".*-\\d+$") && !why.equals("before-0.7.0")) {
            // For example "before-restore-2" becomes "before-restore"; the equality guard leaves
            // the exact name "before-0.7.0" as it is.
            why = why.substring(0, why.lastIndexOf('-')); // the number freeName adds
        }
        if (why.equals("before-0.7.0")) why = "before the update to one app for every release";
        else if (why.startsWith("before-move-from-")) why = "before the move from Paper Cut (" + why.substring(17).toUpperCase(Locale.ROOT) + ")";
        else if (why.equals("before-restore")) why = "before a restore";
        else if (why.startsWith("moved-from-")) why = "what the move from Paper Cut (" + why.substring(11).toUpperCase(Locale.ROOT) + ") brought and wasn't used";
        // A reason matching none of the known forms is shown unchanged.
        return when + ", " + why;
    }

    // --- journal -------------------------------------------------------------

    // A journal lists file moves ("M from\tto") and at most one small file
    // to write ("K path\ttext"), and ends in "commit" once written whole.

    static File journal(Context context) {
        return new File(moveDir(context), "journal.txt");
    }

    /**
     * Writes a journal of the moves and of the file to write, if any,
     * then carries it out.
     */
    static boolean commit(Context context, List<String[]> moves, String label, File marker, String markerText) {
        // Lines are a header, the label, an "M" line per move with a tab between source and
        // target, an optional "K" line whose text has newlines made spaces so it stays one line,
        // and "commit" last.
        StringBuilder text = new StringBuilder("papercut-journal 1\nlabel ").append(label).append('\n');
        for (String[] m : moves) text.append("M ").append(m[0]).append('\t').append(m[1]).append('\n');
        if (marker != null) text.append("K ").append(marker.getPath()).append('\t')
                .append(markerText.replace('\n', ' ')).append('\n');
        text.append("commit\n");
        // When the journal can't be written, nothing has moved yet and false is returned.
        if (!GameLibrary.writeSmall(journal(context), text.toString())) return false;
        return rollForward(context);
    }

    /**
     * Carries a committed journal through, or drops one that was never
     * committed (it changed nothing). The journal and the staging go
     * only when every move worked.
     */
    static boolean rollForward(Context context) {
        File journal = journal(context);
        boolean clean = true;
        if (journal.isFile()) {
            String text = GameLibrary.readSmall(journal);
            // A journal cut off before its last line lacks the marker and is treated as never
            // committed.
            if (text.endsWith("commit")) {
                String[] lines = text.split("\n");
                int moved = 0;
                for (String line : lines) {
                    if (line.startsWith("M ")) {
                        // Limit 2 splits at the first tab only.
                        String[] p = line.substring(2).split("\t", 2);
                        File from = new File(p[0]);
                        File to = new File(p[1]);
                        // A source that is gone is passed over quietly; this lets a journal run
                        // again after a partial run, since files already moved no longer exist at
                        // their source.
                        if (from.exists()) {
                            // The target's folders are made first, because rename needs the parent
                            // to exist.
                            to.getParentFile().mkdirs();
                            try {
                                // Os.rename replaces an existing target, and throws ErrnoException
                                // when it fails.
                                Os.rename(from.getPath(), to.getPath());
                                moved++;
                            } catch (Exception e) {
                                Log.e(TAG, "data: " + from + " not put in place: " + e);
                                clean = false;
                                // The other moves are still tried; clean stays false so the
                                // journal is kept for the next start.
                                continue;
                            }
                        }
                    } else if (line.startsWith("K ")) {
                        String[] p = line.substring(2).split("\t", 2);
                        // The "K" file is written again on each run of the journal.
                        GameLibrary.writeSmall(new File(p[0]), p.length > 1 ? p[1] : "");
                    }
                }
                Log.i(TAG, "data: journal done (" + moved + " files put in place)");
            } else {
                Log.i(TAG, "data: an unfinished journal dropped: nothing had been changed");
            }
            // An uncommitted journal is dropped too, since clean stays true for it.
            if (clean) {
                journal.delete();
            }
        }
        // The staging is kept when a move failed, because the retry still needs the staged files.
        if (clean) {
            // Whatever is left in the staging was never put in place.
            deleteTree(stagingFor(context, "files"));
            deleteTree(stagingFor(context, "external"));
        }
        return clean;
    }

    // --- checks ------------------------------------------------------

    /**
     * Whether a memory card file or settings.txt looks whole: what's
     * wrong, or null.
     */
    static String checkContent(String name, File file) {
        // The extension is taken from the file's own name, while settings.txt is matched on the
        // caller's name exactly.
        String low = file.getName().toLowerCase(Locale.ROOT);
        try {
            if (low.endsWith(".gci")) {
                long size = file.length();
                // A whole card file is 64 bytes plus whole 8192-byte blocks: 64 + 3 × 8192 = 24640
                // passes, 24000 doesn't.
                if (size < 64 || (size - 64) % 8192 != 0) return name + " isn't a whole memory card file";
                byte[] head = new byte[4];
                try (InputStream in = new FileInputStream(file)) {
                    if (in.read(head) != 4) return name + " can't be read";
                }
                // The first three bytes are compared with fixed characters.
                if (head[0] != 'G' || head[1] != '8' || head[2] != 'M') return name + " isn't a Paper Mario save";
            } else if (name.equals("settings.txt")) {
                // REPORT makes bad UTF-8 throw CharacterCodingException, which becomes "isn't
                // text".
                String text = StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(java.nio.charset.CodingErrorAction.REPORT)
                        .decode(java.nio.ByteBuffer.wrap(java.nio.file.Files.readAllBytes(file.toPath()))).toString();
                for (String line : text.split("\n")) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    // Each line that is neither blank nor a comment needs an '=' after at least
                    // one character; "=x" fails at index 0.
                    if (line.indexOf('=') <= 0) return "settings.txt has a line that isn't a setting";
                }
            }
            return null;
        } catch (java.nio.charset.CharacterCodingException e) {
            return name + " isn't text";
        } catch (IOException e) {
            return name + " can't be read";
        }
    }

    // Progress of the backup being written, 0 to 100.
    static volatile int sProgress;
    // What a start is doing: "", "backup" or "restore".
    static volatile String sStep = "";

    /**
     * Volatile, like the two fields above, so another thread reading the start's state sees each
     * new value.
     */
    static volatile String sStartWarning;     // set when the first start's backup failed

    // The backup to restore, carried out at the next start.
    static File restoreRequest(Context context) {
        // Holds the chosen backup's file name, read and removed by atStart.
        return new File(moveDir(context), "restore.txt");
    }

    /** A message for the user, written at a start. */
    static File noticeFile(Context context) {
        return new File(moveDir(context), "notice.txt");
    }

    /**
     * Whether a start has work: a journal, a restore request, staging
     * left over, or the first backup still due while there is data.
     */
    static boolean needsWork(Context context) {
        File files = stagingFor(context, "files");
        File ext = stagingFor(context, "external");
        // && binds tighter than ||, so the last test is: no first-backup marker yet, and some data
        // to keep.
        return journal(context).isFile() || restoreRequest(context).isFile()
                || files != null && files.exists()
                || ext != null && ext.exists()
                || !new File(moveDir(context), "backup-before-0.7.0.txt").isFile()
                && hasData(context);
    }

    /** Drops backups that were cut off part way. */
    static void dropPartBackups(Context context) {
        // A ".zip.part" left here means writing stopped before the rename.
        File[] parts = backupDir(context).listFiles((d, n) -> n.endsWith(".zip.part"));
        if (parts == null) return;
        for (File p : parts) {
            Log.i(TAG, "data: a backup cut off part way dropped: " + p.getName());
            p.delete();
        }
    }

    static void atStart(Context context) {
        // Java allows a null resource in try-with-resources and then skips close, so the null case
        // needs no special handling.
        try (Lock lock = lock(context, false)) {
            if (lock == null) {
                // The move screen holds the lock.
                Log.i(TAG, "data: the move screen is busy: nothing done at this start");
                return;
            }
            // A leftover journal is finished before anything else, so a half-done restore
            // completes before a new restore or backup runs.
            if (!rollForward(context)) {
                // Left to the next start; the backup below waits for it.
                GameLibrary.writeSmall(noticeFile(context), "A change to your data couldn't finish: it is tried again at the next start. Your saves are safe.");
                return;
            }
            dropPartBackups(context);
            File request = restoreRequest(context);
            if (request.isFile()) {
                String chosen = GameLibrary.readSmall(request);
                // The request is removed before the restore, so a start cut off during it doesn't
                // run it again.
                request.delete();
                sStep = "restore";
                String answer = restore(context, chosen);
                GameLibrary.writeSmall(noticeFile(context), answer);
            }
            File backedUp = new File(moveDir(context), "backup-before-0.7.0.txt");
            if (backedUp.isFile()) return;
            if (!hasData(context)) {
                // A new install gets the marker too, so needsWork stops asking for the first
                // backup.
                GameLibrary.writeSmall(backedUp, "nothing to back up (a new install), " + new Date());
                return;
            }
            sStep = "backup";
            BackupResult made = backup(context, "before-0.7.0");
            // The marker holds the zip's name; without it, needsWork stays true and the next start
            // tries again.
            if (made.zip != null) {
                // Marks the first backup as made.
                GameLibrary.writeSmall(backedUp, made.zip.getName());
            } else {
                Log.w(TAG, "data: the first start's backup wasn't made: " + made.error + " (tried again next start)");
                sStartWarning = "Paper Cut couldn't back up your saves before the update: " + made.error + ". Nothing was changed. Free some space; it tries again at the next start.";
                GameLibrary.writeSmall(noticeFile(context), sStartWarning);
            }
        }
    }

    /**
     * Whether either root holds anything a backup would keep.
     */
    static boolean hasData(Context context) {
        // Stops at the first file a backup would keep; disc images, big files and caches alone
        // don't count as data.
        for (String root : new String[]{"files", "external"}) {
            File dir = rootDir(context, root);
            List<String> names = new ArrayList<>();
            if (dir != null) listFiles(dir, "", names);
            for (String name : names) {
                if (!skipInBackup(name, new File(dir, name))) return true;
            }
        }
        return false;
    }

    // --- restore --------------------------------------------------------------

    static String restore(Context context, String fileName) {

        File zip = new File(backupDir(context), fileName);
        // A name with "/" is turned down, so the file can only come from the backup folder itself.
        if (fileName.contains("/") || !zip.isFile()) return "The backup to restore isn't there any more. Nothing was changed.";
        // Checked whole before anything is touched.
        String damaged = checkZip(zip, -1);
        if (damaged != null) return "That backup is damaged (" + damaged + "). Nothing was changed.";
        // What is there now is backed up first; without that backup nothing is restored.
        BackupResult first = backup(context, "before-restore");
        // The before-restore backup includes no staging, since skipInBackup skips the staging
        // folder.
        if (first.zip == null) return "Nothing was restored: " + first.error + ". Free some space and try again.";
        List<String[]> moves = new ArrayList<>();
        try (ZipFile in = new ZipFile(zip)) {
            List<? extends ZipEntry> entries = Collections.list(in.entries());
            long size = 0;
            // getSize is -1 when unknown; max counts those as 0. The sum then needs 32 MB more
            // free: 100 MB of entries needs 132 MB.
            for (ZipEntry e : entries) size += Math.max(0, e.getSize());
            if (usable(userDir(context)) < size + (32L << 20)) {
                return "Nothing was restored: not enough free space. Free some space and try again.";
            }
            byte[] buf = new byte[128 << 10];
            for (ZipEntry entry : entries) {
                String path = entry.getName();
                int cut = path.indexOf('/');
                // This passes over folder entries, the note (which has no "/"), and any path
                // containing "..".
                if (entry.isDirectory() || cut < 0 || path.contains("..")) continue;
                String root = path.substring(0, cut);
                String rest = path.substring(cut + 1);
                File base = rootDir(context, root);

                // Each file is unpacked into its root's staging; the
                // journal then moves it into place.
                File staging = stagingFor(context, root);
                // Only the two known roots are unpacked; entries for a missing external root are
                // passed over.
                if (base == null || staging == null || !(root.equals("files") || root.equals("external"))) continue;
                File out = new File(staging, rest);
                out.getParentFile().mkdirs();
                try (InputStream src = in.getInputStream(entry); FileOutputStream dst = new FileOutputStream(out)) {
                    int n;
                    while ((n = src.read(buf)) > 0) dst.write(buf, 0, n);
                    // sync puts the data on disk before the journal can rename it into place.
                    dst.getFD().sync();
                }
                out.setLastModified(entry.getTime());
                // The move pairs the staged file with the same relative path inside its root.
                moves.add(new String[]{out.getPath(), new File(base, rest).getPath()});
            }
        } catch (Exception e) {
            // Nothing was put in place: the staging is dropped.
            deleteTree(stagingFor(context, "files"));
            deleteTree(stagingFor(context, "external"));
            return "Nothing was restored: the backup couldn't be unpacked (" + e.getMessage() + ").";
        }
        // No "K" file is written for a restore.
        if (!commit(context, moves, "restore " + fileName, null, null)) {
            // The journal is carried through at the next start.
            return "The restore didn't finish: it is finished at the next start.";
        }
        Log.i(TAG, "data: restored " + fileName + " (" + moves.size() + " files)");
        return "Restored the backup from " + label(fileName) + ". What was there before is in a new backup, " + first.zip.getName() + ".";
    }
}
