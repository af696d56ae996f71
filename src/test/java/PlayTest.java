/*
 * Checks the player's movement and combat by loading stages through GameTest.play, placing the
 * player beside stage objects with put or putOn, and stepping frames while asserting positions,
 * states, hp and mp. Stage 9 serves the walking, jumping, attack and wall tests, stage 1 the
 * scripted lessons and a full fight, stage 6 damage, and stage 2 the wall board. Places are found
 * through nearest, propOfType and tile, not fixed coordinates.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The player in play: moving, jumping, the attacks, fighting, taking damage, the map's tiles. */
public class PlayTest extends GameTest {

	@Test
	public void walksWhileADirectionIsHeld() throws Exception {
		play(9);
		int x = c.player.x, y = c.player.posY;
		// RIGHT sets walk state 1 at once; each frame then moves 10 px, so three frames give 30.
		c.keyPressed(RIGHT);
		assertEquals(1, c.player.state);
		frames(3);
		assertEquals(x + 30, c.player.x);
		c.keyReleased(RIGHT);
		assertEquals(0, c.player.state);
		frame();
		assertEquals(x + 30, c.player.x);
		// Two frames of LEFT give 30 - 2 × 10 = 10; facing turns to 0 and the height never
		// changes.
		c.keyPressed(LEFT);
		frames(2);
		assertEquals(x + 10, c.player.x);
		assertEquals(0, c.player.facing);
		assertEquals(y, c.player.posY);
	}

	@Test
	public void jumpRisesOneHundredAndTwentyAndLandsBackOnTheFloor() throws Exception {
		play(9);
		int x = c.player.x, y = c.player.posY, top = y;
		// press holds UP for one frame. The minimum posY over up to 40 frames is the jump's peak,
		// 120 above the start, and the player lands where he began.
		press(UP);
		assertEquals(2, c.player.state);
		for (int i = 0; i < 40 && c.player.state != 0; i++) {
			frame();
			top = Math.min(top, c.player.posY);
		}
		assertEquals(y - 120, top);
		assertEquals(0, c.player.state);
		assertEquals(y, c.player.posY);
		assertEquals(x, c.player.x);
	}

	@Test
	public void diagonalJumpsLeapRightAndLeftFromTheTouchBar() throws Exception {
		play(9);
		int x = c.player.x, y = c.player.posY;
		// Presses at y 300 pick touch-bar cells by x. The right leap covers 170 px and returns to
		// the floor, and the left one brings the player back to the starting x.
		c.pointerPressed(180, 300); // 3: jump right
		assertEquals(26, c.player.state);
		assertEquals(1, c.player.facing);
		for (int i = 0; i < 40 && c.player.state != 0; i++)
			frame();
		assertEquals(x + 170, c.player.x);
		assertEquals(y, c.player.posY);
		c.pointerPressed(160, 300); // 1: jump left
		assertEquals(0, c.player.facing);
		for (int i = 0; i < 40 && c.player.state != 0; i++)
			frame();
		assertEquals(x, c.player.x);
		assertEquals(y, c.player.posY);
	}

	@Test
	public void comboCyclesThreeStrikesWhileFireIsHeld() throws Exception {
		play(9);
		Enemy h = nearest(); // a hoplite
		// The player stands 25 px left of the hoplite, facing him. While cell 5 at (60, 275) is
		// held, states are recorded only when they change, giving 3, 4, 5, 3.
		put(h.x - 25, h.posY, 1);
		frame();
		c.pointerPressed(60, 275); // 5 on the touch bar
		String seen = "" + c.player.state;
		for (int i = 0; i < 12; i++) {
			frame();
			if (!seen.endsWith("" + c.player.state))
				seen += c.player.state;
		}
		assertEquals("3453", seen);
		c.pointerReleased(60, 275);
		for (int i = 0; i < 4; i++)
			frame();
		// Four frames after release end the combo.
		assertEquals(0, c.player.state);
		assertEquals(50, h.hp); // his shield took it
		// The strikes also turn the hoplite to fighting, phase 1.
		assertEquals(1, h.behavior.phase);
	}

