import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

// The menus over the drive: busted by the police, the fine is paid and the drive goes on.
public class ServiceTest {
    @Test
    public void bustedThePlayerPaysTheFineAndDrivesOnWithoutFelony() throws Exception {
        Host.start();
        Host.waitForScreen(16);
        Host.press(-5);
        Host.waitForScreen(66);
        Host.press(-5);
        Host.press(-7);
        Host.passTheBanner();
        Host.set("bonusTotal", new Integer(1000));
        Host.call("setScore", new Object[] {new Integer(50)});
        // the player waits; the police come up behind him and stop him
        Host.waitForScreen(80);
        Host.press(-5);
        Host.waitForScreen(85);
        // the fine is 8 x the felony, at most the cash
        assertEquals(600, Host.getInt("bonusTotal"));
        assertEquals(0, Host.getInt("hitCooldown"));
        assertFalse(((Boolean)Host.get("boardDone")).booleanValue());
    }
}
