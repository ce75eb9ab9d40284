/*
 * Runs the front-end screens (logo splash, asset loading, main menu, about page, win and loss
 * pictures, and a low-memory notice) as a byte state machine that a background thread repaints
 * roughly every 100 ms. paint() both draws and moves the state forward: it loads images on demand,
 * starts asset loading through the shared GameState singleton, and advances slide transitions
 * begun by beginSlideIn or beginSlideOut. keyPressed moves the selection, changes the level and
 * sound setting, and selectItem queues the next state behind a slide. When a state clears running,
 * run() leaves its loop, drops images and either shows a GameCanvas for playLevel or asks the
 * midlet to quit.
 */
package trial.screens;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import trial.Trial;
import trial.utils.TextRenderer;
import trial.utils.TrialStore;

public class MainCanvas extends Canvas implements Runnable {

	// reference to the midlet
	private Trial midlet;
	// loop thread
	private Thread loopThread;
	// user selection
	private byte selected;
	// current state
	private byte state;
	/**
	 * State that stepSlide switches to once the current slide finishes.
	 */
	private byte nextState;
	/**
	 * Set when the logo is loaded; the logo state ends after more than 1000 ms, and it is set to 0
	 * when no logo loads, so the next paint passes that check at once.
	 */
	private long startTime;
	/**
	 * Pixels of each menu row revealed during a slide; it climbs from 0 or falls from the title
	 * font height in steps of 3.
	 */
	private int slideOffset;
	// highest level unlocked
	private byte maxLevel;
	// currently selected level
	private byte level;
	// level to be playing in game
	private byte playLevel;
	// help page
	private byte helpPage;
	// should background be shown on next paint?
	private boolean showBackground;
	// keep track of game canvas
	private GameCanvas game;
	// length of a frame in miliseconds
	private int frameDelay;
	// flag to stop the main loop
	private boolean running;
	/**
	 * When false, paint returns early without drawing; the menu clears it after one draw and key
	 * presses set it again.
	 */
	private boolean needsRepaint;

	public MainCanvas(Trial midlet, byte initialState) {
		this.setFullScreenMode(true);
		this.midlet = midlet;
		selected = 0;
		state = initialState;
		slideOffset = 0;
		frameDelay = 100;
		im = null;
		// Settings are read before the thread starts, so level and maxLevel are in place for the
		// first menu paint.
		loadSettings();
		needsRepaint = true;
		showBackground = true;
		startTime = System.currentTimeMillis();
		loopThread = new Thread(this);
		loopThread.start();
	}

	// background image
	private Image im;

	/**
	 * Paint the current menu state
	 */
	public void paint(Graphics g) {
		GameState s = GameState.getInstance();
		// State 13 falls into 12 within this same paint, and 12 becomes the menu with its picture
		// loaded.
		if (state == 13) { // show pre-menu
			state = 12;
			s.playSong(5);
		}

		if (state == 12) { // first play
			state = 5;
			if (im == null)
				try {
					im = Image.createImage("/menu.jpg");

				} catch (Exception e) {
					System.out.println("Erreur " + e.toString());

				}

		}

		if (!needsRepaint)
			return;

		if (s != null) {
			s.update();
		}

		//Background
		g.setClip(0, 0, 176, 204);
		
		// Reloads the menu picture if it was dropped while the menu is showing.
		if(state==5 && im == null)
			try {
				im = Image.createImage("/menu.jpg");

			} catch (Exception e) {
				System.out.println("Erreur " + e.toString());

			}
		if (im != null && showBackground) {
			// The logo is centred on a cleared black screen instead of over a previous picture.
			if (state == 0) {
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, 176, 204);
			}

			g.drawImage(im, 88, 102, Graphics.HCENTER
							| Graphics.VCENTER);
		}

