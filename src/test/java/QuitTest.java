import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The title's network and quit prompts. Leaving ends the MIDlet, so this class runs alone. */
public class QuitTest extends GameTest {
	MenuScreen m;

	@Before
	public void title() {
		c.setScreen((byte) 1);
		m = c.titleMenu;
		listed();
	}

	void listed() {
		for (int i = 0; i < 20 && m.state != 0; i++)
			m.paint(g);
	}

	/** Answers yes and tells whether the MIDlet left the device. */
	boolean leaves() {
		Object before = MIDletBridge.getCurrentMIDlet();
		c.keyPressed(SOFT_RIGHT);
		return MIDletBridge.getCurrentMIDlet() != before;
	}

	@Test
	public void networkPromptStaysOnNoAndLeavesOnYes() {
		c.keyPressed(DOWN);
		c.keyPressed(DOWN);
		c.keyPressed(FIRE);
		assertEquals(2, m.state);
		c.keyPressed(FIRE); // only the soft keys answer
		assertEquals(2, m.state);
		c.keyPressed(SOFT_LEFT);
		assertEquals(-1, m.state);
		listed();
		assertEquals(5, m.selection);
		c.keyPressed(FIRE);
		assertTrue(leaves());
	}

	@Test
	public void quitPromptStaysOnNoAndQuitsOnYes() {
		c.keyPressed(UP);
		c.keyPressed(FIRE);
		assertEquals(6, m.state);
		c.keyPressed(SOFT_LEFT);
		assertEquals(-1, m.state);
		listed();
		c.keyPressed(FIRE);
		assertEquals(6, m.state);
		assertTrue(leaves());
	}
}
