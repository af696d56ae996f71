/*
 * Puts the player next to each kind of scene object, placed by stage data and found by type, and
 * checks how object and player states change frame by frame. It also covers the zones that stop
 * play for a lesson, and stage 0's scripted opening. Props are found with propOfType and grid
 * cells with tile, which gives {row, column} of 16 px cells. A position is built as column*16 and
 * row*16 + 15, the bottom pixel of that row. In an object's bounds, 0 is the left edge, 1 the top,
 * 2 the right and 3 the bottom.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The scene objects, the lesson zones and the stage-0 opening, as the stages place them. */
public class StageTest extends GameTest {

	/**
	 * Drops the player in from the air: state 23 with a downward speed of 15, facing right.
	 */
	void fallAt(int x, int y) {
		put(x, y, 1);
		c.player.setState(23);
		c.player.velocityY = 15;
	}

	@Test
	public void plateOpensItsDoorWhileWeighedDown() throws Exception {
		play(1);
		// Marks the chain lesson as seen so that its zone does not stop the player first.
		c.stageTrigger.triggered[7] = true; // its chain lesson seen before
		Enemy2 plate = propOfType(3), door = propOfType(4);
		put(door.x - 25, door.posY, 1);
		c.keyPressed(RIGHT);
		frames(5);
		// Walking right for five frames leaves the player short of the closed door's left edge.
		assertTrue("x " + c.player.x, c.player.x < door.bounds[0]); // the closed door blocks
		c.keyReleased(RIGHT);
		put(plate.x, plate.posY, 1);
		frame();
		// The plate goes down (7) and the door starts rising (8); four frames later it is open
		// (10), with its bottom above the player's top.
		assertEquals(7, plate.state);
		assertEquals(8, door.state);
		frames(4);
		assertEquals(10, door.state);
		assertTrue(door.bounds[3] < c.player.bounds[1]); // lifted clear
		put(plate.x - 80, plate.posY, 1);
		frames(5);
		// Once the player is 80 px off the plate, it comes back up (6) and the door closes (11)
		// until its bottom is back at posY.
		assertEquals(6, plate.state);
		assertEquals(11, door.state);
		assertEquals(door.posY, door.bounds[3]);
	}

	@Test
	public void springboardThrowsThePlayerOntoTheHighGround() throws Exception {
		play(3);
		Enemy2 board = propOfType(6);
		put(board.x, board.posY, 1);
		frame();
		press(UP); // and down onto it
		for (int i = 0; i < 30 && c.player.state != 20; i++)
			frame();
		assertEquals(20, c.player.state);
		assertEquals(14, board.state);
		// The throw copies the board's dx as the horizontal speed and its dy, sign flipped, as the
		// vertical speed.
		assertEquals(board.dx, c.player.velocityX); // its throw, columns 6 and 7
		assertEquals(-board.dy, c.player.velocityY);
		for (int i = 0; i < 40 && c.player.state == 20; i++)
			frame();
		// The player lands at the exit's height, more than 60 px past the board, and the board
		// goes back to state 13.
		assertEquals(propOfType(5).posY, c.player.posY); // up on the exit's ledge
		assertTrue(c.player.x > board.x + 60);
		assertEquals(13, board.state);
	}

	@Test
	public void vineCatchesAndSwingsThePlayerUntilHeJumpsOff() throws Exception {
		play(3);
		Enemy2 vine = propOfType(0);
		// The fall starts 30 px below the vine's posY, inside its reach.
		fallAt(vine.x, vine.posY + 30);
		frame();
		assertEquals(9, c.player.state);
		assertEquals(2, vine.state);
		// While the player swings, the view follows the vine (focus) and goes back to the player
		// after letting go.
		assertSame(vine, c.focus);
		int min = 999, max = 0;
		for (int i = 0; i < 8; i++) {
			frame();
			min = Math.min(min, c.player.x);
			max = Math.max(max, c.player.x);
		}
		// Over eight frames the swing carries the player more than 30 px to each side of the vine.
		assertTrue(min < vine.x - 30 && max > vine.x + 30);
		press(GameCanvas.KEY_NUM3);
		assertEquals(26, c.player.state);
		assertSame(c.player, c.focus);
		frame();
		assertEquals(1, vine.state);
	}

