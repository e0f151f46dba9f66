/*
 * Answers one content-provider call, "status", by reading the marker file that
 * MoveImportActivity.marker names for the region and returning its fields in a Bundle. The query,
 * insert, update, delete and getType methods do nothing.
 */
package dev.alnerex.port;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

/** Reports whether saves were imported for the "jp" or "eu" region ("status" call); callers need
 *  the dev.alnerex.port.permission.MOVE_DATA permission. */
public class MoveStatusProvider extends ContentProvider {

    @Override
    public Bundle call(String method, String region, Bundle extras) {
        Bundle out = new Bundle();
        // Any other method or region, or a missing context, gets an empty Bundle with no
        // "imported" key at all.
        if (!"status".equals(method) || !("jp".equals(region) || "eu".equals(region))
                || getContext() == null) {
            return out;
        }
        // checkCallingOrSelfPermission also passes calls made from this app's own process.
        if (getContext().checkCallingOrSelfPermission("dev.alnerex.port.permission.MOVE_DATA")
                != PackageManager.PERMISSION_GRANTED) {
            return out;
        }
        File marker = MoveImportActivity.marker(getContext(), region);
        String[] parts = GameLibrary.readSmall(marker).split(" ");
        // A missing marker, or one with fewer than two space-separated fields, counts as not
        // imported.
        boolean done = marker.isFile() && parts.length >= 2;
        out.putBoolean("imported", done);
        if (done) {
            try {
                // For example, "12345 7" gives time 12345 and files 7. If a field isn't a number,
                // "imported" stays true and only the fields parsed before it are kept.
                out.putLong("time", Long.parseLong(parts[0]));
                out.putInt("files", Integer.parseInt(parts[1]));
            } catch (NumberFormatException ignored) {
            }
        }
        return out;
    }

    @Override
    public boolean onCreate() {
        // There is nothing to set up, and returning true reports a successful load.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
