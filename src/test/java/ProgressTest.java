/*
 * Walks the game through its stage flow by stepping frames and sending keys through the GameTest
 * helpers, then checks screen codes, canvas fields, saved data and the purchase screen's static
 * state. Going by what these tests assert, screen 2 is loading, 4 is play, 5 the game menu, 7 the
 * menu after death, 1 the title, 8 the ending and 13 the purchase gate. Waits are bounded loops,
 * so a stall fails an assertion instead of hanging the run. The purchase tests share static fields
 * on PurchaseScreen and on the test sms Connection, so the sent count is compared against a value
 * read first.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Going through the game: loading, stage ends, death, the game menu, bosses, ending, purchase. */
public class ProgressTest extends GameTest {

	/**
	 * Steps at most n frames while the screen stays s and returns quietly when the cap is hit,
	 * leaving the caller's next screen assertion to report a stall.
	 */
	void untilScreenLeaves(int s, int n) {
		for (int i = 0; i < n && screen() == s; i++)
			frame();
	}

	/**
	 * Sending finishes off the frame loop, so this sleeps instead of stepping frames: up to 100
	 * polls of 20 ms, about two seconds, while the state stays 2.
	 */
	void awaitSend() throws InterruptedException {
		for (int i = 0; i < 100 && PurchaseScreen.state == 2; i++)
			Thread.sleep(20);
	}

	/** Takes a boss at 10 hp down with one strike from beside him. */
	void strike(Enemy boss) {
		// With hp at 10, a single hit is enough; the player is put 20 px to the boss's left,
		// facing right (1), so the press lands.
		boss.hp = 10;
		put(boss.x - 20, boss.posY, 1);
		frame();
		press(FIRE);
		frame();
	}

	@Test
	public void exitTakenFallingEndsTheStageAndTheNextLoadsStandingWithProgressSaved() throws Exception {
		play(1);
		c.player.hp = 250;
		Enemy2 exit = propOfType(5);
		// State 27 with a downward speed of 15 is the falling case, which must also count as
		// taking the exit.
		put(exit.x - 13, exit.posY - 20, 1); // falling beside the exit
		c.player.setState(27);
		c.player.velocityY = 15;
		frame();
		assertTrue(c.wiping); // the wipe runs
		// The wipe holds the play screen for exactly 12 frames before loading shows.
		for (int i = 0; i < 12; i++) {
			assertEquals(4, screen());
			frame();
		}
		assertEquals(2, screen());
		untilScreenLeaves(2, 100);
		assertEquals(4, screen());
		assertEquals(2, c.stageNumber);
		assertEquals(c.stageMap.startPositions[2][0], c.player.x);
		assertEquals(c.stageMap.startPositions[2][1], c.player.posY);
		// A zero vertical speed shows that the fall does not carry into the new stage.
		assertEquals(0, c.player.velocityY);
		c.keyPressed(RIGHT);
		frames(3);
		// Three frames of RIGHT give 30 px, 10 px per frame, with no drop, so the player stands on
		// the new floor.
		assertEquals(c.stageMap.startPositions[2][0] + 30, c.player.x); // walks on its floor
		assertEquals(c.stageMap.startPositions[2][1], c.player.posY);
		assertEquals(250, c.player.hp);
		// Slot 0 of the save holds the stage and slot 2 the hp.
		int[] saved = c.saveData.readData();
		assertEquals(2, saved[0]);
		assertEquals(250, saved[2]);
	}

	@Test
	public void loadingRunsItsPhasesAtTheirSteps() throws Exception {
		// Sets up just enough for a new-game load of stage 3 (mode 1), with no player yet.
		c.sprites = new Sprite2[10];
		c.stageTrigger = new StageTrigger(c, 50);
		c.mode = 1;
		c.stageNumber = 3;
		c.setScreen((byte) 2);
		// Each update moves transitionX by 5, so 11 updates reach 55, just before the step where
		// the player and map are built.
		for (int i = 0; i < 11; i++)
			c.update();
		assertEquals(55, GameCanvas.transitionX);
		assertTrue(c.stageCleared);
		assertEquals(3, c.stageNumber); // a new game's first load keeps its stage
		assertNull(c.player);
		c.update(); // 60: player and map, then on to 75
		assertEquals(75, GameCanvas.transitionX);
		assertEquals(c.stageMap.startPositions[3][1], c.player.posY);
		assertEquals(0, c.objects.size());
		c.update(); // 80: the stage's objects
		assertEquals(95, GameCanvas.transitionX);
		assertEquals(3, c.objectCount); // vine, springboard, exit
		// Nothing is saved until step 100.
		assertTrue(c.saveData.isEmpty());
		c.update(); // 100: saved
		assertEquals(3, c.saveData.readData()[0]);
		// Eight more steps of 5 take it from 100 to 140, where mode drops to 0.
		for (int i = 0; i < 8; i++)
			c.update();
		assertEquals(0, c.mode); // 140
		// Loading still shows for 19 more updates, and the next one switches to play and resets
		// transitionX.
		for (int i = 0; i < 19; i++)
			c.update();
		assertEquals(2, screen());
		c.update();
		assertEquals(4, screen());
		assertEquals(0, GameCanvas.transitionX);
	}

