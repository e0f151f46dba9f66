/*
 * Engine stand-in: not the game. The real game is a native engine that this project does not
 * have; this small JNI library takes its place under Robolectric so that the app's own code runs
 * whole. It implements only the natives the app declares (TtydCompanion's and TtydActivity's
 * nextStart), keeps a little game state of its own (a party, items, badges, a map with rooms, a
 * battle and a menu), hands that state out as the snapshot records TtydCompanion.Snap.parse reads,
 * changes it on taps, and prints what the app tells it. The Maven build compiles it into the test
 * assets as native/<abi>/libmain_<region>.lib.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define TAP_ITEM 1
#define TAP_PARTNER 2
#define TAP_WATCH 6
#define BUTTON_A 1
#define BUTTON_B 2
#define BUTTON_UP 3
#define BUTTON_DOWN 4
#define MENU_W 320
#define MENU_H 240
#define MENU_ROWS 4

struct member { int id, hp, max, rank, out; const char *name; };
struct item { int id, hp, fp, usable; const char *name; };

/* The hero first (id 0), then the partners: out 1 with the hero, 0 can be switched in, -1 away. */
static struct member party[] = {
    {0, 6, 10, 0, 2, "Hero"}, {1, 8, 10, 1, 1, "Scout"},
    {2, 4, 10, 0, 0, "Shell"}, {3, 15, 15, 0, -1, "Breeze"},
};
static struct item bag[10] = {
    {1, 5, 0, 1, "Small Tonic"}, {2, 0, 5, 1, "Syrup"},
    {3, 10, 0, 1, "Big Tonic"}, {4, 0, 0, 0, "Fire Bloom"},
};
static int items = 4, fp = 3, serial = 1, watched = 0;
static int scene = 1, menuOpen, cursor, picture = 1, active, dual;
static char out[8192];

static int partyCount(void) { return (int) (sizeof party / sizeof party[0]); }

static void heal(struct member *m, int hp) {
    m->hp = m->hp + hp > m->max ? m->max : m->hp + hp;
}

static void useItem(int index, int onPartner) {
    if (index < 0 || index >= items || !bag[index].usable) return;
    struct member *target = &party[0];
    for (int i = 1; onPartner && i < partyCount(); i++) if (party[i].out == 1) target = &party[i];
    heal(target, bag[index].hp);
    fp = fp + bag[index].fp > 10 ? 10 : fp + bag[index].fp;
    printf("engine: %s used on %s, HP %d/%d\n", bag[index].name, target->name, target->hp, target->max);
    memmove(&bag[index], &bag[index + 1], (size_t) (items - index - 1) * sizeof bag[0]);
    items--;
}

static void switchPartner(int id) {
    for (int i = 1; i < partyCount(); i++) {
        if (party[i].id == id && party[i].out == 0) {
            for (int j = 1; j < partyCount(); j++) if (party[j].out == 1) party[j].out = 0;
            party[i].out = 1;
            printf("engine: %s is out with the hero\n", party[i].name);
        }
    }
}

#define ADD(...) (n += snprintf(out + n, sizeof out - (size_t) n, __VA_ARGS__))

JNIEXPORT jstring JNICALL Java_dev_alnerex_port_TtydCompanion_snapshot(JNIEnv *env, jclass c) {
    int n = 0;
    ADD("scene\t%d\t1\t%d\n", scene, serial);
    ADD("stats\t3\t42\t87\t5\t2\t%d\t10\t3\t6\t150\t300\t3\n", fp);
    ADD("names\tCoins\tShards\tGems\n");
    ADD("crystal\tFirst Star\ncrystal\tSecond Star\n");
    for (int i = 0; i < partyCount(); i++)
        ADD("member\t%d\t%d\t%d\t%d\t%d\t%s\n", party[i].id, party[i].hp, party[i].max,
                party[i].rank, party[i].out, party[i].name);
    for (int i = 0; i < items; i++)
        ADD("item\t%d\t%d\t%d\t%d\t%d\t%s\n", i, bag[i].id, bag[i].hp, bag[i].fp, bag[i].usable, bag[i].name);
    ADD("badges\t3\nbadge\t2\t11\tJump Boost\nbadge\t1\t12\tHP Up\n");
    ADD("map\tGreen Fields\tVillage\tThe elder waits in the house\x1fto the east.\n");
    ADD("collect\t1\t15\t0\t5\n");
    ADD("box\t-300\t-200\t300\t200\ndot\t1\t-100\t50\ndot\t2\t120\t-80\n");
    ADD("areamap\t3\t1\t2\n");
    ADD("room\tWest Field\t0\t0\t1\t0\t1\t0\t0\nroom\tVillage\t1\t0\t1\t1\t0\t1\t0\n");
    ADD("room\tEast Field\t2\t0\t0\t0\t0\t0\t1\n");
    ADD("link\t0\t1\t1\t1\nlink\t1\t2\t1\t0\nlink\t2\t9\t1\t0\n");
    ADD("turn\t2\norder\t1\tHero\norder\t0\tWalker\norder\t0\tFlyer\n");
    ADD("watch\t0\t%d\tWalker\nwatch\t1\t%d\tFlyer\nwatch\t2\t%d\tFree camera\n",
            watched == 0, watched == 1, watched == 2);
    ADD("enemy\t1\t1\t2\t2\t0\t0\tWalker\tA small foe that walks.\n");
    ADD("enemy\t1\t1\t2\t2\t0\t1\tFlyer\tA walker with wings.\n");
    return (*env)->NewStringUTF(env, out);
}

