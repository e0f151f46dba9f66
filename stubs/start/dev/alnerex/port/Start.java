/*
 * Start runner: not part of the app. It plays the device under Robolectric, the app's host here:
 * seeds the app's files from a folder, adds a second, presentation-category display, starts
 * PrepareActivity as the launcher does and then the game activity it hands on to (with the engine
 * stand-in of stubs/engine as the game), prints the "ttyd" log lines and Toasts, acts for the game
 * and a finger on request, and writes PNGs of the start screen and the companion screen.
 *
 *   mvn -q -Pstart test -Dstart="[--seed DIR] [--shots DIR] [ACTION ...]"
 *
 * ACTION is backups, restore=NAME (restore alone: the newest), relaunch=ACTION+ACTION[/ENTRY+ENTRY], item=INDEX,
 * partner=ID, enemy=INDEX (a row of the watch card, on the party and map tabs), tab=0|1|2,
 * move=REGION:DIR (the move from the other region's app, stubs/other-region, serving DIR) or
 * answer=INDEX (a button of the move screen), done in order. The relaunch action "battle" has the engine stand-in start in a battle, and
 * "open-menu" with its menu picture open.
 */
package dev.alnerex.port;

import static dev.alnerex.port.Device.app;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /** TtydCompanion's tap kinds, which its hits carry; 0 is a tab. */
    private static final int TAB = 0, TAP_ITEM = 1, TAP_PARTNER = 2, TAP_WATCH = 6;

    private ActivityController<GameActivity> game;
    private int logs, toasts;
    private MoveImportActivity move;
    private String moveRegion;

    public static void main(String[] args) {
        System.setProperty("start.args", String.join("\n", args));
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        String[] args = System.getProperty("start.args", "").trim().split("\\s+");
        File shots = new File("target/start");
        int i = 0;
        for (; i + 1 < args.length && args[i].startsWith("--"); i += 2) {
            if (args[i].equals("--seed")) copy(new File(args[i + 1]), AppData.userDir(app()));
            else if (args[i].equals("--shots")) shots = new File(args[i + 1]);
        }
        shots.mkdirs();
        Device.secondDisplay();
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app(), PrepareActivity.class), new File(shots, "start.png"));
        for (; i < args.length; i++) {
            String[] a = args[i].split("=", 2);
            String value = a.length > 1 ? a[1] : "";
            switch (a[0]) {
                case "": break;
                case "backups": System.out.println("backups:\n" + TtydActivity.backups()); break;
                case "restore":
                    follow(TtydActivity.restoreBackup(value.isEmpty() ? TtydActivity.backups().split("\t")[0] : value));
                    break;
                case "relaunch": {
                    String[] lists = (value + "/").split("/", -1);
                    follow(TtydActivity.relaunch(items(lists[0]), items(lists[1])));
                    break;
                }
                case "item": tap(TAP_ITEM, Integer.parseInt(value)); break;
                case "partner": tap(TAP_PARTNER, Integer.parseInt(value)); break;
                case "enemy": tap(TAP_WATCH, Integer.parseInt(value)); break;
                case "tab": tap(TAB, Integer.parseInt(value)); break;
                case "move": {
                    String[] m = value.split(":", 2);
                    moveRegion = m[0];
                    new OtherRegion(new File(m[1])).install(app(), moveRegion, true);
                    move = OtherRegion.startMove(app(), moveRegion, MoveImportActivity.packageOf(app(), moveRegion)).get();
                    System.out.println("move screen:\n" + Device.screen(move));
                    answer("Start the move");
                    break;
                }
                case "answer":
                    answer(((TextView) ((ViewGroup) Device.get(move, "buttons")).getChildAt(Integer.parseInt(value))).getText().toString());
                    break;
                default: throw new IllegalArgumentException("unknown action " + args[i]);
            }
        }
        View page = Device.page();
        if ((boolean) Device.get(page, "menuMode")) {
            shoot(page, new File(shots, "companion-menu.png"));
        } else {
            String[] tabs = {"party", "map", "battle"};
            for (int t = 0; t < tabs.length; t++) {
                tap(TAB, t);
                Device.draw(page);
                // The whole page, as far as its content reaches, not only what the display holds
                int height = page.getHeight();
                page.layout(0, 0, page.getWidth(), Math.max(height, (int) (float) Device.get(page, "contentHeight")));
                shoot(page, new File(shots, "companion-" + tabs[t] + ".png"));
                page.layout(0, 0, page.getWidth(), height);
            }
        }
        game.pause().stop().destroy();
        report();
    }

    private static String[] items(String list) { return list.isEmpty() ? new String[0] : list.split("\\+"); }

    /** PrepareActivity as the launcher starts it, then the game activity it hands on to. */
    private void launch(Intent intent, File shot) throws Exception {
        ActivityController<PrepareActivity> prepare = Robolectric.buildActivity(PrepareActivity.class, intent).setup();
        Device.idle(50);
        if (shot != null) shoot(prepare.get().getWindow().getDecorView(), shot);
        Intent next = Device.nextStarted();
        report();
        game = Robolectric.buildActivity(GameActivity.class, next).setup();
        Device.idle(1000);
        report();
    }

    /** The relaunch the game asked for: the old process ends and the app starts again. */
    private void follow(boolean asked) throws Exception {
        System.out.println("relaunch asked: " + asked);
        if (!asked) return;
        Intent relaunch = shadowOf(app()).getNextStartedActivity();
        game.pause().stop().destroy();
        Device.withoutExit(() -> Robolectric.buildActivity(RelaunchActivity.class, relaunch).setup());
        Device.newProcess();
        launch(shadowOf(app()).getNextStartedActivity(), null);
    }

    /** A tap on the move screen's button; once the move is done, its result and the status the other app reads. */
    private void answer(String label) throws Exception {
        System.out.println("move screen after \"" + label + "\":\n" + Device.press(move, label));
        report();
        if (shadowOf(move).getResultCode() != Activity.RESULT_OK) return;
        Intent result = shadowOf(move).getResultIntent();
        System.out.println("move result: verified " + result.getBooleanExtra(MoveImportActivity.EXTRA_VERIFIED, false)
                + ", files " + result.getIntExtra(MoveImportActivity.EXTRA_FILES, 0));
        // The other app is signed alike, so it holds the signature permission.
        shadowOf(app()).grantPermissions("dev.alnerex.port.permission.MOVE_DATA");
        System.out.println("status " + moveRegion + ": " + app().getContentResolver().call(
                Uri.parse("content://dev.alnerex.port.status"), "status", moveRegion, null));
    }

    /** A finger's tap on the companion screen's target of this kind and argument. */
    private void tap(int kind, int arg) throws Exception {
        View page = Device.page();
        if (kind != TAB) party(page, "before");
        Device.tap(page, kind, arg);
        report();
        if (kind != TAB) party(page, "after");
    }

    /** The party's HP as the companion screen shows it. */
    private static void party(View page, String when) throws Exception {
        StringBuilder line = new StringBuilder("companion " + when + " the tap:");
        for (TtydCompanion.Member m : ((TtydCompanion.Snap) Device.get(page, "snap")).members)
            line.append(' ').append(m.name).append(' ').append(m.hp).append('/').append(m.maxHp);
        System.out.println(line);
    }

    private void shoot(View view, File png) throws Exception {
        try (OutputStream out = new FileOutputStream(png)) {
            Device.draw(view).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + png);
    }

    /** The "ttyd" log lines and the Toasts since the last report. */
    private void report() {
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("ttyd");
        for (; logs < items.size(); logs++) System.out.println("ttyd: " + items.get(logs).msg);
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void copy(File from, File to) throws Exception {
        File[] files = from.listFiles();
        if (files == null) throw new IllegalArgumentException("no folder " + from);
        to.mkdirs();
        for (File file : files) {
            if (file.isDirectory()) copy(file, new File(to, file.getName()));
            else Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
