/*
 * Runs the game under the headless host through start, pause, restart and destroy, judging by
 * whether the animation keeps stepping that drawing stops on pause and destroy and returns on
 * start.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
    @Test
    public void hostStartsPausesResumesAndDestroysTheGame() throws Exception
    {
        final cMIDlet midlet = Phone.start();
        final GameCanvas canvas = cMIDlet.gameCanvas;
        assertTrue(Phone.within(() -> cMIDlet.display.getCurrent() == canvas));
        assertEquals(256, cMIDlet.sinLookup(64));
        assertTrue(Phone.drawing(canvas));
        
        midlet.pauseApp();
        Thread.sleep(200);
        assertFalse(Phone.drawing(canvas));
        
        midlet.startApp();
        // Starting again keeps the canvas made at the first start.
        assertSame(canvas, cMIDlet.gameCanvas);
        assertTrue(Phone.drawing(canvas));
        
        midlet.destroyApp(true);
        Thread.sleep(200);
        assertFalse(Phone.drawing(canvas));
    }
}
