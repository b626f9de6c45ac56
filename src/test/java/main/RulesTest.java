/*
 * Checks the game's rules class by class, mostly without the game loop. KeyState is fed presses
 * and stepped with poll then update, and sprite files from the resources are read into
 * AnimatedSprite to test their hit boxes. SpriteMath, TileLayer, the ranking insert, ChaserEnemy's
 * hit reactions and the bitmap font are called directly. Tests that draw, load fonts or use the
 * record store boot the emulator first with MicroEmu.start. Fixed-point values carry 12 fractional
 * bits, so 4096 is 1.0.
 */
package main;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The rules the game rests on: input, sprite data and hit boxes, fixed point, ranking, hit reactions, font. */
public class RulesTest {
  /**
   * Key bits as KeyState takes them, plus the bits it derives: JUMP, SUPER and TAP_ATTACK; FLIP is
   * the flip argument that mirrors a sprite.
   */
  static final int LEFT = 0x1000, UP = 0x2000, RIGHT = 0x4000, FIRE = 0x10000;
  static final int JUMP = 0x1, SUPER = 0x20, TAP_ATTACK = 0x200000, FLIP = 65536;

  /** One frame of input, as GameView.runFrame reads it. */
  static void step(int n) {
    // poll then update, in that order, make one frame.
    for (int i = 0; i < n; i++) {
      KeyState.poll();
      KeyState.update();
    }
  }

  /**
   * Holds the bit for the given frames, then releases it for one frame so the release is seen.
   */
  static void tap(int bit, int frames) {
    KeyState.press(bit);
    step(frames);
    KeyState.release(bit);
    step(1);
  }

  @Test
  public void shortSideTapAttacksTowardsTheFacingAndHoldingWalks() {
    KeyState.initialize();
    KeyState.setSide(0); // facing right
    KeyState.press(RIGHT);
    // Two held frames are still a tap, so no walking; the attack bit is fresh only on the frame
    // after the release and gone on the next.
    step(2);
    assertFalse("a tap does not walk", KeyState.isActive(RIGHT));
    KeyState.release(RIGHT);
    step(1);
    assertTrue(KeyState.isFresh(TAP_ATTACK));
    step(1);
    assertFalse(KeyState.isFresh(TAP_ATTACK));
    KeyState.press(RIGHT);
    // Three held frames count as walking; six in all is too long for a release to attack.
    step(3);
    assertTrue("held: walks", KeyState.isActive(RIGHT));
    step(3);
    KeyState.release(RIGHT);
    step(1);
    assertFalse("a long hold is no attack", KeyState.isFresh(TAP_ATTACK));
    // Facing right, a tap to the left raises no attack; after setSide(1) the same tap does.
    tap(LEFT, 1);
    assertFalse("a tap away from the facing turns", KeyState.isFresh(TAP_ATTACK));
    KeyState.setSide(1); // facing left
    tap(LEFT, 1);
    assertTrue(KeyState.isFresh(TAP_ATTACK));
    KeyState.press(RIGHT);
    step(1);
    // Facing left, holding RIGHT walks on the first frame, and its release raises no attack.
    assertTrue("turning round walks at once", KeyState.isActive(RIGHT));
    KeyState.release(RIGHT);
    step(1);
    assertFalse(KeyState.isFresh(TAP_ATTACK));
  }

  @Test
  public void doublePressesMakeJumpSuperAndRepeat() {
    KeyState.initialize();
    KeyState.press(UP);
    step(1);
    assertFalse(KeyState.isFresh(JUMP));
    assertFalse(KeyState.isDoublePressed(UP));
    KeyState.release(UP);
    step(3);
    // First press on frame 1, three released frames, second press on frame 4: a jump. After tap
    // plus three frames the second press comes on frame 5: too late.
    KeyState.press(UP); // the 4th frame after the first press: still quick enough
    step(1);
    assertTrue("UP twice quickly jumps", KeyState.isFresh(JUMP));
    assertTrue("double press", KeyState.isDoublePressed(UP));
    KeyState.release(UP);
    step(8);
    tap(UP, 1);
    step(3);
    KeyState.press(UP); // the 5th frame: too slow
    step(1);
    assertFalse("too slow for a jump", KeyState.isFresh(JUMP));
    assertFalse("too slow for a double press", KeyState.isDoublePressed(UP));
    // One FIRE tap gives no super attack; pressing again on the frame after its release does.
    tap(FIRE, 1);
    assertFalse(KeyState.isFresh(SUPER));
    KeyState.press(FIRE);
    step(1);
    assertTrue("FIRE twice quickly: super attack", KeyState.isFresh(SUPER));
  }

