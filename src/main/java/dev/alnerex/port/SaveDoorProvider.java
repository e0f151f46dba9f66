/*
 * Exposes the game's save folders to a single outside app through a content provider. Every entry
 * point first checks the caller; call() then serves the info, list, move and delete commands,
 * while openFile() hands out file descriptors. Each client path goes through resolve(), which maps
 * it onto one of the places read from the meta-data and refuses anything that would step outside
 * it. A save is written in two steps: first into a part file through openFile(), then renamed into
 * place by move(). Both steps, like delete(), refuse to write once the shared sGameLoaded flag is
 * set.
 */
package dev.alnerex.port;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A door onto Paper Cut's saves for RecompLauncher.
 *
 * The save places come from the provider's meta-data. The launcher can list
 * the files in them, read them, write ".rl-part" files, move a part file into
 * place and delete files. Paths are "index/segment/...", where the index picks
 * the place. Only RecompLauncher, checked by package name and signing
 * certificate, may use it, and nothing is written while the game is loaded.
 */
public final class SaveDoorProvider extends ContentProvider {
	/** version of the protocol, reported by "info". */
	static final int VERSION = 1;

	/** most files that "list" reports before it gives up. */
	private static final int MOST_FILES = 4000;

	/** deepest folder level that "list" walks into. */
	private static final int DEEPEST = 24;

	/** suffix of files being written: only these may be written and moved
	 * into place, and "list" skips them. */
	private static final String PART = ".rl-part";

	/** package and SHA-256 signing certificate of the only caller let in. */
	private static final String LAUNCHER = "com.recomplauncher.app";
	/**
	 * Kept as hex text and turned into raw bytes by hex() before it goes to PackageManager.
	 */
	private static final String LAUNCHER_CERT_SHA256 =
		"d8da33070e8d7a714ec7fc5af25bec00656410276c8b9b9d7d13e7996cace3c5";

	private static final String TAG = "ttyd";

	/** the provider's meta-data key that gives the places, separated by ';'
	 * or new lines. */
	private static final String PLACES = "recomplauncher.saves";

	/** set once the game has loaded; from then on nothing is written. */
	private static volatile boolean sGameLoaded;

	/**
	 * Nothing in this class clears the flag again, so once it is set, writes stay refused for the
	 * rest of this process.
	 */
	static void gameLoaded() {
		sGameLoaded = true;
	}

	/** whether the caller is RecompLauncher, signed with its certificate. */
	private boolean launcherAsks() {
		String origin;
		try {
			// A SecurityException here counts as a refusal, just like a wrong package name.
			origin = getCallingPackage();
		} catch (SecurityException absent) {
			return false;
		}
		if (!LAUNCHER.equals(origin)) return false;
		try {
			// The package name alone isn't enough: the installed app with that name must also
			// carry a signing certificate whose SHA-256 digest matches these bytes. Any failure
			// while checking means a refusal.
			return getContext().getPackageManager().hasSigningCertificate(
				LAUNCHER, hex(LAUNCHER_CERT_SHA256),
				PackageManager.CERT_INPUT_SHA256);
		} catch (RuntimeException cantCheck) {
			return false;
		}
	}

	private void onlyLauncher() {
		if (!launcherAsks()) throw new SecurityException(
			"Only RecompLauncher may use Paper Cut's save door.");
	}

	/**
	 * the data lock to hold while writing; null, and nothing is to be
	 * written, while the game is loaded or while another change to the data
	 * holds the lock.
	 */
	private AppData.Lock writeLock() {
		if (sGameLoaded) {
			Log.i(TAG, "save door: the game is running, nothing written");
			return null;
		}
		AppData.Lock lock = AppData.lock(getContext(), false);
		if (lock == null)
			Log.i(TAG, "save door: a change to the data is under way, nothing written");
		return lock;
	}

	/** the places named in the meta-data, in their order; ones that can't be
	 * resolved are left out. */
	private List<File> places() {
		Context context = getContext();
		List<File> dirs = new ArrayList<>();
		String spec = null;
		try {
			PackageManager packageManager = context.getPackageManager();
			ProviderInfo me = packageManager.getProviderInfo(new ComponentName(context,
				SaveDoorProvider.class), PackageManager.GET_META_DATA);
			if (me.metaData != null) spec = me.metaData.getString(PLACES);
		} catch (PackageManager.NameNotFoundException e) {
			return dirs;
		}
		if (spec == null) return dirs;
		// A place's index is its position among the entries that resolve, so a bad entry shifts
		// the ones after it; "{files}/a;bad;{data}/b" gives index 0 for files/a and index 1 for
		// data/b. Empty entries resolve to nothing and are dropped.
		for (String one : spec.split("[;\\n]")) {
			File dir = place(context, one.trim());
			if (dir != null) dirs.add(dir);
		}
		return dirs;
	}

