/*
 * Checks cMIDlet's sound rules on six fake players placed in its player slots, where slot 5 holds
 * the music, after the game has started once so loading and the music's first start are real. Each
 * fake records its starts, stops, rewinds, loop count and level. A few tests swap the real players
 * back in, or delete and reload them, to check loading, replacing the music and the game's own
 * pause and resume.
 */
import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class SoundTest
{
    /**
     * A player, made as a proxy, that keeps its state, level and calls. MicroEmulator's WAV player
     * has neither a state nor a VolumeControl, so the rules are checked on these.
     */
    static final class FakePlayer implements InvocationHandler
    {
        int state = Player.REALIZED;
        
        int level = 50;
        
        int starts;
        
        int stops;
        
        /**
         * Starts at -1 so that a rewind to 0 shows.
         */
        long mediaTime = -1;
        
        int loopCount;
        
        /**
         * One proxy implements both Player and VolumeControl, and getControl returns that proxy,
         * so volume calls land on this same handler.
         */
        final Player player = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] { Player.class, VolumeControl.class }, this);
        
        public Object invoke(Object proxy, Method method, Object[] args)
        {
            String name = method.getName();
            if (name.equals("start"))
            {
                state = Player.STARTED;
                ++starts;
            }
            else if (name.equals("stop"))
            {
                // Stopping leaves the player prefetched, as stopping a started player does.
                state = Player.PREFETCHED;
                ++stops;
            }
            else if (name.equals("close"))
            {
                state = Player.CLOSED;
            }
            else if (name.equals("setMediaTime"))
            {
                mediaTime = (Long) args[0];
            }
            else if (name.equals("setLoopCount"))
            {
                loopCount = (Integer) args[0];
            }
            else if (name.equals("setLevel"))
            {
                level = (Integer) args[0];
            }
            else if (name.equals("getState"))
            {
                return state;
            }
            else if (name.equals("getLevel"))
            {
                return level;
            }
            else if (name.equals("getControl"))
            {
                return proxy;
            }
            // Calls not handled above return the media time when they return a long, the level
            // when they return an int, and null otherwise.
            return method.getReturnType() == Long.TYPE ? (Object) mediaTime : method.getReturnType() == Integer.TYPE ? (Object) level : null;
        }
    }
    
    FakePlayer[] fakes = new FakePlayer[6];
    
    /** The players that the game loaded */
    static Player[] game;
    
    @BeforeClass
    public static void startTheGame() throws Exception
    {
        Phone.start();
        game = cMIDlet.players;
        // GameCanvas.run starts music 5 looping, so the real slot-5 player turning STARTED shows
        // the game is up before any slot is swapped.
        assertTrue(Phone.within(() -> game[5].getState() == Player.STARTED));
    }
    
    /** Puts fake players in the six slots, with sound on at volume 50 and music 5 current. */
    @Before
    public void setUp()
    {
        cMIDlet.players = new Player[fakes.length];
        for (int i = 0; i < fakes.length; ++i)
        {
            fakes[i] = new FakePlayer();
            cMIDlet.players[i] = fakes[i].player;
        }
        cMIDlet.soundEnabled = true;
        cMIDlet.volume = 50;
        cMIDlet.currentSound = 5;
        // Resetting currentSound and resumeIndex keeps one test's calls from steering the next.
        cMIDlet.resumeIndex = -1;
    }
    
    @Test
    public void loadAllSoundBuildsThePlayersAgainAfterDeleteAllSound()
    {
        cMIDlet.deleteAllSound();
        assertNull(cMIDlet.players);
        assertNull(cMIDlet.soundData);
        // With no players nothing plays, not even the current music.
        cMIDlet.playSound(cMIDlet.currentSound, -1, 100, 0);
        cMIDlet.loadAllSound();
        for (int i = 0; i <= 5; ++i)
        {
            assertNotNull(cMIDlet.players[i]);
        }
        // Loading realizes the music player but does not start it.
        assertEquals(Player.REALIZED, cMIDlet.players[5].getState());
        // The sound table holds entries 0 to 13, so index 14 lies past its end.
        assertEquals(14, cMIDlet.soundData.length);
        assertTrue(cMIDlet.soundData[13].length > 0);
    }
    
    @Test
    public void anEffectStopsThePlayingSoundAndStartsItsPlayer()
    {
        fakes[1].state = Player.STARTED;
        // Slot 1 is playing, so starting effect 0 first stops it; effect 0 is then rewound to 0
        // and set to play once.
        cMIDlet.playSound(0, 1, 80, 0);
        assertEquals(1, fakes[1].stops);
        assertEquals(1, fakes[0].starts);
        assertEquals(0, fakes[0].mediaTime);
        assertEquals(1, fakes[0].loopCount);
        // The requested 80 is scaled by the master volume 50 out of 100, giving 40.
        assertEquals(40, fakes[0].level);
        assertEquals(0, cMIDlet.currentSound);
    }
    
    @Test
    public void musicThatIsPlayingIsNotRestarted()
    {
        fakes[5].state = Player.STARTED;
        cMIDlet.playSound(5, -1, 100, 0);
        // With slot 5 already STARTED and currentSound 5, the call leaves the music running
        // untouched.
        assertEquals(0, fakes[5].starts);
        assertEquals(0, fakes[5].stops);
    }
    
    @Test
    public void anotherMusicEntryReplacesSlotFive()
    {
        cMIDlet.deleteAllSound();
        cMIDlet.loadAllSound();
        Player first = cMIDlet.players[5];
        // Music entry 6 takes over slot 5: the old player is closed and a new one started in its
        // place.
        cMIDlet.playSound(6, -1, 100, 0);
        assertNotSame(first, cMIDlet.players[5]);
        assertEquals(Player.CLOSED, first.getState());
        assertEquals(Player.STARTED, cMIDlet.players[5].getState());
        assertEquals(6, cMIDlet.currentSound);
        // reset stops the new music so it does not keep playing into later tests.
        cMIDlet.reset();
    }
    
    @Test
    public void nothingPlaysAtVolumeZeroOrOutsideTheTable()
    {
        cMIDlet.playSound(14, 1, 100, 0);
        cMIDlet.playSound(-1, 1, 100, 0);
        // Volume 0 turns sound off, after which even a valid entry starts nothing.
        cMIDlet.musicMasterVolume(0);
        assertFalse(cMIDlet.soundEnabled);
        cMIDlet.playSound(0, 1, 100, 0);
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
            // At master volume 100 each of the six players gets level 98, whatever slot it is in.
            assertEquals(98, fake.level);
        }
    }
    
    @Test
    public void stopSoundAndResetStopAndRewind()
    {
        fakes[2].state = Player.STARTED;
        fakes[5].state = Player.STARTED;
        cMIDlet.stopSound(2);
        assertEquals(1, fakes[2].stops);
        assertEquals(0, fakes[2].mediaTime);
        // stopSound touches only its own slot; the music is stopped and rewound by reset.
        assertEquals(Player.STARTED, fakes[5].state);
        cMIDlet.reset();
        assertEquals(1, fakes[5].stops);
        assertEquals(0, fakes[5].mediaTime);
    }
    
    @Test
    public void resumeMusicStartsThePausedPlayerOnce()
    {
        fakes[5].state = Player.STARTED;
        cMIDlet.pauseMusic();
        assertEquals(1, fakes[5].stops);
        cMIDlet.resumeMusic();
        // A second resume must not start the player again.
        cMIDlet.resumeMusic();
        assertEquals(1, fakes[5].starts);
    }
    
    @Test
    public void pausingAndResumingTheGamePausesAndResumesItsMusic()
    {
        // The real players go back in so pauseApp and startApp act on the music the game started.
        cMIDlet.players = game;
        Player music = game[5];
        cMIDlet.instance.pauseApp();
        assertEquals(Player.PREFETCHED, music.getState());
        cMIDlet.instance.startApp();
        assertEquals(Player.STARTED, music.getState());
    }
}
