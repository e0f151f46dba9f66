/*
 * Shows a second screen for the running game on a presentation display, and re-chooses that
 * display whenever displays are added, removed or changed, and every REFRESH_MS while started. A
 * main-looper Runnable calls update(), which opens, moves or closes a single Screen, and then asks
 * that Screen's Page to refresh(). When refresh() reports a menu picture, a Choreographer frame
 * callback takes over and refreshes on every frame until the picture goes away. Page draws either
 * that picture with on-screen buttons, or a parsed text snapshot as tabbed, scrolling cards. Taps
 * and finger movements become native calls through the Hit rectangles recorded while drawing;
 * start() begins the cycle and stop() ends it and closes the screen.
 */
package dev.alnerex.port;

import android.app.Activity;
import android.app.Presentation;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.Choreographer;
import android.view.Display;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The companion screen: while the game runs on its display, the Start menu's
 * information, the map and the current battle appear on a second display.
 *
 * It is a Presentation, so it lives in the game's own process and reads the
 * native layer directly. The state is polled every REFRESH_MS: a text snapshot,
 * or, while the game's menu is up, a picture of that menu.
 */
final class TtydCompanion implements DisplayManager.DisplayListener {

    private static final String TAG = "ttyd";

    /**
     * Poll period in milliseconds for the tick Runnable. At 200 ms the state is read five times a
     * second, unless the frame loop is refreshing instead.
     */
    private static final long REFRESH_MS = 200;

    /** Tap kinds passed to the native layer. */
    private static final int TAP_ITEM = 1;
    /**
     * TAP_ITEM, TAP_PARTNER and TAP_WATCH also serve as Hit kinds, so press() can pass a hit's
     * kind straight on as the tap kind. Kind 0 marks a tab.
     */
    private static final int TAP_PARTNER = 2;
    /** Fallback size of the menu picture, and the most pixels one may have. */
    private static final int MENU_W = 640, MENU_H = 480;
    /**
     * Size of the reusable pixel buffer. A reported picture with more pixels than this falls back
     * to MENU_W by MENU_H, so setPixels stays within the array.
     */
    private static final int PICTURE_MAX = 1392640;
    /**
     * Button codes handed to menuButton() by the round buttons drawn under the menu picture.
     */
    private static final int BUTTON_A = 1, BUTTON_B = 2, BUTTON_UP = 3,
            BUTTON_DOWN = 4, BUTTON_LEFT = 5, BUTTON_RIGHT = 6,
            BUTTON_L = 7, BUTTON_R = 8, BUTTON_X = 9, BUTTON_Y = 10,
            BUTTON_Z = 11;
    /**
     * Kind for a tap on a watch row. Its argument is the row's position in Snap.watch, not an id.
     */
    private static final int TAP_WATCH = 6;

