package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Each grid is stored as record 1 of a record store named after the grid. "KAKURO_SETTINGS" and
 * "PREF_LANG" are reserved for other data.
 */
public final class Storage {

	/**
	 * The reserved stores are hidden so they are not listed as grids. The platform gives null
	 * while no store exists.
	 */
	public static Vector listStoreNames() {
		String[] in = RecordStore.listRecordStores();
		Vector out = new Vector();
		for (int i = 0; in != null && i < in.length; i++) {
			if (in[i].equals("KAKURO_SETTINGS")) {
				// skip
			} else if (in[i].equals("PREF_LANG")) {
				// skip
			} else {
				out.addElement(in[i]);
			}
		}
		return out;
	}

	/**
	 * Only "KAKURO_SETTINGS" is refused here, so "PREF_LANG" can still be deleted.
	 */
	public static boolean deleteStore(String name) {
		if (name.equals("KAKURO_SETTINGS")) {
			return false;
		} else {
			try {
				RecordStore.deleteRecordStore(name);
				return true;
			} catch (RecordStoreException e) {
				System.err.println("delete Grid failed: "+e);
				return false;
			}
		}
	}

	/**
	 * Returns a grid from the RMS 
	 * or null if no grid was found.
	 */ 
	public static SudokuBoard loadAutoSave() {
		return loadGrid("KAKURO_AUTO_SAVE");
	}

	/**
	 * Returns a grid from the RMS store with the given name 
	 * or null if no grid was found.
	 */ 
	public static SudokuBoard loadGrid(String name) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(name, false);
			byte[] data = store.getRecord(1);
			if (data == null) {
				return null;
			} else {
				return new SudokuBoard(data);
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (RecordStoreException e) {
					// catch silently 
				}
			}
		}
	}
	
	/**
	 * Writes a grid to the RMS. If a grid exists, it is overwritten.
	 */ 
	public static boolean saveGrid(SudokuBoard grid, String name) {
		// Reserved names for other storages
		if (name.equals("KAKURO_SETTINGS")) {
			return false;
		}
		if (name.equals("PREF_LANG")) {
			return false;
		}
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(name, true);
			byte[] data = grid.toBytes();
			// A new store has no records, so the first addRecord creates id 1, which later calls
			// overwrite.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
		} catch (Exception e) {
			return false;
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (RecordStoreException e) {
					// catch silently 
				}
			}
		}		
		return true;
	}
	
	public static boolean saveAutoSave(SudokuBoard grid) {
		return saveGrid(grid, "KAKURO_AUTO_SAVE");
	}
	
	public static void saveSettings(PlayController c) throws IOException {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("KAKURO_SETTINGS", true);
			byte[] data = c.saveState();
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
		} catch (RecordStoreException e) {
			throw new IOException("write settings failed: "+e);
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (RecordStoreException e) {
					// catch silently 
				}
			}
		}		
	}

	/**
	 * The store is created if missing. Reading record 1 from an empty store then throws, which
	 * surfaces as an IOException.
	 */
	public static void loadSettings(PlayController c) throws IOException {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("KAKURO_SETTINGS", true);
			byte[] data = store.getRecord(1);
			if (data != null) {				
				c.restoreState(data);
			}
		} catch (RecordStoreException e) {
			throw new IOException("read settings failed: "+e);
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (RecordStoreException e) {
					// catch silently 
				}
			}
		}		
	}
}
