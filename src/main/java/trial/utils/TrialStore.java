/*
 * Keeps game settings in an RMS record store named "Trial" as decimal-text records: sound at id 1,
 * highest level at id 2, last-played level at id 3. The constructor opens or creates the store and
 * seeds defaults when it is empty. recordProgress converts a level index, then stores it as
 * current and raises the peak. Errors are printed rather than thrown.
 */
package trial.utils;

import javax.microedition.rms.RecordStore;

public class TrialStore {
	private RecordStore m_Store = null;
	
	public TrialStore() {
		try {
			m_Store = RecordStore.openRecordStore("Trial", true);
			if (m_Store.getNumRecords() == 0) {
				// create the default records
				appendRecord("1"); // sound: "0"=off or "1"=on
				appendRecord("1"); // highest level reached
				appendRecord("1"); // level last played
		  	}
		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}
	
	private void appendRecord(String value) {
		byte[] rec = value.getBytes();
		try {
			m_Store.addRecord(rec, 0, rec.length);
		} catch (Exception e) {
			System.err.println(e.toString());
		}
	}
	
	public void writeRecord(int id, String value) {
		byte[] rec = value.getBytes();
		try {
			m_Store.setRecord(id, rec, 0, rec.length); 
		} catch (Exception e) {
			System.err.println(e.toString());
		}
	}
	
	public String readRecord(int id) {
		byte[] rec = new byte[30];
		int len = 0;
		try {
			len = m_Store.getRecord(id, rec, 0);
		} catch (Exception e) {
			System.err.println("read record " + id + " " + e.toString());
		}
		// If getRecord fails, len stays 0 and an empty string is returned.
		return new String(rec, 0, len);
	}
	
	public void close() {
		try {
			m_Store.closeRecordStore();
		} catch (Exception e) {
			System.err.println(e.toString());
		}
	}
	
	public byte getPeak() {
		return Integer.valueOf(readRecord(2)).byteValue();
	}
	
	public byte getCurrent() {
		return Integer.valueOf(readRecord(3)).byteValue();
	}
	
	private void updatePeak(byte current) {
		byte peak = getPeak();
		// The peak only ever rises; an equal or lower level leaves it unchanged.
		if (current > peak) {
			writeRecord(2, String.valueOf(current));
		}
	}
	
	private void setCurrent(byte current) {
		writeRecord(3, String.valueOf(current));
	}
	
	public void recordProgress(byte level) {
		// For example, index 5 becomes level 3; indices 2 or lower give 0 or less and are ignored.
		level = (byte)(level - 3 + 1); // level index 3 is level 1
		if (level <= 0) return;
		if (level > 16) level = 16; // capped at 16
		setCurrent(level);
		updatePeak(level);
	}
	

	public boolean isSoundOn() {
		return Integer.valueOf(readRecord(1)).intValue() == 1;
	}
	
	public void setSoundOn(boolean on) {
		if (on) {
			writeRecord(1, "1");
		} else {
			writeRecord(1, "0");
		}
	}

}
