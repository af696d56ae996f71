/*
 * Keeps progress as a single record of six ints, written by save in the order stage, a, hp, mp, b,
 * c and read back in that order by readData; isEmpty reports whether the store holds any record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStore;

/**
 * Progress kept as one record of six ints in the record store of the given name.
 */
public class SaveData {
	private String name;

	public SaveData(String name) {
		this.name = name;
	}

	public void save(int stage, int a, int hp, int mp, int b, int c) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(stage);
			out.writeInt(a);
			out.writeInt(hp);
			out.writeInt(mp);
			out.writeInt(b);
			out.writeInt(c);
			byte[] data = bytes.toByteArray();
			// The store is created on first use. The first save adds the record; later saves
			// overwrite record 1, the id a new store gives its first record.
			RecordStore store = RecordStore.openRecordStore(name, true);
			try {
				if (store.getNumRecords() == 0) {
					store.addRecord(data, 0, data.length);
				} else {
					store.setRecord(1, data, 0, data.length);
				}
			} finally {
				// Closing in finally means a failing add or set still closes the store. Any
				// failure, in writing or in the store, is dropped without a trace.
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	// {stage, a, hp, mp, b, c}; all 0 where nothing is saved
	public int[] readData() {
		// Stays all zeros when the store is missing, since opening without create throws and the
		// exception is swallowed. A short record keeps the ints read before the end and zeros
		// after.
		int[] values = new int[6];
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			try {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				for (int i = 0; i < 6; i++) {
					values[i] = in.readInt();
				}
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}
		return values;
	}

	public boolean isEmpty() {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			try {
				return store.getNumRecords() == 0;
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			// A store that can't be opened, such as one never created, counts as empty.
			return true;
		}
	}
}
