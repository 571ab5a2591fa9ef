/*
 * Reads the cities' data through GameCanvas's own loaders, called by name through Host, and checks
 * it for consistency. It then places and routes an Actor on city 0's roads. City 0 is loaded once
 * before all tests, and the first test walks the cities from 3 down to 0 so that city 0 is the one
 * left loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// The cities' road networks ("/2") and their traced maps ("/3"), the missions ("/1") and the cars ("/8") as the game's
// readers take them, and an Actor driving on the roads.
public class RoadTest {
    @BeforeClass
    public static void loadCity0() throws Exception {
        Host.start();
        Host.waitForScreen(16);
        GameCanvas.stage = 0;
        call("loadLevel", new Integer(GameCanvas.LAYOUT_SETTINGS[0][0]));
    }

    /**
     * A varargs form of Host.call for GameCanvas's static methods; a call with no arguments passes
     * an empty array.
     */
    private static Object call(String name, Object... args) throws Exception {
        return Host.call(GameCanvas.class, name, args);
    }

    @Test
    public void everyJunctionLinksStreetsThatEndThereAndTheMapTracesThemAll() throws Exception {
        for (int stage = 3; stage >= 0; stage--) {
            GameCanvas.stage = stage;
            call("loadLevel", new Integer(GameCanvas.LAYOUT_SETTINGS[stage][0]));
            call("loadMap");
            for (int node = 0; node < GameCanvas.nodeCount; node++) {
                for (int dir = 0; dir < 4; dir++) {
                    int link = GameCanvas.neighbourTable[node][dir];
                    // 255 marks no road in that direction. Values above 128 name track 254 minus
                    // the value, so 250 is track 4; lower values name the track directly.
                    if (link != 255) {
                        int track = link > 128 ? 254 - link : link;
                        // A junction may link only to a street that starts or ends on it.
                        assertTrue(GameCanvas.trackEndNodes[track] == node || GameCanvas.trackStartNodes[track] == node);
                    }
                }
            }
            for (int track = 0; track < GameCanvas.entityCount; track++) {
                assertTrue(GameCanvas.mapPointCounts[track] > 0);
            }
        }
    }

    @Test
    public void aCitysMissionsUseEveryObjectiveKindOnItsStreets() throws Exception {
        GameCanvas.quickPlay = false;
        GameCanvas.currentStage = 0;
        GameCanvas.currentLevel = 0;
        // This is step 6 of the staged loader; one loadStageImages call reads the missions and
        // moves it to 7.
        GameCanvas.actionFrame = 6;
        call("loadStageImages");
        boolean[] kinds = new boolean[11];
        for (int mission = 0; mission < GameCanvas.objectiveCount; mission++) {
            kinds[GameCanvas.objectiveKinds[mission]] = true;
            assertTrue(GameCanvas.objectiveTargetTracks[mission] < GameCanvas.entityCount);
        }
        // Each of the eleven kinds, 0 to 10, must occur at least once among city 0's objectives.
        for (int kind = 0; kind < 11; kind++) {
            assertTrue(kinds[kind]);
        }
        for (int group = 0; group < GameCanvas.groupCount; group++) {
            for (int i = 0; i < GameCanvas.groupObjectiveCounts[group]; i++) {
                assertTrue(GameCanvas.groupObjectives[group][i] < GameCanvas.objectiveCount);
            }
        }
        assertTrue(GameCanvas.rivalCount <= GameCanvas.objectiveCount);
        assertEquals(7, GameCanvas.actionFrame);
    }

    @Test
    public void aCarRecordGivesTheActorItsReverseGearAndTheBoughtUpgrades() throws Exception {
        GameCanvas.carUpgrades = new byte[5];
        Actor plain = new Actor(0);
        assertEquals(new Integer(21), call("loadCar", new Integer(0), plain));
        assertTrue(plain.gearSpeeds[0] < 0 && plain.gearSpeeds[1] > 0);
        // engine 1, tyres 1 and body 1
        GameCanvas.carUpgrades[0] = 1 | 4 | 16;
        Actor tuned = new Actor(0);
        call("loadCar", new Integer(0), tuned);
        // The scaling uses integer division, so a stat of 50 becomes 50 * 116 / 100 = 58.
        assertEquals(plain.stats[2] * 116 / 100, tuned.stats[2]);
        assertEquals(plain.stats[14] * 116 / 100, tuned.stats[14]);
        assertEquals(plain.stats[17] * 120 / 100, tuned.stats[17]);
        assertTrue(tuned.acceleration > plain.acceleration);
        // only the player's car is upgraded
        Actor boss = new Actor(3);
        call("loadCar", new Integer(0), boss);
        assertEquals(plain.stats[2], boss.stats[2]);
    }

    @Test
    public void anActorTurnsAroundOnTheSpotAndRoutesOnlyThroughRoadsThatLeaveAJunction() throws Exception {
        // Reloads city 0 so the roads are the same whatever order the tests ran in.
        call("loadLevel", new Integer(GameCanvas.LAYOUT_SETTINGS[0][0]));
        Actor car = new Actor(0);
        car.place(3, 5, 100, 512, 1);
        assertFalse(car.reversed);
        assertEquals(GameCanvas.trackEndNodes[3], car.node);
        assertEquals(car.node, GameCanvas.junctionAhead);
        car.reverse();
        assertTrue(car.reversed);
        assertEquals(3, car.direction);
        // Reversing mirrors the position: segment 5 of n becomes n - 6, progress 100 becomes 924,
        // heading 1 becomes the opposite heading 3, and the start node is now ahead.
        assertEquals(GameCanvas.segmentCounts[3] - 6, car.segment);
        assertEquals(924, car.progress);
        assertEquals(GameCanvas.trackStartNodes[3], GameCanvas.junctionAhead);
        int track = 3;
        int direction = 1;
        // Follows the route turn by turn from the unreversed position. No turn may lead back into
        // the street just driven, and each turn must hit a real link.
        for (int turn : car.findRoute(track, 5, direction)) {
            int node = Actor.nodeAhead(track, direction);
            assertNotEquals(Actor.getFacing(node, track), turn);
            int link = GameCanvas.neighbourTable[node][turn];
            assertNotEquals(255, link);
            // Decodes the link the same way as the junction check above.
            track = link > 128 ? 254 - link : link;
            direction = turn;
        }
    }
}