JNIEXPORT void JNICALL Java_dev_alnerex_port_TtydCompanion_tap(JNIEnv *env, jclass c, jint kind, jint id, jint arg) {
    printf("engine: tap %d %d %d\n", kind, id, arg);
    if (kind == TAP_ITEM) useItem(id, arg == 1);
    else if (kind == TAP_PARTNER) switchPartner(id);
    else if (kind == TAP_WATCH && id >= 0 && id < 3) watched = id;
    serial++;
    fflush(stdout);
}

JNIEXPORT jboolean JNICALL Java_dev_alnerex_port_TtydCompanion_anyDisplay(JNIEnv *env, jclass c) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL Java_dev_alnerex_port_TtydCompanion_blackBackground(JNIEnv *env, jclass c) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_dev_alnerex_port_TtydCompanion_buttonsShown(JNIEnv *env, jclass c) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL Java_dev_alnerex_port_TtydCompanion_enabled(JNIEnv *env, jclass c) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL Java_dev_alnerex_port_TtydCompanion_menuPictureDash(JNIEnv *env, jclass c) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_dev_alnerex_port_TtydCompanion_touchMode(JNIEnv *env, jclass c) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_dev_alnerex_port_TtydCompanion_menuReady(JNIEnv *env, jclass c) { return menuOpen ? JNI_TRUE : JNI_FALSE; }
JNIEXPORT jint JNICALL Java_dev_alnerex_port_TtydCompanion_menuPictureSize(JNIEnv *env, jclass c) { return MENU_W << 16 | MENU_H; }

static void moveCursor(int step) {
    cursor = (cursor + step + MENU_ROWS) % MENU_ROWS;
    picture++;
}

/* A point on the menu picture, 0..1 from its top, puts the cursor on the row there. */
static void pointAt(float y) {
    if (y >= 0 && y < 1) moveCursor((int) (y * MENU_ROWS) - cursor);
}

JNIEXPORT void JNICALL Java_dev_alnerex_port_TtydCompanion_menuButton(JNIEnv *env, jclass c, jint button) {
    printf("engine: menu button %d\n", button);
    if (button == BUTTON_UP) moveCursor(-1);
    else if (button == BUTTON_DOWN) moveCursor(1);
    else if (button == BUTTON_B) menuOpen = 0;
    else if (button == BUTTON_A) printf("engine: menu row %d chosen\n", cursor);
    fflush(stdout);
}

JNIEXPORT void JNICALL Java_dev_alnerex_port_TtydCompanion_menuTap(JNIEnv *env, jclass c, jfloat fx, jfloat fy) {
    printf("engine: menu tap %.2f %.2f\n", fx, fy);
    pointAt(fy);
    fflush(stdout);
}

JNIEXPORT void JNICALL Java_dev_alnerex_port_TtydCompanion_menuTouch(JNIEnv *env, jclass c, jint step, jfloat nx, jfloat ny) {
    if (step == 2) pointAt(ny);
}

