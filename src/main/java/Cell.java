/*
 * Holds the flags and animation counters of one board cell and paints that cell from shared
 * GameCanvas images and offsets. The constructor rolls a random decoration variant. Ship and
 * SmallShip constructors then set occupied, marked and ready, and their hit methods set revealed
 * and flashing. Each paint method takes the cell's column i and row j and turns them into pixels
 * by shifting left 4 (16-pixel cells) and adding board origin, scroll and shake. paintFlash and
 * paintBurst advance their frame counter by one per call, so the animation speed follows the
 * repaint rate.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * State of one board cell: occupied by a unit, the ring around a unit (marked), free for placement
 * (ready), plus animation frames.
 */
public final class Cell {
    
    
    /**
     * variant is 0 to 7. craterX and craterY are the pixel shifts applied to craterImage inside
     * the cell, and are set only for variants 0 to 2.
     */
    public byte variant, craterX, craterY;
    public Image craterImage;
    /**
     * revealed and occupied together gate paintFlash. hasOverlay gates the decoration in
     * paintBase. flashing switches paintFlash from the static fire tile to the brush animation.
     * burning runs paintBurst until paintBurst clears it.
     */
    public boolean revealed, hasOverlay, flashing, burning;
    /**
     * Both counters start at 0. flashFrame stops advancing at 7 and burstFrame at 6.
     */
    public byte flashFrame, burstFrame;
    public boolean occupied, marked, ready;
    
    
    
    public Cell()
    {
        
        this.flashFrame = 0;
        this.burstFrame = 0;
        
        this.revealed = false;
        this.hasOverlay = false;
        this.flashing = false;
        this.burning = false;
        
        this.occupied = false;
        this.marked = false;
        // A fresh cell is free for placement until a unit covers or borders it, which clears
        // ready.
        this.ready = true;
        
        // nextRandom is non-negative, so the remainder is 0 to 7. For example 21 % 8 = 5, which
        // falls in the empty cases and leaves craterImage null.
        this.variant = (byte) ( GameUtil.nextRandom() % DECORATION_VARIANT_COUNT );
        
        // only the first three variants carry a decoration image
        switch ( this.variant )
        {
            case 0:
                this.craterImage = GameCanvas.craterFrames[this.variant];
                this.craterX = -3;
                this.craterY = 2;
                break;
            
            case 1:
                this.craterImage = GameCanvas.craterFrames[this.variant];
                this.craterX = -1;
                this.craterY = 3;
                break;
            
            case 2:
                this.craterImage = GameCanvas.craterFrames[this.variant];
                this.craterX = -2;
                this.craterY = 4;
                break;
            
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                break;
                
        }
        
    }
    
    
    
    public final void paintFlash(Graphics g, int i, int j)
    {
        
        // Skips cells whose left pixel edge lies outside -20 to 176; column 3, for example, sits
        // at 48 + boardOriginX - boardScrollX.
        if ( ( i << 4 ) + GameCanvas.boardOriginX - GameCanvas.boardScrollX > -20 && ( i << 4 ) + GameCanvas.boardOriginX - GameCanvas.boardScrollX < 176 && this.revealed && this.occupied )
        {
            
            if ( !this.flashing )
            {
                g.setClip( ( i << 4 ) + GameCanvas.boardOriginX - GameCanvas.boardScrollX, ( j << 4 ) + GameCanvas.boardOriginY + GameCanvas.shakeOffsetY, 16, 16 );
                // The fire image is a vertical strip of 16-pixel tiles. Shifting it up by level *
                // 16 shows the current level's tile through the 16x16 clip.
                g.drawImage(GameCanvas.fireImage, ( i << 4 ) + GameCanvas.boardOriginX - GameCanvas.boardScrollX, ( j << 4 ) + GameCanvas.boardOriginY + GameCanvas.shakeOffsetY - GameCanvas.level * 16, 0 );
            }
            else
            {
                if ( this.flashFrame < 7 )
                {
                    // Each brush frame is 44x48 and starts 20 pixels left of and 32 above the
                    // cell. Frame 2 shifts the strip up 96 pixels, so rows 96 to 143 show. Once
                    // flashFrame reaches 7, nothing more is drawn.
                    g.setClip( ( i << 4 ) + GameCanvas.boardOriginX - GameCanvas.boardScrollX - 20, ( j << 4 ) + GameCanvas.boardOriginY + GameCanvas.shakeOffsetY - 32, 44, 48 );
                    g.drawImage(GameCanvas.brushImage, ( i << 4 ) + GameCanvas.boardOriginX - GameCanvas.boardScrollX - 20, ( j << 4 ) + GameCanvas.boardOriginY + GameCanvas.shakeOffsetY - 32 - this.flashFrame * 48, 0);
                    this.flashFrame++;
                }
            }
            
            // Restores the full 176x208 clip so that later drawing is not cut to this cell.
            g.setClip(0, 0, 176, 208);
            
        }
        
    }
    
    
    
    public final void paintBurst(Graphics g, int i, int j)
    {
        
        if ( this.burning )
        {
            
            // Six 24x23 frames are drawn. The call after the last one clears burning instead of
            // drawing.
            if ( this.burstFrame < 6 )
            {
                g.setClip( ( i << 4 ) + GameCanvas.boardOriginX - GameCanvas.boardScrollX - 4, ( j << 4 ) + GameCanvas.boardOriginY + GameCanvas.shakeOffsetY - 10, 24, 23 );
                g.drawImage(GameCanvas.bombImage, ( i << 4 ) + GameCanvas.boardOriginX - GameCanvas.boardScrollX - 4, ( j << 4 ) + GameCanvas.boardOriginY + GameCanvas.shakeOffsetY - 10 - this.burstFrame * 23, 0);
                this.burstFrame++;
            }
            else
                this.burning = false;
            
            g.setClip(0, 0, 176, 208);
            
        }
        
    }
    
    
    
    public final void paintBase(Graphics g, int i, int j)
    {
        
        if ( !this.occupied )
        {
            
            // Occupied cells are skipped here; units draw themselves through their own paint
            // methods.
            g.drawImage(GameCanvas.hitGroundImage, (i << 4) + GameCanvas.boardOriginX + GameCanvas.boardScrollX, (j << 4) + GameCanvas.boardOriginY, 0);
            
            // Only variants 0 to 2 have a craterImage, so the null test covers variants 3 to 7
            // even when hasOverlay is set.
            if ( this.hasOverlay && this.craterImage != null )
                g.drawImage(this.craterImage, ( i << 4 ) + GameCanvas.boardOriginX + GameCanvas.boardScrollX + this.craterX, ( j << 4 ) + GameCanvas.boardOriginY + this.craterY, 0);
            
        }
        
    }
    
    
    
    /**
     * Must match the case range in the constructor switch and the size of the craterFrames array
     * used for variants 0 to 2.
     */
    public static final byte DECORATION_VARIANT_COUNT = 8;
    
    
    
}
