/*
 * Runs the game's screens as a state machine on a full-screen game canvas. initGame must run
 * first: it fetches the canvas graphics, loads shared images and restores saved data. After that
 * runFrame is called once per frame. Each frame it applies any screen change requested through
 * setState, then updates and draws the current screen into the canvas buffer, paints the two soft
 * key labels and flushes. Menus, the stage banner and score tally, the pause menu, the offer
 * dialog and the tutorial each keep a step counter in static fields and advance it one frame at a
 * time. Settings, the saved run and the top-five scores are written to record 1 of a record store
 * by writeRms and read back by initGame in the same fixed order. Every drawing helper shifts
 * game-area coordinates by X and Y.
 */
package main;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import unnamed.Menu;

/**
 * Holds nearly all of its state in static fields, so the drawing helpers and the public entry
 * points (startStageClear, startOffer, addMoney, drawLoading) can be called without an instance
 * once initGame has run.
 */
public final class GameView extends GameCanvas {
   /**
    * hideNotify sets both flags. isPauseLastFrame lets runFrame do its resume work once, on the
    * first unpaused frame.
    */
   private static boolean isPause = false;
   private static boolean isPauseLastFrame = false;
   /**
    * Colours packed as 0xRRGGBB by packRgb; for example c_d_red is 0xFC1E1C.
    */
   private static final int c_white = packRgb(255, 255, 255);
   private static final int c_black = packRgb(0, 0, 0);
   private static final int c_d_red = packRgb(252, 30, 28);
   /**
    * Fixed by initGame to a 176 by 208 screen.
    */
   private static int SCR_W;
   private static int SCR_H;
   private static Font fntXSmall;

   static {
      // the returned font is not kept
      Font.getFont(0, 0, 16);
      // Size 8 is the MIDP small font and size 16 the large one. fntXSmall is set on the Graphics
      // and used for measuring, while the glyphs themselves are drawn by the BitmapFont in
      // drawText.
      fntXSmall = Font.getFont(0, 0, 8);
   }

   /**
    * Graphics of the GameCanvas buffer, shared by every static draw helper and by AnimatedSprite;
    * it is null until initGame runs.
    */
   private static Graphics g;
   /**
    * Play area size. With the 176 by 180 area set in initGame, the half values are 88 and 90.
    */
   public static int GAMESCR_WIDTH;
   public static int GAMESCR_HEIGHT;
   public static int GAMESCR_HALF_WIDTH;
   private static int GAMESCR_HALF_HEIGHT;
   /**
    * Screen offset of the play area. Every draw helper adds these, so callers work in play-area
    * coordinates; for 176 by 208 they come out as 0 and 14.
    */
   private static int X;
   private static int Y;
   /**
    * Frames counted in the current one-second window that starts at T1.
    */
   private static int FPS;
   private static long T1;
   // frames left until the settings are written to the record store
   private static int T2;
   /**
    * Sprite sheet from which the menu labels, digits, arrows and 6-pixel panel tiles are cut by
    * drawRegion; loaded once in initGame.
    */
   public static Image IMAGE_PANEL_NUM;
   public static Image IMAGE_EDGE;
   /**
    * IMAGE_BACK is the scrolling background behind the opening and the menus, and IMAGE_BK is the
    * title picture. releaseImages drops both and loadImages reloads whichever is null.
    */
   private static Image IMAGE_BACK;
   private static Image IMAGE_BK;
   /**
    * Index 0 is the left label and index 1 the right, each an index into
    * GameStrings.aSoftKeyString; runFrame paints both at the bottom of every frame.
    */
   private static int[] indexAtSoftLable = new int[2];
   /**
    * Volume for sound levels 0 to 3; level 0 is silent.
    */
   private static final int[] aVolume = new int[]{0, 50, 75, 100};
   /**
    * The current screen and a pending one; -1 means no change is pending.
    */
   public static int gCurrentScreen;
   public static int gTransScreenID;
   /**
    * Stage picked on the stage-select entry, kept in 1..gUnlockedStage.
    */
   private static int gRoleSelectedIdx = 1;
   /**
    * Index into STAGE_TABLE of the stage being played.
    */
   private static int gCurrentPlayingNo;
   private static int gCurrentDifficulty;
   private static int gBossEnemyTypeIdx;
   /**
    * True when play began from stage select. Then game end skips the ranking update and a stage
    * clear returns to the menu instead of advancing.
    */
   private static boolean gIsUseRoleSelectedIdx;
   /**
    * Per-player arrays of two; only index 0 is read or written here.
    */
   public static int[] gCharacter = new int[2];
   public static int[] gContinues = new int[2];
   public static int[] gLives = new int[2];
   public static int[] gSpecials = new int[2];
   public static int[] gMoney = new int[2];
   /**
    * These thirteen ints are written by writeRms in this order and read back by initGame into
    * _i[0..12]; adding or reordering one changes the record layout.
    */
   private static int gCommon_sound_Level;
   /**
    * Bit value 2 marks the tutorial as not yet seen; it is cleared once the tutorial ends.
    */
   private static int gTutorialFlags;
   private static int gDifficulty;
   private static int gUnlockedStage;
   private static int gHighScore;
   private static int gClearCount;
   private static int gSavedContinues;
   private static int gSavedDifficulty;
   private static int gSavedStage;
   private static int gSavedCharacter;
   private static int gSavedLives;
   private static int gSavedSpecials;
   private static int gSavedMoney;
   /**
    * Top five scores per rank row, highest first, with stage and difficulty bytes for each entry
    * at the same position.
    */
   private static int[][] gLastRank = new int[2][5];
   private static byte[][] gLastRankInfo = new byte[2][5];
   private static byte[][] gLastRankInfo_stageData = new byte[2][5];
   /**
    * Maps a playing number to the stage id passed to World.loadStage, so playing number 6 loads
    * stage 7. Its last index is treated as the final stage when a stage is cleared.
    */
   private byte[] STAGE_TABLE;
   /**
    * Created once, by the boot screen.
    */
   private Menu menu;
   /**
    * Counts drawLoading calls and drives the dots after the loading text.
    */
   private static int loadingFrame;
   private static boolean isShowLoading;
   private static int WORD_COLOR_BLUE = packRgb(80, 80, 190);
   /**
    * Loading-screen sprite animation: anim is the animation id, animCnt the frame within it, and
    * animCurrentIdxInAnimD the position in animD, which lists the ids shown in turn.
    */
   private static int anim = 0;
   private static int animCnt = 0;
   private static int animCurrentIdxInAnimD = 0;
   private static final int[] animD = new int[]{2, 2, 3, 4, 5};
   /**
    * Slide offsets of the transition banner pieces (TransPosiX, eX, eY) and of the three point
    * rows (fX, fY, fZ), in fixed point with 4096 units per pixel.
    */
   private static int TransPosiX;
   private static int eX;
   private static int eY;
   private static int fX;
   private static int fY;
   private static int fZ;
   /**
    * gTransSubID is the current step of drawTrans and trans_delay the frames spent in that step.
    */
   private static int gTransSubID;
   private static int trans_delay;
   private static int openingTimer;
   private static int IMAGE_BACK_POSX;
   /**
    * Top of the opening text in 1/256 pixel units.
    */
   private static int gStoryPosiY;
   /**
    * Current and pending menu page for updateMenu; gTrans_ID is -1 when no page change is pending.
    */
   private static int gTransID;
   private static int gTrans_ID;
   /**
    * Screen entered through setState when the fade page 10 finishes.
    */
   private static int gFadeTargetScreen;
   /**
    * Frame counter shared by several menu pages: the fade countdown, the title prompt blink and
    * the ranking auto-advance.
    */
   private static int iStateCount;
   /**
    * Frames since the title or main menu page was entered; it times the title intro and the idle
    * timeout.
    */
   private static int giTitleScrlCur;
   /**
    * giSelectMenu is the cursor on the current page; giMenuScrlOffsetY is the first visible row of
    * the main menu list.
    */
   private static int giSelectMenu;
   private static int giMenuScrlOffsetY;
   /**
    * Layout chosen by drawMenu; updateMenu sets it every frame to match the page.
    */
   private static int gInfoSelectBtnPos;
   /**
    * Entry that started the current fade: 1 start, 2 stage select, 3 tutorial, 4 difficulty, 5 new
    * game, 6 continue. drawMenu blinks that entry while it fades.
    */
   private static int gStartMode;
   /**
    * isAutoAdvance lets the title and ranking pages move on by themselves after a timeout.
    * isShowRanking marks a ranking reached from game end, which returns to the title and blinks
    * the newest entry.
    */
   public static boolean isAutoAdvance;
   public static boolean isShowRanking;
   /**
    * Make the menu reopen on the stage-select or tutorial entry when it is next entered.
    */
   private static boolean gReturnToStageSelect;
   private static boolean gReturnToTutorial;
   private static int giSelectEditCnt;
   private static int gExitSelectedIdx;
   private static int gAboutScrollY;
   /**
    * Visible lines of the about list. Taking the min keeps drawList inside the string array when
    * there are fewer than eight strings.
    */
   private static int GAME_VIEW_MENU_STAGE_INFO_MAX_LINE = Math.min(8, GameStrings.APP_INFO_STRING.length);
   private static int gGameEndStep;
   private static int iTmp;
   /**
    * Maps a stored stage byte 0..7 to the stage number shown in the ranking; values 6 and 7 both
    * show as 6.
    */
   private static byte[] gStageNoTable = new byte[]{0, 1, 2, 3, 4, 5, 6, 6};
   /**
    * Top-left source corners of the 6 by 6 panel tiles in IMAGE_PANEL_NUM: 7 to 9 form the top row
    * (corner, edge, corner), 4 to 6 the middle rows and 1 to 3 the bottom row. Entry 0 is not used
    * by drawPanel.
    */
   private static final short[][] s_Icon_LT = new short[][]{new short[2], {95, 182}, {101, 182}, {107, 182}, {77, 174}, {83, 174}, {89, 174}, {95, 176}, {101, 176}, {107, 176}};
   private static int blinkCount;
   /**
    * Pause menu page (0 main, 1 quit confirm, 2 help) and the cursor on that page.
    */
   private static int gHelpMenuSelectedPos;
   private static int gPauseCursor;
   /**
    * Screen that the pause menu resumes; setState stores it when pausing.
    */
   private static int gSubState;
   /**
    * Step of the offer dialog, its yes/no cursor, and frames since the dialog opened.
    */
   private static int gOfferStep;
   private static int gContinueCursor;
   private static int gContinueDelay;
   /**
    * Tutorial script state: step, wait counter, props spawned, whether a message is up, lesson and
    * line within GameStrings.aTutorialString, frames of icon shake left, and the active goal
    * phase.
    */
   private static int gTutorialStep;
   private static int gTutorialDelay;
   private static int gTutorialSpawnCount;
   private static boolean gTutorialMessageShown;
   private static int gTutorialLesson;
   private static int gTutorialLine;
   private static int gTutorialShake;
   /**
    * The three lines of the tutorial message on screen; a null first line hides the message box.
    */
   private static String[] gWordingGO = new String[3];
   private static int gTutorialPhase;
   /**
    * Index into TRANS used by drawRegion and drawTitleImage; callers that change it set it back to
    * 0 after drawing.
    */
   private static int currentTransform;
   /**
    * Loaded on the first drawText call.
    */
   private static BitmapFont fnt;
   /**
    * DirectGraphics manipulation values: 0 none, 16384 vertical flip, 8192 horizontal flip, 180,
    * 270 and 90 rotations, and 16474 and 16654, which are the vertical flip combined with 90 and
    * 270.
    */
   private static final short[] TRANS = new short[]{0, 16384, 8192, 180, 16474, 270, 90, 16654};

   /**
    * Returns the contents of record 1, or null. If the store does not exist it creates it and adds
    * one empty record, which takes id 1 as the first record in a new store, so the setRecord(1) in
    * writeRms has a record to overwrite. Other failures are printed and also give null.
    */
   private static byte[] tryLoadTinyRms() {
      byte[] buffer = null;
      RecordStore recordStore = null;

      try {
         recordStore = RecordStore.openRecordStore("BareKunckle", false);
         // An existing but empty record also comes back as null, which makes initGame write the
         // defaults.
         buffer = recordStore.getRecord(1);
         recordStore.closeRecordStore();
      } catch (RecordStoreNotFoundException var3) {
         try {
            recordStore = RecordStore.openRecordStore("BareKunckle", true);
            recordStore.addRecord((byte[])null, 0, 0);
            recordStore.closeRecordStore();
         } catch (Exception var2) {
            var2.printStackTrace();
            return null;
         }
      } catch (Exception var4) {
         var4.printStackTrace();
      }

      return buffer;
   }

   /**
    * Serialises the thirteen settings ints, the ten rank ints and the twenty rank bytes (112
    * bytes) and overwrites record 1. The store is opened without create, so it relies on
    * tryLoadTinyRms having made it; any failure is only printed.
    */
   private static void writeRms() {
      try {
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream(baos);
         dos.writeInt(gCommon_sound_Level);
         dos.writeInt(gTutorialFlags);
         dos.writeInt(gDifficulty);
         dos.writeInt(gUnlockedStage);
         dos.writeInt(gHighScore);
         dos.writeInt(gClearCount);
         dos.writeInt(gSavedContinues);
         dos.writeInt(gSavedDifficulty);
         dos.writeInt(gSavedStage);
         dos.writeInt(gSavedCharacter);
         dos.writeInt(gSavedLives);
         dos.writeInt(gSavedSpecials);
         dos.writeInt(gSavedMoney);

         // Row by row, matching the nested read loops in initGame.
         for(int i = 0; i < gLastRank.length; ++i) {
            for(int j = 0; j < gLastRank[i].length; ++j) {
               dos.writeInt(gLastRank[i][j]);
            }
         }

         for(int i = 0; i < gLastRankInfo.length; ++i) {
            for(int j = 0; j < gLastRankInfo[i].length; ++j) {
               dos.writeByte(gLastRankInfo[i][j]);
            }
         }

         for(int i = 0; i < gLastRankInfo_stageData.length; ++i) {
            for(int j = 0; j < gLastRankInfo_stageData[i].length; ++j) {
               dos.writeByte(gLastRankInfo_stageData[i][j]);
            }
         }

         byte[] temp = baos.toByteArray();
         dos.close();
         byte[] tmp = temp;
         if (temp != null) {
            RecordStore rs = null;

            try {
               rs = RecordStore.openRecordStore("BareKunckle", false);
               rs.setRecord(1, tmp, 0, tmp.length);
               rs.closeRecordStore();
            } catch (Exception var9) {
               var9.printStackTrace();
            }
         }
      } catch (Exception var10) {
         var10.printStackTrace();
      }

   }

