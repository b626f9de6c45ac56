/*
 * Keeps the sound prompt's state in static fields, so creating a Menu resets it. moveUp answers
 * Yes and moveDown answers No; pollChoice reports that answer once and then returns 3. draw paints
 * the question with the chosen answer highlighted.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// The start-up prompt: sound on? Left soft key (or FIRE) answers Yes, right soft key No
public class Menu {

    // 0: Yes, 1: No
    private static int selected;
    private static boolean answered;
    private static boolean reported;

    public Menu() {
        selected = 0;
        answered = false;
        reported = false;
    }

    public static void moveUp() {
        answer(0);
    }

    public static void moveDown() {
        answer(1);
    }

    /**
     * Only the first answer counts, and later calls change nothing.
     */
    private static void answer(int choice) {
        if (!answered) {
            selected = choice;
            answered = true;
        }
    }

    // 0: no answer yet; 1: sound on; 2: mute; after that 3: go on
    public static int pollChoice() {
        if (!answered) {
            return 0;
        }
        if (!reported) {
            reported = true;
            // After moveDown, for example, the first poll returns 2 and every later poll returns
            // 3.
            return selected == 0 ? 1 : 2;
        }
        return 3;
    }

    public static void draw(Graphics g, int w, int h) {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        g.setClip(0, 0, w, h);
        g.setColor(0x000000);
        g.fillRect(0, 0, w, h);
        g.setFont(font);
        g.setColor(0xFFFFFF);
        g.drawString("Sound?", w / 2, (h - font.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
        int y = h - font.getHeight() - 4;
        drawAnswer(g, font, "Yes", 4, y, selected == 0);
        // The box is the text width plus 8, so this x puts its right edge 4 pixels from the screen
        // edge.
        drawAnswer(g, font, "No", w - 4 - font.stringWidth("No") - 8, y, selected == 1);
    }

    private static void drawAnswer(Graphics g, Font font, String text, int x, int y, boolean highlighted) {
        int width = font.stringWidth(text) + 8;
        if (highlighted) {
            g.setColor(0xFFFFFF);
            // The box reaches 2 pixels above and below the text and 4 pixels either side, and the
            // text inside it is drawn in black.
            g.fillRect(x, y - 2, width, font.getHeight() + 4);
            g.setColor(0x000000);
        } else {
            g.setColor(0xFFFFFF);
        }
        g.drawString(text, x + 4, y, Graphics.LEFT | Graphics.TOP);
    }
}
