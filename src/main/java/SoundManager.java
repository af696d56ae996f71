import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * One MIDI player at a time. Every call goes on silently where there is no sound device.
 */
public class SoundManager {
	private Player player;

	// Replaces the current track (loops -1 = forever); starts it when music is on.
	public void play(String path, int loops) {
		stop();
		try {
			InputStream in = getClass().getResourceAsStream(path);
			player = Manager.createPlayer(in, "audio/midi");
			player.realize();
			player.prefetch();
			player.setLoopCount(loops);
		} catch (Exception e) {
		}
		if (GameCanvas.musicEnabled) {
			resume();
		}
	}

	public void resume() {
		if (player != null) {
			try {
				player.start();
			} catch (Exception e) {
			}
		}
	}

	// pauses the track where it is
	public void mute() {
		if (player != null) {
			try {
				player.stop();
			} catch (Exception e) {
			}
		}
	}

	public void unmute() {
		resume();
	}

	// stops and frees the player
	public void stop() {
		if (player != null) {
			try {
				player.stop();
				player.close();
			} catch (Exception e) {
			}
			player = null;
		}
	}

	// stops and rewinds, so the next resume starts the track over
	public void reset() {
		if (player != null) {
			try {
				player.stop();
				player.setMediaTime(0);
			} catch (Exception e) {
			}
		}
	}
}
