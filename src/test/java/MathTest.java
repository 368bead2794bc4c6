/*
 * Checks the engine's fixed-point math helpers after the math table is loaded: sine and cosine
 * over a 256-step turn scaled so that 256 is one, the angle of a vector, integer square root, a
 * curve blend and bounded random numbers.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class MathTest
{
    @BeforeClass
    public static void load()
    {
        // Every test here reads the table that loadMathTable fills, so it must load once before
        // any of them.
        assertTrue(cMIDlet.loadMathTable());
    }
    
    @Test
    public void sinAndCosWrapTheAngle()
    {
        assertEquals(0, cMIDlet.sinLookup(0));
        assertEquals(256, cMIDlet.sinLookup(64));
        // A turn is 256 steps, so -64 reads as a quarter turn backward and 257 wraps onto 1.
        assertEquals(-256, cMIDlet.sinLookup(-64));
        assertEquals(cMIDlet.sinLookup(1), cMIDlet.sinLookup(257));
        assertEquals(256, cMIDlet.cosLookup(256));
        assertEquals(-256, cMIDlet.cosLookup(128));
        assertEquals(cMIDlet.cosLookup(255), cMIDlet.cosLookup(-1));
    }
    
    @Test
    public void angleOfAxesAndQuadrants()
    {
        assertEquals(0, cMIDlet.angleOf(0, 0));
        assertEquals(0, cMIDlet.angleOf(5, 0));
        assertEquals(64, cMIDlet.angleOf(0, 5));
        assertEquals(128, cMIDlet.angleOf(-5, 0));
        assertEquals(192, cMIDlet.angleOf(0, -5));
        assertEquals(33, cMIDlet.angleOf(5, 5));
        assertEquals(95, cMIDlet.angleOf(-5, 5));
        assertEquals(161, cMIDlet.angleOf(-5, -5));
        assertEquals(223, cMIDlet.angleOf(5, -5));
        // Steeper than the diagonal, the curve counts down from 64.
        assertEquals(45, cMIDlet.angleOf(1, 2));
    }
    
    @Test
    public void sqrtLookupInEveryRange()
    {
        for (int k = 0; k < 16; ++k)
        {
            // Powers of four from 1 up to 2^30 must give exact roots 1 up to 2^15, covering both
            // small and large inputs.
            assertEquals(1 << k, cMIDlet.sqrtLookup(1 << (2 * k)));
        }
        assertEquals(10, cMIDlet.sqrtLookup(100));
        assertEquals(0, cMIDlet.sqrtLookup(-5));
    }
    
    @Test
    public void bezierBlendEndsAndMiddle()
    {
        // The values fit a quadratic curve from (0, 0), pulled toward (100, 200), ending at (40,
        // 80), with t counted in 64ths: at 32, x = 0.25·0 + 0.5·100 + 0.25·40 = 60 and y = 0.5·200
        // + 0.25·80 = 120.
        cMIDlet.bezierBlend(0, 0, 100, 200, 40, 80, 0);
        assertEquals(0, cMIDlet.blendX);
        assertEquals(0, cMIDlet.blendY);
        cMIDlet.bezierBlend(0, 0, 100, 200, 40, 80, 64);
        assertEquals(40, cMIDlet.blendX);
        assertEquals(80, cMIDlet.blendY);
        cMIDlet.bezierBlend(0, 0, 100, 200, 40, 80, 32);
        assertEquals(60, cMIDlet.blendX);
        assertEquals(120, cMIDlet.blendY);
    }
    
    @Test
    public void randomRangeStaysInItsBounds()
    {
        boolean[] seen = new boolean[3];
        for (int i = 0; i < 300; ++i)
        {
            // The upper bound is excluded: (-1, 2) yields only -1, 0 or 1, and 300 draws are
            // expected to hit all three.
            int r = cMIDlet.randomRange(-1, 2);
            assertTrue(r >= -1 && r < 2);
            seen[r + 1] = true;
        }
        assertTrue(seen[0] && seen[1] && seen[2]);
        assertEquals(7, cMIDlet.randomRange(7, 7));
    }
}
