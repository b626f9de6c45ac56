/*
 * Drives the game's front end one frame at a time through the GameViewDriver base. Each test sets
 * a screen state or starts the MIDlet, then feeds key presses and frames. It then reads GameView's
 * private statics by reflection to check the current screen, transition and menu entry. One test
 * runs the real MIDlet start and polls until the sound prompt shows; the others step the view
 * directly. Saved options are checked by reading record 1 of the BareKunckle store as a stream of
 * ints.
 */
package main;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The start, the sound prompt, the menus, the saved options and the exit, driven frame by frame. */
public class FrontEndTest extends GameViewDriver {
  /**
   * Key codes as GameView.keyPressed takes them; LSK and RSK are the soft keys, and FIRE selects
   * in the menus these tests walk.
   */
  static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

  /** A private int static of GameView (screen and menu state). */
  static int gv(String name) throws Exception {
    // A missing name makes getDeclaredField throw NoSuchFieldException, which fails the calling
    // test.
    return get(GameView.class, name);
  }

  /** Menu screen, past the title's 11 frames of key lock. */
  void toTitle() throws Exception {
    // Frame 12 is the first past the key lock, so a key sent after this call reaches the title;
    // the checks confirm setState landed on screen 6 with transition 1.
    GameView.setState(6);
    frames(12);
    assertEquals(6, GameView.gCurrentScreen);
    assertEquals(1, gv("gTransID"));
  }

  /**
   * The store must already exist, since openRecordStore is called with create set to false; the
   * 112-byte check (28 ints) catches a layout change before any field is read.
   */
  static DataInputStream record() throws Exception {
    RecordStore rs = RecordStore.openRecordStore("BareKunckle", false);
    byte[] data = rs.getRecord(1);
    rs.closeRecordStore();
    assertNotNull("record 1 of BareKunckle", data);
    assertEquals(112, data.length);
    return new DataInputStream(new ByteArrayInputStream(data));
  }

  @Test
  public void startHandsOnThroughTheAdStandInToTheSoundPrompt() throws Exception {
    // Clears statics an earlier test may have set, so the waits below see only the values this
    // start produces and cannot pass on a leftover screen of 2.
    Main.gameView = null;
    VservManager.startMainApp = false;
    Main.isStartInstanceRunning = false;
    GameView.gCurrentScreen = -1;
    final Main midlet = MicroEmu.newMIDlet(Main.class);
    // startApp is protected on MIDlet, so it is reached through MIDletBridge; the screen then
    // changes without the test running frames, hence the polling with a 5-second deadline.
    MIDletBridge.getMIDletAccess(midlet).startApp();
    try {
      assertTrue(VservManager.startMainApp);
      long end = System.currentTimeMillis() + 5000;
      while (GameView.gCurrentScreen != 2 && System.currentTimeMillis() < end) Thread.sleep(10);
      assertEquals("sound prompt", 2, GameView.gCurrentScreen);
      // The GameView that the start created must be what the display is showing.
      assertSame(Main.gameView, Display.getDisplay(midlet).getCurrent());
    } finally {
      // In the finally block so the MIDlet started here is stopped even when an assertion above
      // fails.
      Main.requestStop();
      long end = System.currentTimeMillis() + 5000; // the loop ends and VservManager.showAtEnd ends the MIDlet
      while (MIDletBridge.getMIDletContext(midlet) != null && System.currentTimeMillis() < end) Thread.sleep(10);
    }
    // A null context means the MIDlet was destroyed, not that the 5-second deadline ran out.
    assertNull("MIDlet destroyed", MIDletBridge.getMIDletContext(midlet));
  }