   /**
    * Raises the high score, then inserts the score into the top five of the row chosen by type and
    * saves. Types other than 1 and 2 return before anything is written.
    */
   private static void updateLastRankData(int score, byte type, byte stage, byte level) {
      if (gHighScore < score) {
         gHighScore = score;
      }

      int key = -1;
      if (type == 1) {
         key = 0;
      } else if (type == 2) {
         key = 1;
      }

      if (key < 0) {
         return;
      } else {
         int diff = score;
         int[] _iT = new int[5];
         byte[] _bT = new byte[5];
         byte[] _bT_stageData = new byte[5];
         int iIdx = 0;

         // insert the score into the sorted top five
         for(int i = 0; i < _iT.length; ++i) {
            // Example: with row {10000, 8000, 5000, 3000, 1000} and a score of 6000, slots 0 and 1
            // copy 10000 and 8000, slot 2 takes 6000 and sets diff to 0, and slots 3 and 4 copy
            // 5000 and 3000, so 1000 drops off. Because the test is strict, a score equal to a
            // stored one goes after it, and a score equal to the last entry is not inserted.
            if (gLastRank[key][iIdx] < diff) {
               _iT[i] = diff;
               _bT[i] = stage;
               _bT_stageData[i] = level;
               diff = 0;
            } else {
               _iT[i] = gLastRank[key][iIdx];
               _bT[i] = gLastRankInfo[key][iIdx];
               _bT_stageData[i] = gLastRankInfo_stageData[key][iIdx];
               ++iIdx;
            }
         }

         // The row arrays are replaced by the new ones rather than filled in place.
         gLastRank[key] = _iT;
         gLastRankInfo[key] = _bT;
         gLastRankInfo_stageData[key] = _bT_stageData;
         writeRms();
      }
   }

   /**
    * Drops the title and background images so the memory can be reclaimed; loadImages loads them
    * again the next time the opening or menu is entered.
    */
   public static void releaseImages() {
      if (IMAGE_BK != null) {
         IMAGE_BK = null;
      }

      if (IMAGE_BACK != null) {
         IMAGE_BACK = null;
      }

      System.gc();
   }

   /**
    * super(false) keeps key events flowing to keyPressed and keyReleased, which feed KeyState.
    */
   public GameView() {
      super(false);
      this.STAGE_TABLE = new byte[]{0, 1, 2, 3, 4, 5, 7};
      this.setFullScreenMode(true);
   }

   /**
    * Sets every default first and then overrides from the record store, so a missing or unreadable
    * record leaves the defaults in place. The try around the whole body only prints failures, so a
    * failed image load leaves the rest unset.
    */
   public final void initGame() {
      try {
         isPause = false;
         System.gc();
         gCurrentScreen = 0;
         gTransScreenID = -1;
         FPS = 0;
         T1 = System.currentTimeMillis();
         T2 = 0;
         SCR_W = 176;
         SCR_H = 208;
         // The canvas buffer graphics is stored in g and shared with AnimatedSprite; everything
         // drawn into it appears at the next flushGraphics.
         AnimatedSprite.setGraphics(g = this.getGraphics());
         if (IMAGE_PANEL_NUM == null) {
            IMAGE_PANEL_NUM = SpriteMath.loadImage("status_all");
         }

         if (IMAGE_EDGE == null) {
            IMAGE_EDGE = SpriteMath.loadImage("add0.png");
         }

         gCommon_sound_Level = 2;
         Camera.setVolume(aVolume[gCommon_sound_Level]);
         gTutorialFlags = 3;
         gDifficulty = 1;
         gUnlockedStage = 1;
         gClearCount = 0;
         gSavedStage = 0;
         gSavedDifficulty = 0;
         gSavedContinues = 3;
         gSavedCharacter = 1;
         gSavedLives = 2;
         gSavedSpecials = 1;
         gSavedMoney = 0;
         gHighScore = 10000;

         // The default top five is 10000 down to 1000 in each row, with stage and difficulty bytes
         // of 1.
         for(int i = 0; i < gLastRank.length; ++i) {
            gLastRank[i] = new int[]{10000, 8000, 5000, 3000, 1000};

            for(int j = 0; j < gLastRank[i].length; ++j) {
               gLastRankInfo[i][j] = 1;
               gLastRankInfo_stageData[i][j] = 1;
            }
         }

         gCurrentPlayingNo = 1;
         gRoleSelectedIdx = 1;
         gCurrentDifficulty = 0;
         gBossEnemyTypeIdx = 0;
         this.setFlagAndReset(0, 0);
         byte[] br = tryLoadTinyRms();
         if (br == null) {
            writeRms();
         } else {
            try {
               ByteArrayInputStream bais = new ByteArrayInputStream(br);
               DataInputStream dis = new DataInputStream(bais);
               // Values are read into temporaries and assigned only after every read succeeds. A
               // short or damaged record throws before any field changes, and the defaults set
               // above stay.
               int[] _i = new int[13];
               int[][] _iT = new int[2][5];
               byte[][] _bT = new byte[2][5];
               byte[][] _bT_stageData = new byte[2][5];

               for(int i = 0; i < _i.length; ++i) {
                  _i[i] = dis.readInt();
               }

               for(int i = 0; i < _iT.length; ++i) {
                  for(int j = 0; j < _iT[i].length; ++j) {
                     _iT[i][j] = dis.readInt();
                  }
               }

               for(int i = 0; i < _bT.length; ++i) {
                  for(int j = 0; j < _bT[i].length; ++j) {
                     _bT[i][j] = dis.readByte();
                  }
               }

               for(int i = 0; i < _bT_stageData.length; ++i) {
                  for(int j = 0; j < _bT_stageData[i].length; ++j) {
                     _bT_stageData[i][j] = dis.readByte();
                  }
               }

               gCommon_sound_Level = _i[0];
               gTutorialFlags = _i[1];
               gDifficulty = _i[2];
               gUnlockedStage = _i[3];
               gHighScore = _i[4];
               gClearCount = _i[5];
               gSavedContinues = _i[6];
               gSavedDifficulty = _i[7];
               gSavedStage = _i[8];
               gSavedCharacter = _i[9];
               gSavedLives = _i[10];
               gSavedSpecials = _i[11];
               gSavedMoney = _i[12];
               gLastRank = _iT;
               gLastRankInfo = _bT;
               gLastRankInfo_stageData = _bT_stageData;
               dis.close();
            } catch (Exception var12) {
               var12.printStackTrace();
            }
         }

         // Centres the play area. For 176 by 208: X = 88 - 88 = 0 and Y = 104 - 90 = 14. Both are
         // clamped at 0 for screens smaller than the area.
         GAMESCR_WIDTH = SCR_W;
         GAMESCR_HEIGHT = 180;
         GAMESCR_HALF_WIDTH = GAMESCR_WIDTH / 2;
         GAMESCR_HALF_HEIGHT = GAMESCR_HEIGHT / 2;
         X = SCR_W / 2 - GAMESCR_HALF_WIDTH;
         Y = SCR_H / 2 - GAMESCR_HALF_HEIGHT;
         if (X < 0) {
            X = 0;
         }

         if (Y < 0) {
            Y = 0;
         }

         KeyState.initialize();
         clearScreen();
      } catch (Exception var13) {
         var13.printStackTrace();
      }

   }

   /**
    * Resets drawTrans to its first step and asks for the stage-clear screen 15 from the next
    * frame.
    */
   public static void startStageClear() {
      drawTrans((Graphics)null, true, false);
      setState(15);
   }

   /**
    * Passing -X and -Y undoes the offset, so the clip and the black fill cover the whole screen,
    * the soft key strip included.
    */
   public static void clearScreen() {
      setDrawTransform(0);
      setClipRect(g, -X, -Y, SCR_W, SCR_H);
      g.setColor(c_black);
      fillArea(g, -X, -Y, SCR_W, SCR_H);
   }

   /**
    * Only records the request; runFrame switches at the start of its next frame. Entering the
    * pause screen 21 remembers the current screen so Resume can return to it.
    */
   public static void setState(int next) {
      if (next == 21) {
         gSubState = gCurrentScreen;
      }

      gTransScreenID = next;
   }

