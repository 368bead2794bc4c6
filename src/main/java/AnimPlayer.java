/*
 * Plays sprite animations stored in a SpriteData. An animation is a run of five-byte frame records
 * in refFrameData, and each record names a frame that is a run of four-byte module references
 * drawn as image regions. setData and setImageIndex must come before setAnimIndex, which loads the
 * animation's first record. drawFrame then draws the current frame and counts ticks, stepping to
 * the next record once the hold runs out and setting ended at the last one. seekFrame and
 * seekModule jump within the current animation, and playFrame chains these calls for one forced
 * step.
 */
import javax.microedition.lcdui.Graphics;

final class AnimPlayer
{
    SpriteData data = null;
    
    int imageIndex;
    
    int animIndex;
    /**
     * Set by drawFrame when a step would pass the last record; only setAnimIndex clears it.
     */
    boolean ended = false;
    
    /**
     * When false, drawFrame mirrors every frame horizontally and anchors modules at their top
     * right.
     */
    boolean useFlip = true;
    
    int anchor;
    
    int spare = 0;
    
    int imageIdx;
    
    /**
     * Draws since the current record was loaded; loadFrameHeader resets it to 0.
     */
    int tickCount;
    
    int advanceCount;
    
    /**
     * One past the index of the animation's last record.
     */
    int frameEnd;
    
    int firstModule;
    
    int endModule;
    
    int moduleIdx;
    
    int frameNumber;
    
    /**
     * Hold read from record byte 2, or -1 when that byte is 0, which stops drawFrame from stepping
     * on its own.
     */
    int repeatLimit;
    
    int moduleWidth;
    
    int moduleHeight;
    
    int moduleCursor;
    
    /**
     * Makes the next drawFrame step one record whatever the hold; drawFrame clears it afterwards.
     */
    boolean forceStep = false;
    
    int transformA;
    
    int transformB;
    
    int frameLength;
    
    /**
     * Index of the current five-byte record in refFrameData.
     */
    int dataPos;
    
    void setData(SpriteData img)
    {
        this.data = img;
    }
    
    void setImageIndex(int imgIndex)
    {
        imageIndex = imgIndex;
    }
    
    void setAnimIndex(int frameIndex)
    {
        ended = false;
        animIndex = frameIndex;
        // animData holds prefix sums, so animation i spans records animData[i] up to but not
        // including animData[i+1].
        dataPos = data.animData[animIndex] & 0xffff;
        advanceCount = 0;
        frameEnd = data.animData[animIndex + 1] & 0xffff;
        loadFrameHeader();
        frameLength = frameEnd - dataPos;
    }
    
    protected void loadFrameHeader()
    {
        // Bytes 0 and 1 form a little-endian value: the low 13 bits give the frame number, and the
        // top 3 bits are flip flags that drawFrame reads.
        frameNumber = (data.refFrameData[dataPos*5]&0xff) | (data.refFrameData[dataPos*5+1]&0xff)<<8;
        frameNumber &= 0x1FFF;
        // 0x1FFF marks a jump record: its byte 2 is an offset from the animation's first record,
        // and the record there is read instead.
        if (frameNumber == 0x1FFF)
        {
            dataPos = (data.animData[animIndex] & 0xffff)+ (data.refFrameData[dataPos*5+2]&0xff);
            frameNumber = (data.refFrameData[dataPos*5]&0xff) | (data.refFrameData[dataPos*5+1]&0xff)<<8;
            frameNumber &= 0x1FFF;
        }
        tickCount = 0;
        // frameData is prefix-summed too, so the frame's module references run from firstModule up
        // to but not including endModule.
        firstModule = data.frameData[frameNumber] & 0xffff;
        endModule = data.frameData[frameNumber + 1] & 0xffff;
        
        repeatLimit = (data.refFrameData[dataPos*5+2]&0xff);
        if (repeatLimit == 0)
        {
            repeatLimit = -1;
        }
    }
    
    /**
     * Wraps offset by the span from dataPos to the animation's end, then loads that record. For
     * example, span 5 and offset 12 gives 2; a span of 0 leaves offset as it is.
     */
    int seekFrame(int offset)
    {
        int remaining = frameEnd - dataPos;
        
        while (remaining > 0 && offset >= remaining)
        {
            offset -= remaining;
        }
        dataPos = (data.animData[animIndex] & 0xffff) +offset;
        
        loadFrameHeader();
        return offset;
    }
    
    int frameSpan()
    {
        return frameEnd - dataPos;
    }
    
