/*
 * Ties the platform lifecycle to one GameCanvas. startApp builds the canvas on its first call,
 * starts it and shows it; pauseApp stops it; destroyApp and exit report destruction to the
 * platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class CovertMIDlet extends MIDlet {
    
    
    private GameCanvas game;
    public Display display;
    
    
    
    public CovertMIDlet()
    {
        this.game = null;
        this.display = null;
    }
    
    
    
    public final void startApp()
    {
        
        this.display = Display.getDisplay(this);
        
        try
        {
            // A resumed MIDlet keeps its existing canvas, so game state survives a pause.
            if ( this.game == null )
                this.game = new GameCanvas(this);
            this.game.start();
            this.display.setCurrent(this.game);
        }
        catch (Exception ex) {}
        
    }
    
    
    
    public final void pauseApp()
    {
        this.game.stop();
    }
    
    
    
    public final void destroyApp(boolean unconditional)
    {
        this.exit();
    }
    
    
    
    public final void exit()
    {
        this.notifyDestroyed();
    }
    
}