   /**
    * While paused it only pauses the sound each frame, with no input, update or drawing. Otherwise
    * it reads input, applies a pending screen change, runs the current screen, paints the soft key
    * labels, flushes and updates the sound.
    */
   public final void runFrame() {
      if (isPause) {
         Camera.pause();
      } else {
         // First frame after a pause: resume the sound, drop keys held during the pause, and let
         // the world resume on the gameplay screens 13 to 19.
         if (isPauseLastFrame) {
            Camera.resume();
            KeyState.resetInput();
            if (gCurrentScreen >= 13 && gCurrentScreen <= 19) {
               World.onResume();
            }

            isPauseLastFrame = false;
         }

         clearScreen();

         try {
            KeyState.poll();
            KeyState.update();
            boolean isChangeState = false;
            // isChangeState is true only on the first frame of a screen, and the cases use it for
            // their one-time setup.
            if (gTransScreenID != -1) {
               gCurrentScreen = gTransScreenID;
               gTransScreenID = -1;
               isChangeState = true;
            }

            switch(gCurrentScreen) {
            // Boot screen: saves the settings, creates the menu and moves to screen 2.
            case 0:
               KeyState.clearState();
               isShowLoading = false;
               writeRms();
               if (this.menu == null) {
                  this.menu = new Menu();
               }

               setState(2);
               break;
            // Opening: text starts at y 190 (48640 / 256) and rises one pixel per frame. With 20
            // lines it ends when the top passes -250, after 441 frames, or at once on the right
            // soft key.
            case 1:
               if (isChangeState) {
                  openingTimer = 0;
                  loadImages();
                  IMAGE_BACK_POSX = 0;
                  gStoryPosiY = 48640;
                  Camera.play(0, false);
               }

               // With a 176-pixel image the offset runs 0, -1, ..., -175, 0. drawAnimationOpening
               // draws the image twice side by side, so the scroll has no gap.
               IMAGE_BACK_POSX = (IMAGE_BACK_POSX - 1) % IMAGE_BACK.getWidth();
               if ((gStoryPosiY -= 256) >> 8 < -GameStrings.aOpeningString.length * 12 - 10) {
                  setState(6);
               }

               this.setFlag(0, 0);
               this.setFlag(1, 17);
               if (KeyState.isJustPressed(262144)) {
                  setState(6);
               }

               drawAnimationOpening();
               break;
            // Choice screen driven by Menu: answer 1 turns sound on (level 2 if it was off),
            // answer 2 mutes, and answer 3 goes on to the opening.
            case 2:
               if (KeyState.isJustPressed(196640)) {
                  Menu.moveUp();
               } else if (KeyState.isJustPressed(262144)) {
                  Menu.moveDown();
               }

               int titlei = Menu.pollChoice();
               if (titlei == 1) {
                  if (gCommon_sound_Level == 0) {
                     gCommon_sound_Level = 2;
                  }

                  Camera.setVolume(aVolume[gCommon_sound_Level]);
               } else if (titlei == 2) {
                  gCommon_sound_Level = 0;
                  Camera.setVolume(aVolume[gCommon_sound_Level]);
               } else if (titlei == 3) {
                  setState(1);
               }

               Menu.draw(g, SCR_W, SCR_H);
               break;
            // Quit screen, reached from the exit confirm.
            case 3:
               if (KeyState.isJustPressed(196640)) {
                  Menu.moveUp();
               } else if (KeyState.isJustPressed(262144)) {
                  Menu.moveDown();
               }

               Main.requestStop();
               break;
            // Reached after the final stage is cleared; StageRunner is reset on entry and then
            // updated and drawn each frame.
            case 4:
               if (isChangeState) {
                  StageRunner.reset();
               }

               handleMenuInput();
               this.setFlag(1, 17);
               StageRunner.update();
               StageRunner.paint(g);
               break;
            // Tutorial: loads stage 0 with character 1 on entry and shows the loading screen while
            // it does.
            case 5:
               if (isChangeState) {
                  animInit();
                  gCharacter[0] = 1;
                  World.loadStage(0, 0, true, 0);
                  isShowLoading = false;
                  gTutorialStep = 0;
                  gTutorialMessageShown = false;
               }

               handleMenuInput();
               // The right label depends on how the tutorial was entered: from Start (1) or from
               // the tutorial entry (3).
               if (gStartMode == 1) {
                  this.setFlag(1, 17);
               } else if (gStartMode == 3) {
                  this.setFlag(1, 9);
               }

               // Once updateTutorial returns true it has already chosen the next screen, so no
               // world code runs that frame. While a message is up, the world steps but actors,
               // particles and spawns are frozen.
               if (!updateTutorial()) {
                  World.worldReady = true;
                  World.step();
                  if (!gTutorialMessageShown) {
                     World.updateActors();
                     World.updateParticles();
                     World.updateSpawns();
                  }

                  drawTutorial(g);
                  if (!gTutorialMessageShown) {
                     World.drawOverlay();
                  }
               }
               break;
            // Main menu: entering resets the page machine to page 0 and loads the background and
            // title images.
            case 6:
               if (isChangeState) {
                  gTransID = 0;
                  gTrans_ID = -1;
                  gFadeTargetScreen = -1;
                  giSelectMenu = 0;
                  giTitleScrlCur = 0;
                  gInfoSelectBtnPos = 0;
                  isAutoAdvance = false;
                  loadImages();
                  KeyState.resetInput();
               }

               this.updateMenu();
               drawMenu(g, GAMESCR_HALF_WIDTH, GAMESCR_HALF_HEIGHT);
               break;
            // 10 starts a new game with fixed values and 11 restores the saved run. Both fall
            // through to 12, which loads the stage.
            case 10:
            case 11:
               this.setFlagAndReset(0, 0);
               if (gCurrentScreen == 10) {
                  gContinues[0] = 3;
                  gCurrentDifficulty = gDifficulty;
                  if (gIsUseRoleSelectedIdx) {
                     gCurrentPlayingNo = gRoleSelectedIdx;
                  } else {
                     gCurrentPlayingNo = 1;
                  }

                  gLives[0] = 2;
                  // Easy difficulty (0) starts with two specials, the others with one.
                  gSpecials[0] = gCurrentDifficulty == 0 ? 2 : 1;
                  gMoney[0] = 0;
               } else {
                  gContinues[0] = gSavedContinues;
                  gCurrentDifficulty = gSavedDifficulty;
                  gCurrentPlayingNo = gSavedStage;
                  gCharacter[0] = gSavedCharacter;
                  gLives[0] = gSavedLives;
                  gSpecials[0] = gSavedSpecials;
                  gMoney[0] = gSavedMoney;
               }

               // Both paths end with character index 1.
               gCharacter[0] = 1;
            // Loads the stage for the current playing number behind the loading screen, resets
            // drawTrans and shows the stage banner on screen 13.
            case 12:
               animInit();
               World.loadStage(this.STAGE_TABLE[gCurrentPlayingNo], gCurrentDifficulty, true, 0);
               isShowLoading = false;
               clearScreen();
               drawTrans((Graphics)null, true, true);
               setState(13);
               break;
            // 13 plays the stage banner over the running world with no input labels; 14 is normal
            // play.
            case 13:
            case 14:
               World.step();
               World.updateActors();
               World.updateParticles();
               World.updateSpawns();
               World.draw(g);
               World.drawOverlay();
               // drawTrans returns -1 once the banner has slid out, which hands control to the
               // player.
               if (gCurrentScreen == 13 && drawTrans(g, false, true) < 0) {
                  setState(14);
               }

               if (gCurrentScreen == 13) {
                  this.setFlagAndReset(0, 0);
               } else {
                  this.setFlag(0, 7);
                  // The left soft key pauses. The right label shows the special prompt only when
                  // the world allows a special and one is left.
                  if (KeyState.isJustPressed(131072)) {
                     setState(21);
                  } else if (World.specialReady && gSpecials[0] > 0) {
                     this.setFlag(1, 16);
                  } else {
                     this.setFlag(1, 15);
                  }
               }
               break;
            // Stage-clear tally: the world keeps stepping while drawTrans slides in the banner and
            // adds the three point pools to the money, then moves to screen 20.
            case 15:
               this.setFlagAndReset(0, 0);
               World.cameraMode = 3;
               World.step();
               World.updateActors();
               World.draw(g);
               if (drawTrans(g, false, false) < 0) {
                  setState(20);
               } else {
                  World.drawOverlay();
               }
               break;
            // 17 is the offer dialog: it clears input on entry and then shares 16's per-frame
            // work. Only 16 clears enemies and runs spawns, and only 17 runs updateOffer.
            case 17:
               if (isChangeState) {
                  KeyState.resetInput();
               }
            case 16:
               this.setFlagAndReset(0, 0);
               World.step();
               if (gCurrentScreen == 16) {
                  World.clearEnemies();
               }

               World.updateActors();
               if (gCurrentScreen == 16) {
                  World.updateSpawns();
               }

               World.draw(g);
               World.drawOverlay();
               if (gCurrentScreen == 17) {
                  updateOffer();
               }
               break;
            case 18:
               if (isChangeState) {
                  World.reset();
               }

               this.setFlagAndReset(0, 0);
               World.step();
               World.setLighting(1536);
               World.updateActors();
               World.draw(g);
               World.drawOverlay();
               World.prepareFrame();
               World.drawTimer(g, GAMESCR_HALF_WIDTH);
               break;
            // Game end: step 0 records the score (except in stage-select play) and plays a sound,
            // step 1 waits for a confirm key or 51 frames, and step 2 unloads the stage and opens
            // the ranking.
            case 19:
               if (isChangeState) {
                  gGameEndStep = 0;
               }

               this.setFlagAndReset(0, 0);
               World.step();
               World.setLighting(1536);
               World.updateActors();
               World.draw(g);
               drawRegion(g, IMAGE_PANEL_NUM, GAMESCR_HALF_WIDTH - 41, 80, 97, 137, 38, 8);
               drawRegion(g, IMAGE_PANEL_NUM, GAMESCR_HALF_WIDTH + 3, 80, 135, 137, 38, 8);
               World.drawOverlay();
               switch(gGameEndStep) {
               case 0:
                  if (!gIsUseRoleSelectedIdx) {
                     updateLastRankData(gMoney[0], (byte)World.rankOf(gCharacter[0]), (byte)World.stage, (byte)World.difficulty);
                  }

                  Camera.play(11, false);
                  iTmp = 0;
                  ++gGameEndStep;
                  break;
               case 1:
                  if (KeyState.isFresh(66913) || ++iTmp > 50) {
                     ++gGameEndStep;
                  }
                  break;
               case 2:
                  World.unloadStage();
                  isShowRanking = true;
                  isAutoAdvance = true;
                  setState(6);
               }
               break;
            // After the stage-clear tally: advance to the next stage, finish the game, or return
            // to the menu.
            case 20:
               this.setFlagAndReset(0, 0);
               World.cameraMode = 2;
               World.step();
               World.updateActors();
               World.draw(g);
               clearScreen();
               World.unloadStage();
               if (gIsUseRoleSelectedIdx) {
                  isShowRanking = false;
                  gReturnToStageSelect = true;
                  setState(6);
               } else {
                  // Example: clearing playing number 3 raises gUnlockedStage to at least 3, saves
                  // a run snapshot with playing number 4 and loads it through screen 12. The range
                  // 1..5 excludes 0 and the final index 6.
                  if (gCurrentPlayingNo > 0 && gCurrentPlayingNo < this.STAGE_TABLE.length - 1) {
                     if (gUnlockedStage < gCurrentPlayingNo) {
                        gUnlockedStage = gCurrentPlayingNo;
                        writeRms();
                     }

                     ++gCurrentPlayingNo;
                     gSavedContinues = gContinues[0];
                     gSavedDifficulty = World.difficulty;
                     gSavedStage = gCurrentPlayingNo;
                     gSavedCharacter = gCharacter[0];
                     gSavedLives = gLives[0];
                     gSavedSpecials = gSpecials[0];
                     gSavedMoney = gMoney[0];
                     writeRms();
                     setState(12);
                  } else if (gCurrentPlayingNo == this.STAGE_TABLE.length - 1) {
                     if (gUnlockedStage < this.STAGE_TABLE.length - 1) {
                        gUnlockedStage = this.STAGE_TABLE.length - 1;
                     }

                     ++gClearCount;
                     updateLastRankData(gMoney[0], (byte)World.rankOf(gCharacter[0]), (byte)World.stage, (byte)World.difficulty);
                     writeRms();
                     setState(4);
                  } else {
                     isShowRanking = false;
                     setState(6);
                  }
               }
               break;
            // Pause menu. On entry it resets to the main page and stops the music, which Resume
            // restarts.
            case 21:
               if (isChangeState) {
                  gHelpMenuSelectedPos = 0;
                  gPauseCursor = 0;
                  Camera.stop();
               }

               this.setFlagAndReset(0, 0);
               handleMenuInput();
               switch(gHelpMenuSelectedPos) {
               case 0:
                  // The main page cursor wraps over three rows: Resume, Quit (opens the confirm
                  // page) and Help (opens the help pages).
                  if (KeyState.isJustPressed(8192)) {
                     if (--gPauseCursor < 0) {
                        gPauseCursor = 2;
                     }
                  } else if (KeyState.isJustPressed(32768) && ++gPauseCursor > 2) {
                     gPauseCursor = 0;
                  }

                  if (KeyState.isJustPressed(66913)) {
                     switch(gPauseCursor) {
                     case 0:
                        Camera.play(6, true);
                        setState(gSubState);
                        break;
                     case 1:
                        gHelpMenuSelectedPos = 1;
                        gPauseCursor = 1;
                        break;
                     case 2:
                        gHelpMenuSelectedPos = 2;
                        gPauseCursor = 0;
                     }
                  }
                  break;
               case 1:
                  if (KeyState.isJustPressed(8192)) {
                     if (--gPauseCursor < 0) {
                        gPauseCursor = 1;
                     }
                  } else if (KeyState.isJustPressed(32768) && ++gPauseCursor > 1) {
                     gPauseCursor = 0;
                  }

                  // On the confirm page, row 0 unloads the stage and returns to the menu, and row
                  // 1 goes back to the main page.
                  if (KeyState.isJustPressed(66913)) {
                     switch(gPauseCursor) {
                     case 0:
                        World.unloadStage();
                        isShowRanking = false;
                        gReturnToStageSelect = false;
                        gReturnToTutorial = false;
                        setState(6);
                        break;
                     case 1:
                        gHelpMenuSelectedPos = 0;
                        gPauseCursor = 0;
                     }
                  }
                  break;
               case 2:
                  // Help pages are clamped at both ends. Confirm returns to the main page with the
                  // cursor on Help (row 2).
                  if (KeyState.isJustPressed(4096)) {
                     if (--gPauseCursor < 0) {
                        gPauseCursor = 0;
                     }
                  } else if (KeyState.isJustPressed(16384)) {
                     if (++gPauseCursor > GameStrings.aHelpString.length - 1) {
                        gPauseCursor = GameStrings.aHelpString.length - 1;
                     }
                  } else if (KeyState.isJustPressed(66913)) {
                     gHelpMenuSelectedPos = 0;
                     gPauseCursor = 2;
                  }
               }

               // Skips drawing on the frame that quits to the menu, because the stage has just
               // been unloaded.
               if (gCurrentScreen == 21 && gTransScreenID != 6) {
                  int cx = GAMESCR_HALF_WIDTH;
                  int cy = GAMESCR_HALF_HEIGHT;
                  World.draw(g);
                  g.setFont(fntXSmall);
                  g.setColor(c_white);
                  switch(gHelpMenuSelectedPos) {
                  case 0:
                     drawPanel(g, cx, cy, 24, 12);
                     drawText(g, GameStrings.aWordingStrings[12], cx - 55, cy - 15, 0);
                     drawText(g, GameStrings.aWordingStrings[13], cx - 55, cy + 5, 0);
                     drawText(g, GameStrings.aWordingStrings[14], cx - 55, cy + 25, 0);
                     drawArrow(g, cx - 65, cy - 25 + gPauseCursor * 20, true);
                     break;
                  case 1:
                     drawPanel(g, cx, cy, 26, 12);
                     drawText(g, GameStrings.aWordingStrings[15], cx, cy - 22, 17);
                     drawText(g, GameStrings.aWordingStrings[19], cx, cy - 4, 17);
                     drawText(g, GameStrings.aWordingStrings[8], cx, cy + 14, 17);
                     drawText(g, GameStrings.aWordingStrings[9], cx, cy + 32, 17);
                     drawArrow(g, cx - 30, cy + 5 + gPauseCursor * 18, true);
                     break;
                  case 2:
                     drawPanel(g, cx, cy, 29, 29);
                     drawHelpPage(g, cx, cy, gPauseCursor);
                  }
               }
               break;
            default:
               break;
            }

            g.setColor(255, 255, 255);
            g.setFont(fntXSmall);
            setClipRect(g, 0, 0, SCR_W, SCR_H);
            // Anchor 36 is bottom plus left, and anchor 40 bottom plus right. drawText adds X and
            // Y back, so the labels sit on the real bottom corners at x 0 and SCR_W, y SCR_H.
            drawText(g, GameStrings.aSoftKeyString[indexAtSoftLable[0]], 0, SCR_H - Y, 36);
            drawText(g, GameStrings.aSoftKeyString[indexAtSoftLable[1]], SCR_W - X, SCR_H - Y, 40);
            this.flushGraphics();
            Camera.update();
            ++FPS;
            // FPS counts frames and is reset once at least a second has passed since T1.
            if (System.currentTimeMillis() - T1 >= 1000L) {
               FPS = 0;
               T1 = System.currentTimeMillis();
            }

            // A settings change sets T2 to a few frames; the write happens on the frame it counts
            // down to 0, and only once.
            if (T2 > 0 && --T2 == 0) {
               writeRms();
            }
         } catch (Exception var20) {
            var20.printStackTrace();
         }

      }
   }

   /**
    * Restarts the loading animation and turns on the loading screen for the next drawLoading
    * calls.
    */
   private static void animInit() {
      animCnt = 0;
      animCurrentIdxInAnimD = 0;
      anim = animD[animCurrentIdxInAnimD];
      isShowLoading = true;
   }

