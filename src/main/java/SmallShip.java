/*
 * Models one enemy unit on GameCanvas.enemyGrid with the same footprint and ring rules as the
 * player's unit, but with enemy images and its own sprite offsets. The constructor claims the
 * covered cells and marks the ring around them. hit counts down the remaining cells. The last hit
 * reveals and repaints the ring, flashes the occupied cells in the box and lowers enemyFleetCount.
 * Unlike the player unit, it has no wreck image and leaves the computer's targeting fields alone.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SmallShip {
    
    
    /**
     * remaining starts at width * height and reaches 0 only through hit; paint depends on that 0.
     */
    public int gridX, gridY, offsetX, offsetY, width, height, remaining;
    public Image image;
    
    
    
    public SmallShip(short typeIndex, int gridX, int gridY)
    {
        
        this.gridX = gridX;
        this.gridY = gridY;
        
        // Uses the same type codes as the player unit. An unmatched code leaves image null and the
        // size at 0, so no cell is claimed.
        switch ( typeIndex )
        {
            case GameUtil.TYPE_MEDIUM_TANK:
                {
                    this.image = GameCanvas.enemyTankImage1;
                    this.width = 1;
                    this.height = 1;
                    this.offsetX = 5;
                    this.offsetY = 3;
                }
                break;
            
            case GameUtil.TYPE_HEAVY_TANK_HORIZONTAL:
                {
                    this.image = GameCanvas.enemyTankHorizontal2;
                    this.width = 2;
                    this.height = 1;
                    this.offsetX = 3;
                    this.offsetY = 13;
                }
                break;
                
            case GameUtil.TYPE_HEAVY_TANK_VERTICAL:
                {
                    this.image = GameCanvas.enemyTankVertical2;
                    this.width = 1;
                    this.height = 2;
                    this.offsetX = 3;
                    this.offsetY = 1;
                }
                break;
                
            case GameUtil.TYPE_BATTLESHIP_HORIZONTAL:
                {
                    this.image = GameCanvas.enemyTankHorizontal3;
                    this.width = 3;
                    this.height = 1;
                    this.offsetX = 3;
                    this.offsetY = 12;
                }
                break;
                
            case GameUtil.TYPE_BATTLESHIP_VERTICAL:
                {
                    this.image = GameCanvas.enemyTankVertical3;
                    this.width = 1;
                    this.height = 3;
                    this.offsetX = 3;
                    this.offsetY = 1;
                }
                break;
                
            case GameUtil.TYPE_SUPER_HEAVY_TANK:
                {
                    this.image = GameCanvas.enemyTankImage4;
                    this.width = 2;
                    this.height = 2;
                    this.offsetX = 4;
                    this.offsetY = 1;
                }
                break;
            
        }
        
        // For example, the 1x2 vertical heavy tank takes 2 hits.
        this.remaining = this.width * this.height;
        
        // occupy the cells covered by this unit
        for ( int k = this.gridX ; k < this.gridX + this.width ; k++ )
            for ( int l = this.gridY ; l < this.gridY + this.height ; l++ )
            {
                // The cells under the unit become occupied and not ready before the ring pass, so
                // the ring leaves them unmarked.
                GameCanvas.enemyGrid[k][l].occupied = true;
                GameCanvas.enemyGrid[k][l].ready = false;
            }
        
        // mark the free cells surrounding this unit
        for ( int k = this.gridX - 1 ; k <= this.gridX + this.width ; k++ )
            for ( int l = this.gridY - 1 ; l <= this.gridY + this.height ; l++ )
                if ( k <= GameCanvas.gridColumns - 1 && k >= 0 && l <= GameCanvas.gridRows - 1 && l >= 0 && !GameCanvas.enemyGrid[k][l].occupied )
                {
                    // The ring box is clipped to the grid. A 1x1 unit in a corner, for example,
                    // checks a 2x2 box and marks its 3 free cells. The covered-cell loop has no
                    // bounds check, so the footprint must lie inside the grid.
                    GameCanvas.enemyGrid[k][l].marked = true;
                    GameCanvas.enemyGrid[k][l].ready = false;
                }
        
    }
    
    
    
    public final void hit()
    {
        
        // A remaining of 0 matches neither branch, so extra hits on a sunk unit do nothing.
        if ( this.remaining > 1 )
            this.remaining--;
        
        else if ( this.remaining == 1 )
        {
            
            this.remaining--;
            
            // Walks the same clipped box as the constructor's ring pass.
            for ( int i = this.gridX - 1 ; i <= this.gridX + this.width ; i++ )
                for ( int l = this.gridY - 1 ; l <= this.gridY + this.height ; l++ )
                    if ( i <= GameCanvas.gridColumns - 1 && i >= 0 && l <= GameCanvas.gridRows - 1 && l >= 0 )
                    {
                        if ( GameCanvas.enemyGrid[i][l].marked )
                        {
                            // Sinking reveals the ring at once; it is painted through the shared
                            // GameUtil.graphics context.
                            GameCanvas.enemyGrid[i][l].revealed = true;
                            GameCanvas.enemyGrid[i][l].paintBase(GameUtil.graphics, i, l);
                        }
                        // Covers this unit's own cells and any other occupied cell inside the box.
                        if ( GameCanvas.enemyGrid[i][l].occupied )
                            GameCanvas.enemyGrid[i][l].flashing = true;
                    }
            
            // Drops once per unit, on the hit that takes remaining from 1 to 0.
            GameCanvas.enemyFleetCount--;
            
        }
        
    }
    
    
    
    /**
     * Drawn from the same board origin as Cell.paintFlash, so a sunk unit lines up over its
     * flashing cells. For example, gridY 1 gives 16 + boardOriginY + shakeOffsetY - offsetY.
     */
    public final void paint(Graphics g)
    {
        // enemy units are only drawn once destroyed
        if ( this.remaining == 0 )
            g.drawImage(this.image, (this.gridX << 4) + GameCanvas.boardOriginX - GameCanvas.boardScrollX - this.offsetX, (this.gridY << 4) + GameCanvas.boardOriginY + GameCanvas.shakeOffsetY - this.offsetY, 0);
    }
    
    
    
}
