import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class GameCanvas extends Canvas implements Runnable
{
    /** Set when the whole screen must be drawn again, cleared once it is */
    static boolean needsRedraw;
    
    /** The Graphics of the frame being painted; AnimPlayer draws through it */
    static Graphics graphics;
    
    static Image[] images = new Image[1];
    
    /**
     * Maps AnimPlayer's flip index (bit 0 mirrors in x, bit 1 mirrors in y, bit 2 turns a
     * quarter) to the transform drawRegion takes.
     */
    static int[] flipTable =
    {
        Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180,
        Sprite.TRANS_ROT90, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_ROT270
    };
    
    /** /IMG.pak, and where each of its entries starts in it */
    static byte[] imagePack;
    
    static int[] imageStarts;
    
    /** The image data set in use */
    static int imageLevel = 0;
    
    /** /SPR.pak, and where each of its entries starts in it */
    static byte[] spritePack;
    
    static int[] spriteStarts;
    
    /** The sprite data set in use */
    static int spriteLevel = 0;
    
    private final static int FRAME_TIME = 50;
    
    private final static int MUSIC = 5;
    
    private final static int VOLUME = 100;
    
    /** Half the side of the square around the centre that the sprite's frames stay in */
    private final static int SPRITE_BOX = 32;
    
    private volatile boolean paused = false;
    
    private volatile boolean stopped = false;
    
    AnimPlayer animPlayer;
    
    void setupScreen()
    {
        setFullScreenMode(true);
        cMIDlet.loadMathTable();
        
        imagePack = readPack("/IMG.pak");
        imageStarts = packEntryStarts();
        spritePack = readPack("/SPR.pak");
        spriteStarts = packEntryStarts();
        
        cMIDlet.buildPluginImage("/IMG.pak", 0, 0, 0);
        SpriteData spriteData = new SpriteData();
        spriteData.loadSpriteFile("/SPR.pak", 0);
        animPlayer = new AnimPlayer();
        animPlayer.setData(spriteData);
        animPlayer.setImageIndex(0);
        animPlayer.setAnimIndex(0);
        
        cMIDlet.loadAllSound();
        cMIDlet.musicMasterVolume(VOLUME);
    }
    
    /** Reads a whole pack; its header stays in the bytes. */
    static byte[] readPack(String name)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try
        {
            cMIDlet.openRes(name);
            // openRes leaves the stream at the start of the pack.
            for (int b = cMIDlet.readUByte(); b != -1; b = cMIDlet.readUByte())
            {
                bytes.write(b);
            }
        }
        catch (Exception e)
        {
            System.out.println("load pack " + name + " failed! error = " + e);
        }
        return bytes.toByteArray();
    }
    
    /** Where each entry of the pack openRes read last starts in the whole pack */
    static int[] packEntryStarts()
    {
        int[] starts = new int[cMIDlet.resPrimaryTableLength];
        for (int i = 0; i < starts.length; ++i)
        {
            starts[i] = cMIDlet.resDataSize + cMIDlet.resOffsets[i];
        }
        return starts;
    }
    
    public void run()
    {
        cMIDlet.playSound(MUSIC, -1, VOLUME, 0);
        while (!stopped)
        {
            if (!paused)
            {
                if (needsRedraw)
                {
                    repaint();
                    needsRedraw = false;
                }
                else
                {
                    repaint(getWidth() / 2 - SPRITE_BOX, getHeight() / 2 - SPRITE_BOX, SPRITE_BOX * 2, SPRITE_BOX * 2);
                }
                serviceRepaints();
            }
            try
            {
                Thread.sleep(FRAME_TIME);
            }
            catch (InterruptedException e)
            {
            }
        }
    }
    
    protected void paint(Graphics g)
    {
        graphics = g;
        // Only what is being repainted is cleared: the whole screen, or the sprite's square.
        g.setColor(0x000000);
        g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        animPlayer.drawFrame(getWidth() / 2, getHeight() / 2);
    }
    
    void pause()
    {
        paused = true;
        cMIDlet.pauseMusic();
    }
    
    void resume()
    {
        paused = false;
        cMIDlet.resumeMusic();
    }
    
    void onStop()
    {
        stopped = true;
        cMIDlet.reset();
        cMIDlet.deleteAllSound();
    }
}
