/*
 * Imports another region's copy of this app's data. After a signature check on the caller and a
 * user tap, a worker thread reads a manifest from the other app's content provider. It copies each
 * listed file into staging directories and checks its size and SHA-256 against the manifest.
 * Colliding disc images get region-suffixed names, small text files naming the other package are
 * rewritten, and clashing files are settled by a prompt that blocks the worker on a latch. Files
 * are placed only after a backup of the current data, and the early failure paths delete both
 * staging trees.
 */
package dev.alnerex.port;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Moves another region's copy of the app into this one: reads its files through
 * the other app's content provider, stages each one in this app's staging
 * directories, checks it (size and SHA-256 from the sender's manifest), and only
 * then commits the whole set. Anything that goes wrong before the commit throws
 * the staged files away.
 */
public class MoveImportActivity extends Activity {

    static final String TAG = "ttyd";
    /**
     * Region code of the source copy; onCreate accepts only "jp" or "eu".
     */
    static final String EXTRA_FROM = "from";
    /**
     * Set in the result intent on success, together with EXTRA_FILES holding the size of the
     * staged map.
     */
    static final String EXTRA_VERIFIED = "verified";
    static final String EXTRA_FILES = "files";

    /**
     * Bound to the main looper, so say and addButton can be called from the worker thread and
     * still touch views only on the UI thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Volatile because run writes it on the worker thread while onBackPressed reads it on the main
     * thread.
     */
    private volatile boolean busy;
    /**
     * Set once in onCreate; fromPackage also forms the provider authority in providerUri.
     */
    private String from, fromPackage, fromName;
    /** The question the worker waits on, answered as Cancel when the screen is destroyed. */
    private volatile CountDownLatch question;
    /** Old-path to new-path, for rebuilding the game's absolute paths below. */
    private final List<String[]> renamed = new ArrayList<>();

    /**
     * Created by build, which onCreate runs before any say, so the posted runnables always find
     * these non-null.
     */
    private TextView title, body;
    private LinearLayout buttons;
    private ProgressBar progress;

    /** Display name of the copy for a region. */
    static String nameOf(String region) {
        // Example: region "jp" gives a name ending in " (JP)"; Locale.ROOT keeps the upper-casing
        // independent of the device language.
        return "Paper Cut (" + region.toUpperCase(Locale.ROOT) + ")";
    }

    /** This app's package id with its last part replaced by the region. */
    static String packageOf(Context context, String region) {
        String mine = context.getPackageName();
        // Example: a package "a.b.us" with region "jp" gives "a.b.jp".
        return mine.substring(0, mine.lastIndexOf('.')) + "." + region;
    }

    /** File that records a finished move from the region. */
    static File marker(Context context, String region) {
        // Handed to AppData.commit in moveLocked along with a line holding the commit time and
        // file count.
        return new File(AppData.moveDir(context), "imported-" + region + ".txt");
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        from = getIntent().getStringExtra(EXTRA_FROM);
        // A missing extra is null, which fails both equals calls, so it also finishes at once with
        // no UI.
        if (!"jp".equals(from) && !"eu".equals(from)) {
            finish();
            return;
        }
        fromPackage = packageOf(this, from);
        fromName = nameOf(from);
        // Runs before the caller check so that the refusal below has views to show in.
        build();
        // Only a caller signed like this app may start a move.
        String caller = getCallingPackage();
        // getCallingPackage is null unless the activity was started for a result, so a plain
        // startActivity also ends in the refusal; any other caller needs SIGNATURE_MATCH with this
        // package.
        if (caller == null || (!caller.equals(getPackageName())
                && getPackageManager().checkSignatures(caller, getPackageName())
                    != PackageManager.SIGNATURE_MATCH)) {
            // No buttons are added here; busy is still false, so Back closes the screen.
            say("Not allowed", "Only Paper Cut's own apps can start a move.", null);
            return;
        }
        // Keep lasting access to any disc the caller handed over.
        keepDiscAccess(getIntent());
        // say clears the buttons, and the two addButton posts queue behind it on the same handler,
        // so they appear under this message.
        say("Move from " + fromName,
                "Your saves, settings and the rest of " + fromName + "'s folder are copied "
                + "into this app and checked before anything here changes. Nothing in "
                + fromName + " is changed or removed.", null);
        addButton("Start the move", (v) -> start());
        addButton("Cancel", (v) -> finish());
    }

    // --- UI ---

    private void build() {
        int pad = dp(20);
        ScrollView scroll = new ScrollView(this);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(pad, pad, pad, pad);

        title = new TextView(this);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        body = new TextView(this);
        body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        body.setPadding(0, dp(12), 0, dp(12));
        // Horizontal style so the percentages from say (0 to 100, the default max) show as a
        // filling bar.
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setVisibility(View.GONE);
        buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.VERTICAL);
        buttons.setGravity(Gravity.START);

        page.addView(title);
        page.addView(body);
        page.addView(progress);
        page.addView(buttons);
        scroll.addView(page);
        setContentView(scroll);
    }

    private int dp(int value) {
        // Example: 20 dp at a density of 2.75 rounds 55.0 to 55 pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void say(String heading, String message, Integer percent) {
        // Posts run in FIFO order, so a say followed by addButton calls always shows the buttons
        // under the new text.
        ui.post(() -> {
            if (heading != null) title.setText(heading);
            body.setText(message);
            // A null percent hides the bar; any number shows it at that value.
            progress.setVisibility(percent == null ? View.GONE : View.VISIBLE);
            if (percent != null) progress.setProgress(percent);
            // Every say wipes the old buttons, so callers add theirs after calling say.
            buttons.removeAllViews();
        });
    }

    private void addButton(String label, View.OnClickListener onClick) {
        ui.post(() -> {
            Button b = new Button(this);
            b.setText(label);
            b.setAllCaps(false);
            b.setOnClickListener(onClick);
            buttons.addView(b);
        });
    }

    /**
     * Blocks the copy thread until one of the answers is picked and returns its
     * index, or -1 if the wait is interrupted.
     */
    private int ask(String heading, String message, String... answers) {
        // One-element array so the click lambdas can write the result; the latch of one is
        // released by the first tap.
        final int[] answer = {-1};
        final CountDownLatch chosen = new CountDownLatch(1);
        question = chosen;
        // A screen already destroyed (recreated on rotation) can't be answered: that is Cancel.
        if (isDestroyed()) chosen.countDown();
        say(heading, message, null);
        for (int i = 0; i < answers.length; i++) {
            final int which = i;
            addButton(answers[i], (v) -> { answer[0] = which; chosen.countDown(); });
        }
        // Must only run on the worker thread: awaiting on the main thread would block the looper
        // that has to run the button posts.
        try { chosen.await(); } catch (InterruptedException ignored) { return -1; }
        return answer[0];
    }

    @Override public void onBackPressed() {
        // Back is ignored while the move runs.
        if (!busy) super.onBackPressed();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Its buttons are gone with the screen, so a waiting question ends as Cancel and the
        // worker lets go of the data lock.
        CountDownLatch open = question;
        if (open != null) open.countDown();
    }

    /** Takes every clip item's read grant as lasting access. */
    private void keepDiscAccess(Intent intent) {
        // Only URIs carried in the intent's ClipData are considered; with no clip nothing is kept.
        ClipData clip = intent.getClipData();
        if (clip == null) return;
        for (int i = 0; i < clip.getItemCount(); i++) {
            Uri uri = clip.getItemAt(i).getUri();
            // Text-only clip items have no URI and are skipped.
            if (uri == null) continue;
            try {
                // Throws SecurityException when the grant isn't persistable; that item is logged
                // and the loop goes on to the next.
                getContentResolver().takePersistableUriPermission(
                        uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Log.i(TAG, "move: lasting access to " + uri);
            } catch (SecurityException e) {
                Log.w(TAG, "move: no lasting access to " + uri + ": " + e);
            }
        }
    }

    // --- The move ---

    private void start() {
        // Set on the main thread before the worker starts, so Back is blocked from the tap onward.
        busy = true;
        new Thread(this::run, "papercut-move").start();
    }

    private void run() {
        // A null resource is allowed in try-with-resources and simply isn't closed.
        try (AppData.Lock lock = AppData.lock(this, false)) {
            // A null lock is read as another move or restore holding it.
            if (lock == null) {
                fail("Another move or restore is running. Try again in a moment.");
                return;
            }
            // Runs under the lock before anything is staged.
            AppData.rollForward(this);
            moveLocked();
        } catch (Throwable t) {
            Log.e(TAG, "move: failed", t);
            // Nothing was committed; throw the staged files away so the next try
            // starts from a clean slate.
            AppData.deleteTree(AppData.stagingFor(this, "files"));
            AppData.deleteTree(AppData.stagingFor(this, "external"));
            fail("Something went wrong (" + t.getMessage() + ").");
        } finally {
            // Clears busy on every path, including early returns from fail and success, so Back
            // works again afterwards.
            busy = false;
        }
    }

    private void fail(String message) {
        // Replaces the screen with the message and offers only Close; the generic wording stands
        // in when fromName is null.
        say("Nothing was moved", message + "\n\nNothing in this app or in "
                + (fromName != null ? fromName : "the old app") + " was changed.", null);
        addButton("Close", (v) -> finish());
    }

    private Uri providerUri(String path) {
        return Uri.parse("content://" + fromPackage + ".move/" + path);
    }

    /**
     * One manifest row: root is "files" or "external", path is relative to that root, and disc is
     * derived locally from the path, not read from the row.
     */
    static final class Entry {
        String root, path;
        long size, mtime;
        String sha256;
        boolean disc;
    }

    /**
     * Null when the manifest can't be read or names a path outside the two roots, or when the
     * provider isn't the region's own app signed like this one.
     */
    private List<Entry> readManifest() {
        ProviderInfo provider = getPackageManager().resolveContentProvider(fromPackage + ".move", 0);
        if (provider == null || !provider.packageName.equals(fromPackage)
                || getPackageManager().checkSignatures(fromPackage, getPackageName())
                    != PackageManager.SIGNATURE_MATCH) return null;
        List<Entry> entries = new ArrayList<>();
        try (Cursor cursor = getContentResolver()
                .query(providerUri("manifest"), null, null, null, null)) {
            // A null cursor is reported as an unreadable manifest.
            if (cursor == null) return null;
            while (cursor.moveToNext()) {
                Entry entry = new Entry();
                // getColumnIndexOrThrow throws IllegalArgumentException on a missing column; the
                // catch below turns that into null.
                entry.root = cursor.getString(cursor.getColumnIndexOrThrow("root"));
                entry.path = cursor.getString(cursor.getColumnIndexOrThrow("path"));
                entry.size = cursor.getLong(cursor.getColumnIndexOrThrow("size"));
                entry.mtime = cursor.getLong(cursor.getColumnIndexOrThrow("mtime"));
                entry.sha256 = cursor.getString(cursor.getColumnIndexOrThrow("sha256"));
                entry.disc = AppData.isDiscImage(entry.path);
                // Untrusted input: only our own relative paths, never one that escapes.
                if (entry.path.contains("..") || entry.path.startsWith("/")) return null;
                if (!entry.root.equals("files") && !entry.root.equals("external")) return null;
                // Rows that AppData.notMoved flags are dropped quietly instead of failing the
                // move.
                if (AppData.notMoved(entry.path)) continue;
                entries.add(entry);
            }
        } catch (Exception e) {
            Log.w(TAG, "move: the manifest couldn't be read: " + e);
            return null;
        }
        // May be empty when every row was dropped; the caller reports that case separately.
        return entries;
    }

    private void moveLocked() throws Exception {
        say("Reading " + fromName + "'s files", "Making the list of files and their checksums...", 0);
        List<Entry> entries = readManifest();
        if (entries == null) {
            fail("Couldn't read " + fromName + "'s files. Is it the version that moves "
                    + "your files (its name has \"move-from-" + from + "\")?");
            return;
        }
        if (entries.isEmpty()) {
            fail(fromName + " has no saves or settings to move.");
            return;
        }
        // A disc image counts in discBytes and also in its root's total, so the sums overlap.
        long discBytes = 0, internalBytes = 0, externalBytes = 0;
        for (Entry e : entries) {
            if (e.disc) discBytes += e.size;
            if (e.root.equals("external")) externalBytes += e.size;
            else internalBytes += e.size;
        }

        // Space: room for the staged copy beside what's already here, with
        // 64 MB left over, checked up front and refused with the number.
        boolean needExternal = AppData.externalDir(this) != null;
        // 67108864 bytes is the 64 MB spare. When externalDir is null, needExternal is false and
        // external free space isn't checked.
        long freeInternal = AppData.usable(AppData.userDir(this));
        long freeExternal = AppData.usable(AppData.externalDir(this));
        long allBytes = internalBytes + externalBytes;
        long restBytes = allBytes - discBytes;
        // Example: 500 MB under files of which 400 MB is a disc image, nothing external. restBytes
        // is 100 MB, so freeInternal must reach 500 + 100 + 64 = 664 MB.
        boolean roomForAll = freeInternal >= internalBytes + restBytes + 67108864L
                && (!needExternal || freeExternal >= externalBytes + 67108864L);
        boolean skipDisc = false;
        if (!roomForAll) {
            // Without room for everything, offer to leave the disc image out.
            if (discBytes > 0 && freeInternal >= restBytes + restBytes + 67108864L) {
                int answer = ask("Not enough room for the disc image",
                        "The disc image (" + (discBytes >> 20) + " MB) doesn't fit beside "
                        + "the copy. Move everything else and link your disc again in "
                        + "Paper Cut afterwards?",
                        "Move without the disc image", "Cancel");
                // An interrupted wait (-1) and the Cancel button (1) both end the move.
                if (answer != 0) { fail("You cancelled the move."); return; }
                skipDisc = true;
            } else {
                // Same example: the refusal reports 500 + 100 + 64 = 664 MB needed.
                fail("There isn't enough free space on this device for the move ("
                        + ((allBytes + restBytes + 67108864L) >> 20)
                        + " MB needed). Free some space and try again.");
                return;
            }
        }

        // Feeds rewritePaths, the clash pass and keepAside; its size is the file count shown and
        // returned.
        List<String[]> map = new ArrayList<>();   // staged path, live target, manifest-style "root/rel"
        // Cleared so a second try in the same activity doesn't carry earlier renames into
        // rewritePaths.
        renamed.clear();
        long totalBytes = 0;
        for (Entry e : entries) if (!(skipDisc && e.disc)) totalBytes += e.size;
        long copied = 0;
        for (Entry entry : entries) {
            if (skipDisc && entry.disc) continue;
            File stagingRoot = AppData.stagingFor(this, entry.root);
            File liveRoot = AppData.rootDir(this, entry.root);
            if (stagingRoot == null || liveRoot == null) {
                AppData.deleteTree(AppData.stagingFor(this, "files"));
                AppData.deleteTree(AppData.stagingFor(this, "external"));
                fail("This app's external files folder isn't available right now.");
                return;
            }
            String rel = entry.path;
            File target = new File(liveRoot, rel);
            if (entry.disc && target.exists()) {
                // A disc image of the same name is already here. Identical bytes
                // need no copy; otherwise the moved one takes a free name with
                // the region in it (or an identical file already under such a name).
                boolean identical = target.length() == entry.size
                        && AppData.sha256(target).equals(entry.sha256);
                if (!identical) {
                    int dot = entry.path.lastIndexOf('.');
                    // Example: "game.iso" from "jp" tries "game-jp.iso", then "game-jp-2.iso", and
                    // so on. It stops at the first name that is free or already holds identical
                    // bytes.
                    for (int n = 1;
                            target.exists() && !(target.length() == entry.size
                                    && AppData.sha256(target).equals(entry.sha256)); n++) {
                        rel = entry.path.substring(0, dot) + "-" + from
                                + (n > 1 ? "-" + n : "") + entry.path.substring(dot);
                        target = new File(liveRoot, rel);
                    }
                    // Records the original and new names only when the first name held different
                    // bytes; rewritePaths uses these pairs.
                    renamed.add(new String[]{entry.path, rel});
                }
                // If the loop stopped on an identical file, nothing is staged and map gets no
                // entry for this row.
                if (target.exists()) continue;    // identical bytes already live
            }
            // Staged under rel, the possibly renamed name, so staged and live files share one
            // relative path.
            File staged = new File(stagingRoot, rel);
            // The mkdirs result isn't checked; a failure surfaces when FileOutputStream opens and
            // is caught below.
            staged.getParentFile().mkdirs();
            String sha;
            // Uri.encode keeps "/" but escapes the rest. Example: "saves/my file.dat" becomes
            // "saves/my%20file.dat".
            try (ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(
                    providerUri("file/" + entry.root + "/" + Uri.encode(entry.path, "/")), "r");
                    InputStream in = new FileInputStream(pfd.getFileDescriptor());
                    FileOutputStream out = new FileOutputStream(staged)) {
                // The digest returned here is compared below with the manifest's, together with
                // the staged file's length.
                sha = AppData.sha256(in, out);
                // Forces the bytes to storage before the file is checked and later committed.
                out.getFD().sync();
            } catch (Exception e) {
                AppData.deleteTree(AppData.stagingFor(this, "files"));
                AppData.deleteTree(AppData.stagingFor(this, "external"));
                fail("Copying " + entry.path + " failed (" + e.getMessage() + ").");
                return;
            }
            // Either a size or a hash mismatch discards every staged file, not just this one.
            if (staged.length() != entry.size || !sha.equals(entry.sha256)) {
                AppData.deleteTree(AppData.stagingFor(this, "files"));
                AppData.deleteTree(AppData.stagingFor(this, "external"));
                fail(entry.path + " didn't arrive whole (its checksum differs).");
                return;
            }
            // The checksum proves the copy; this checks the content itself.
            String problem = AppData.checkContent(entry.path, staged);
            if (problem != null) {
                AppData.deleteTree(AppData.stagingFor(this, "files"));
                AppData.deleteTree(AppData.stagingFor(this, "external"));
                fail("A file to move doesn't look right: " + problem + ".");
                return;
            }
            // Keeps the sender's modification time, which the clash list later compares to say
            // which side is newer.
            staged.setLastModified(entry.mtime);
            map.add(new String[]{staged.getPath(), target.getPath(),
                    entry.root + "/" + rel});
            copied += entry.size;
            // Example: 150 MB copied of 600 MB gives 25. If totalBytes is zero the bar shows 100.
            say("Copying", entry.path, totalBytes > 0 ? (int) (100 * copied / totalBytes) : 100);
        }

        // Rewrites only staged copies; nothing live has changed at this point.
        rewritePaths(map);

        boolean running = gameRunning();
        if (running) {
            int answer = ask("Paper Cut is open",
                    "Paper Cut closes for the move (anything not saved in the game "
                    + "is lost: save first). It opens again afterwards.",
                    "Close it and go on", "Cancel");
            if (answer != 0) {
                AppData.deleteTree(AppData.stagingFor(this, "files"));
                AppData.deleteTree(AppData.stagingFor(this, "external"));
                fail("You cancelled the move.");
                return;
            }
            // Stops the app's other processes before anything live is backed up or replaced.
            killGame();
        }

        // Same-name files in the live folder: missing ones are placed, library.txt
        // is merged, identical ones are left alone, and differing ones need the
        // user's choice below.
        List<String[]> place = new ArrayList<>();
        List<String[]> clashing = new ArrayList<>();   // both sides exist, different bytes
        for (String[] pair : map) {
            File live = new File(pair[1]);
            if (!live.exists()) { place.add(pair); continue; }
            // The live file's lines come first, then the moved ones, written into the staged copy.
            // Placing it then replaces the live file with the union.
            if (pair[2].equals("files/library.txt")) {
                mergeLines(live, new File(pair[0]));
                place.add(pair);   // merged in place; this app's lines stay first
                continue;
            }
            // Files with identical bytes on both sides go into neither list and are left as they
            // are.
            if (!AppData.sha256(live).equals(AppData.sha256(new File(pair[0]))))
                clashing.add(pair);
        }
        boolean useMovedFiles = true;
        if (!clashing.isEmpty()) {
            StringBuilder list = new StringBuilder();
            // At most 8 names are listed. Example: 11 clashes show 8 lines and then "and 3 more".
            for (int i = 0; i < clashing.size() && i < 8; i++) {
                File live = new File(clashing.get(i)[1]);
                File moved = new File(clashing.get(i)[0]);
                // Strips a leading "files/" for display; entries from the external root keep their
                // prefix.
                list.append("\n- ").append(clashing.get(i)[2].replaceFirst("^files/", ""))
                        .append(live.lastModified() > moved.lastModified() ? " (this app's is newer)"
                                : " (" + fromName + "'s is newer)");
            }
            if (clashing.size() > 8) list.append("\n- and ").append(clashing.size() - 8).append(" more");
            int answer = ask("Both apps have these files",
                    "These files are in both apps and differ:" + list
                    + "\n\nWhichever you don't pick is kept in a backup (Settings > Saves > "
                    + "Backups of everything), so nothing is lost.",
                    "Use " + fromName + "'s", "Keep this app's", "Cancel");
            // An interrupted wait (-1) counts as Cancel.
            if (answer == 2 || answer < 0) {
                AppData.deleteTree(AppData.stagingFor(this, "files"));
                AppData.deleteTree(AppData.stagingFor(this, "external"));
                fail("You cancelled the move.");
                return;
            }
            useMovedFiles = answer == 0;
        }

        // Back up this app's current data before anything is placed.
        say("Making a backup", "A backup of this app's saves and settings as they are now...", null);
        // Taken after every choice is made and before anything is placed; a null zip means
        // failure, described by backup.error.
        AppData.BackupResult backup = AppData.backup(this, "before-move-from-" + from);
        if (backup.zip == null) {
            AppData.deleteTree(AppData.stagingFor(this, "files"));
            AppData.deleteTree(AppData.stagingFor(this, "external"));
            fail("The backup that comes first couldn't be made: " + backup.error + ".");
            return;
        }

        if (useMovedFiles) {
            // Adding the clashing pairs to place lets the moved copies overwrite the live ones.
            place.addAll(clashing);
        } else {
            // The moved copies that aren't used go into a backup of their own.
            if (!clashing.isEmpty() && !keepAside(clashing)) {
                AppData.deleteTree(AppData.stagingFor(this, "files"));
                AppData.deleteTree(AppData.stagingFor(this, "external"));
                fail("The files not used couldn't be kept in a backup.");
                return;
            }
        }

        // The current time in milliseconds, a space, and the number of staged files.
        String committed = System.currentTimeMillis() + " " + map.size();
        // On false, unlike the earlier failures, the staging trees are not deleted, and the
        // message says the move finishes on the next start.
        if (!AppData.commit(this, place, "move from " + from, marker(this, from), committed)) {
            say("The move didn't finish", "It finishes when Paper Cut next starts. "
                    + "Your saves are safe: " + backup.zip.getName()
                    + " has everything from before.", null);
            addButton("Close", (v) -> finish());
            return;
        }
        GameLibrary.choose(this, from);
        Log.i(TAG, "move: from " + from + ": " + place.size() + " files put in place, "
                + clashing.size() + " both had (" + (useMovedFiles ? "the moved ones" : "this app's") + " used), backup " + backup.zip.getName());

        Intent result = new Intent();
        result.putExtra(EXTRA_VERIFIED, true);
        result.putExtra(EXTRA_FILES, map.size());
        // Returns the verified flag and the staged file count to the activity that started this
        // one.
        setResult(RESULT_OK, result);
        say("Moved", "Your " + fromName + " saves and settings are in Paper Cut now ("
                + map.size() + " files, each checked). Open Paper Cut and play once "
                + "to see them.\n\nKeep " + fromName + " installed until you have: "
                + "uninstalling it deletes its copy.", null);
        addButton("Open Paper Cut", (v) -> {
            Intent open = new Intent(this, PrepareActivity.class);
            // NEW_TASK with CLEAR_TASK starts PrepareActivity in a fresh task, replacing whatever
            // that task held.
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(open);
            finish();
        });
        addButton("Back to " + fromName, (v) -> finish());
    }

    /** Small text files that name the other app's folder get pointed at this app's. */
    private void rewritePaths(List<String[]> map) {
        // Example: "/a.b.jp/" becomes "/a.b.us/". The slashes on both sides stop a match partway
        // through a longer package name.
        String from = "/" + fromPackage + "/";
        String to = "/" + getPackageName() + "/";
        for (String[] pair : map) {
            File file = new File(pair[0]);
            String name = file.getName().toLowerCase(Locale.ROOT);
            // Only files up to 1 MB (1 << 20 bytes) ending in .txt, .json or .ini, in any case,
            // are read.
            if (file.length() > 1 << 20
                    || !(name.endsWith(".txt") || name.endsWith(".json")
                        || name.endsWith(".ini"))) continue;
            try {
                String text = new String(Files.readAllBytes(file.toPath()),
                        StandardCharsets.UTF_8);
                // Files without the old folder's path keep their bytes and times untouched.
                if (!text.contains(from)) continue;
                String rewritten = text.replace(from, to);
                // Paths to a disc that had to be renamed point at its new name.
                for (String[] r : renamed) rewritten = rewritten.replace(
                        to + "files/" + r[0], to + "files/" + r[1]);
                // The time is restored after writing so the clash list still compares the sender's
                // modification time.
                long mtime = file.lastModified();
                GameLibrary.writeSmall(file, rewritten);
                file.setLastModified(mtime);
            } catch (Exception e) {
                // A failure is logged and the file goes forward as staged.
                Log.w(TAG, "move: " + file + " not rewritten: " + e);
            }
        }
    }

    /** Union of both files' lines, the live file's first, written into the staged copy. */
    private static void mergeLines(File live, File staged) throws Exception {
        // Keeps first-seen order and drops duplicates and blank lines. Example: live "A\nB" and
        // staged "B\nC" give "A\nB\nC\n". Splitting on "\n" leaves any "\r", so "A\r" and "A"
        // count as different lines.
        LinkedHashSet<String> lines = new LinkedHashSet<>();
        for (File file : new File[]{live, staged}) {
            for (String line : new String(Files.readAllBytes(file.toPath()),
                    StandardCharsets.UTF_8).split("\n")) {
                if (!line.trim().isEmpty()) lines.add(line);
            }
        }
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(line).append('\n');
        GameLibrary.writeSmall(staged, out.toString());
    }

    /**
     * Writes the passed-over files into a zip in backups/, named like a normal
     * backup. False if the zip couldn't be written or checked.
     */
    private boolean keepAside(List<String[]> chosen) {
        // freeName picks an unused name in the backup folder for this zip.
        File zip = AppData.freeName(AppData.backupDir(this),
                "papercut-backup-" + AppData.stamp() + "-moved-from-" + from);
        // Written under a .part name and renamed only after it reads back.
        File partial = new File(zip.getPath() + ".part");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(partial))) {
            byte[] buf = new byte[131072];
            for (String[] pair : chosen) {
                // Each entry is named "root/rel", for example "files/saves/x.dat".
                out.putNextEntry(new ZipEntry(pair[2]));
                try (InputStream in = new FileInputStream(pair[0])) {
                    int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                }
                out.closeEntry();
            }
        } catch (Exception e) {
            partial.delete();
            return false;
        }
        // Check the zip reads back before giving it its final name.
        if (AppData.checkZip(partial, chosen.size()) != null || !partial.renameTo(zip)) {
            partial.delete();
            return false;
        }
        return true;
    }

    private boolean gameRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes =
                manager != null ? manager.getRunningAppProcesses() : null;
        if (processes == null) return false;
        for (ActivityManager.RunningAppProcessInfo p : processes) {
            // Another process with this package's process name and a different pid counts as the
            // game running.
            if (p.processName.equals(getPackageName()) && p.pid != android.os.Process.myPid())
                return true;
        }
        return false;
    }

    /**
     * Kills this app's other processes of the same name and waits up to three
     * seconds for each to be gone.
     */
    private void killGame() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes =
                manager != null ? manager.getRunningAppProcesses() : null;
        if (processes == null) return;
        for (ActivityManager.RunningAppProcessInfo p : processes) {
            if (!p.processName.equals(getPackageName()) || p.pid == android.os.Process.myPid())
                continue;
            // Each matching process is killed in turn, then waited for before the next.
            android.os.Process.killProcess(p.pid);
            long giveUp = System.currentTimeMillis() + 3000;
            // /proc/<pid> exists while the process lives. The loop polls every 20 ms and gives up
            // after 3 seconds, then goes on regardless.
            while (new File("/proc/" + p.pid).exists() && System.currentTimeMillis() < giveUp) {
                // An interrupt stops the wait and returns without killing any remaining processes.
                try { Thread.sleep(20); } catch (InterruptedException e) { return; }
            }
        }
    }
}
