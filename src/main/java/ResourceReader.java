import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Reads a text resource of integer tables: one row per line, values separated by commas, each
 * table ended by a line holding only "-".
 */
public class ResourceReader {
	// path of the open resource (Sprite2 loads path + ".png")
	String path;
	// one Vector of int[] rows per table
	private Vector tables;

	public boolean open(String path) {
		this.path = path;
		tables = new Vector();
		InputStream in = getClass().getResourceAsStream(path);
		if (in == null) {
			return false;
		}
		String text;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) > 0) {
				bytes.write(buf, 0, n);
			}
			in.close();
			text = new String(bytes.toByteArray(), "UTF-8");
		} catch (IOException e) {
			return false;
		}

		Vector rows = new Vector();
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			String line = text.substring(start, end).trim();
			start = end + 1;
			if (line.equals("-")) {
				tables.addElement(rows);
				rows = new Vector();
			} else if (line.length() > 0) {
				rows.addElement(parseRow(line));
			}
		}
		// a last table without its closing "-"
		if (rows.size() > 0) {
			tables.addElement(rows);
		}
		return true;
	}

	public void close() {
		tables = null;
	}

	public short[][] readShortTable(int n) {
		Vector rows = table(n);
		if (rows == null) {
			return null;
		}
		short[][] result = new short[rows.size()][];
		for (int r = 0; r < result.length; r++) {
			int[] row = (int[]) rows.elementAt(r);
			result[r] = new short[row.length];
			for (int c = 0; c < row.length; c++) {
				result[r][c] = (short) row[c];
			}
		}
		return result;
	}

	public byte[][] readMap(int n) {
		Vector rows = table(n);
		if (rows == null) {
			return null;
		}
		byte[][] result = new byte[rows.size()][];
		for (int r = 0; r < result.length; r++) {
			int[] row = (int[]) rows.elementAt(r);
			result[r] = new byte[row.length];
			for (int c = 0; c < row.length; c++) {
				result[r][c] = (byte) row[c];
			}
		}
		return result;
	}

	// table n, or null where it is missing or has no rows
	private Vector table(int n) {
		if (n < 0 || n >= tables.size()) {
			return null;
		}
		Vector rows = (Vector) tables.elementAt(n);
		return rows.size() == 0 ? null : rows;
	}

	// "1, -2,3" -> {1, -2, 3}
	private static int[] parseRow(String line) {
		int count = 1;
		for (int i = 0; i < line.length(); i++) {
			if (line.charAt(i) == ',') {
				count++;
			}
		}
		int[] row = new int[count];
		int start = 0;
		for (int i = 0; i < count; i++) {
			int end = line.indexOf(',', start);
			if (end < 0) {
				end = line.length();
			}
			row[i] = Integer.parseInt(line.substring(start, end).trim());
			start = end + 1;
		}
		return row;
	}
}
