/*
 * Mutable holder for a pair of integer coordinates, px and py, both starting at zero.
 */
package main;

public final class Point22 {
    public int px;
    public int py;

    public Point22() {
    }
}
