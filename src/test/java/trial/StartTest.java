/*
 * Checks the startup sequence: the logo in state 0, loading in state 1, then the menu with its
 * blue background and song 5.
 */
package trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static trial.Handset.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {
	@Test
	public void logoThenLoadingThenMenuOverItsBackgroundWithItsSong() throws Exception {
		start("target/classes");
		// The colour test allows for the JPEG backgrounds.
		await("the logo", 5000, () -> showing("MainCanvas") && state() == 0 && near(pixel(88, 102), 240, 200, 40));
		await("loading", 10000, () -> state() == 1);
		awaitMenu();
		assertTrue(near(pixel(2, 2), 30, 60, 110));
		// The canvas height is 204.
		assertEquals(204, ((Canvas) screen()).getHeight());
		assertEquals(5, num(gameState(), "currentSong"));
	}
}
