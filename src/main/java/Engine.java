import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// Engine.java - the draw queue: each draw call queues an entry, MainCanvas sorts them by depth and
// draws them at the end of the paint
public final class Engine
{
    static final int MAX_ENTRIES = 512; // the 357 intro tiles and more

    // entry kinds: the byte that the shape and text calls pass, and one for images
    static final byte ROUND_RECT = 0;
    static final byte RECT = 1;
    static final byte IMAGE = 2;
    static final byte TEXT = 4;

    static int count = 0;
    static int[] order = new int[MAX_ENTRIES];
    static int[] depth = new int[MAX_ENTRIES];

    // each entry: kind, x, y, anchor, colour, w, h, image id, sx, sy, transform, arc w, arc h, fill
    static int[][] entries = new int[MAX_ENTRIES][14];
    static String[] texts = new String[MAX_ENTRIES];
    static Image[] images = new Image[1007];

    static Image loadImage(int id) {
        if(images[id] == null) {
            try {
                images[id] = Image.createImage("/" + id + ".png");
            } catch(IOException e) {
                throw new RuntimeException("image " + id + ": " + e.getMessage());
            }
        }
        return images[id];
    }

    static void preload(int id) {
        loadImage(id);
    }

    private static int[] add(int kind, int x, int y, int w, int h, int anchor, int colour, int d) {
        int[] e = entries[count];
        order[count] = count;
        depth[count] = d;
        count++;
        e[0] = kind;
        e[1] = x;
        e[2] = y;
        e[3] = anchor;
        e[4] = colour;
        e[5] = w;
        e[6] = h;
        return e;
    }

    // whole image
    static void draw(int img, int x, int y, int anchor, byte transform, int depth) {
        Image image = loadImage(img);
        draw(img, x, y, 0, 0, image.getWidth(), image.getHeight(), anchor, transform, depth);
    }

    // frame = sx, sy, w, h
    static void draw(int img, int x, int y, short[] frame, int anchor, byte transform, int depth) {
        draw(img, x, y, frame[0], frame[1], frame[2], frame[3], anchor, transform, depth);
    }

    static void draw(int img, int x, int y, byte[] frame, int anchor, byte transform, int depth) {
        draw(img, x, y, frame[0], frame[1], frame[2], frame[3], anchor, transform, depth);
    }

    static void draw(int img, int x, int y, int sx, int sy, int w, int h, int anchor, byte transform, int depth) {
        int[] e = add(IMAGE, x, y, w, h, anchor, 0, depth);
        e[7] = img;
        e[8] = sx;
        e[9] = sy;
        e[10] = transform;
    }

    static void draw(byte kind, String text, int x, int y, int anchor, int colour, int depth) {
        add(kind, x, y, 0, 0, anchor, colour, depth);
        texts[count - 1] = text;
    }

    // Shapes are drawn from their top left, which is the anchor that every caller passes.
    static void draw(byte kind, int x, int y, int w, int h, int arcW, int arcH, boolean fill, int anchor, int colour, int depth) {
        int[] e = add(kind, x, y, w, h, anchor, colour, depth);
        e[11] = arcW;
        e[12] = arcH;
        e[13] = fill ? 1 : 0;
    }

    static void draw(byte kind, int x, int y, int w, int h, boolean fill, int anchor, int colour, int depth) {
        draw(kind, x, y, w, h, 0, 0, fill, anchor, colour, depth);
    }

    // drawn at once, not queued
    static void draw(Graphics g, String text, int x, int y, int anchor, int colour) {
        g.setColor(colour);
        g.drawString(text, x, y, anchor);
    }

    // queued entry i, text in the Graphics' current font
    static void draw(Graphics g, int i) {
        int[] e = entries[i];
        g.setColor(e[4]);
        switch(e[0]) {
            case ROUND_RECT:
                if(e[13] != 0) g.fillRoundRect(e[1], e[2], e[5], e[6], e[11], e[12]);
                else g.drawRoundRect(e[1], e[2], e[5], e[6], e[11], e[12]);
                break;
            case RECT:
                if(e[13] != 0) g.fillRect(e[1], e[2], e[5], e[6]);
                else g.drawRect(e[1], e[2], e[5], e[6]);
                break;
            case IMAGE:
                // bit 0 of the transform mirrors horizontally
                g.drawRegion(loadImage(e[7]), e[8], e[9], e[5], e[6],
                    (e[10] & 1) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, e[1], e[2], e[3]);
                break;
            case TEXT:
                g.drawString(texts[i], e[1], e[2], e[3]);
                break;
        }
    }
}
