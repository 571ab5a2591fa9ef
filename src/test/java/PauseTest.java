/*
 * Covers three ways of leaving a drive and coming back. Each test starts with drive(), which holds
 * up for 1.5 s so the player's car is moving. The tests check that the car's segment, its progress
 * and the clock stand still while the player is away, and go on afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

// The ways out of the drive and back: the city map (left soft key), the pause menu (right soft key), a phone call.
public class PauseTest {
    private static void drive() throws Exception {
        Host.drive(0, 0, 0);
        // The key is pressed on the display and released 1500 ms later, so it is held rather than
        // tapped.
        Host.display().keyPressed(-1);
        Thread.sleep(1500);
        Host.display().keyReleased(-1);
    }

    @Test
    public void theMapOpensFromTheDriveAndGoesBackToItWhereItWas() throws Exception {
        drive();
        Host.press(-6);
        Host.waitForScreen(72);
        // The map records the state it came from, which is 0 here.
        assertEquals(0, Host.getInt("previousGameState"));
        int segment = Host.player("segment");
        int progress = Host.player("progress");
        // Half a second with no change in segment or progress shows the car is frozen under the
        // map.
        Thread.sleep(500);
        assertEquals(segment, Host.player("segment"));
        assertEquals(progress, Host.player("progress"));
        Host.press(-7);
        Host.waitForScreen(85);
        // the car drives on from where it was
        assertEquals(0, Host.getInt("objectiveKind"));
        // Allows at most one segment of movement between leaving the map and this check.
        assertTrue(Host.player("segment") - segment <= 1);
    }

    @Test
    public void quitMissionConfirmedGoesBackToTheMainMenuAndCareerLoadsAgain() throws Exception {
        drive();
        Host.press(-7);
        Host.waitForScreen(35);
        // RESUME, then the pause menu again and its last row: QUIT MISSION; NO goes back, YES quits
        Host.press(-5);
        Host.waitForScreen(85);
        Host.press(-7);
        Host.waitForScreen(35);
        // Up from RESUME wraps to the last row, QUIT MISSION.
        Host.press(-1);
        Host.press(-5);
        Host.waitForScreen(18);
        Host.press(-5);
        Host.waitForScreen(35);
        Host.press(-1);
        Host.press(-5);
        Host.waitForScreen(18);
        Host.press(-2);
        Host.press(-5);
        Host.waitForScreen(16);
        // Quitting frees the player and the road network.
        assertNull(Host.get("player"));
        assertNull(Host.get("neighbourTable"));
        // Fire on row 0, CAREER, loads the career again.
        Host.press(-5);
        Host.waitForScreen(50);
        Host.waitForScreen(66);
    }

    @Test
    public void aCallDuringTheDriveMovesNothingWhileItLastsAndTheMusicComesBackAfterIt() throws Exception {
        drive();
        Host.set("soundEnabled", Boolean.TRUE);
        Host.set("elapsedMillis", new Long(60000));
        Host.display().keyPressed(-1);
        Host.show(new Form("call"));
        // The call stops the music at once, and current becomes 0.
        assertEquals(new Integer(0), Host.get("SoundManager", "current"));
        int segment = Host.player("segment");
        int progress = Host.player("progress");
        long time = ((Long)Host.get("elapsedMillis")).longValue();
        Thread.sleep(1000);
        assertEquals(segment, Host.player("segment"));
        assertEquals(progress, Host.player("progress"));
        assertEquals(time, ((Long)Host.get("elapsedMillis")).longValue());
        Host.display().keyReleased(-1);
        Host.show((javax.microedition.lcdui.Displayable)Host.get("GloftDRIV", "canvas"));
        Thread.sleep(500);
        assertEquals(85, Host.getInt("screenMode"));
        // The clock has moved down from the value it was frozen at, so it runs again.
        assertTrue(((Long)Host.get("elapsedMillis")).longValue() < time);
        assertTrue(Host.getInt("currentTrack") > 0);
        // The track that plays again is the one the game last chose.
        assertEquals(Host.get("currentTrack"), Host.get("SoundManager", "current"));
    }
}
