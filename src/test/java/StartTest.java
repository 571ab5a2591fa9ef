import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void midletStartsRunsTheBootAndExits() throws Exception {
        Host.start();
        Host.waitFor(new Host.Condition() {
            public boolean holds() {
                return GameCanvas.initialized && GameCanvas.stateFrame > 3;
            }
        });
        assertEquals(1, GameCanvas.screenMode);
        assertNotNull(MathUtil.soundData);
        assertEquals(10, GameCanvas.decodeCoeffs[0][1]);
        assertTrue(GameCanvas.frameTime > 0 && GameCanvas.animTick == GameCanvas.frameTime);

        GameCanvas.setScreen(0);
        Host.waitFor(new Host.Condition() {
            public boolean holds() {
                return !Host.running();
            }
        });
        assertEquals(-1, GameCanvas.screenMode);
    }
}
