import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Music, sound effects and vibration for the engine. Sound n is the MIDI resource /n.mid. Sounds
 * 0 to 6 loop as music; an effect cuts into the music, which update() starts again afterwards. A
 * device without sound leaves the game silent.
 */
public final class AudioController {
	public boolean musicEnabled = true;
	public boolean vibrationEnabled = true;
	private GameEngine game;
	private Player player;
	// The music to come back to after an effect or a pause, or -1 for none.
	private int music = -1;

	public AudioController( GameEngine game ) {
		this.game = game;
	}

	public final void play( int sound, boolean loop, boolean music ) {
		if ( !musicEnabled ) {
			return;
		}
		close();
		if ( music ) {
			this.music = sound;
		}
		try {
			player = Manager.createPlayer( getClass().getResourceAsStream( "/" + sound + ".mid" ), "audio/midi" );
			if ( loop ) {
				player.setLoopCount( -1 );
			}
			player.start();
		} catch ( Exception e ) {
			player = null;
		}
	}

	public final void stop() {
		close();
		music = -1;
	}

	/**
	 * Stops the sound but keeps the music for resume().
	 */
	public final void pause() {
		close();
	}

	public final void resume() {
		if ( player == null && music != -1 ) {
			play( music, true, true );
		}
	}

	/**
	 * Once a one-shot effect has ended, the music it cut into starts again.
	 */
	public final void update() {
		if ( player != null && player.getState() != Player.STARTED ) {
			close();
			resume();
		}
	}

	public final void vibrate() {
		if ( vibrationEnabled ) {
			game.display.vibrate( 200 );
		}
	}

	/**
	 * Returns true when the MIDlet must exit before the platform serves the request.
	 */
	public final boolean platformRequest( String url ) throws ConnectionNotFoundException {
		return game.app.platformRequest( url );
	}

	private void close() {
		if ( player != null ) {
			player.close();
			player = null;
		}
	}
}
