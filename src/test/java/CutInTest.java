import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The drive's cut-ins: the intro at a start (74), an objective completed (76) or failed (77); and the player's car
// on the screen once the camera has come down behind it.
public class CutInTest {
    // The objective's banner has dropped: select starts the drive.
    private static void selectOnTheBanner() throws Exception {
        Host.waitForScreen(65);
        Host.waitFor(new Host.Condition() {
            public boolean holds() throws Exception {
                return Host.getInt("phase") == 145;
            }
        });
        Host.press(-5);
    }

    // CAREER, its briefing skipped, its first objective's banner selected.
    private static void toTheBanner() throws Exception {
        Host.start();
        Host.waitForScreen(16);
        Host.press(-5);
        Host.waitForScreen(66);
        Host.press(-7);
        selectOnTheBanner();
    }

    private static void passes(final int screen) throws Exception {
        Host.waitFor(new Host.Condition() {
            public boolean holds() throws Exception {
                return Host.getInt("screenMode") == screen;
            }
        });
    }

    @Test
    public void theStartPlaysTheIntroAndAnObjectivesEndItsCutInBeforeTheResults() throws Exception {
        toTheBanner();
        assertEquals(74, Host.getInt("screenMode"));
        Thread.sleep(1000);
        // the bars are down and the camera is coming down the height curve
        assertTrue(Host.getInt("bannerHeight") >= 30);
        assertTrue(Host.getInt("cameraLift") > 290);
        Host.waitForScreen(85);
        Host.set("skipObjective", Boolean.TRUE);
        passes(76);
        Host.waitForScreen(70);
        // the next start in the first city plays the intro again; fire skips it
        Thread.sleep(3200);
        Host.press(-5);
        selectOnTheBanner();
        assertEquals(74, Host.getInt("screenMode"));
        Host.press(-5);
        Host.waitForScreen(85);
        Host.set("elapsedMillis", new Long(100));
        passes(77);
        Host.waitForScreen(61);
    }

    @Test
    public void thePlayersCarStandsOnTheRoadInTheLowerPartOfTheScreen() throws Exception {
        toTheBanner();
        Host.waitForScreen(85);
        Thread.sleep(1500);
        assertEquals(0, Host.getInt("cameraLift"));
        int baseY = Host.player("baseY");
        assertTrue(baseY > Host.getInt("horizonY") && baseY < 320);
    }
}