	@Test
	public void deathWipesToTheGameOverMenuWhichRetriesOrQuits() throws Exception {
		// Runs the death path twice, first choosing item 1 and then item 0.
		for (int item = 1; item >= 0; item--) {
			play(1);
			c.player.hp = 10;
			Enemy e = nearest();
			put(e.x + 25, e.posY, 0); // facing the swordsman
			for (int i = 0; i < 100 && !c.wiping; i++)
				frame();
			assertEquals(0, c.player.hp);
			assertEquals(16, c.player.state);
			untilScreenLeaves(4, 15);
			assertEquals(7, screen());
			assertEquals(8, c.gameMenu.state);
			c.paint(g);
			// The menu has two items and opens on item 1, so DOWN wraps to 0 and the selections go
			// 0, 1, 0, 1, 0. Item 1 needs no keys and is chosen with FIRE straight away.
			int[] keys = { DOWN, DOWN, UP, UP, UP }; // round past each end, to item 0
			for (int k = 0; item == 0 && k < keys.length; k++) {
				c.keyPressed(keys[k]);
				assertEquals(k % 2, c.gameMenu.selection);
			}
			c.keyPressed(FIRE);
			if (item == 1) { // play on
				assertEquals(2, screen());
				untilScreenLeaves(2, 100);
				assertEquals(4, screen());
				// Retrying restores full hp, 300, and closes the menu.
				assertEquals(300, c.player.hp);
				assertEquals(0, c.gameMenu.state);
			} else { // back to the title
				assertEquals(1, screen());
				assertNull(c.player);
				assertEquals(-1, c.titleMenu.state);
			}
		}
	}

	@Test
	public void gameMenuResumesShowsHelpAndReturnsToTitle() throws Exception {
		play(1);
		PlayerActor p = c.player;
		c.keyPressed(SOFT_LEFT);
		assertEquals(5, screen());
		c.paint(g);
		c.keyPressed(FIRE); // 1: back to play
		assertEquals(4, screen());
		c.keyPressed(SOFT_LEFT);
		c.keyPressed(DOWN);
		c.keyPressed(FIRE); // 2: help
		assertEquals(4, c.gameMenu.state);
		// The menu's state moves on in paint, so the help page and its closing are driven by paint
		// calls, not frames.
		for (int i = 0; i < 6; i++)
			c.paint(g);
		c.keyPressed(SOFT_RIGHT);
		for (int i = 0; i < 13; i++)
			c.paint(g);
		assertEquals(0, c.gameMenu.state);
		// The selection is still on item 2 after help, so two UP presses wrap round to the last
		// item, 5.
		c.keyPressed(UP);
		c.keyPressed(UP);
		c.keyPressed(FIRE); // 5: to the title?
		assertEquals(9, c.gameMenu.state);
		c.paint(g);
		c.keyPressed(SOFT_LEFT); // no
		assertEquals(0, c.gameMenu.state);
		// Answering no keeps the same player object.
		assertSame(p, c.player);
		// FIRE picks item 5 again and reopens the question, which is then answered yes.
		c.keyPressed(FIRE);
		c.keyPressed(SOFT_RIGHT); // yes
		assertEquals(1, screen());
		assertNull(c.player);
		assertEquals(0, c.stageNumber);
		c.paint(g);
	}

	@Test
	public void beatingSaxEndsStageFourAtThePurchaseGate() throws Exception {
		play(4);
		// Waits for the boss's entry sequence to finish before striking.
		waitSequence(300); // he comes forward
		Enemy sax = enemy(0);
		strike(sax);
		assertEquals(0, sax.hp);
		assertTrue(c.stageTrigger.playing); // his last words
		waitSequence(300);
		assertEquals(8, sax.state);
		untilScreenLeaves(4, 30);
		assertFalse(c.objects.contains(sax));
		assertEquals(2, screen());
		untilScreenLeaves(2, 100);
		// After stage 4, loading ends on the purchase gate instead of play, and stage 5 is already
		// saved.
		assertEquals(13, screen());
		assertEquals(5, c.stageNumber);
		assertEquals(5, c.saveData.readData()[0]);
	}

	@Test
	public void beatingTheDemonEndsStageTenThenFifteenWithTheEnding() throws Exception {
		play(10);
		waitSequence(300);
		strike(enemy(0));
		assertTrue(c.stageTrigger.playing);
		waitSequence(300);
		untilScreenLeaves(4, 30);
		assertEquals(2, screen());
		untilScreenLeaves(2, 100);
		assertEquals(11, c.stageNumber);
		// Stage 10's boss leads straight to stage 11 with no gate; stage 15's boss leads to the
		// ending.
		play(15);
		waitSequence(300);
		Enemy demon = enemy(0);
		strike(demon);
		waitSequence(300);
		untilScreenLeaves(4, 30);
		assertFalse(c.objects.contains(demon));
		assertEquals(8, screen()); // the ending
		c.paint(g);
		c.keyPressed(FIRE);
		assertEquals(1, screen());
	}

