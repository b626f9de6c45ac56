/*
 * Runs a game as a MIDlet, with one frame loop on its own thread. startApp hands off to
 * VservManager until VservManager.startMainApp is set. After that, startMainApp creates and shows
 * the GameView once and starts run; later starts only call showNotify. run keeps each frame to 62
 * ms, or 248 ms while slowFrames is positive, until requestStop sets the stop flag. It then stops
 * Camera, calls destroyApp and passes a config table to VservManager.showAtEnd.
 */
package main;

import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet
  implements Runnable
{
  private static int frameDelay = 62;
  public static int frameCount;
  /**
   * Frames still to run at the slow 248 ms pace; run lowers it once per frame until it reaches
   * zero.
   */
  public static int slowFrames;
  public static GameView gameView;
  private static boolean stopRequested = false;
  static Hashtable configHashTable;
  static boolean isStartInstanceRunning;

  public void run()
  {
    // Cleared before the loop starts, so a requestStop made before this point is dropped.
    stopRequested = false;
    gameView.initGame();
    try
    {
      while (!stopRequested)
      {
        // frames run slower while slowFrames counts down
        if (slowFrames > 0)
          frameDelay = 248;
        else {
          frameDelay = 62;
        }
        long frameStart = System.currentTimeMillis();
        gameView.runFrame();
        if (slowFrames > 0) slowFrames -= 1;
        frameCount += 1;
        long elapsed = System.currentTimeMillis() - frameStart;
        // Sleeps only for what is left of the frame: if runFrame took 20 ms at 62 ms, it sleeps
        // 42. A frame that overruns still sleeps 1 ms.
        if (elapsed < frameDelay)
          Thread.sleep(frameDelay - elapsed);
        else
          Thread.sleep(1L);
      }
      Camera.stop();
      destroyApp(true);
      configHashTable = new Hashtable();
      configHashTable.put("showAt", "both");
      configHashTable.put("appId", "YOUR_APP_ID");
      configHashTable.put("viewMandatory", "true");
      new VservManager(this, configHashTable).showAtEnd();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  protected void startMainApp()
  {
    // gameView is null only on the first start, so a later startApp reuses the view.
    if (gameView == null)
    {
      Main midlet = this;

      gameView = new GameView();
      frameCount = 0;
      slowFrames = 0;
      KeyState.initialize();
      Display display = Display.getDisplay(midlet);
      display.setCurrent(gameView);
      Thread thread;
      (thread = new Thread(midlet)).start();
    } else {
      gameView.showNotify();
    }
  }

  public static void requestStop()
  {
    stopRequested = true;
  }

  protected void pauseMainApp()
  {
    gameView.hideNotify();
  }

  protected void destroyMainApp(boolean unconditional)
  {
  }

  protected void pauseApp()
  {
    // Until the main app has started, gameView may still be null, so pausing is skipped.
    if (!VservManager.startMainApp) return;
    pauseMainApp();
  }

  protected void destroyApp(boolean unconditional) {
    destroyMainApp(unconditional);
  }

  public void constructorMainApp()
  {
  }

  protected void startApp() {
    if (VservManager.startMainApp) {
      startMainApp();
      return;
    }
    // Stops a repeated startApp from making a second VservManager while the first is still in
    // progress.
    if (isStartInstanceRunning) return;
    isStartInstanceRunning = true;
    configHashTable = new Hashtable();
    configHashTable.put("showAt", "both");
    configHashTable.put("appId", "YOUR_APP_ID");
    configHashTable.put("viewMandatory", "true");
    new VservManager(this, configHashTable).showAtStart();
  }
}
