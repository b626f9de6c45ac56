/*
 * Plays the stage game by stepping GameView frame by frame. Each test reaches a stage through
 * GameView.setState, then drives keys and spawns actors through World. It inspects World's shared
 * statics (actors, enemies, players, props, particles, timer, stage) and GameView's per-player
 * arrays. World's RANDOM is reseeded before each test so enemy choices repeat from run to run.
 * Every wait is bounded by a frame count and followed by an assert, so a stuck state fails instead
 * of hanging.
 */
package main;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The stage play: a stage, a combo, an item, a boss and the tally, continue and game over, pause, tutorial, ending. */
public class PlayTest extends GameViewDriver {
  /**
   * GameView key codes, the same values FrontEndTest uses, with LEFT added.
   */
  static final int DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;
  @Before
  public void seedRandom() throws Exception {
    // RANDOM is a private static of World, so the seed is set by reflection; seeding with 1 keeps
    // each test's frame counts and outcomes the same on every run.
    Field random = World.class.getDeclaredField("RANDOM"); // the enemies' choices, repeatable
    random.setAccessible(true);
    ((Random) random.get(null)).setSeed(1);
  }

  /** A short tap (the attack when it is the facing direction), then time for the move. */
  void tap(int code) {
    // key holds the code for one frame and releases it for one; the two further frames let the
    // resulting move begin before the caller checks or taps again.
    key(code);
    frames(2);
  }

  void runUntil(int screen, int max) {
    // Stops as soon as the screen matches; the assert fails only when max frames passed without
    // reaching it.
    for (int i = 0; i < max && GameView.gCurrentScreen != screen; i++) view.runFrame();
    assertEquals(screen, GameView.gCurrentScreen);
  }

  /** New game → stage 1 in play, the player done with the entrance. */
  Fighter play() {
    // State 10 starts a new game; screen 14 is play, reached after the stage intro. Tests act only
    // once the player reaches state 3, called idle here.
    GameView.setState(10);
    runUntil(14, 200);
    Fighter player = World.players[0];
    for (int i = 0; i < 100 && player.state != 3; i++) view.runFrame();
    assertEquals("player idle", 3, player.state);
    return player;
  }

  static void kill(Fighter f) {
    // Passes the fighter's whole remaining health as the damage, with a null attacker and its own
    // facing.
    f.receiveHit(null, 0, 2, f.facing, f.health); // as World.clearEnemies and time over do
  }

  /** The 13 ints of record 1, then the first ranking table's five scores. */
  static int[] record() throws Exception {
    // create is false, so the store must already have been written by the game.
    RecordStore rs = RecordStore.openRecordStore("BareKunckle", false);
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
    rs.closeRecordStore();
    // 18 ints: the 13 of the first part and five ranking scores, so v[8] is the saved stage, v[12]
    // the score and v[13] to v[17] the first table.
    int[] v = new int[18];
    for (int i = 0; i < v.length; i++) v[i] = in.readInt();
    return v;
  }

