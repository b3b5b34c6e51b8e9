// Stand-in for MicroEmulator's javax.microedition.media.Manager, ahead of it on the classpath. These machines have
// no sound device, so its players play nothing: each start prints one line, and once the sound's length (read from
// the WAV header by realize(), or from the tone sequence) has passed, END_OF_MEDIA reaches the listeners unless
// stop() came first.
// The players are their own VolumeControl and, on "device://tone", ToneControl, and keep what is set.
package javax.microedition.media;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.microemu.MIDletBridge;

public final class Manager {

	public static Player createPlayer(String locator) throws IOException, MediaException {
		if (!"device://tone".equals(locator))
			throw new MediaException("unsupported locator " + locator);
		return new SilentPlayer(locator, 0);
	}

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		if (stream == null)
			throw new IllegalArgumentException("stream is null");
		SilentPlayer player = new SilentPlayer(type, 0);
		player.stream = stream;
		return player;
	}

	static final class SilentPlayer implements Player, VolumeControl, ToneControl {

		private final String type;

		private final Vector listeners = new Vector();

		private volatile long duration;

		private InputStream stream;

		private int state = UNREALIZED, level = 100, starts;

		private boolean muted;

		SilentPlayer(String type, long duration) {
			this.type = type;
			this.duration = duration;
			MIDletBridge.addMediaPlayer(this);
		}

		public synchronized void realize() throws MediaException {
			if (stream != null) {
				try {
					AudioInputStream audio = AudioSystem.getAudioInputStream(new BufferedInputStream(stream));
					duration = (long) (audio.getFrameLength() * 1000 / audio.getFormat().getFrameRate());
				} catch (Exception e) {
					throw new MediaException("no readable " + type + ": " + e);
				}
				stream = null;
			}
			if (state < REALIZED)
				state = REALIZED;
		}

		public synchronized void prefetch() {
			if (state < PREFETCHED)
				state = PREFETCHED;
		}

		/**
		 * Unlike MMAPI, this start neither realizes nor prefetches an UNREALIZED player first and
		 * throws nothing on a closed one.
		 */
		public synchronized void start() {
			if (state == STARTED)
				return;
			state = STARTED;
			final int start = ++starts;
			System.out.println("[" + type + "] beep, " + duration + " ms");
			new Thread() {
				public void run() {
					try {
						Thread.sleep(duration);
					} catch (InterruptedException e) {
						return;
					}
					synchronized (SilentPlayer.this) {
						if (start != starts)
							return;
						state = PREFETCHED;
					}
					for (int i = 0; i < listeners.size(); i++)
						((PlayerListener) listeners.elementAt(i)).playerUpdate(SilentPlayer.this,
								PlayerListener.END_OF_MEDIA, new Long(duration));
				}
			}.start();
		}

		public synchronized void stop() {
			if (state == STARTED) {
				state = PREFETCHED;
				starts++;
			}
		}

		/**
		 * Does nothing here; in MMAPI deallocate releases the player's resources.
		 */
		public void deallocate() {
		}

		public synchronized void close() {
			stop();
			state = CLOSED;
		}

		/**
		 * Ignores the requested time and returns 0, where MMAPI moves the playback position.
		 */
		public long setMediaTime(long now) {
			return 0;
		}

		public long getMediaTime() {
			return TIME_UNKNOWN;
		}

		public synchronized int getState() {
			return state;
		}

		public long getDuration() {
			return duration * 1000;
		}

		public String getContentType() {
			return type;
		}

		/**
		 * The count is ignored, so each start plays once; MMAPI plays it count times and loops
		 * forever on -1.
		 */
		public void setLoopCount(int count) {
		}

		public void addPlayerListener(PlayerListener listener) {
			listeners.addElement(listener);
		}

		public void removePlayerListener(PlayerListener listener) {
			listeners.removeElement(listener);
		}

		public Control[] getControls() {
			return new Control[] { this };
		}

		public Control getControl(String name) {
			boolean tone = name.endsWith("ToneControl") && type.equals("device://tone");
			return tone || name.endsWith("VolumeControl") ? this : null;
		}

		public void setMute(boolean mute) {
			muted = mute;
		}

		public boolean isMuted() {
			return muted;
		}

		public int setLevel(int level) {
			return this.level = Math.max(0, Math.min(100, level));
		}

		public int getLevel() {
			return level;
		}

		/** Tempo (a quarter of the beats per minute) and resolution (units per whole note) set the unit's length. */
		public void setSequence(byte[] sequence) {
			int tempo = 30, resolution = 64, repeat = 1, block = -1;
			long units = 0, inBlock = 0;
			long[] blocks = new long[128];
			for (int i = 0; i + 1 < sequence.length; i += 2) {
				byte event = sequence[i], value = sequence[i + 1];
				if (event == TEMPO)
					tempo = value;
				else if (event == RESOLUTION)
					resolution = value;
				else if (event == BLOCK_START) {
					block = value;
					inBlock = 0;
				} else if (event == BLOCK_END) {
					blocks[value] = inBlock;
					block = -1;
				} else if (event == REPEAT)
					repeat = value;
				else if (event == PLAY_BLOCK || event >= SILENCE) {
					long length = (event == PLAY_BLOCK ? blocks[value] : value) * repeat;
					repeat = 1;
					if (block >= 0)
						inBlock += length;
					else
						units += length;
				}
			}
			duration = units * 60000 / (resolution * tempo);
		}
	}
}
