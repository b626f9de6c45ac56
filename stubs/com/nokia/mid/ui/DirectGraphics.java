/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves:
 * draws a whole image flipped or rotated with MIDP Graphics.drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics
{
  public static final int FLIP_HORIZONTAL = 8192;
  public static final int FLIP_VERTICAL = 16384;
  private final Graphics g;

  DirectGraphics(Graphics g)
  {
    this.g = g;
  }

  public void drawImage(Image img, int x, int y, int anchor, int manipulation)
  {
    g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(manipulation), x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
  }

  private static int transform(int manipulation)
  {
    switch (manipulation)
    {
    case FLIP_VERTICAL: return Sprite.TRANS_MIRROR_ROT180;
    case FLIP_HORIZONTAL: return Sprite.TRANS_MIRROR;
    case 90: return Sprite.TRANS_ROT270;
    case 180: return Sprite.TRANS_ROT180;
    case 270: return Sprite.TRANS_ROT90;
    case FLIP_VERTICAL + 90: return Sprite.TRANS_MIRROR_ROT270;
    case FLIP_VERTICAL + 270: return Sprite.TRANS_MIRROR_ROT90;
    // Unlisted values, such as a horizontal flip plus a rotation, draw untransformed here, whereas
    // Nokia's DirectGraphics applies any flip-rotation combination.
    default: return Sprite.TRANS_NONE;
    }
  }
}
