/*
 * Builds its whole layout in code, runs AppData.atStart on a background thread, and polls
 * AppData's static step and progress fields from the main thread every 100 ms to update the title
 * and progress bar. Completion travels through the static sDone flag. The worker sets it in a
 * finally block, and both onCreate and the poll call go once it is set; go forwards the launching
 * intent to GameActivity and finishes. Because sDone outlives the activity, a screen recreated
 * after the work is done skips straight to the game.
 */
package dev.alnerex.port;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

/** The start screen shown while AppData prepares the saves; when that is done it hands the
 *  intent on to GameActivity. The text follows the game's menu language, else the system
 *  language, else English. */

public class PrepareActivity extends Activity {

    /**
     * The index order matches TEXT's rows and the menu_language codes in settings.txt, which are
     * offset by one.
     */
    private static final String[] CODES = {"en", "de", "fr", "es", "it", "ja", "pt", "ru", "pl", "nl", "zh", "ko"};
    /**
     * Each row holds four strings: the default title, the backup title, the restore title and the
     * note under the bar.
     */
    private static final String[][] TEXT = {
        {"Getting your saves ready...", "Backing up your saves before the update...",
         "Putting your backup back...", "Paper Cut starts by itself when this is done. Please keep it open."},
        {"Deine Spielstände werden vorbereitet...", "Deine Spielstände werden vor dem Update gesichert...",
         "Deine Sicherung wird zurückgespielt...", "Paper Cut startet danach von selbst. Bitte lass es geöffnet."},
        {"Préparation de tes sauvegardes...", "Sauvegarde de tes parties avant la mise à jour...",
         "Restauration de ta copie de sauvegarde...", "Paper Cut démarre tout seul ensuite. Garde-le ouvert."},
        {"Preparando tus partidas...", "Haciendo una copia de tus partidas antes de la actualización...",
         "Restaurando tu copia de seguridad...", "Paper Cut se abrirá solo al terminar. Déjalo abierto."},
        {"Preparazione dei salvataggi...", "Backup dei tuoi salvataggi prima dell'aggiornamento...",
         "Ripristino del tuo backup...", "Paper Cut si avvia da solo al termine. Tienilo aperto."},
        {"セーブデータを準備しています…",
         "アップデートの前にセーブデータをバックアップしています…",
         "バックアップを元に戻しています…",
         "終わると Paper Cut が自動で始まります。開いたままにしてください。"},
        {"Preparando seus saves...", "Fazendo backup dos seus saves antes da atualização...",
         "Restaurando seu backup...", "O Paper Cut abre sozinho quando terminar. Deixe-o aberto."},
        {"Готовим ваши сохранения...", "Делаем резервную копию сохранений перед обновлением...",
         "Восстанавливаем резервную копию...", "Paper Cut запустится сам, когда всё будет готово. Не закрывайте его."},
        {"Przygotowywanie zapisów...", "Tworzenie kopii zapasowej zapisów przed aktualizacją...",
         "Przywracanie kopii zapasowej...", "Paper Cut uruchomi się sam po zakończeniu. Nie zamykaj go."},
        {"Je opslagbestanden worden klaargezet...", "Je opslagbestanden worden geback-upt vóór de update...",
         "Je back-up wordt teruggezet...", "Paper Cut start vanzelf als dit klaar is. Laat het open."},
        {"正在准备你的存档…", "正在更新前备份你的存档…", "正在恢复你的备份…", "完成后 Paper Cut 会自动启动，请不要关闭。"},
        {"세이브 데이터를 준비하는 중…", "업데이트 전에 세이브 데이터를 백업하는 중…",
         "백업을 되돌리는 중…", "끝나면 Paper Cut이 자동으로 시작됩니다. 닫지 말아 주세요."},
    };

