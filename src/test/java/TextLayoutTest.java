/*
 * Checks how TextLayout splits text for a given font and width. A '/' forces a line break, a line
 * wraps before the character that would overflow it, and each '#' switches highlighting on or off.
 * Each segment is {start index, length, x offset, line}, in normal or highlighted lists. Widths
 * are given as multiples of 'a' in the small system font.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/** How TextLayout cuts text into lines ('/' and width) and highlighted runs ('#'). */
public class TextLayoutTest extends GameTest {
	Font f = Font.getFont(0, 0, 8);
	int a = f.charWidth('a');
	TextLayout t = new TextLayout(f);

	void assertSegments(Vector v, int[][] expect) {
		assertEquals(expect.length, v.size());
		for (int i = 0; i < expect.length; i++)
			assertArrayEquals("segment " + i, expect[i], (int[]) v.elementAt(i));
	}

	@Test
	public void wrapsBeforeTheOverflowingCharacterAndBreaksAtSlash() {
		t.setText("aaaaaaaaaa", 4 * a, 0);
		assertEquals(3, t.totalLines);
		// Ten letters at four per line split as 4, 4 and 2.
		assertSegments(t.normalSegments, new int[][] { { 0, 4, 0, 0 }, { 4, 4, 0, 1 }, { 8, 2, 0, 2 } });
		t.setText("aaaa", 4 * a, 0); // an exact fit stays on one line
		assertEquals(1, t.totalLines);
		t.setText("aa/aaaaa", 4 * a, 0);
		assertSegments(t.normalSegments, new int[][] { { 0, 2, 0, 0 }, { 3, 4, 0, 1 }, { 7, 1, 0, 2 } });
		assertEquals(3, t.totalLines);
		t.setText("游戏故事发生在一个叫月落城的地方，月落城是世界上为数不多的大都市。", 100, 0);
		for (int i = 0; i < t.totalLines; i++)
			assertTrue(t.lineWidths[i] <= 100 && t.lineWidths[i] > 100 - 2 * f.charWidth('游') || i == t.totalLines - 1);
	}

	@Test
	public void hashesToggleHighlightedRunsThatKeepTheirPlaceOnTheLine() {
		t.setText("ab#cd#e/f", 100, 0);
		// Markers at 2 and 5 take no width, so 'e' starts at the width of "abcd".
		assertSegments(t.normalSegments, new int[][] { { 0, 2, 0, 0 }, { 6, 1, f.stringWidth("abcd"), 0 }, { 8, 1, 0, 1 } });
		assertSegments(t.highlightSegments, new int[][] { { 3, 2, f.stringWidth("ab"), 0 } });
		assertEquals(2, t.totalLines);
		assertEquals(f.stringWidth("abcde"), t.lineWidths[0]); // markers take no room
		t.setText("a#aaaaaa#a", 4 * a, 0); // a highlighted run wraps as well
		assertSegments(t.normalSegments, new int[][] { { 0, 1, 0, 0 }, { 9, 1, 3 * a, 1 } });
		assertSegments(t.highlightSegments, new int[][] { { 2, 3, a, 0 }, { 5, 3, 0, 1 } });
		assertEquals(2, t.totalLines);
	}
}
