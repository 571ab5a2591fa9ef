import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The upgrade offered after a mission: bought with the cash it changes the car from the next drive on and is kept in
// the save; with too little cash it is not sold.
public class UpgradeTest {
    // City 2's second group ends with its fourth mission (car 2), which offers the engine ($500): its pages.
    private static void theUpgradePage(int cash) throws Exception {
        Host.drive(2, 1, 3);
        // All five upgrade bytes are cleared, so the engine bit starts at 0 whatever an earlier
        // test left.
        Host.set("carUpgrades", new byte[5]);
        Host.set("skipObjective", Boolean.TRUE);
        Host.waitForScreen(70);
        Host.set("cashBalance", new Integer(cash));
        for (int page = 1; page <= 2; page++) {
            Host.set("screenClock", new Integer(3000));
            Host.press(-5);
            // Each select press must advance phase by one, to 1 and then 2.
            assertEquals(page, Host.getInt("phase"));
        }
    }

    private static int engineBit() throws Exception {
        // The engine is bit 0 of byte 2.
        return ((byte[])Host.get("carUpgrades"))[2] & 1;
    }

    @Test
    public void aBoughtEngineCostsItsPriceIsSavedAndTheNextDrivesCarAcceleratesMore() throws Exception {
        Host.drive(2, 2, 0);
        int acceleration = Host.player("acceleration");
        theUpgradePage(2000);
        Host.press(-5);
        // 2000 less the 500 engine leaves 1500.
        assertEquals(1500, Host.getInt("cashBalance"));
        assertEquals(1, engineBit());
        // on: the next mission, city 2's last group, in car 2
        Host.press(-5);
        Host.passTheBanner();
        assertTrue(Host.player("acceleration") > acceleration);
        // A restart reloads from the save, so the bit and the balance below must have been saved.
        Host.start();
        Host.waitForScreen(16);
        assertEquals(1, engineBit());
        assertEquals(1500, Host.getInt("cashBalance"));
    }

    @Test
    public void withTooLittleCashTheUpgradeIsNotSoldAndSelectGoesOn() throws Exception {
        theUpgradePage(400);
        Host.press(-5);
        Host.waitForScreen(50);
        // 400 is below the 500 price.
        assertEquals(400, Host.getInt("cashBalance"));
        assertEquals(0, engineBit());
    }
}
