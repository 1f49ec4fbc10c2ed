import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the game's table renderer, which is not part of this project: a plain top-down
 * table, felt inside wooden cushions with six pockets, at (x, y) of width by height pixels.
 */
final class TableRenderer {

    static void draw(Graphics g, int x, int y, int width, int height, int pocket) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0x5a3a1a);
        g.fillRect(x - 10, y - 10, width + 20, height + 20);
        g.setColor(0x107030);
        g.fillRect(x, y, width, height);
        g.setColor(0);
        for (int i = 0; i < 6; i++) {
            int px = x + (i % 2) * width;
            int py = y + (i / 2) * height / 2;
            g.fillArc(px - pocket / 2 - 2, py - pocket / 2 - 2, pocket + 4, pocket + 4, 0, 360);
        }
    }
}
