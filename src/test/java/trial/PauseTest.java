/*
 * Checks the pause menu while driving level 1. The left soft key pauses into state 5, and its
 * items are reached by DOWN: Continue, Restart and Quit. A Displayable shown over the game also
 * pauses it. Quit leads to the loss screen.
 */
package trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static trial.Handset.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {
	@Test
	public void pauseContinuesRestartsAndQuits() throws Exception {
		startToMenu();
		Object game = playFromMenu();
		press(UP);
		// Driving must first pass x 60 so that the later restart to x 10 shows up as a change.
		await("driving", 10000, () -> ((Long) get(game, "distance")) >> 16 > 60);
		release(UP);
		tap(SOFT_LEFT);
		assertEquals(5, state());
		tap(FIRE); // Continue
		assertEquals(1, state());

		tap(SOFT_LEFT);
		tap(DOWN);
		tap(FIRE); // Restart
		// Restart counts one retry and moves the truck back to the level's start, x 10.
		await("the restart at the start", 5000,
				() -> num(game, "retryCount") == 1 && ((Long) get(game, "distance")) >> 16 == 10);
		await("driving again", 5000, () -> state() == 1);

		Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		// Any other Displayable hides the canvas, and the game pauses into state 5.
		display.setCurrent(new Form("call"));
		await("the screen hidden", 5000, () -> !showing("GameCanvas"));
		assertEquals(5, num(game, "state"));
		display.setCurrent((javax.microedition.lcdui.Displayable) game);
		await("the game shown", 5000, () -> showing("GameCanvas"));

		tap(DOWN);
		// One DOWN from the pause menu's current item reaches index 2, Quit.
		assertEquals(2, num(game, "menuIndex"));
		tap(FIRE); // Quit
		await("the loss screen", 10000, () -> showing("MainCanvas") && state() == 10);
		// The loss screen's background is a dark red near 110, 30, 30.
		assertTrue(near(pixel(2, 2), 110, 30, 30));
		tap(FIRE);
		awaitMenu();
	}
}
