package dev.alnerex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The companion screen on the second display, drawn from the engine stand-in's snapshot. */
@RunWith(RobolectricTestRunner.class)
public class TtydCompanionTest {

    private static TtydCompanion.Snap snap(View page) throws Exception {
        // Reads the page's current snapshot field.
        return (TtydCompanion.Snap) Device.get(page, "snap");
    }

    /** The companion page once the game has started in a new process with a second display. */
    private static View startedPage() throws Exception {
        Device.newProcess();
        Device.secondDisplay();
        Device.launch(new Intent());
        // Gives the game and page time for a first snapshot to arrive.
        Device.idle(1000);
        return Device.page();
    }

    @Test
    public void itemTapReachesTheGame() throws Exception {
        View page = startedPage();
        TtydCompanion.Member hero = snap(page).members.get(0);
        assertEquals("Hero", hero.name);
        assertEquals(6, hero.hp);

        Device.tap(page, 1, 0);   // TAP_ITEM on the first slot
        assertEquals(10, snap(page).members.get(0).hp);
    }

    @Test
    public void aPageScrollsNoFurtherThanItsContent() throws Exception {
        View page = startedPage();
        Device.draw(page);
        // two long drags upwards, each drawn: the second finds the page at its end already
        float[] scrolled = new float[2];
        for (int i = 0; i < 2; i++) {
            long now = SystemClock.uptimeMillis();
            page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 390, 0));
            page.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 100, 200, 0));
            // A drag to y -3000 goes far past any content, so only the clamp limits the scroll.
            page.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_MOVE, 100, -3000, 0));
            page.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, 100, -3000, 0));
            Device.draw(page);
            scrolled[i] = (float) Device.get(page, "scroll");
        }
        // The first drag stops exactly at content height minus page height, with no tolerance.
        assertEquals((float) Device.get(page, "contentHeight") - page.getHeight(), scrolled[0], 0);
        assertEquals(scrolled[0], scrolled[1], 0);
    }

    @Test
    public void snapshotRecordsTheStandInDoesNotSend() {
        TtydCompanion.Snap s = TtydCompanion.Snap.parse(
                "turn\n\nweather\train\nmember\t7\tx\nenemy\t1\t0\t3\t5\t0\t0\tBoo\tOne\u001fTwo\n"
                        + "order\t1\tFirst\norder\t0\tSecond\norder\t1\tThird\n");
        assertEquals(0, s.turn);
        TtydCompanion.Member m = s.members.get(0);
        assertEquals(7, m.id);
        assertEquals(0, m.hp);
        // A field that is missing or unreadable gives 0 or an empty string, not an exception.
        assertEquals("", m.name);
        assertEquals("One\nTwo", s.enemies.get(0).text);
        assertTrue(s.enemies.get(0).known);
        // Two of the three order rows carry a 1, and orderActive is 2.
        assertEquals(2, s.orderActive);
        assertEquals(0, TtydCompanion.Snap.parse("").scene);
    }
}