    /**
     * Supplies the display service, the game's own display and the context each Screen is built
     * from.
     */
    private final Activity activity;
    private final DisplayManager displays;
    /**
     * Display callbacks and the tick are both delivered on the main looper through this handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * True between start() and stop(). Both callbacks test it first, so a tick or frame already
     * queued when stop() runs does nothing.
     */
    private boolean running;
    /**
     * True while a frame callback is pending, so the tick never posts a second one.
     */
    private boolean frameLoop;
    /**
     * The open presentation, or null when none is shown.
     */
    private Screen screen;

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!running) return;
            // Opens, moves or closes the screen before its page is refreshed.
            update();
            // While the menu picture is shown, redraw on every frame
            if (screen != null && !frameLoop && screen.view.refresh()) {
                frameLoop = true;
                Choreographer.getInstance().postFrameCallback(frame);
            }
            // Reposts itself, so a single removeCallbacks in stop() ends the chain.
            handler.postDelayed(this, REFRESH_MS);
        }
    };

    private final Choreographer.FrameCallback frame = new Choreographer.FrameCallback() {
        @Override public void doFrame(long nanos) {
            // This refresh() both pulls the state and tests for the picture. The loop ends once
            // stopped, closed or back on the text pages, and clearing frameLoop lets a later tick
            // start it again.
            if (!running || screen == null || !screen.view.refresh()) {
                frameLoop = false;
                return;
            }
            Choreographer.getInstance().postFrameCallback(this);
        }
    };

    TtydCompanion(Activity activity) {
        this.activity = activity;
        // Kept for every later display lookup and listener call.
        displays = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
    }

    void start() {
        // Must be set before update(), which otherwise returns at once.
        running = true;
        // Callbacks arrive through the main-looper handler.
        displays.registerDisplayListener(this, handler);
        // Shows the screen right away instead of waiting one period.
        update();
        handler.postDelayed(tick, REFRESH_MS);
    }

    void stop() {
        running = false;
        // Only the pending tick is removed here; the frame callback is removed below, if one was
        // posted.
        handler.removeCallbacks(tick);
        if (frameLoop) {
            Choreographer.getInstance().removeFrameCallback(frame);
            frameLoop = false;
        }
        // No further display events should reach update() after this point.
        displays.unregisterDisplayListener(this);
        // Dismissing last also reports the screen inactive to the native layer.
        dismiss();
    }

    /**
     * Does this display belong to the device, as opposed to an external or
     * virtual one? The hidden getType() answers when it is there (1 is
     * internal); otherwise private displays and names that look external or
     * virtual are ruled out.
     */
    private static boolean builtIn(Display display) {
        // Reflection finds getType() where the platform has it, and the cast unboxes the Integer
        // result. Any failure, including a null result, lands in the fallback.
        try {
            return (int) Display.class.getMethod("getType").invoke(display) == 1;
        } catch (Exception | LinkageError e) {
            // In the fallback, a private display is treated as not built in.
            if ((display.getFlags() & Display.FLAG_PRIVATE) != 0) return false;
            // A null name becomes empty and matches none of the words below, so such a display
            // counts as built in.
            String name = display.getName() != null ? display.getName().toLowerCase(Locale.ROOT) : "";
            if (name.contains("hdmi") || name.contains("wifi") || name.contains("wireless")
                    || name.contains("cast") || name.contains("overlay")
                    || name.contains("virtual") || name.contains("usb")) return false;
            // Any public display whose name passes every word check is taken as built in.
            return true;
        }
    }

    /** The display the game's window is on. */
    private int gameDisplay() {
        // Activity.getDisplay() exists from API 30; older releases use the window manager's
        // default display.
        Display d = Build.VERSION.SDK_INT >= 30
                ? activity.getDisplay() : activity.getWindowManager().getDefaultDisplay();
        // If no display is known yet, the default display id stands in.
        return d != null ? d.getDisplayId() : Display.DEFAULT_DISPLAY;
    }

    /**
     * The display to show on: a presentation display other than the default one
     * and the game's; any such display when anyDisplay, else only a built-in one.
     */
    private Display secondDisplay(boolean anyDisplay) {
        // Only displays in the presentation category are candidates, and the first match in array
        // order wins.
        Display[] all = displays.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        int gameId = gameDisplay();
        for (Display d : all) {
            // The default display and the game's display are both skipped, so the companion never
            // covers the game, even when the game runs on a non-default display.
            if (d.getDisplayId() == Display.DEFAULT_DISPLAY) continue;
            if (d.getDisplayId() == gameId) continue;
            // Returns null when no candidate passes, which makes update() close any open screen.
            if (anyDisplay || builtIn(d)) return d;
        }
        return null;
    }

    private void update() {
        // Display callbacks can arrive after stop() and are ignored here.
        if (!running) return;
        Display target;
        try {
            // If a native method cannot be linked, UnsatisfiedLinkError leaves the screen and
            // every flag as they are.
            target = secondDisplay(anyDisplay());
            // Reports whether a second display exists, before and regardless of the enabled()
            // setting.
            setDualScreen(target != null);
            if (!enabled()) target = null;
        } catch (UnsatisfiedLinkError e) {
            return;
        }
        // The system dismisses a presentation whose display changed
        if (screen != null && !screen.isShowing()) {
            Log.i(TAG, "companion: dismissed by the system (its display changed)");
            // Only the reference is dropped here, because the window is already gone.
            screen = null;
            setActive(false);
        }
        // A screen on a display that is no longer the target is closed here, then reopened on the
        // new target further down in the same pass.
        if (screen != null && (target == null || screen.getDisplay().getDisplayId() != target.getDisplayId()))
            dismiss();
        if (target != null && screen == null) {
            try {
                screen = new Screen(activity, target);
                // show() throws InvalidDisplayException if the display vanished between the lookup
                // and now.
                screen.show();
                setActive(true);
                Log.i(TAG, "companion on display " + target.getDisplayId() + " ("
                        + target.getName() + ")");
            } catch (WindowManager.InvalidDisplayException e) {
                Log.w(TAG, "companion: the second display went away", e);
                // Leaves screen null, so the next update tries again.
                screen = null;
            }
        }
    }

    private void dismiss() {
        // Does nothing when no screen is open, so stop() and update() can both call it.
        if (screen != null) {
            screen.dismiss();
            screen = null;
            setActive(false);
        }
    }

    @Override public void onDisplayAdded(int id) { update(); }
    @Override public void onDisplayRemoved(int id) { update(); }
    /**
     * Unlike add and remove, a change runs update() from a later message on the handler rather
     * than inside the callback.
     */
    @Override public void onDisplayChanged(int id) { handler.post(this::update); }

    /** One party member: HP, whether they are out on the field, and their name. */
    static final class Member {
        int rank;
        int id;
        /**
         * A maxHp of 0 draws an empty HP bar rather than dividing by zero.
         */
        int hp, maxHp;
        int out;    // 1 out with Mario, 0 can be switched in, otherwise away
        String name;
    }

    /** An inventory slot. */
    static final class Item {
        /**
         * index, not the position in the list, is the value an item tap sends.
         */
        int index, id;
        int hp, fp;
        /**
         * Combined with Snap.ready to decide whether the slot can be tapped.
         */
        boolean usable;
        String name;
    }

    /** One enemy in the current battle. */
    static final class Enemy {
        /**
         * known chooses between the description and a notice, hpShown controls the HP bar, and
         * acting adds a sparkle to the card.
         */
        boolean known, hpShown, acting;
        int hp, maxHp, defense;
        String name, text;
    }

    /**
     * The snapshot the native layer hands over: tab-separated lines, one record
     * per line; a 0x1F in a field stands for a line break.
     */
    static final class Snap {
        int scene;        // 0 while no game runs, 2 in a battle
        boolean ready;    // whether items and partners can be used now
        int serial;

        int level, starPoints, coins, starPieces, shineSprites;
        int fp, maxFp, bp, maxBp, sp, maxSp;
        int crystals;     // bit n set = you have Crystal Star n
        final List<String> crystalNames = new ArrayList<>();
        /**
         * Shown beside the heading. It comes from its own record rather than being counted from
         * badges, whose entries fold repeats into " xN".
         */
        int badgeTotal;

        final List<Member> members = new ArrayList<>();
        final List<Item> items = new ArrayList<>();
        final List<String> badges = new ArrayList<>();

        /**
         * These start as empty strings rather than null, so the isEmpty() checks in map() work
         * when a record is absent.
         */
        String map = "", area = "", hint = "";
        String coinName = "", pieceName = "", spriteName = "";
        int pieces, piecesTotal, sprites, spritesTotal, turn;
        /**
         * Bounding box of the room plan in world x and z. map() draws the plan only when both
         * sides exceed 1.
         */
        float minX, minZ, maxX, maxZ;
        final List<float[]> dots = new ArrayList<>();   // kind, x, z
        final List<int[]> rooms = new ArrayList<>();    // x, y, visited, current, then counts drawn as dots
        /**
         * roomNames.get(i) names rooms.get(i), because one room record adds to both lists.
         */
        final List<String> roomNames = new ArrayList<>();
        final List<int[]> links = new ArrayList<>();    // from, to (out of range = an exit), direction, visited
        int areaW, areaH, areaVisited;

        final List<Enemy> enemies = new ArrayList<>();

        /**
         * Index of the marked entry in order, or -1 when none is marked. If several are marked,
         * the last one wins.
         */
        int orderActive = -1;
        final List<String> order = new ArrayList<>();
        final List<String> watch = new ArrayList<>();
        /**
         * Same rule as orderActive, applied to the watch list.
         */
        int watchPick = -1;

        /**
         * Parse the native layer's line-based summary into a struct the view can draw.
         */
        static Snap parse(String text) {
            Snap s = new Snap();
            // Each line is one record whose first field names its kind. Unknown kinds, blank lines
            // and an empty snapshot are passed over without error.
            for (String line : text.split("\n")) {
                // The -1 limit keeps trailing empty fields, so field positions stay fixed even
                // when the last fields are blank.
                String[] f = line.split("\t", -1);
                switch (f[0]) {
                    case "scene":
                        s.scene = intAt(f, 1); s.ready = intAt(f, 2) != 0; s.serial = intAt(f, 3); break;
                    case "stats":
                        s.level = intAt(f, 1); s.starPoints = intAt(f, 2); s.coins = intAt(f, 3);
                        s.starPieces = intAt(f, 4); s.shineSprites = intAt(f, 5);
                        s.fp = intAt(f, 6); s.maxFp = intAt(f, 7); s.bp = intAt(f, 8);
                        s.maxBp = intAt(f, 9); s.sp = intAt(f, 10); s.maxSp = intAt(f, 11);
                        s.crystals = intAt(f, 12); break;
                    case "names":
                        s.coinName = strAt(f, 1); s.pieceName = strAt(f, 2); s.spriteName = strAt(f, 3); break;
                    case "crystal": s.crystalNames.add(strAt(f, 1)); break;
                    case "badges": s.badgeTotal = intAt(f, 1); break;
                    case "member": {
                        Member m = new Member();
                        // Wire order differs from the class: id, hp, maxHp, rank, out, name.
                        m.id = intAt(f, 1); m.hp = intAt(f, 2); m.maxHp = intAt(f, 3);
                        m.rank = intAt(f, 4); m.out = intAt(f, 5); m.name = strAt(f, 6);
                        s.members.add(m); break;
                    }
                    case "item": {
                        Item it = new Item();
                        it.index = intAt(f, 1); it.id = intAt(f, 2); it.hp = intAt(f, 3); it.fp = intAt(f, 4);
                        it.usable = intAt(f, 5) != 0; it.name = strAt(f, 6); s.items.add(it); break;
                    }
                    case "badge": {
                        int n = intAt(f, 1);
                        // Field 2 is not read. A count above 1 is folded into the label, so a
                        // badge named Foo with count 2 becomes "Foo x2".
                        s.badges.add(n > 1 ? strAt(f, 3) + " x" + n : strAt(f, 3)); break;
                    }
                    case "map":
                        s.map = strAt(f, 1); s.area = strAt(f, 2); s.hint = strAt(f, 3); break;
                    case "collect":
                        s.pieces = intAt(f, 1); s.piecesTotal = intAt(f, 2);
                        s.sprites = intAt(f, 3); s.spritesTotal = intAt(f, 4); break;
                    case "box":
                        s.minX = floatAt(f, 1); s.minZ = floatAt(f, 2);
                        s.maxX = floatAt(f, 3); s.maxZ = floatAt(f, 4); break;
                    case "dot":
                        // The kind is stored as a float next to the coordinates, and map() casts
                        // it back.
                        s.dots.add(new float[] { intAt(f, 1), floatAt(f, 2), floatAt(f, 3) }); break;
                    case "turn": s.turn = intAt(f, 1); break;
                    case "order":
                        // The index is taken before the add, so it equals the new entry's position
                        // in the list.
                        if (intAt(f, 1) != 0) s.orderActive = s.order.size();
                        s.order.add(strAt(f, 2)); break;
                    case "watch":
                        if (intAt(f, 2) != 0) s.watchPick = s.watch.size();
                        s.watch.add(strAt(f, 3)); break;
                    case "areamap":
                        s.areaW = intAt(f, 1); s.areaH = intAt(f, 2); s.areaVisited = intAt(f, 3); break;
                    case "room":
                        s.roomNames.add(strAt(f, 1));
                        // Seven ints per room. areaMap reads grid x, grid y, visited, current and
                        // the two counts at indices 4 and 5.
                        s.rooms.add(new int[] {
                                intAt(f, 2), intAt(f, 3), intAt(f, 4), intAt(f, 5),
                                intAt(f, 6), intAt(f, 7), intAt(f, 8) }); break;
                    case "link":
                        // Links are kept raw here; areaMap checks their room indices when drawing.
                        s.links.add(new int[] {
                                intAt(f, 1), intAt(f, 2), intAt(f, 3), intAt(f, 4) }); break;
                    case "enemy": {
                        Enemy e = new Enemy();
                        // Flags on the wire are ints, and any nonzero value means true.
                        e.known = intAt(f, 1) != 0; e.hpShown = intAt(f, 2) != 0;
                        e.hp = intAt(f, 3); e.maxHp = intAt(f, 4); e.defense = intAt(f, 5);
                        e.acting = intAt(f, 6) != 0; e.name = strAt(f, 7);
                        e.text = strAt(f, 8); s.enemies.add(e); break;
                    }
                }
            }
            return s;
        }

        static int intAt(String[] f, int i) {
            // A missing or unparsable field reads as 0, so a short or malformed record never
            // throws. For example, intAt({"turn"}, 1) is 0.
            try { return i < f.length ? Integer.parseInt(f[i]) : 0; } catch (NumberFormatException e) { return 0; }
        }
        static float floatAt(String[] f, int i) {
            // Same rule as intAt, giving 0f.
            try { return i < f.length ? Float.parseFloat(f[i]) : 0; } catch (NumberFormatException e) { return 0; }
        }
        /**
         * A missing field is the empty string, and each 0x1F becomes a newline that the
         * StaticLayout in line() wraps on.
         */
        static String strAt(String[] f, int i) { return i < f.length ? f[i].replace('\u001f', '\n') : ""; }
    }

    /** The presentation on the second display; it never takes focus from the game. */
    private static final class Screen extends Presentation {
        /**
         * Built together with the Screen and set as its content in onCreate.
         */
        final Page view;

        Screen(Activity outer, Display display) {
            super(outer, display);
            // Presentation's own context belongs to the target display, so Page reads that
            // display's density.
            view = new Page(getContext());
        }

        @Override protected void onCreate(Bundle saved) {
            super.onCreate(saved);
            // Not focusable, so key input stays with the game's window.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            fullRate();
            setContentView(view);
        }

        /**
         * If the display runs below 59 Hz, ask for its fastest mode at the same
         * resolution.
         */
        private void fullRate() {
            Display d = getDisplay();
            Display.Mode mode = d.getMode();
            // Modes at 59 Hz and above are left alone, and so is a display that reports no mode.
            if (mode == null || mode.getRefreshRate() >= 59) return;
            Display.Mode best = null;
            for (Display.Mode m : d.getSupportedModes()) {
                // Only modes with the current physical size qualify, and the highest rate among
                // them is chosen.
                if (m.getPhysicalWidth() == mode.getPhysicalWidth()
                        && m.getPhysicalHeight() == mode.getPhysicalHeight()
                        && (best == null || m.getRefreshRate() > best.getRefreshRate()))
                    best = m;
            }
            // No change when nothing beats the current rate.
            if (best == null || best.getRefreshRate() <= mode.getRefreshRate()) return;
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // The window asks for the mode by id; whether it switches is up to the system.
            lp.preferredDisplayModeId = best.getModeId();
            getWindow().setAttributes(lp);
            Log.i(TAG, "companion: display mode " + best.getRefreshRate() + " Hz (was "
                    + mode.getRefreshRate() + ")");
        }
    }

    /** Everything actually drawn on the second display. */
    private static final class Page extends View {
        /** Hit kinds for the menu picture and its buttons. */
        private static final int MENU_PICTURE = 100, MENU_BUTTON = 101;

        /**
         * Palette shared by every card; night() supplies the background.
         */
        private static final int INK = 0xFF3B2416, MUTED = 0xFF80624A, PAPER = 0xFFFFF7E4,
                GOLD = 0xFFF6C445, HP = 0xFFD62C34, FP = 0xFF408CDC,
                NIGHT = 0xFF181C4A, CURTAIN = 0xFFC4202A, TRACK = 0xFFDEC4A0, BUTTON = 0xFFECD6B0;
        /**
         * Pixels per dp on this display. Every size below is given in dp and multiplied by it.
         */
        private final float dp;

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint text = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Tap targets in screen coordinates. They are rebuilt on each onDraw and searched in order
         * by press().
         */
        private final List<Hit> hits = new ArrayList<>();
        private final GestureDetector gestures;
        /**
         * Buffer that menuPicture fills, allocated once at the largest allowed size.
         */
        private final int[] argb = new int[PICTURE_MAX];
        /**
         * Starts at the fallback size and is replaced only when a new picture's size differs.
         */
        private Bitmap picture = Bitmap.createBitmap(MENU_W, MENU_H, Bitmap.Config.ARGB_8888);
        private boolean pictureDash;
        /**
         * Bitmap filtering smooths the picture as it is scaled to fit.
         */
        private final Paint filtered = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * Where the picture was last drawn; touchFinger maps fingers against it.
         */
        private final RectF menuRect = new RectF();
        /**
         * True from a down on the picture until its up or cancel, so moves that leave the picture
         * still reach the game.
         */
        private boolean fingerOnMenu;
        /**
         * Canvas that section() runs each body on in its measuring pass.
         */
        private final Canvas measure = new Canvas();

        /**
         * 0 is party, 1 is map and 2 is battle, matching the order of the tab bar in onDraw.
         */
        private int tab;
        /**
         * An empty Snap has scene 0, so the welcome card shows until the first snapshot arrives.
         */
        private Snap snap = new Snap();
        /**
         * Set to -1 so the first snapshot always counts as a new scene.
         */
        private int lastScene = -1;
        /**
         * Id of the picture held in picture. It is passed to menuPicture and compared with the
         * result to tell a new picture from the one already shown.
         */
        private int seen;
        private float scroll, contentHeight;
        /**
         * Chooses between drawMenu and the tabbed pages in onDraw, and turns on finger streaming
         * in onTouchEvent.
         */
        private boolean menuMode;

        /** Left and right edge of the current text column. */
        private float x0, x1;

        Page(Context context) {
            super(context);
            dp = context.getResources().getDisplayMetrics().density;
            text.setColor(INK);
            gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                // Returning true makes gestures.onTouchEvent claim ACTION_DOWN, so the view keeps
                // receiving the rest of the gesture.
                @Override public boolean onDown(MotionEvent e) { return true; }
                @Override public boolean onSingleTapUp(MotionEvent e) {
                    press(e.getX(), e.getY(), false);
                    return true;
                }
                // A long press is a press with hold set; only item slots treat it differently.
                @Override public void onLongPress(MotionEvent e) { press(e.getX(), e.getY(), true); }
                @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                    // dy is positive as the finger moves up, which scrolls further down. The
                    // result is clamped to 0 .. contentHeight - height; for example, 1500 px of
                    // content in a 1000 px view allows 0 to 500.
                    scroll = Math.max(0, Math.min(scroll + dy, Math.max(0, contentHeight - getHeight())));
                    invalidate();
                    return true;
                }
            });
        }

        // Black when the native setting asks for it, else the night colour
        private static int night() {
            // Falls back to the night colour when the native method cannot be linked.
            try { return blackBackground() ? 0xFF000000 : NIGHT; } catch (UnsatisfiedLinkError _e) { return NIGHT; }
        }

        /** Pull the latest state from the native layer; true while the menu picture is shown. */
        boolean refresh() {
            try {
                // The menu picture takes priority: while the native layer reports it ready and a
                // picture exists, no snapshot is read.
                if (menuReady()) {
                    // A result of 0 means no picture and falls through to the snapshot below.
                    int id = menuPicture(argb, seen);
                    if (id != 0) {
                        if (id != seen) {
                            // A new picture: take its size, options and pixels
                            int n = menuPictureSize();
                            // Width is packed in the high 16 bits and height in the low 16. For
                            // example, 0x028001E0 gives 640 by 480.
                            int pw = n >>> 16, ph = n & 0xFFFF;
                            // A zero, negative or oversized answer falls back to MENU_W by MENU_H,
                            // which keeps setPixels within argb.
                            if (pw <= 0 || ph <= 0 || pw * ph > PICTURE_MAX) { pw = MENU_W; ph = MENU_H; }
                            if (picture.getWidth() != pw || picture.getHeight() != ph)
                                picture = Bitmap.createBitmap(pw, ph, Bitmap.Config.ARGB_8888);
                            pictureDash = menuPictureDash();
                            // With stride pw, row r of the picture starts at argb[r * pw].
                            picture.setPixels(argb, 0, pw, 0, 0, pw, ph);
                            seen = id;
                            // A new picture forces a redraw. The same id leaves the view alone,
                            // unless the pages were shown in between, but still returns true,
                            // which keeps the frame loop alive.
                            invalidate();
                        } else if (!menuMode) invalidate();
                        menuMode = true;
                        return true;
                    }
                }
                // Leaving menu mode makes the next onDraw show the tabbed pages again.
                menuMode = false;
                Snap s = null;
                String wire = snapshot();
                // A null snapshot keeps the previous Snap on screen.
                if (wire != null) s = Snap.parse(wire);
                if (s != null) {
                    if (s.scene != lastScene) {
                        // A new scene opens on the battle tab in a battle,
                        // else on the party tab
                        tab = s.scene == 2 ? 2 : 0;
                        lastScene = s.scene;
                        // A new scene also starts back at the top of its page.
                        scroll = 0;
                    }
                    // The whole Snap is replaced on every poll, never merged.
                    snap = s;
                    invalidate();
                }
            } catch (UnsatisfiedLinkError _e) {
            }
            // Also reached when a native method cannot be linked, which ends the frame loop.
            return false;
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            // Direct finger input applies only in menu mode and only when touchFinger claims the
            // event; otherwise the gesture detector handles taps and scrolls.
            if (menuMode && touchFinger(event)) return true;
            if (gestures.onTouchEvent(event)) return true;
            return super.onTouchEvent(event);
        }

        /** Pass a finger on the menu picture to the game, in fractions of the picture. */
        private boolean touchFinger(MotionEvent e) {
            boolean touch;
            try {
                // touchMode chooses between streaming the finger from here and a single menuTap
                // sent through press() on a tap.
                touch = touchMode();
            } catch (UnsatisfiedLinkError _e) { return false; }
            // An unset or zero-width rectangle, as before the first drawMenu, passes the event on.
            if (!touch || menuRect.width() <= 0) return false;
            // Coordinates become fractions of the picture: 0 to 1 inside it and beyond that
            // outside. For example, left 100, width 400 and x 300 give 0.5.
            float nx = (e.getX() - menuRect.left) / menuRect.width();
            float ny = (e.getY() - menuRect.top) / menuRect.height();
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Only a down inside the picture starts a finger. Later moves and the lift are
                    // sent even when they fall outside it.
                    if (!menuRect.contains(e.getX(), e.getY())) return false;
                    fingerOnMenu = true;
                    // Step 0 presses, 1 moves and 2 lifts, matching the cancel path below.
                    menuTouch(0, nx, ny);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (fingerOnMenu) menuTouch(1, nx, ny);
                    return fingerOnMenu;
                case MotionEvent.ACTION_UP:
                    if (fingerOnMenu) {
                        fingerOnMenu = false;
                        menuTouch(2, nx, ny);
                        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                        return true;
                    }
                    return false;
                case MotionEvent.ACTION_CANCEL:
                    if (fingerOnMenu) {
                        fingerOnMenu = false;
                        // Move the finger off the picture, then lift it
                        menuTouch(1, -1, -1);
                        menuTouch(2, -1, -1);
                        return true;
                    }
                    return false;
            }
            // Other actions, such as a second finger, are swallowed while a finger is on the
            // picture.
            return fingerOnMenu;
        }

        private void press(float x, float y, boolean hold) {
            // Hits are searched in the order they were drawn, so the tab bar, added first, wins
            // over scrolled content beneath it. At most one hit fires per press.
            for (Hit h : hits) {
                if (!h.rect.contains(x, y)) continue;
                // hold matters only for item slots, sending 1 when held. A tab resets the scroll,
                // and any remaining kind is sent as a partner tap with the member id.
                if (h.kind == MENU_PICTURE)
                    menuTap((x - h.rect.left) / h.rect.width(), (y - h.rect.top) / h.rect.height());
                else if (h.kind == MENU_BUTTON)
                    menuButton(h.arg);
                else if (h.kind == 0) { tab = h.arg; scroll = 0; }
                else if (h.kind == TAP_ITEM) tap(TAP_ITEM, h.arg, hold ? 1 : 0);
                else if (h.kind == TAP_WATCH) tap(TAP_WATCH, h.arg, 0);
                else tap(TAP_PARTNER, h.arg, 0);
                performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                // Redraws at once, so a tab switch appears before the next poll.
                invalidate();
                return;
            }
        }

        /**
         * Lays s out wrapped to the column x0..x1 and draws it at y. It returns the y below the
         * text plus a 4 dp gap, which callers chain into the next line.
         */
        private float line(Canvas c, String s, float y, float sp, int color, boolean bold) {
            // Size, colour and typeface are set on every call because other drawing code changes
            // the shared text paint.
            text.setTextSize(sp * dp);
            text.setColor(color);
            text.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            StaticLayout layout = StaticLayout.Builder.obtain(
                    s == null ? "" : s, 0, (s == null ? 0 : s.length()), text, Math.max(1, (int) (x1 - x0))).build();
            c.save();
            c.translate(x0, y);
            layout.draw(c);
            c.restore();
            return y + layout.getHeight() + 4 * dp;
        }

        /**
         * Draws "label v/max", then a rounded track of the given width below it. The fill is
         * clamped to 0..1 and is at least one bar height long, so a small nonzero value still
         * shows as a round dot. For example, v 3, max 10 and width 200 dp fill 60 dp; max 0 draws
         * only the track.
         */
        private float bar(Canvas c, String label, int v, int max, int fill, float y, float width) {
            float h = 8 * dp;
            y = line(c, label + " " + v + "/" + max, y, 14, INK, false);
            paint.setColor(TRACK);
            c.drawRoundRect(new RectF(x0, y, x0 + width, y + h), h / 2, h / 2, paint);
            float f = max > 0 ? Math.max(0, Math.min(1, v / (float) max)) : 0;
            if (f > 0) {
                paint.setColor(fill);
                c.drawRoundRect(new RectF(x0, y, x0 + Math.max(width * f, h), y + h), h / 2, h / 2, paint);
            }
            return y + h + 8 * dp;
        }

        /** A four-pointed sparkle centred at (cx, cy). */
        private void sparkle(Canvas c, float cx, float cy, float r, int color) {
            // The inner corners sit at 0.1875 of the radius on both axes, which gives the thin
            // four-pointed shape.
            float w = r * 0.1875f;
            Path p = new Path();
            p.moveTo(cx, cy - r); p.lineTo(cx + w, cy - w); p.lineTo(cx + r, cy); p.lineTo(cx + w, cy + w);
            p.lineTo(cx, cy + r); p.lineTo(cx - w, cy + w); p.lineTo(cx - r, cy); p.lineTo(cx - w, cy - w);
            p.close();
            paint.setColor(color);
            c.drawPath(p, paint);
        }

        /** A light rounded card with a shadow; returns where its content starts. */
        private float card(Canvas c, float y, float height) {
            // The card spans the width less 8 dp on each side. It is drawn as a dark shadow offset
            // 4 by 5 dp, then a white border, then a paper inset of 3 dp.
            RectF box = new RectF(8 * dp, y, getWidth() - 8 * dp, y + height);
            paint.setColor(0x78140A1E);
            c.drawRoundRect(new RectF(box.left + 4 * dp, box.top + 5 * dp,
                    box.right + 4 * dp, box.bottom + 5 * dp), 12 * dp, 12 * dp, paint);
            paint.setColor(0xFFFFFFFF);
            c.drawRoundRect(box, 12 * dp, 12 * dp, paint);
            paint.setColor(PAPER);
            c.drawRoundRect(new RectF(box.left + 3 * dp, box.top + 3 * dp,
                    box.right - 3 * dp, box.bottom - 3 * dp), 10 * dp, 10 * dp, paint);
            // Content starts 12 dp below the top, the same offset section() measures with.
            return y + 12 * dp;
        }

        /**
         * Measure a section's height with the same drawing code that paints it,
         * so the card can be sized behind its content in a single pass.
         */
        private interface Body { float draw(Canvas c, float y); }

        /**
         * Runs the body twice: first on the measure canvas from y + 12 dp to find where it ends,
         * then for real inside a card that reaches 8 dp past that end. For example, y 100 and an
         * end at 200 give a card from 100 to 208, and the next section starts at 220. The body
         * must draw the same height both times and restore any column it changes.
         */
        private float section(Canvas c, float y, Body body) {
            // Hits added during the measuring pass are thrown away, so each target is registered
            // once, by the real pass.
            List<Hit> saved = new ArrayList<>(hits);
            float end = body.draw(measure, y + 12 * dp);
            hits.clear(); hits.addAll(saved);
            y = card(c, y, end - y + 8 * dp);
            body.draw(c, y);
            return end + 20 * dp;
        }

        /**
         * One round button with a gold ring, showing a label or, without one, an
         * arrow (0 up, 1 down, 2 left, else right); it presses the given button.
         */
        private void drawMenuButton(Canvas c, float cx, float cy, float r, String label, int arrow, int face,
                int button) {
            // Draws a shadow 2 dp below, then the face, then a gold ring. The paint goes back to
            // fill style before the label or arrow.
            paint.setColor(0x5A000000);
            c.drawCircle(cx, cy + 2 * dp, r, paint);
            paint.setColor(face);
            c.drawCircle(cx, cy, r, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * dp);
            paint.setColor(GOLD);
            c.drawCircle(cx, cy, r, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFFFFFFF);
            if (label != null) {
                // The label size scales with the radius.
                text.setTextSize(1.1f * r);
                text.setTypeface(Typeface.DEFAULT_BOLD);
                text.setColor(0xFFFFFFFF);
                float tw = text.measureText(label);
                Paint.FontMetrics fm = text.getFontMetrics();
                // Centres the text vertically by offsetting the baseline by half of ascent plus
                // descent.
                c.drawText(label, cx - tw / 2, cy - (fm.ascent + fm.descent) / 2, text);
            } else {
                // An arrow's tip sits 0.45 r from the centre, and its base sits 0.7 of that
                // distance on the opposite side.
                float a = 0.45f * r;
                Path p = new Path();
                if (arrow == 0) {
                    p.moveTo(cx, cy - a);
                    float base = cy + 0.7f * a;
                    p.lineTo(cx + a, base);
                    p.lineTo(cx - a, base);
                } else if (arrow == 1) {
                    p.moveTo(cx, cy + a);
                    float base = cy - 0.7f * a;
                    p.lineTo(cx - a, base);
                    p.lineTo(cx + a, base);
                } else if (arrow == 2) {
                    p.moveTo(cx - a, cy);
                    float base = cx + 0.7f * a;
                    p.lineTo(base, cy - a);
                    p.lineTo(base, cy + a);
                } else {
                    p.moveTo(cx + a, cy);
                    float base = cx - 0.7f * a;
                    p.lineTo(base, cy + a);
                    p.lineTo(base, cy - a);
                }
                p.close();
                c.drawPath(p, paint);
            }
            // The tap target is a square reaching 1.2 r from the centre, a little larger than the
            // drawn circle.
            float hr = r * 1.2f;
            hits.add(new Hit(new RectF(cx - hr, cy - hr, cx + hr, cy + hr), MENU_BUTTON, button));
        }

        private void drawMenu(Canvas c) {
            float w = getWidth(), h = getHeight();
            c.drawColor(night());
            // The button band is left out for a dash picture, or when the
            // native layer hides the buttons
            boolean buttons = false;
            if (!pictureDash) {
                try {
                    // If the native method cannot be linked, the buttons are shown.
                    buttons = buttonsShown();
                } catch (UnsatisfiedLinkError _buttons) { buttons = true; }
            }
            // The button band takes at most 96 dp and at most 30% of the height.
            float band = buttons ? Math.min(96 * dp, h * 0.30f) : 0;
            // The picture is scaled to the full width, or to the height above the band if that
            // would be too tall. For example, a 1080 by 1000 px view with a 192 px band and a 640
            // by 480 picture gives 808 px high and about 1077 px wide.
            float aspect = picture.getHeight() / (float) picture.getWidth();
            float pw = w, ph = w * aspect;
            if (ph > h - band) { ph = h - band; pw = ph / aspect; }
            // Centred horizontally and within the space above the band.
            float l = (w - pw) / 2, t = Math.max(0, (h - band - ph) / 2);
            RectF rect = new RectF(l, t, l + pw, t + ph);
            c.drawBitmap(picture, null, rect, filtered);
            // The picture is a hit, so a gesture-detector tap sends menuTap when finger streaming
            // is off.
            hits.add(new Hit(rect, MENU_PICTURE, 0));
            menuRect.set(rect);
            if (!buttons) return;
            // Left: L, the four directions, R
            float r = Math.min(0.30f * band, w / 30f);
            float gap = band / 2;
            // Buttons sit half a band below the picture, and never closer than half a band to the
            // bottom edge.
            float cy = Math.min(h - gap, rect.bottom + gap);
            float step = 2.5f * r;
            float x = 1.6f * r;
            int jog = 0xFF6E608C;
            drawMenuButton(c, x, cy, r, "L", 0, jog, BUTTON_L); x += step;
            drawMenuButton(c, x, cy, r, null, 2, jog, BUTTON_LEFT); x += step;
            drawMenuButton(c, x, cy, r, null, 0, jog, BUTTON_UP); x += step;
            drawMenuButton(c, x, cy, r, null, 1, jog, BUTTON_DOWN); x += step;
            drawMenuButton(c, x, cy, r, null, 3, jog, BUTTON_RIGHT); x += step;
            drawMenuButton(c, x, cy, r, "R", 0, jog, BUTTON_R);
            // The right group is laid out from the right edge inward, with A drawn slightly
            // larger.
            float rx = w - 1.6f * r;
            float tiny = 0.85f * r;
            // Right: small Z, X, Y, then B and A
            drawMenuButton(c, rx - 4 * step, cy, tiny, "Z", 0, jog, BUTTON_Z);
            drawMenuButton(c, rx - 3 * step, cy, tiny, "X", 0, jog, BUTTON_X);
            drawMenuButton(c, rx - 2 * step, cy, tiny, "Y", 0, jog, BUTTON_Y);
            drawMenuButton(c, rx - step, cy, r, "B", 0, 0xFFDCB428, BUTTON_B);
            drawMenuButton(c, rx, cy, 1.15f * r, "A", 0, 0xFF28AA78, BUTTON_A);
        }

        @Override protected void onDraw(Canvas c) {
            // Hits are rebuilt on every draw, so only what is drawn now can be tapped.
            hits.clear();
            if (menuMode) {
                drawMenu(c);
                return;
            }
            c.drawColor(night());

            // A two-tone strip along the top
            paint.setColor(CURTAIN);
            c.drawRect(0, 0, getWidth(), 5 * dp, paint);
            paint.setColor(GOLD);
            c.drawRect(0, 5 * dp, getWidth(), 8 * dp, paint);

            // Text column shared by every card; party() narrows it for a moment and then restores
            // it.
            x0 = 24 * dp;
            x1 = getWidth() - 24 * dp;
            Snap s = this.snap;
            float y = 16 * dp;

            // Scene 0 shows a single welcome card and no tabs.
            if (s.scene == 0) {
                section(c, y, (g, yy) -> {
                    yy = line(g, tr("Paper Cut companion"), yy, 18, INK, true);
                    return line(g, tr("The Start menu's information, the map and the battle show here while a game runs."), yy, 14, MUTED, false);
                });
                return;
            }

            // Tab bar
            String[] names = { tr("Party"), tr("Map"), tr("Battle") };
            float tx = 12 * dp;
            text.setTextSize(15 * dp);
            text.setTypeface(Typeface.DEFAULT_BOLD);
            // Each tab is its label width plus 28 dp, with 6 dp between tabs. Its hit, of kind 0,
            // carries the tab index.
            for (int i = 0; i < 3; i++) {
                float w = text.measureText(names[i]) + 28 * dp;
                RectF box = new RectF(tx, y, tx + w, y + 34 * dp);
                paint.setColor(i == tab ? PAPER : BUTTON);
                c.drawRoundRect(box, 10 * dp, 10 * dp, paint);
                text.setColor(INK);
                c.drawText(names[i], tx + 14 * dp, y + 23 * dp, text);
                hits.add(new Hit(box, 0, i));
                tx += w + 6 * dp;
            }
            // The scrolled content begins 10 dp below the 34 dp tabs.
            y += 44 * dp;

            // Everything below scrolls; its hits are moved up with it, and those
            // scrolled above the top are emptied so they receive no tap.
            float top = y;
            // The clip keeps scrolled content off the tab bar. Content is laid out in unscrolled
            // coordinates and moved by the translate.
            c.save();
            c.clipRect(0, y, getWidth(), getHeight());
            c.translate(0, -scroll);
            // Marks where the scrolled content's hits begin in the list.
            int from = hits.size();

            // The watch card comes before the party and map pages, but not before the battle page.
            if (!s.watch.isEmpty() && tab != 2)
                y = watching(c, s, y);
            switch (tab) {
                case 0: y = party(c, s, y); break;
                case 1: y = map(c, s, y); break;
                default: y = battle(c, s, y); break;
            }
            c.restore();

            // How far the content reaches, for the scroll limit
            contentHeight = y;
            // Hit rectangles were built in content coordinates, so they are shifted by the scroll
            // to match where they appear. A hit only partly under the tab bar keeps its whole
            // rectangle, but the tab hits are checked first in press().
            for (int i = from; i < hits.size(); i++) {
                hits.get(i).rect.offset(0, -scroll);
                if (hits.get(i).rect.bottom < top) hits.get(i).rect.setEmpty();
            }
        }

        /** The players to follow, or the free camera. */
        private float watching(Canvas c, Snap s, float y) {
            return section(c, y, (g, yy) -> {
                yy = line(g, tr("Watching"), yy, 17, INK, true);
                float h = 40 * dp;
                // Rows are 40 dp high with 6 dp gaps; the picked row is gold and bold.
                for (int i = 0; i < s.watch.size(); i++) {
                    RectF box = new RectF(x0, yy, x1, yy + h);
                    paint.setColor(i == s.watchPick ? GOLD : BUTTON);
                    g.drawRoundRect(box, 10 * dp, 10 * dp, paint);
                    text.setTextSize(15 * dp);
                    text.setTypeface(i == s.watchPick ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                    text.setColor(INK);
                    String label = s.watch.get(i);
                    float tw = text.measureText(label);
                    // The label is centred, but never closer than 8 dp to the left edge when it is
                    // too wide.
                    g.drawText(label, x0 + Math.max(8 * dp, (x1 - x0 - tw) / 2),
                            yy + 26 * dp, text);
                    // The argument is the row's position, not an id.
                    hits.add(new Hit(box, TAP_WATCH, i));
                    yy += h + 6 * dp;
                }
                return line(g, tr("Tap a player to follow them, or the free camera."), yy, 12, MUTED, false);
            });
        }

        private Member partnerOut(Snap s) {
            // Returns the first member with a nonzero id that is marked out, or null when there is
            // none. Members with id 0 are never returned.
            for (Member m : s.members)
                if (m.id != 0 && m.out == 1) return m;
            return null;
        }

        private float party(Canvas c, Snap s, float y) {
            // General
            y = section(c, y, (g, yy) -> {
                yy = line(g, tr("Level") + " " + s.level + "    " + tr("Star Points") + " " + s.starPoints
                        + "    " + s.coinName + " " + s.coins, yy, 15, INK, true);
                yy = line(g, s.pieceName + " " + s.starPieces + "    " + s.spriteName + " " + s.shineSprites, yy, 15, INK, true);
                // The FP bar spans half the column.
                yy = bar(g, tr("FP"), s.fp, s.maxFp, FP, yy, (x1 - x0) * 0.5f);
                // The BP line is drawn first, and starPower continues below it.
                yy = starPower(g, s, line(g, tr("BP left") + " " + s.bp + "/" + s.maxBp, yy, 14, INK, false));
                // One sparkle per Crystal Star, lit when you have it
                yy = line(g, tr("Crystal Stars"), yy, 14, INK, false);
                int[] lit = { 0xFFAADCFF, 0xFF3CBE5A, 0xFFF6C445, 0xFFDC283C, 0xFF3264E6, 0xFF9632A0, 0xFFFFAADC };
                for (int i = 0; i < 7; i++) {
                    // Bit i of crystals lights sparkle i. For example, crystals 5 lights the first
                    // and the third.
                    boolean on = ((s.crystals >> i) & 1) != 0;
                    sparkle(g, x0 + 12 * dp + i * 28 * dp, yy + 12 * dp, (on ? 12 : 8) * dp, on ? lit[i] : TRACK);
                }
                return yy + 28 * dp;
            });
            // The party members
            y = section(c, y, (g, yy) -> {
                yy = line(g, tr("Party"), yy, 17, INK, true);
                for (Member m : s.members) {
                    // A member can be tapped only when its id is nonzero, it is not out and not
                    // away, and the snapshot is ready.
                    boolean tappable = m.id != 0 && m.out == 0 && s.ready;
                    if (m.out == 1) {   // with Mario: a little banner across the row
                        paint.setColor(0x6EF6C445);
                        RectF band = new RectF(x0 - 8 * dp, yy - 2 * dp, x1 + 8 * dp, yy + 46 * dp);
                        g.drawRoundRect(band, 8 * dp, 8 * dp, paint);
                    }
                    // The name takes the left 45% of the column and the HP bar the rest. x1 and
                    // then x0 are changed and put back, because section() runs this body twice.
                    float col1 = x1;
                    x1 = x0 + (x1 - x0) * 0.45f;
                    line(g, m.name, yy, 16, m.out == -1 ? MUTED : INK, true);
                    // Members with id 0, and members who can be switched in, show no status line.
                    if (m.out != 0 && m.id != 0)
                        line(g, tr(m.out == 1 ? "With Mario" : "Away"), yy + 22 * dp, 12, MUTED, false);
                    x1 = col1;
                    float col0 = x0;
                    x0 += (x1 - x0) * 0.45f;
                    bar(g, tr("HP"), m.hp, m.maxHp, HP, yy, x1 - x0);
                    x0 = col0;   // restore the column
                    // The target is the whole row, widened by 8 dp on each side, and it sends the
                    // member id.
                    if (tappable) hits.add(new Hit(new RectF(x0 - 8 * dp, yy, x1 + 8 * dp, yy + 46 * dp), TAP_PARTNER, m.id));
                    // Each row is 50 dp high, whatever the name or bar needed.
                    yy += 50 * dp;
                }
                if (s.members.size() > 1)
                    yy = line(g, tr("Tap a partner to switch."), yy, 12, MUTED, false);
                return yy;
            });
            // Items: tap to use, hold to use on the partner
            y = section(c, y, (g, yy) -> {
                yy = line(g, tr("Items"), yy, 17, INK, true);
                if (s.items.isEmpty())
                    return line(g, tr("The bag is empty."), yy, 13, MUTED, false);
                // Two columns with an 8 dp gap: slot i goes to column i % 2 and row i / 2.
                float cell = (x1 - x0 - 8 * dp) / 2;
                float ch = 40 * dp;
                for (int i = 0; i < s.items.size(); i++) {
                    Item it = s.items.get(i);
                    float cx = x0 + (i % 2) * (cell + 8 * dp);
                    float cy = yy + (i / 2) * (ch + 8 * dp);
                    RectF box = new RectF(cx, cy, cx + cell, cy + ch);
                    boolean ok = it.usable && s.ready;
                    paint.setColor(ok ? BUTTON : 0xFFF4E4C8);
                    g.drawRoundRect(box, 10 * dp, 10 * dp, paint);
                    text.setTextSize(14 * dp);
                    text.setTypeface(Typeface.DEFAULT);
                    text.setColor(ok ? INK : MUTED);
                    float tw = text.measureText(it.name);
                    g.drawText(it.name, cx + Math.max(6 * dp, (cell - tw) / 2), cy + 26 * dp, text);
                    // The slot sends the item's index field, and is not added at all while it
                    // cannot be used.
                    if (ok) hits.add(new Hit(box, TAP_ITEM, it.index));
                }
                // Rows are rounded up; for example, 5 items take 3 rows of 48 dp.
                yy += ((s.items.size() + 1) / 2) * (ch + 8 * dp);
                Member partner = partnerOut(s);
                // The hold hint appears only while a partner is out.
                yy = line(g, s.ready ? tr(partner != null ? "Tap an item to use it; hold it for the partner." : "Tap an item to use it.")
                        : tr("Items can be used in the field."), yy, 12, MUTED, false);
                return yy;
            });
            // Badges
            return section(c, y, (g, yy) -> {
                yy = line(g, tr("Badges worn") + " (" + s.badgeTotal + ")", yy, 17, INK, true);
                if (s.badges.isEmpty())
                    return line(g, tr("No badges worn."), yy, 13, MUTED, false);
                // All worn badges are joined into one wrapped line, separated by commas.
                return line(g, String.join(", ", s.badges), yy, 14, INK, false);
            });
        }

        /**
         * Star Power: the value, then one sparkle per whole star of the maximum,
         * each filled by how much of it is charged.
         */
        private float starPower(Canvas g, Snap s, float y) {
            // sp and maxSp count hundredths of a star, so maxSp 300 gives three sparkles.
            int whole = s.maxSp / 100;
            // For example, sp 250 prints as 2.50.
            y = line(g, tr("Star Power") + " " + s.sp / 100 + "." + String.format("%02d", s.sp % 100)
                    + "/" + whole, y, 14, INK, false);
            for (int i = 0; i < whole; i++) {
                // Sparkle i holds the part of sp above i * 100, clamped to 0..1. With sp 250 the
                // fills are 1, 1 and 0.5.
                float f = Math.max(0, Math.min(1, (s.sp - i * 100) / 100f));
                float cx = x0 + 12 * dp + i * 26 * dp, cy = y + 11 * dp;
                sparkle(g, cx, cy, 11 * dp, 0xFFBE9C74);
                // A partly charged sparkle grows from 35% of full size and stays translucent until
                // full.
                if (f > 0)
                    sparkle(g, cx, cy, 11 * dp * (0.35f + 0.65f * f), f >= 1 ? GOLD : 0xAAF6C445);
            }
            // No extra height is added when the maximum is under one star.
            return y + (whole > 0 ? 26 * dp : 0);
        }

        private float map(Canvas c, Snap s, float y) {
            // Where you are
            y = section(c, y, (g, yy) -> {
                // The area name falls back to the map name when it is empty.
                yy = line(g, s.area.isEmpty() ? s.map : s.area, yy, 22, INK, true);
                yy = line(g, s.map, yy, 13, MUTED, false);
                yy = line(g, tr("Where next"), yy, 16, INK, true);
                return line(g, s.hint.isEmpty() ? tr("The story is over: go wherever you like.") : s.hint, yy, 14, INK, false);
            });
            // This room's collectibles, and a plan of the room with its dots
            y = section(c, y, (g, yy) -> {
                yy = line(g, tr("This room"), yy, 16, INK, true);
                // Each count line appears only when its total is nonzero.
                if (s.piecesTotal + s.spritesTotal == 0) {
                    yy = line(g, tr("No Star Pieces or Shine Sprites here."), yy, 13, MUTED, false);
                } else {
                    if (s.piecesTotal > 0)
                        yy = line(g, s.pieceName + ": " + s.pieces + "/" + s.piecesTotal, yy, 14, INK, false);
                    if (s.spritesTotal > 0)
                        yy = line(g, s.spriteName + ": " + s.sprites + "/" + s.spritesTotal, yy, 14, INK, false);
                }
                // The room's world extent. A box of 1 or less on either side, or no dots, skips
                // the plan.
                float mw = s.maxX - s.minX, mh = s.maxZ - s.minZ;
                if (mw > 1 && mh > 1 && !s.dots.isEmpty()) {
                    // The plan's height follows the room's shape but is kept between 80 and 260
                    // dp.
                    float area = x1 - x0, h = Math.max(80 * dp, Math.min(260 * dp, area * mh / mw));
                    // One scale for both axes keeps the proportions. For example, a 400 by 200 box
                    // in a 300 dp column gives 150 dp high and 0.75 dp per unit.
                    float px = Math.min(area / mw, h / mh);
                    // Centres the scaled plan within the column width and the chosen height.
                    float ox = x0 + (area - mw * px) / 2, oz = yy + (h - mh * px) / 2;
                    paint.setColor(0xFFE8D2AC);
                    RectF box = new RectF(ox, oz, ox + mw * px, oz + mh * px);
                    g.drawRoundRect(box, 8 * dp, 8 * dp, paint);
                    int[] colors = { HP, GOLD, FP, INK };
                    for (float[] d : s.dots) {
                        float cx = ox + (d[1] - s.minX) * px, cz = oz + (d[2] - s.minZ) * px;
                        // Kind 0 dots are larger, and the colour comes from the low two bits of
                        // the kind.
                        float r = (d[0] == 0 ? 6 : 4) * dp;
                        paint.setColor(0xFFFFFFFF); g.drawCircle(cx, cz, r + 1.5f * dp, paint);
                        paint.setColor(colors[(int) d[0] & 3]); g.drawCircle(cx, cz, r, paint);
                    }
                    yy += h + 8 * dp;
                }
                return yy;
            });
            // This area's map: rooms, links, where you have been
            return !s.rooms.isEmpty() ? section(c, y, (g, yy) -> areaMap(g, s, yy)) : y;
        }

        /**
         * The area's rooms on a grid, with the links between them (an exit
         * without a room is drawn as a short stroke out of the cell) and the
         * current room ringed.
         */
        private float areaMap(Canvas g, Snap s, float y) {
            y = line(g, tr("This area"), y, 16, INK, true);
            // Every %d in the translated pattern becomes %s, which String.format fills with the
            // numbers as text.
            y = line(g, String.format(tr("%d of %d rooms visited").replace("%d", "%s"),
                    s.areaVisited, s.rooms.size()), y, 13, MUTED, false);
            float area = x1 - x0;
            // The cell fits the width and a 320 dp height, each less a 22 dp margin on both sides,
            // but is never below 22 dp. For example, a 300 dp column and a grid 4 wide and 3 high
            // give min(64, 92) = 64 dp.
            float cell = Math.max(22 * dp, Math.min((area - 44 * dp) / Math.max(1, s.areaW),
                    (320 * dp - 44 * dp) / Math.max(1, s.areaH)));
            // Room boxes take 62% of a cell, up to 60 dp.
            float box = Math.min(cell * 0.62f, 60 * dp);
            float gw = s.areaW * cell + 44 * dp, gh = s.areaH * cell + 44 * dp;
            // The grid is centred when narrower than the column; a wider grid starts at x0 and
            // runs past x1.
            float ox = x0 + Math.max(0, (area - gw) / 2), oy = y;
            // Unit vectors for an exit's direction index 0-8
            float[][] dirs = { { 1, 0 }, { 0, -1 }, { .7f, -.7f }, { 1, 0 },
                { .7f, .7f }, { 0, 1 }, { -.7f, .7f }, { -1, 0 }, { -.7f, -.7f } };
            paint.setColor(0xFFECDEBE);
            g.drawRoundRect(new RectF(ox, oy, ox + gw, oy + gh), 10 * dp, 10 * dp, paint);
            // Links are drawn first, so the rooms cover their ends.
            paint.setStyle(Paint.Style.STROKE);
            for (int[] l : s.links) {
                // A link whose source is not a room is skipped.
                if (l[0] < 0 || l[0] >= s.rooms.size()) continue;
                int[] from = s.rooms.get(l[0]);
                // A cell centre is the 22 dp margin plus (grid index + 0.5) cells.
                float fx = ox + 22 * dp + (from[0] + 0.5f) * cell;
                float fy = oy + 22 * dp + (from[1] + 0.5f) * cell;
                float tx, ty;
                if (l[1] >= 0 && l[1] < s.rooms.size()) {
                    int[] to = s.rooms.get(l[1]);
                    tx = ox + 22 * dp + (to[0] + 0.5f) * cell;
                    ty = oy + 22 * dp + (to[1] + 0.5f) * cell;
                } else {
                    // An exit to nowhere: a short stroke out of the cell in its
                    // direction (0 when the index is out of range)
                    int dir = l[2] >= 0 && l[2] <= 8 ? l[2] : 0;
                    tx = fx + dirs[dir][0] * cell * 0.62f;
                    ty = fy + dirs[dir][1] * cell * 0.62f;
                }
                // Visited links are solid, thicker and darker; the rest are dashed.
                paint.setStrokeWidth(dp * (l[3] != 0 ? 3 : 2));
                paint.setColor(l[3] != 0 ? 0xFF785432 : 0xC8968270);
                paint.setPathEffect(l[3] != 0 ? null : new DashPathEffect(new float[] { 5 * dp, 5 * dp }, 0));
                g.drawLine(fx, fy, tx, ty, paint);
            }
            // Reset so the room boxes are not dashed.
            paint.setPathEffect(null);
            paint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < s.rooms.size(); i++) {
                int[] r = s.rooms.get(i);
                float cx = ox + 22 * dp + (r[0] + 0.5f) * cell;
                float cy = oy + 22 * dp + (r[1] + 0.5f) * cell;
                // Room boxes are 72% as tall as they are wide.
                RectF b = new RectF(cx - box / 2, cy - box * 0.36f, cx + box / 2, cy + box * 0.36f);
                paint.setColor(r[2] != 0 ? 0xFFFFFCF0 : 0xFFDCCDAF);
                g.drawRoundRect(b, 4 * dp, 4 * dp, paint);
                paint.setStyle(Paint.Style.STROKE);
                // The current room gets a 3 dp border in the HP colour.
                paint.setStrokeWidth(dp * (r[3] != 0 ? 3 : 1.5f));
                paint.setColor(r[3] != 0 ? HP : (r[2] != 0 ? 0xFF785432 : 0xC8968270));
                g.drawRoundRect(b, 4 * dp, 4 * dp, paint);
                paint.setStyle(Paint.Style.FILL);
                String nm = s.roomNames.get(i);
                // Unvisited rooms, and names of 4 characters or fewer, show "?". Otherwise the
                // label is the name without its first 4 characters.
                String label = r[2] != 0 && nm.length() > 4 ? nm.substring(4) : "?";
                paint.setColor(r[2] != 0 ? INK : MUTED);
                // Labels use paint rather than the text paint. They are centred, and the alignment
                // is reset afterwards for later drawing.
                paint.setTextSize(12 * dp);
                paint.setTextAlign(Paint.Align.CENTER);
                // The label is raised a little when dots sit under it.
                g.drawText(label, cx, cy + 4 * dp - (r[4] + r[5] > 0 ? box * 0.1f : 0), paint);
                paint.setTextAlign(Paint.Align.LEFT);
                // At most 6 dots, centred in 9 dp steps. The first r[5] use the orange colour and
                // the rest are gold.
                int n = Math.min(r[4] + r[5], 6);
                for (int k = 0; k < n; k++) {
                    paint.setColor(k < r[5] ? 0xFFF09620 : GOLD);
                    g.drawCircle(cx - (n - 1) * 4.5f * dp + k * 9 * dp, b.bottom - 6 * dp, 3.5f * dp, paint);
                }
            }
            // Returns the bottom of the grid background plus 8 dp, whatever the grid's width.
            return oy + gh + 8 * dp;
        }

        private float battle(Canvas c, Snap s, float y) {
            // Outside a battle, this page shows only a notice.
            if (s.scene != 2)
                return section(c, y, (g, yy) -> line(g, tr("No battle now."), yy, 14, MUTED, false));

            // Turn, Star Power and the turn order
            y = section(c, y, (g, yy) -> {
                yy = line(g, tr("Turn") + " " + s.turn, yy, 17, INK, true);
                yy = starPower(g, s, yy);
                if (!s.order.isEmpty()) {
                    yy = line(g, tr("Turn order"), yy, 14, INK, false);
                    for (int i = 0; i < s.order.size(); i++) {
                        // The acting entry gets a 20 dp highlight behind its line.
                        if (i == s.orderActive) {
                            paint.setColor(0x78F6C445);
                            g.drawRoundRect(new RectF(x0 - 6 * dp, yy, x1, yy + 20 * dp), 6 * dp, 6 * dp, paint);
                        }
                        yy = line(g, (i + 1) + ". " + s.order.get(i), yy, 14, INK, false);
                    }
                }
                return yy;
            });
            // One card per enemy
            for (Enemy e : s.enemies) {
                y = section(c, y, (g, yy) -> {
                    // The acting enemy gets a sparkle in the top-right corner of its card.
                    if (e.acting) sparkle(g, x1 - 10 * dp, yy + 10 * dp, 10 * dp, GOLD);
                    yy = line(g, e.name, yy, 17, INK, true);
                    if (e.hpShown)
                        yy = bar(g, tr("HP"), e.hp, e.maxHp, HP, yy, (x1 - x0) * 0.6f);
                    // An unknown enemy shows neither defence nor description, though its HP bar
                    // may still appear.
                    if (!e.known)
                        return line(g, tr("Not tattled yet."), yy, 13, MUTED, false);
                    // The description takes the place of the plain defence line whenever it is
                    // present.
                    if (e.text.isEmpty())
                        return line(g, tr("Defense") + " " + e.defense, yy, 14, INK, false);
                    return line(g, e.text, yy, 14, INK, false);
                });
            }
            return y;
        }
    }

    /**
     * A tap target. rect is in screen coordinates, and onDraw shifts it in place. kind is 0 for a
     * tab, a TAP_ kind or a MENU_ kind, and arg is the tab, index, id or button.
     */
    private static final class Hit {
        final RectF rect;
        final int kind, arg;
        Hit(RectF rect, int kind, int arg) { this.rect = rect; this.kind = kind; this.arg = arg; }
    }

    /** Whether any second display is allowed, not just what looks built-in. */
    private static native boolean anyDisplay();

    /**
     * Queried on every draw of either mode.
     */
    private static native boolean blackBackground();

    /**
     * Queried on every menu draw unless the picture is a dash picture.
     */
    private static native boolean buttonsShown();

    /** Whether a companion screen should appear at all. */
    private static native boolean enabled();

    /**
     * Receives one of the BUTTON_ codes.
     */
    private static native void menuButton(int button);

    /**
     * Fills pixels and returns a picture id, or 0 when there is no picture; refresh compares the
     * id with seen.
     */
    private static native int menuPicture(int[] pixels, int seen);

    private static native boolean menuPictureDash();

    /**
     * Width and height packed into one int, unpacked in refresh.
     */
    private static native int menuPictureSize();

    private static native boolean menuReady();

    /**
     * Coordinates are fractions of the picture's width and height.
     */
    private static native void menuTap(float fx, float fy);

    /**
     * step is 0 for down, 1 for move and 2 for up; the cancel path sends -1, -1 for both steps.
     */
    private static native void menuTouch(int step, float nx, float ny);

    /**
     * True once a screen has been shown, false after each dismissal.
     */
    private static native void setActive(boolean on);

    /**
     * Told whether a second display exists, even when the companion is turned off.
     */
    private static native void setDualScreen(boolean on);

    /**
     * Tab-separated records parsed by Snap.parse; null keeps the last snapshot on screen.
     */
    private static native String snapshot();

    /**
     * kind is a TAP_ constant. For items, arg is 1 when the slot was held.
     */
    private static native void tap(int kind, int id, int arg);

    /**
     * Chooses whether the menu picture receives streamed finger input or single taps.
     */
    private static native boolean touchMode();

    /** The translated string for an English one. */
    private static native String tr(String en);
}
