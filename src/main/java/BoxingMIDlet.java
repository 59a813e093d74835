import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class BoxingMIDlet
  extends MIDlet
{
    private BoxingGame gameCanvas;
    private Display display;
    private boolean loaded = false;
    public static BoxingMIDlet instance;
    
    public BoxingMIDlet()
    {
      loaded = false;
      display = Display.getDisplay(this);
      // create must run first; getInstance returns the canvas it sets up.
      BoxingGame.create(this);
      instance = this;
      gameCanvas = BoxingGame.getInstance();
    }
  
    public void startApp()
    {
      gameCanvas.setFullScreenMode(true);
      // startApp runs again after every pause, so the canvas is made current, loading done and the
      // game thread started only once. The loop ended on pause, so resume starts it again.
      if (!loaded)
      { 
        display.setCurrent(gameCanvas); 
        gameCanvas.load();
        loaded = true;
        gameCanvas.startThread(); 
      }
      if (gameCanvas.isPaused())
      {
        gameCanvas.resume();
        gameCanvas.startThread();
      }
    }
  
    public void pauseApp()
    {
      try{
        if (gameCanvas != null)
          gameCanvas.pause();
      }
      catch (Exception e)
      {
      }
    }
    
    public void destroyApp(boolean unconditional)
    {
      notifyDestroyed();
    }     
}