  @Test
  public void aStageLoadsCountsDownScrollsAndReleasesItsWaves() {
    // Two frames after a new game the stage intro shows with stage 1 loaded, the player among
    // World.actors and the first wave already spawned.
    GameView.setState(10);
    frames(2);
    assertEquals("stage intro", 13, GameView.gCurrentScreen);
    assertEquals(1, World.stage);
    Fighter player = World.players[0];
    assertTrue(player instanceof BattleScene);
    assertTrue(World.actors.contains(player));
    assertTrue("first wave", World.enemies.size() > 0 && World.enemies.elementAt(0) instanceof AiCar);
    // timeLeft before play starts; ten frames into play it must be lower.
    int full = World.timeLeft;
    runUntil(14, 200);
    frames(10);
    assertTrue("time counts down", World.timeLeft < full);
    // The first wave is killed so nothing blocks the walk and the scroll.
    for (int i = 0; i < World.enemies.size(); i++) kill((Fighter) World.enemies.elementAt(i));
    for (int i = 0; i < 100 && player.state != 3; i++) view.runFrame();
    int x = player.position.x;
    view.keyPressed(RIGHT);
    view.keyPressed(DOWN); // along the bottom edge, below the first prop
    // cameraX is in 12-bit fixed point, so 520 << 12 is 520 units (2129920); RIGHT and DOWN stay
    // held until the camera gets there, within 200 frames.
    for (int i = 0; i < 200 && World.cameraX < 520 << 12; i++) view.runFrame();
    view.keyReleased(RIGHT);
    view.keyReleased(DOWN);
    frames(1);
    assertTrue("walked right", player.position.x > x);
    // Equality, not at least: the camera must stop at exactly 520 units.
    assertEquals("camera advanced", 520 << 12, World.cameraX);
    int alive = 0;
    // Only fighters with health left are counted, so the killed first wave does not add to the
    // three.
    for (int i = 0; i < World.enemies.size(); i++) alive += ((Fighter) World.enemies.elementAt(i)).health > 0 ? 1 : 0;
    assertEquals("second wave", 3, alive);
  }

  @Test
  public void aComboDamagesAndKillsAnEnemyAndPaysScore() {
    Fighter player = play();
    // Kind 10 is placed 30 units right of the player on the same row, where RIGHT taps reach it as
    // attacks.
    Fighter enemy = (Fighter) World.spawn(10, player.position.x + (30 << 12), player.position.y, 0, 1, 0, 0);
    int health = enemy.health;
    tap(RIGHT);
    tap(RIGHT);
    assertTrue("hit", enemy.health < health);
    assertTrue("paid per hit", GameView.gMoney[0] > 0);
    boolean combo = false;
    int beforeKill = 0;
    // Taps until the enemy leaves World.actors, at most 60 times; beforeKill keeps the score from
    // the last pass on which the enemy still had health, so the kill pay is measured from just
    // before the killing tap.
    for (int i = 0; i < 60 && World.actors.contains(enemy); i++) {
      if (enemy.health > 0) beforeKill = GameView.gMoney[0];
      tap(RIGHT);
      // A player state above 23 is taken as a combo move past the first punch.
      combo |= player.state > 23;
    }
    assertTrue("combo went past the first punch", combo);
    assertTrue(enemy.health <= 0);
    assertFalse("dead and removed", World.actors.contains(enemy));
    assertFalse(World.enemies.contains(enemy));
    // At least, not exactly, 100 more, because the killing tap's per-hit pay is included too.
    assertTrue("kill paid", GameView.gMoney[0] >= beforeKill + 100);
  }

  @Test
  public void anItemIsPickedUpWithFire() {
    Fighter player = play();
    int lives = GameView.gLives[0];
    // Kind 8 is laid 10 units ahead of the player; it goes into World.particles and is collected
    // by FIRE, not by touch.
    World.spawnItem(8, player.position.x + (10 << 12), player.position.y, 0, 0); // 1UP
    frames(2);
    assertEquals("lies on the ground", lives, GameView.gLives[0]);
    assertEquals(1, World.particles.size());
    key(FIRE);
    assertEquals(lives + 1, GameView.gLives[0]);
    assertTrue("item gone", World.particles.isEmpty());
  }

  @Test
  public void itemTenBringsAdamWhoFightsBesideThePlayer() {
    Fighter player = play();
    // Item 10 brings in a ChaserEnemy, found by its type among the actors.
    World.spawnItem(10, player.position.x + (10 << 12), player.position.y, 0, 0);
    frames(2);
    key(FIRE);
    Fighter adam = null;
    for (int i = 0; i < World.actors.size(); i++)
      if (World.actors.elementAt(i) instanceof ChaserEnemy) adam = (Fighter) World.actors.elementAt(i);
    assertNotNull("Adam drops in", adam);
    // Sixty frames let Adam settle before the target is placed 40 units to his right.
    frames(60);
    Fighter enemy = (Fighter) World.spawn(10, adam.position.x + (40 << 12), adam.position.y, 0, 0, 0, 0);
    int health = enemy.health;
    // The loop waits up to 300 frames for the first drop in the enemy's health.
    player.position.x -= 100 << 12; // out of reach: only Adam can hit it
    for (int i = 0; i < 300 && enemy.health == health; i++) view.runFrame();
    assertTrue("Adam hits the enemy", enemy.health < health);
  }

