/*
 * Holds an axis-aligned box whose origin follows a shared Vec3 and measures how far it overlaps
 * another box. It also offers static helpers for loading PNG images and for 12-bit fixed-point
 * arithmetic, where 4096 means 1.0. computeSeparation returns the full push and also writes one
 * chosen axis into scratch.
 */
package main;

import javax.microedition.lcdui.Image;

public class SpriteMath
{
  Vec3 origin;
  Vec3 size;
  Vec3 scratch;

  /**
   * origin is kept by reference, so the box moves with the given vector; size is copied.
   */
  public SpriteMath(Vec3 origin, Vec3 size) {
    this.size = new Vec3(0, 0, 0);
    this.scratch = new Vec3(0, 0, 0);

    this.origin = origin;
    this.size.copyFrom(size);
  }

  /**
   * Drops every vector, so the box cannot be used afterwards.
   */
  public final void clear() {
    this.origin = null;
    this.size = null;
    this.scratch = null;
  }

  /**
   * Returns null unless the boxes overlap in both x and y. Two boxes 16 units wide overlap while
   * their origins are under 16 units apart; at dx of 10 units, push.x is 6 units.
   */
  public final Vec3 computeSeparation(SpriteMath other, boolean flag)
  {
    this.scratch.set(0, 0, 0);

    Vec3 push = new Vec3(0, 0, 0);
    int dx = this.origin.x - other.origin.x;
    int dy = this.origin.y - other.origin.y;
    int halfWidth = (this.size.x + other.size.x) / 2;
    int halfHeight = (this.size.y + other.size.y) / 2;
    boolean overlapX = Math.abs(dx) < halfWidth;
    boolean overlapY = Math.abs(dy) < halfHeight;
    if ((overlapX) && (overlapY)) {
      int depth;
      // A z overlap of 0 to 10 units is resolved by z alone, with x and y left at zero.
      if (((depth = this.origin.z + this.size.z - other.origin.z) >= 0) && (depth <= 40960))
      {
        push.z = depth;
        return push;
      }
      // Each axis pushes this box out on the side it already lies on, capped at 10 units.
      if (dx >= 0) {
        push.x = (halfWidth - dx);
        if (push.x > 40960) push.x = 40960;
      } else {
        push.x = (-halfWidth - dx);
        if (push.x < -40960) push.x = -40960;
      }
      if (dy >= 0) {
        push.y = (halfHeight - dy);
        if (push.y > 40960) push.y = 40960;
      } else {
        push.y = (-halfHeight - dy);
        if (push.y < -40960) push.y = -40960;
      }
      // only the smaller axis is kept in the scratch vector
      if (Math.abs(push.x) < Math.abs(push.y))
        this.scratch.x = push.x;
      else {
        this.scratch.y = push.y;
      }
      return push;
    }
    return null;
  }