  @Test
  public void soundPromptOpeningAndMenus() throws Exception {
    // After the base setup, two frames bring up the sound prompt, screen 2.
    frames(2);
    assertEquals("sound prompt", 2, GameView.gCurrentScreen);
    key(RSK); // "No": mute, then on to the opening
    assertEquals(0, gv("gCommon_sound_Level"));
    frames(1);
    assertEquals("opening", 1, GameView.gCurrentScreen);
    // offscreenBuffer is private in the emulator's GameCanvas; reading it gives the frame the view
    // just drew without a visible display.
    Field buffer = javax.microedition.lcdui.game.GameCanvas.class.getDeclaredField("offscreenBuffer");
    buffer.setAccessible(true);
    Image screen = (Image) buffer.get(view);
    int[] label = new int[40 * 15], bottom = new int[40];
    // A 40x15 block at the right edge, ending one row above the bottom, where the skip label sits;
    // the next call reads the last row alone, which must hold no white pixel.
    screen.getRGB(label, 0, 40, gv("SCR_W") - 40, gv("SCR_H") - 16, 40, 15);
    screen.getRGB(bottom, 0, 40, gv("SCR_W") - 40, gv("SCR_H") - 1, 40, 1);
    assertTrue("the skip label is drawn", count(label, 0xFFFFFF) > 0);
    assertEquals("and not cut by the screen's bottom edge", 0, count(bottom, 0xFFFFFF));
    key(RSK); // skip
    // RSK on the opening skips straight to screen 6 with the title transition.
    assertEquals(6, GameView.gCurrentScreen);
    assertEquals("title", 1, gv("gTransID"));
    // Waits out the title's key lock, or the FIRE press would be dropped.
    frames(11);
    key(FIRE);
    assertEquals("main menu", 2, gv("gTransID"));
    assertEquals(0, gv("giSelectMenu"));
    key(DOWN);
    assertEquals(1, gv("giSelectMenu"));
    key(UP);
    // From entry 1, one UP returns to 0 and the next wraps to the last entry, 6; the loop then
    // walks upward through 6, 5, 4 and 3.
    key(UP); // wraps to the last entry
    // Each pair is a main-menu index and the gTransID that entry opens.
    int[][] entries = {{6, 13}, {5, 4}, {4, 3}, {3, 8}}; // ABOUT, HELP, OPTIONS, RANKING -> their screens
    for (int[] e : entries) {
      assertEquals(e[0], gv("giSelectMenu"));
      key(FIRE);
      assertEquals(e[1], gv("gTransID"));
      // RSK backs out and the selection must come back unchanged, so the UP at the end of each
      // pass lands on the next pair's index.
      key(RSK);
      assertEquals("back to the main menu", 2, gv("gTransID"));
      assertEquals(e[0], gv("giSelectMenu"));
      key(UP);
    }
  }

  /**
   * Compares only the low 24 bits because getRGB returns ARGB, so alpha is ignored.
   */
  static int count(int[] pixels, int rgb) {
    int n = 0;
    for (int p : pixels) n += (p & 0xFFFFFF) == rgb ? 1 : 0;
    return n;
  }

  @Test
  public void optionsAreSavedAndReadBack() throws Exception {
    toTitle();
    // LSK on the title raises the sound level; FIRE then opens the main menu, and three UPs from 0
    // wrap through 6 and 5 to 4, OPTIONS.
    key(LSK); // sound level 2 -> 3
    key(FIRE);
    key(UP);
    key(UP);
    key(UP);
    assertEquals(4, gv("giSelectMenu"));
    key(FIRE);
    assertEquals("options", 3, gv("gTransID"));
    key(RIGHT); // NORMAL -> HARD
    // The save is not written at once, hence the five frames before the record is read.
    key(RSK);   // back; saved a few frames later
    frames(5);
    DataInputStream in = record();
    assertEquals("sound level", 3, in.readInt());
    // The second int is not checked here.
    in.readInt();
    assertEquals("difficulty", 2, in.readInt());
    // The values must survive initGame resetting the statics, which shows they came back from the
    // store.
    new GameView().initGame(); // the load a fresh start does: defaults, then the record
    assertEquals(3, gv("gCommon_sound_Level"));
    assertEquals(2, gv("gDifficulty"));
  }

  @Test
  public void exitYesWritesTheStoreAndRequestsTheStop() throws Exception {
    // stopRequested is a private static of Main; it is reset so the check at the end sees only
    // this test's request.
    Field stop = Main.class.getDeclaredField("stopRequested");
    stop.setAccessible(true);
    stop.setBoolean(null, false);
    toTitle();
    RecordStore rs = RecordStore.openRecordStore("BareKunckle", false);
    // Empties record 1 so the 112-byte read at the end proves the exit wrote it anew.
    rs.setRecord(1, new byte[0], 0, 0);
    rs.closeRecordStore();
    // RSK on the title opens the exit confirmation, which starts on No (index 1); UP moves to Yes
    // before FIRE.
    key(RSK);
    assertEquals("exit confirm", 5, gv("gTransID"));
    assertEquals("defaults to No", 1, gv("gExitSelectedIdx"));
    key(UP);
    key(FIRE);
    assertEquals(3, GameView.gCurrentScreen);
    assertTrue(stop.getBoolean(null));
    DataInputStream in = record();
    // The first int is the sound level, still the default 2 since nothing changed it.
    assertEquals(2, in.readInt());
  }
}