	@Test
	public void stunLeavesTheHopliteOpenToDamage() throws Exception {
		play(9);
		Enemy h = nearest();
		put(h.x - 25, h.posY, 1);
		// Stun state 22 lasts five frames and leaves the hoplite in state 13; a FIRE press then
		// costs him 10 hp and he stays stunned.
		c.pointerPressed(130, 275); // 0: stun
		assertEquals(22, c.player.state);
		frames(5);
		assertEquals(0, c.player.state);
		assertEquals(13, h.state);
		assertEquals(50, h.hp);
		press(FIRE);
		frames(2);
		assertEquals(40, h.hp);
		assertEquals(13, h.state);
	}

	@Test
	public void specialAttackCostsHalfTheMpAndNeedsIt() throws Exception {
		play(9);
		// The special attack (state 28) takes 50 mp at once and lasts 38 frames. A second use
		// empties mp, and a third with 0 mp is refused, leaving state 0.
		c.pointerPressed(110, 275); // *
		assertEquals(28, c.player.state);
		assertEquals(50, c.player.mp);
		frames(38);
		assertEquals(0, c.player.state);
		press(GameCanvas.KEY_STAR);
		assertEquals(0, c.player.mp);
		frames(38);
		press(GameCanvas.KEY_STAR);
		assertEquals(0, c.player.state);
		assertEquals(0, c.player.mp);
	}

	@Test
	public void chainLessonPullsTheFarSoldierTowardThePlate() throws Exception {
		play(1);
		Enemy2 plate = propOfType(3);
		put(plate.x, plate.posY, 1); // zone 18 opens the chain lesson
		frame();
		assertTrue(c.stageTrigger.playing);
		// Frames run until hint flash 5 shows; pressing 9 ends the sequence and starts the chain,
		// state 24.
		for (int i = 0; i < 40 && c.flashEffect != 5; i++)
			frame();
		assertEquals(5, c.flashEffect); // the 9 key hint
		c.keyPressed(GameCanvas.KEY_NUM9);
		frame();
		c.keyReleased(GameCanvas.KEY_NUM9);
		assertFalse(c.stageTrigger.playing);
		assertEquals(24, c.player.state);
		// Index 6 in objects is the far soldier. Three frames in he is caught (state 9), and the
		// next eight frames drag him more than 150 px left.
		Enemy far = enemy(6);
		frames(3);
		assertEquals(9, far.state);
		int x = far.x;
		frames(8);
		assertTrue("x " + far.x, far.x < x - 150);
	}

	@Test
	public void sneakKickLessonKnocksDownTheUnawareSoldier() throws Exception {
		play(1);
		Enemy e = nearest();
		// Walking right reaches the zone that starts a sequence; frames then run until hint flash
		// 7.
		c.keyPressed(RIGHT);
		for (int i = 0; i < 20 && !c.stageTrigger.playing; i++)
			frame(); // walks into zone 13
		for (int i = 0; i < 20 && c.flashEffect != 7; i++)
			frame();
		assertEquals(7, c.flashEffect); // the 7 key hint
		assertEquals(0, c.player.state);
		int x = c.player.x;
		// The 7 key kick (state 6) ends the sequence. Within ten frames the soldier goes down to
		// state 6 and is removed, while the player stays in place.
		press(GameCanvas.KEY_NUM7);
		assertEquals(6, c.player.state);
		assertFalse(c.stageTrigger.playing);
		for (int i = 0; i < 10 && c.objects.contains(e); i++)
			frame();
		assertEquals(6, e.state);
		assertFalse(c.objects.contains(e));
		assertEquals(x, c.player.x);
	}

	@Test
	public void swordsmanFoughtToItsDeathIsRemoved() throws Exception {
		play(1);
		Enemy e = nearest();
		put(e.x - 25, e.posY, 1);
		// FIRE is pressed whenever the player is idle, for at most 600 frames, until the swordsman
		// ends at 0 hp in state 8 and leaves the object list.
		for (int i = 0; i < 600 && c.objects.contains(e); i++) {
			if (c.player.state == 0)
				c.keyPressed(FIRE);
			frame();
		}
		assertFalse(c.objects.contains(e));
		assertEquals(0, e.hp);
		assertEquals(8, e.state);
	}

