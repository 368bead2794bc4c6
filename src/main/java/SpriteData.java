final class SpriteData
{
    int loadedSpriteId = -1;
    
    short moduleCount;
    
    byte[] moduleData = null;
    
    short refModuleCount;
    
    byte[] refModuleData = null;
    
    short frameCount;
    
    short[] frameData = null;
    
    short refFrameCount;
    
    byte[] refFrameData = null;
    
    short animCount;
    
    short[] animData = null;
    
    /**
     * Reads five sections from GameCanvas.spritePack, starting at spriteStarts[spriteId] + 2 +
     * level*4. Counts are 16-bit little-endian and are treated as unsigned through the 0xffff
     * masks.
     */
    boolean loadSpriteFile(String filename, int spriteId)
    {
        int level = GameCanvas.spriteLevel;
        int p = GameCanvas.spriteStarts[spriteId];
        
        p += 2;
        //goto the data set
        p += (level<<2);
        
        try
        {
            //get module section
            moduleCount = (short) (GameCanvas.spritePack[p++] & 0xff | (GameCanvas.spritePack[p++] & 0xff) << 8);
            //load module
            moduleData = new byte[(moduleCount&0xffff)*6];
            System.arraycopy(GameCanvas.spritePack, p, moduleData, 0, (moduleCount&0xffff)*6);
            p += (moduleCount&0xffff)*6;
            
            //get ref module section
            refModuleCount = (short) (GameCanvas.spritePack[p++] & 0xff | (GameCanvas.spritePack[p++] & 0xff) << 8);
            //load ref module sections
            refModuleData = new byte[(refModuleCount&0xffff)*4];
            System.arraycopy(GameCanvas.spritePack, p, refModuleData, 0, (refModuleCount&0xffff)*4);
            p += (refModuleCount&0xffff)*4;
            
            //get frame section
            frameCount = (short) (GameCanvas.spritePack[p++] & 0xff | (GameCanvas.spritePack[p++] & 0xff) << 8);
            //load frame sections
            frameData = new short[(frameCount&0xffff) +1];
            frameData[0] = 0;
            
            for (int i = 1; i < (frameCount&0xffff) +1; i++)
            {
                frameData[i] = (short) ((frameData[i-1] & 0xffff) + (GameCanvas.spritePack[p++] & 0xff));
            }
            
            //get ref frame section
            refFrameCount = (short) (GameCanvas.spritePack[p++] & 0xff | (GameCanvas.spritePack[p++] & 0xff) << 8);
            //load ref frame sections
            refFrameData = new byte[(refFrameCount&0xffff)*5];
            System.arraycopy(GameCanvas.spritePack, p, refFrameData, 0, (refFrameCount&0xffff)*5);
            p += (refFrameCount&0xffff)*5;
            
            //get anim section
            animCount = (short) (GameCanvas.spritePack[p++] & 0xff | (GameCanvas.spritePack[p++] & 0xff ) << 8);
            //load anim sections
            animData = new short[(animCount&0xffff) +1];
            animData[0] = 0;
            for (int i = 1; i < (animCount&0xffff) +1; i++)
            {
                // Uses the same running-offset form as frameData. Each step adds at most 255, and
                // the sum wraps at 16 bits.
                animData[i] = (short) ((animData[i-1] & 0xffff) + (GameCanvas.spritePack[p++] & 0xff));
            }
            System.gc();
            // Set only after every section has loaded.
            this.loadedSpriteId = spriteId;
            if (spriteId == 3)
            {
                printCounts();
            }
            return true;
        }
        catch (Exception ex)
        {
        }
        // Any exception, such as reading past spritePack, gives false and may leave some sections
        // already replaced.
        return false;
    }
    
    public void printCounts()
    {
        System.out.println("-----------------------------------");
        System.out.println("num of module is " + moduleCount);
        System.out.println("num of ref module is "+ refModuleCount);
        System.out.println("num of frame is "+ frameCount);
        System.out.println("num of ref frame is "+ refFrameCount);
        System.out.println("num of anim is "+ animCount);
        System.out.println("-----------------------------------");
    }
}
