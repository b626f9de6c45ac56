/*
 * Stand-in for the Vserv ad SDK (VservManager), which no registry serves.
 * It shows no ad: showAtStart() hands straight on to the game and
 * showAtEnd() ends the MIDlet.
 */
package main;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public class VservManager
{
  public static boolean startMainApp;
  private final MIDlet midlet;

  public VservManager(MIDlet midlet, Hashtable config)
  {
    this.midlet = midlet;
  }

  public void showAtStart()
  {
    startMainApp = true;
    ((Main) midlet).startApp();
  }

  public void showAtEnd()
  {
    midlet.notifyDestroyed();
  }
}
