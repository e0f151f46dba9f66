/*
 * Drives MoveImportActivity's move of another region's app data into this app, with the other app
 * played by OtherRegion over a temporary folder. Each test installs that app and starts a move for
 * a region and a calling package through OtherRegion.startMove. Buttons are pressed through
 * Device.press, which waits for the move's worker before reading the screen. Results are then read
 * from the files folder, the backup list, the activity's result and the status provider, which
 * answers only once this app holds the move permission.
 */
package dev.alnerex.port;

import static dev.alnerex.port.Device.app;
import static dev.alnerex.port.Device.press;
import static dev.alnerex.port.Device.read;
import static dev.alnerex.port.Device.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileNotFoundException;

@RunWith(RobolectricTestRunner.class)
public class MoveImportTest {
    /**
     * This permission is granted to the app under test before the status provider is expected to
     * answer.
     */
    private static final String PERMISSION = "dev.alnerex.port.permission.MOVE_DATA";

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** The JP app's folder: two saves and its settings. */
    private File jpFolder() throws Exception {
        File jp = folder.newFolder("jp");
        write(new File(jp, "files/save/slot1.dat"), "jp slot 1");
        write(new File(jp, "files/save/slot2.dat"), "jp slot 2");
        write(new File(jp, "files/settings.txt"), "language=jp\n");
        return jp;
    }

    /**
     * Calls the provider's status method with the region as its argument. When it answers, the
     * bundle holds imported, files and time.
     */
    private static Bundle status(String region) {
        return app().getContentResolver().call(Uri.parse("content://dev.alnerex.port.status"), "status", region, null);
    }

    @Test
    public void aMoveFromTheJpAppPutsItsFilesInPlaceAfterABackup() throws Exception {
        // This file exists only in this app, and the move must leave it alone.
        write(new File(app().getFilesDir(), "save/own.dat"), "this app's save");
        new OtherRegion(jpFolder()).install(app(), "jp", true);
        Activity move = OtherRegion.startMove(app(), "jp", "dev.alnerex.jp").get();
        assertTrue(Device.screen(move).startsWith("Move from Paper Cut (JP)"));

        String moved = press(move, "Start the move");
        assertTrue(moved, moved.startsWith("Moved\n"));
        Intent result = shadowOf(move).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(move).getResultCode());
        assertTrue(result.getBooleanExtra(MoveImportActivity.EXTRA_VERIFIED, false));
        // 3 counts every file in the JP folder: two saves and the settings.
        assertEquals(3, result.getIntExtra(MoveImportActivity.EXTRA_FILES, 0));
        assertEquals("jp slot 2", read(new File(app().getFilesDir(), "save/slot2.dat")));
        assertEquals("language=jp\n", read(new File(app().getFilesDir(), "settings.txt")));
        assertEquals("this app's save", read(new File(app().getFilesDir(), "save/own.dat")));
        // A backup is made before the move and listed with the move as its reason, and the region
        // file now names jp.
        assertTrue(AppData.list(app()).contains("before the move from Paper Cut (JP)"));
        assertEquals("jp", GameLibrary.readSmall(GameLibrary.regionFile(app())));

