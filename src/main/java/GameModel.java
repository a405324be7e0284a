/*
 * Runs one level at a time of the side-view game. setup turns the rows of a LEVELS entry into
 * enemy arrays and trigger flags; each update moves the player, enemies and bolt, then applies
 * contact damage, falling, the exit and dialogue triggers, and recentres the camera. handleKey and
 * releaseKey change only player and skill state, while play-state changes go out through
 * MainCanvas.setState, after which update returns so no later rule runs that frame. Before setup,
 * loadLevel must set level and startLevel must zero enemyCount, since setup appends after the
 * current count.
 */
import javax.microedition.lcdui.Graphics;

// GameModel.java - the side-view platform game: the levels, enemies, skills, camera and the rules
// of play that hand control back to MainCanvas
public final class GameModel
{
    static final int WORLD_WIDTH = 960;
    static final int WORLD_HEIGHT = 640; // two screens high
    static final int GROUND_Y = 600;
    static final int START_X = 16;
    static final int FULL_HEALTH = 3;
    static final int ENEMY_SIZE = 24;
    static final int REACH = 40;
    static final int BOLT_SPEED = 8;
    static final int EXIT_WIDTH = 30;
    static final int EXIT_HEIGHT = 60;
    static final int LOOK_DOWN = 160;

    // level table rows, by their first value
    static final int SOLID = 0;   // {0, x, y, w, h} ground or platform
    static final int ENEMY = 1;   // {1, x1, x2, y} an enemy walking between x1 and x2, feet on y
    static final int EXIT = 2;    // {2, x, y} the exit, bottom left
    static final int TRIGGER = 3; // {3, x, dialogue} a dialogue when the player passes x

    /**
     * Seven levels, chosen by levelIndex. update scans rows in table order, so an exit row listed
     * before trigger rows wins on the same frame, and level 0's first trigger, at x 0, fires at
     * once since the player starts at 16. No level has more than three enemy rows, within the
     * eight enemy slots.
     */
    static final short[][][] LEVELS = {
        {{0,0,600,700,40},{0,800,600,160,40},{0,100,500,160,12},{1,440,520,600},{1,560,600,600},{1,620,680,600},
         {2,900,600},{3,0,2},{3,200,0},{3,440,1}},
        {{0,0,600,400,40},{0,500,600,460,40},{0,240,500,160,12},{1,560,700,600},{1,700,840,600},{2,900,600}},
        {{0,0,600,300,40},{0,400,600,200,40},{0,700,600,260,40},{0,300,500,100,12},{1,420,560,600},{1,720,860,600},{2,910,600}},
        {{0,0,600,960,40},{0,200,500,160,12},{0,420,400,160,12},{1,200,320,500},{1,500,800,600},{2,480,400}},
        {{0,0,600,250,40},{0,360,600,240,40},{0,720,600,240,40},{1,380,560,600},{1,740,900,600},{1,150,220,600},{2,920,600}},
        {{0,0,600,960,40},{0,160,500,140,12},{0,360,400,140,12},{0,560,300,140,12},{1,360,460,400},{1,300,800,600},{2,640,300}},
        {{0,0,600,200,40},{0,300,600,200,40},{0,600,600,360,40},{0,200,490,100,12},{1,320,460,600},{1,620,760,600},{1,760,900,600},{2,920,600}}
    };

    // the camera: the top-left world position of the screen
    static final class Camera
    {
        int x;
        int y;
    }

    Player player = new Player(this);
    /**
     * Rises by one at each exit and reaches 7 after the last level, past the table; reset leaves
     * it unchanged.
     */
    int levelIndex = 0;
    int timer = 0;
    int health = FULL_HEALTH;
    Camera viewport = new Camera();

    short[][] level;
    /**
     * Only the first enemyCount slots are used; a removed enemy leaves a null slot and the count
     * does not shrink.
     */
    int[][] enemies = new int[8][];  // each {x, x1, x2, y, direction}, null once removed
    int enemyCount;
    boolean[] fired;                 // dialogue triggers already shown, by level row
    int boltX;
    int boltY;
    int boltDirection;               // 0 while no bolt flies
    boolean lookingDown;

    // clears what the last level left and locks the controls
    public void startLevel() {
        enemyCount = 0;
        boltDirection = 0;
        lookingDown = false;
        player.walk = 0;
        player.controlsLocked = true;
    }

    public void loadLevel() {
        level = LEVELS[levelIndex];
    }