	@Test
	public void bossesHurtAPlayerWhoStandsByThem() throws Exception {
		// Tries stage 4 and then stage 10, the stages whose bosses the other tests strike.
		for (int s = 4; s <= 10; s += 6) {
			play(s);
			waitSequence(300);
			// Stands 30 px to the boss's left and waits up to 600 frames for any hp loss.
			put(enemy(0).x - 30, enemy(0).posY, 1);
			for (int i = 0; i < 600 && c.player.hp == 300; i++)
				frame();
			assertTrue("stage " + s, c.player.hp < 300);
		}
	}

	@Test
	public void purchaseGateStaysShutWithoutSms() throws Exception {
		load(5);
		assertEquals(13, screen());
		// With no sms protocol the send fails and the state goes to 4, and the saved purchase step
		// stays 0.
		assertEquals(5, PurchaseScreen.state); // two messages to send
		c.paint(g);
		c.keyPressed(SOFT_LEFT);
		awaitSend();
		assertEquals(4, PurchaseScreen.state); // failed
		assertFalse(PurchaseScreen.bought);
		assertEquals(0, savedBuyStage());
		c.paint(g);
		c.keyPressed(SOFT_LEFT); // try again
		assertEquals(5, PurchaseScreen.state);
		c.keyPressed(SOFT_RIGHT);
		assertEquals(1, screen());
		assertNull(c.stageMap);
		for (int i = 0; i < 20 && c.titleMenu.state != 0; i++)
			c.paint(g);
		// Even though stage 5 was saved, a new game starts its load again and lands on stage 0.
		c.keyPressed(FIRE); // a new game: its loading starts from the beginning again
		c.keyPressed(SOFT_RIGHT);
		c.keyPressed(SOFT_RIGHT); // past the story
		untilScreenLeaves(3, 5);
		untilScreenLeaves(2, 100);
		assertEquals(4, screen());
		assertEquals(0, c.stageNumber);
	}

	@Test
	public void purchaseGateOpensOnceBothMessagesAreSent() throws Exception {
		org.microemu.cldc.sms.Connection.paid = true;
		// The sent counter is static and kept between tests, so only the increase is checked.
		int sent = org.microemu.cldc.sms.Connection.sent;
		load(5);
		c.keyPressed(SOFT_LEFT);
		awaitSend();
		// After the first message the state is 7 and the saved step is 1, but nothing is bought
		// until the second is sent.
		assertEquals(7, PurchaseScreen.state); // one more to send
		assertEquals("sms://10000", PurchaseScreen.smsAddress); // the JAD's SmsTarget
		assertEquals(1, savedBuyStage());
		assertFalse(PurchaseScreen.bought);
		c.paint(g);
		c.keyPressed(SOFT_LEFT);
		awaitSend();
		assertEquals(3, PurchaseScreen.state);
		assertEquals(sent + 2, org.microemu.cldc.sms.Connection.sent);
		assertTrue(PurchaseScreen.bought);
		assertEquals(2, savedBuyStage()); // kept for later sessions
		c.paint(g);
		c.keyPressed(SOFT_LEFT);
		assertEquals(2, screen());
		untilScreenLeaves(2, 100);
		assertEquals(4, screen());
		assertEquals(5, c.stageNumber);
		assertNotNull(propOfType(7)); // its crumbling platforms
	}

	@Test
	public void purchaseStatesFollowTheMessagesSentAndReviveAfterDeath() throws Exception {
		// A saved step of 1 makes the gate open on state 7, with one message left to send.
		setBuyStage(1);
		load(5);
		assertEquals(7, PurchaseScreen.state); // one sent in an earlier session
		c.keyPressed(SOFT_LEFT);
		awaitSend();
		// Paid is not set yet, so this send fails, and retrying goes back to 7 because the one
		// earlier message still counts.
		assertEquals(4, PurchaseScreen.state);
		c.keyPressed(SOFT_LEFT);
		assertEquals(7, PurchaseScreen.state);
		org.microemu.cldc.sms.Connection.paid = true;
		play(6); // bought
		c.player.hp = 30;
		putOn(tile(3), 1); // onto the spikes
		frame();
		// Once bought, a death on the spikes opens the purchase screen in state 8 instead of
		// starting the wipe.
		assertEquals(13, screen()); // death offers a revival instead
		assertEquals(8, PurchaseScreen.state);
		assertFalse(c.wiping);
		c.paint(g);
		c.keyPressed(SOFT_LEFT);
		awaitSend();
		assertEquals(3, PurchaseScreen.state);
		assertEquals(300, c.player.hp);
		c.keyPressed(SOFT_LEFT);
		assertEquals(4, screen());
		// After revival the player is invincible for a while, so 20 frames after a jump still
		// leave hp at 300.
		assertTrue(c.player.invincible);
		assertEquals(0, c.player.state); // up again, free to act
		press(UP);
		assertEquals(2, c.player.state);
		frames(20);
		assertEquals(300, c.player.hp);
	}
}