  static AnimatedSprite sprite(String path) throws Exception {
    AnimatedSprite s = new AnimatedSprite();
    // Reads from the test classpath and checks every byte was consumed, so a mismatch between read
    // and the file's layout fails here.
    DataInputStream in = new DataInputStream(RulesTest.class.getResourceAsStream(path));
    s.read(in);
    assertEquals("whole file read", -1, in.read());
    return s;
  }

  // the player's punch (/s1 animation 2: 2 ticks wind-up, 4 ticks with the kind-1 box, 2 ticks back)
  // against another body's kind-0 box standing at x
  static boolean punchHits(AnimatedSprite a, int tick, int flip, AnimatedSprite b, int x) {
    // The punch sprite sits at the origin; the body uses animation 0, tick 0 and box kind 0,
    // unflipped, at x.
    return a.collidesWith(0, 0, 2, tick, 1, flip, b, x, 0, 0, 0, 0, 0);
  }

  @Test
  public void attackFrameOfTheShippedSpriteHitsTheBodyInFront() throws Exception {
    AnimatedSprite a = sprite("/s1"), b = sprite("/s1");
    a.setAnimation(2);
    assertEquals(8, a.getAnimationLength());
    assertTrue(punchHits(a, 2, 0, b, 40));
    assertFalse("behind", punchHits(a, 2, 0, b, -40));
    assertTrue("edge of reach", punchHits(a, 2, 0, b, 63)); // (6 + 30) * 4/3 px + 16 px half body
    assertFalse("out of reach", punchHits(a, 2, 0, b, 64));
    assertFalse("wind-up frame", punchHits(a, 1, 0, b, 40));
    assertFalse("recovery frame", punchHits(a, 6, 0, b, 40));
  }

  @Test
  public void hitBoxesFlipWithTheirSprite() throws Exception {
    AnimatedSprite a = sprite("/s1"), b = sprite("/s1");
    // Flipped, the same punch hits the body 40 to the left and misses the one 40 to the right.
    assertTrue(punchHits(a, 3, FLIP, b, -40));
    assertFalse(punchHits(a, 3, FLIP, b, 40));
    // the other way round: the body asks whether the mirrored punch of the other reaches it
    assertTrue(b.collidesWith(-40, 0, 0, 0, 0, 0, a, 0, 0, 2, 3, 1, FLIP));
    // Unflipped, the punch faces away from the body on its left and misses it.
    assertFalse(b.collidesWith(-40, 0, 0, 0, 0, 0, a, 0, 0, 2, 3, 1, 0));
  }

  @Test
  public void bodiesSeparateAlongTheShallowerAxis() {
    // Each body is 16 wide and 8 deep in 12-bit fixed point. b sits 14 right and 1 down,
    // overlapping 2 in x and 7 in y, both returned negated; scratch keeps only the shallower push,
    // the 2 in x.
    Vec3 size = new Vec3(65536, 32768, 131072);
    Vec3 pa = new Vec3(0, 0, 0), pb = new Vec3(57344, 4096, 0);
    SpriteMath a = new SpriteMath(pa, size), b = new SpriteMath(pb, size);
    Vec3 push = a.computeSeparation(b, false);
    assertEquals(-8192, push.x);
    assertEquals(-28672, push.y);
    assertEquals("only the smaller push is kept", -8192, a.scratch.x);
    assertEquals(0, a.scratch.y);
    // b at -2, 7: the x push comes back as 40960 (10.0) although the overlap is 14, and y overlaps
    // by 1, so scratch takes -4096 in y.
    pb.set(-8192, 28672, 0); // deep in x: the push is capped, y is the shallower
    push = a.computeSeparation(b, false);
    assertEquals(40960, push.x);
    assertEquals(0, a.scratch.x);
    assertEquals(-4096, a.scratch.y);
    pb.set(65536, 0, 0);
    // b exactly 16 to the right: the edges meet with zero overlap, so the result is null.
    assertNull("touching is not overlapping", a.computeSeparation(b, false));
  }