    public void initPlay() {
        player.x = START_X;
        player.y = GROUND_Y;
        player.vy = 0;
        player.facingLeft = false;
        // Phase 1 holds the player standing: Player.update moves x only in phase 9.
        player.setState((byte)1);
    }

    public void reset() {
        health = FULL_HEALTH;
        timer = 0;
    }

    // places the enemies and the dialogue triggers
    public void setup() {
        fired = new boolean[level.length];
        for(int i = 0; i < level.length; i++) {
            short[] r = level[i];
            if(r[0] == ENEMY) {
                // Each enemy starts at x1 moving right; {1,440,520,600} gives {440,440,520,600,1}.
                enemies[enemyCount++] = new int[] {r[1], r[1], r[2], r[3], 1};
            }
        }
    }

    // the camera on the player, the screen on the camera
    public void begin() {
        viewport.x = Math.max(0, Math.min(WORLD_WIDTH - MainCanvas.SCREEN_WIDTH,
            player.x + Player.WIDTH / 2 - MainCanvas.SCREEN_WIDTH / 2));
        // Puts the feet 240 px below the top edge: feet on 600 ask for 360, or 520 while looking
        // down, each clamped to WORLD_HEIGHT minus the screen height.
        viewport.y = Math.max(0, Math.min(WORLD_HEIGHT - MainCanvas.SCREEN_HEIGHT,
            player.y - 240 + (lookingDown ? LOOK_DOWN : 0)));
        Viewport.set(viewport.x, viewport.y);
    }

    public void handleKey(int key) {
        if(player.controlsLocked) return;
        switch(key) {
            case MainCanvas.KEY_LEFT:
            case MainCanvas.KEY_NUM4:
                player.walk = -1;
                player.facingLeft = true;
                break;
            case MainCanvas.KEY_RIGHT:
            case MainCanvas.KEY_NUM6:
                player.walk = 1;
                player.facingLeft = false;
                break;
            case MainCanvas.KEY_UP:
            case MainCanvas.KEY_NUM2:
                // onGround comes from the last update. With gravity 1 per frame the jump rises 15
                // + 14 + ... + 1 = 120 px, enough for the platforms 100 px above the ground.
                if(player.onGround) player.vy = -Player.JUMP_SPEED;
                break;
            case MainCanvas.KEY_FIRE:
            case MainCanvas.KEY_NUM5:
                player.attackTimer = Player.ATTACK_FRAMES;
                // The box is REACH wide and player-high, left of x when facing left, else right of
                // the right edge; it removes at most one enemy, the lowest slot, and a miss passes
                // -1, which remove ignores.
                remove(enemyAt(player.facingLeft ? player.x - REACH : player.x + Player.WIDTH,
                    player.y - Player.HEIGHT, REACH, Player.HEIGHT));
                break;
            case MainCanvas.KEY_NUM7:
                // only while standing on something above the ground
                lookingDown = player.onGround && player.y < GROUND_Y;
                break;
            case MainCanvas.KEY_NUM1:
                // One bolt at a time; a press while one flies is ignored. It starts at the
                // player's middle, 12 px above the feet.
                if(boltDirection == 0) {
                    boltDirection = player.facingLeft ? -1 : 1;
                    boltX = player.x + Player.WIDTH / 2;
                    boltY = player.y - ENEMY_SIZE / 2;
                }
                break;
            case MainCanvas.KEY_NUM3:
                int i;
                // Removes every enemy overlapping the screen rectangle; the loop ends because a
                // removed slot is null and enemyAt skips it.
                while((i = enemyAt(viewport.x, viewport.y, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT)) >= 0) {
                    remove(i);
                }
                break;
        }
    }

    public void releaseKey() {
        // Any key release, not only a walk key, stops walking and looking down.
        player.walk = 0;
        lookingDown = false;
    }

