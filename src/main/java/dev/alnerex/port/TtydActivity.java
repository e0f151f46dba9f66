/*
 * The activity the game runs in. A start that still has save work to do is handed to
 * PrepareActivity first. Otherwise the region's game library is unpacked and loaded, the requests
 * left for this start are handed to it, a notice left by the start work is shown once, and the
 * companion screen follows the activity's visible lifetime. The static methods at the end are the
 * ones the native game calls back.
 */
package dev.alnerex.port;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** Loads the game library and joins it to the app's own parts. */
public class TtydActivity extends Activity {

    private static final String TAG = "ttyd";

    /** The activity the game runs in, for the static methods it calls back; null when none. */
    private static volatile TtydActivity sCurrent;

    private TtydCompanion companion;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // A direct start that skipped PrepareActivity still gets the start work done first.
        if (!PrepareActivity.done() && AppData.needsWork(this)) {
            Intent prepare = new Intent(getIntent());
            prepare.setClass(this, PrepareActivity.class);
            startActivity(prepare);
            finish();
            return;
        }
        PrepareActivity.markDone();
        sCurrent = this;
        if (load()) {
            List<List<String>> next = GameLibrary.takeNextStart(this);
            nextStart(next.get(0).toArray(new String[0]), next.get(1).toArray(new String[0]));
        }
        showNotice();
        companion = new TtydCompanion(this);
    }

    /** Loads the game library; false, with the reason logged, when it can't be loaded. */
    private boolean load() {
        try {
            if (GameLibrary.isUniversal(this)) {
                String path = GameLibrary.unpack(this, GameLibrary.chosen(this));
                if (path == null) {
                    Log.e(TAG, "game: the game library couldn't be unpacked");
                    return false;
                }
                System.load(path);
            } else {
                System.loadLibrary("main");
            }
        } catch (Throwable t) {
            Log.e(TAG, "game: the game library couldn't be loaded", t);
            return false;
        }
        SaveDoorProvider.gameLoaded();
        return true;
    }

    /** Shows the message the start work left, once. */
    private void showNotice() {
        File notice = AppData.noticeFile(this);
        String message = GameLibrary.readSmall(notice);
        if (!message.isEmpty()) Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        notice.delete();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (companion != null) companion.start();
    }

    @Override
    protected void onStop() {
        if (companion != null) companion.stop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (sCurrent == this) sCurrent = null;
        super.onDestroy();
    }

    // --- called by the game -----------------------------------------------------

    /** The backups to choose from, as AppData.list gives them ("name\tlabel" lines). */
    static String backups() {
        TtydActivity activity = sCurrent;
        return activity != null ? AppData.list(activity) : "";
    }

    /** Restores the named backup at the next start, which the relaunch begins. */
    static boolean restoreBackup(String fileName) {
        TtydActivity activity = sCurrent;
        if (activity == null
                || !GameLibrary.writeSmall(AppData.restoreRequest(activity), fileName)) return false;
        return relaunch(new String[0], new String[0]);
    }

    /** Starts the game again, handing the next start these actions and entries. */
    static boolean relaunch(String[] actions, String[] entries) {
        TtydActivity activity = sCurrent;
        if (activity == null || !GameLibrary.writeNextStart(activity,
                Arrays.asList(actions), Arrays.asList(entries))) return false;
        Intent relaunch = new Intent(activity, RelaunchActivity.class);
        relaunch.putExtra(RelaunchActivity.EXTRA_PID, android.os.Process.myPid());
        relaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(relaunch);
        return true;
    }

    /** Hands the game the requests written for this start (see GameLibrary.takeNextStart). */
    private static native void nextStart(String[] actions, String[] entries);
}
