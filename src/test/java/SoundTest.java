import static org.junit.Assert.*;

import javax.microedition.media.Control;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class SoundTest
{
    /**
     * A player that keeps its state, level and calls. MicroEmulator's WAV player has neither a
     * state nor a VolumeControl, so the rules are checked on these.
     */
    static final class FakePlayer implements Player, VolumeControl
    {
        int state = REALIZED;
        
        int level = 50;
        
        int starts;
        
        int stops;
        
        long mediaTime = -1;
        
        int loopCount;
        
        public void realize()
        {
            state = REALIZED;
        }
        
        public void prefetch()
        {
            state = PREFETCHED;
        }
        
        public void start()
        {
            state = STARTED;
            ++starts;
        }
        
        public void stop()
        {
            state = PREFETCHED;
            ++stops;
        }
        
        public void deallocate()
        {
        }
        
        public void close()
        {
            state = CLOSED;
        }
        
        public long setMediaTime(long time)
        {
            return mediaTime = time;
        }
        
        public long getMediaTime()
        {
            return mediaTime;
        }
        
        public int getState()
        {
            return state;
        }
        
        public long getDuration()
        {
            return TIME_UNKNOWN;
        }
        
        public String getContentType()
        {
            return "audio/x-wav";
        }
        
        public void setLoopCount(int count)
        {
            loopCount = count;
        }
        
        public void addPlayerListener(PlayerListener listener)
        {
        }
        
        public void removePlayerListener(PlayerListener listener)
        {
        }
        
        public Control[] getControls()
        {
            return new Control[] { this };
        }
        
        public Control getControl(String type)
        {
            return "VolumeControl".equals(type) ? this : null;
        }
        
        public void setMute(boolean mute)
        {
        }
        
        public boolean isMuted()
        {
            return false;
        }
        
        public int setLevel(int level)
        {
            return this.level = level;
        }
        
        public int getLevel()
        {
            return level;
        }
    }
    
    FakePlayer[] fakes = new FakePlayer[6];
    
    @BeforeClass
    public static void startTheGame()
    {
        Phone.start();
    }
    
    /** Puts fake players in the six slots, with sound on at volume 50 and music 5 current. */
    @Before
    public void setUp()
    {
        for (int i = 0; i < fakes.length; ++i)
        {
            fakes[i] = new FakePlayer();
        }
        cMIDlet.players = fakes.clone();
        cMIDlet.soundEnabled = true;
        cMIDlet.volume = 50;
        cMIDlet.currentSound = 5;
        cMIDlet.resumeIndex = -1;
    }
    
    @Test
    public void loadAllSoundBuildsThePlayersAgainAfterDeleteAllSound()
    {
        cMIDlet.deleteAllSound();
        assertNull(cMIDlet.players);
        assertNull(cMIDlet.soundData);
        cMIDlet.loadAllSound();
        for (int i = 0; i <= 5; ++i)
        {
            assertNotNull(cMIDlet.players[i]);
        }
        assertEquals(Player.REALIZED, cMIDlet.players[5].getState());
        assertEquals(14, cMIDlet.soundData.length);
        assertTrue(cMIDlet.soundData[13].length > 0);
    }
    
    @Test
    public void anEffectStopsThePlayingSoundAndStartsItsPlayer()
    {
        fakes[1].start();
        cMIDlet.PLAY(0, 1, 80, 0);
        assertEquals(1, fakes[1].stops);
        assertEquals(1, fakes[0].starts);
        assertEquals(0, fakes[0].mediaTime);
        assertEquals(1, fakes[0].loopCount);
        assertEquals(40, fakes[0].level);
        assertEquals(0, cMIDlet.currentSound);
    }
    
    @Test
    public void musicThatIsPlayingIsNotRestarted()
    {
        fakes[5].start();
        cMIDlet.PLAY(5, -1, 100, 0);
        assertEquals(1, fakes[5].starts);
        assertEquals(0, fakes[5].stops);
    }
    
    @Test
    public void anotherMusicEntryReplacesSlotFive()
    {
        cMIDlet.deleteAllSound();
        cMIDlet.loadAllSound();
        Player first = cMIDlet.players[5];
        cMIDlet.PLAY(6, -1, 100, 0);
        assertNotSame(first, cMIDlet.players[5]);
        assertEquals(Player.CLOSED, first.getState());
        assertEquals(Player.STARTED, cMIDlet.players[5].getState());
        assertEquals(6, cMIDlet.currentSound);
        cMIDlet.reset();
    }
    
    @Test
    public void nothingPlaysAtVolumeZeroOrOutsideTheTable()
    {
        cMIDlet.PLAY(14, 1, 100, 0);
        cMIDlet.PLAY(-1, 1, 100, 0);
        cMIDlet.musicMasterVolume(0);
        assertFalse(cMIDlet.soundEnabled);
        cMIDlet.PLAY(0, 1, 100, 0);
        for (FakePlayer fake : fakes)
        {
            assertEquals(0, fake.starts);
        }
    }
    
    @Test
    public void musicMasterVolumeRescalesEachPlayer()
    {
        cMIDlet.musicMasterVolume(100);
        assertTrue(cMIDlet.soundEnabled);
        assertEquals(100, cMIDlet.volume);
        for (FakePlayer fake : fakes)
        {
            assertEquals(98, fake.level);
        }
    }
    
    @Test
    public void stopSoundAndResetStopAndRewind()
    {
        fakes[2].start();
        fakes[5].start();
        cMIDlet.stopSound(2);
        assertEquals(1, fakes[2].stops);
        assertEquals(0, fakes[2].mediaTime);
        assertEquals(Player.STARTED, fakes[5].getState());
        cMIDlet.reset();
        assertEquals(1, fakes[5].stops);
        assertEquals(0, fakes[5].mediaTime);
    }
    
    @Test
    public void resumeMusicStartsThePausedPlayerOnce()
    {
        fakes[5].start();
        cMIDlet.pauseMusic();
        assertEquals(1, fakes[5].stops);
        cMIDlet.resumeMusic();
        cMIDlet.resumeMusic();
        assertEquals(2, fakes[5].starts);
    }
    
    @Test
    public void pausingAndResumingTheGamePausesAndResumesItsMusic() throws Exception
    {
        cMIDlet.deleteAllSound();
        cMIDlet.loadAllSound();
        cMIDlet.PLAY(5, -1, 100, 0);
        Player music = cMIDlet.players[5];
        assertEquals(Player.STARTED, music.getState());
        cMIDlet.instance.pauseApp();
        assertEquals(Player.PREFETCHED, music.getState());
        cMIDlet.instance.startApp();
        assertEquals(Player.STARTED, music.getState());
    }
}
