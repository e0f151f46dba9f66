/*
 * Tests GameActivity and TtydActivity as the app starts them, using Device's process, launch and
 * file helpers, with each test in a fresh process. Started directly, the game activity finishes
 * and hands its intent to PrepareActivity, and launching that intent runs the game after taking a
 * backup. Other tests check that the game library is unpacked with no "game: " log lines, that a
 * notice file becomes one Toast and is then deleted, and that next-start arguments put the
 * companion page into menu mode. The last test follows a restore through RelaunchActivity and
 * PrepareActivity into a new process, where the earlier save comes back.
 */
package dev.alnerex.port;

import static dev.alnerex.port.Device.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** The game activity as the app joins it, with the engine stand-in as the game. */
@RunWith(RobolectricTestRunner.class)
public class TtydActivityTest {

    private File save;

    @Before
    public void freshProcess() throws Exception {
        Device.newProcess();
        // A path relative to the user directory, so the test sees the same file the app reads.
        save = new File(AppData.userDir(app()), "save/slot1.sav");
    }

    @Test
    public void directStartDoesTheStartWorkFirst() throws Exception {
        Device.write(save, "first");
        GameActivity direct = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Finishing after a full setup shows the activity handed itself on instead of running the
        // game.
        assertTrue(direct.isFinishing());
        Intent handed = shadowOf(app()).getNextStartedActivity();
        assertEquals(PrepareActivity.class.getName(), handed.getComponent().getClassName());

        GameActivity game = Device.launch(handed);
        assertFalse(game.isFinishing());
        assertTrue(new File(AppData.moveDir(app()), "backup-before-0.7.0.txt").isFile());
        // A single line from the list means only the one save written above is there.
        assertEquals(1, AppData.list(app()).split("\n").length);
    }

    @Test
    public void gameLibraryIsUnpackedAndLoaded() throws Exception {
        Device.launch(new Intent());
        assertTrue(new File(app().getNoBackupFilesDir(), "game/libmain_us.so").isFile());
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ttyd")) {
            // The log line itself serves as the failure message.
            assertFalse(item.msg, item.msg.startsWith("game: "));
        }
    }

    @Test
    public void noticeIsShownOnce() throws Exception {
        Device.write(AppData.noticeFile(app()), "Kept for you.");
        Device.launch(new Intent());
        // The second launch finds no notice, so the Toast count stays at 1.
        Device.launch(new Intent());
        assertEquals("Kept for you.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(AppData.noticeFile(app()).exists());
    }

    @Test
    public void nextStartIsHandedToTheGame() throws Exception {
        Device.secondDisplay();
        assertTrue(GameLibrary.writeNextStart(app(), Arrays.asList("open-menu"), Arrays.asList("lang=2")));
        Device.launch(new Intent());
        // Time for the game to start and for the page to take the start's arguments.
        Device.idle(1000);
        assertEquals(true, Device.get(Device.page(), "menuMode"));
    }

    @Test
    public void restoreAskedByTheGameIsDoneAtTheNextStart() throws Exception {
        Device.write(save, "before");
        Device.launch(new Intent());
        Device.write(save, "after");
        // The first tab-separated field of backups() is the newest backup's name; that backup
        // holds "before", taken at the launch above.
        String backup = TtydActivity.backups().split("\t")[0];
        assertTrue(TtydActivity.restoreBackup(backup));

        Intent relaunch = shadowOf(app()).getNextStartedActivity();
        Device.withoutExit(() -> Robolectric.buildActivity(RelaunchActivity.class, relaunch).setup());
        Intent prepare = shadowOf(app()).getNextStartedActivity();
        assertEquals(PrepareActivity.class.getName(), prepare.getComponent().getClassName());
        // The old process ends before PrepareActivity runs, as on a device after a relaunch.
        Device.newProcess();
        Device.launch(prepare);
        // The restore replaced "after" with the backed-up content.
        assertEquals("before", Device.read(save));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Restored the backup from "));
    }
}
