import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The end of an objective: the results and the next objective, the same one again after a failure, the save.
public class ResultsTest {
    // City 0's only mission, at one of its four objectives, with no cash.
    private static void objective(int level) throws Exception {
        // The arguments are city 0, mission 0 and the objective given.
        Host.drive(0, 0, level);
        // Starting from no cash, every amount below is exactly what was earned.
        Host.set("cashBalance", new Integer(0));
    }

    @Test
    public void aWonObjectiveShowsItsResultsSelectStartsTheNextAndTheSaveContinuesThere() throws Exception {
        objective(0);
        // the cheat station's SKIP OBJECTIVE wins it
        Host.set("skipObjective", Boolean.TRUE);
        Host.waitForScreen(70);
        // Already on the results screen, the level has moved on to 1 and the reward of 500 has
        // been paid.
        assertEquals(1, Host.getInt("currentLevel"));
        assertEquals(500, Host.getInt("cashBalance"));
        Thread.sleep(3200);
        Host.press(-5);
        Host.passTheBanner();
        // the second objective of the mission: find the street
        assertEquals(1, Host.getInt("currentLevel"));
        assertEquals(4, Host.getInt("objectiveKind"));
        // A restart finds the save at level 1 with 500, and CAREER goes on with the second
        // objective.
        Host.start();
        Host.waitForScreen(16);
        assertEquals(1, Host.getInt("currentLevel"));
        assertEquals(500, Host.getInt("cashBalance"));
        Host.press(-5);
        Host.waitForScreen(50);
        Host.passTheBanner();
        assertEquals(4, Host.getInt("objectiveKind"));
    }

    @Test
    public void aFailedObjectiveIsPlayedAgain() throws Exception {
        objective(0);
        // With 100 ms left, the time runs out at once, and screen 61 follows.
        Host.set("elapsedMillis", new Long(100));
        Host.waitForScreen(61);
        Host.passTheBanner();
        // Failure keeps the level at 0 and pays nothing.
        assertEquals(0, Host.getInt("currentLevel"));
        assertFalse(((Boolean)Host.get("raceOver")).booleanValue());
        assertEquals(0, Host.getInt("cashBalance"));
    }

    @Test
    public void theLastObjectiveOfTheCitysLastMissionShowsTheMissionsPagesAndLoadsTheNextCity() throws Exception {
        objective(3);
        Host.set("skipObjective", Boolean.TRUE);
        Host.waitForScreen(70);
        // Level 4 lies past the mission's four objectives, 0 to 3.
        assertEquals(4, Host.getInt("currentLevel"));
        Thread.sleep(3200);
        // the rank and cash earned, then the cash lines with the new cash, then the upgrade offered (none is sold
        // in the first city)
        Host.press(-5);
        assertEquals(1, Host.getInt("phase"));
        assertEquals(70, Host.getInt("screenMode"));
        Thread.sleep(3200);
        Host.press(-5);
        assertEquals(2, Host.getInt("phase"));
        Host.press(-5);
        Host.waitForScreen(50);
        // The next city (stage 1) begins at its first mission and first objective.
        assertEquals(1, Host.getInt("stage"));
        assertEquals(0, Host.getInt("currentStage"));
        assertEquals(0, Host.getInt("currentLevel"));
    }

    @Test
    public void theCashEarnedIsTheRewardAndTheTimeBonusAndTheCashGrowsByIt() throws Exception {
        // the second objective has a time limit of 90 s
        objective(1);
        Host.set("skipObjective", Boolean.TRUE);
        Host.waitForScreen(70);
        int timeBonus = Host.getInt("earnedTimeBonus");
        // The objective is skipped at once, so nearly all of the 90 s remain and the bonus sits
        // just under its top of 900.
        assertTrue(timeBonus > 800 && timeBonus <= 900);
        assertEquals(500 + timeBonus, ((Long)Host.get("resultAmount")).longValue());
        assertEquals(500 + timeBonus, Host.getInt("cashBalance"));
        // With no cash at the start, the result, the cash and the grand total all equal 500 plus
        // the bonus.
        assertEquals(500 + timeBonus, ((Long)Host.get("grandTotal")).longValue());
    }
}