	/** a place given as "{files}/...", "{data}/..." or "{external}/...",
	 * as a path on this device; null if it starts otherwise or any segment
	 * isn't a plain name. */
	private static File place(Context context, String spec) {
		final File here;
		String rest;
		if (spec.startsWith("{files}")) {
			here = context.getFilesDir();
			rest = spec.substring("{files}".length());
		} else if (spec.startsWith("{data}")) {
			here = new File(context.getApplicationInfo().dataDir);
			rest = spec.substring("{data}".length());
		} else if (spec.startsWith("{external}")) {
			here = context.getExternalFilesDir(null);
			rest = spec.substring("{external}".length());
		} else return null;
		// getExternalFilesDir gives null when shared storage isn't available, and then that place
		// is left out.
		if (here == null) return null;
		File dir = here;
		// Empty segments are skipped, so "{files}//saves/" becomes filesDir/saves and a bare
		// "{files}" is filesDir itself.
		for (String seg : rest.split("/")) {
			if (seg.isEmpty()) continue;
			if (!plain(seg)) return null;
			dir = new File(dir, seg);
		}
		return dir;
	}

	private static boolean plain(String s) {
		// Rejects the empty string, "." and "..", either slash and the NUL character, so a single
		// segment can never climb out of or reach past its folder.
		return !s.isEmpty() && !s.equals(".") && !s.equals("..")
			&& s.indexOf('/') < 0 && s.indexOf('\\') < 0 && s.indexOf(0) < 0;
	}

	/** the file (which may not exist yet) that a client path points at: the
	 * first segment is the place's index, the rest must be plain names, and
	 * the canonical result must stay inside that place; null otherwise. */
	private File resolve(List<String> segs) {
		// An index and at least one name are needed, so "0" alone is refused and a place's own
		// folder can never be read, written or deleted.
		if (segs == null || segs.size() < 2) return null;
		List<File> dirs = places();
		final int place;
		try {
			place = Integer.parseInt(segs.get(0));
		} catch (NumberFormatException no) {
			return null;
		}
		if (place < 0 || place >= dirs.size()) return null;
		File dir = dirs.get(place);
		File f = dir;
		for (int i = 1; i < segs.size(); i++) {
			String seg = segs.get(i);
			if (!plain(seg)) return null;
			f = new File(f, seg);
		}
		try {
			// The separator is added so that a sibling such as "saves2" doesn't pass for "saves".
			// The canonical form also follows symbolic links, so a link inside the place that
			// points outside is refused.
			String base = dir.getCanonicalPath() + File.separator;
			if (!f.getCanonicalPath().startsWith(base)) return null;
		} catch (IOException weird) {
			return null;
		}
		return f;
	}