    // set once the save work has finished; static so a recreated activity doesn't start it again
    private static volatile boolean sDone;
    // set once the save work has been started in this process
    private static boolean sStarted;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Moves straight on if the work already finished in this process or AppData reports
        // nothing to do. Setting sDone makes later recreations take this path too.
        if (sDone || !AppData.needsWork(this)) {
            sDone = true;
            go();
            return;
        }
        int lang = language();
        float dp = getResources().getDisplayMetrics().density;
        int sw = getResources().getDisplayMetrics().widthPixels;
        int sh = getResources().getDisplayMetrics().heightPixels;
        // Fredoka is used for all languages except these; they get the system face
        boolean useFredoka = lang != 5 && lang != 7 && lang != 10 && lang != 11;   // ja, ru, zh, ko
        // font returns null when the asset can't be loaded. The title then uses the default bold
        // face and the note keeps its default face.
        Typeface bold = useFredoka ? font("Fredoka-Bold.ttf") : null;
        Typeface medium = useFredoka ? font("Fredoka-Medium.ttf") : null;

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(24, 14, 34));   // dark background

        // red bands at both sides
        int strip = Math.max(sw, sh) * 7 / 100;
        View left = new View(this); View right = new View(this);
        left.setBackgroundColor(Color.rgb(196, 32, 42));
        right.setBackgroundColor(Color.rgb(196, 32, 42));
        root.addView(left, new FrameLayout.LayoutParams(strip, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.START));
        root.addView(right, new FrameLayout.LayoutParams(strip, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.END));

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        GradientDrawable card = new GradientDrawable();
        card.setColor(Color.rgb(255, 247, 228));   // cream card
        card.setCornerRadius(18 * dp);
        card.setStroke((int) (3 * dp), Color.rgb(190, 156, 116));   // tan edge
        col.setBackground(card);
        col.setElevation(12 * dp);
        int pad = (int) (32 * dp);
        col.setPadding(pad, (int) (22 * dp), pad, (int) (22 * dp));

        ImageView mark = new ImageView(this);
        InputStream in;
        // The logo view is hidden, rather than onCreate failing, whether the asset is missing or
        // can't be decoded.
        try {
            in = getAssets().open("start_screen/logo.png");
        } catch (Exception e) {
            mark.setVisibility(View.GONE);
            in = null;
        }
        if (in != null) {
            try (InputStream s = in) { mark.setImageBitmap(BitmapFactory.decodeStream(s)); }
            catch (Exception e) { mark.setVisibility(View.GONE); }
        }
        // the logo is clipped to a rounded square; its size is capped by the smaller screen side
        mark.setClipToOutline(true);
        GradientDrawable markClip = new GradientDrawable();
        markClip.setCornerRadius(16 * dp);
        mark.setBackground(markClip);
        // At density 3 on a screen whose short side is 1080, 84 dp is 252 px and 0.22 × 1080 is
        // 237.6, so the logo is 237 px square.
        int sz = (int) Math.min(84 * dp, Math.min(sw, sh) * 0.22f);
        col.addView(mark, new LinearLayout.LayoutParams(sz, sz));

        TextView title = new TextView(this);
        title.setTextColor(Color.rgb(59, 36, 22));
        title.setTextSize(22);
        title.setGravity(Gravity.CENTER);
        if (bold != null) title.setTypeface(bold);
        else title.setTypeface(Typeface.DEFAULT_BOLD);
        // The title starts as the default text, and the poll switches it to the backup or restore
        // text as AppData's step changes.
        title.setText(TEXT[lang][0]);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tp.topMargin = (int) (14 * dp);
        col.addView(title, tp);

        ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // The range 0 to 100 matches the values read from AppData.sProgress.
        bar.setMax(100);
        bar.setProgressTintList(ColorStateList.valueOf(Color.rgb(196, 32, 42)));   // accent red
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(Color.rgb(232, 210, 172)));
        // The scale only thickens the bar on screen; its layout height stays 12 dp.
        bar.setScaleY(2.5f);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, (int) (12 * dp));
        bp.topMargin = (int) (16 * dp);
        col.addView(bar, bp);

        TextView note = new TextView(this);
        note.setTextColor(Color.rgb(108, 80, 58));
        note.setTextSize(15);
        note.setGravity(Gravity.CENTER);
        if (medium != null) note.setTypeface(medium);
        note.setText(TEXT[lang][3]);
        LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        np.topMargin = (int) (14 * dp);
        col.addView(note, np);

        // The card is 60% of the longer side, for example 1440 px on a 2400-pixel screen, and
        // centred.
        int w = Math.max(sw, sh) * 6 / 10;
        root.addView(col, new FrameLayout.LayoutParams(w, FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER));
        setContentView(root);

        Handler ui = new Handler(Looper.getMainLooper());
        // Runs on the main looper and reposts itself 100 ms later until it sees sDone; it then
        // calls go and stops. It stops too once this screen is destroyed.
        ui.post(new Runnable() {
            @Override
            public void run() {
                if (isDestroyed()) return;
                if (sDone) { go(); return; }
                String step = AppData.sStep;
                // Any step other than "backup" or "restore" shows the default title.
                String target = TEXT[lang][step.equals("backup") ? 1
                    : step.equals("restore") ? 2 : 0];
                // The text is set only when it differs, so the title isn't reset on every tick.
                if (!target.contentEquals(title.getText())) title.setText(target);
                bar.setProgress(AppData.sProgress);
                ui.postDelayed(this, 100);
            }
        });
        // A screen recreated while the work runs only follows it.
        if (sStarted) return;
        sStarted = true;
        new Thread(() -> {
            // The work gets the application context, not the activity. The finally block sets
            // sDone even if atStart throws, so the screen still moves on to the game.
            try { AppData.atStart(getApplicationContext()); } finally { sDone = true; }
        }, "papercut-prepare").start();
    }

    @Override
    public void onBackPressed() {
        // while the work runs, back only moves the task to the background
        if (sDone) super.onBackPressed();
        else moveTaskToBack(true);
    }

    private void go() {
        // The isFinishing check stops GameActivity from being started again once this activity is
        // already finishing.
        if (isFinishing()) return;
        // a warning left by the save work is shown once
        String warn = AppData.sStartWarning;
        if (warn != null) {
            AppData.sStartWarning = null;
            // The application context keeps the toast independent of this activity, which finishes
            // right after.
            Toast.makeText(getApplicationContext(), warn,
                Toast.LENGTH_LONG).show();
        }
        // the launching intent is passed on to the game
        Intent next = new Intent(getIntent());
        // The copy keeps the launching intent's action, data and extras; only the target class is
        // replaced.
        next.setClass(this, GameActivity.class);
        startActivity(next);
        overridePendingTransition(0, 0);   // no transition animation
        // Finishing removes this screen, so going back from the game doesn't return here.
        finish();
    }

    /** Whether the save work has finished. */
    static boolean done() {
        return sDone;
    }

    static void markDone() {
        // After markDone, the next onCreate or poll tick goes straight to go.
        sDone = true;
    }

    private int language() {
        // the game's menu language from settings.txt wins (1 = first entry of CODES);
        // otherwise the system language, else English
        try {
            // A missing or unreadable settings.txt, or a value that isn't a number, lands in the
            // catch and falls through to the system language.
            for (String line : new String(Files.readAllBytes(
                    new File(getFilesDir(), "settings.txt").toPath()), StandardCharsets.UTF_8)
                    .split("\n")) {
                if (line.startsWith("menu_language=")) {
                    // "menu_language=" is 14 characters long. "menu_language=3" gives code 3 and
                    // index 2, which is "fr". Codes outside 1 to 12, such as 0 or 13, are ignored
                    // and the scan goes on.
                    int code = Integer.parseInt(line.substring(14).trim());
                    if (code >= 1 && code <= CODES.length) return code - 1;
                }
            }
        } catch (Exception ignored) {
        }
        // Only the language part of the default locale is compared, so Brazilian and European
        // Portuguese both match "pt".
        String sys = Locale.getDefault().getLanguage();
        for (int i = 0; i < CODES.length; i++) {
            if (CODES[i].equals(sys)) return i;
        }
        // Index 0 is English, the last fallback.
        return 0;
    }

    private Typeface font(String name) {
        try {
            return Typeface.createFromAsset(getAssets(), "start_screen/" + name);
        } catch (Exception e) {
            // missing font: the caller falls back to the system face
            return null;
        }
    }
}