   /**
    * Draws a full loading frame and flushes it at once, so the screen updates even when called in
    * the middle of a stage or image load. It does nothing unless isShowLoading is set.
    */
   public static void drawLoading() {
      if (isShowLoading) {
         Camera.stopAll();
         Graphics g2 = g;
         String str = GameStrings.aWordingStrings[0];
         setFlag(0, 0);
         setFlag(1, 0);
         g2.setColor(c_black);
         fillArea(g2, 0, 0, SCR_W, SCR_H);
         g2.setFont(fntXSmall);
         int x = GAMESCR_HALF_WIDTH - fntXSmall.stringWidth(GameStrings.aWordingStrings[0]) / 2;

         // The dots cycle from none to four, changing every second call.
         for(int i = 0; i < loadingFrame / 2 % 5; ++i) {
            str = str + ".";
         }

         g2.setColor(WORD_COLOR_BLUE);
         drawText(g2, str, x, 155, 0);
         // isShowLoading is cleared around the sprite load, so any drawLoading call made during
         // that load returns at once.
         if (World.sprites[1] == null) {
            isShowLoading = false;
            World.loadSprite(1, 0, true);
            isShowLoading = true;
         }

         AnimatedSprite spr = World.sprites[1];
         int[] a = animD;
         ++animCnt;
         int frameCnt = spr.getAnimationLength();
         // After the last frame of the current animation (or at once if it has none), the next id
         // in animD is used, wrapping from the end back to the start.
         if (frameCnt < 1 || animCnt >= frameCnt - 1) {
            animCnt = 0;
            if (++animCurrentIdxInAnimD > a.length - 1) {
               animCurrentIdxInAnimD = 0;
            }

            anim = a[animCurrentIdxInAnimD];
         }

         AnimatedSprite actor = World.sprites[1];
         int x1 = GAMESCR_HALF_WIDTH << 12;
         AnimatedSprite.setGraphics(g2);
         actor.setAnimation(anim);
         // The sprite is drawn at x = 88 * 4 / 3 = 117, right of centre.
         actor.draw((x1 >> 12 << 2) / 3, 146, animCnt, 0);
         Main.gameView.flushGraphics();
         ++loadingFrame;
      }

   }

   // soft key 1 cycles the sound level
   private static void handleMenuInput() {
      // Shared by the menu-like screens. The left soft key cycles the sound level 0 to 3 and
      // schedules a save 8 frames later. The left label always shows the current level. Going from
      // silent to audible restarts the music of the current screen.
      int tmp = gCommon_sound_Level;
      if (KeyState.isJustPressed(131072)) {
         ++gCommon_sound_Level;
         if (gCommon_sound_Level > 3) {
            gCommon_sound_Level = 0;
         }

         T2 = 8;
      }

      setFlag(0, 3 + gCommon_sound_Level);
      Camera.setVolume(aVolume[gCommon_sound_Level]);
      if (tmp == 0 && gCommon_sound_Level > 0) {
         if (gCurrentScreen == 4) {
            Camera.play(13, true);
         } else if (gCurrentScreen == 5) {
            Camera.play(6, true);
         } else if (gCurrentScreen == 1) {
            Camera.play(0, false);
         } else if (gCurrentScreen == 6) {
            Camera.play(0, true);
         }
      }

   }

   /**
    * Adds money except during the tutorial, capped at 9999999. A life is gained, up to 9, when the
    * total passes a multiple of 100000 (easy) or 200000. Example: 95000 + 10000 = 105000 changes
    * the quotient from 0 to 1 and gives one life. A single add that crosses two multiples still
    * gives only one.
    */
   public static void addMoney(int money) {
      if (gCurrentScreen != 5) {
         int lv = World.difficulty == 0 ? 100000 : 200000;
         int oM = gMoney[0] / lv;
         gMoney[0] += money;
         if (gMoney[0] > 9999999) {
            gMoney[0] = 9999999;
         }

         if (gMoney[0] / lv != oM && gLives[0] < 9) {
            ++gLives[0];
         }

      }
   }

   // returns the current step, or -1 once the transition is over
   private static int drawTrans(Graphics g, boolean isInit, boolean showStage) {
      // Left edge of the 180-pixel-wide banner layout, which is -2 on a 176-pixel-wide area.
      int posi = (GAMESCR_WIDTH - 180) / 2;
      if (isInit) {
         gTransSubID = 0;
         return 0;
      } else if (Main.slowFrames > 0) {
         return 0;
      } else {
         if (!showStage) {
            World.cameraMode = 2;
         }

         // Steps: 0 sets up and falls into 1, where the banner slides in. 2 holds it. Then the
         // stage intro goes to 3, where it slides out. The tally instead goes to 4 (point rows
         // slide in), 5 to 7 (move points A, B and C into the money), 8 (move any remainder), 9
         // (pause) and 10 (done).
         switch(gTransSubID) {
         case 0:
            World.cameraMode = 2;
            // Start offsets in pixels: the left piece and the point rows 320 pixels to the right,
            // the number 240 pixels above, and the right piece 320 pixels to the left.
            TransPosiX = 1310720;
            eX = -983040;
            eY = -1310720;
            fX = 1310720;
            fY = -1310720;
            fZ = 1310720;
            trans_delay = 0;
            gTransSubID = 1;
         case 1:
            World.cameraMode = 2;
            if (showStage) {
               g.setColor(c_black);
               fillArea(g, 0, 0, SCR_W, SCR_H);
            }

            TransPosiX = SpriteMath.approach(TransPosiX, 0, 3, 163840);
            eX = SpriteMath.approach(eX, 0, 3, 163840);
            eY = SpriteMath.approach(eY, 0, 3, 163840);
            // After 19 frames the banner is in place; the tally plays a sound at this point.
            if (trans_delay > 18) {
               if (!showStage) {
                  Camera.play(10, false);
               }

               trans_delay = 0;
               ++gTransSubID;
            }
            break;
         case 2:
            if (!showStage) {
               Fighter player = World.findPlayer();
               if (player != null) {
                  int state = player.state;
                  if (state != 3 && state != 4) {
                     World.cameraMode = 2;
                  }
               }
            }

            // Holds for 37 frames. The tally skips step 3 by adding 2 and goes to the point rows.
            if (trans_delay > 36) {
               trans_delay = 0;
               if (showStage) {
                  ++gTransSubID;
               } else {
                  gTransSubID += 2;
               }
            }
            break;
         case 3:
            // Slides the pieces out 32 pixels per frame and ends after 9 frames, since trans_delay
            // was reset on leaving step 2.
            TransPosiX += 131072;
            eX -= 131072;
            eY -= 131072;
            if (trans_delay > 8) {
               return -1;
            }
            break;
         case 4:
            fX = SpriteMath.approach(fX, 0, 3, 163840);
            fY = SpriteMath.approach(fY, 0, 3, 163840);
            fZ = SpriteMath.approach(fZ, 0, 3, 163840);
            if (trans_delay > 20) {
               trans_delay = 0;
               ++gTransSubID;
            }
            break;
         case 5:
            // Moves points into the money 1000 per frame. Example: 2500 points take three frames
            // (1000, 1000, 500). A confirm key jumps to step 8, which moves the rest at once.
            if (World.pointsA > 1000) {
               addMoney(1000);
               World.pointsA -= 1000;
            } else {
               addMoney(World.pointsA);
               World.pointsA = 0;
               ++gTransSubID;
            }

            if (KeyState.isJustPressed(66913)) {
               gTransSubID = 8;
            }
            break;
         case 6:
            if (World.pointsB > 1000) {
               addMoney(1000);
               World.pointsB -= 1000;
            } else {
               addMoney(World.pointsB);
               World.pointsB = 0;
               ++gTransSubID;
            }

            if (KeyState.isJustPressed(66913)) {
               gTransSubID = 8;
            }
            break;
         case 7:
            if (World.pointsC > 1000) {
               addMoney(1000);
               World.pointsC -= 1000;
            } else {
               addMoney(World.pointsC);
               World.pointsC = 0;
               ++gTransSubID;
            }

            if (KeyState.isJustPressed(66913)) {
               gTransSubID = 8;
            }
            break;
         case 8:
            addMoney(World.pointsA);
            World.pointsA = 0;
            addMoney(World.pointsB);
            World.pointsB = 0;
            addMoney(World.pointsC);
            Camera.stop();
            World.pointsC = 0;
            trans_delay = 0;
            ++gTransSubID;
            break;
         case 9:
            if (trans_delay > 32 || KeyState.isJustPressed(66913)) {
               ++gTransSubID;
            }
            break;
         case 10:
            return -1;
         default:
            break;
         }

         // Draws the two banner pieces and, between them, the digit picked by the current playing
         // number from a 12-pixel-wide strip.
         drawRegion(GameView.g, IMAGE_PANEL_NUM, posi + (TransPosiX >> 12) + 15, 70, 0, 81, 60, 12);
         drawRegion(GameView.g, IMAGE_PANEL_NUM, posi + 85, (eX >> 12) + 70, 48 + (gCurrentPlayingNo - 1) * 12, 93, 12, 12);
         drawRegion(GameView.g, IMAGE_PANEL_NUM, posi + (eY >> 12) + 105, 70, showStage ? 120 : 60, 81, 60, 12);
         if (!showStage) {
            World.drawPointsA(g, posi + (fX >> 12) + 160, 105, World.pointsA);
            World.drawPointsB(g, posi + (fY >> 12) + 160, 121, World.pointsB);
            World.drawPointsC(g, posi + (fZ >> 12) + 160, 136, World.pointsC);
         }

         ++trans_delay;
         return gTransSubID;
      }
   }

   /**
    * Loads only the images that are missing, showing the loading screen before each load.
    */
   private static void loadImages() {
      animInit();
      if (IMAGE_BK == null) {
         drawLoading();
         IMAGE_BK = SpriteMath.loadImage("bk_title");
      }

      if (IMAGE_BACK == null) {
         drawLoading();
         IMAGE_BACK = SpriteMath.loadImage("opening");
      }

      isShowLoading = false;
   }

   /**
    * Opens the main menu page with the cursor on the given entry and starts the menu music.
    */
   private static void initStageMenu(int last_selected_pos) {
      gTrans_ID = 2;
      gReturnToTutorial = false;
      gReturnToStageSelect = false;
      gInfoSelectBtnPos = 2;
      giSelectMenu = last_selected_pos;
      Camera.play(0, true);
   }

