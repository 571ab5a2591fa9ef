import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

// EXTRAS > QUICK PLAY: a game type (7), a city (4), a car (5), then START. The career has been in city 0, so city 1
// is open; cars 3 and 4 wait for the save's unlock flags.
public class QuickPlayTest {
    private static void press(int keyCode, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            Host.press(keyCode);
        }
    }

    private static void toTheCities(int type) throws Exception {
        Host.start();
        Host.waitForScreen(16);
        ((byte[])Host.get("cityGroupsReached"))[0] = 1;
        // One down reaches EXTRAS. Its first row leads to the game types (36), and type downs pick
        // one.
        press(-2, 1);
        Host.press(-5);
        Host.waitForScreen(20);
        Host.press(-5);
        Host.waitForScreen(36);
        press(-2, type);
        Host.press(-5);
        Host.waitForScreen(32);
    }

    // A game type in city 1 with a car, through START, the loading and the banner to the drive.
    private static void drive(int type, int car) throws Exception {
        toTheCities(type);
        // One down picks city 1; car downs then pick the car; screen 50 is the loading.
        press(-2, 1);
        Host.press(-5);
        Host.waitForScreen(33);
        press(-2, car);
        Host.press(-5);
        Host.waitForScreen(34);
        Host.press(-1);
        Host.press(-5);
        Host.waitForScreen(50);
        Host.passTheBanner();
    }

    @Test
    public void aTypeACityAndACarAreDrivenInQuickPlay() throws Exception {
        drive(5, 2);
        assertTrue(((Boolean)Host.get("quickPlay")).booleanValue());
        // The chosen city becomes the stage, and the chosen type becomes the objective kind.
        assertEquals(1, Host.getInt("stage"));
        assertEquals(2, Host.getInt("quickPlayCar"));
        assertEquals(5, Host.getInt("objectiveKind"));
        // a checkpoint mission of city 1: one of its last two groups
        assertTrue(Host.getInt("currentStage") == 10 || Host.getInt("currentStage") == 11);
    }

    @Test
    public void aCheckpointRacesPlaceCountsTheRivalsAheadOfThePlayer() throws Exception {
        drive(5, 0);
        Object player = Host.get("player");
        Object[] rivals = (Object[])Host.get("rivalCars");
        Method place = player.getClass().getDeclaredMethod("place", new Class[] {int.class, int.class, int.class, int.class, int.class});
        place.setAccessible(true);
        // both rivals just ahead on the player's street and lane: third; both behind: first
        for (int ahead = 1; ahead >= -1; ahead -= 2) {
            for (int n = 0; n < 2; n++) {
                place.invoke(rivals[n], new Object[] {new Integer(Host.player("track")), new Integer(Host.player("segment") + ahead * (2 + n)),
                        new Integer(0), new Integer(Host.player("lateral")), new Integer(Host.player("direction"))});
            }
            // 200 ms gives the game time to recount the rank.
            Thread.sleep(200);
            assertEquals(ahead > 0 ? 3 : 1, Host.getInt("rank"));
        }
        // the player on its first checkpoint (streets 0-5 run north, 6-11 east): passed, the "CHECKPOINTS LEFT"
        // message runs
        int street = Host.getInt("destinationTrack");
        place.invoke(player, new Object[] {new Integer(street), new Integer(Host.getInt("destinationSegment")), new Integer(0),
                new Integer(0), new Integer(street < 6 ? 1 : 2)});
        Thread.sleep(300);
        assertEquals(1, Host.player("checkpointsPassed"));
        // The message's timer has started but has not yet run out.
        assertTrue(Host.getInt("bonusTime") > 0 && Host.getInt("bonusTime") < 3000);
    }

    @Test
    public void aLockedCityOrCarIsNotChosen() throws Exception {
        toTheCities(0);
        // Two downs pick city 2, which is locked: fire leaves screen 32 as it was. Up then returns
        // to city 1.
        press(-2, 2);
        Host.press(-5);
        Thread.sleep(300);
        assertEquals(32, Host.getInt("screenMode"));
        press(-1, 1);
        Host.press(-5);
        Host.waitForScreen(33);
        // Car 3 is locked, so screen 33 stays.
        press(-2, 3);
        Host.press(-5);
        Thread.sleep(300);
        assertEquals(33, Host.getInt("screenMode"));
    }

    @Test
    public void theRandomMissionIsOfTheChosenTypeInTheChosenCity() throws Exception {
        Host.start();
        GameCanvas.quickPlay = true;
        for (int type = 0; type < 7; type++) {
            for (int city = 1; city < 4; city++) {
                GameCanvas.quickPlayKind = type;
                GameCanvas.stage = city;
                // loadStageImages runs the step that actionFrame names. Steps 6 and 82 are run
                // directly, without the ones between them.
                GameCanvas.actionFrame = 6;
                Host.call(GameCanvas.class, "loadStageImages", new Object[0]);
                GameCanvas.actionFrame = 82;
                Host.call(GameCanvas.class, "loadStageImages", new Object[0]);
                assertEquals(type, GameCanvas.objectiveKind);
                // City c's missions are numbered 12 × (c - 1) to 12 × c - 1; city 1, for example,
                // has 0 to 11.
                assertTrue(GameCanvas.currentStage >= 12 * (city - 1) && GameCanvas.currentStage < 12 * city);
            }
        }
    }
}
