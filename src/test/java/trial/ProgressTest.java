/*
 * Completes level 1, quits level 2 from the pause menu, and checks that both the peak and the
 * current level records hold 2. After a restart in the same emulator the menu offers level 2,
 * which loads levelIndex 4.
 */
package trial;

import static org.junit.Assert.assertEquals;
import static trial.Handset.*;

import org.junit.Test;

public class ProgressTest {
	@Test
	public void theLevelReachedIsStoredAndOfferedAtTheNextStart() throws Exception {
		startToMenu();
		Object game = playFromMenu();
		driveToTheEnd();
		tap(SOFT_RIGHT);
		await("level 2", 10000, () -> num(game, "levelIndex") == 4 && state() == 1);
		tap(SOFT_LEFT);
		// UP from the top of the pause menu wraps to its last item, Quit.
		tap(UP);
		tap(FIRE); // Quit
		await("the loss screen", 10000, () -> showing("MainCanvas") && state() == 10);
		assertEquals("2", record(2));
		assertEquals("2", record(3));

		tap(FIRE);
		awaitMenu();
		exitFromMenu();
		// The record stores outlive the restart, so the menu reads level 2 from them.
		restartToMenu();
		assertEquals(2, num(screen(), "maxLevel"));
		assertEquals(2, num(screen(), "level"));
		tap(FIRE);
		await("level 2", 15000, () -> showing("GameCanvas"));
		assertEquals(4, num(screen(), "levelIndex"));
	}
}