	@Test
	public void crumblingPlatformHoldsBrieflyThenDropsThePlayer() throws Exception {
		play(5);
		Enemy2 rock = propOfType(7);
		// Starting 19 px above, the player lands on the rock within two frames, and the rock
		// starts to give way (15).
		fallAt(rock.x, rock.posY - 19);
		frames(2);
		assertEquals(rock.posY, c.player.posY);
		assertEquals(15, rock.state);
		// It still holds after eight more frames, then turns to 16 within ten, and the player
		// falls until standing (0) below its top.
		frames(8);
		assertEquals(rock.posY, c.player.posY);
		for (int i = 0; i < 10 && rock.state == 15; i++)
			frame();
		assertEquals(16, rock.state);
		for (int i = 0; i < 20 && (c.player.state != 0 || c.player.posY == rock.posY); i++)
			frame();
		assertEquals(0, c.player.state);
		assertTrue(c.player.posY > rock.posY); // down in the pit
	}

	@Test
	public void kickedLogLiesAcrossThePathToStandOnAndStepOffEachTime() throws Exception {
		play(7);
		Enemy2 log = propOfType(8);
		int floor = c.player.posY;
		c.keyPressed(RIGHT);
		// Walks right for up to 60 frames until the key hint for zone 29 (flashEffect 7) shows.
		for (int i = 0; i < 60 && c.flashEffect != 7; i++)
			frame(); // into zone 29
		assertTrue(c.stageTrigger.playing);
		assertEquals(17, log.state);
		assertTrue(c.player.x < log.bounds[0]);
		press(GameCanvas.KEY_NUM7);
		for (int i = 0; i < 10 && log.state != 19; i++)
			frame();
		assertEquals(19, log.state);
		frames(2);
		// The first pass starts left of the log and leaves it off the right end, so the second
		// pass starts on the right and walks left.
		for (int n = 0; n < 2; n++) { // from its left side, then from its right side
			int dir = n == 0 ? RIGHT : LEFT;
			c.keyPressed(dir);
			frames(6);
			// After six frames of walking, the log holds the player outside its left or right
			// edge.
			assertTrue("x " + c.player.x, c.player.x < log.bounds[0] || c.player.x > log.bounds[2]); // held at its side
			c.keyPressed(UP); // jump onto it
			frames(4);
			c.keyReleased(dir);
			for (int i = 0; i < 20 && c.player.state != 0; i++)
				frame();
			assertEquals(0, c.player.state);
			// Standing on top means one pixel above the log's top, with gravity off; stepping off
			// the end turns gravity back on and the player lands on the floor.
			assertEquals(log.bounds[1] - 1, c.player.posY); // standing on it
			assertFalse(c.player.gravityEnabled);
			c.keyPressed(RIGHT); // off its far end
			for (int i = 0; i < 12 && c.player.posY != floor; i++)
				frame();
			c.keyReleased(RIGHT);
			assertEquals(floor, c.player.posY);
			assertTrue(c.player.gravityEnabled);
		}
	}

