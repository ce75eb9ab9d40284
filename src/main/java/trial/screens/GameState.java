/*
 * A single shared holder for fonts, the Rider, images, the music player and the level-to-map
 * lookup. getInstance returns null until init has run. The constructor reads the sound setting
 * from TrialStore and builds the fonts, ignoring any failure. loadAssets then creates the Rider
 * and the hands image and sets ready and loadProgress. dispose releases all of this and clears the
 * instance, so a later init builds a fresh one.
 */
package trial.screens;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import trial.Trial;
import trial.gfx.Rider;
import trial.utils.TrialStore;

public class GameState {
	public Trial app = null;

	public boolean soundEnabled;

	private static GameState instance = null;
	
	public Font titleFont;
	public Font textFont;
	public Font smallFont;
	private Player music;
	public int currentSong;
	
	public Rider rider;
	public Image handsImage;
	public Image backgroundImage;
	public Image cachedImage;
	
	public int state;
	public byte loadProgress;
	public boolean ready;
	
	/**
	 * Number of levels held in each map file, in order; together they cover levels 0 to 20.
	 */
	private static final byte[] mapSizes = new byte[] {
		3, 4, 4, 4, 4, 2
	};
	
	/* constructor */
	private GameState(Trial app){
		try {
			this.app = app;
			loadProgress = 0;
			TrialStore store = new TrialStore();
			soundEnabled = store.isSoundOn();
			store.close();
			ready = false;
			smallFont = Font.getFont(
				Font.FACE_SYSTEM,
				Font.STYLE_PLAIN,
				Font.SIZE_SMALL
			);
			
			titleFont = Font.getFont(
				Font.FACE_SYSTEM,
				Font.STYLE_BOLD,
				Font.SIZE_MEDIUM
			);
			
			textFont = Font.getFont(
				Font.FACE_SYSTEM,
				Font.STYLE_BOLD,
				Font.SIZE_MEDIUM
			);
		}
		catch(Exception e) {}
		
		state = 0;
	}
	
	public void loadAssets() {
		loadProgress = 99;
		rider = new Rider();
		try {
			handsImage = Image.createImage("/hands.png");
			cachedImage = null;
		}
		catch (Exception e) {
			System.out.println("error loading " + e.toString());
			ready = false;
			loadProgress = 100;
			return;
		}
		state = -1;
		music = null;
		
		ready = rider != null;
		loadProgress = 100;
	}
	
	public static void init(Trial app) {
		if (instance == null) instance = new GameState(app);
	}
	
	/* returns instance */
	public static GameState getInstance() {
		return instance;
	}
	
	public String getMapFileName(byte level) {
		byte len = 0;
		for (int i = 0; i < mapSizes.length; i++) {
			len += mapSizes[i];
			// The running total finds the file. For level 7, the total reaches 3 and then 7,
			// neither above 7, and then 11 at i = 2, giving "/map2.dat". Levels 21 and up return
			// null.
			if (level < len) return "/map" + i + ".dat";
		}
		return null;
	}
	
	public byte getMapLocalIndex(byte level) {
		byte len = 0;
		for (int i = 0; i < mapSizes.length; i++) {
			// For level 7, the test first passes at i = 2 with len 7, so the index within the file
			// is 0. Levels past the end return 0.
			if (level < len + mapSizes[i]) {
				return (byte) (level - len);
			}
			len += mapSizes[i];
		}
		return 0;
	}
	
	public void playSong(int which) {
		if (!soundEnabled) return;
		currentSong = which;
		// Passing false starts playing currentSong and replaces any player that is already
		// running.
		setMusicPlaying(false);
	}
	
	// passing true only stops the current song
	public void setMusicPlaying(boolean stop) {
		int which = currentSong;
		if (stop) {
			stopMusic();
			return;
		}
		if (music != null) {
			stopMusic();
		}
		try {
			// The song number names the resource, so playSong(3) loads "/3.mid" and plays it once
			// at volume 25. Any failure is only printed and leaves no song playing.
			music = Manager.createPlayer(getClass().getResourceAsStream(
				"/" + which + ".mid"
			), "audio/midi");

			music.realize();
			music.setLoopCount(1);
			VolumeControl vc = (VolumeControl) music.getControl("VolumeControl");
			vc.setLevel(25);
			music.start();
		}
		catch (Exception e) {
			System.out.println("error sound play" + e.toString()
				+ " " + "/" + which + ".mid");
		}
	}
	
	public void stopMusic() {
		if (music == null) return;
		try {
			music.stop();
			// Stop, deallocate and close run in that order; if any one throws, music is left
			// non-null.
			music.deallocate();
			music.close();
			music = null;
		}
		catch (Exception e) {
			System.out.println("error sound stop" + e.toString());
		}
	}
	
	public void update() {
		
	}
	
	public void dispose() {
		titleFont = null;
		textFont = null;
		smallFont = null;
		rider.dispose();
		rider = null;
		cachedImage = null;
		backgroundImage = null;
		if (music != null) stopMusic();
		instance = null;

		System.gc();
	}
}