   /**
    * Sub-state machine of the menu screen. A pending gTrans_ID becomes gTransID at the start of
    * the call, with isJustEntered set for that one call, so most page changes show on the next
    * frame.
    */
   private void updateMenu() {
      boolean isJustEntered = false;
      if (gTrans_ID != -1) {
         gTransID = gTrans_ID;
         gTrans_ID = -1;
         isJustEntered = true;
      }

      switch(gTransID) {
      // Page 0 routes the menu entry: back to stage select or the tutorial entry, to the ranking
      // after game end, or on to the title page.
      case 0:
         giSelectMenu = 0;
         gInfoSelectBtnPos = 1;
         gTrans_ID = -1;
         gFadeTargetScreen = -1;
         isAutoAdvance = false;
         isJustEntered = true;
         if (gReturnToStageSelect) {
            initStageMenu(1);
            return;
         }

         if (gReturnToTutorial) {
            initStageMenu(2);
            return;
         }

         // The recursive call applies the ranking page in the same frame, so the title never shows
         // in between.
         if (isShowRanking) {
            isAutoAdvance = true;
            Camera.play(10, false);
            gTrans_ID = 8;
            this.updateMenu();
            return;
         }

         gTransID = 1;
      // Title page. The intro runs for 11 frames before any input is taken. After 320 frames
      // without a choice, the ranking is shown as an attract loop.
      case 1:
         if (isJustEntered) {
            giSelectMenu = 0;
            giTitleScrlCur = 0;
            setFlag(0, 0);
            setFlag(1, 0);
            Camera.play(0, true);
         }

         IMAGE_BACK_POSX = (IMAGE_BACK_POSX - 1) % IMAGE_BACK.getWidth();
         gInfoSelectBtnPos = 1;
         ++giTitleScrlCur;
         if (giTitleScrlCur > 320) {
            iStateCount = 0;
            isAutoAdvance = true;
            gTrans_ID = 12;
            return;
         }

         if (giTitleScrlCur == 45) {
            System.gc();
         }

         if (giTitleScrlCur > 11) {
            handleMenuInput();
            setFlag(1, 14);
            // The right soft key asks to exit, and any confirm key opens the main menu.
            if (KeyState.isJustPressed(262144)) {
               gTrans_ID = 5;
               System.gc();
               return;
            }

            if (KeyState.isJustPressed(66913)) {
               iStateCount = 0;
               gTrans_ID = 2;
               gStartMode = 0;
               System.gc();
               return;
            }
         }
         break;
      // Main menu page with seven entries, 0 to 6, wrapping at both ends. The right soft key
      // returns to the title.
      case 2:
         ++giTitleScrlCur;
         gInfoSelectBtnPos = 2;
         handleMenuInput();
         setFlag(1, 11);
         if (KeyState.isJustPressed(262144)) {
            gTrans_ID = 1;
         } else if (KeyState.isJustPressed(8192)) {
            --giSelectMenu;
            if (giSelectMenu < 0) {
               giSelectMenu = 6;
            }
         } else if (KeyState.isJustPressed(32768)) {
            ++giSelectMenu;
            if (giSelectMenu > 6) {
               giSelectMenu = 0;
            }
         } else if (KeyState.isJustPressed(16384)) {
            // Left and right change the stage picked on entry 1, wrapping within
            // 1..gUnlockedStage, and only once a second stage is unlocked.
            if (giSelectMenu == 1 && gUnlockedStage > 1) {
               ++gRoleSelectedIdx;
               if (gRoleSelectedIdx > gUnlockedStage) {
                  gRoleSelectedIdx = 1;
               }
            }
         } else if (KeyState.isJustPressed(4096)) {
            if (giSelectMenu == 1 && gUnlockedStage > 1) {
               --gRoleSelectedIdx;
               if (gRoleSelectedIdx < 1) {
                  gRoleSelectedIdx = gUnlockedStage;
               }
            }
         } else if (KeyState.isJustPressed(66913)) {
            gReturnToStageSelect = false;
            gReturnToTutorial = false;
            switch(giSelectMenu) {
            case -20:
               gTrans_ID = 14;
               return;
            // Start plays the tutorial first while its not-seen bit is set, and otherwise a new
            // game. If a run is saved, the continue-or-new page opens first; its new-game choice
            // goes to screen 10.
            case 0:
               if ((gTutorialFlags & 2) != 0) {
                  gFadeTargetScreen = 5;
               } else {
                  gFadeTargetScreen = 10;
               }

               gStartMode = 1;
               iStateCount = 12;
               if (gSavedStage > 0) {
                  gTrans_ID = 6;
               } else {
                  gRoleSelectedIdx = 1;
                  gTrans_ID = 10;
               }

               gIsUseRoleSelectedIdx = false;
               return;
            // Stage select does nothing until a second stage is unlocked. It starts a new game at
            // the picked stage, since screen 10 then uses gRoleSelectedIdx.
            case 1:
               if (gUnlockedStage > 1) {
                  gIsUseRoleSelectedIdx = true;
                  gReturnToStageSelect = true;
                  gFadeTargetScreen = 10;
                  gStartMode = 2;
                  iStateCount = 12;
                  gTrans_ID = 10;
               }
               return;
            case 2:
               gReturnToTutorial = true;
               gFadeTargetScreen = 5;
               gStartMode = 3;
               iStateCount = 12;
               gTrans_ID = 10;
               return;
            case 3:
               gTrans_ID = 8;
               isAutoAdvance = false;
               return;
            case 4:
               gTrans_ID = 3;
               gStartMode = 4;
               return;
            case 5:
               gTrans_ID = 4;
               return;
            case 6:
               gTrans_ID = 13;
               break;
            default:
               break;
            }
            return;
         }
         break;
      // Difficulty page: 20480 is left (4096) plus right (16384). Difficulty wraps over 0..2, and
      // up and down are ignored. The right soft key schedules a save in 5 frames and returns to
      // entry 4.
      case 3:
         if (isJustEntered) {
            giSelectMenu = 0;
         }

         gInfoSelectBtnPos = 3;
         setFlag(0, 0);
         setFlag(1, 9);
         if (!KeyState.isJustPressed(8192) && !KeyState.isJustPressed(32768)) {
            if (KeyState.isJustPressed(20480)) {
               if (KeyState.isJustPressed(16384)) {
                  ++gDifficulty;
                  if (gDifficulty > 2) {
                     gDifficulty = 0;
                  }
               } else if (KeyState.isJustPressed(4096)) {
                  --gDifficulty;
                  if (gDifficulty < 0) {
                     gDifficulty = 2;
                  }
               }
            } else if (KeyState.isJustPressed(262144)) {
               T2 = 5;
               isShowRanking = false;
               giSelectMenu = 4;
               gTrans_ID = 2;
            }
         }
         break;
      // Help pages are clamped at both ends. 329057 is the confirm mask 66913 plus the right soft
      // key 262144, so either one returns to entry 5.
      case 4:
         if (isJustEntered) {
            giSelectEditCnt = 0;
         }

         setFlagAndReset(0, 9);
         gInfoSelectBtnPos = 4;
         if (KeyState.isJustPressed(16384)) {
            ++giSelectEditCnt;
            if (giSelectEditCnt > GameStrings.aHelpString.length - 1) {
               giSelectEditCnt = GameStrings.aHelpString.length - 1;
            }
         } else if (KeyState.isJustPressed(4096)) {
            --giSelectEditCnt;
            if (giSelectEditCnt < 0) {
               giSelectEditCnt = 0;
            }
         } else if (KeyState.isJustPressed(329057)) {
            giSelectMenu = 5;
            gTrans_ID = 2;
         }
         break;
      // Exit confirm opens on row 1, which returns to the title. Row 0 saves, waits 750 ms and
      // moves to the quit screen.
      case 5:
         if (isJustEntered) {
            gExitSelectedIdx = 1;
         }

         this.setFlagAndReset(0, 0);
         gInfoSelectBtnPos = 8;
         if (KeyState.isJustPressed(8192)) {
            if (gExitSelectedIdx != 0) {
               gExitSelectedIdx = 0;
            }
         } else if (KeyState.isJustPressed(32768)) {
            if (gExitSelectedIdx != 1) {
               gExitSelectedIdx = 1;
            }
         } else if (KeyState.isJustPressed(66913)) {
            switch(gExitSelectedIdx) {
            case 1:
               gTrans_ID = 1;
               break;
            default:
               writeRms();

               try {
                  Thread.sleep(750L);
               } catch (Exception var9) {
                  var9.printStackTrace();
               }

               setState(3);
            }
         }
         break;
      // Continue-or-new page: row 0 fades into a new game on screen 10, and row 1 into the saved
      // run on screen 11.
      case 6:
         if (isJustEntered) {
            giSelectMenu = 1;
         }

         setFlagAndReset(0, 9);
         gInfoSelectBtnPos = 5;
         ++giTitleScrlCur;
         if (KeyState.isJustPressed(8192)) {
            --giSelectMenu;
            if (giSelectMenu < 0) {
               giSelectMenu = 1;
            }
         } else if (KeyState.isJustPressed(32768)) {
            ++giSelectMenu;
            if (giSelectMenu > 1) {
               giSelectMenu = 0;
            }
         } else if (KeyState.isJustPressed(262144)) {
            gTrans_ID = 2;
            giSelectMenu = 0;
            gInfoSelectBtnPos = 2;
         } else if (KeyState.isJustPressed(66913)) {
            switch(giSelectMenu) {
            case 0:
               gFadeTargetScreen = 10;
               gStartMode = 5;
               break;
            default:
               gFadeTargetScreen = 11;
               gStartMode = 6;
            }

            iStateCount = 12;
            gTrans_ID = 10;
         }
         break;
      case 7:
      default:
         break;
      // Ranking page. Reached from game end, it leaves to the title; otherwise it returns to entry
      // 3. With auto-advance it leaves on the 129th frame, and from the title loop it starts the
      // opening.
      case 8:
      case 9:
         if (isJustEntered) {
            giSelectMenu = 0;
            iStateCount = 0;
         }

         gInfoSelectBtnPos = 6;
         setFlag(0, 0);
         if (isShowRanking) {
            setFlag(1, 11);
            if (KeyState.isJustPressed(329057)) {
               isShowRanking = false;
               gTrans_ID = 1;
               return;
            }
         } else {
            setFlag(1, 9);
            if (KeyState.isJustPressed(329057)) {
               giSelectMenu = 3;
               gTrans_ID = 2;
               return;
            }
         }

         if (isAutoAdvance && ++iStateCount > 128) {
            if (isShowRanking) {
               gTrans_ID = 1;
               isShowRanking = false;
               return;
            }

            setState(1);
         }
         break;
      // Fade page: keeps drawing the page it came from while iStateCount counts down from 12, then
      // enters gFadeTargetScreen on the twelfth frame.
      case 10:
         this.setFlagAndReset(0, 0);
         if (gStartMode < 5) {
            gInfoSelectBtnPos = 2;
         } else {
            gInfoSelectBtnPos = 5;
         }

         --iStateCount;
         if (iStateCount <= 0) {
            setState(gFadeTargetScreen);
            return;
         }
         break;
      // Reached from the title timeout; it opens the ranking with a fresh counter.
      case 12:
         gTrans_ID = 8;
         iStateCount = 0;
         break;
      // About page, scrolled by KeyState.isDoublePressed. The top line is clamped to 0..length -
      // visible lines. Either key of 329057 returns to entry 6.
      case 13:
         if (isJustEntered) {
            gAboutScrollY = 0;
         }

         setFlagAndReset(0, 9);
         gInfoSelectBtnPos = 7;
         if (KeyState.isDoublePressed(32768)) {
            ++gAboutScrollY;
            if (gAboutScrollY > GameStrings.APP_INFO_STRING.length - GAME_VIEW_MENU_STAGE_INFO_MAX_LINE) {
               gAboutScrollY = GameStrings.APP_INFO_STRING.length - GAME_VIEW_MENU_STAGE_INFO_MAX_LINE;
            }
         } else if (KeyState.isDoublePressed(8192)) {
            --gAboutScrollY;
            if (gAboutScrollY < 0) {
               gAboutScrollY = 0;
            }
         }

         if (KeyState.isJustPressed(329057)) {
            giSelectMenu = 6;
            gTrans_ID = 2;
            return;
         }
         break;
      case 14:
         Main.requestStop();
         break;
      }

   }

   /**
    * Draws the scrolling background twice for wrap-around, then only the opening lines that are at
    * least partly inside the 180-pixel area.
    */
   private static void drawAnimationOpening() {
      if (IMAGE_BACK != null) {
         setClipRect(g, 0, 0, GAMESCR_WIDTH, GAMESCR_HEIGHT);
         drawImage(g, IMAGE_BACK, IMAGE_BACK_POSX, 0, 0);
         drawImage(g, IMAGE_BACK, IMAGE_BACK_POSX + IMAGE_BACK.getWidth(), 0, 0);
         g.setFont(fntXSmall);
         g.setColor(255, 255, 255);
         fntXSmall.stringWidth(GameStrings.aSoftKeyString[17]);

         for(int i = 0; i < GameStrings.aOpeningString.length; ++i) {
            int _y = i * 12 + (gStoryPosiY >> 8);
            if (_y + fntXSmall.getHeight() + 10 > 0 && _y < GAMESCR_HEIGHT) {
               drawText(g, GameStrings.aOpeningString[i], 5, _y, 0);
            }
         }

      }
   }