	@Test
	public void holdLetsGoLiftCarriesAndTurnsAndHazardKnocksDown() throws Exception {
		play(0);
		// Waits past stage 0's opening so the player can act.
		waitSequence(400);
		Enemy2 step = propOfType(10), hold = propOfType(12);
		frame();
		fallAt(step.x, step.posY - 10);
		frame();
		// The player lands on the step platform one pixel above its posY.
		assertEquals(step.posY - 1, c.player.posY); // stands on the platform
		press(GameCanvas.KEY_NUM3);
		for (int i = 0; i < 10 && c.player.state != 9; i++)
			frame();
		assertEquals(27, hold.state);
		// Jumping up onto the hold gives state 9 (hanging) and moves the player to the hold's x.
		assertEquals(hold.x, c.player.x);
		for (int i = 0; i < 20 && c.player.state == 9; i++)
			frame();
		// Within 20 frames the hold lets go (29) and the player falls (23) to the floor at 495.
		assertEquals(23, c.player.state);
		for (int i = 0; i < 10 && c.player.state == 23; i++)
			frame();
		assertEquals(495, c.player.posY); // down on the floor
		assertEquals(29, hold.state);
		play(2);
		Enemy2 lift = propOfType(13), hazard = propOfType(1);
		int floor = c.player.posY;
		put(hazard.x, floor, 1);
		// Jumping on the hazard knocks the player down (14) and costs 10 hp; the hp is still 290
		// once he is up again.
		press(UP);
		for (int i = 0; i < 5 && c.player.state == 2; i++)
			frame();
		assertEquals(14, c.player.state); // knocked down
		assertEquals(290, c.player.hp);
		for (int i = 0; i < 10 && c.player.state != 0; i++)
			frame();
		assertEquals(floor, c.player.posY);
		assertEquals(290, c.player.hp);
		put(lift.x, floor, 1);
		// Waits up to 60 frames for the lift to be in its lowest row, tile(4), while moving up.
		for (int i = 0; i < 60 && !(lift.dy < 0 && lift.posY / 16 == tile(4)[0]); i++)
			frame(); // at the bottom, going up
		press(UP);
		for (int i = 0; i < 20 && c.player.gravityEnabled; i++)
			frame();
		// The gap between lift and player, taken once, must stay the same every frame while the
		// lift rises.
		int above = lift.posY - c.player.posY;
		for (int i = 0; i < 40 && lift.dy < 0; i++) {
			frame();
			assertEquals(lift.posY - above, c.player.posY); // carried
		}
		// The lift turns on the cell holding marker 4.
		assertEquals(4, c.stageMap.tiles[lift.posY / 16][lift.x / 16]); // turned at its marker
		c.keyPressed(RIGHT);
		for (int i = 0; i < 40 && !c.wiping; i++)
			frame();
		assertTrue(c.wiping); // off it onto the ledge and its exit
	}

	@Test
	public void jarBreaksAndSometimesLetsOutASoldier() throws Exception {
		boolean empty = false, soldier = false;
		// Whether a soldier comes out changes from run to run, so up to 30 fresh stage-2 runs are
		// made until both outcomes have been seen.
		for (int n = 0; n < 30 && !(empty && soldier); n++) {
			fresh();
			play(2);
			Enemy2 jar = propOfType(9);
			put(jar.x - 25, jar.posY, 1);
			c.keyPressed(RIGHT);
			for (int i = 0; i < 10 && c.objects.contains(jar); i++)
				frame();
			assertFalse(c.objects.contains(jar));
			// Breaking the jar leaves objectCount at 3; the last object in the list shows whether
			// a soldier came out.
			assertEquals(3, c.objectCount);
			Enemy e = enemy(c.objects.size() - 1);
			// A last object away from the jar's x means the jar was empty; otherwise it must be
			// kind 5 and stand at the jar's posY.
			if (e.x != jar.x) {
				empty = true;
			} else {
				assertEquals(5, e.kind);
				assertEquals(jar.posY, e.posY); // on the floor below the jar
				soldier = true;
			}
		}
		assertTrue(empty && soldier);
	}

	@Test
	public void lessonZoneStopsThePlayerWithTextAndKeyHintUntilTheKey() throws Exception {
		play(3);
		int[] zone = tile(16);
		// Starts 8 px left of the zone's column, on the bottom pixel of its row.
		put(zone[1] * 16 - 8, zone[0] * 16 + 15, 1);
		c.keyPressed(RIGHT);
		for (int i = 0; i < 5 && !c.stageTrigger.playing; i++)
			frame(); // zone 16: the springboard lesson
		frames(3);
		assertEquals(4, c.flashEffect); // the 5 key hint
		assertTrue(c.panelVisible);
		// Checks only the start of the lesson text.
		assertTrue(c.textBox.text.startsWith("跳板"));
		// RIGHT is still held, yet 30 frames later x has not changed and the panel stays open
		// (panelState 1) until FIRE.
		int x = c.player.x;
		frames(30);
		assertEquals(x, c.player.x);
		assertEquals(1, c.panelState); // the panel stays open
		press(FIRE);
		assertFalse(c.stageTrigger.playing);
		frames(10);
		assertFalse(c.panelVisible);
		assertNull(c.textBox);
		assertEquals(-1, c.flashEffect);
	}

