/*
 * Checks the engine's image and sprite builders against the packs the game loaded at start,
 * reading each built image's colour from its top-left pixel. Frame 0 of the image data reads red
 * and frame 1 blue; data cut short must be refused, and each test puts the full pack back
 * afterwards.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The image and sprite packs that the game loaded, read again by the engine's builders. */
public class SpriteTest
{
    static final int RED = 0xff4040;
    
    static final int BLUE = 0x4040ff;
    
    @BeforeClass
    public static void startAndHoldTheGame()
    {
        // The game's loop stays paused, so it draws nothing while the tests change its data.
        Phone.start().pauseApp();
    }
    
    static int colour(Image image)
    {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        // getRGB gives ARGB values, so the mask drops alpha before comparing with RED and BLUE.
        return pixel[0] & 0xffffff;
    }
    
    @Test
    public void buildPluginImageBuildsAFrameKeepsAFilledSlotAndRefusesCutData()
    {
        Image first = GameCanvas.images[0];
        assertEquals(RED, colour(first));
        // A second, empty slot gives buildPluginImage somewhere new to build into.
        GameCanvas.images = new Image[] { first, null };
        
        // With slot 1 and last argument 1, the call fills slot 1 with a 16 by 16 blue image and
        // returns 1.
        assertEquals(1, cMIDlet.buildPluginImage("/IMG.pak", 1, 0, 1));
        assertEquals(16, GameCanvas.images[1].getWidth());
        assertEquals(16, GameCanvas.images[1].getHeight());
        assertEquals(BLUE, colour(GameCanvas.images[1]));
        
        assertEquals(1, cMIDlet.buildPluginImage("/IMG.pak", 0, 0, 1));
        // A slot that already holds an image keeps it as it is, though the call still returns 1.
        assertSame(first, GameCanvas.images[0]);
        
        byte[] pack = GameCanvas.imagePack;
        GameCanvas.imagePack = Arrays.copyOf(pack, pack.length - 20);
        GameCanvas.images[1] = null;
        // With 20 bytes cut from the end of the pack, the build fails with -1.
        assertEquals(-1, cMIDlet.buildPluginImage("/IMG.pak", 1, 0, 0));
        GameCanvas.imagePack = pack;
    }
    
    @Test
    public void createImageFromSpriteReusesItsBufferForEachFrame()
    {
        byte[] sprite = cMIDlet.buildSprite("/IMG.pak", 0, null);
        GameCanvas.images = new Image[1];
        assertEquals(1, cMIDlet.createImageFromSprite(sprite, 0, 1));
        assertEquals(BLUE, colour(GameCanvas.images[0]));
        // One sprite byte array serves both frames; the second call replaces slot 0, and its red
        // shows no pixels from the blue frame remain.
        assertEquals(1, cMIDlet.createImageFromSprite(sprite, 0, 0));
        assertEquals(RED, colour(GameCanvas.images[0]));
    }
    
    @Test
    public void loadSpriteFileReadsEverySectionAndRefusesCutData()
    {
        SpriteData sprite = new SpriteData();
        assertTrue(sprite.loadSpriteFile("/SPR.pak", 0));
        assertEquals(0, sprite.loadedSpriteId);
        assertEquals(1, sprite.moduleCount);
        assertEquals(0x80, sprite.moduleData[0] & 0xff);
        assertEquals(1, sprite.refModuleCount);
        assertEquals(1, sprite.frameCount);
        assertArrayEquals(new short[] { 0, 1 }, sprite.frameData);
        // 20 bytes over 4 records gives 5 bytes for each frame reference.
        assertEquals(4, sprite.refFrameCount);
        assertEquals(20, sprite.refFrameData.length);
        assertEquals(1, sprite.animCount);
        assertArrayEquals(new short[] { 0, 4 }, sprite.animData);
        
        byte[] pack = GameCanvas.spritePack;
        GameCanvas.spritePack = Arrays.copyOf(pack, pack.length - 1);
        // Even one missing byte makes loading fail.
        assertFalse(new SpriteData().loadSpriteFile("/SPR.pak", 0));
        GameCanvas.spritePack = pack;
    }
}