  @Test
  public void tileLayerSlicesByItsCellSizeAndStartsAtTheMapEdge() throws Exception {
    MicroEmu.start();
    Image strip = Image.createImage(60, 180); // two 80x120 cells, drawn at 3/4 scale: red over blue
    Graphics g = strip.getGraphics();
    g.setColor(0xFF0000);
    g.fillRect(0, 0, 60, 90);
    g.setColor(0x0000FF);
    g.fillRect(0, 90, 60, 90);
    TileBuffer map = new TileBuffer();
    map.tiles = new short[][] {{0, 1}};
    map.columns = 2;
    map.rows = 1;
    TileLayer layer = new TileLayer(0, map, strip, 80, 120, 80, 120);
    layer.setPosition(10 << 12, 60 << 12); // left of half the view: the view starts at the map's edge
    Image out = Image.createImage(240, 240);
    layer.paint(out.getGraphics());
    // X and Y are GameView's screen origin; sampling 40 and 100 across from X, 10 below Y, lands
    // inside the first and second 60-wide cells.
    int x = GameViewDriver.get(GameView.class, "X"), y = GameViewDriver.get(GameView.class, "Y") + 10;
    int[] rgb = new int[1];
    out.getRGB(rgb, 0, 1, x + 40, y, 1, 1);
    assertEquals("first cell", 0xFF0000, rgb[0] & 0xFFFFFF);
    out.getRGB(rgb, 0, 1, x + 100, y, 1, 1);
    assertEquals("second cell beside it", 0x0000FF, rgb[0] & 0xFFFFFF);
    new TileLayer(0, map, null, 80, 120, 80, 120).paint(out.getGraphics()); // no image: nothing drawn
  }

  @Test
  public void fixedPointHelpers() {
    assertEquals(12288, SpriteMath.mulFixed(8192, 6144)); // 2.0 * 1.5 (4096 = 1.0)
    assertEquals(6144, SpriteMath.divFixed(12288, 8192));
    assertEquals(0, SpriteMath.divFixed(12288, 100));
    assertEquals(12288, SpriteMath.mulShiftAdd(8192, 6144));
    assertEquals(-12288, SpriteMath.mulShiftAdd(-8192, 6144));
    // approach moves from 0 by a third of the gap, 300000 / 3 = 100000; a third of -900000 is
    // -300000, held to the 163840 limit; a gap of 1000 returns the target itself.
    assertEquals(100000, SpriteMath.approach(0, 300000, 3, 163840));
    assertEquals(-163840, SpriteMath.approach(0, -900000, 3, 163840));
    assertEquals(1000, SpriteMath.approach(0, 1000, 3, 163840));
    // Components in fixed point, result in whole units squared: 3 squared plus 4 squared is 25.
    assertEquals(25, SpriteMath.squaredDistance(0, 0, 3 << 12, -4 << 12));
  }

  @Test
  public void rankingInsertKeepsEachTableSorted() throws Exception {
    MicroEmu.start();
    MicroEmu.freshRecordStores();
    MicroEmu.newMIDlet(Main.class);
    new GameView().initGame(); // tables 10000, 8000, 5000, 3000, 1000
    Method update = GameView.class.getDeclaredMethod("updateLastRankData", int.class, byte.class, byte.class, byte.class);
    update.setAccessible(true);
    // Score, then three bytes: the first picks the table (1 for rank[0], 2 for rank[1]), the
    // second is stored in gLastRankInfo and the third in gLastRankInfo_stageData.
    update.invoke(null, 6000, (byte) 1, (byte) 3, (byte) 2); // Axel
    update.invoke(null, 20000, (byte) 2, (byte) 5, (byte) 1); // Blaze
    update.invoke(null, 500, (byte) 1, (byte) 4, (byte) 0);
    int[][] rank = (int[][]) field("gLastRank");
    byte[][] stage = (byte[][]) field("gLastRankInfo"), level = (byte[][]) field("gLastRankInfo_stageData");
    // 6000 lands third and pushes 1000 off the end; 500 is below every entry and changes nothing.
    assertArrayEquals(new int[] {10000, 8000, 6000, 5000, 3000}, rank[0]);
    assertArrayEquals(new byte[] {1, 1, 3, 1, 1}, stage[0]);
    assertArrayEquals(new byte[] {1, 1, 2, 1, 1}, level[0]);
    assertArrayEquals(new int[] {20000, 10000, 8000, 5000, 3000}, rank[1]);
    assertEquals(5, stage[1][0]);
    // 20000 tops every table, so it becomes the high score.
    assertEquals(20000, FrontEndTest.gv("gHighScore"));
    DataInputStream saved = FrontEndTest.record();
    // Skips the 13 ints and the first two scores of table one, 60 bytes, to reach the third, 6000.
    saved.skipBytes(13 * 4 + 2 * 4);
    assertEquals("saved", 6000, saved.readInt());
  }

