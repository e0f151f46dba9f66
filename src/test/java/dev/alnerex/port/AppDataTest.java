/*
 * Checks the start work, backups, restores and game library against real files in the app's
 * folders under Robolectric. Each test begins from the statics a new process has, set by
 * Device.newProcess. A test then either calls AppData and GameLibrary directly or builds
 * PrepareActivity, whose worker thread is awaited through Device.nextStarted before results are
 * read. The save field is the slot file the backups cover, and marker is the file whose presence,
 * as these tests show, means the backup before the update is done.
 */
package dev.alnerex.port;

import static dev.alnerex.port.Device.app;
import static dev.alnerex.port.Device.read;
import static dev.alnerex.port.Device.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

/** The rules the start, the backups, the restores and the game library rest on. */
@RunWith(RobolectricTestRunner.class)
public class AppDataTest {

    private File save;
    private File marker;

    /**
     * Runs before each test, so that a start already marked done by an earlier test can't skip the
     * work.
     */
    @Before
    public void freshProcess() throws Exception {
        Device.newProcess();
        save = new File(AppData.userDir(app()), "save/slot1.sav");
        marker = new File(AppData.moveDir(app()), "backup-before-0.7.0.txt");
    }

    @Test
    public void theFirstStartMarksANewInstallAndWarnsWhenItsBackupFails() throws Exception {
        // On an empty install, the first start writes the marker with a new-install note and makes
        // no backup.
        AppData.atStart(app());
        assertTrue(read(marker).startsWith("nothing to back up (a new install), "));
        assertEquals("", AppData.list(app()));

        // With the marker gone and a save present, the next start has work to do again.
        marker.delete();
        write(save, "a save");
        // a file where the backups' folder should be: no backup can be written
        File backups = AppData.backupDir(app());
        backups.delete();
        write(backups, "not a folder");
        Robolectric.buildActivity(PrepareActivity.class).setup();
        Device.nextStarted();
        // The failure is shown as a toast, and the same text is left in the notice file that
        // TtydActivity shows once. No marker is written, so needsWork stays true and the next
        // start tries again.
        String warning = ShadowToast.getTextOfLatestToast();
        assertTrue(warning, warning.startsWith("Paper Cut couldn't back up your saves before the update: the backup couldn't be written"));
        assertEquals(warning, read(AppData.noticeFile(app())));
        assertFalse(marker.exists());
        assertTrue(AppData.needsWork(app()));
    }

