// Viewport.java - the top-left world position of the screen
public final class Viewport
{
    static int x = 0;
    static int y = 0;

    static void set(int x, int y) {
        Viewport.x = x;
        Viewport.y = y;
    }
}
