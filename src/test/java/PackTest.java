/*
 * Reads /TEST.pak through the resource reader: a whole entry as signed shorts, failure on a
 * missing pack, and seeking between entries in either order.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PackTest
{
    @Test
    public void getShortArrayReadsAnEntry()
    {
        assertArrayEquals(new short[] { 1, -2, 300 }, cMIDlet.getShortArray("/TEST.pak", 0));
    }
    
    @Test
    public void aMissingPackGivesFalseAndNull()
    {
        assertFalse(cMIDlet.openRes("/MISSING.pak"));
        assertNull(cMIDlet.getShortArray("/GONE.pak", 0));
    }
    
    @Test
    public void seekResGoesBothWaysAndIgnoresIndicesOutsideTheTable() throws Exception
    {
        assertTrue(cMIDlet.openRes("/TEST.pak"));
        cMIDlet.seekRes(2);
        assertEquals(0x21, cMIDlet.readUByte());
        cMIDlet.seekRes(1);
        assertEquals(0x11, cMIDlet.readUByte());
        cMIDlet.seekRes(3);
        // Indices 3 and -1 lie outside the table, so neither moves the stream and the next read is
        // entry 1's second byte.
        cMIDlet.seekRes(-1);
        assertEquals(0x12, cMIDlet.readUByte());
        cMIDlet.seekRes(2);
        assertEquals(0x21, cMIDlet.readUByte());
    }
}
