import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

// CAREER is the first row of the main menu: the mission loading, the briefing, the objective's banner, the drive.
public class CareerTest {
    private static void career() throws Exception {
        Host.start();
        Host.waitForScreen(16);
        Host.press(-5);
        Host.waitForScreen(50);
    }

    @Test
    public void careerLoadsTheFirstMissionThroughItsBriefingToTheDrive() throws Exception {
        career();
        assertTrue(((Boolean)Host.get("firstMissionLoading")).booleanValue());
        Host.waitForScreen(66);
        // the briefing's pages: select goes on, the right soft key skips
        Host.press(-5);
        Host.press(-7);
        Host.passTheBanner();
        // city 0's road network, its first mission and car 0, whose top speed is 30
        assertEquals(9, Host.getInt("nodeCount"));
        assertEquals(12, Host.getInt("entityCount"));
        assertEquals(0, Host.getInt("objectiveIndex"));
        assertEquals(0, Host.getInt("objectiveKind"));
        assertEquals(30 << 12, Host.player("maxSpeed"));
        // on the group's start: segment 3, position 10, heading north
        assertEquals(3, Host.player("track"));
        assertEquals(10, Host.player("segment"));
        assertEquals(1, Host.player("direction"));
    }

    @Test
    public void theLoadingSavesTheCareerAndAStartedAgainGameContinuesIt() throws Exception {
        career();
        Host.waitForScreen(66);
        Host.start();
        Host.waitForScreen(16);
        // the area's progress came back from the save: this loading shows a hint, not the first mission's screen
        assertEquals(1, ((byte[])Host.get("cityGroupsReached"))[0]);
        Host.press(-5);
        Host.waitForScreen(50);
        assertFalse(((Boolean)Host.get("firstMissionLoading")).booleanValue());
        Host.waitForScreen(66);
    }

    @Test
    public void aLoadingStartedAgainRunsFromItsFirstStep() throws Exception {
        career();
        Host.waitForScreen(66);
        byte[] city0 = ((byte[])Host.get("segmentCounts")).clone();
        Host.set("stage", new Integer(1));
        Host.call("setScreen", new Object[] {new Integer(44)});
        Host.waitForScreen(50);
        Host.waitForScreen(66);
        byte[] city1 = (byte[])Host.get("segmentCounts");
        assertEquals(city0.length, city1.length);
        assertFalse(Arrays.equals(city0, city1));
    }
}