    @Test
    public void aStartScreenRecreatedDuringTheWorkStartsTheGameOnceItIsDone() throws Exception {
        // a save big enough that its backup is still being written when the screen is recreated
        byte[] bytes = new byte[48 << 20];
        // 48 << 20 is 50,331,648 bytes, and the fixed seed gives the same data on every run.
        new Random(1).nextBytes(bytes);
        save.getParentFile().mkdirs();
        Files.write(save.toPath(), bytes);
        Robolectric.buildActivity(PrepareActivity.class).setup().recreate();
        assertEquals(GameActivity.class.getName(), Device.nextStarted().getComponent().getClassName());
        // Exactly one game start is expected, and the marker must already exist when it appears.
        assertTrue(marker.isFile());   // the game comes after the backup
        // A further second of looper time must bring no second start from either the first screen
        // or the recreated one.
        Device.idle(1000);
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void aJournalCutOffBeforeCommitIsDroppedAndACommittedOneFinished() throws Exception {
        // With the marker already present, only the journal is left to settle.
        write(marker, "made before");
        write(save, "live");
        File staged = write(new File(AppData.stagingFor(app(), "files"), "save/slot1.sav"), "restored");
        // After a header and a label, the journal's M line names a staged file to move over the
        // live save, separated by a tab. There is no commit line yet.
        String journal = "papercut-journal 1\nlabel restore\nM " + staged + "\t" + save + "\n";
        write(AppData.journal(app()), journal);
        File cutOff = write(new File(AppData.backupDir(app()), "papercut-backup-20260101-000000-before-restore.zip.part"), "cut");
        // Without commit, atStart keeps the live save, deletes the journal and the staged copy,
        // and removes a backup's .part leftover.
        AppData.atStart(app());
        assertEquals("live", read(save));
        assertFalse(AppData.journal(app()).exists());
        assertFalse(staged.exists());
        assertFalse(cutOff.exists());

        write(staged, "restored");
        // Once the commit line is added, the move is carried out, the restored text replaces the
        // save, and no work remains.
        write(AppData.journal(app()), journal + "commit\n");
        AppData.atStart(app());
        assertEquals("restored", read(save));
        assertFalse(AppData.journal(app()).exists());
        assertFalse(AppData.needsWork(app()));
    }

    @Test
    public void aDamagedBackupOrOneOutsideTheBackupsIsNotRestored() throws Exception {
        write(save, "backed up");
        // backup returns the written zip. The damaged copy holds just its first 60 bytes, and the
        // whole zip is moved into a subfolder.
        File whole = AppData.backup(app(), "before-restore").zip;
        File damaged = new File(whole.getParent(), "papercut-backup-20260101-000000.zip");
        Files.write(damaged.toPath(), Arrays.copyOf(Files.readAllBytes(whole.toPath()), 60));
        File elsewhere = new File(whole.getParent(), "old/" + whole.getName());
        elsewhere.getParentFile().mkdirs();
        assertTrue(whole.renameTo(elsewhere));
        write(save, "now");

        // A cut archive is refused with a message. A name with a folder part isn't found, so only
        // files directly in the backups folder can be restored, and the save is untouched either
        // way.
        assertTrue(AppData.restore(app(), damaged.getName()).startsWith("That backup is damaged ("));
        assertEquals("The backup to restore isn't there any more. Nothing was changed.",
                AppData.restore(app(), "old/" + whole.getName()));
        assertEquals("now", read(save));
        // Only the damaged file is listed, as one line with its name before the tab.
        String[] listed = AppData.list(app()).split("\n");
        assertEquals(1, listed.length);
        assertEquals(damaged.getName(), listed[0].split("\t")[0]);
    }

    @Test
    public void backupsAreListedNewestFirstWithTheirReasonsInWords() throws Exception {
        // Three finished backups and one .part file are written out of order, each three bytes
        // long.
        for (String name : new String[]{"papercut-backup-20260105-093000-before-0.7.0.zip",
                "papercut-backup-20260301-181500-before-restore-2.zip", "papercut-backup-20260210-120000-before-restore.zip",
                "papercut-backup-20260302-080000-before-restore.zip.part"}) {
            write(new File(AppData.backupDir(app()), name), "zip");
        }
        // The .part file is left out, and the rest come newest first by the stamp in their names.
        // Each line shows date and time, its reason in words, and a size of 1 MB even for three
        // bytes. A -2 suffix is read like the plain restore reason.
        assertEquals("papercut-backup-20260301-181500-before-restore-2.zip\t2026-03-01 18:15, before a restore (1 MB)\n"
                + "papercut-backup-20260210-120000-before-restore.zip\t2026-02-10 12:00, before a restore (1 MB)\n"
                + "papercut-backup-20260105-093000-before-0.7.0.zip\t2026-01-05 09:30, before the update to one app for every release (1 MB)\n",
                AppData.list(app()));
    }

    @Test
    public void theRegionFallsBackToAPackagedOneAndAnUnpackedLibraryIsReused() throws Exception {
        // kr isn't a packaged region, so the choice falls back to us.
        GameLibrary.choose(app(), "kr");
        assertEquals("us", GameLibrary.chosen(app()));
        File lib = new File(GameLibrary.unpack(app(), "us"));
        // The unpacked file is made writable so the test can overwrite it.
        lib.setWritable(true);
        write(lib, "kept");
        // Unpacking again returns the same path and keeps the changed bytes, which shows the
        // library is reused.
        assertEquals(lib.getPath(), GameLibrary.unpack(app(), "us"));
        assertEquals("kept", read(lib));

        // Changing the stamp file beside the library makes the next unpack write it anew.
        write(new File(lib.getPath() + ".stamp"), "another build");
        GameLibrary.unpack(app(), "us");
        assertNotEquals("kept", read(lib));
    }

    @Test
    public void aNextStartRequestOlderThanAMinuteIsDropped() throws Exception {
        GameLibrary.writeNextStart(app(), Arrays.asList("battle"), Arrays.asList("lang=2"));
        File file = GameLibrary.nextStartFile(app());
        // 61000 ms puts the file one second past the minute. Taking it then gives two empty lists,
        // actions and entries, in the order TtydActivity reads them, and deletes the file.
        file.setLastModified(System.currentTimeMillis() - 61000);
        assertEquals(Arrays.asList(Collections.emptyList(), Collections.emptyList()), GameLibrary.takeNextStart(app()));
        assertFalse(file.exists());
    }

    @Test
    public void theStartScreenSpeaksTheGamesMenuLanguage() throws Exception {
        // The game's own settings file names the menu language, and the start screen is expected
        // to show its note in that language.
        write(new File(AppData.userDir(app()), "settings.txt"), "menu_language=3\n");
        PrepareActivity screen = Robolectric.buildActivity(PrepareActivity.class).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // The note is reached by position: content's first child, its third child, then that
        // group's fourth child. A change to the layout would move it.
        TextView note = (TextView) ((ViewGroup) root.getChildAt(2)).getChildAt(3);
        assertEquals("Paper Cut démarre tout seul ensuite. Garde-le ouvert.", note.getText().toString());
        Device.nextStarted();   // the screen's worker ends before the next test
    }
}
