/*
 * Groups static device services: tone playback from a sound bank, a persistent store of byte
 * records, and keyboard state. load must run before play, which stops the current tone and starts
 * another; every music call sits behind a flag that is always false. Device key codes map to their
 * index in keyCodes; pressKey clears all press counts before counting the new key and appends its
 * index to a 20-slot ring buffer that pollHistory drains oldest first.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

public final class SoundManager {

	static {
		// Runs once when the class is first used, setting light 0 to full level.
		DeviceControl.setLights(0, 100);
	}

	private static final boolean musicEnabled = false;
	private static MusicPlayer music;
	private static Sound[] sounds;

	private static int currentSound = -1;

	// digit keys, device-specific navigation and soft keys, '*' and '#'
	private static final int[] keyCodes = new int[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, -1, -2, -3, -4, -6, -7, 42, 35};

	private static int[] keyPressCounts = new int[19]; 
	private static int historyStart = 0;
	private static int historyEnd = 0;
	private static int[] keyHistory = new int[20];

	// the sound resource: the tone count, then the length and bytes of each tone
	public static void load(DataInputStream is) {
		try {
			int soundCount = is.readInt();
			sounds = new Sound[soundCount];
			for (int i = 0; i < soundCount; i++) {
				byte[] soundData = new byte[is.readInt()];
				is.readFully(soundData);
				// Each block is a tone sequence; errors leave sounds partly filled and are
				// ignored.
				sounds[ i ] = new Sound(soundData, Sound.FORMAT_TONE);
				soundData = null;
				System.gc();
			}
			
		} catch (Exception e) {
			
		}
		
		if (musicEnabled) {
			music.load(is);
		}
		
	}

	public static void play(int soundId, int loopCount) {
		try {
			if (musicEnabled)
				music.stop();

			stopCurrent();

	
			if (musicEnabled && soundId >= 9) {

				music.rewind(soundId - 9);
				music.play(soundId - 9, loopCount);

			} else {

				// Zero or a negative count means loop as many times as the API allows.
				if (loopCount <= 0)
					loopCount = Integer.MAX_VALUE;

				currentSound = soundId;
				sounds[ currentSound ].play(loopCount);
				
			}
		} catch (Exception e) {
			
		}
		
	}

	public static void stopCurrent() {

		if (musicEnabled)
			music.stop();

		// currentSound is cleared only while the tone is still playing.
		if (currentSound >= 0 && sounds[ currentSound ].getState() == Sound.SOUND_PLAYING) {
			sounds[ currentSound ].stop();
			currentSound = -1;
		}

	}

	public static byte[] readRecord(int recordId) {
		byte[] data = null;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("RS", true);
			
			// Record store IDs start at 1, so recordId 0 is record 1; null comes back when the
			// record is absent or the store fails.
			if(rs.getNumRecords() > recordId ) {
				data = rs.getRecord(recordId + 1);
			}
			
		} catch (Exception e) {
			
		} 
		
		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
				
			}
		}
	
		System.gc();
		return data;
	}

	public static boolean writeRecord(int recordId, byte[] data) {
		boolean written = false;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("RS", true);
			
			// An existing record is overwritten; otherwise a new record is appended only if the
			// store reports enough free space.
			if(rs.getNumRecords() > recordId ) {
				rs.setRecord(recordId + 1, data, 0, data.length);
				written = true;
			} else {
				if(rs.getSizeAvailable() >= data.length ) {
					rs.addRecord(data, 0, data.length);
					written = true;
				}
			}
		} catch (Exception e) {
			
		} 
		
		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
				
			}
		}
		
	
		System.gc();
		return written;
	}

	private static int indexOfKey(int key) {
		int i = keyCodes.length;
		while (--i >= 0)
			if (key == keyCodes[ i ])
				return i;
		// -66 marks a key code absent from keyCodes, and pollHistory reuses it to mean an empty
		// history.
		return -66;
	}

	public static void pressKey(int key) {

		int keyId = indexOfKey(key);

		if (keyId == -66)
			return;

		clearKeyCounts();
		pushHistory(keyId);

		keyPressCounts[ keyId ]++;

	}

	private static void pushHistory(int keyId) {

		keyHistory[ historyEnd++ ] = keyId;
		if (historyEnd >= 20)
			historyEnd = 0;
		// When the end catches the start the oldest entry is discarded, so at most 19 unread keys
		// are kept.
		if (historyEnd == historyStart) {
			historyStart++;
			if (historyStart >= 20)
				historyStart = 0;
		}

	}

	public static void releaseKey(int key) {

		int keyId = indexOfKey(key);

		if (keyId != -66 && keyPressCounts[ keyId ] > 0)
			keyPressCounts[ keyId ]--;

	}

	/**
	 * keyId is a position in keyCodes, such as 10 for -1, not a device key code.
	 */
	public static boolean isKeyDown(int keyId) {
		
		return (keyPressCounts[ keyId ] > 0);
		
	}

	public static int pollHistory() {
		
		if (historyStart == historyEnd)
			return -66;

		int returnKey = keyHistory[ historyStart++ ];
		if (historyStart >= 20)
			historyStart = 0;
		
		return returnKey;
		
	}

	public static void clearKeyCounts() {
		
		int i = 19;
		while (--i >= 0) {
			keyPressCounts[ i ] = 0;
		}
		
	}

	public static void clearHistory() {
		
		// Unread history is discarded by moving the end back onto the start.
		historyEnd = historyStart;
		
	}

	public static void resetAll() {
	
		historyEnd = historyStart;

		clearKeyCounts();

	}

}
