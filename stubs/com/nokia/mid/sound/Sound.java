// Stand-in for the Nokia UI API's com.nokia.mid.sound.Sound, which only the phone has:
// it keeps the state a tone is in (playing after play, stopped after stop) and makes no sound.
package com.nokia.mid.sound;

public class Sound {

	public static final int FORMAT_TONE = 1;
	public static final int SOUND_PLAYING = 0;
	public static final int SOUND_STOPPED = 1;

	private int state = SOUND_STOPPED;

	public Sound(byte[] data, int type) {
	}

	/**
	 * The data and loop count are ignored, and the state stays playing until stop, while a real
	 * tone ends by itself.
	 */
	public void play(int loop) {
		state = SOUND_PLAYING;
	}

	public void stop() {
		state = SOUND_STOPPED;
	}

	public int getState() {
		return state;
	}
}
