/*
 * Starts at level 16 (levelIndex 18) and completes it. Checks for the win screen in state 9 with
 * song 0 and its green background, and that both records hold 16.
 */
package trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static trial.Handset.*;

import org.junit.Test;

public class WinTest {
	@Test
	public void finishingLevelSixteenShowsTheWinScreenAndStoresSixteen() throws Exception {
		startWithLevel(16);
		// levelIndex is level plus 2, so 16 gives 18.
		assertEquals(18, num(playFromMenu(), "levelIndex"));
		driveToTheEnd();
		tap(SOFT_RIGHT);
		await("the win screen", 10000, () -> showing("MainCanvas") && state() == 9);
		assertEquals(0, num(gameState(), "currentSong"));
		await("win.jpg", 5000, () -> near(pixel(2, 2), 30, 120, 50));
		assertEquals("16", record(2));
		assertEquals("16", record(3));
		// Any key leaves the win screen for the menu.
		tap(LEFT);
		awaitMenu();
	}
}