		switch (state) {
		case 6: // about screen
			drawWrappedText(g, credits[helpPage], 5, 70, 171, 199);
			TextRenderer.drawShadowedString(g, s.smallFont, "Back",
					171,
					204 - s.smallFont.getHeight()
							- 5, Graphics.RIGHT
							| Graphics.TOP, false);
			// The about page is drawn once; later paints return early until a key starts the slide
			// back.
			needsRepaint = false;
			return;

		case 0: // logos
			// Tries /logo.png first, then /aim.png.
			if (im == null) {
				try {
					im = Image.createImage("/logo.png");
				} catch (Exception ex) {
				}
				if (im == null)
					try {
						im = Image.createImage("/aim.png");
					} catch (Exception ex) {
					}
				startTime = System.currentTimeMillis();
				if (im == null)
					startTime = 0L;
			}
			if (System.currentTimeMillis() - startTime > 1000L) {
				im = null;
				System.gc();
				showBackground = true;
				state = 1;
			}
			return;

		case 1: // first load
			// The first paint only loads the menu picture. Later paints step loadProgress: below 1
			// it draws "Loading..." and counts up; at 1 it hides the background and loads assets;
			// at 100 it goes to the memory notice if GameState is not ready, otherwise it slides
			// the menu in.
			if (im == null) {
				try {
					im = Image.createImage("/menu.jpg");

				} catch (Exception e) {
					System.out.println("Erreur " + e.toString());

				}
			} else {

				if (s.loadProgress == 1) {
					// Hiding the background also lets keyPressed in this state skip straight to
					// the menu.
					showBackground = false;
					s.loadAssets();
				} else if (s.loadProgress == 100) {
					showBackground = true;
					if (!s.ready) {
						state = 11;
					} else {
						beginSlideIn((byte) 5);
						if (im == null)
							try {
								im = Image.createImage("/menu.jpg");

							} catch (Exception e) {
								System.out.println("Erreur " + e.toString());

							}
						s.playSong(5);
					}
				} else if (s.loadProgress < 1) {
					g.setFont(s.titleFont);
					g.setColor(255, 255, 255);
					g.drawString("Loading...", 171,
							(204 - s.titleFont.getHeight())
									- 5, Graphics.RIGHT | Graphics.TOP);
					s.loadProgress++;
				}

			}
			return;

		case 5: // menu
			// The menu then falls through to the shared drawing below; slide states 3 and 4 also
			// use it and keep repainting every frame.
			needsRepaint = false;
		default:
			Font f = s.titleFont;
			// Row pitch is 1.5 font heights minus 3; with a 16-pixel font that gives 16 + 8 - 3 =
			// 21, so rows start at y 70, 91, 112 and so on.
			int menuItemHeight = f.getHeight() + f.getHeight() / 2 - 3;
			for (int i = 0; i < menuItems.length; i++) {
				boolean selectedFlag = i == selected;

				// while sliding, only the revealed part of each item is drawn
				if (state == 3
						|| state == 4)
					g.setClip(0, 70 + i
							* menuItemHeight, 176,
							slideOffset);

				// The level row shows "<" when level is above 1 and ">" when it is below maxLevel;
				// for level 1 of 3 it reads "Play Level  1 >".
				if (i == 0) {

					if (level == 1) {
						if (level == maxLevel) {

							TextRenderer.drawShadowedString(g, f,
									menuItems[i] + " " + level,
									88, 70 + i * menuItemHeight,
									Graphics.HCENTER | Graphics.TOP, selectedFlag);
						} else {
							TextRenderer.drawShadowedString(g, f,
									menuItems[i] + " " + level + " >",
									88, 70 + i * menuItemHeight,
									Graphics.HCENTER | Graphics.TOP, selectedFlag);
						}
					} else if (level == maxLevel) {
						TextRenderer.drawShadowedString(g, f,
								"< " + menuItems[i] + " " + level,
								88, 70 + i * menuItemHeight,
								Graphics.HCENTER | Graphics.TOP, selectedFlag);
					} else {
						TextRenderer.drawShadowedString(g, f,
								"< " + menuItems[i] + " " + level + " >",
								88, 70 + i * menuItemHeight,
								Graphics.HCENTER | Graphics.TOP, selectedFlag);
					}
				} else if (i == 2) {
					if (s.soundEnabled) {
						TextRenderer.drawShadowedString(g, f,
								menuItems[i] + " On",
								88, 70 + i * menuItemHeight,
								Graphics.HCENTER | Graphics.TOP, selectedFlag);
					} else {
						TextRenderer.drawShadowedString(g, f,
								menuItems[i] + " Off",
								88, 70 + i * menuItemHeight,
								Graphics.HCENTER | Graphics.TOP, selectedFlag);
					}
				} else
					TextRenderer.drawShadowedString(g, f, menuItems[i],
							88, 70
									+ i * menuItemHeight, Graphics.HCENTER
									| Graphics.TOP, selectedFlag);
			}

			// Advancing after drawing means a state change is drawn on the next frame.
			stepSlide();
			break;

		case 7: // load game
			g.setFont(s.titleFont);
			g.setColor(255, 255, 255);
			g.drawString("Loading...", 171,
					(204 - s.titleFont.getHeight()) - 5, Graphics.RIGHT | Graphics.TOP);
			// Stopping the loop hands control to the end of run(), which builds the GameCanvas.
			running = false;
			break;

		case 8: // quit
			running = false;
			break;

		case 9: // game won
			// The song and picture are started only while im is null, so later paints do not
			// restart them; the picture appears from the next frame on.
			if (im == null) {
				s.playSong(0);
				try {
					im = Image.createImage("/win.jpg");
				} catch (Exception ex) {
				}
			}
			break;

		case 10: // game lost
			if (im == null) {
				s.playSong(1);
				try {
					im = Image.createImage("/loss.jpg");
				} catch (Exception ex) {
				}
			}
			break;

		case 11: // not enough memory
			// This state paints its own black screen over any background.
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, 176, 204);
			g.setFont(s.titleFont);
			g.setColor(255, 255, 255);
			g.drawString("Not Enough mem!", 5,
					5,
					0);
			g.drawString("Please try to close other", 5,
					5 + s.titleFont.getHeight(),
					0);
			g.drawString("applications and try again", 5,
					5
							+ (2 * s.titleFont.getHeight()), 0);

