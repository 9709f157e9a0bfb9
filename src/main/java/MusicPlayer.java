import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Background music: one player at a time for the resource /music/<track>.mid. Without a sound
 * device the player stays silent; that is not an error to the game.
 */
public class MusicPlayer {

	static int lastTrack;
	static byte volume = 100;
	static Player player;

	/** loops -1 plays for ever. At volume 0 the track is loaded but not started. */
	static void play(int track, int loops) {
		lastTrack = track;
		stopBgm();
		try {
			player = Manager.createPlayer(MusicPlayer.class.getResourceAsStream("/music/" + track + ".mid"), "audio/midi");
			player.setLoopCount(loops);
			player.realize();
			player.prefetch();
		} catch (Exception e) {
			player = null;
		}
		setVolume(volume);
	}

	static void stopBgm() {
		if (player != null) {
			player.close();
			player = null;
		}
	}

	/** 0 stops the music; any other level sets it and starts the player. */
	static void setVolume(int level) {
		volume = (byte)level;
		if (player != null) {
			try {
				((VolumeControl)player.getControl("VolumeControl")).setLevel(level);
				if (level == 0) {
					player.stop();
				} else {
					player.start();
				}
			} catch (Exception e) {
			}
		}
	}

	/** After the pause screen: starts the paused player again at the current volume. */
	static void resume() {
		setVolume(volume);
	}

	/** The canvas is shown again after a hide: the music waits, paused, for resume(). */
	static void pauseOnShow() {
		pause();
	}

	/** The canvas is hidden during the purchase page (state 99), which has no pause screen. */
	static void pauseOnHide() {
		pause();
	}

	private static void pause() {
		if (player != null) {
			try {
				player.stop();
			} catch (Exception e) {
			}
		}
	}
}