    void seekModule(int moduleOffset)
    {
        // Works like seekFrame but without wrapping, then reads the size of the frame's first
        // module into moduleWidth and moduleHeight.
        dataPos = (data.animData[animIndex] & 0xffff) + moduleOffset;
        loadFrameHeader();
        moduleCursor = firstModule;
        moduleIdx = (data.refModuleData[moduleCursor*4]&0xff) | (data.refModuleData[moduleCursor*4 + 1]&0xff) << 8; //go to the first module
        moduleIdx &= 0x1FFF;
        //get module size
        moduleWidth = data.moduleData[moduleIdx*6 + 3] & 0xff;
        moduleHeight = data.moduleData[moduleIdx*6 + 4] & 0xff;
    }
    
    int transformX;
    
    int transformY;
    
    void drawFrame(int baseX, int baseY)
    {
        moduleCursor = firstModule;
        while (moduleCursor < endModule)
        {
            moduleIdx = (data.refModuleData[moduleCursor*4]&0xff) | (data.refModuleData[moduleCursor*4 + 1]&0xff)<<8;
            moduleIdx &= 0x1FFF;
            // The frame flags from the record and the module flags from the reference each use bit
            // 0 for x and bit 1 for y mirroring. A frame flip negates the offset and toggles the
            // module's bit, so the two compose: frame flag 1 with module flag 1 gives transformB 0
            // and a negated x.
            transformA = (data.refFrameData[dataPos*5+1]&0xff)>>5;
            transformB = (data.refModuleData[moduleCursor*4+1]&0xff)>>5;
            // Offsets are signed bytes: the record's byte 3 or 4 plus the reference's byte 2 or 3.
            transformX = data.refFrameData[dataPos*5+3] + data.refModuleData[moduleCursor*4+2];
            transformY = data.refFrameData[dataPos*5+4] + data.refModuleData[moduleCursor*4+3];
            
            if (!useFlip)
            {
                //actually we need to flip it before transform
                
                if ((transformA & 1) == 0)
                {
                    transformA |= 1;
                }
                else
                {
                    transformA &= (~1);
                }
            }
            
            if ((transformA & 2) != 0) //y Transform
            {
                transformY *= -1;
                // update flip index
                if ((transformB & 2) != 0)
                {
                    transformB &= (~2);
                }
                else
                {
                    transformB |= 2;
                }
            }
            if ((transformA & 1) != 0) //x transform
            {
                // x = -x
                transformX *= -1;
                // update flip index
                if ((transformB & 1) != 0)
                {
                    transformB &= (~1);
                }
                else
                {
                    transformB |= 1;
                }
            }
            transformX+=baseX;
            transformY+=baseY;
            
            //draw module
            if ((((data.moduleData[moduleIdx*6] & 0xff) & 0x80)) != 0)
            {
                // These low 7 bits are overwritten just below, so only bit 0x80 of byte 0 decides
                // anything: modules without it are skipped.
                anchor = (data.moduleData[moduleIdx*6] & 0xff) & 0x7F;
                //get module
                imageIdx = imageIndex;
                // Mirrored modules are anchored at their top right, so they extend left of their x.
                if (useFlip)
                {
                    anchor = Graphics.TOP | Graphics.LEFT;
                }
                else
                {
                    anchor = Graphics.TOP | Graphics.RIGHT;
                }
                
                // transformB stays within 0..7 because only bits 0 and 1 are toggled, so it
                // indexes GameCanvas.flipTable directly.
                GameCanvas.graphics.drawRegion((GameCanvas.images[imageIdx]),
                (data.moduleData[moduleIdx*6 + 1] & 0xff), (data.moduleData[moduleIdx*6 +
                2] & 0xff),
                (data.moduleData[moduleIdx*6 + 3] & 0xff),
                (data.moduleData[moduleIdx*6 + 4] & 0xff),
                
                (GameCanvas.flipTable[transformB]),
                transformX, transformY, anchor);
            }
            moduleCursor++;
        }
        
        //update frame
        tickCount++;
        
        //check repeat
        if (forceStep || (repeatLimit != -1))
        {
            // Steps once tickCount exceeds half the hold, using integer division: a hold of 4
            // steps on the third draw, and a hold of 1 steps on every draw.
            if (forceStep || tickCount > (repeatLimit / 2))
            {
                //advance frame
                dataPos++;
                advanceCount++;
                if (dataPos < frameEnd)
                {
                    loadFrameHeader();
                }
                else
                {
                    //end of animation
                    ended = true;
                    // Steps back so later draws keep showing the last frame, while ended stays
                    // set.
                    dataPos--;
                }
            }
            forceStep = false;
        }
    }
    
    /**
     * forceStep makes the draw step one record forward whatever the hold. Returns the wrapped
     * offset.
     */
    int playFrame(int x, int y, SpriteData data, int imgIdx, int animIdx, int frameIdx)
    {
        forceStep = true;
        setData(data);
        setImageIndex(imgIdx);
        setAnimIndex(animIdx);
        frameIdx = seekFrame(frameIdx);
        drawFrame(x, y);
        return frameIdx;
    }
}
