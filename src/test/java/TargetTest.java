import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The targets of kinds 9 and 10 (TEST DRIVE, SMASH AND GRAB): shot with the mission's weapon under the cursor.
public class TargetTest {
    /**
     * The loops below stop early once raceOver turns true.
     */
    private static boolean over() throws Exception {
        return ((Boolean)Host.get("raceOver")).booleanValue();
    }

    @Test
    public void smashAndGrabsTargetsAreShotUnderTheCursorAndItsPlaceReachedAfterThem() throws Exception {
        // city 1, its third group's last objective: kind 10, from segment 12 of street 11 east to its three targets
        // at row 15 and its place at 18
        Host.drive(1, 2, 3);
        assertEquals(10, Host.getInt("objectiveKind"));
        assertEquals(3, Host.getInt("targetsLeft"));
        assertNotNull(Host.get("Actor", "cursorSprite"));
        // fire held shoots whatever the cursor is on
        Host.display().keyPressed(-5);
        Host.display().keyPressed(-1);
        boolean cursorShown = false;
        // the lock bar's time: it starts again at each new target
        int bar = 0;
        int barStarts = 0;
        // At most 200 rounds of 50 ms, about 10 seconds, ending sooner when the race is over.
        for (int i = 0; i < 200 && !over(); i++) {
            if (((Boolean)Host.get("Actor", "targetInSights")).booleanValue()) {
                int x = Host.getInt("cursorX");
                int y = Host.getInt("cursorY");
                // The cursor counts only inside the 240x320 screen and below the horizon line, y
                // greater than horizonY.
                cursorShown |= x > 0 && x < 240 && y > Host.getInt("horizonY") && y < 320;
            }
            // A lockBarTime lower than the last round's counts as the bar starting again; an equal
            // or higher reading counts nothing.
            barStarts += Host.getInt("lockBarTime") < bar ? 1 : 0;
            bar = Host.getInt("lockBarTime");
            Thread.sleep(50);
        }
        // The keys are released in the reverse order of their pressing.
        Host.display().keyReleased(-1);
        Host.display().keyReleased(-5);
        assertTrue(cursorShown);
        assertTrue(barStarts > 0);
        assertEquals(0, Host.getInt("targetsLeft"));
        assertTrue(((Boolean)Host.get("goalReached")).booleanValue());
        assertEquals(11, Host.player("track"));
    }
}
