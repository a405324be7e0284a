// Player.java - the player: walking, jumping and landing, the attack pose and the short protection
// after a hit
public final class Player
{
    static final int WIDTH = 60;
    static final int HEIGHT = 140;
    static final int SPEED = 4;
    static final int JUMP_SPEED = 16;
    static final int HIT_FRAMES = 20;
    static final int ATTACK_FRAMES = 6;

    GameModel game;

    int x;              // left edge in the world
    int y;              // feet in the world
    int vy;
    int walk;           // -1 or 1 while a walk key is held
    boolean facingLeft;
    boolean onGround;
    int attackTimer;
    int hitTimer;

    byte phase;         // 1 held standing, 9 free play
    boolean hitFlag;
    boolean controlsLocked;

    Player(GameModel game) {
        this.game = game;
    }

    public void setState(byte s) {
        phase = s;
        walk = 0;
    }

    public void update() {
        if(hitFlag && ++hitTimer > HIT_FRAMES) {
            hitFlag = false;
        }
        if(attackTimer > 0) {
            attackTimer--;
        }
        if(phase == 9) {
            x = Math.max(0, Math.min(GameModel.WORLD_WIDTH - WIDTH, x + walk * SPEED));
        }
        // Falling: the feet land on the top of ground or a platform they pass from above.
        int lastY = y;
        y += ++vy;
        onGround = false;
        for(int i = 0; i < game.level.length; i++) {
            short[] r = game.level[i];
            if(r[0] == GameModel.SOLID && vy >= 0 && lastY <= r[2] && y >= r[2]
                && x + WIDTH > r[1] && x < r[1] + r[3]) {
                y = r[2];
                vy = 0;
                onGround = true;
            }
        }
    }

    int pose() {
        return attackTimer > 0 ? 2 : walk != 0 ? 1 : 0;
    }
}
