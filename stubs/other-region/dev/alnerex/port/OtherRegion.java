/*
 * Stand-in for the other region's copy of the app (the JP or EU package), which this project does
 * not have: not part of the app. Under Robolectric it installs that package, signed like this
 * app or not, and registers its move provider (content://<package>.move), which serves a folder
 * as that app serves its data: the folder's "files" and "external" subfolders are the two roots,
 * "manifest" lists every file in them (root, path, size, mtime, sha256, taken from the files
 * themselves) and "file/<root>/<path>" opens one for reading. startMove starts MoveImportActivity
 * for a result with EXTRA_FROM, as that app does, so the activity sees it as its caller.
 */
package dev.alnerex.port;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class OtherRegion extends ContentProvider {
    /** The certificate both apps are signed with under Robolectric, and one that is another's. */
    private static final Signature OURS = new Signature("0a0b0c0d"), OTHER = new Signature("0e0f0e0f");

    private final File folder;

    public OtherRegion(File folder) { this.folder = folder; }

    /** Installs the region's package, signed like this app or not, with this provider serving its folder. */
    void install(Context context, String region, boolean signedAlike) {
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures = new Signature[]{OURS};
        PackageInfo other = new PackageInfo();
        other.packageName = MoveImportActivity.packageOf(context, region);
        other.signatures = new Signature[]{signedAlike ? OURS : OTHER};
        ProviderInfo info = new ProviderInfo();
        info.authority = other.packageName + ".move";
        info.packageName = other.packageName;
        other.providers = new ProviderInfo[]{info};
        shadowOf(context.getPackageManager()).installPackage(other);
        attachInfo(context, info);
        ShadowContentResolver.registerProviderInternal(info.authority, this);
    }

    /** The move screen as the region's app starts it for a result (null: started without one). */
    static ActivityController<MoveImportActivity> startMove(Context context, String region, String caller) {
        Intent intent = new Intent().setClassName(context.getPackageName(), MoveImportActivity.class.getName())
                .putExtra(MoveImportActivity.EXTRA_FROM, region);
        ActivityController<MoveImportActivity> move = Robolectric.buildActivity(MoveImportActivity.class, intent);
        shadowOf(move.get()).setCallingPackage(caller);
        return move.setup();
    }

    @Override public boolean onCreate() { return true; }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor rows = new MatrixCursor(new String[]{"root", "path", "size", "mtime", "sha256"});
        try {
            for (String root : new String[]{"files", "external"}) {
                List<String> paths = new ArrayList<>();
                AppData.listFiles(new File(folder, root), "", paths);
                for (String path : paths) {
                    File file = new File(folder, root + "/" + path);
                    rows.addRow(new Object[]{root, path, file.length(), file.lastModified(), AppData.sha256(file)});
                }
            }
        } catch (Exception e) {
            rows.close();
            return null;
        }
        return rows;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The path after "file/" is root/path.
        return ParcelFileDescriptor.open(new File(folder, uri.getPath().substring("/file/".length())),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
