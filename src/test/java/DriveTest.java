/*
 * Tests the player's car on city 0. The first test runs the real game from the menu and drives
 * with key presses and sleeps. The others build an Actor with carOnCity0 and step it by hand in 50
 * ms ticks with setInput, updateControl and move, so their results do not depend on how many
 * frames the game thread runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The player's car on the road of city 0: its speed under the keys, its lane, its way through the junctions.
// Keys: -1 up, -2 down, -3 left, -4 right.
public class DriveTest {
    /**
     * The key is held for millis of wall-clock time, so how far the car gets depends on the frames
     * the game runs in that time.
     */
    private static void hold(int keyCode, int millis) throws Exception {
        Host.display().keyPressed(keyCode);
        Thread.sleep(millis);
        Host.display().keyReleased(keyCode);
    }

    /**
     * Places the car on street 3 at segment 10 with direction 1, north, the start that CareerTest
     * sees for the first mission. carUpgrades is set to five zero bytes before loadCar reads car
     * 0.
     */
    private static Actor carOnCity0() throws Exception {
        Host.start();
        Host.call(GameCanvas.class, "loadLevel", new Object[] {new Integer(GameCanvas.LAYOUT_SETTINGS[0][0])});
        GameCanvas.carUpgrades = new byte[5];
        Actor car = new Actor(1);
        Host.call(GameCanvas.class, "loadCar", new Object[] {new Integer(0), car});
        car.place(3, 10, 0, 768, 1);
        return car;
    }

    @Test
    public void upDrivesTheCarAlongItsStreetLeftSteersItAndItTurnsAtTheJunction() throws Exception {
        Host.drive(0, 0, 0);
        int segment = Host.player("segment");
        Host.display().keyPressed(-1);
        Thread.sleep(3000);
        assertTrue(Host.player("speed") > 0);
        assertTrue(Host.player("segment") > segment);
        int lateral = Host.player("lateral");
        hold(-3, 300);
        assertTrue(Host.player("lateral") < lateral);
        // north on street 3 to junction 4, right there: east on street 9
        for (int i = 0; i < 60 && Host.player("track") == 3; i++) {
            hold(-4, 50);
            Thread.sleep(100);
        }
        Host.display().keyReleased(-1);
        assertEquals(9, Host.player("track"));
        assertEquals(2, Host.player("direction"));
        assertEquals(((byte[])Host.get("trackEndNodes"))[9], Host.getInt("junctionAhead"));
    }

    @Test
    public void theSpeedStopsAtTheTopSpeedAndDownReversesFromAStop() throws Exception {
        Actor car = carOnCity0();
        car.setInput(1 << 1);
        // 400 ticks of 50 ms are 20 s of game time. The bound is checked on every tick, not only
        // at the end.
        for (int i = 0; i < 400; i++) {
            car.updateControl(50);
            assertTrue(car.speed <= car.maxSpeed);
        }
        assertEquals(car.maxSpeed, car.speed);
        // From top speed, bit 2 first slows the car and then reverses it from a stop, so the speed
        // settles at gearSpeeds[0], which is negative.
        car.setInput(1 << 2);
        for (int i = 0; i < 400; i++) {
            car.updateControl(50);
        }
        assertEquals(car.gearSpeeds[0], car.speed);
        assertTrue(car.speed < 0);
    }

    @Test
    public void theCarKeepsWithinTheRoadsEdges() throws Exception {
        Actor car = carOnCity0();
        car.speed = car.maxSpeed / 2;
        // Bit 3 is held for 100 ticks at half the top speed. The lateral then sits half a lane
        // inside the road's edge, on the negative side.
        car.setInput(1 << 3);
        for (int i = 0; i < 100; i++) {
            car.updateControl(50);
            car.move(50);
        }
        assertEquals(-(GameCanvas.halfRoadWidth - GameCanvas.laneWidth / 2), car.lateral);
    }

    @Test
    public void aCrashCostsThePlayerSpeedAndHealthOnceAndHeadOnBothStop() throws Exception {
        Actor player = carOnCity0();
        GameCanvas.player = player;
        player.hp = 200;
        player.speed = player.maxSpeed;
        Actor traffic = carOnCity0();
        // The traffic has a top speed of 36 and a speed of (36<<12)*10/36 = 40960, which is
        // 10<<12. The crash leaves the player three quarters of it, 30720, and takes 10 of its 200
        // health.
        traffic.stats[7] = 36;
        traffic.speed = (36 << 12) * 10 / 36;
        traffic.place(3, 10, 300, 700, 1);
        assertTrue(traffic.collide(player, false));
        assertEquals(traffic.speed * 3 / 4, player.speed);
        assertEquals(190, player.hp);
        // A second collide while the cars still touch reports a hit but takes no more health.
        assertTrue(traffic.collide(player, false));
        assertEquals(190, player.hp);
        // another lane is no crash; met head-on, both stop
        traffic.place(3, 10, 300, -700, 1);
        assertTrue(!traffic.collide(player, false));
        traffic.place(3, GameCanvas.segmentCounts[3] - 11, 724, -768, 3);
        player.speed = player.maxSpeed;
        assertTrue(traffic.collide(player, false));
        assertEquals(0, player.speed);
        assertEquals(0, traffic.speed);
    }

    @Test
    public void aLinkAbove128IsItsStreetEnteredFromTheFarEnd() throws Exception {
        Actor car = carOnCity0();
        int node = car.node;
        // straight on north out of the junction: street 2 (4 -> 1), written as entered from its far end
        GameCanvas.neighbourTable[node][1] = 254 - 2;
        // Puts the car in the junction, one segment short of its middle and past street 3's own
        // segments, so that one 50 ms move at top speed carries it onto the linked street.
        car.segment = GameCanvas.segmentCounts[3] + GameCanvas.nodeSizes[node] / 2 - 1;
        car.progress = 1000;
        car.speed = car.maxSpeed;
        car.move(50);
        assertEquals(2, car.track);
        assertTrue(car.reversed);
        // Because it entered from the far end, the car's node is street 2's start node.
        assertEquals(GameCanvas.trackStartNodes[2], car.node);
    }
}