        shadowOf(app()).grantPermissions(PERMISSION);
        // After the move, status for jp reports it as imported, with the file count and a time.
        Bundle jp = status("jp");
        assertTrue(jp.getBoolean("imported"));
        assertEquals(3, jp.getInt("files"));
        assertTrue(jp.getLong("time") > 0);
    }

    @Test
    public void statusAnswersOnlyWithThePermissionAndForJpOrEu() {
        // Without the permission, the bundle has no imported key at all.
        assertFalse(status("jp").containsKey("imported"));
        shadowOf(app()).grantPermissions(PERMISSION);
        // eu answers with imported set to false, as the default of true shows, while us gets an
        // empty bundle.
        assertFalse(status("eu").getBoolean("imported", true));
        assertTrue(status("us").isEmpty());
    }

    @Test
    public void aFileWhoseBytesDontMatchItsChecksumMovesNothing() throws Exception {
        File own = write(new File(app().getFilesDir(), "save/slot1.dat"), "this app's slot 1");
        File other = write(new File(folder.getRoot(), "other.dat"), "jp slot X");
        // Whatever file the move opens, it gets other.dat's bytes, so no file arrives with its own
        // contents.
        new OtherRegion(jpFolder()) {
            @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
                return ParcelFileDescriptor.open(other, ParcelFileDescriptor.MODE_READ_ONLY);
            }
        }.install(app(), "jp", true);
        Activity move = OtherRegion.startMove(app(), "jp", "dev.alnerex.jp").get();

        String screen = press(move, "Start the move");
        assertTrue(screen, screen.startsWith("Nothing was moved\n") && screen.contains("didn't arrive whole"));
        // Nothing changes: the own slot keeps its text and no settings file appears. No backup is
        // made, the staging folder and the marker are gone, and the result is canceled.
        assertEquals("this app's slot 1", read(own));
        assertFalse(new File(app().getFilesDir(), "settings.txt").exists());
        assertEquals("", AppData.list(app()));
        assertFalse(AppData.stagingFor(app(), "files").exists());
        assertFalse(MoveImportActivity.marker(app(), "jp").exists());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(move).getResultCode());
    }

    @Test
    public void onlyASignatureMatchedAppThatWantsAResultMayStartAMove() throws Exception {
        File jp = jpFolder();
        new OtherRegion(jp).install(app(), "eu", false);
        // An eu app installed with false may not start a move. A start with no caller package is
        // refused with a message, and a start for us finishes at once.
        assertTrue(Device.screen(OtherRegion.startMove(app(), "eu", "dev.alnerex.eu").get()).startsWith("Not allowed\n"));
        new OtherRegion(jp).install(app(), "jp", true);
        assertEquals("Not allowed\nOnly Paper Cut's own apps can start a move.",
                Device.screen(OtherRegion.startMove(app(), "jp", null).get()));
        assertTrue(OtherRegion.startMove(app(), "us", "dev.alnerex.jp").get().isFinishing());

        // a JP app not signed like this one is not read from, whichever app starts the move
        new OtherRegion(jp).install(app(), "eu", true);
        new OtherRegion(jp).install(app(), "jp", false);
        // The calling eu app now passes, but the JP app, installed with false, isn't read from, so
        // nothing moves.
        String refused = press(OtherRegion.startMove(app(), "jp", "dev.alnerex.eu").get(), "Start the move");
        assertTrue(refused, refused.startsWith("Nothing was moved\nCouldn't read Paper Cut (JP)'s files."));
        assertFalse(new File(app().getFilesDir(), "settings.txt").exists());
    }

    @Test
    public void aClashIsSettledByTheChoiceMade() throws Exception {
        File own = write(new File(app().getFilesDir(), "save/slot1.dat"), "this app's slot 1");
        new OtherRegion(jpFolder()).install(app(), "jp", true);
        // a screen recreated at the question (a rotation) cancels that move and lets go of the data
        ActivityController<MoveImportActivity> rotated = OtherRegion.startMove(app(), "jp", "dev.alnerex.jp");
        press(rotated.get(), "Start the move");
        rotated.recreate();
        // Waits up to five seconds for each move worker, so the cancelled move is over before the
        // next one starts.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("papercut-move")) t.join(5000);
        Activity move = OtherRegion.startMove(app(), "jp", "dev.alnerex.jp").get();

        String prompt = press(move, "Start the move");
        // The prompt lists each file both apps have, with a bracketed note after the path, and
        // offers three choices.
        assertTrue(prompt, prompt.startsWith("Both apps have these files\n") && prompt.contains("\n- save/slot1.dat (")
                && prompt.endsWith("[Use Paper Cut (JP)'s]\n[Keep this app's]\n[Cancel]"));
        // Keeping this app's file leaves slot1 alone but still brings slot2. What wasn't used goes
        // into a backup listed with that reason.
        assertTrue(press(move, "Keep this app's").startsWith("Moved\n"));
        assertEquals("this app's slot 1", read(own));
        assertEquals("jp slot 2", read(new File(app().getFilesDir(), "save/slot2.dat")));
        assertTrue(AppData.list(app()).contains("what the move from Paper Cut (JP) brought and wasn't used"));
    }
}
