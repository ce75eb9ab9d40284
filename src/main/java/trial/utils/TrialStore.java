package trial.utils;

import javax.microedition.rms.RecordStore;

public class TrialStore {
	private RecordStore m_Store = null;
	
	public TrialStore() {
		try {
			m_Store = RecordStore.openRecordStore("Trial", true);
			if (m_Store.getNumRecords() == 0) {
				// create the default records
				appendRecord("1"); // "0"=locked or "1"=unlocked
				appendRecord("1"); // peak week
				appendRecord("1"); // current week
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
		byte peak = Integer.valueOf(readRecord(2)).byteValue();
		return peak;
	}
	
	public byte getCurrent() {
		byte current = Integer.valueOf(readRecord(3)).byteValue();
		return current;
	}
	
	private void updatePeak(byte current) {
		byte peak = getPeak();
		if (current > peak) {
			writeRecord(2, String.valueOf(current));
		}
	}
	
	private void setCurrent(byte current) {
		writeRecord(3, String.valueOf(current));
	}
	
	public void recordProgress(byte age) {
		age = (byte)(age - 3 + 1); // 1 = 3 weeks etc
		if (age <= 0) return;
		if (age > 16) age = 16; // capped at 16
		setCurrent(age);
		updatePeak(age);
	}
	

	public boolean isUnlocked() {
		int ret = Integer.valueOf(readRecord(1)).intValue();
		if (ret == 1) 
			return true;
		return false;
	}
	
	public void setUnlocked(boolean unlocked) {
		if (unlocked) {
			writeRecord(1, "1");
		} else {
			writeRecord(1, "0");
		}
	}

}