  static Object field(String name) throws Exception {
    Field f = GameView.class.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(null);
  }

  @Test
  public void hitTypesGiveTheirReactionStates() {
    // hit type -> state; types 1..5 take the damage
    int[][] table = {{1, 15}, {2, 15}, {3, 15}, {4, 20}, {5, 20}, {6, 15}, {7, 19}, {8, 16}, {9, 17},
        {10, 12}, {11, 13}, {12, 22}, {0, 0}};
    // Built with a null sprite; startAction returns the reaction state, the fighter starts at 5000
    // health and each hit here deals 1000.
    ChaserEnemy attacker = new ChaserEnemy(null, 0, 0, 0, 0, 0, 0);
    for (int[] row : table) {
      ChaserEnemy e = new ChaserEnemy(null, 0, 0, 0, 0, 0, 0);
      assertEquals("hit type " + row[0], row[1], e.startAction(attacker, 7, row[0], 0, 1000));
      assertEquals("damage of hit type " + row[0], row[0] >= 1 && row[0] <= 5 ? 4000 : 5000, e.health);
      // Every hit, whatever its type, sets side to 1.
      assertEquals(1, e.side);
    }
    ChaserEnemy e = new ChaserEnemy(null, 0, 0, 0, 0, 0, 0);
    // 6000 damage exceeds the 5000 health: state 15 with subState 2, and a further hit on the dead
    // fighter returns 0.
    assertEquals(15, e.startAction(attacker, 7, 1, 1, 6000));
    assertEquals("a killing blow knocks down", 2, e.subState);
    assertEquals("no reaction once dead", 0, e.startAction(attacker, 7, 1, 0, 1000));
    e = new ChaserEnemy(null, 0, 0, 0, 0, 0, 0);
    // With flag 0x8000000 set the hit is ignored: state 0 and full health.
    e.flags |= 0x8000000;
    assertEquals("untouchable", 0, e.startAction(attacker, 7, 1, 0, 1000));
    assertEquals(5000, e.health);
  }

  @Test
  public void fontHoldsEveryCharacterTheGameDraws() throws Exception {
    MicroEmu.start();
    BitmapFont font = new BitmapFont("/english.bmf", "1");
    StringBuilder missing = new StringBuilder();
    int chars = 0;
    // Every public field of GameStrings, read as a static, is scanned, nested arrays included,
    // counting characters and collecting each one that has no glyph.
    for (Field f : GameStrings.class.getFields()) chars += check(font, f.get(null), missing);
    // More than 1000 characters checked guards against a scan that finds nothing to check.
    assertTrue(chars > 1000);
    assertEquals("characters with no glyph", "", missing.toString());
  }

  static int check(BitmapFont font, Object value, StringBuilder missing) {
    int n = 0;
    if (value instanceof String) {
      for (char c : ((String) value).toCharArray()) {
        // A charIndex below 0 means no glyph; indexOf keeps each missing character listed once.
        if (font.charIndex(c) < 0 && missing.indexOf(String.valueOf(c)) < 0) missing.append(c);
        n++;
      }
    } else if (value != null && value.getClass().isArray()) {
      // Array.get boxes primitive elements, so primitive arrays are walked too; their elements are
      // neither String nor array and add 0.
      for (int i = 0; i < Array.getLength(value); i++) n += check(font, Array.get(value, i), missing);
    }
    return n;
  }
}
