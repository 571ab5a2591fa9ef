import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

// The menus over the drive: busted by the police, the fine is paid and the drive goes on; the cheat station.
public class ServiceTest {
    @Test
    public void bustedThePlayerPaysTheFineAndDrivesOnWithoutFelony() throws Exception {
        Host.drive(0, 0, 0);
        Host.set("cashBalance", new Integer(1000));
        // The fine is 8 × 50 = 400, and 1000 - 400 leaves 600.
        Host.call("setFelony", new Object[] {new Integer(50)});
        // the player waits; the police come up behind him and stop him
        Host.waitForScreen(80);
        Host.press(-5);
        Host.waitForScreen(85);
        // the fine is 8 x the felony, at most the cash
        assertEquals(600, Host.getInt("cashBalance"));
        assertEquals(0, Host.getInt("felonyLevel"));
        assertFalse(((Boolean)Host.get("busted")).booleanValue());
        // the objective won, the reward comes on top of what the fine left; the fine is listed, not taken again
        Host.set("skipObjective", Boolean.TRUE);
        Host.waitForScreen(70);
        // The 500 reward is added to 600. policeFine still shows 400 but is not taken again.
        assertEquals(1100, Host.getInt("cashBalance"));
        assertEquals(400, Host.getInt("policeFine"));
    }

    @Test
    public void theGarageBehindTheStartRepairsTheCarAndSellsNitroForTheirPriceAndTheCashPageListsTheBill() throws Exception {
        Host.drive(0, 0, 0);
        Host.set("cashBalance", new Integer(1000));
        Object player = Host.get("player");
        Method damage = player.getClass().getDeclaredMethod("damage", new Class[] {int.class});
        damage.setAccessible(true);
        // 100 points of damage are half the car's health of 200.
        damage.invoke(player, new Object[] {new Integer(100)});
        // reversing onto the garage's row (street 3, row 7) opens it
        Host.display().keyPressed(-2);
        Host.waitForScreen(82);
        // the reverse key, let go in the menu, takes the cursor down to NITRO: up to REPAIR
        Host.display().keyReleased(-2);
        Host.press(-1);
        Host.press(-5);
        // 50 % damage at $4 a point; the health back; a nitro for $100
        assertEquals(800, Host.getInt("cashBalance"));
        assertEquals(200, Host.player("hp"));
        int nitro = Host.getInt("nitroCount");
        Host.press(-2);
        Host.press(-5);
        assertEquals(700, Host.getInt("cashBalance"));
        assertEquals(nitro + 1, Host.getInt("nitroCount"));
        Host.press(-2);
        Host.press(-5);
        // The last row leaves the garage and returns to the drive.
        Host.waitForScreen(85);
        // the cash page: the earnings less the garage's bill, which left the cash when it was paid
        Host.set("skipObjective", Boolean.TRUE);
        Host.waitForScreen(70);
        assertEquals(300, Host.getInt("garageBill"));
        int earned = Host.getInt("earnedReward") + Host.getInt("earnedShotBonus") + Host.getInt("earnedDistance") + Host.getInt("earnedTimeBonus");
        assertEquals(earned - 300, ((Long)Host.get("resultAmount")).longValue());
        assertEquals(1000 + earned - 300, Host.getInt("cashBalance"));
    }

    @Test
    public void theCheatStationOpensOnStarAndSkipObjectiveEndsTheObjective() throws Exception {
        Host.drive(0, 0, 0);
        // 42 is the MIDP key code for *.
        Host.press(42);
        Host.waitForScreen(84);
        // its fourth row: SKIP OBJECTIVE
        for (int i = 0; i < 3; i++) {
            Host.press(-2);
        }
        Host.press(-5);
        Host.waitForScreen(85);
        Host.waitFor(new Host.Condition() {
            public boolean holds() throws Exception {
                return ((Boolean)Host.get("raceOver")).booleanValue();
            }
        });
        assertTrue(((Boolean)Host.get("goalReached")).booleanValue());
        // skipObjective is cleared once it is used, so it ends only one objective.
        assertFalse(((Boolean)Host.get("skipObjective")).booleanValue());
    }
}
