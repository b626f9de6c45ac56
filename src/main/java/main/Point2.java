package main;

/**
 * Mutable integer point.
 */
public final class Point2 {

    /**
     * Point's X position.
     */
    public int xPos;
    /**
     * Point's Y position.
     */
    public int yPos;

    /**
     * Creates a point with coordinates (0, 0).
     */
    public Point2() {
        xPos = 0;
        yPos = 0;
    }

    /**
     * Creates a point with the given coordinates.
     *
     * @param x this point's X position.
     * @param y this point's Y position.
     */
    public Point2(final int x, final int y) {
        setPosition(x, y);
    }

    /**
     * Sets this point to a certain position.
     *
     * @param x point's new X position.
     * @param y point's new Y position.
     */
    public void setPosition(final int x, final int y) {
        xPos = x;
        yPos = y;
    }
}
