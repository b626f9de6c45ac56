package main;

import javax.microedition.lcdui.Graphics;

public abstract class Renderer {

    private static Renderer[] queue = new Renderer[64];
    private static int queued = 0;

    // Draw order: larger values are nearer the viewer and paint later
    public int layerType;
    // Screen position in world units, 12-bit fixed point
    protected int screenX;
    protected int screenY;

    public abstract void paint(Graphics g);

    public Point2 getScreenPosition() {
        return new Point2(screenX, screenY);
    }

    int getDepth() {
        return layerType;
    }

    public static void beginFrame() {
        for (int i = 0; i < queued; i++) {
            queue[i] = null;
        }
        queued = 0;
    }

    public static void add(Renderer item) {
        if (item == null) {
            return;
        }
        if (queued == queue.length) {
            Renderer[] larger = new Renderer[queued * 2];
            System.arraycopy(queue, 0, larger, 0, queued);
            queue = larger;
        }
        queue[queued++] = item;
    }

    public static void drawOverlay(Graphics g) {
        // insertion sort keeps items of equal depth in the order they were added
        for (int i = 1; i < queued; i++) {
            Renderer item = queue[i];
            int depth = item.getDepth();
            int j = i - 1;
            while (j >= 0 && queue[j].getDepth() > depth) {
                queue[j + 1] = queue[j];
                j--;
            }
            queue[j + 1] = item;
        }
        for (int i = 0; i < queued; i++) {
            queue[i].paint(g);
        }
    }
}
