/*
 * Steps the canvas by hand through the screens before play and checks screenState numbers, menu
 * selections and panel states after set numbers of frames or paints. Paint alone advances the
 * splash and the menu animations, while frame() runs update then paint. The last test instead runs
 * the canvas's own thread and stops it again through GameCanvas.stopped.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The screens before play: splash, sound prompt, intro, title menu, story, continue, pause. */
public class MenuTest extends GameTest {

	@Test
	public void splashShowsFiftyFramesThenTheSoundPromptTurnsMusicOn() {
		// Forty-nine paints keep the splash (screen 14); the fiftieth switches to the sound
		// prompt, screen 0.
		for (int i = 0; i < 49; i++)
			c.paint(g);
		assertEquals(14, screen());
		c.paint(g);
		assertEquals(0, screen());
		c.keyPressed(FIRE); // only the soft keys answer
		assertEquals(0, screen());
		c.pointerPressed(20, 300); // left soft key on the touch bar
		// The left soft key turns music on and moves to the intro, screen 9.
		assertTrue(GameCanvas.musicEnabled);
		assertEquals(9, screen());
	}

	@Test
	public void introRunsSixtyTicksThenTheTitleAnimatesInIgnoringKeys() {
		// Sixty frames keep the intro; the sixty-first opens the title with its menu state at -1
		// while it animates in.
		c.setScreen((byte) 9);
		frames(60);
		assertEquals(9, screen());
		frame();
		assertEquals(1, screen());
		assertEquals(-1, c.titleMenu.state);
		// DOWN during the animation is ignored: after eleven paints the menu is settled (state 0)
		// and the selection is still 1.
		c.keyPressed(DOWN);
		for (int i = 0; i < 11; i++)
			c.paint(g);
		assertEquals(0, c.titleMenu.state);
		assertEquals(1, c.titleMenu.selection);
	}

	@Test
	public void titleMenuMovesOverTwoColumns() {
		toTitle();
		MenuScreen m = c.titleMenu;
		// DOWN steps the selection by two (1 to 3 to 5), while RIGHT and LEFT move by one between
		// neighbours (5 to 6 and back).
		int[] keys = { DOWN, DOWN, RIGHT, LEFT, UP };
		int[] expect = { 3, 5, 6, 5, 3 };
		for (int i = 0; i < keys.length; i++) {
			c.keyPressed(keys[i]);
			assertEquals(expect[i], m.selection);
		}
	}

	@Test
	public void selectionWrapsAroundInTheTitleAndGameMenus() throws Exception {
		toTitle();
		MenuScreen m = c.titleMenu;
		// Each triple is start selection, key, expected. Odd items wrap between 1 and 7 and even
		// items between 2 and 6; DOWN from 5 lands on 7 and UP from 4 on 2.
		int[][] title = { { 1, UP, 7 }, { 7, DOWN, 1 }, { 2, UP, 6 }, { 6, DOWN, 2 }, { 5, DOWN, 7 }, { 4, UP, 2 } };
		for (int i = 0; i < title.length; i++) {
			m.selection = (byte) title[i][0];
			c.keyPressed(title[i][1]);
			assertEquals("title from " + title[i][0], title[i][2], m.selection);
		}
		play(1);
		c.keyPressed(SOFT_LEFT);
		m = c.gameMenu;
		// In the game menu, UP from the first item wraps to 5 and DOWN from 5 back to 1.
		c.keyPressed(UP);
		assertEquals(5, m.selection);
		c.keyPressed(DOWN);
		assertEquals(1, m.selection);
	}

	@Test
	public void newGameTellsTheStoryThenLoadsStageZero() {
		toTitle();
		// FIRE on the first item starts a new game: story screen 3 appears and the title menu is
		// dropped.
		c.keyPressed(FIRE);
		assertEquals(3, screen());
		assertNull(c.titleMenu);
		c.keyPressed(SOFT_RIGHT); // skip page one
		assertEquals(1, c.storyStep);
		for (int i = 0; i < 1000 && screen() == 3; i++)
			frame(); // page two scrolls out by itself
		assertEquals(2, screen());
		// Loading screen 2 gives way to play, screen 4, with 300 hp.
		for (int i = 0; i < 100 && screen() == 2; i++)
			frame();
		assertEquals(4, screen());
		assertEquals(0, c.stageNumber);
		assertEquals(300, c.player.hp);
		assertTrue(c.stageTrigger.playing); // the opening runs
		assertTrue(c.saveData.isEmpty()); // stage 0 is not saved
	}

	@Test
	public void continueLoadsTheSavedStageWithItsHp() {
		// A stage 3 save with hp 120 is written before the title, so continue has something to
		// load.
		c.saveData.save(3, 0, 120, 40, 0, 0);
		toTitle();
		// DOWN reaches the continue item (3), whose FIRE goes straight to the loading screen.
		c.keyPressed(DOWN);
		c.keyPressed(FIRE);
		assertEquals(2, screen());
		for (int i = 0; i < 100 && screen() == 2; i++)
			frame();
		assertEquals(4, screen());
		assertEquals(3, c.stageNumber);
		assertEquals(120, c.player.hp);
		assertEquals(100, c.player.mp); // mp is refilled on every load
		assertEquals(239, c.player.posY);
	}

