/*
 * Boots the game through Host, waits for screen 16, then reads back by reflection what the boot
 * must leave: the initialized flag, menu 18, the third banner sprite, sprite 47, MathUtil's sound
 * 11 and the clocks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void bootLoadsTheGameAndEndsInTheMainMenu() throws Exception {
        Host.start();
        Host.waitForScreen(16);
        assertTrue(((Boolean)Host.get("initialized")).booleanValue());
        assertEquals(18, Host.getInt("currentMenu"));
        assertNotNull(((Object[])Host.get("bannerSprites"))[2]);
        assertNotNull(((Object[])Host.get("sprites"))[47]);
        assertNotNull(((byte[][])Host.get("MathUtil", "soundData"))[11]);
        long frameClock = ((Long)Host.get("frameClock")).longValue();
        assertTrue(frameClock > 0 && ((Long)Host.get("animTick")).longValue() == frameClock);
    }
}