	/** a path like "0/0435.sav", split into its segments. */
	private File resolve(String path) {
		if (path == null) return null;
		List<String> segs = new ArrayList<>();
		// The -1 limit keeps trailing empty segments, so "0/a/" ends in an empty segment that
		// plain() rejects instead of being quietly read as "0/a".
		for (String s : path.split("/", -1)) segs.add(s);
		return resolve(segs);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Bundle call(String method, String arg, Bundle extra) {
		onlyLauncher();
		Bundle answer = new Bundle();
		switch (method) {
		case "info":
			answer.putInt("version", VERSION);
			answer.putInt("places", places().size());
			return answer;
		case "list":
			return list();
		case "move":
			// The destination path comes from the extra's "to" entry; without it, move() fails.
			return move(arg, extra != null ? extra.getString("to") : null);
		case "delete":
			return delete(arg);
		// Unknown commands get no answer bundle.
		default:
			return null;
		}
	}

	/** every file in the places, skipping part files and symbolic links:
	 * paths like "0/0435.sav" with their sizes and modification times in ms,
	 * or an error if there are too many or they lie too deep. */
	private Bundle list() {
		List<String> files = new ArrayList<>();
		List<Long> sizes = new ArrayList<>();
		List<Long> times = new ArrayList<>();
		List<File> dirs = places();
		Bundle answer = new Bundle();
		for (int place = 0; place < dirs.size(); place++) {
			// The place index becomes the first segment of each path, so every listed path can be
			// passed straight back to resolve().
			if (!walk(dirs.get(place), String.valueOf(place), files, sizes, times, 0)) {
				answer.putString("error", "Too many files in " + dirs.get(place).getName());
				return answer;
			}
		}
		// Sizes and times are added in step with files, so the three arrays line up by index.
		long[] ls = new long[sizes.size()];
		long[] ts = new long[times.size()];
		for (int i = 0; i < ls.length; i++) {
			ls[i] = sizes.get(i);
			ts[i] = times.get(i);
		}
		answer.putStringArray("files", files.toArray(new String[0]));
		answer.putLongArray("sizes", ls);
		answer.putLongArray("times", ts);
		return answer;
	}

	/** adds the files under a folder, recursively, with paths after the
	 * given prefix; false once past MOST_FILES or DEEPEST. */
	private static boolean walk(File dir, String prefix, List<String> files,
		List<Long> sizes, List<Long> times, int depth) {
		File[] kids = dir.listFiles();
		// A folder that is missing or can't be listed counts as empty, not as a failure.
		if (kids == null) return true;
		// This comes after the null check, so a listable folder more than DEEPEST levels below its
		// place fails the whole listing even when it is empty.
		if (depth > DEEPEST) return false;
		for (File kid : kids) {
			String name = kid.getName();
			// Skipping links keeps the listing from reaching through a link to files outside the
			// place.
			if (name.endsWith(PART) || Files.isSymbolicLink(kid.toPath()))
				continue;
			String rel = prefix + "/" + name;
			if (kid.isDirectory()) {
				if (!walk(kid, rel, files, sizes, times, depth + 1)) return false;
			} else if (kid.isFile()) {
				// Checked before adding, so at most MOST_FILES paths are gathered, and the file
				// after that fails the listing.
				if (files.size() >= MOST_FILES) return false;
				files.add(rel);
				sizes.add(kid.length());
				times.add(kid.lastModified());
			}
		}
		return true;
	}

	/** renames a written part file onto its destination, which must not be
	 * a folder. The part file is synced first, and all of it happens under
	 * the data lock. */
	private Bundle move(String from, String to) {
		Bundle answer = new Bundle();
		answer.putBoolean("ok", false);
		File src = resolve(from);
		File dst = resolve(to);
		if (src == null || dst == null || !from.endsWith(PART)
			|| !src.isFile() || dst.isDirectory()) return answer;
		AppData.Lock lock = writeLock();
		if (lock == null) return answer;
		try {
			// Append mode opens the part file without truncating it, and the sync pushes its data
			// to storage before the rename makes it visible under the save's name.
			try (FileOutputStream wrote = new FileOutputStream(src, true)) {
				wrote.getFD().sync();
			} catch (IOException e) {
				Log.w(TAG, "save door: " + src.getName() + " not synced: " + e);
				return answer;
			}
			File parent = dst.getParentFile();
			// Missing folders above the destination are created; if that fails, the answer stays
			// false.
			if (parent == null || parent.isDirectory() || parent.mkdirs()) {
				boolean ok = src.renameTo(dst);
				answer.putBoolean("ok", ok);
				if (ok) Log.i(TAG, "save door: " + to + " restored");
			}
		} finally {
			if (lock != null) lock.close();
		}
		return answer;
	}

	/** deletes a file under the data lock, then the folders above it that
	 * became empty, up to but not including the place itself. */
	private Bundle delete(String path) {
		Bundle answer = new Bundle();
		answer.putBoolean("ok", false);
		File f = resolve(path);
		// Only regular files can be deleted; a folder path is refused.
		if (f == null || !f.isFile()) return answer;
		AppData.Lock lock = writeLock();
		if (lock == null) return answer;
		try {
			boolean ok = f.delete();
			answer.putBoolean("ok", ok);
			if (ok) {
				File dir = f.getParentFile();
				// This counts the folder levels between the place and the file: "0/a/b/x.sav" has
				// four segments, so at most b and then a are removed, and never the place itself.
				int above = path.split("/").length - 2;
				while (above-- > 0 && dir != null) {
					String[] left = dir.list();
					// Climbing stops at the first folder that can't be listed, still holds
					// something or won't delete.
					if (left == null || left.length > 0 || !dir.delete()) break;
					dir = dir.getParentFile();
				}
			}
		} finally {
			if (lock != null) lock.close();
		}
		return answer;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode)
		throws FileNotFoundException {
		onlyLauncher();
		File f = resolve(uri.getPathSegments());
		if (f == null) throw new FileNotFoundException("Not a save file.");
		// Reads need neither the lock nor a stopped game.
		if ("r".equals(mode)) return ParcelFileDescriptor.open(f,
			ParcelFileDescriptor.MODE_READ_ONLY);
		// writes go only to part files, which "move" puts in place afterwards
		if (!f.getName().endsWith(PART)) throw new FileNotFoundException(
			"Write to a part file first.");
		// Only the flag is checked here; the data lock is taken later, when move() puts the part
		// file in place.
		if (sGameLoaded) throw new FileNotFoundException(
			"Paper Cut is running: close it first.");
		File parent = f.getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs())
			throw new FileNotFoundException("Couldn't make " + parent.getName());
		// Truncating makes a rewrite of the same part file drop any tail left from a longer
		// earlier write.
		return ParcelFileDescriptor.open(f,
			ParcelFileDescriptor.MODE_WRITE_ONLY
			| ParcelFileDescriptor.MODE_CREATE
			| ParcelFileDescriptor.MODE_TRUNCATE);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] columns, String selection,
		String[] args, String sort) {
		// The table methods do nothing, but they still refuse any caller other than the launcher.
		onlyLauncher();
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		onlyLauncher();
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		onlyLauncher();
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
		String[] args) {
		onlyLauncher();
		return 0;
	}

	private static byte[] hex(String hex) {
		// Every two hex digits make one byte: "ff" parses to 255, and the cast turns it into -1.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(
				hex.substring(2 * i, 2 * i + 2), 16);
		return bytes;
	}
}
