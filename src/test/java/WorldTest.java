/*
 * Checks the running game's world rules: winning at the first target, failing on time, a traffic
 * crash calling the police, shake tied to vibration, cash for a shot object, a rival's wreck and
 * depth order. Game tests start with Host.drive, then let the game's own loop run in real time
 * with Thread.sleep, so each wait sets how many frames pass. Private fields and methods are
 * reached by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

// The world around the player: the objective's end, the felony and the police, the targets.
public class WorldTest {
    /**
     * Same lookup as Host.get; the tests pass it the names of car arrays and car objects.
     */
    private static Object car(String name) throws Exception {
        return Host.get(name);
    }

    /**
     * getDeclaredField sees only fields declared on the object's own class, so a field inherited
     * from a superclass would throw NoSuchFieldException here.
     */
    private static Object field(Object car, String name) throws Exception {
        Field field = car.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(car);
    }

    private static boolean over() throws Exception {
        return ((Boolean)Host.get("raceOver")).booleanValue();
    }

    private static boolean won() throws Exception {
        return ((Boolean)Host.get("goalReached")).booleanValue();
    }

    @Test
    public void theFirstMissionIsWonAtItsTarget() throws Exception {
        Host.drive(0, 0, 0);
        assertFalse(over());
        // north on street 3, right at the junction: east on street 9 to its segment 12
        Host.display().keyPressed(-1);
        for (int i = 0; i < 200 && !over(); i++) {
            // While the car is still on street 3 the right key is tapped each pass, until the
            // junction turn takes it onto another street.
            if (Host.player("track") == 3) {
                Host.display().keyPressed(-4);
                Thread.sleep(50);
                Host.display().keyReleased(-4);
            }
            Thread.sleep(100);
        }
        Host.display().keyReleased(-1);
        assertTrue(won());
        assertEquals(9, Host.player("track"));
        assertEquals(12, Host.player("segment"));
        assertTrue(Host.player("hitTimer") > 0);
    }

    @Test
    public void theTimeRunningOutFailsTheObjectiveAndTheCarStops() throws Exception {
        Host.drive(0, 0, 0);
        // Moves the objective's clock so the time runs out shortly after the drive begins.
        Host.set("elapsedMillis", new Long(300));
        Host.display().keyPressed(-1);
        Host.waitFor(new Host.Condition() {
            public boolean holds() throws Exception {
                return over();
            }
        });
        // the failure's banner shows while the car comes to a stop
        assertEquals(93, Host.getInt("bannerIcon"));
        assertTrue(Host.getInt("bannerTimer") > 0);
        // The up key stays held during this wait, so a speed of 0 afterwards shows the failure
        // stops the car despite the throttle.
        Thread.sleep(2000);
        Host.display().keyReleased(-1);
        assertFalse(won());
        assertEquals(0, Host.player("speed"));
    }

    @Test
    public void aCrashIntoTheTrafficBringsThePoliceWhoFollowThePlayerUntilTheFelonyIsZero() throws Exception {
        Host.drive(0, 0, 0);
        Object traffic = ((Object[])car("trafficCars"))[0];
        // Places the first traffic car exactly on the player's track, segment, progress, lateral
        // offset and direction, forcing a collision within the next frames.
        Method place = traffic.getClass().getDeclaredMethod("place", new Class[] {int.class, int.class, int.class, int.class, int.class});
        place.setAccessible(true);
        place.invoke(traffic, new Object[] {new Integer(Host.player("track")), new Integer(Host.player("segment")),
                new Integer(Host.player("progress")), new Integer(Host.player("lateral")), new Integer(Host.player("direction"))});
        Thread.sleep(300);
        assertEquals(10, Host.getInt("felonyLevel"));
        assertEquals(1, Host.getInt("felonyTier"));
        Host.display().keyPressed(-1);
        Thread.sleep(3000);
        Host.display().keyReleased(-1);
        Object police = car("policeCar");
        assertTrue(((Boolean)field(police, "active")).booleanValue());
        assertEquals(new Integer(Host.player("track")), field(police, "track"));
        Method distance = police.getClass().getDeclaredMethod("distanceTo", new Class[] {police.getClass()});
        distance.setAccessible(true);
        // distanceTo is taken from the police car's class but invoked on the player, so the player
        // must be an instance of that class.
        int gap = ((Integer)distance.invoke(car("player"), new Object[] {police})).intValue();
        assertTrue(gap > 0 && gap < 40 << 10);
        assertTrue(((Integer)field(police, "speed")).intValue() > 0);
        Host.call("setFelony", new Object[] {new Integer(0)});
        Thread.sleep(300);
        assertFalse(((Boolean)field(police, "active")).booleanValue());
    }

    @Test
    public void aCrashShakesTheViewOnlyWithVibrationOn() throws Exception {
        Host.drive(0, 0, 0);
        Object player = car("player");
        Field hurt = player.getClass().getDeclaredField("hurtTimer");
        hurt.setAccessible(true);
        Object traffic = ((Object[])car("trafficCars"))[0];
        Method place = traffic.getClass().getDeclaredMethod("place", new Class[] {int.class, int.class, int.class, int.class, int.class});
        place.setAccessible(true);
        for (int on = 0; on < 2; on++) {
            Host.set("vibrationEnabled", Boolean.valueOf(on == 1));
            // hurtTimer is zeroed before each crash so both passes start from the same player
            // state; pass 0 has vibration off, pass 1 on.
            hurt.set(player, new Integer(0));
            place.invoke(traffic, new Object[] {new Integer(Host.player("track")), new Integer(Host.player("segment")),
                    new Integer(Host.player("progress")), new Integer(Host.player("lateral")), new Integer(Host.player("direction"))});
            Thread.sleep(150);
            assertEquals(on == 1, Host.getInt("shakeRemaining") > 0);
        }
    }

    @Test
    public void anObjectShotCreditsItsCashOnceAfterItsPopup() throws Exception {
        // the cities after the first pay for the roadside objects shot
        Host.drive(1, 1, 1);
        Host.set("cashBalance", new Integer(0));
        // The threat check is called directly; for the first second the cash stays 0 while its
        // popup text sits above the cursor.
        Host.call("checkThreat", new Object[0]);
        Thread.sleep(1000);
        assertEquals(0, Host.getInt("cashBalance"));
        assertTrue(Host.getInt("cashTextY") < Host.getInt("cursorY"));
        Host.waitFor(new Host.Condition() {
            public boolean holds() throws Exception {
                return Host.getInt("cashBalance") == 50;
            }
        });
        // Waiting 2.5 s more after the credit shows the 50 is added only once.
        Thread.sleep(2500);
        assertEquals(50, Host.getInt("cashBalance"));
    }

    @Test
    public void ramTheCarIsWonWhenTheRivalIsWrecked() throws Exception {
        // city 1, its second group's second objective: kind 2
        Host.drive(1, 1, 1);
        assertEquals(2, Host.getInt("objectiveKind"));
        Object rival = ((Object[])car("rivalCars"))[0];
        Method damage = rival.getClass().getDeclaredMethod("damage", new Class[] {int.class});
        damage.setAccessible(true);
        // Damage equal to the rival's own hp wrecks it in one call.
        damage.invoke(rival, new Object[] {field(rival, "hp")});
        Thread.sleep(300);
        assertTrue(over());
        assertTrue(won());
    }

    @Test
    public void compareDepthOrdersPlacesOnTheRoad() throws Exception {
        // The first argument decides the order, so 1 sorts before 2 whatever the second values;
        // equal pairs give 0.
        assertTrue(Actor.compareDepth(1, 900, 2, 100) < 0);
        assertTrue(Actor.compareDepth(2, 100, 1, 900) > 0);
        assertEquals(0, Actor.compareDepth(2, 100, 2, 100));
    }
}
