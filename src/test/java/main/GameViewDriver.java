package main;

import java.lang.reflect.Field;

import org.junit.Before;

/** A GameView made as Main.startMainApp makes it, but with no game thread: the test runs the frames itself. */
abstract class GameViewDriver {
  GameView view;

  /**
   * Fresh record stores keep options saved by an earlier test out of initGame's load.
   */
  @Before
  public void startGameView() throws Exception {
    MicroEmu.start();
    MicroEmu.freshRecordStores();
    MicroEmu.newMIDlet(Main.class);
    Main.gameView = view = new GameView();
    view.initGame();
    // statics a fresh JVM starts with, which initGame leaves as an earlier test left them
    GameView.isShowRanking = GameView.isAutoAdvance = false;
    for (String flag : new String[] {"gReturnToStageSelect", "gReturnToTutorial"}) {
      Field f = GameView.class.getDeclaredField(flag);
      f.setAccessible(true);
      f.setBoolean(null, false);
    }
  }

  /** A private int static (screen, menu and scene state). */
  static int get(Class<?> type, String name) throws Exception {
    Field f = type.getDeclaredField(name);
    f.setAccessible(true);
    return f.getInt(null);
  }

  /**
   * Frames run on the test thread, so each assertion sees the state after the last frame ends.
   */
  void frames(int n) {
    for (int i = 0; i < n; i++) view.runFrame();
  }

  /** A key held for one frame, then let go for one. */
  void key(int code) {
    view.keyPressed(code);
    view.runFrame();
    view.keyReleased(code);
    view.runFrame();
  }
}