/* Solid blocks: the menu's rows in blue, the cursor's row in green, on a dark ground. */
JNIEXPORT jint JNICALL Java_dev_alnerex_port_TtydCompanion_menuPicture(JNIEnv *env, jclass c, jintArray pixels, jint seen) {
    if (!menuOpen) return 0;
    if (seen == picture || (*env)->GetArrayLength(env, pixels) < MENU_W * MENU_H) return picture;
    jint *p = (*env)->GetIntArrayElements(env, pixels, NULL);
    for (int y = 0; y < MENU_H; y++) {
        int row = y * MENU_ROWS / MENU_H, inside = y % (MENU_H / MENU_ROWS) >= 8;
        for (int x = 0; x < MENU_W; x++)
            p[y * MENU_W + x] = !inside || x < 16 || x >= MENU_W - 16 ? (jint) 0xFF202040
                    : row == cursor ? (jint) 0xFF30C060 : (jint) 0xFF4060C0;
    }
    (*env)->ReleaseIntArrayElements(env, pixels, p, 0);
    return picture;
}

JNIEXPORT void JNICALL Java_dev_alnerex_port_TtydCompanion_setActive(JNIEnv *env, jclass c, jboolean on) {
    if (active != on) printf("engine: companion screen %s\n", on ? "active" : "inactive");
    active = on;
    fflush(stdout);
}

JNIEXPORT void JNICALL Java_dev_alnerex_port_TtydCompanion_setDualScreen(JNIEnv *env, jclass c, jboolean on) {
    if (dual != on) printf("engine: second display %s\n", on ? "present" : "absent");
    dual = on;
    fflush(stdout);
}

JNIEXPORT jstring JNICALL Java_dev_alnerex_port_TtydCompanion_tr(JNIEnv *env, jclass c, jstring en) { return en; }

/*
 * The requests for this start; a start opens in the field with the menu closed unless "open-menu"
 * or "battle" asks.
 */
JNIEXPORT void JNICALL Java_dev_alnerex_port_TtydActivity_nextStart(JNIEnv *env, jclass c, jobjectArray actions, jobjectArray entries) {
    jobjectArray lists[] = {actions, entries};
    menuOpen = 0;
    scene = 1;
    for (int l = 0; l < 2; l++) {
        for (jsize i = 0; i < (*env)->GetArrayLength(env, lists[l]); i++) {
            jstring s = (jstring) (*env)->GetObjectArrayElement(env, lists[l], i);
            const char *text = (*env)->GetStringUTFChars(env, s, NULL);
            printf("engine: next start %s %s\n", l == 0 ? "action" : "entry", text);
            if (l == 0 && strcmp(text, "open-menu") == 0) { menuOpen = 1; picture++; }
            if (l == 0 && strcmp(text, "battle") == 0) scene = 2;
            (*env)->ReleaseStringUTFChars(env, s, text);
        }
    }
    printf("engine: started with %d actions, %d entries\n",
            (int) (*env)->GetArrayLength(env, actions), (int) (*env)->GetArrayLength(env, entries));
    fflush(stdout);
}

/*
 * Each test's start loads a fresh copy of this library from its own folder into the same JVM; the
 * natives are bound here so that the app talks to the copy loaded last, as a new process would.
 */
#define BIND(name, sig) {#name, sig, (void *) Java_dev_alnerex_port_TtydCompanion_##name}
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    JNINativeMethod companion[] = {
        BIND(anyDisplay, "()Z"), BIND(blackBackground, "()Z"), BIND(buttonsShown, "()Z"),
        BIND(enabled, "()Z"), BIND(menuButton, "(I)V"), BIND(menuPicture, "([II)I"),
        BIND(menuPictureDash, "()Z"), BIND(menuPictureSize, "()I"), BIND(menuReady, "()Z"),
        BIND(menuTap, "(FF)V"), BIND(menuTouch, "(IFF)V"), BIND(setActive, "(Z)V"),
        BIND(setDualScreen, "(Z)V"), BIND(snapshot, "()Ljava/lang/String;"), BIND(tap, "(III)V"),
        BIND(touchMode, "()Z"), BIND(tr, "(Ljava/lang/String;)Ljava/lang/String;"),
    };
    JNINativeMethod activity[] = {{"nextStart", "([Ljava/lang/String;[Ljava/lang/String;)V",
            (void *) Java_dev_alnerex_port_TtydActivity_nextStart}};
    jclass c = (*env)->FindClass(env, "dev/alnerex/port/TtydCompanion");
    if (c == NULL
            || (*env)->RegisterNatives(env, c, companion, sizeof companion / sizeof *companion) != 0) return JNI_ERR;
    c = (*env)->FindClass(env, "dev/alnerex/port/TtydActivity");
    if (c == NULL
            || (*env)->RegisterNatives(env, c, activity, sizeof activity / sizeof *activity) != 0) return JNI_ERR;
    return JNI_VERSION_1_6;
}