   /**
    * Draws the menu layout chosen by gInfoSelectBtnPos over the scrolling background; the default
    * case is the title intro and prompt.
    */
   private static void drawMenu(Graphics g, int centerX, int centerY) {
      boolean showFirst = true;
      boolean showSecond = true;
      boolean showThird = true;
      int cursorOffset = 0;
      setClipRect(g, 0, 0, GAMESCR_WIDTH, GAMESCR_HEIGHT);
      g.setColor(c_black);
      fillArea(g, 0, 0, SCR_W, SCR_H);
      if (IMAGE_BACK != null) {
         drawImage(g, IMAGE_BACK, IMAGE_BACK_POSX, 0, 0);
         drawImage(g, IMAGE_BACK, IMAGE_BACK_POSX + IMAGE_BACK.getWidth(), 0, 0);
      }

      switch(gInfoSelectBtnPos) {
      case 2:
         if (IMAGE_BK != null) {
            drawTitleImage(g, IMAGE_BK, centerX - IMAGE_BK.getWidth() / 2, 10);
         }

         World.drawNumber(g, GAMESCR_HALF_WIDTH + 25, 8, gHighScore);
         // the chosen entry blinks while fading out
         if (gTransID == 10) {
            if (gStartMode == 1) {
               // With iStateCount counting down from 12, the entry is hidden when bit 2 is set
               // (11, 10, 7, 6, 3, 2) and shown otherwise, so it flickers in pairs of frames.
               showFirst = (iStateCount & 2) == 0;
            } else if (gStartMode == 2) {
               showSecond = (iStateCount & 2) == 0;
            } else if (gStartMode == 3) {
               showThird = (iStateCount & 2) == 0;
            }
         }

         // Keeps one row above and up to four rows below the cursor visible. Example: moving down
         // to entry 6 from the top sets the offset to 2, which puts the cursor at 104 + 4 * 15 =
         // 164.
         if (giSelectMenu < giMenuScrlOffsetY) {
            giMenuScrlOffsetY = giSelectMenu;
         } else if (giSelectMenu - 1 < giMenuScrlOffsetY && giMenuScrlOffsetY > 0) {
            giMenuScrlOffsetY = giSelectMenu - 1;
         }

         if (giSelectMenu - 4 > giMenuScrlOffsetY) {
            giMenuScrlOffsetY = giSelectMenu - 4;
         } else if (giSelectMenu - 3 > giMenuScrlOffsetY && giMenuScrlOffsetY < 2) {
            giMenuScrlOffsetY = giSelectMenu - 3;
         }

         // Each row lies at a base y minus 15 per offset step, and is skipped once the offset
         // would move it above the list or, for rows 5 and 6, until the offset is large enough for
         // it to fit within the area.
         if (showFirst && giMenuScrlOffsetY < 1) {
            drawRegion(g, IMAGE_PANEL_NUM, centerX - 32, 105, 0, 121, 29, 8);
            drawRegion(g, IMAGE_PANEL_NUM, centerX, 105, 29, 121, 36, 8);
         }

         if (showSecond && giMenuScrlOffsetY < 2) {
            if (gUnlockedStage > 1) {
               drawRegion(g, IMAGE_PANEL_NUM, centerX - 45, 120 - giMenuScrlOffsetY * 15, 65, 121, 36, 8);
               drawRegion(g, IMAGE_PANEL_NUM, centerX - 5, 120 - giMenuScrlOffsetY * 15, 101, 121, 43, 8);
               // Cuts the last digit of the picked stage from the 7-pixel-wide digit strip.
               drawRegion(g, IMAGE_PANEL_NUM, centerX + 40, 120 - giMenuScrlOffsetY * 15, 7 + gRoleSelectedIdx % 10 * 7, 7, 7, 8);
            } else {
               drawRegion(g, IMAGE_PANEL_NUM, centerX - 40, 120 - giMenuScrlOffsetY * 15, 144, 121, 36, 8);
               drawRegion(g, IMAGE_PANEL_NUM, centerX, 120 - giMenuScrlOffsetY * 15, 0, 129, 43, 8);
            }
         }

         if (showThird && giMenuScrlOffsetY < 4) {
            drawRegion(g, IMAGE_PANEL_NUM, centerX - 29, 135 - giMenuScrlOffsetY * 15, 43, 129, 57, 8);
         }

         if (giMenuScrlOffsetY < 5) {
            drawRegion(g, IMAGE_PANEL_NUM, centerX - 25, 150 - giMenuScrlOffsetY * 15, 100, 129, 50, 8);
         }

         if (giMenuScrlOffsetY < 6) {
            drawRegion(g, IMAGE_PANEL_NUM, centerX - 24, 165 - giMenuScrlOffsetY * 15, 0, 105, 48, 8);
         }

         if (giMenuScrlOffsetY < 7 && giMenuScrlOffsetY > 0) {
            drawRegion(g, IMAGE_PANEL_NUM, centerX - 15, 180 - giMenuScrlOffsetY * 15, 150, 129, 29, 8);
         }

         if (giMenuScrlOffsetY < 8 && giMenuScrlOffsetY > 1) {
            drawRegion(g, IMAGE_PANEL_NUM, centerX - 18, 195 - giMenuScrlOffsetY * 15, 84, 145, 36, 8);
         }

         int cursorY = 104 + (giSelectMenu - giMenuScrlOffsetY) * 15;
         switch(giSelectMenu) {
         case -20:
         case 0:
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
            cursorOffset = 50;
            break;
         default:
            break;
         }

         // On the stage-select entry the cursor becomes a pair of left and right arrows. They
         // blink on the menu page and follow the fade blink during a fade.
         if (giSelectMenu == 1 && gUnlockedStage > 1) {
            boolean visible;
            if (gTransID == 2) {
               visible = Main.frameCount % 12 < 8;
            } else {
               visible = showSecond;
            }

            if (visible) {
               drawArrow(g, centerX - 60 - 4, cursorY, false);
               drawArrow(g, centerX + 60 - 4, cursorY, true);
            }
            break;
         }

         drawArrow(g, centerX - cursorOffset, cursorY, true);
         break;
      case 3:
         drawPanel(g, centerX, centerY, 29, 29);
         drawRegion(g, IMAGE_PANEL_NUM, centerX - 24, 55, 0, 105, 48, 8);
         drawRegion(g, IMAGE_PANEL_NUM, centerX - 42, 77, 75, 105, 36, 8);
         if (gDifficulty == 0) {
            drawRegion(g, IMAGE_PANEL_NUM, centerX + 19, 77, 43, 113, 29, 8);
         } else if (gDifficulty == 1) {
            drawRegion(g, IMAGE_PANEL_NUM, centerX + 5, 77, 0, 113, 43, 8);
         } else {
            drawRegion(g, IMAGE_PANEL_NUM, centerX + 19, 77, 72, 113, 29, 8);
         }

         // The difficulty arrows show for 10 of every 12 frames.
         if (Main.frameCount % 12 < 10) {
            drawArrow(g, centerX - 50, 77, false);
            drawArrow(g, centerX + 50, 77, true);
         }
         break;
      case 4:
         drawPanel(g, centerX, centerY, 29, 29);
         drawHelpPage(g, centerX, centerY, giSelectEditCnt);
         break;
      case 5:
         if (IMAGE_BK != null) {
            drawTitleImage(g, IMAGE_BK, centerX - IMAGE_BK.getWidth() / 2, 10);
         }

         World.drawNumber(g, GAMESCR_HALF_WIDTH + 25, 8, gHighScore);
         if (gTransID == 10) {
            if (gStartMode == 5) {
               showFirst = (iStateCount & 2) == 0;
            } else if (gStartMode == 6) {
               showSecond = (iStateCount & 2) == 0;
            }
         }

         if (showFirst) {
            drawRegion(g, IMAGE_PANEL_NUM, centerX - 25, 110, 43, 153, 22, 8);
            drawRegion(g, IMAGE_PANEL_NUM, centerX, 110, 0, 121, 29, 8);
         }

         if (showSecond) {
            drawRegion(g, IMAGE_PANEL_NUM, centerX - 18, 125, 65, 153, 36, 8);
         }

         // With the cursor on Continue, a line shows the saved stage and the rank name of the
         // saved character.
         if (giSelectMenu == 1) {
            String name = "";
            int type = World.rankOf(gSavedCharacter);
            if (type == 1) {
               name = GameStrings.aWordingStrings[1];
            } else if (type == 2) {
               name = GameStrings.aWordingStrings[2];
            }

            String str_amount = new StringBuffer(String.valueOf(GameStrings.aWordingStrings[3])).append(gSavedStage).append(GameStrings.aWordingStrings[4]).append(name).append(GameStrings.aWordingStrings[5]).toString();
            g.setFont(fntXSmall);
            g.setColor(packRgb(190, 190, 230));
            drawText(g, str_amount, centerX, 160, 17);
         }

         drawArrow(g, centerX - 35, 110 + giSelectMenu * 15, true);
         break;
      case 6:
         drawLastRankWindow(g, centerX, centerY, 0);
         break;
      case 7:
         drawPanel(g, centerX, centerY, 29, 29);
         drawList(g, centerX, centerY, gAboutScrollY);
         break;
      case 8:
         drawPanel(g, centerX, centerY, 26, 14);
         g.setFont(fntXSmall);
         g.setColor(c_white);
         drawText(g, GameStrings.aWordingStrings[6], centerX, centerY - 25, 17);
         drawText(g, GameStrings.aWordingStrings[7], centerX, centerY - 5, 17);
         drawText(g, GameStrings.aWordingStrings[8], centerX, centerY + 15, 17);
         drawText(g, GameStrings.aWordingStrings[9], centerX, centerY + 35, 17);
         drawArrow(g, centerX - 25, centerY + 5 + gExitSelectedIdx * 20, true);
         break;
      default:
         // title intro: the logo halves slide in, then a white flash fades out
         if (giTitleScrlCur > 5 && IMAGE_BK != null) {
            drawTitleImage(g, IMAGE_BK, centerX - IMAGE_BK.getWidth() / 2, 10);
         }

         if (giTitleScrlCur < 10) {
            if (IMAGE_BK != null) {
               // The two halves of the title picture slide in from the left and right edges, 40
               // pixels per frame.
               drawRegion(g, IMAGE_BK, -IMAGE_BK.getWidth() / 2 + giTitleScrlCur * 40, 10, 0, 0, IMAGE_BK.getWidth() / 2, IMAGE_BK.getHeight());
               drawRegion(g, IMAGE_BK, GAMESCR_WIDTH - giTitleScrlCur * 40, 10, IMAGE_BK.getWidth() / 2, 0, IMAGE_BK.getWidth() / 2, IMAGE_BK.getHeight());
            }

            // Frames 8 and 9 cover the area in white; the overlay below then fades it out.
            if (giTitleScrlCur > 7) {
               g.setColor(255, 255, 255);
               setClipRect(g, 0, 0, GAMESCR_WIDTH, GAMESCR_HEIGHT);
               fillArea(g, 0, 0, GAMESCR_WIDTH, GAMESCR_HEIGHT);
            }
         }

         if (giTitleScrlCur > 11) {
            drawRegion(g, IMAGE_PANEL_NUM, centerX - 19, 150, 101, 153, 39, 8);
            drawRegion(g, IMAGE_PANEL_NUM, centerX - 70, 165, 140, 153, 36, 8);
            drawRegion(g, IMAGE_PANEL_NUM, centerX - 22, 165, 0, 161, 39, 8);
            drawRegion(g, IMAGE_PANEL_NUM, centerX + 25, 165, 39, 161, 50, 8);
            // The prompt shows for 14 of every 16 frames.
            if (++iStateCount % 16 < 14) {
               drawRegion(g, IMAGE_PANEL_NUM, centerX - 58, 120, 120, 145, 36, 8);
               drawRegion(g, IMAGE_PANEL_NUM, centerX - 17, 120, 0, 153, 43, 8);
               drawRegion(g, IMAGE_PANEL_NUM, centerX + 31, 120, 156, 145, 22, 8);
            }

            if (giTitleScrlCur < 40) {
               // White with alpha 255 - (frame - 11) * 10, clamped at 0. Frame 12 gives 245 and
               // frame 36 gives 5, and it stops at frame 40.
               int tC = 0xffffff | Math.max(255 - (giTitleScrlCur - 11) * 10, 0) << 24;
               // A 176 by 180 array, 31680 ints, is built every frame of the fade. drawRGB
               // bypasses the helpers, so X and Y are added by hand.
               int[] ALPHA_BLACK_TABLE = new int[GAMESCR_WIDTH * GAMESCR_HEIGHT];

               for(int i = 0; i < ALPHA_BLACK_TABLE.length; ++i) {
                  ALPHA_BLACK_TABLE[i] = tC;
               }

               setClipRect(g, 0, 0, GAMESCR_WIDTH, GAMESCR_HEIGHT);
               g.drawRGB(ALPHA_BLACK_TABLE, 0, GAMESCR_WIDTH, 0 + X, 0 + Y, GAMESCR_WIDTH, GAMESCR_HEIGHT, true);
            }
         }
         break;
      }

   }

   /**
    * Shows only rank row 0, best first. When reached from game end, one entry equal to the last
    * score blinks.
    */
   private static void drawLastRankWindow(Graphics g, int trans_l, int trans_h, int offset_y) {
      boolean _bIsNewRecord = isShowRanking;
      g.setFont(fntXSmall);
      g.setColor(c_white);
      drawText(g, GameStrings.aWordingStrings[10], trans_l, trans_h - 70, 17);
      drawText(g, GameStrings.aWordingStrings[11], trans_l, trans_h - 45, 17);

      for(int i = 4; i >= 0; --i) {
         boolean _isDraw = true;
         // the entry matching the last score blinks
         if (_bIsNewRecord && gLastRank[0][i] == gMoney[0]) {
            _isDraw = Main.frameCount % 12 < 8;
            // The loop runs from the bottom and stops blinking after the first match. Since a new
            // score is inserted after equal scores, the lowest matching entry is the newest one.
            _bIsNewRecord = false;
         }

         if (_isDraw) {
            World.drawRankRow(g, GAMESCR_HALF_WIDTH, trans_h - 30 + i * 15, i + 1, gLastRank[0][i], gStageNoTable[gLastRankInfo[0][i]], gLastRankInfo_stageData[0][i], 1);
         }
      }

      g.setColor(c_d_red);
      drawLineAt(g, trans_l - 45, trans_h - 65, trans_l + 45, trans_h - 65);
      drawLineAt(g, trans_l - 80, trans_h + 55, trans_l + 80, trans_h + 55);
      drawRegion(g, IMAGE_PANEL_NUM, trans_l - 24, trans_h + 60, 0, 93, 48, 12);
   }

   /**
    * A left arrow is the same tile drawn with mode 1, a horizontal flip; the transform is reset
    * afterwards.
    */
   private static void drawArrow(Graphics g, int trans_l, int trans_h, boolean pointRight) {
      if (!pointRight) {
         setDrawTransform(1);
      }

      drawRegion(g, IMAGE_PANEL_NUM, trans_l, trans_h + 2, 96, 170, 6, 5);
      setDrawTransform(0);
   }

   public static void drawCursor(Graphics g, int trans_l, int trans_h) {
      drawArrow(g, trans_l, trans_h, true);
   }

   /**
    * Draws one 6 by 6 panel tile and returns the x for the next tile to its right.
    */
   private static int drawIcon(Graphics g, int x, int y, int whichIcon) {
      drawRegion(g, IMAGE_PANEL_NUM, x, y, s_Icon_LT[whichIcon][0], s_Icon_LT[whichIcon][1], 6, 6);
      return x + 6;
   }

   /**
    * Draws a frame of trans_w by trans_h2 tiles centred on the given point. Example: 29 by 29
    * tiles make 174 by 174 pixels, with the left edge at centre minus 87.
    */
   private static void drawPanel(Graphics g, int trans_l, int trans_h, int trans_w, int trans_h2) {
      trans_l = trans_l - trans_w * 6 / 2;
      trans_h = trans_h - trans_h2 * 6 / 2;
      int iTmp = 0;
      int iTmp2 = 0;
      iTmp = drawIcon(g, trans_l, trans_h, 7);

      for(iTmp2 = 0; iTmp2 < trans_w - 2; ++iTmp2) {
         iTmp = drawIcon(g, iTmp, trans_h, 8);
      }

      drawIcon(g, iTmp, trans_h, 9);
      trans_h += 6;

      for(iTmp = 0; iTmp < trans_h2 - 2; ++iTmp) {
         iTmp2 = drawIcon(g, trans_l, trans_h, 4);

         for(int i = 0; i < trans_w - 2; ++i) {
            iTmp2 = drawIcon(g, iTmp2, trans_h, 5);
         }

         drawIcon(g, iTmp2, trans_h, 6);
         trans_h += 6;
      }

      iTmp = drawIcon(g, trans_l, trans_h, 1);

      for(iTmp2 = 0; iTmp2 < trans_w - 2; ++iTmp2) {
         iTmp = drawIcon(g, iTmp, trans_h, 2);
      }

      drawIcon(g, iTmp, trans_h, 3);
   }