			break;

		}

	}

	/**
	 * The slide grows from nothing; with a 16-pixel font, offsets 3, 6, 9, 12, 15, 18 take six
	 * frames before nextState is reached.
	 */
	private void beginSlideIn(byte next) {
		needsRepaint = true;
		showBackground = true;
		state = 3;
		nextState = next;
		slideOffset = 0;
	}

	/**
	 * The slide starts fully revealed and shrinks until the offset drops below zero.
	 */
	private void beginSlideOut(byte next) {
		needsRepaint = true;
		showBackground = true;
		state = 4;
		nextState = next;
		slideOffset = GameState.getInstance().titleFont.getHeight();
	}

	/**
	 * Step the current sliding operation
	 */
	private void stepSlide() {
		// Does nothing outside states 3 and 4.
		if (state == 3) {
			slideOffset += 3;
			if (slideOffset >= GameState.getInstance().titleFont.getHeight()) {
				state = nextState;
				needsRepaint = true;
				showBackground = true;
			}
		} else if (state == 4) {
			slideOffset -= 3;
			if (slideOffset < 0) {
				state = nextState;
				needsRepaint = true;
				showBackground = true;
			}
		}
	}

	/**
	 * Load game settings
	 */
	public void loadSettings() {
		// Any failure while reading the store is swallowed and maxLevel and level keep their
		// earlier values.
		try {
			TrialStore store = new TrialStore();
			maxLevel = store.getPeak();
			level = store.getCurrent();
			store.close();

		} catch (Exception exception) {
		}

	}

	public void keyPressed(int keyCode) {

		// Digit keys are matched by key code first; any other key falls back to its game action.
		int gameAction = getGameAction(keyCode);

		GameState s = GameState.getInstance();

		switch (state) {
		case 1: // first load
			// A key press while assets load skips ahead to the menu slide.
			if (!showBackground) {
				beginSlideIn((byte) 5);
				if (im == null)
					try {

						im = Image.createImage("/menu.jpg");

					} catch (Exception e) {
						System.out.println("Erreur " + e.toString());

					}
			}

			break;

		case 5: // menu
			needsRepaint = true;
			switch (keyCode) {
			case Canvas.KEY_NUM8:
				// Selection wraps around the list of menu items in both directions.
				if (selected == menuItems.length - 1)
					selected = 0;
				else
					selected++;
				break;

			case Canvas.KEY_NUM2:
				if (selected == 0)
					selected = (byte) (menuItems.length - 1);
				else
					selected--;
				break;

			case Canvas.KEY_NUM4:
				// On the level row, left lowers the level but not below 1; on the sound row it
				// toggles sound.
				if (selected == 0) {
					if (level != 1)
						level--;
				} else if (selected == 2)
					toggleSound();
				break;

			case Canvas.KEY_NUM6:
				if (selected == 0) {
					// Right raises the level but not past maxLevel.
					if (level != maxLevel)
						level++;
				} else if (selected == 2)
					toggleSound();
				break;

			case Canvas.KEY_NUM5:
				selectItem();
				break;

			default:
				switch (gameAction) {
				case Canvas.UP:
					if (selected == 0)
						selected = (byte) (menuItems.length - 1);
					else
						selected--;
					break;

				case Canvas.LEFT:
					if (selected == 0) {
						if (level != 1)
							level--;
					} else if (selected == 2)
						toggleSound();
					break;

				case Canvas.RIGHT:
					if (selected == 0) {
						if (level != maxLevel)
							level++;
					} else if (selected == 2)
						toggleSound();
					break;

				case Canvas.DOWN:
					if (selected == menuItems.length - 1)
						selected = 0;
					else
						selected++;
					break;

				case Canvas.FIRE:
					selectItem();
					break;
				}
				break;
			}
			break;
		case 9: // game won
		case 10: // game lost
			// The result picture is released before the menu picture is loaded, so both are never
			// held at once.
			im = null;
			System.gc();
			beginSlideIn((byte) 5);

			try {
				im = Image.createImage("/menu.jpg");

			} catch (Exception e) {
				System.out.println("Erreur " + e.toString());

			}
			s.playSong(5);
			break;

		case 6: // about screen
			// Only key codes 22 and -22 leave the about page; other keys are ignored.
			if (keyCode == 22 || keyCode == -22)
				beginSlideIn((byte) 5);
			break;

		case 11: // not enough memory
			// Any key stops the loop, and run() then quits the midlet.
			running = false;
			break;

		}
	}

	/**
	 * Flips the shared sound flag, stops music when turning it off, and saves the new value in the
	 * store.
	 */
	private void toggleSound() {
		GameState s = GameState.getInstance();
		if (s.soundEnabled) {
			s.soundEnabled = false;
			s.stopMusic();
		} else {
			s.soundEnabled = true;
		}
		TrialStore store = new TrialStore();
		store.setSoundOn(s.soundEnabled);
		store.close();

	}

	private void selectItem() {
		GameState s = GameState.getInstance();
		switch (selected) {
		case 0:
			im = null;
			System.gc();
			s.stopMusic();
			// Playable levels are offset by 2, so menu level 1 plays level 3, while the tutorial
			// plays level 0.
			playLevel = (byte) ((level + 3) - 1);
			beginSlideOut((byte) 7);
			break;

		case 1:
			im = null;
			System.gc();
			s.stopMusic();
			playLevel = 0;
			beginSlideOut((byte) 7);
			break;

		case 2:
			toggleSound();
			break;

		case 3:
			// The about screen always opens on the first credits page.
			helpPage = 0;
			beginSlideOut((byte) 6);
			break;

		case 4:
			beginSlideOut((byte) 8);
			break;
		}
	}

	/**
	 * Wraps text by remembering the last space in next and, once the run from offset is wider than
	 * w - 20, drawing up to that space; "#n" forces a break. Lines are spaced at the small font
	 * height minus 5.
	 */
	private void drawWrappedText(Graphics g, String txt, int x, int y, int w,
			int h) {
		int offset = 0;
		int line = 0;
		int next = 0;
		GameState s = GameState.getInstance();
		int lineHeight = s.smallFont.getHeight();
		lineHeight -= 5;
		boolean drawNow = false;
		boolean newline = false;
		g.setClip(x, y, w, h);
		try {
			for (int idx = 0; idx < txt.length(); idx++) {
				char c = txt.charAt(idx);
				// "#n" forces a line break
				if (c == '#') {
					idx++;
					switch (txt.charAt(idx)) {
					case 'n':

						next = idx - 1;
						drawNow = true;
						newline = true;
						break;
					}
				} else {
					if (c == ' ')
						next = idx;
					int strWidth = s.smallFont.substringWidth(txt, offset, idx
							- offset);
					if (strWidth > w - 20)
						drawNow = true;
				}
				if (drawNow) {
					TextRenderer.drawShadowedString(g, s.smallFont, txt
							.substring(offset, next), x, y + line * lineHeight,
							0, false);
					line++;
					offset = next + 1;
					// For "#n", next points at '#', so offset lands on 'n' and needs one more step
					// to skip it.
					if (newline)
						offset++;
					next = idx + 1;
					drawNow = false;
					newline = false;
				}
			}

		} catch (Exception e) {
		}
		// Text left after the last break is drawn as the final line.
		if (offset != txt.length())
			TextRenderer.drawShadowedString(g, s.smallFont, txt.substring(
					offset, txt.length()), x, y + line * lineHeight,
					0, false);
	}

	protected void hideNotify() {
		super.hideNotify();
		repaint();
	}

	/**
	 * Called at the end of run() so the images are released before the next screen is created.
	 */
	public void releaseResources() {
		game = null;
		im = null;
		System.gc();
	}

	/**
	 * Each entry is one about page, chosen by helpPage; "#n" marks line breaks for
	 * drawWrappedText.
	 */
	private static final String[] credits = {
			"Coding:#n" + "   Dana Field#n" + "Graphics:#n"
					+ "   Rob Kessler#n" + "#n"
					+ "(c)2007, Northwind Studio" };
	/**
	 * Indexes are fixed: rows 0 and 2 have special drawing and key handling, and selectItem
	 * switches on the same positions.
	 */
	private static final String menuItems[] = { "Play Level ", "Tutorial",
			"Sound", "About", "Exit" };

	/**
	 * Each frame sleeps only the time left from frameDelay; a 30 ms paint sleeps 70 ms, and a
	 * slower paint does not sleep at all.
	 */
	public void run() {
		running = true;
		while (running) {
			long fTime = System.currentTimeMillis();
			try {
				repaint();
				serviceRepaints();
			} catch (Exception e) {
			}
			long fTime1 = System.currentTimeMillis();
			int dt = (int) (fTime1 - fTime);
			if (dt < frameDelay)
				try {
					Thread.sleep(frameDelay - dt);
				} catch (Exception e) {

				}
		}
		loopThread = null;
		releaseResources();
		// The state at exit decides what follows; any other state simply ends the thread.
		switch (state) {
		case 7: // load game
			game = new GameCanvas(playLevel);
			midlet.setDisplayable(game);
			break;

		case 8: // quit
		case 11: // not enough memory
			midlet.quit();
			break;
		}
	}
}
