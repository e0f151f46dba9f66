package dev.alnerex.port;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowDisplayManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.List;

/** Test helpers that play the device: a fresh process, the launcher's start and a second display. */
final class Device {
    private Device() {}

    static Application app() { return RuntimeEnvironment.getApplication(); }

    /** The app's statics as a new process has them. */
    static void newProcess() throws Exception {
        set(PrepareActivity.class, "sDone", false);
        set(PrepareActivity.class, "sStarted", false);
        set(AppData.class, "sStartWarning", null);
        set(SaveDoorProvider.class, "sGameLoaded", false);
    }

    static void set(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static Object get(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** The next activity the app started, waiting for PrepareActivity's worker thread if need be. */
    static Intent nextStarted() throws Exception {
        Intent next;
        for (int i = 0; (next = shadowOf(app()).getNextStartedActivity()) == null && i < 600; i++) {
            idle(100);
            Thread.sleep(20);
        }
        return next;
    }

    /** Starts PrepareActivity as the launcher does and then the game activity it hands on to. */
    static GameActivity launch(Intent intent) throws Exception {
        Robolectric.buildActivity(PrepareActivity.class, intent).setup();
        Intent next = nextStarted();
        return Robolectric.buildActivity(GameActivity.class, next).setup().get();
    }

    /**
     * Adds a second display in the presentation category. Frames then follow the clock, as vsync
     * does, so the companion's frame loop can't hold an idle looper forever.
     */
    static void secondDisplay() {
        ShadowChoreographer.setPaused(true);
        int id = ShadowDisplayManager.addDisplay("w640dp-h400dp", Display.TYPE_EXTERNAL);
        Display display = ((android.hardware.display.DisplayManager) app().getSystemService(
                android.content.Context.DISPLAY_SERVICE)).getDisplay(id);
        ShadowDisplay shadow = shadowOf(display);
        shadow.setFlags(display.getFlags() | Display.FLAG_PRESENTATION);
    }

    /** The companion screen's page, as shown on the second display. */
    static View page() {
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        return content.getChildAt(0);
    }

    /** Draws a view as its display would, which also lays out the companion page's targets. */
    static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** A finger's tap on the companion page's first target of this kind (TtydCompanion.Hit) and argument. */
    static void tap(View page, int kind, int arg) throws Exception {
        draw(page);
        RectF target = null;
        for (Object hit : (List<?>) get(page, "hits")) {
            if ((int) get(hit, "kind") == kind && (int) get(hit, "arg") == arg) {
                target = (RectF) get(hit, "rect");
                break;
            }
        }
        if (target == null) throw new IllegalArgumentException("nothing to tap for " + kind + " " + arg);
        long now = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, target.centerX(), target.centerY(), 0));
        page.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, target.centerX(), target.centerY(), 0));
        idle(1000);
    }

    /**
     * A finger's tap on the move screen's button with this label; waits until the move's worker
     * has shown what comes next and ended or stopped at a question. What the screen shows then.
     */
    static String press(Activity move, String label) throws Exception {
        ViewGroup buttons = (ViewGroup) get(move, "buttons");
        String before = screen(move);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (((TextView) buttons.getChildAt(i)).getText().toString().equals(label)) buttons.getChildAt(i).performClick();
        }
        // screen runs the posts first, so once the worker has stopped the last look holds all it showed
        for (int i = 0; i < 3000 && (screen(move).equals(before) || !workerStopped()); i++) Thread.sleep(10);
        return screen(move);
    }

    private static boolean workerStopped() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("papercut-move") && t.isAlive() && t.getState() != Thread.State.WAITING) return false;
        }
        return true;
    }

    /** The move screen's title, message and buttons. */
    static String screen(Activity move) throws Exception {
        // A frame's time, so that a paused frame clock's layout pass can't hold the screen's posts
        idle(50);
        StringBuilder text = new StringBuilder(((TextView) get(move, "title")).getText() + "\n" + ((TextView) get(move, "body")).getText());
        ViewGroup buttons = (ViewGroup) get(move, "buttons");
        for (int i = 0; i < buttons.getChildCount(); i++) text.append("\n[").append(((TextView) buttons.getChildAt(i)).getText()).append(']');
        return text.toString();
    }

    /** Runs an activity whose start ends its process, keeping the test's JVM alive. */
    static void withoutExit(Runnable run) {
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission p) {}
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            run.run();
        } catch (SecurityException contained) {
            // the process would have ended here
        } finally {
            System.setSecurityManager(before);
        }
    }
}
