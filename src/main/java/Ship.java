/*
 * Models one player unit on GameCanvas.playerGrid. The constructor takes a GameUtil type code and
 * picks the images, footprint and sprite offsets. It then claims the covered cells and marks the
 * free cells in the one-cell ring around them. hit counts down the remaining cells. The hit that
 * empties it reveals and repaints the ring, starts the flash on the occupied cells in the box,
 * resets the computer's targeting fields and lowers playerFleetCount. paint draws the intact or
 * wrecked image at the unit's pixel position on the player board.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Ship {
    
    
    /**
     * gridX and gridY give the top-left cell; width and height count cells. offsetX and offsetY
     * are pixels subtracted when drawing, so a sprite larger than its cells lines up. remaining
     * counts cells not yet hit.
     */
    public int gridX, gridY, offsetX, offsetY, width, height, remaining;
    public Image image, wreckImage;
    
    
    
    public Ship(short typeIndex, int gridX, int gridY)
    {
        
        this.gridX = gridX;
        this.gridY = gridY;
        
        // A code with no case leaves width and height at 0, so remaining is 0 and no cell is
        // claimed.
        switch ( typeIndex )
        {
            case GameUtil.TYPE_MEDIUM_TANK:
                {
                    this.image = GameCanvas.playerTankImage1;
                    this.wreckImage = GameCanvas.playerTankBImage1;
                    this.width = 1;
                    this.height = 1;
                    this.offsetX = 7;
                    this.offsetY = 3;
                }
                break;
          
            case GameUtil.TYPE_SUPER_HEAVY_TANK:
                {
                    this.image = GameCanvas.playerTankImage4;
                    this.wreckImage = GameCanvas.playerTankBImage4;
                    this.width = 2;
                    this.height = 2;
                    this.offsetX = 2;
                    this.offsetY = 1;
                }
                break;
                
            case GameUtil.TYPE_HEAVY_TANK_HORIZONTAL:
                {
                    this.image = GameCanvas.playerTankHorizontal2;
                    this.wreckImage = GameCanvas.playerTankBHorizontal2;
                    this.width = 2;
                    this.height = 1;
                    this.offsetX = 0;
                    this.offsetY = 13;
                }
                break;
                
            case GameUtil.TYPE_HEAVY_TANK_VERTICAL:
                {
                    this.image = GameCanvas.playerTankVertical2;
                    this.wreckImage = GameCanvas.playerTankBVertical2;
                    this.width = 1;
                    this.height = 2;
                    this.offsetX = 5;
                    this.offsetY = 1;
                }
                break;
                
            case GameUtil.TYPE_BATTLESHIP_HORIZONTAL:
                {
                    this.image = GameCanvas.playerTankHorizontal3;
                    this.wreckImage = GameCanvas.playerTankBHorizontal3;
                    this.width = 3;
                    this.height = 1;
                    this.offsetX = 0;
                    this.offsetY = 12;
                }
                break;
                
            case GameUtil.TYPE_BATTLESHIP_VERTICAL:
                {
                    this.image = GameCanvas.playerTankVertical3;
                    this.wreckImage = GameCanvas.playerTankBVertical3;
                    this.width = 1;
                    this.height = 3;
                    this.offsetX = 2;
                    this.offsetY = 1;
                }
                break;
                
        }
        
        // Each covered cell takes one hit. For example, the 3x1 horizontal battleship needs 3 hits
        // and the 2x2 super heavy tank needs 4.
        this.remaining = this.width * this.height;
        
        // occupy the cells covered by this unit
        for ( int k = this.gridX ; k < this.gridX + this.width ; k++ )
            for ( int l = this.gridY ; l < this.gridY + this.height ; l++ )
            {
                // Covered cells become occupied and not ready; the ring pass below skips them
                // because it tests occupied.
                GameCanvas.playerGrid[k][l].occupied = true;
                GameCanvas.playerGrid[k][l].ready = false;
            }
        
        // mark the free cells surrounding this unit
        for ( int k = this.gridX - 1 ; k <= this.gridX + this.width ; k++ )
            for ( int l = this.gridY - 1 ; l <= this.gridY + this.height ; l++ )
                if ( k <= GameCanvas.gridColumns - 1 && k >= 0 && l <= GameCanvas.gridRows - 1 && l >= 0 && !GameCanvas.playerGrid[k][l].occupied )
                {
                    // The ring box runs from one cell before to one cell after the footprint and
                    // is clipped to the grid. A 2x2 unit at 0,0, for example, checks columns and
                    // rows 0 to 2 and marks the 5 cells it does not occupy. The covered-cell loop
                    // has no bounds check, so the caller must keep the whole footprint inside the
                    // grid.
                    GameCanvas.playerGrid[k][l].marked = true;
                    GameCanvas.playerGrid[k][l].ready = false;
                }
        
    }
    
    
    
    public final void hit()
    {
        
        // Hits on a unit already at 0 match neither branch, so a sunk unit is not counted twice.
        if ( this.remaining > 1 )
            this.remaining--;
        
        else if ( this.remaining == 1 )
        {
            
            this.remaining--;
            
            // The computer's follow-up state is cleared only when a player unit sinks, not on
            // partial hits.
            GameCanvas.computerHasTarget = false;
            GameCanvas.searchMode = 0;
            
            for ( int i = this.gridX - 1 ; i <= this.gridX + this.width ; i++ )
                for ( int l = this.gridY - 1 ; l <= this.gridY + this.height ; l++ )
                    if ( i <= GameCanvas.gridColumns - 1 && i >= 0 && l <= GameCanvas.gridRows - 1 && l >= 0 )
                    {
                        // Walks the same clipped box as the constructor's ring pass, so the cells
                        // marked there, plus any marked by neighbours inside the box, are
                        // revealed.
                        if ( GameCanvas.playerGrid[i][l].marked )
                        {
                            GameCanvas.playerGrid[i][l].revealed = true;
                            // Painted at once through GameUtil.graphics rather than on the next
                            // repaint.
                            GameCanvas.playerGrid[i][l].paintBase(GameUtil.graphics, i, l);
                        }
                        // Every occupied cell in the box, including this unit's own, starts its
                        // flash animation.
                        if ( GameCanvas.playerGrid[i][l].occupied )
                            GameCanvas.playerGrid[i][l].flashing = true;
                    }
            
            // Drops by one per unit, on the hit that takes remaining from 1 to 0.
            GameCanvas.playerFleetCount--;
            
        }
        
    }
    
    
    
    public final void paint(Graphics g)
    {
        // Uses the player board origin and top margin. For example, gridX 2 gives 32 +
        // playerBoardOriginX - boardScrollX - offsetX. The wreck image replaces the unit once
        // remaining reaches 0.
        g.drawImage(this.remaining == 0 ? this.wreckImage : this.image, (this.gridX << 4) + GameCanvas.playerBoardOriginX - GameCanvas.boardScrollX - this.offsetX, (this.gridY << 4) + GameCanvas.gridTopMargin + GameCanvas.shakeOffsetY - this.offsetY, 0);
    }
    
    
    
}
