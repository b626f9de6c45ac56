/*
 * Holds a grid of short tile values with sizes, offsets and 4096-based scales; clearTiles nulls
 * every row, then the grid.
 */
package main;

public final class TileBuffer {
    public int columns = 0;
    public int rows = 0;
    public int extraX = 0;
    public int extraY = 0;
    public int scaleX = 4096;
    public int scaleY = 4096;
    public short[][] tiles;

    public final void clearTiles() {
        for(int row = 0; row < this.tiles.length; ++row) {
            this.tiles[row] = null;
        }

        this.tiles = null;
    }
}
