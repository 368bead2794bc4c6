import org.microemu.app.Headless;

/**
 * Starts the game as the phone does, once for each test JVM: MicroEmulator's Headless host sets
 * up its device and calls cMIDlet.startApp. The system class loader keeps cMIDlet the tests' own.
 */
final class Phone
{
    interface Condition
    {
        boolean holds();
    }
    
    static cMIDlet start()
    {
        if (cMIDlet.instance == null)
        {
            Headless.main(new String[] { "--usesystemclassloader", "cMIDlet" });
        }
        return cMIDlet.instance;
    }
    
    /** Waits up to five seconds for the condition, and tells whether it came. */
    static boolean within(Condition condition) throws InterruptedException
    {
        for (int i = 0; i < 100 && !condition.holds(); ++i)
        {
            Thread.sleep(50);
        }
        return condition.holds();
    }
    
    /** Whether the animation steps on within a second: the canvas's loop is drawing. */
    static boolean drawing(final GameCanvas canvas) throws InterruptedException
    {
        final int frames = canvas.animPlayer.advanceCount;
        Thread.sleep(1000);
        return canvas.animPlayer.advanceCount > frames;
    }
}