   /**
    * Text box of 29 by 7 tiles. Lines step 12 pixels down from centre y - 7, and a null line
    * leaves its row empty. Left-aligned text starts 15 pixels inside the 87-pixel half width.
    */
   private static void drawTextBox(Graphics g, int trans_l, int trans_h, int center_w, String[] strings, boolean mode_centered) {
      drawPanel(g, trans_l, trans_h, 29, 7);
      g.setFont(fntXSmall);
      g.setColor(c_white);
      int _posX = trans_l - 87 + 15;
      int _posY = trans_h - 7;

      for(int i = 0; i < strings.length; ++i) {
         if (strings[i] != null) {
            if (mode_centered) {
               drawText(g, strings[i], trans_l, _posY, 17);
            } else {
               drawText(g, strings[i], _posX, _posY, 0);
            }
         }

         _posY = _posY + 12;
      }

   }

   /**
    * Always draws with the shared Graphics, so callers pass null. Modes 0 and 1 draw the retry
    * text with a yes/no list and the arrow on row 0 or 1, mode 4 names the player's rank, and the
    * others show a single message.
    */
   private static void drawOption(Graphics g, int trans_l, int trans_h, int mode) {
      Graphics scra = GameView.g;
      switch(mode) {
      case 0:
      case 1:
         drawTextBox(scra, trans_l, trans_h - 55, 29, GameStrings.aGameRetryString, false);
         String[] xe = GameStrings.aYesNoString;
         int _x = mode == 0 ? 0 : 1;
         int _y = trans_h + 55;
         boolean _nOption = true;
         drawPanel(scra, trans_l, _y, 10, 7);
         scra.setFont(fntXSmall);
         scra.setColor(c_white);
         int trans_pos_y = _y - 3;
         int y = trans_pos_y - 16;

         for(int i = 0; i < xe.length; ++i) {
            drawText(scra, xe[i], trans_l, trans_pos_y, 17);
            trans_pos_y += 18;
         }

         if (_x < 0) {
            _nOption = (++blinkCount & 2) != 0;
            _x = -_x;
         } else {
            blinkCount = 0;
         }

         if (_nOption) {
            drawArrow(scra, trans_l - 30 + 8, y + _x * 18 + 6, true);
         }

         return;
      case 2:
         drawTextBox(scra, trans_l, trans_h - 55, 29, GameStrings.aGameRefuseString, false);
         return;
      case 3:
         drawTextBox(scra, trans_l, trans_h - 55, 29, GameStrings.aGameAcceptString, false);
         return;
      case 4:
         Fighter player = World.findPlayer();
         String prefix = GameStrings.aWordingStrings[16];
         if (player != null) {
            if (player.type == 1) {
               prefix = GameStrings.aWordingStrings[1];
            } else if (player.type == 2) {
               prefix = GameStrings.aWordingStrings[2];
            }
         }

         drawTextBox(scra, trans_l, trans_h - 55, 29, new String[]{new StringBuffer(String.valueOf(prefix)).append(GameStrings.aWordingStrings[17]).toString(), GameStrings.aWordingStrings[18], GameStrings.aWordingStrings[20]}, false);
         return;
      case 5:
         drawTextBox(scra, trans_l, trans_h - 55, 29, GameStrings.aRecruitString, false);
         return;
      case 6:
         drawTextBox(scra, trans_l, trans_h - 55, 29, GameStrings.aEndingPartOne, false);
         break;
      default:
         break;
      }

   }

   /**
    * Opens the offer dialog from its first step on screen 17 from the next frame.
    */
   public static void startOffer() {
      gOfferStep = 0;
      setState(17);
   }

   /**
    * Runs one frame of the offer dialog while the world is held: living flagged actors have their
    * action timers pinned and, from step 4 on, the player holds a pose. Yes ends the game through
    * steps 3 to 7 into screen 19, and No returns to play.
    */
   private static void updateOffer() {
      World.cameraMode = 2;
      Fighter player = World.players[0];

      for(int i = 0; i < World.actors.size(); ++i) {
         Fighter actor = (Fighter)World.actors.elementAt(i);
         // Each living actor with any bit of 0x700 set and bit 31 clear gets actionTimer 16 again
         // every frame.
         if ((actor.flags & 0x700) != 0 && actor.health > 0 && (actor.flags & 0x80000000) == 0) {
            actor.actionTimer = 16;
         }
      }

      if (gOfferStep >= 4 && player != null) {
         if (player.type == 1) {
            player.frame = 27;
            player.frameTick = 0;
         } else if (player.type == 2) {
            player.frame = 28;
            player.frameTick = 0;
         }
      }

      switch(gOfferStep) {
      case 0:
         gContinueCursor = 1;
         gContinueDelay = 0;
         ++gOfferStep;
         KeyState.resetInput();
      case 1:
         drawOption((Graphics)null, GAMESCR_HALF_WIDTH, GAMESCR_HALF_HEIGHT, gContinueCursor);
         // Keys are ignored for the first five frames of the dialog, so a press that opened it is
         // not taken as an answer.
         if (++gContinueDelay >= 6) {
            if (KeyState.isJustPressed(8192)) {
               if (gContinueCursor != 0) {
                  gContinueCursor = 0;
                  return;
               }
            } else if (KeyState.isJustPressed(32768)) {
               if (gContinueCursor != 1) {
                  gContinueCursor = 1;
                  return;
               }
            } else if (KeyState.isJustPressed(66913)) {
               // Cursor 1 (No) shows the refusal and plays music; cursor 0 (Yes) skips to the
               // acceptance text.
               if (gContinueCursor == 1) {
                  ++gOfferStep;
                  Camera.play(9, true);
                  return;
               }

               gOfferStep += 2;
               return;
            }
         }
         break;
      // After the refusal is confirmed, bit 0x08000000 is cleared on every actor in the offer
      // group and play resumes on screen 14.
      case 2:
         drawOption((Graphics)null, GAMESCR_HALF_WIDTH, GAMESCR_HALF_HEIGHT, 2);
         if (KeyState.isJustPressed(66913)) {
            for(int i = 0; i < World.offerGroup.size(); ++i) {
               Fighter actor = (Fighter)World.offerGroup.elementAt(i);
               if (actor != null) {
                  actor.flags &= 0xf7ffffff;
               }
            }

            setState(14);
            return;
         }
         break;
      case 3:
         drawOption((Graphics)null, GAMESCR_HALF_WIDTH, GAMESCR_HALF_HEIGHT, 3);
         if (KeyState.isJustPressed(66913)) {
            ++gOfferStep;
            return;
         }
         break;
      case 4:
         drawOption((Graphics)null, GAMESCR_HALF_WIDTH, GAMESCR_HALF_HEIGHT, 4);
         if (KeyState.isJustPressed(66913)) {
            ++gOfferStep;
            return;
         }
         break;
      case 5:
         drawOption((Graphics)null, GAMESCR_HALF_WIDTH, GAMESCR_HALF_HEIGHT, 5);
         if (KeyState.isJustPressed(66913)) {
            ++gOfferStep;
            return;
         }
         break;
      case 6:
         drawOption((Graphics)null, GAMESCR_HALF_WIDTH, GAMESCR_HALF_HEIGHT, 6);
         if (KeyState.isJustPressed(66913)) {
            ++gOfferStep;
            return;
         }
         break;
      case 7:
         clearScreen();
         setState(19);
         break;
      default:
         break;
      }

   }

   // tutorial script; returns true once it has finished and left the screen
   private static boolean updateTutorial() {
      // Steps: 0 sets up, 1 waits 10 frames, 2 loads the next message line, 3 shows it until a
      // confirm key, and 4 waits for the phase goal. Any other value ends the tutorial. Returns
      // true only on that final call.
      switch(gTutorialStep) {
      case 0:
         clearScreen();
         gSpecials[0] = 0;
         gContinues[0] = 0;
         gMoney[0] = 0;
         // Camera at 480, 120 pixels in 4096-per-pixel fixed point.
         World.cameraX = 1966080;
         World.cameraY = 491520;
         gTutorialDelay = 0;
         gTutorialSpawnCount = 0;
         gTutorialLesson = 0;
         gTutorialLine = 0;
         gTutorialShake = 0;
         gWordingGO[0] = null;
         gWordingGO[1] = null;
         gWordingGO[2] = null;
         gTutorialPhase = 0;
         // Sets bits 0x200000 and 0x400000 on the player; phase 3 clears 0x400000 again.
         World.players[0].flags |= 0x600000;
         ++gTutorialStep;
         break;
      case 1:
         if (++gTutorialDelay >= 10) {
            gTutorialDelay = 0;
            ++gTutorialStep;
         }
         break;
      case 2:
         String[] lines = GameStrings.aTutorialString[gTutorialLesson][gTutorialLine];
         if (lines != null) {
            gTutorialShake = 13;
            gWordingGO[0] = lines[0];
            gWordingGO[1] = lines[1];
            gWordingGO[2] = lines[2];
            ++gTutorialStep;
            break;
         }

         // A null line ends the lesson: the message clears, lesson and phase advance, and step 4
         // waits for the new phase's goal. If no lesson follows, step -1 ends the tutorial on the
         // next call.
         gWordingGO[0] = null;
         gWordingGO[1] = null;
         gWordingGO[2] = null;
         ++gTutorialLesson;
         gTutorialLine = 0;
         ++gTutorialPhase;
         gTutorialStep += 2;
         if (GameStrings.aTutorialString[gTutorialLesson] == null) {
            gTutorialStep = -1;
         }
         break;
      case 3:
         gTutorialMessageShown = true;
         if (KeyState.isJustPressed(66913)) {
            ++gTutorialLine;
            --gTutorialStep;
         }
         break;
      // Goals, which send the script back to step 2 for the next lesson. Phase 1 needs every
      // spawned prop gone. Phase 2 needs player frame 5 past tick 4, and phase 3 frame 10 past
      // tick 10.
      case 4:
         gTutorialMessageShown = false;
         Fighter player = World.findPlayer();
         if (player != null) {
            gTutorialMessageShown = false;
            switch(gTutorialPhase) {
            case 1:
               // The spawn code below adds 1 to gTutorialSpawnCount on every frame with no props,
               // spawning only while it was under 3. After the third prop is gone the count
               // reaches 4, and the next frame meets this goal.
               if (gTutorialSpawnCount > 3 && World.props.size() == 0) {
                  gTutorialStep -= 2;
               }
               break;
            case 2:
               if (player.frame == 5 && player.frameTick > 4) {
                  gTutorialStep -= 2;
               }
               break;
            case 3:
               if (player.frame == 10 && player.frameTick > 10) {
                  gTutorialStep -= 2;
               }
               break;
            default:
               break;
            }
         }
         break;
      // Ending: unloads the stage. On the first run it clears the not-seen bit, saves, and goes to
      // a new game (entered from Start) or the menu (entered from the tutorial entry). A replay
      // goes straight to the menu.
      default:
         gMoney[0] = 0;
         gTutorialMessageShown = true;
         World.unloadStage();
         if ((gTutorialFlags & 2) != 0) {
            Camera.stop();
            setFlag(0, 0);
            setFlag(1, 0);
            if (gStartMode == 1) {
               setState(10);
            } else if (gStartMode == 3) {
               setState(6);
            }

            gTutorialFlags &= ~2;
            writeRms();
         } else {
            Camera.stop();
            setFlag(0, 0);
            setFlag(1, 0);
            setState(6);
         }

         return true;
      }

      // The right soft key skips the tutorial; step -2 takes the ending on the next call.
      if (KeyState.isJustPressed(262144)) {
         gTutorialStep = -2;
      }

      if (World.players[0] == null) {
         World.createPlayer();
      }

      // The player is topped up to 10000 health whenever it falls below 7500.
      if (World.players[0].health < 7500) {
         World.players[0].health = 10000;
      }

      // Spawns for the active phase: up to three props in phase 1, one enemy with 2900 health at a
      // time in phase 2, and enough enemies around the player to keep eight alive in phase 3.
      if (World.props.size() == 0 && gTutorialPhase == 1) {
         if (gTutorialSpawnCount++ < 3) {
            World.spawn(130, 1572864, 819200, 983040, 0, 0, 0);
         }
      } else if (World.enemies.size() == 0 && gTutorialPhase == 2) {
         Fighter enemy = (Fighter)World.spawn(10, 884736, 819200, 983040, 0, 0, 0);
         enemy.flags |= 0x1000000;
         enemy.health = 2900;
      } else if (World.enemies.size() < 8 && gTutorialPhase == 3) {
         World.players[0].flags &= ~0x400000;
         int count = 8 - World.enemies.size();

         for(int i = 0; i < count; ++i) {
            Fighter enemy = (Fighter)World.spawn(10, World.players[0].position.x + (24 - World.random(48) << 12), World.players[0].position.y + (24 - World.random(48) << 12), 983040, 1, 0, 0);
            enemy.flags |= 0x800000;
            enemy.health = 1000;
         }
      }

      // The stage timer is held at 4752 for the whole tutorial.
      World.timeLeft = 4752;
      if (gTutorialShake > 0) {
         --gTutorialShake;
      }

      return false;
   }

