import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.Before;
import org.junit.Test;

public class AnimPlayerTest
{
    /** Keeps the last drawRegion call. */
    static final class RecordingGraphics extends Graphics
    {
        int transform;
        
        int x;
        
        int y;
        
        int anchor;
        
        public void drawRegion(Image image, int xSrc, int ySrc, int width, int height, int transform, int x, int y, int anchor)
        {
            this.transform = transform;
            this.x = x;
            this.y = y;
            this.anchor = anchor;
        }
    }
    
    SpriteData data = new SpriteData();
    
    AnimPlayer player = new AnimPlayer();
    
    RecordingGraphics graphics = new RecordingGraphics();
    
    @Before
    public void setUp()
    {
        // One module drawn from the image, placed at (2, 3) by frame 0's one module reference.
        data.moduleData = new byte[] { (byte) 0x80, 0, 0, 16, 16, 0 };
        data.refModuleData = new byte[] { 0, 0, 2, 3 };
        data.frameData = new short[] { 0, 1 };
        // Animation 0: hold 4, hold 0 mirrored in x, then a jump back to its start.
        // Animation 1: one record of hold 1.
        // Records of frame number with flip bits (little-endian), hold, x and y.
        data.refFrameData = new byte[] { 0, 0, 4, 10, 20, 0, 0x20, 0, 5, 0, (byte) 0xFF, 0x1F, 0, 0, 0, 0, 0, 1, 0, 0 };
        data.animData = new short[] { 0, 3, 4 };
        GameCanvas.graphics = graphics;
        player.setData(data);
        player.setAnimIndex(0);
    }
    
    @Test
    public void holdStepsOncePastHalfAndHoldZeroWaitsForPlayFrame()
    {
        player.drawFrame(0, 0);
        player.drawFrame(0, 0);
        assertEquals(0, player.dataPos);
        player.drawFrame(0, 0);
        assertEquals(1, player.dataPos);
        for (int i = 0; i < 10; ++i)
        {
            player.drawFrame(0, 0);
        }
        assertEquals(1, player.dataPos);
        // Forced on, the jump record brings the animation back to its start.
        player.playFrame(0, 0, data, 0, 0, 1);
        assertEquals(0, player.dataPos);
        assertFalse(player.ended);
    }
    
    @Test
    public void theEndOfAnAnimationSetsEnded()
    {
        player.setAnimIndex(1);
        player.drawFrame(0, 0);
        assertTrue(player.ended);
        assertEquals(3, player.dataPos);
    }
    
    @Test
    public void flipsReachDrawRegionThroughFlipTable()
    {
        player.drawFrame(100, 100);
        assertEquals(Sprite.TRANS_NONE, graphics.transform);
        assertEquals(112, graphics.x);
        assertEquals(123, graphics.y);
        assertEquals(Graphics.TOP | Graphics.LEFT, graphics.anchor);
        
        player.seekFrame(1);
        player.drawFrame(100, 100);
        assertEquals(Sprite.TRANS_MIRROR, graphics.transform);
        assertEquals(93, graphics.x);
        assertEquals(103, graphics.y);
        
        // Mirroring the whole sprite flips it back, drawn from its right edge.
        player.useFlip = false;
        player.drawFrame(100, 100);
        assertEquals(Sprite.TRANS_NONE, graphics.transform);
        assertEquals(107, graphics.x);
        assertEquals(Graphics.TOP | Graphics.RIGHT, graphics.anchor);
    }
    
    @Test(timeout = 5000)
    public void playFrameWrapsItsFrameIndex()
    {
        assertEquals(1, player.playFrame(0, 0, data, 0, 0, 7));
        // An empty animation leaves nothing to wrap by.
        data.animData = new short[] { 0, 0, 3 };
        assertEquals(0, player.playFrame(0, 0, data, 0, 0, 0));
    }
}
