/*
 * Runs the MIDlet lifecycle and holds static helpers for the rest of the game. startApp creates
 * GameCanvas and its thread on the first call and resumes the canvas on later calls, while
 * pauseApp and destroyApp pass on to pause and onStop. A resource-pack reader made of openRes,
 * seekRes, skipBytes and readUByte shares one forward-only stream, its byte position and an offset
 * table. Other helpers fill fixed-point trig and square-root tables, build Images from
 * GameCanvas.imagePack, and manage six MMAPI players: slots 0 to 4 hold effects, and slot 5 holds
 * whichever music track is loaded.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class cMIDlet extends MIDlet
{
    
    static long magicNumber = 305419896L;
    
    static final String RESOURCES_PAK = "/SFX.pak";
    
    static cMIDlet instance;
    
    /** Canvas object which handles the drawing */
    static GameCanvas gameCanvas = null;
    
    static Display display = null;
    
    /**
     * Filled by loadMathTable from /MATH.pak: sin, cos and tan hold 257 entries each, and sqrt is
     * read by sqrtLookup.
     */
    static int[] sinTable;
    
    static int[] cosTable;
    
    static int[] tanTable;
    
    static int[] sqrtTable;
    
    static Random random = null;
    
    static String resDataName;
    
    /**
     * Stream of the open pack, read forward only; resFastDataPos counts the bytes consumed so
     * seekRes can skip forward or reopen.
     */
    static InputStream resInputStream;
    
    static int resFastDataPos;
    
    /**
     * Entry offsets: openRes stores them relative to the end of the header (resDataSize), while
     * loadAllSound stores them with the header size added. resLengths[i] is offsets[i+1] minus
     * offsets[i], so the last entry gets no length.
     */
    static int[] resOffsets;
    
    static int resDataSize;
    
    static int resPrimaryTableLength;
    
    static int[] resLengths;
    
    /**
     * Master volume in percent, used by playSound and musicMasterVolume.
     */
    static int volume = 0x0;
    
    /**
     * Enables/disables playing of sound
     */
    static boolean soundEnabled;
    
    /**
     * Player slot stopped by pauseMusic, or -1 when there is nothing to resume.
     */
    static int resumeIndex = -1;
    
    static ByteArrayInputStream soundStream;
    
    /**
     * Player slot of the last playSound call: the sound itself for 0 to 4, otherwise 5.
     */
    static int soundIndex;
    
    private final static int MAX_SOUNDS = 6;
    /** Array of sounds */
    static Player[] players = null;
    
    /**
     * Sound last started or loaded into slot 5; playSound compares it with the request to decide
     * whether music must be reloaded.
     */
    static int currentSound;
    
    /** Array of data for each sound */
    static byte[][] soundData;
    
    public cMIDlet()
    {
        instance = this;
    }
    
    public void startApp()
    {
        GameCanvas.needsRedraw = true;
        
        // display and gameCanvas stay set after the first call, so a later startApp only shows the
        // canvas again and resumes it rather than rebuilding it.
        if (display == null)
        {
            //open the display
            display = Display.getDisplay(this);
        }
        if (gameCanvas == null)
        {
            //Construct the gameCanvas
            gameCanvas = new GameCanvas();
            
            gameCanvas.setupScreen();
            
            //Set the current display to the Game Canvas
            display.setCurrent(gameCanvas);
            
            //Create the thread for the Canvas and start it
            Thread thread = new Thread(gameCanvas);
            // Runs GameCanvas's run method on a new thread.
            thread.start();
        }
        else
        {
            display.setCurrent(gameCanvas);
            gameCanvas.resume();
        }
    }
    
    /////////////////////////////////////////////////////////
    // Pause the game
    /////////////////////////////////////////////////////////
    public void pauseApp()
    {
        GameCanvas.needsRedraw = true;
        //pause the gameCanvas
        gameCanvas.pause();
    }
    
    public void destroyApp(boolean cond)
    {
        
        if (gameCanvas != null)
        {
            gameCanvas.onStop();
        }
        
        //tell the MIDlet to destroy it self
        this.notifyDestroyed();
    }
    
    /////////////////////////////////////////////////////////
    //Utilities Functions
    /////////////////////////////////////////////////////////
    static short[] getShortArray(String name, int input)
    {
        // Entry layout: one skipped byte, a 32-bit little-endian count, then that many 16-bit
        // little-endian values; any exception gives null.
        short[] array = null;
        try
        {
            openRes(name);
            seekRes(input);
            
            readUByte();

            // Bytes 03 00 00 00 give a count of 3.
            int arraySize = (readUByte() & 0xff) | (readUByte() & 0xff) << 8 | (readUByte() & 0xff) << 16 | (readUByte() & 0xff) << 24;
            array = new short[arraySize];
            
            for (int i = 0; i < arraySize; ++i)
            {
                array[i] = (short)((readUByte() & 0xff) |((readUByte() & 0xff) << 8));
            }
            return array;
        }
        catch (Exception e)
        {
            return null;
        }
    }
    
    static boolean loadMathTable()
    {
        try
        {
            // Entries 0 to 3 of /MATH.pak hold the sin, cos, tan and square-root tables, each made
            // of 32-bit little-endian values.
            openRes("/MATH.pak");

            seekRes(0); // sin table
            
            sinTable = new int[257];
            for (int i = 0; i < 257; ++i)
            {
                // Shifting left by 6 and then arithmetically right by 8 divides by 4 and takes the
                // sign from bit 25: 1024 becomes 256.
                sinTable[i] = ((((readUByte() & 0xff) | (readUByte() & 0xff) << 8 | (readUByte() & 0xff) << 16 | (readUByte() & 0xff) << 24) << 6 ) >> 8);
            }
            
            reserved();
            
            seekRes(1); //cos table
            cosTable = new int[257];
            for (int i = 0; i < 257; ++i)
            {
                cosTable[i] = ((((readUByte() & 0xff) | (readUByte() & 0xff) << 8 | (readUByte() & 0xff) << 16 | (readUByte() & 0xff) << 24) << 6 ) >> 8);
            }
            
            reserved();
            
            seekRes(2); //tan table
            tanTable = new int[257];
            for (int i = 0; i < 257; ++i)
            {
                tanTable[i] = ((((readUByte() & 0xff) | (readUByte() & 0xff) << 8 | (readUByte() & 0xff) << 16 | (readUByte() & 0xff) << 24) << 6 ) >> 8);
            }
            
            reserved();
            
            seekRes(3); // square root table
            sqrtTable = new int[257];
            // Only 256 roots are read, so entry 256 stays 0.
            for (int i = 0; i < 256; ++i)
            {
                sqrtTable[i] = ((readUByte() & 0xff) | (readUByte() & 0xff) << 8 | (readUByte() & 0xff) << 16 | (readUByte() & 0xff) << 24);
            }
            
            reserved();
            
            // random is seeded only here, so randomRange and nextRandom depend on this call having
            // reached this point.
            cMIDlet.random = new Random(System.currentTimeMillis());
        }
        catch (Exception e)
        {
            // A failure returns false and leaves the later tables unfilled.
            return false;
        }
        return true;
    }
    
    static int distanceSq(int x, int y)
    {
        return x * x + y * y;
    }
    
    static int randomRange(int lower, int upper)
    {
        // When upper is above lower, the result runs from lower to upper minus one: lower 2 and
        // upper 5 give 2 + (n mod 3), so 2 to 4. Equal bounds return upper.
        if (upper != lower)
        {
            int random2 = random.nextInt();
            if (random2 < 0)
            {
                random2 = -random2;
            }
            return lower + (random2 % (upper - lower));
        }
        return upper;
    }
    
    static int nextRandom()
    {
        return random.nextInt();
    }
    
    static int cosLookup(int angle)
    {
        // Angles use 256 steps per turn and wrap through the mask: 256 reads entry 0, and -1 reads
        // entry 255.
        return cosTable[angle & 0xff];
    }
    
    static int sinLookup(int angle)
    {
        return sinTable[angle & 0xff];
    }
    
    /**
     * An arctangent of t/256, in 256 steps per turn.
     * A piecewise curve in t = 256*|dy|/|dx|. Up to 256 it adds to base, and above that it counts
     * down from range. With base 0 and range 64, t = 256 gives 33 on one side and 31 on the other,
     * so the halves meet near 32.
     */
    static int arcTan(int base, int range, int t)
    {
        if (t <= 256)
        {
            return base + t * 256 / (1536 + (((432 * t) * t) / (65536)));
        }
        return range - t * 256 / (432 + t * t * 6 / 256);
    }
    
    static int angleOf(int dx, int dy) /* return angle */
    {
        // Returns 0..255, with 64 pointing along +y, and feeds arcTan the ratio 256*|dy|/|dx| for
        // each quadrant. For dx 2 and dy -1, t is 128, arcTan gives 32768/1644 = 19, and the angle
        // is 256 - 19 = 237.
        if (dx > 0) // x>0
        {
            if (dy > 0) //y>0
            {
                return (arcTan(0, 64, (dy * 256) / dx));
            }
            if (dy == 0) //y=0
            {
                return 0;
            }
					/* dy<0 */
            return (256 - arcTan(0, 64, (-(dy * 256)) / dx));
        }
        if (dx == 0) // x = 0
        {
            if (dy > 0)
            {
                return 64;
            }
            if (dy == 0)
            {
                // The zero vector gives angle 0.
                return 0;
            }
					/* dy < 0*/
            return 192;
        }
				/* dx < 0*/
        if (dy > 0) //y > 0
        {
            // dx is negative here, so -(dy*256)/dx is positive and the angle is mirrored about
            // 128: dx -1 and dy 1 give 128 - 33 = 95.
            return (128 - arcTan(0, 64, (-(dy * 256)) / dx));
        }
        if (dy == 0) //y = 0
        {
            return 128;
        }
					/* dy < 0*/
        return arcTan(128, 192, ((dy * 256) / dx));
    }
    
    /**
     * The square root of index, from a table of 16 times the roots of 0..255. It shifts index
     * right by an even amount 2k so it lands in 64..255 of the table, then shifts the entry by
     * k-4. For example, 0x10000 reads entry 64 shifted left by 1. Indices below 0x100 read their
     * own entry shifted right by 4, and negative indices give 0.
     */
    static int sqrtLookup(int index)
    {

        if (index >= 0x10000)
        {
            if (index >= 0x1000000)
            {
                if (index >= 0x10000000)
                {
                    if (index >= 0x40000000)
                    {
                        return sqrtTable[index >> 24] << 8;
                    }
                    return sqrtTable[index >> 22] << 7;
                }
                if (index >= 0x4000000)
                {
                    return sqrtTable[index >> 20] << 6;
                }
                return sqrtTable[index >> 18] << 5;
            }
            if (index >= 0x100000)
            {
                if (index >= 0x400000)
                {
                    return sqrtTable[index >> 16] << 4;
                }
                return sqrtTable[index >> 14] << 3;
            }
            if (index >= 0x40000)
            {
                return sqrtTable[index >> 12] << 2;
            }
            return sqrtTable[index >> 10] << 1;
        }
        if (index >= 0x100)
        {
            if (index >= 0x1000)
            {
                if (index >= 0x4000)
                {
                    return sqrtTable[index >> 8];
                }
                return sqrtTable[index >> 6] >> 1;
            }
            if (index >= 0x400)
            {
                return sqrtTable[index >> 4] >> 2;
            }
            return sqrtTable[index >> 2] >> 3;
        }
        if (index < 0)
        {
            return 0;
        }
        return sqrtTable[index] >> 4;
    }
    
    static int blendX;
    
    static int blendY;
    
    static void bezierBlend(int x0, int y0, int x1, int y1, int x2, int y2, int t)
    {
        // Quadratic Bezier with t from 0 to 64. The weights (64-t)^2, 2t(64-t) and t^2 sum to
        // 4096, hence the division by 0x1000. At t 32 with x0 0, x1 64 and x2 128, the weights are
        // 1024, 2048 and 1024, and blendX is 64. Results are left in blendX and blendY.
        int temp0 = t * t;
        t = 64 - t;
        int temp1 = t * t;
        int temp2 = t * 2 * (64 - t);
        blendX = (x0 * temp1 + x1 * temp2 + x2 * temp0) / 0x1000;
        blendY = (y0 * temp1 + y1 * temp2 + y2 * temp0) / 0x1000;
    }
    
    /////////////////////////////////////////////////////////////////
    //sprite API
    /////////////////////////////////////////////////////////////////
    // Builds a buffer of header, all frames, image data, one frame slot and mask
    static byte[] buildSprite(String filename, int sec_id, byte[] carray)
    {
        try
        {
            int level = GameCanvas.imageLevel;
            int p = GameCanvas.imageStarts[sec_id];
            
            p += 2;
            //goto the data set
            p += (level<<2);
            
            // The source in imagePack starts at imageStarts[sec_id] + 2 + imageLevel*4. It is a
            // header of four 16-bit little-endian values (data length, mask length, frame size,
            // frame count), then image data, mask and frames.
            int dataLen = GameCanvas.imagePack[p++] & 0xff | (GameCanvas.imagePack[p++] & 0xff) << 8;
            int maskLen = GameCanvas.imagePack[p++] & 0xff | (GameCanvas.imagePack[p++] & 0xff) << 8;
            int frameSize = GameCanvas.imagePack[p++] & 0xff | (GameCanvas.imagePack[p++] & 0xff) << 8;
            int frameCount = GameCanvas.imagePack[p++] & 0xff | (GameCanvas.imagePack[p++] & 0xff) << 8;
            
            byte[] ideData = null;
            int idePos;
            
            {
                
                // Example: frameCount 3, frameSize 10, dataLen 100 and maskLen 20 give 166 bytes,
                // with frames at 6, image data at 36, an empty slot at 136 and the mask at 146.
                ideData = new byte[dataLen + 6  + maskLen + frameSize + frameCount*frameSize];
                // The header keeps frameCount, dataLen and frameSize but not maskLen;
                // createImageFromSprite reads these three back.
                ideData[0] = (byte)(frameCount & 0xff);
                ideData[1] = (byte)((frameCount >> 8) & 0xff);
                ideData[2] = (byte) (dataLen & 0xff);
                ideData[3] = (byte) ((dataLen >> 8) & 0xff);
                ideData[4] = (byte) (frameSize & 0xff);
                ideData[5] = (byte) ((frameSize >> 8) & 0xff);
                idePos = 6;
                
                // The source order is data, mask, frames, so each copy targets its place in the
                // new layout rather than following p.
                System.arraycopy(GameCanvas.imagePack, p, ideData, 6 + frameSize*frameCount, dataLen);
                p += dataLen;
                
                System.arraycopy(GameCanvas.imagePack, p, ideData, 6 + frameSize*frameCount + dataLen + frameSize, maskLen);
                p += maskLen;
                idePos = 6;
                
                System.arraycopy(GameCanvas.imagePack, p, ideData, idePos, frameCount*frameSize);

                return ideData;
            }
            
        }
        catch (Exception ex)
        {
        }
        // Any exception, such as a read past imagePack, gives null.
        return null;
    }
    
    static int createImageFromSprite(byte[] data, int img, int frame_id)
    {
        int frameIdx = frame_id;
        try
        {
            int numframe = data[0] & 0xff | (data[1] & 0xff) << 8 ;
            int dataLen = data[2] & 0xff | (data[3] & 0xff) << 8 ;
            int frameSize = data[4] & 0xff | (data[5] & 0xff) << 8 ;
            // Image data starts at firstFrameLen. The chosen frame is copied into the slot right
            // after the data, and the Image is decoded from data, frame and mask together, so each
            // call overwrites the same slot.
            int firstFrameLen = 6 + numframe*frameSize;
            // copy the chosen frame into the slot between image data and mask
            System.arraycopy(data, 6 + frameIdx*frameSize, data, firstFrameLen + dataLen, frameSize);
            
            GameCanvas.images[img] = Image.createImage(data, firstFrameLen, data.length - firstFrameLen);
            
            // Returns 1 on success and -1 on any exception, such as a copy out of bounds or bytes
            // that Image.createImage rejects.
            return 1;
        }
        catch (Exception ex)
        {
            return -1;
        }
        
    }
    
    static boolean openRes(String name)
    {
        // The names are compared by reference: only the same String object as the last opened name
        // skips reopening, and an equal but separate string reopens the pack.
        if (name == resDataName)
        {
            return true;
        }
        resDataName = name;
        try
        {
            
            if (resInputStream != null)
            {
                resInputStream.close();
            }
            // getResourceAsStream on String's class resolves the path given in name.
            resInputStream = resDataName.getClass().getResourceAsStream(name);
            resFastDataPos = 0;
            // Header: a 16-bit little-endian entry count, then one 32-bit little-endian offset per
            // entry. resDataSize is the header length, so with 3 entries, entry 0 starts at byte
            // 14.
            resPrimaryTableLength = ((readUByte() & 0xff) | (readUByte() & 0xff) << 8);
            resDataSize = 2 + (resPrimaryTableLength << 2);
            
            if (resOffsets != null)
            {
                resOffsets = null;
            }
            resOffsets = new int[resPrimaryTableLength];
            if (resLengths != null)
            {
                resLengths = null;
            }
            resLengths = new int[resPrimaryTableLength];
            for (int i = 0; i < resPrimaryTableLength; ++i)
            {
                resOffsets[i] = (readUByte() & 0xff) | (readUByte() & 0xff) << 8 | (readUByte() & 0xff) << 16 | (readUByte() & 0xff) << 24;
                if (i != 0)
                {
                    resLengths[i-1] = resOffsets[i] - resOffsets[i-1];
                }
            }
            // The header has been consumed and the stream only reads forward, so it is reopened to
            // bring the position back to 0 for seekRes.
            resInputStream.close();
            resInputStream = resDataName.getClass().getResourceAsStream(name);
            
            resFastDataPos = 0;
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }
    
    static void seekRes(int pos)
    {
        // An index outside the table leaves the stream where it is.
        if (pos < 0 || pos >= resPrimaryTableLength)
        {
            return;
        }
        int _cpos = resDataSize + resOffsets[pos];
        //check
        if (resFastDataPos == _cpos)
        {
            return;
        }
        try
        {
            // Moving back needs a fresh stream read from 0, while moving forward skips the
            // difference. At byte 20 with target 50 it skips 30; at byte 60 with target 50 it
            // reopens and skips 50.
            if (resFastDataPos > _cpos)
            {
                resInputStream.close();
                resInputStream = resDataName.getClass().getResourceAsStream(resDataName);

                resFastDataPos = 0;
            }
            else
            {
                _cpos -= resFastDataPos;
            }
            skipBytes(_cpos);
        }
        catch (Exception e)
        {
        }
    }
    
    static void skipBytes(int position)
    {
        try
        {
            System.out.println("skipping data num " + position);
            // skip may stop short, so it is called again until the count is skipped or the
            // stream ends.
            long left = position;
            long skipped = 1;
            while (left > 0 && skipped > 0)
            {
                skipped = resInputStream.skip(left);
                left -= skipped;
            }
            // resFastDataPos grows only by the bytes actually skipped, so a stream that ends early
            // leaves it at the true position.
            resFastDataPos += position - left;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    // Called between table reads; does nothing.
    static void reserved()
    {
    }
    
    static int readUByte() throws Exception
    {
        // At end of stream read returns -1 and the position still counts up; callers that mask
        // with 0xff see 255.
        int r = resInputStream.read();
        ++resFastDataPos;
        return r;
    }
    
    static void loadAllSound()
    {
        int i = 0;
        String fileName = RESOURCES_PAK;
        // Runs only while players is null, so a repeat call does nothing until deleteAllSound has
        // run.
        if (players == null)
        {
            try
            {
                players = new Player[MAX_SOUNDS];
                soundData = new byte[14][];
                byte[] data = new byte[50495];
                // Replaces the name, table and stream state shared with openRes and seekRes.
                resDataName = RESOURCES_PAK;
                if (resInputStream != null)
                {
                    resInputStream.close();
                }
                resInputStream = resDataName.getClass().getResourceAsStream(fileName);
                for (int j = 0; j < 50495; j++)
                {
                    data[j] = (byte) resInputStream.read();
                }
                resInputStream.close();
                resPrimaryTableLength = data[i++] & 0xff | (data[i++] & 0xff) << 8;
                resDataSize = 2 + (resPrimaryTableLength << 2);
                
                resOffsets = new int[resPrimaryTableLength];
                resLengths = new int[resPrimaryTableLength];
                System.out.println("number of data " + resPrimaryTableLength);
                for (int j = 0; j < resPrimaryTableLength; j++)
                {
                    System.out.println("loading data " + j);
                    // Unlike openRes, the header size is added here, so the offsets index data
                    // directly.
                    resOffsets[j] = ((data[i++] & 0xff | (data[i++] & 0xff) << 8 | (data[i++] & 0xff) << 16 | (data[i++] & 0xff) << 24)
                    + resDataSize);
                    if (j != 0)
                    {
                        resLengths[j - 1] = resOffsets[j] - resOffsets[j - 1];
                    }
                }
                // resLengths[13] is set only when entry 14 is read, so the table needs at least 15
                // entries to fill the 14 buffers.
                for (int k = 0; k < 14; k++)
                {
                    soundData[k] = new byte[resLengths[k]];
                    System.arraycopy(data, resOffsets[k], soundData[k], 0, resLengths[k]);
                }
                // Sounds 0 to 4 each get their own player, decoded as WAV, while slot 5 starts
                // with sound 5 as MIDI.
                for (int l = 0; l <= 4; l++)
                {
                    soundStream = new ByteArrayInputStream(soundData[l], 0, soundData[l].length);
                    players[l] = Manager.createPlayer(soundStream, "audio/x-wav");
                    players[l].realize();
                }
                currentSound = 5;
                soundStream = new ByteArrayInputStream(soundData[currentSound], 0, soundData[currentSound].length);
                players[currentSound] = Manager.createPlayer(soundStream, "audio/midi");
                players[currentSound].realize();
                data = null;
            }
            catch (Exception e)
            {
                // On failure the arrays stay partly filled and players stays non-null, so
                // loadAllSound will not try again.
                System.out.println("init error" + i + e);
            }
        }
        System.out.println("snd_masterVolume is " + volume);
    }
    
    static void deleteAllSound()
    {
        if (players != null)
        {
            // Drops the buffers and closes and drops the players so loadAllSound can build them
            // again.
            for (int i = 0; i < 14; i++)
            {
                if (soundData[i] != null)
                {
                    System.out.println("delete snd_buffer " + i);
                    soundData[i] = null;
                }
                if (i <= 5)
                {
                    System.out.println("delete snd_sndarray " + i);
                    if (players[i] != null)
                    {
                        players[i].close();
                    }
                    players[i] = null;
                }
            }
        }
        soundData = null;
        players = null;
    }
    
    static void loadSound(int soundIndex, String contentType)
    {
        if (soundIndex < 0)
        {
            return;
        }
        try
        {
            // An effect replaces its own slot. Music first stops and closes the player in slot 5,
            // which every index from 5 up shares.
            if (soundIndex < 5)
            {
                soundStream = new ByteArrayInputStream(soundData[soundIndex]);
                players[soundIndex] = Manager.createPlayer(soundStream, contentType);
                players[soundIndex].realize();
            }
            else
            {
                soundStream = new ByteArrayInputStream(soundData[soundIndex]);
                players[5].stop();
                players[5].close();
                players[5] = Manager.createPlayer(soundStream, contentType);
                players[5].realize();
            }
            System.out.println("load sound ok " + soundIndex);
        }
        catch (Exception e)
        {
            System.out.println("load sound error " + soundIndex + e);
        }
    }
    
    static void playSound(int sound, int loopCount, int level, int option)
    {
        // Sounds 0 to 4 map to their own slot, and 5 to 13 map to slot 5.
        soundIndex = sound > 4 ? 5 : sound;
        // Music that is already playing is not restarted.
        if (sound > 4 && (currentSound == sound && players != null && players[soundIndex].getState() == Player.STARTED))
        {
            return;
        }
        if (!soundEnabled || sound < 0 || sound >= 14 || players == null)
        {
            return;
        }
        try
        {
            // Every started player is stopped first, so only one sound plays at a time.
            for (int i = 0; i <= 5; i++)
            {
                if (players[i] != null && players[i].getState() == Player.STARTED)
                {
                    players[i].stop();
                }
            }
            if (soundIndex > 4)
            {
                // A music index other than currentSound is loaded first. Because currentSound also
                // takes effect indices, music that follows an effect is always reloaded.
                if (currentSound != sound)
                {
                    loadSound(sound, "audio/midi");
                }
            }
            // A player must be realized before its VolumeControl is used. The level is then scaled
            // by the master volume in percent: 80 at volume 50 gives 40.
            if (players[soundIndex].getState() == Player.UNREALIZED)
            {
                players[soundIndex].realize();
            }
            ((VolumeControl) players[soundIndex].getControl("VolumeControl")).setLevel((level * volume) / 100);
            players[soundIndex].prefetch();
            // Rewinds so each call plays from the start; loopCount goes to setLoopCount, where -1
            // loops without end.
            players[soundIndex].setMediaTime(0L);
            players[soundIndex].setLoopCount(loopCount);
            players[soundIndex].start();
            currentSound = sound;
        }
        catch (Exception exception)
        {
        }
    }
    
    static void stopSound(int index)
    {
        try
        {
            if (players != null && players[index] != null && players[index].getState() == Player.STARTED)
            {
                players[index].stop();
                // The rewind means a later start plays from the beginning, unlike pauseMusic,
                // which keeps the position.
                players[index].setMediaTime(0L);
            }
        }
        catch (Exception exception)
        {
        }
    }
    
    static void reset()
    {
        if (players == null)
        {
            return;
        }
        for (int i = 0; i < players.length; i++)
        {
            stopSound(i);
        }
    }
    
    static void musicMasterVolume(int level)
    {
        if (level == 0)
        {
            // Level 0 turns sound off, and playSound then returns without playing.
            soundEnabled = false;
        }
        else
        {
            soundEnabled = true;
        }
        int i;
        // Without players this returns before volume is stored, so only soundEnabled changes.
        if (players == null)
        {
            return;
        }
        try
        {
            for (i = 0; i <= 5; i++)
            {
                if (players[i] != null)
                {
                    if (players[i].getState() == Player.UNREALIZED)
                    {
                        players[i].realize();
                    }
                    // Rescales each player's level by the new volume over the old: level 40 with
                    // volume going from 50 to 100 gives 40*100/51 = 78. The +1 keeps the division
                    // valid when the old volume is 0.
                    int j = (((VolumeControl) players[i].getControl("VolumeControl")).getLevel() * level) / (volume + 1);
                    ((VolumeControl) players[i].getControl("VolumeControl")).setLevel(j);
                }
            }
        }
        catch (Exception exception)
        {
        }
        volume = level;
    }
    
    static void pauseMusic()
    {
        // Only the first started player is stopped and remembered, without a rewind, so
        // resumeMusic continues from the same point.
        for (int i = 0; i <= 5; i++)
        {
            if (players[i] != null && players[i].getState() == Player.STARTED)
            {
                try
                {
                    players[i].stop();
                    resumeIndex = i;
                    break;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                break;
            }
        }
    }
    
    static void resumeMusic()
    {
        if (resumeIndex == -1)
        {
            return;
        }
        try
        {
            players[resumeIndex].start();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Cleared even when start fails, so each pause is resumed at most once.
        resumeIndex = -1;
    }
    
    // Builds an image from image data, the chosen frame and the mask
    static int buildPluginImage(String filename, int imgIdx, int sec_id, int frameIndex)
    {
        int idx = imgIdx;
        try
        {
            // A filled slot is kept: the method returns 1 without reloading, so a different
            // frameIndex has no effect until the slot is cleared.
            if (null != GameCanvas.images[idx])
            {
                return 1;
            }
            int level = GameCanvas.imageLevel;
            int p = GameCanvas.imageStarts[sec_id];
            
            p += 2;
            //goto the data set
            p += (level<<2);
            
            int dataLen = GameCanvas.imagePack[p++] & 0xff | (GameCanvas.imagePack[p++] & 0xff) << 8;
            int maskLen = GameCanvas.imagePack[p++] & 0xff | (GameCanvas.imagePack[p++] & 0xff) << 8;
            int frameSize = GameCanvas.imagePack[p++] & 0xff | (GameCanvas.imagePack[p++] & 0xff) << 8;
            int frameCount = GameCanvas.imagePack[p++] & 0xff | (GameCanvas.imagePack[p++] & 0xff) << 8;
            
            byte[] image = null;
            
            {
                // The layout is data, chosen frame, mask. Frames follow the mask in imagePack, so
                // frame 2 of size 10 is read 20 bytes past the end of the mask.
                image = new byte[dataLen + frameSize + maskLen];
                System.arraycopy(GameCanvas.imagePack, p, image, 0, dataLen);
                p += dataLen;
                System.arraycopy(GameCanvas.imagePack, p, image, dataLen + frameSize, maskLen);
                p += maskLen;
                if (frameIndex != 0)
                {
                    p += frameIndex * frameSize;
                }
                System.arraycopy(GameCanvas.imagePack, p, image, dataLen, frameSize);
                GameCanvas.images[idx] = Image.createImage(image , 0, dataLen + frameSize + maskLen);
                image =null;
                return 1;
                
            }
            
        }
        catch (Exception ex)
        {
            System.out.println("load img " + idx + " failed! " + "error = " + ex);
        }
        // Reached after any exception, with the image slot left unchanged.
        return -1;
    }
}