  public static Image loadImage(String name)
  {
    // Adds .png and a leading slash, so car becomes /car.png. A load failure prints the trace and
    // yields null.
    if (name == null) return null;
    String fileName = name;
    if (!name.endsWith(".png"))
      fileName = new StringBuffer(String.valueOf(fileName)).append(".png").toString();
    String path = new StringBuffer("/").append(fileName).toString();

    Image image = null;
    try {
      image = Image.createImage(path);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return image;
  }

  public static Image loadImageAndCollect(String name)
  {
    Image image = loadImage(name);
    System.gc();
    return image;
  }

  public static Image[] loadImages(String[] names) {
    Image[] images = new Image[names.length];
    try {
      for (int i = 0; i < images.length; i++)
        images[i] = loadImage(names[i]);
    }
    catch (Exception e) {
      e.printStackTrace();
    }return images;
  }

  public static Image[] loadImagesPaired(String[] names, String[] otherNames)
  {
    // Builds one slot per entry of names, and a slot stays null if its load fails.
    Image[] images = new Image[names.length];
    try {
      for (int i = 0; i < images.length; i++) {
        String name = names[i];
        images[i] = loadImage(name);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }return images;
  }

  public static void releaseImages(Image[] images)
  {
    // Clears every reference while the array keeps its length.
    if (images == null) return;
    for (int i = 0; i < images.length; i++)
      if (images[i] != null)
        images[i] = null;
  }

  public static void releaseImageGrid(Image[][] images)
  {
    if (images == null) return;
    for (int i = 0; i < images.length; i++)
      if (images[i] != null) {
        for (int j = 0; j < images[i].length; j++)
          if (images[i][j] != null)
            images[i][j] = null;
        images[i] = null;
      }
  }

  public static int approach(int current, int target, int scale, int maxStep)
  {
    // Snaps to the target within 1024, a quarter unit. Otherwise it moves a third of the gap,
    // capped by maxStep unless that is 0. From 0 toward 9000 the step is 3000, or 2000 with
    // maxStep 2000.
    if (Math.abs(target - current) < 1024) return target;

    int step = (target - current) / 3;

    if (maxStep != 0)
      if (step > maxStep) step = maxStep;
      else if (step < -maxStep) step = -maxStep;
    return current + step;
  }

  public static int mulFixed(int a, int b)
  {
    // Drops 4 bits from each factor and 4 after the multiply, giving a*b >> 12. For 8192 times
    // 8192, 512*512 >> 4 = 16384, so 2.0 times 2.0 gives 4.0.
    int result = 0;
    int scaledA = a >> 4;
    int scaledB = b >> 4;

    result = scaledA * scaledB;
    result >>= 4;

    return result;
  }

  public static int divFixed(int a, int b) {
    // Approximates (a << 12) / b and returns 0 when b >> 7 is zero. For 8192 / 4096: 4096 >> 7 =
    // 32, 8192 / 32 = 256, and << 5 gives 8192, which is 2.0.
    if (b >> 7 == 0)
      return 0;
    return a / (b >> 7) << 5;
  }

  // fixed-point multiply done with shift-and-add steps
  public static int mulShiftAdd(int value, int factor) { int negative = 0;
    int result = 0;

    // The sign comes from the XOR of the sign bits, and the loops work on magnitudes.
    if (((value ^ factor) & 0x80000000) != 0) {
      negative = 1;
    }

    if (value < 0) {
      value = -value;
    }

    if (factor < 0) {
      factor = -factor;
    }

    result = 0;
    int round = 0;

    // The low 12 bits of factor are the fraction: each one adds value, then halves the sum.
    for (round = 0; round < 3; round++) {
      result += (-(factor & 1) & value);
      factor >>= 1;
      result >>= 1;

      result += (-(factor & 1) & value);
      factor >>= 1;
      result >>= 1;

      result += (-(factor & 1) & value);
      factor >>= 1;
      result >>= 1;

      result += (-(factor & 1) & value);
      factor >>= 1;
      result >>= 1;
    }

    // The next 18 bits add value shifted left per bit, and a final add covers bit 30, so the
    // result is value*factor >> 12. For value 8192 and factor 4096, only bit 12 counts, giving
    // 8192.
    for (round = 0; round < 6; round++) {
      result += (-(factor & 1) & value);
      factor >>= 1;
      value <<= 1;

      result += (-(factor & 1) & value);
      factor >>= 1;
      value <<= 1;

      result += (-(factor & 1) & value);
      factor >>= 1;
      value <<= 1;
    }

    result += (-(factor & 1) & value);

    if (negative != 0) {
      result = -result;
    }
    return result;
  }

  public static int squaredDistance(int x1, int y1, int x2, int y2)
  {
    // Fractions are dropped first; a gap of 3 by 4 units gives 25.
    int dx = Math.abs(x1 - x2) >> 12;
    int dy = Math.abs(y1 - y2) >> 12;
    return dx * dx + dy * dy;
  }

  public static int horizontalPushToLine(int x1, int y1, int x2, int y2, int px, int py, boolean upper)
  {
    int side = upper ? 0 : 1;
    int leftX = x1;
    int leftY = y1;
    int rightX = x2;
    int rightY = y2;

    if (x1 > rightX) {
      int swap = leftX;
      leftX = rightX;
      rightX = swap;
      swap = leftY;
      leftY = rightY;
      rightY = swap;
    }

    int minY = Math.min(leftY, rightY);
    int width = rightX - leftX;
    int height = Math.abs(rightY - leftY);
    int relX = px - leftX;
    int relY = py - minY;
    int relLeftY = leftY - minY;
    int relRightX = rightX - leftX;
    int relRightY = rightY - minY;

    int inside;
    if ((relX < 0) || (relX > width) || (relY < 0) || (relY > height))
    {
      inside = 0;
    }
    else
    {
      // sign of the cross product tells on which side of the line the point lies
      int cross = (relX >> 8) * (relRightY - relLeftY >> 8) - (relRightX >> 8) * (relY - relLeftY >> 8);

      // With upper set, a non-negative cross counts as inside; otherwise a non-positive cross
      // does.
      inside = side != 0 ? cross <= 0 ? 1 : 0 : cross >= 0 ? 1 : 0;
    }

    if (inside != 0) {
      int spanX = Math.abs(x2 - x1);
      int spanY = Math.abs(y2 - y1);
      int offset;

      // Interpolates the line's x at py from y1 and returns its offset from px.
      if (y1 <= y2)
        offset = mulFixed(divFixed(py - y1, spanY), spanX);
      else
        offset = mulFixed(divFixed(y1 - py, spanY), spanX);
      return x1 + offset - px;
    }

    return 0;
  }

  public SpriteMath()
  {
  }
}
