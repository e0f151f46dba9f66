/*
 * Tests SaveDoorProvider under Robolectric, each test in a fresh process with the provider set up
 * at the saves authority. The first test sends three callers through ten entry points: call with
 * each of four commands, openFile for reading and writing, query, insert, delete and update. Every
 * one of those must throw the door's own SecurityException, and the save and its part file must be
 * left as they were. The second test reaches the door's private commands by reflection, as call()
 * would reach them past the check. It shows that a move works until gameLoaded() and that move and
 * delete report not ok afterwards.
 */
package dev.alnerex.port;

import static dev.alnerex.port.Device.app;
import static dev.alnerex.port.Device.read;
import static dev.alnerex.port.Device.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.AttributionSource;
import android.content.ContentValues;
import android.content.IContentProvider;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

import java.io.File;
import java.lang.reflect.Method;

/**
 * The save door for RecompLauncher. Robolectric's package manager can't check a signing
 * certificate, so no caller here gets past the door's check: the callers are refused, and the
 * commands are followed from behind the check, as call() hands them on.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveDoorTest {
    private static final String AUTHORITY = "dev.alnerex.port.saves";

    private SaveDoorProvider door;

    @Before
    public void freshProcess() throws Exception {
        Device.newProcess();
        door = Robolectric.setupContentProvider(SaveDoorProvider.class, AUTHORITY);
    }

    /** An app of this name, installed and signed with a certificate of its own; its uid. */
    private static int install(String name) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.signatures = new Signature[]{new Signature("0e0f0e0f")};
        shadowOf(app().getPackageManager()).installPackage(info);
        // The uid is read back from the package manager, which assigns it at installPackage.
        return app().getPackageManager().getApplicationInfo(name, 0).uid;
    }

    private interface Entry { Object run() throws Exception; }

    @Test
    public void everyEntryPointRefusesAllButTheSignedLauncher() throws Exception {
        // The uri path 0/save/slot1.sav names this file, as the move in the other test shows; the
        // checks after the loop prove that no entry changed it or made its .rl-part.
        File slot = write(new File(app().getFilesDir(), "save/slot1.sav"), "a save");
        AttributionSource[] callers = {
            new AttributionSource.Builder(install("com.example.files")).setPackageName("com.example.files").build(),
            new AttributionSource.Builder(Process.myUid()).setPackageName(app().getPackageName()).build(),
            new AttributionSource.Builder(install("com.recomplauncher.app")).setPackageName("com.recomplauncher.app").build(),
        };
        IContentProvider door = this.door.getIContentProvider();
        Uri save = Uri.parse("content://" + AUTHORITY + "/0/save/slot1.sav");
        Bundle to = new Bundle();
        to.putString("to", "0/save/slot1.sav");
        for (AttributionSource who : callers) {
            // The uid the provider sees from Binder then matches the AttributionSource passed in,
            // so both ways of naming the caller agree.
            ShadowBinder.setCallingUid(who.getUid());
            // Built anew for each caller so every lambda captures that caller.
            Entry[] entries = {
                () -> door.call(who, AUTHORITY, "info", null, null),
                () -> door.call(who, AUTHORITY, "list", null, null),
                () -> door.call(who, AUTHORITY, "move", "0/save/slot1.sav.rl-part", to),
                () -> door.call(who, AUTHORITY, "delete", "0/save/slot1.sav", null),
                () -> door.openFile(who, save, "r", null),
                () -> door.openFile(who, Uri.parse(save + ".rl-part"), "w", null),
                () -> door.query(who, save, null, null, null),
                () -> door.insert(who, save, new ContentValues(), null),
                () -> door.delete(who, save, null),
                () -> door.update(who, save, new ContentValues(), null),
            };
            for (int i = 0; i < entries.length; i++) {
                try {
                    entries[i].run();
                    // fail throws an AssertionError, not a SecurityException, so it escapes the
                    // catch and names the caller and entry index that got through.
                    fail(who.getPackageName() + " let in at entry " + i);
                } catch (SecurityException refused) {
                    // Matching the message shows the refusal came from the door's own check and
                    // not from some other SecurityException.
                    assertEquals("Only RecompLauncher may use Paper Cut's save door.", refused.getMessage());
                }
            }
        }
        assertEquals("a save", read(slot));
        assertFalse(new File(slot.getPath() + ".rl-part").exists());
    }

    /** A command as call() hands it on, past the caller check: its "ok". */
    private boolean command(String name, String... args) throws Exception {
        // Every argument is a String, so the method is found by name and argument count; for
        // example, "move" with two strings looks up move(String, String).
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        Method method = SaveDoorProvider.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        // A missing "ok" in the Bundle reads as false.
        return ((Bundle) method.invoke(door, (Object[]) args)).getBoolean("ok");
    }

    @Test
    public void nothingIsWrittenOnceTheGameHasLoaded() throws Exception {
        File slot = new File(app().getFilesDir(), "save/slot1.sav");
        File part = write(new File(slot.getPath() + ".rl-part"), "from the launcher");
        // Before the game has loaded, the launcher's part file replaces the slot.
        assertTrue(command("move", "0/save/slot1.sav.rl-part", "0/save/slot1.sav"));
        assertEquals("from the launcher", read(slot));

        SaveDoorProvider.gameLoaded();
        // The part is written again so that a refused move has something left that it could have
        // moved.
        write(part, "written while the game ran");
        assertFalse(command("move", "0/save/slot1.sav.rl-part", "0/save/slot1.sav"));
        assertFalse(command("delete", "0/save/slot1.sav"));
        assertEquals("from the launcher", read(slot));
        // The part file still being there shows that the move was refused rather than carried out.
        assertTrue(part.isFile());
    }
}
