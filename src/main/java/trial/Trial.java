/*
 * Starts the MIDlet by setting up the shared GameState, then building a MainCanvas for level 0 and
 * making it current. If that throws after GameState is set up, a splash Form with an image is
 * shown, and a Timer switches to a level 1 canvas three seconds later. The stage field records how
 * far startup got. quit tears down the canvas, then GameState, then the display, and only then
 * tells the platform the MIDlet is finished.
 */
package trial;

import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import trial.screens.GameState;
import trial.screens.MainCanvas;

public class Trial extends MIDlet {
	public MainCanvas screen;

	private Timer timer;
	private TimerTask splashTask;
	
	public Form form;
	int stage = 0;

	public Trial() {
		// init stuff
		screen = null;
		
		try {
			GameState.init(this);
			
			stage = 1;
			showScreen((byte) 0);
			stage = 100;
		} catch (Exception e) {
			// Stage is still 0 only when GameState.init threw, so no splash appears and the
			// constructor returns with nothing on screen.
			if (stage == 0) return;
			form = new Form("MonsterTruck");
			try {
				if (hasResource("logo.png")) {
					form.append(Image.createImage("/logo.png"));
				}
				else {
					form.append(Image.createImage("/aim.jpg"));
				}
			}
			catch (Exception e0) { }
			showDisplayable(form);
			
			splashTask = new TimerTask() {
				public void run() {
					showScreen((byte) 1);
				}
			};
			timer = new Timer();
			timer.schedule(splashTask, 3000);
		}
	}
	
	public boolean hasResource(String resourceName) {
		// The leading slash makes the lookup absolute; the stream is opened only to test that the
		// resource exists and is closed at once.
		InputStream str = new byte[1].getClass().getResourceAsStream("/" + resourceName);
		if (str != null) {
			try { str.close(); } catch (Exception ex) { }
			return true;
		}
		return false;
	}

	protected void destroyApp(boolean unconditional) {
		Display.getDisplay(this).setCurrent(null);
	}

	protected void pauseApp() {
	}

	protected void startApp() {
	}
	
	public void showScreen(byte level) {
		stage = 2;
		disposeScreen();
		stage = 3;
		screen = new MainCanvas(this, level);
		stage = 4;
		showDisplayable(screen);
	}
	
	public void disposeScreen() {
		if (screen != null) {
			screen.releaseResources();
		}
		screen = null;
	}

	public void quit() {
		disposeScreen();
		GameState.getInstance().dispose();
		destroyApp(false);
		notifyDestroyed();
	}

	public void showDisplayable(Displayable screen) {
		Display.getDisplay(this).setCurrent(screen);
	}
	
	public void setDisplayable(Displayable screen) {
		Display.getDisplay(this).setCurrent(screen);
	}
}
