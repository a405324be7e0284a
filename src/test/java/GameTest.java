/*
 * JUnit tests that drive the game through Phone's calls, from the activation of the first level
 * through movement, skills, damage, exits, losing, winning and pausing, checking MainCanvas
 * states, model fields and the text that Phone.frame and Phone.frames return. Each test starts
 * from Phone.start; several set player.x directly so that one frame puts the player on an exit or
 * over a gap.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class GameTest
{
    MainCanvas canvas;

    @Before
    public void start() throws Exception {
        canvas = Phone.start();
    }

    @Test
    public void levelOneOpensTheCurtainAndTheStory() throws Exception {
        Phone.activate();
        Phone.frame();
        Phone.frame();
        assertEquals(1, canvas.levelNumber);
        Phone.until(MainCanvas.STATE_CURTAIN_OPEN, 10);
        assertTrue(canvas.game.player.controlsLocked);
        Phone.until(MainCanvas.STATE_LEVEL_TRANSITION, 40);
        Phone.until(MainCanvas.STATE_PLAY, 10);
        assertFalse(canvas.game.player.controlsLocked);
        // The trigger at x 0 in level 0 fires on the first play frame, since the player starts at
        // 16, so storyIndex is 2.
        Phone.frame();
        assertEquals(MainCanvas.STATE_DIALOGUE, MainCanvas.currentState);
        assertEquals(2, canvas.storyIndex);
        assertTrue(Phone.frames(5).contains("可恶的卡洛特，\n他把世界弄成了\n"));
        // Seven fire presses page the dialogue to its last text.
        for(int i = 0; i < 7; i++) {
            Phone.click(MainCanvas.KEY_FIRE);
        }
        assertTrue(Phone.frame().endsWith("找不到我会后悔\n的！\n"));
        Phone.closeDialogue();
        assertEquals(MainCanvas.STATE_PLAY, MainCanvas.currentState);
        assertEquals(9, canvas.game.player.phase);
    }

    @Test
    public void walkJumpLookDownAttackAndSkills() throws Exception {
        GameModel game = Phone.play();
        Player player = game.player;
        Phone.press(MainCanvas.KEY_RIGHT);
        // Walking right until x is 60 or more puts the platform at x 100..260 under the feet,
        // since landing needs x + 60 > 100; the 120 px jump then lands at y 500.
        for(int i = 0; i < 20 && player.x < 60; i++) Phone.frame();
        Phone.press(MainCanvas.KEY_UP);
        for(int i = 0; i < 40 && !(player.onGround && player.y < GameModel.GROUND_Y); i++) Phone.frame();
        Phone.click(MainCanvas.KEY_RIGHT);
        assertEquals(500, player.y);
        Phone.frame();
        int cameraY = game.viewport.y;
        // Standing at 500, above GROUND_Y, so looking down adds 160 to the camera target.
        Phone.press(MainCanvas.KEY_NUM7);
        Phone.frame();
        assertTrue(game.viewport.y > cameraY);
        Phone.click(MainCanvas.KEY_NUM7);
        Phone.frame();
        assertEquals(cameraY, game.viewport.y);

        Phone.press(MainCanvas.KEY_NUM6);
        // Walks until an enemy is inside the melee box; the trigger at x 200 shows story 0 on the
        // way.
        for(int i = 0; i < 100 && game.enemyAt(player.x + Player.WIDTH, player.y - Player.HEIGHT, GameModel.REACH, Player.HEIGHT) < 0; i++) {
            Phone.frame();
            if(MainCanvas.currentState == MainCanvas.STATE_DIALOGUE) {
                assertEquals("the hint for key 1", 0, canvas.storyIndex);
                Phone.closeDialogue();
                Phone.press(MainCanvas.KEY_NUM6);
            }
        }
        Phone.click(MainCanvas.KEY_FIRE);
        assertNull(game.enemies[0]);
        // The bolt removes enemy 1, the first it meets, and stops, so enemy 2 survives.
        Phone.click(MainCanvas.KEY_NUM1);
        Phone.frames(40);
        assertNull(game.enemies[1]);
        assertNotNull(game.enemies[2]);
        Phone.press(MainCanvas.KEY_RIGHT);
        Phone.until(MainCanvas.STATE_DIALOGUE, 40);
        // The trigger at x 440 shows story 1.
        assertEquals(1, canvas.storyIndex);
        Phone.closeDialogue();
        Phone.press(MainCanvas.KEY_RIGHT);
        // Waits until enemy 2's left edge is inside the screen, since key 3 clears only enemies
        // overlapping the screen.
        for(int i = 0; i < 40 && game.enemies[2][0] >= game.viewport.x + MainCanvas.SCREEN_WIDTH; i++) Phone.frame();
        Phone.click(MainCanvas.KEY_NUM3);
        assertNull(game.enemies[2]);
        assertEquals(3, game.health);
    }

    @Test
    public void anEnemyTouchCostsOneHealthThenTheHitFlagProtects() throws Exception {
        GameModel game = Phone.play();
        Player player = game.player;
        // Placed on the player, left of its 440..520 range, the enemy turns every frame and stays
        // on the player. The hit frame sets hitTimer to 0; frames 2 to 21 raise it to 20, not yet
        // past HIT_FRAMES; frame 22 clears hitFlag and the still-touching enemy costs a second
        // point.
        game.enemies[0][0] = player.x;
        Phone.frame();
        assertEquals(2, game.health);
        assertTrue(player.hitFlag);
        Phone.frames(Player.HIT_FRAMES - 1);
        assertEquals(2, game.health);
        Phone.frames(2);
        assertEquals("protection over, the enemy still there", 1, game.health);
    }

    @Test
    public void theExitLeadsToLevelTwo() throws Exception {
        GameModel game = Phone.play();
        // At x 880 the player spans 880..940 and meets the exit box at 900..930; the exit row
        // precedes the trigger rows, so the exit is taken first.
        game.player.x = 880;
        Phone.frame();
        assertEquals(MainCanvas.STATE_CURTAIN_CLOSE, MainCanvas.currentState);
        Phone.until(MainCanvas.STATE_LEVEL_START, 40);
        Phone.frame();
        assertEquals(2, canvas.levelNumber);
        Phone.until(MainCanvas.STATE_PLAY, 60);
        assertSame(GameModel.LEVELS[1], game.level);
        Phone.press(MainCanvas.KEY_RIGHT);
        Phone.frames(10);
        // Ten frames at SPEED 4 move the player 40 px; level 1 has no triggers to interrupt.
        assertEquals(GameModel.START_X + 40, game.player.x);
    }

    private void loseAllHealth(GameModel game) {
        // At x 720 the player (720..780) is over neither solid (0..700, 800..960), so it falls
        // past WORLD_HEIGHT and loses all health; trigger rows passed on the way can open
        // dialogues, which the loop closes.
        game.player.x = 720;
        for(int i = 0; i < 30 && MainCanvas.currentState != MainCanvas.STATE_CURTAIN_CLOSE; i++) {
            Phone.frame();
            Phone.closeDialogue();
        }
        assertEquals(0, game.health);
        Phone.until(MainCanvas.STATE_GAME_OVER, 40);
        assertTrue(Phone.frame().contains("游戏失败"));
        assertEquals("继续游戏\n回主菜单\n退出游戏\n", Phone.frames(25));
    }

    @Test
    public void fallingLosesAndTheMenuContinuesReturnsOrExits() throws Exception {
        GameModel game = Phone.play();
        loseAllHealth(game);
        Phone.click(MainCanvas.KEY_UP);
        Phone.click(MainCanvas.KEY_FIRE);
        Phone.until(MainCanvas.STATE_PLAY, 60);
        assertEquals(3, game.health);
        assertEquals(0, game.levelIndex);
        Phone.closeDialogue();

        loseAllHealth(game);
        Phone.click(MainCanvas.KEY_UP);
        Phone.click(MainCanvas.KEY_UP);
        Phone.click(MainCanvas.KEY_DOWN);
        Phone.click(MainCanvas.KEY_DOWN);
        Phone.click(MainCanvas.KEY_SOFT_RIGHT);
        assertEquals(MainCanvas.STATE_MAIN_MENU, MainCanvas.currentState);

        Phone.click(MainCanvas.KEY_FIRE);
        Phone.until(MainCanvas.STATE_DIALOGUE, 60);
        Phone.closeDialogue();
        loseAllHealth(game);
        Phone.click(MainCanvas.KEY_DOWN);
        Phone.click(MainCanvas.KEY_FIRE);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
    }

    @Test
    public void theLastExitShowsTheVictoryThenTheMenu() throws Exception {
        Phone.activate();
        // Index 6 is the last of the seven levels; its exit at x 920 overlaps a player at
        // 900..960, and the index moves past the table to 7.
        canvas.game.levelIndex = 6;
        Phone.until(MainCanvas.STATE_PLAY, 60);
        canvas.game.player.x = 900;
        Phone.frame();
        assertEquals(7, canvas.game.levelIndex);
        Phone.until(MainCanvas.STATE_VICTORY, 40);
        assertEquals("恭喜通关\n", Phone.frame());
        Phone.until(MainCanvas.STATE_MAIN_MENU, 30);
        assertEquals(MainCanvas.STATE_MAIN_MENU, MainCanvas.currentState);
    }

    @Test
    public void softKeysPauseAndTheAppPausesWhenHidden() throws Exception {
        GameModel game = Phone.play();
        Phone.click(MainCanvas.KEY_SOFT_RIGHT);
        Phone.press(MainCanvas.KEY_RIGHT);
        Phone.frames(3);
        assertEquals(MainCanvas.STATE_PAUSED, MainCanvas.currentState);
        // x still at START_X shows the held right key moved nothing while paused.
        assertEquals(GameModel.START_X, game.player.x);
        Phone.click(MainCanvas.KEY_SOFT_RIGHT);
        assertEquals(MainCanvas.STATE_PLAY, MainCanvas.currentState);

        Display display = Display.getDisplay(GameMIDlet.instance);
        // Showing another screen over the canvas pauses play, and showing the canvas again keeps
        // it paused.
        display.setCurrent(new Form("call"));
        Thread.sleep(300);
        assertEquals(MainCanvas.STATE_PAUSED, MainCanvas.currentState);
        display.setCurrent(canvas);
        Thread.sleep(300);
        assertEquals(MainCanvas.STATE_PAUSED, MainCanvas.currentState);
        Phone.frame();
        assertFalse(canvas.resumePending);

        Phone.click(MainCanvas.KEY_SOFT_RIGHT);
        Phone.click(MainCanvas.KEY_SOFT_LEFT);
        assertEquals(MainCanvas.STATE_PAUSE_MENU, MainCanvas.currentState);
        Phone.click(MainCanvas.KEY_FIRE);
        assertEquals(MainCanvas.STATE_PLAY, MainCanvas.currentState);
        Phone.click(MainCanvas.KEY_SOFT_LEFT);
        Phone.click(MainCanvas.KEY_RIGHT);
        Phone.click(MainCanvas.KEY_FIRE);
        assertEquals(MainCanvas.STATE_HELP, MainCanvas.currentState);
        Phone.frame();
        Phone.click(MainCanvas.KEY_SOFT_LEFT);
        assertEquals(MainCanvas.STATE_PAUSE_MENU, MainCanvas.currentState);
        Phone.click(MainCanvas.KEY_LEFT);
        Phone.click(MainCanvas.KEY_FIRE);
        assertEquals(MainCanvas.STATE_MAIN_MENU, MainCanvas.currentState);
    }
}