  @Test
  public void enemiesAimTheirDashesAndShotsWhenLinedUpWithThePlayerOrWithNoPlayer() {
    // Each spawn below sits on or in line with the player, so an aim works with a zero distance on
    // one axis; the test passes when none of these calls throws and the few direction checks hold.
    Fighter player = play();
    int x = player.position.x, y = player.position.y;
    // Kind 52 is placed 20 units straight above the player, so the x distance is zero.
    Fighter gunship = (Fighter) World.spawn(52, x, y - (20 << 12), 0, 0, 0, 0);
    gunship.setState(32); // the dash straight down onto the player: no division by zero
    assertTrue("toward the player below", gunship.slideY > 0);
    gunship.setState(34); // the charge along the screen, as lined up
    ((Fighter) World.spawn(14, x, y, 0, 0, 0, 0)).setState(28);
    ((Fighter) World.spawn(55, x, y, 0, 0, 0, 0)).setState(28);
    // Two shots, one from a fighter on the player's spot and one from a fighter 30 units to its
    // left.
    new Aircraft(World.sprites[18], (Fighter) World.spawn(50, x, y, 0, 0, 0, 0), 18, 18, 2, 0);
    new Aircraft(World.sprites[15], (Fighter) World.spawn(55, x - (30 << 12), y, 0, 0, 0, 0), 19, 19, 0, 0);
    // Kind 14 starts 100 units right; entering state 26 must pick a target within 50 units of the
    // player's x.
    Fighter ship = (Fighter) World.spawn(14, x + (100 << 12), y, 0, 0, 0, 0);
    ship.setState(26);
    ship.onEnter();
    assertTrue("steers to beside the player", Math.abs(ship.target.xPos - x) <= 50 << 12);
    Fighter car = (Fighter) World.spawn(10, x, y, 0, 0, 0, 0);
    car.setState(11);
    assertTrue("flung down", car.slideY > 0);
    Fighter boss2 = (Fighter) World.spawn(51, x, y, 0, 0, 0, 0);
    Fighter fighter2 = (Fighter) World.spawn(12, x, y, 0, 0, 0, 0);
    // With the player marked dead, the shot and the getting-up state below run with no player to
    // aim at.
    player.markDead(); // gone, as on the continue screen
    new Aircraft(World.sprites[18], fighter2, 18, 18, 1, 0); // a lobbed shot with no one to aim at
    boss2.setState(5);
    boss2.frameEnded = true;
    boss2.onEnter(); // getting up with no player: no boost at nobody
    // The fighter settles in state 3 with no player present.
    assertEquals(3, boss2.state);
  }