   /**
    * Tutorial frame: steps the background, actors and particles through their own calls, then
    * draws the Renderer overlay. On top comes the phase title box, or the current message with its
    * icon shaken for the frames in gTutorialShake.
    */
   private static void drawTutorial(Graphics g) {
      Renderer.beginFrame();
      if (World.background != null) {
         World.background.scrollTo(World.cameraX, World.cameraY);
         World.background.update();
      }

      for(int i = 0; i < World.actors.size(); ++i) {
         ((Fighter)World.actors.elementAt(i)).onTick();
      }

      for(int i = 0; i < World.particles.size(); ++i) {
         ((Particle)World.particles.elementAt(i)).update();
      }

      setDrawTransform(0);
      setClipRect(g, 0, 0, GAMESCR_WIDTH, GAMESCR_HEIGHT);
      g.setColor(packRgb(0, 0, 0));
      fillArea(g, 0, 0, GAMESCR_WIDTH, GAMESCR_WIDTH);
      Renderer.drawOverlay(g);
      if (!gTutorialMessageShown) {
         if (gTutorialPhase > 0 && gTutorialPhase < 4) {
            drawTextBox(g, GAMESCR_HALF_WIDTH, 30, 29, GameStrings.aTutorialTitle[gTutorialPhase], true);
         }
      } else if (gWordingGO[0] != null) {
         int shakeX = 0;
         int shakeY = 0;
         if (gTutorialShake > 0) {
            shakeX = World.random(4) - 2;
            shakeY = World.random(4) - 2;
         }

         drawTextBox(g, GAMESCR_HALF_WIDTH, 30, 29, gWordingGO, false);
         drawRegion(g, IMAGE_PANEL_NUM, GAMESCR_HALF_WIDTH - 88 + shakeX, shakeY + 5, 102, 0, 15, 15);
      }

   }

   /**
    * Draws the visible lines of the about text from line template, with a down arrow while more
    * lines follow and an up arrow (mode 2, a vertical flip of the same tile) when scrolled down.
    */
   private static void drawList(Graphics g, int trans_l, int trans_h, int template) {
      setDrawTransform(0);
      drawRegion(g, IMAGE_PANEL_NUM, trans_l - 18, trans_h - 82, 84, 145, 36, 8);
      g.setFont(fntXSmall);
      g.setColor(c_white);
      int y = trans_h - 60;

      for(int i = 0; i < GAME_VIEW_MENU_STAGE_INFO_MAX_LINE; ++i) {
         drawText(g, GameStrings.APP_INFO_STRING[template + i], trans_l, y, 17);
         y += 12;
      }

      if (template != GameStrings.APP_INFO_STRING.length - GAME_VIEW_MENU_STAGE_INFO_MAX_LINE) {
         drawRegion(g, IMAGE_PANEL_NUM, trans_l + 75, trans_h + 75, 102, 170, 5, 6);
      }

      if (template != 0) {
         setDrawTransform(2);
         drawRegion(g, IMAGE_PANEL_NUM, trans_l + 75, trans_h - 75, 102, 170, 5, 6);
      }

      setDrawTransform(0);
   }

   /**
    * Draws help page template with its number. Lines starting with "[" are centred and the others
    * left-aligned. The arrow tiles show whether a next or previous page exists.
    */
   private static void drawHelpPage(Graphics g, int trans_l, int trans_h, int template) {
      setDrawTransform(0);
      drawRegion(g, IMAGE_PANEL_NUM, trans_l - 20, trans_h - 82, 150, 129, 29, 8);
      drawRegion(g, IMAGE_PANEL_NUM, trans_l + 12, trans_h - 82, 7 + (template + 1) * 7, 7, 7, 8);
      g.setFont(fntXSmall);
      g.setColor(c_white);
      int y = trans_h - 60;

      for(int i = 0; i < GameStrings.aHelpString[template].length; ++i) {
         if (GameStrings.aHelpString[template][i].startsWith("[")) {
            drawText(g, GameStrings.aHelpString[template][i], trans_l, y, 17);
         } else {
            drawText(g, GameStrings.aHelpString[template][i], trans_l - 82, y, 0);
         }

         y += 12;
      }

      if (template != GameStrings.aHelpString.length - 1) {
         drawRegion(g, IMAGE_PANEL_NUM, trans_l + 80 - 5, trans_h + 77, 96, 170, 6, 5);
      }

      if (template != 0) {
         setDrawTransform(1);
         drawRegion(g, IMAGE_PANEL_NUM, trans_l - 80, trans_h + 77, 96, 170, 6, 5);
      }

      setDrawTransform(0);
   }

   /**
    * Sets the left (f 0) or right (f 1) soft key label index.
    */
   private static void setFlag(int f, int v) {
      if (indexAtSoftLable[f] != v) {
         if (f == 0) {
            indexAtSoftLable[0] = v;
         } else if (f == 1) {
            indexAtSoftLable[1] = v;
         }

      }
   }

   /**
    * Sets the left label to 0 and the right to f2; f1 is not read.
    */
   private static void setFlagAndReset(int f1, int f2) {
      setFlag(0, 0);
      setFlag(1, f2);
   }

   /**
    * Masks each channel to 8 bits. Example: packRgb(80, 80, 190) is 0x5050BE.
    */
   public static int packRgb(int r, int g, int b) {
      return ((r & 255) << 16) + ((g & 255) << 8) + (b & 255);
   }

   public static void setDrawTransform(int align) {
      currentTransform = transformIndexFor(align);
   }

   // maps a drawing mode to an index into TRANS
   private static int transformIndexFor(int align) {
      // Mode 1 selects the horizontal flip, 2 the vertical flip and 3 the 180 rotation; 4 to 7
      // select the rotated forms. Unknown modes fall back to no transform.
      int _value = 0;
      switch(align) {
      case 0:
         _value = 0;
         break;
      case 1:
         _value = 2;
         break;
      case 2:
         _value = 1;
         break;
      case 3:
         _value = 3;
         break;
      case 4:
         _value = 6;
         break;
      case 5:
         _value = 4;
         break;
      case 6:
         _value = 7;
         break;
      case 7:
         _value = 5;
         break;
      default:
         break;
      }

      return _value;
   }

   /**
    * A touch in the bottom 20 pixels within 30 pixels of the left edge presses the left soft key,
    * and near the right edge the right one. Any release frees both.
    */
   public final void pointerPressed(int x, int y) {
      if (x > 0 && x < 30 && y < SCR_H && y > SCR_H - 20) {
         KeyState.press(131072);
      }

      if (x < SCR_W && x > SCR_W - 30 && y < SCR_H && y > SCR_H - 20) {
         KeyState.press(262144);
      }

   }

   public final void pointerReleased(int x, int y) {
      KeyState.release(131072);
      KeyState.release(262144);
   }

   /**
    * Digits, star and hash each map to a KeyState bit. Codes -1 to -4 share the bits of keys 2, 8,
    * 4 and 6, which the menus treat as up, down, left and right. -5 matches key 5, and -6 and -7
    * are the left and right soft keys.
    */
   public final void keyPressed(int keyCode) {
      if (keyCode == 48) {
         KeyState.press(1);
      } else if (keyCode == 49) {
         KeyState.press(2);
      } else if (keyCode == 50) {
         KeyState.press(8192);
      } else if (keyCode == 51) {
         KeyState.press(8);
      } else if (keyCode == 52) {
         KeyState.press(4096);
      } else if (keyCode == 53) {
         KeyState.press(65536);
      } else if (keyCode == 54) {
         KeyState.press(16384);
      } else if (keyCode == 55) {
         KeyState.press(128);
      } else if (keyCode == 56) {
         KeyState.press(32768);
      } else if (keyCode == 57) {
         KeyState.press(512);
      } else if (keyCode == 42) {
         KeyState.press(1024);
      } else if (keyCode == 35) {
         KeyState.press(2048);
      } else if (keyCode == -1) {
         KeyState.press(8192);
      } else if (keyCode == -2) {
         KeyState.press(32768);
      } else if (keyCode == -3) {
         KeyState.press(4096);
      } else if (keyCode == -4) {
         KeyState.press(16384);
      } else if (keyCode == -6) {
         KeyState.press(131072);
      } else if (keyCode == -7) {
         KeyState.press(262144);
      } else if (keyCode == -5) {
         KeyState.press(65536);
      }

   }

   /**
    * Releases the same bit that keyPressed set for each code.
    */
   public final void keyReleased(int keyCode) {
      if (keyCode == 48) {
         KeyState.release(1);
      } else if (keyCode == 49) {
         KeyState.release(2);
      } else if (keyCode == 50) {
         KeyState.release(8192);
      } else if (keyCode == 51) {
         KeyState.release(8);
      } else if (keyCode == 52) {
         KeyState.release(4096);
      } else if (keyCode == 53) {
         KeyState.release(65536);
      } else if (keyCode == 54) {
         KeyState.release(16384);
      } else if (keyCode == 55) {
         KeyState.release(128);
      } else if (keyCode == 56) {
         KeyState.release(32768);
      } else if (keyCode == 57) {
         KeyState.release(512);
      } else if (keyCode == 42) {
         KeyState.release(1024);
      } else if (keyCode == 35) {
         KeyState.release(2048);
      } else if (keyCode == -1) {
         KeyState.release(8192);
      } else if (keyCode == -2) {
         KeyState.release(32768);
      } else if (keyCode == -3) {
         KeyState.release(4096);
      } else if (keyCode == -4) {
         KeyState.release(16384);
      } else if (keyCode == -6) {
         KeyState.release(131072);
      } else if (keyCode == -7) {
         KeyState.release(262144);
      } else if (keyCode == -5) {
         KeyState.release(65536);
      }

   }

   /**
    * Measures the string as the sum of the glyph widths the font knows. Anchor bit 1 centres, 8
    * right-aligns, 2 centres vertically and 32 raises the text by one line advance. Example: 17
    * centres horizontally with the top at y.
    */
   static void drawText(Graphics g, String str, int x, int y, int anchor) {
      if (fnt == null) {
         try {
            fnt = new BitmapFont("/english.bmf", "1");
         } catch (IOException var11) {
            var11.printStackTrace();
         }
      }

      BitmapFont font = fnt;
      int x1 = 0;
      int drawX = x;
      int len_B = str.length();
      char[] cchars = str.toCharArray();

      for(int i = 0; i < len_B; ++i) {
         int idx = font.charIndex(cchars[i]);
         if (idx != -1) {
            x1 += font.glyphWidths[idx];
         }
      }

      if ((anchor & 1) != 0) {
         drawX = x - (x1 >> 1);
      }

      if ((anchor & 8) != 0) {
         drawX -= x1;
      }

      if ((anchor & 2) != 0) {
         y -= font.advance >> 1;
      }

      if ((anchor & 32) != 0) {
         y -= font.advance;
      }

      for(int i = 0; i < len_B; ++i) {
         int idx = font.charIndex(cchars[i]);
         font.drawGlyph(g, idx, drawX + X, y + Y);
         if (idx != -1) {
            drawX += font.glyphWidths[idx];
         }
      }

   }

   /**
    * Clips in play-area coordinates; the other primitive helpers below also add the X, Y offset.
    */
   public static void setClipRect(Graphics g, int x, int y, int w, int h) {
      g.setClip(x + X, y + Y, w, h);
   }

   public static void fillArea(Graphics g, int x, int y, int w, int h) {
      g.fillRect(x + X, y + Y, w, h);
   }

   private static void drawLineAt(Graphics g, int x1, int y1, int x2, int y2) {
      g.drawLine(x1 + X, y1 + Y, x2 + X, y2 + Y);
   }

   private static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
      g.drawImage(img, x + X, 0 + Y, 0);
   }

   public static void drawImage(DirectGraphics g, Image img, int x, int y) {
      g.drawImage(img, x + X, y + Y, 0, 0);
   }

   /**
    * Cuts a w by h region from sx, sy of the image and draws it at x, y with the current
    * transform.
    */
   public static void drawRegion(Graphics g, Image img, int x, int y, int sx, int sy, int w, int h) {
      drawRotateMap(g, img, sx, sy, w, h, currentTransform, x + X, y + Y);
   }

   /**
    * Like drawRegion but takes the mode for this one call, leaving currentTransform unchanged.
    */
   public static void drawRegionTrans(Graphics g, Image img, int x, int y, int sx, int sy, int w, int h, int mode) {
      drawRotateMap(g, img, sx, sy, w, h, transformIndexFor(mode), x + X, y + Y);
   }

   /**
    * Draws the whole image with the current transform.
    */
   private static void drawTitleImage(Graphics g, Image src, int x, int y) {
      drawRotateMap(g, src, 0, 0, src.getWidth(), src.getHeight(), currentTransform, x + X, 10 + Y);
   }

   /**
    * Clearing the flag lets the next runFrame do its resume work, since hideNotify also set
    * isPauseLastFrame.
    */
   public final void showNotify() {
      isPause = false;
   }

   public final void hideNotify() {
      isPause = true;
      isPauseLastFrame = true;
   }

   /**
    * Draws a region of src by drawing the whole image with a DirectGraphics transform, clipped to
    * the region's target box. Flipping mirrors the region's position inside the image, so sx or sy
    * is mirrored first. Example: a 6-wide region at sx 96 in an image W wide, flipped
    * horizontally, is read from W - 102. The old clip is intersected and restored afterwards.
    */
   private static void drawRotateMap(Graphics g, Image src, int sx, int sy, int w, int h, int rotate, int x, int y) {
      DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      int width = src.getWidth();
      int height = src.getHeight();
      if (rotate > 1 && rotate < 6) {
         sx = width - sx - w;
      }

      if ((rotate & 1) == 1) {
         sy = height - sy - h;
      }

      if (rotate > 3) {
         // rotated by 90 degrees: width and height of the region swap
         int flippedX = width - sx - w;
         g.setClip(Math.max(x, clipX), Math.max(y, clipY), Math.min(x + h, clipX + clipWidth) - Math.max(x, clipX), Math.min(y + w, clipY + clipHeight) - Math.max(y, clipY));
         directGraphics.drawImage(src, x - sy, y - flippedX, 0, TRANS[rotate]);
      } else {
         g.setClip(Math.max(x, clipX), Math.max(y, clipY), Math.min(x + w, clipX + clipWidth) - Math.max(x, clipX), Math.min(y + h, clipY + clipHeight) - Math.max(y, clipY));
         directGraphics.drawImage(src, x - sx, y - sy, 0, TRANS[rotate]);
      }

      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }

}