    public void update() {
        player.update();
        for(int i = 0; i < enemyCount; i++) {
            int[] e = enemies[i];
            // Steps one pixel, then reverses on reaching either end: from 440 with range 440..520
            // it walks to 520, turns, and turns again back at 440. An enemy placed left of x1
            // turns every frame and stays within one pixel.
            if(e != null && ((e[0] += e[4]) <= e[1] || e[0] >= e[2])) {
                e[4] = -e[4];
            }
        }
        if(boltDirection != 0) {
            boltX += boltDirection * BOLT_SPEED;
            // An 8 by 1 strip starting at the new x; on leaving 0..960 hit is -1 and remove
            // ignores it.
            int hit = enemyAt(boltX, boltY, BOLT_SPEED, 1);
            if(hit >= 0 || boltX < 0 || boltX > WORLD_WIDTH) {
                remove(hit);
                boltDirection = 0;
            }
        }
        // hitFlag blocks more damage until Player.update clears it after HIT_FRAMES, so a lasting
        // touch costs one point per protection span.
        if(!player.hitFlag && enemyAt(player.x, player.y - Player.HEIGHT, Player.WIDTH, Player.HEIGHT) >= 0) {
            health--;
            player.hitFlag = true;
            player.hitTimer = 0;
        }
        if(player.y > WORLD_HEIGHT) {
            health = 0;
        }
        if(health <= 0) {
            MainCanvas.setState(MainCanvas.STATE_CURTAIN_CLOSE);
            return;
        }
        // The first matching row returns, so at most one exit or dialogue starts per frame.
        for(int i = 0; i < level.length; i++) {
            short[] r = level[i];
            // The exit box is 30 by 60 with its bottom-left at (x, y): {2,900,600} spans x
            // 900..930 and y 540..600, which a player at x 880 (880..940) overlaps.
            if(r[0] == EXIT && overlaps(r[1], r[2] - EXIT_HEIGHT, EXIT_WIDTH, EXIT_HEIGHT,
                    player.x, player.y - Player.HEIGHT, Player.WIDTH, Player.HEIGHT)) {
                levelIndex++;
                MainCanvas.setState(MainCanvas.STATE_CURTAIN_CLOSE);
                return;
            }
            // Compares the player's left edge with the trigger x; fired limits each trigger to one
            // showing per setup.
            if(r[0] == TRIGGER && !fired[i] && player.x >= r[1]) {
                fired[i] = true;
                MainCanvas.instance.storyIndex = (byte)r[2];
                MainCanvas.setState(MainCanvas.STATE_DIALOGUE);
                return;
            }
        }
        begin();
    }

    public void render(Graphics g, boolean hud) {
        g.translate(-Viewport.x, -Viewport.y);
        MainCanvas.instance.fillBackground(g, 0x5078b4);
        for(int i = 0; i < level.length; i++) {
            short[] r = level[i];
            if(r[0] == SOLID) {
                // Depths put the exit (15) behind solids (20), then enemies (25), the bolt (35)
                // and the HUD (40).
                Engine.draw(Engine.RECT, r[1], r[2], r[3], r[4], true, Graphics.TOP | Graphics.LEFT, 0x7a5a30, 20);
            } else if(r[0] == EXIT) {
                Engine.draw(Engine.RECT, r[1], r[2] - EXIT_HEIGHT, EXIT_WIDTH, EXIT_HEIGHT, true, Graphics.TOP | Graphics.LEFT, 0xf0d020, 15);
            }
        }
        for(int i = 0; i < enemyCount; i++) {
            int[] e = enemies[i];
            if(e != null) {
                Engine.draw(Engine.RECT, e[0], e[3] - ENEMY_SIZE, ENEMY_SIZE, ENEMY_SIZE, true, Graphics.TOP | Graphics.LEFT, 0xc02020, 25);
            }
        }
        if(boltDirection != 0) {
            Engine.draw(Engine.RECT, boltX, boltY, 10, 4, true, Graphics.TOP | Graphics.LEFT, 0xffffff, 35);
        }
        MainCanvas.instance.drawCompositeSprite(player.x, player.y, player.pose(), player.facingLeft, 0);
        if(hud) {
            Engine.draw(Engine.TEXT, "生命 " + health, Viewport.x + 4, Viewport.y + 4, Graphics.TOP | Graphics.LEFT, 0xffffff, 40);
        }
    }

    // the first enemy in the box, or -1
    int enemyAt(int x, int y, int w, int h) {
        for(int i = 0; i < enemyCount; i++) {
            int[] e = enemies[i];
            if(e != null && overlaps(e[0], e[3] - ENEMY_SIZE, ENEMY_SIZE, ENEMY_SIZE, x, y, w, h)) {
                return i;
            }
        }
        return -1;
    }

    void remove(int i) {
        if(i >= 0) enemies[i] = null;
    }

    static boolean overlaps(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        // Strict comparisons: boxes that only touch do not overlap, e.g. a at x 0 width 10 and b
        // at x 10 fail on 10 < 10.
        return ax < bx + bw && bx < ax + aw && ay < by + bh && by < ay + ah;
    }
}