	@Test
	public void zonesFireOnceAndSequencesOnlyMarkThemAtTheirEnd() throws Exception {
		play(3);
		int[] zone = tile(17);
		put(zone[1] * 16 - 8, zone[0] * 16 + 15, 1);
		c.keyPressed(RIGHT);
		frames(2); // zone 17: the vine message
		c.keyReleased(RIGHT);
		assertTrue(c.panelVisible);
		assertEquals(2, c.flashEffect);
		// This message needs no key: after 45 frames its panel and hint have closed by themselves.
		frames(45);
		assertFalse(c.panelVisible);
		assertEquals(-1, c.flashEffect);
		// Walking into the same zone again from 24 px left shows nothing, so a zone fires only
		// once.
		put(zone[1] * 16 - 24, zone[0] * 16 + 15, 1);
		c.keyPressed(RIGHT);
		frames(4);
		c.keyReleased(RIGHT);
		assertFalse(c.panelVisible);
		assertEquals(-1, c.flashEffect);
		// Calling checkZone twice while the lesson is still running leaves its flag (triggered[5])
		// unset; the flag is set only when FIRE ends the lesson.
		c.stageTrigger.checkZone(16); // the springboard lesson, entered twice before its end
		c.stageTrigger.checkZone(16);
		assertTrue(c.stageTrigger.playing);
		assertFalse(c.stageTrigger.triggered[5]);
		frames(8);
		press(FIRE);
		assertTrue(c.stageTrigger.triggered[5]);
		zone = tile(16);
		put(zone[1] * 16 - 8, zone[0] * 16 + 15, 1);
		c.keyPressed(RIGHT);
		frames(4);
		assertFalse(c.stageTrigger.playing);
		// With the flag set, the zone no longer stops the player, who walks past the column's
		// right edge.
		assertTrue(c.player.x > zone[1] * 16 + 16);
	}

	@Test
	public void stageZeroOpensWithSaxDrivingOffTheSoldiers() throws Exception {
		play(0);
		assertTrue(c.stageTrigger.playing);
		int n = c.objectCount, size = c.objects.size();
		// The three scripted actors sit right after the stage's objectCount objects, and the third
		// is kind 7.
		Object a = enemy(n), b = enemy(n + 1), sax = enemy(n + 2);
		assertEquals(7, enemy(n + 2).kind);
		// Waits up to 80 frames until the script passes step 61, where the line is shown.
		for (int i = 0; i < 80 && c.stageTrigger.step <= 61; i++)
			frame();
		assertTrue(c.textBox.text.startsWith("塞克斯"));
		c.keyPressed(FIRE); // skips the wait after his line
		frame();
		c.keyReleased(FIRE);
		// FIRE jumps the script straight to step 100.
		assertEquals(100, c.stageTrigger.step);
		waitSequence(300);
		assertFalse(c.stageTrigger.playing);
		assertTrue(c.stageTrigger.triggered[0]);
		// At the end the three actors are gone, flag 0 is set, and control and focus go back to
		// the player, who can walk (state 1).
		assertEquals(size - 3, c.objects.size());
		assertFalse(c.objects.contains(a) || c.objects.contains(b) || c.objects.contains(sax));
		assertSame(c.player, c.focus);
		c.keyPressed(RIGHT);
		frame();
		assertEquals(1, c.player.state);
	}
	@Test
	public void stunLessonOpensTheAttackThenTheSpecialLesson() throws Exception {
		play(0);
		waitSequence(400); // the opening
		// Standing on the tile-20 zone starts lesson 9, which waits for the 0 key.
		putOn(tile(20), 1);
		frame();
		assertEquals(9, c.stageTrigger.stage);
		frames(17);
		press(GameCanvas.KEY_NUM0); // stun
		assertEquals(22, c.player.state);
		assertFalse(c.stageTrigger.playing);
		frames(6); // the stun ends: the attack lesson
		// The lesson moves on when each move ends: six frames after the stun comes the attack
		// lesson (15), and six frames after the strike the special-attack lesson (16), which STAR
		// completes.
		assertEquals(15, c.stageTrigger.stage);
		assertTrue(c.stageTrigger.playing);
		frames(2);
		press(FIRE);
		assertEquals(3, c.player.state);
		c.player.holdDown = false;
		frames(6); // the strike ends: the special-attack lesson
		assertEquals(16, c.stageTrigger.stage);
		frames(2);
		press(GameCanvas.KEY_STAR);
		assertEquals(28, c.player.state);
		assertTrue(c.stageTrigger.triggered[16]);
	}
}
