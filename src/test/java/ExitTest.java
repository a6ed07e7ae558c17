/*
 * Choosing menu item 6 must end the MIDlet, so its context is gone, and leave the game with no
 * thread.
 */
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends Harness {

    @Test
    public void exitGameStopsTheThreadAndEndsTheMidlet() throws Exception {
        toMenu();
        choose(6);
        waitFor(() -> MIDletBridge.getMIDletContext(midlet) == null);
        assertNull(get(game, "thread"));
    }
}
