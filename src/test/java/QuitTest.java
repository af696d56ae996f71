import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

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
	public void networkPromptStaysOnNoAndLeavesOnYesForTheJadsUrl() throws Exception {
		final String[] asked = new String[1];
		Message.addListener(new MessageListener() { // how the host reports a platformRequest
			public void showMessage(int level, String title, String text, Throwable t) {
				asked[0] = title + text;
			}
		});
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
		for (int i = 0; i < 50 && asked[0] == null; i++)
			Thread.sleep(20);
		assertTrue(asked[0], asked[0].endsWith(": http://localhost/"));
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