	@Test
	public void damageAndInvincibility() throws Exception {
		play(6);
		// The lowest, rightmost spike cell (code 3) costs 30 hp and sets hurt state 15. The next
		// hit lands on the seventeenth frame there: 270 - 30 = 240.
		putOn(tile(3), 1); // in the spike pit
		frame();
		assertEquals(270, c.player.hp);
		assertEquals(15, c.player.state);
		frames(15);
		assertEquals(270, c.player.hp); // invincible for 16 frames
		frame();
		assertEquals(240, c.player.hp);
		// Reloading stage 6 puts hp back at 300 before a kind-0 enemy is added 80 px past the
		// swordsman.
		play(6);
		Enemy e = nearest();
		Enemy still = new Enemy(c); // kind 0 gets no mind, yet moves with the rest
		still.init(0);
		still.setPosition(e.x + 80, e.posY);
		c.objects.addElement(still);
		put(e.x + 28, e.posY, 0); // in front of the swordsman
		// Frames run until the first hit, which costs 10; once invincibility is set for 100
		// frames, sixty more frames take nothing.
		for (int i = 0; i < 100 && c.player.hp == 300; i++)
			frame();
		assertEquals(290, c.player.hp);
		c.player.invincible = true;
		c.player.invincibleTimer = 100;
		frames(60);
		assertEquals(290, c.player.hp);
	}

	@Test
	public void tilesStopWalkingLandTheFallAndHoldTheBoardSlide() throws Exception {
		play(9);
		// Walking left from the stage 9 start stops at x 20 after six frames.
		c.keyPressed(LEFT);
		frames(6);
		assertEquals(20, c.player.x); // the wall column
		play(2);
		c.stageTrigger.triggered[3] = true; // its board lesson seen before
		int[] b = tile(2); // the board's lowest cell, beside a platform
		// The player stands 6 px left of the board column's edge, on that cell's floor, facing
		// left. Walking off the platform's far end starts the fall (state 23), which lands on the
		// floor the stage starts on, still walking.
		put(b[1] * 16 - 6, b[0] * 16 + 15, 0);
		frame();
		c.keyPressed(LEFT);
		for (int i = 0; i < 40 && c.player.state != 23; i++)
			frame(); // off the platform's far end
		for (int i = 0; i < 10 && c.player.state == 23; i++)
			frame();
		assertEquals(c.stageMap.startPositions[2][1], c.player.posY); // the floor the stage starts on
		assertEquals(1, c.player.state);
		c.keyReleased(LEFT);
		// Facing right from the same spot, one step grabs the board: state 18, with x set to the
		// column's left edge, b[1] * 16.
		put(b[1] * 16 - 6, b[0] * 16 + 15, 1);
		frame();
		c.keyPressed(RIGHT);
		frame();
		assertEquals(18, c.player.state); // on the wall board
		assertEquals(b[1] * 16, c.player.x);
		// Four frames slide down; four more leave posY unchanged, so the slide holds where the
		// board ends.
		frames(4);
		int y = c.player.posY;
		assertTrue(y > b[0] * 16 + 15 && y <= b[0] * 16 + 31); // down to where the board ends
		frames(4);
		assertEquals(y, c.player.posY);
	}

	@Test
	public void onAWallBoard7StrikesTheSoldierBelowAndDownDropsOff() throws Exception {
		// Runs twice on a fresh stage 2. The first time the strike lesson plays and 7 kills the
		// soldier below (state 11); the second time that lesson is marked seen, and DOWN drops the
		// player (state 23) to the floor he started on.
		for (int n = 0; n < 2; n++) {
			play(2);
			c.stageTrigger.triggered[3] = true; // its board lesson seen before
			c.stageTrigger.triggered[4] = n == 1; // and, the second time, the strike lesson
			Enemy e = nearest();
			int floor = c.player.posY, b[] = tile(2);
			put(b[1] * 16 - 6, b[0] * 16 + 15, 1);
			c.keyPressed(RIGHT);
			frame();
			c.keyReleased(RIGHT);
			assertEquals(18, c.player.state);
			frames(6); // down to the board's end, above the soldier
			if (n == 0) {
				assertEquals(7, c.flashEffect); // the 7 key hint
				press(GameCanvas.KEY_NUM7);
				assertEquals(17, c.player.state);
				frames(3);
				assertEquals(0, e.hp);
				assertEquals(11, e.state);
			} else {
				press(DOWN);
				assertEquals(23, c.player.state);
				for (int i = 0; i < 10 && c.player.posY != floor; i++)
					frame();
				assertEquals(floor, c.player.posY);
			}
		}
	}
}