	@Test
	public void continueWithoutASaveStartsTheStory() {
		toTitle();
		// With no record, continue takes the new-game path: story screen and mode 1.
		c.keyPressed(DOWN);
		c.keyPressed(FIRE);
		assertEquals(3, screen());
		assertEquals(1, c.mode);
	}

	@Test
	public void helpPagesSevenLinesAtATimeAndAboutFitsOnePage() {
		toTitle();
		MenuScreen m = c.titleMenu;
		// RIGHT then DOWN reaches item 4, help; six paints open its panel to subState 1.
		c.keyPressed(RIGHT);
		c.keyPressed(DOWN);
		c.keyPressed(FIRE); // 4: help
		assertEquals(4, m.state);
		c.keyPressed(DOWN); // ignored while the panel opens
		assertEquals(0, m.listOffset);
		for (int i = 0; i < 6; i++)
			c.paint(g);
		assertEquals(1, m.subState);
		int[] keys = { DOWN, DOWN, DOWN, UP, UP, UP };
		// Offsets step by seven lines and clamp at 14 going down and at 0 going up, so the help
		// text spans three pages.
		int[] expect = { 7, 14, 14, 7, 0, 0 };
		for (int i = 0; i < keys.length; i++) {
			c.keyPressed(keys[i]);
			c.paint(g);
			assertEquals(expect[i], m.listOffset);
		}
		c.keyPressed(DOWN);
		// The right soft key resets the offset at once; thirteen paints close the panel to state
		// -1, and twelve more pass before the next key.
		c.keyPressed(SOFT_RIGHT);
		assertEquals(0, m.listOffset);
		for (int i = 0; i < 13; i++)
			c.paint(g);
		assertEquals(-1, m.state);
		for (int i = 0; i < 12; i++)
			c.paint(g);
		c.keyPressed(DOWN); // 6: about
		c.keyPressed(FIRE);
		assertEquals(5, m.state);
		for (int i = 0; i < 6; i++)
			c.paint(g);
		// About (state 5) doesn't scroll: DOWN leaves the offset at 0.
		c.keyPressed(DOWN);
		assertEquals(0, m.listOffset);
		c.keyPressed(SOFT_RIGHT);
		for (int i = 0; i < 13; i++)
			c.paint(g);
		assertEquals(-1, m.state);
	}

	@Test
	public void soundTogglesInTheTitleAndTheGameMenu() throws Exception {
		// RIGHT reaches item 2, sound, whose panel is state 1; each FIRE there flips musicEnabled.
		toTitle();
		c.keyPressed(RIGHT);
		c.keyPressed(FIRE); // 2: sound
		assertEquals(1, c.titleMenu.state);
		c.keyPressed(FIRE);
		assertTrue(GameCanvas.musicEnabled);
		c.keyPressed(FIRE);
		assertFalse(GameCanvas.musicEnabled);
		c.keyPressed(SOFT_RIGHT);
		assertEquals(-1, c.titleMenu.state);
		play(1);
		c.keyPressed(SOFT_LEFT);
		assertEquals(5, screen());
		// Three DOWNs from the first item of the game menu reach its sound item, and the game
		// stays on screen 5 after the toggle.
		for (int i = 0; i < 3; i++)
			c.keyPressed(DOWN);
		c.keyPressed(FIRE); // 4: sound
		c.paint(g);
		assertTrue(GameCanvas.musicEnabled);
		assertEquals(5, screen());
	}

	@Test
	public void pausedGameStandsStillUntilFire() throws Exception {
		play(1);
		c.keyPressed(RIGHT);
		frame();
		midlet.pauseApp(); // the phone interrupts
		assertTrue(c.paused);
		c.keyPressed(LEFT); // ignored while paused
		// keyHoldState keeps 6 despite the LEFT press.
		assertEquals(6, c.keyHoldState);
		int x = c.player.x;
		// Boot set stopped to end the canvas thread; clearing it lets this thread run the loop.
		// The finally sets it again and joins, so later tests step frames alone.
		GameCanvas.stopped = false;
		Thread loop = new Thread(c); // the canvas's own frame loop
		loop.start();
		try {
			// 400 ms of the running loop while paused must leave x unchanged; after FIRE unpauses,
			// up to 40 waits of 50 ms give the loop time to move the player.
			Thread.sleep(400);
			assertEquals(x, c.player.x);
			c.keyPressed(FIRE);
			assertFalse(c.paused);
			c.keyPressed(RIGHT);
			for (int i = 0; i < 40 && c.player.x == x; i++)
				Thread.sleep(50);
			assertTrue(c.player.x > x);
		} finally {
			GameCanvas.stopped = true;
			loop.join();
		}
	}
}
