import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Starts the MIDlet in MicroEmulator once per JVM with the properties of game.jad, ends the
 * canvas's own frame thread, and gives each test a new GameCanvas on that MIDlet (as MainMidlet
 * builds it) to step by hand.
 */
public abstract class GameTest {
	static final int FIRE = GameCanvas.KEY_FIRE, SOFT_LEFT = GameCanvas.KEY_SOFT_LEFT, SOFT_RIGHT = GameCanvas.KEY_SOFT_RIGHT,
			UP = GameCanvas.KEY_UP, DOWN = GameCanvas.KEY_DOWN, LEFT = GameCanvas.KEY_LEFT, RIGHT = GameCanvas.KEY_RIGHT;
	static MainMidlet midlet;
	GameCanvas c;
	Graphics g = Image.createImage(240, 320).getGraphics();

	@BeforeClass
	public static void boot() throws Exception {
		if (midlet == null) {
			org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "MainMidlet", "--propertiesjad", "game.jad" });
			GameCanvas.stopped = true;
			midlet = PurchaseScreen.gameCanvas.mainMidlet;
			Thread.sleep(300);
		}
	}

	/** No saved game, nothing bought, music off. */
	@Before
	public void fresh() throws Exception {
		try {
			RecordStore.deleteRecordStore("YUESHI");
		} catch (Exception e) {
		}
		setBuyStage(0);
		GameCanvas.musicEnabled = false;
		GameCanvas.transitionX = 0;
		GameCanvas.jumpDistance = 0;
		PurchaseScreen.state = 1;
		PurchaseScreen.mode = 0;
		PurchaseScreen.sim = null;
		org.microemu.cldc.sms.Connection.paid = false;
		c = new GameCanvas(midlet);
		midlet.canvas = c;
	}

	/** What PurchaseScreen keeps in its record store: messages sent, 2 = bought. */
	static void setBuyStage(int n) throws Exception {
		RecordStore rs = RecordStore.openRecordStore("buyGame", true);
		byte[] b = { (byte) n };
		if (rs.getNumRecords() == 0)
			rs.addRecord(b, 0, 1);
		else
			rs.setRecord(1, b, 0, 1);
		rs.closeRecordStore();
	}

	static int savedBuyStage() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("buyGame", false);
		int n = rs.getRecord(1)[0];
		rs.closeRecordStore();
		return n;
	}

	// one pass of the frame loop: update, then paint
	void frame() {
		c.update();
		c.paint(g);
	}

	void frames(int n) {
		for (int i = 0; i < n; i++)
			frame();
	}

	void press(int key) {
		c.keyPressed(key);
		frame();
		c.keyReleased(key);
	}

	int screen() {
		return GameCanvas.screenState;
	}

	/** Splash, sound prompt (no music), intro, up to the title list. */
	void toTitle() {
		for (int i = 0; i < 50; i++)
			c.paint(g);
		c.keyPressed(SOFT_RIGHT);
		for (int i = 0; i < 100 && screen() != 1; i++)
			frame();
		for (int i = 0; i < 20 && c.titleMenu.state != 0; i++)
			c.paint(g);
	}

	/** Stage s through the loading screen as a new game loads it, then a first frame of play. */
	void play(int s) throws Exception {
		if (s >= 5) { // past the purchase gate: bought in an earlier session
			setBuyStage(2);
			PurchaseScreen.loadState();
		}
		load(s);
		frame();
	}

	void load(int s) {
		c.sprites = new Sprite2[10];
		c.stageTrigger = new StageTrigger(c, 50);
		c.mode = 1;
		c.stageNumber = s;
		c.stageCleared = false;
		GameCanvas.transitionX = 0;
		c.setScreen((byte) 2);
		for (int i = 0; i < 100 && screen() == 2; i++)
			frame();
	}

	/** Frames while a scripted sequence holds the game, at most n. */
	void waitSequence(int n) {
		for (int i = 0; i < n && c.stageTrigger.playing; i++)
			frame();
	}

	void put(int x, int y, int facing) {
		c.player.setPosition(x, y);
		c.player.setFacing(facing);
		c.centerCamera(c.player);
	}

	/** The first scene object of a type, as the stage lists them. */
	Enemy2 propOfType(int type) {
		for (int i = 0; i < c.objectCount; i++)
			if (prop(i).type == type)
				return prop(i);
		return null;
	}

	/** The soldier nearest the player. */
	Enemy nearest() {
		Enemy best = null;
		for (int i = c.objectCount; i < c.objects.size(); i++)
			if (best == null || Math.abs(enemy(i).x - c.player.x) < Math.abs(best.x - c.player.x))
				best = enemy(i);
		return best;
	}

	/** {row, column} of the lowest, then rightmost, map cell holding code. */
	int[] tile(int code) {
		int[] at = null;
		for (int r = 0; r < c.stageMap.tiles.length; r++)
			for (int col = 0; col < c.stageMap.tiles[r].length; col++)
				if (c.stageMap.tiles[r][col] == code)
					at = new int[] { r, col };
		return at;
	}

	/** Stands the player on the floor of that cell's row, at its middle. */
	void putOn(int[] cell, int facing) {
		put(cell[1] * 16 + 8, cell[0] * 16 + 15, facing);
	}

	Enemy enemy(int i) {
		return (Enemy) c.objects.elementAt(i);
	}

	Enemy2 prop(int i) {
		return (Enemy2) c.objects.elementAt(i);
	}
}
