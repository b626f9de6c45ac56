/*
 * Draws a tile map layer: the constructor slices a tile sheet into one Image per tile, and paint
 * draws the visible window of the TileBuffer's tile indices around the layer position. Positions
 * are 12-bit fixed point in logical pixels, and logical pixels are drawn at three quarters of
 * their size, both when slicing the sheet and when placing tiles. The map's scaleX and scaleY
 * scale the scroll offset before tiles are chosen.
 */
package main;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileLayer extends Renderer {

    private int tileWidth;
    private int tileHeight;
    private int viewWidth;
    private int viewHeight;
    private int columnCount;
    private int posX;
    private int posY;
    private boolean ready;
    private Image[][] tiles;
    private TileBuffer map;

    public TileLayer(int flag, TileBuffer map, Image img, int cellW, int cellH, int pixW, int pixH) {
        // Only the first row is filled; without a sheet it stays null and paint draws nothing.
        this.tiles = new Image[2][];
        this.map = map;
        this.layerType = flag;
        if (img != null) {
            tiles[0] = null;
            tileWidth = cellW;
            tileHeight = cellH;
            // The sheet is measured in logical pixels, 4/3 of its real size: a 96-pixel-wide sheet
            // with 16-wide tiles gives 128 / 16 = 8 columns, each cut as a 12-pixel source
            // rectangle. Tiles are numbered row by row, matching the index used in paint.
            columnCount = (((img.getWidth() << 2) / 3) / tileWidth);
            int rowCount = (((img.getHeight() << 2) / 3) / tileHeight);
            int srcRectW = (tileWidth * 3) >> 2;
            int srcRectH = (tileHeight * 3) >> 2;
            tiles[0] = new Image[columnCount * rowCount];
            for (int i = 0; i < tiles[0].length; i++) {
                tiles[0][i] = Image.createImage(img, (i % columnCount) * srcRectW, (i / columnCount) * srcRectH, srcRectW, srcRectH, 0);
            }
        }
        viewWidth = pixW;
        viewHeight = pixH;
        // 491520 is 120 << 12, i.e. 120 logical pixels on each axis.
        setPosition(491520, 491520);
        ready = false;
    }

    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    public final int getPosX() {
        return posX;
    }

    public final int getPosY() {
        return posY;
    }

    public final void paint(Graphics copy) {
        short[][] screen = map != null ? map.tiles : null;
        if (tiles[0] != null && map != null && screen != null) {
            int posX = this.posX;
            int posY = this.posY;
            TileBuffer TILE_MAP = map;
            int oldClipWidth = viewWidth / 2;
            int oldClipHeight = viewHeight / 2;
            // Scrolling starts only once the position passes the half view; before that the offset
            // is 0 and the window starts at column or row 0.
            int xOffset = posX < oldClipWidth << 12 ? 0 : posX - (oldClipWidth << 12);
            int yOffset = posY < oldClipHeight << 12 ? 0 : posY - (oldClipHeight << 12);
            int scaleX = TILE_MAP.scaleX;
            int scaleY = TILE_MAP.scaleY;
            // 4096 is 1.0 in 12-bit fixed point
            if (scaleX != 4096) {
                xOffset = SpriteMath.mulShiftAdd(xOffset, scaleX);
            }
            if (scaleY != 4096) {
                yOffset = SpriteMath.mulShiftAdd(yOffset, scaleY);
            }
            Point2 offset = new Point2(xOffset + (oldClipWidth << 12), yOffset + (oldClipHeight << 12));
            int offsetX = offset.xPos >> 12;
            int offsetY = offset.yPos >> 12;
            int halfViewWidth = viewWidth / 2;
            int halfViewHeight = viewHeight / 2;
            // One extra cell covers a partly visible tile, then the count is clamped to the map
            // size and trimmed so the window never reads past the last column or row.
            int backgroundWidth = viewWidth / tileWidth + 1;
            int backgroundHeight = viewHeight / tileHeight + 1;
            if (backgroundWidth > map.columns) {
                backgroundWidth = map.columns;
            }
            if (backgroundHeight > map.rows) {
                backgroundHeight = map.rows;
            }
            int viewStartCol = (offsetX - halfViewWidth) / tileWidth;
            int viewStartRow = (offsetY - halfViewHeight) / tileHeight;
            if (viewStartCol < 0) {
                viewStartCol = 0;
            }
            if (viewStartRow < 0) {
                viewStartRow = 0;
            }
            if (viewStartCol + backgroundWidth >= map.columns) {
                backgroundWidth = map.columns - viewStartCol;
            }
            if (viewStartRow + backgroundHeight >= map.rows) {
                backgroundHeight = map.rows - viewStartRow;
            }
            Point2 position = getScreenPosition();
            // Subtracting the remainder shifts tiles by the sub-tile scroll. With viewWidth 176,
            // tileWidth 16, no scaling and posX = 205 << 12: offsetX is 205, the window starts at
            // column (205 - 88) / 16 = 7 and tiles shift left by 117 % 16 = 5.
            int baseX = (position.xPos >> 12) - (offsetX - halfViewWidth) % tileWidth;
            int baseY = (position.yPos >> 12) - (offsetY - halfViewHeight) % tileHeight;
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(copy);
            for (int r = 0; r < backgroundHeight; r++) {
                for (int c = 0; c < backgroundWidth; c++) {
                    // Each map cell value is used directly as the index of a sliced tile image,
                    // and the logical position is converted to screen pixels at three quarters.
                    GameView.drawImage(directGraphics, this.tiles[0][screen[viewStartRow + r][viewStartCol + c]], ((tileWidth * c) + baseX) * 3 >> 2, ((tileHeight * r) + baseY) * 3 >> 2);
                }
            }
        }
    }
}