  @Test
  public void theBossBeatenClearsTheStageWithTheTallyAndSavesProgress() throws Exception {
    play();
    // Reloads stage 1 at section 4 with the current difficulty; RIGHT is then held until an enemy
    // with flag 0x400 appears, taken as the boss.
    World.loadStage(1, World.difficulty, true, 4); // section 4: the boss wave is next
    Fighter player = World.players[0];
    for (int i = 0; i < 100 && player.state != 3; i++) view.runFrame();
    Fighter boss = null;
    view.keyPressed(RIGHT);
    for (int i = 0; i < 300 && boss == null; i++) {
      view.runFrame();
      for (int j = 0; j < World.enemies.size(); j++)
        if ((((Fighter) World.enemies.elementAt(j)).flags & 0x400) != 0) boss = (Fighter) World.enemies.elementAt(j);
    }
    view.keyReleased(RIGHT);
    assertTrue("stage 1's boss", boss instanceof Gunship2);
    frames(30);
    // Health is set to 300 to keep the fight within the loop's 100 taps.
    boss.health = 300;
    for (int i = 0; i < 100 && boss.health > 0; i++) {
      // Whenever idle, the player is put 25 units left of the boss facing 0, so each RIGHT tap is
      // an attack within reach.
      if (player.state == 3) {
        player.position.x = boss.position.x - (25 << 12);
        player.position.y = boss.position.y;
        player.facing = 0;
      }
      tap(RIGHT);
    }
    assertTrue("boss beaten", boss.health <= 0);
    frames(1);
    assertEquals("stage clear", 15, GameView.gCurrentScreen);
    // The three tally parts are read on the stage-clear screen before payout; by screen 20 the
    // score must have grown by exactly their sum, with all three zeroed.
    int a = World.pointsA, b = World.pointsB, c = World.pointsC, score = GameView.gMoney[0];
    assertTrue(a > 0 && b > 0 && c > 0);
    runUntil(20, 400);
    assertEquals("tally added", score + a + b + c, GameView.gMoney[0]);
    assertEquals(0, World.pointsA + World.pointsB + World.pointsC);
    frames(1);
    assertEquals("next stage", 12, GameView.gCurrentScreen);
    // saved[8] is the stage to resume at and saved[12] the score.
    int[] saved = record();
    assertEquals("saved stage", 2, saved[8]);
    assertEquals("saved score", GameView.gMoney[0], saved[12]);
    frames(1);
    assertEquals(2, World.stage);
  }

  @Test
  public void losingEveryLifeOffersTheContinueThenGameOverAndTheRanking() throws Exception {
    Fighter player = play();
    // With no lives left, the kill leads to the continue screen, 18. FIRE there spends a continue,
    // restores lives, sets the score to 0 and makes a new player object.
    int continues = GameView.gContinues[0];
    GameView.gLives[0] = 0;
    GameView.gMoney[0] = 500;
    kill(player);
    runUntil(18, 300);
    frames(3);
    key(FIRE);
    assertEquals("play goes on", 14, GameView.gCurrentScreen);
    assertEquals(continues - 1, GameView.gContinues[0]);
    assertTrue("lives restored", GameView.gLives[0] > 0);
    assertEquals("score reset", 0, GameView.gMoney[0]);
    assertNotSame(player, World.players[0]);
    // A second death with no continues left goes to game over (19), then to screen 6 with the
    // ranking transition.
    GameView.gLives[0] = 0;
    GameView.gContinues[0] = 0;
    GameView.gMoney[0] = 4321;
    kill(World.players[0]);
    runUntil(19, 300);
    runUntil(6, 100);
    frames(1);
    assertEquals("ranking", 8, get(GameView.class, "gTransID"));
    int[] saved = record();
    // The fourth place of the first table: 4321 falls between 5000 and 3000 in the default scores.
    assertEquals(4321, saved[16]); // 10000, 8000, 5000, 4321, 3000
  }

  @Test
  public void pauseFreezesAndResumes() {
    play();
    // LSK in play pauses; ten paused frames must leave timeLeft unchanged, and it must fall again
    // once FIRE resumes.
    key(LSK);
    assertEquals("pause", 21, GameView.gCurrentScreen);
    int time = World.timeLeft;
    frames(10);
    assertEquals("frozen", time, World.timeLeft);
    key(FIRE); // Resume
    frames(1);
    assertEquals(14, GameView.gCurrentScreen);
    assertTrue(World.timeLeft < time);
  }

  @Test
  public void theTutorialRunsItsThreeLessonsThenTheFirstStage() throws Exception {
    // Reaches the title as FrontEndTest.toTitle does, with 12 frames for its key lock.
    GameView.setState(6);
    frames(12);
    key(FIRE); // title → main menu
    key(FIRE); // GAME START, first run: the tutorial
    runUntil(5, 100);
    Vector<Object> cones = new Vector<Object>();
    int spawned = 0, crowd = 0;
    // Runs up to 2000 frames until gTutorialStep goes negative. It records each new cone in phase
    // 1, the health of the single phase-2 enemy and the largest enemy count in phase 3.
    for (int i = 0; i < 2000; i++) {
      int step = get(GameView.class, "gTutorialStep"), phase = get(GameView.class, "gTutorialPhase");
      if (step < 0) break;
      assertTrue("one cone at a time", World.props.size() <= 1);
      if (phase == 1 && World.props.size() == 1 && !cones.contains(World.props.elementAt(0))) cones.add(World.props.elementAt(0));
      if (phase == 2 && World.enemies.size() == 1 && spawned == 0) spawned = ((Fighter) World.enemies.elementAt(0)).health;
      if (phase == 3) crowd = Math.max(crowd, World.enemies.size());
      int code = FIRE; // the next message; in phase 3 twice in a row: the super attack
      // At step 4 of phases 1 and 2 the player has to hit the target, so the key is the side the
      // target stands on; otherwise FIRE advances the messages.
      if (step == 4 && phase < 3) { // a short tap toward the cone / the enemy: turn, then attack
        Vector<?> targets = phase == 1 ? World.props : World.enemies;
        Fighter target = targets.isEmpty() ? null : (Fighter) targets.elementAt(0);
        code = target != null && target.position.x < World.players[0].position.x ? LEFT : RIGHT;
      }
      // One frame in four presses the key and the other three release all three keys, giving a
      // stream of short taps.
      if (i % 4 == 0) {
        view.keyPressed(code);
      } else {
        view.keyReleased(FIRE);
        view.keyReleased(LEFT);
        view.keyReleased(RIGHT);
      }
      view.runFrame();
    }
    // Phase 4 is reached only after the three lessons.
    assertEquals("all three lessons", 4, get(GameView.class, "gTutorialPhase"));
    assertEquals("three cones", 3, cones.size());
    assertEquals("phase 2 enemy", 2900, spawned);
    assertEquals("phase 3 crowd", 8, crowd);
    frames(1);
    assertTrue("stage freed", World.actors.isEmpty() && World.players[0] == null);
    // Bit 2 of the second saved int is the tutorial flag, cleared once the tutorial ends.
    assertEquals("tutorial flag cleared and saved", 0, record()[1] & 2);
    frames(2);
    assertEquals("first stage", 13, GameView.gCurrentScreen);
    assertEquals(1, World.stage);
  }

  @Test
  public void theEndingRollsAllTenGroupsThenTheRanking() throws Exception {
    // State 4 runs the ending; StageRunner.levelIndex may only stay or advance by one per frame,
    // and must reach 9, the tenth group, before screen 6.
    GameView.setState(4);
    int group = 0;
    for (int i = 0; i < 2000 && GameView.gCurrentScreen != 6; i++) {
      view.runFrame();
      int now = get(StageRunner.class, "levelIndex");
      assertTrue("groups in order", now == group || now == group + 1);
      group = now;
    }
    assertEquals(9, group);
    assertEquals(6, GameView.gCurrentScreen);
    assertEquals("stage freed", null, World.background);
    frames(1);
    assertEquals("ranking", 8, get(GameView.class, "gTransID"));

    // The second run checks the skip: RSK after 10 frames leaves StageRunner in state 1, and after
    // 30 more frames it ends the ending within 60 frames.
    GameView.setState(4); // RSK skips, but only after 32 ticks
    frames(10);
    key(RSK);
    assertEquals(1, get(StageRunner.class, "state"));
    frames(30);
    key(RSK);
    runUntil(6, 60);
  }
}
