/*
 * Checks the tutorial's help pages and the move to the next map. It also checks that a map0.dat
 * cut short ends the level load instead of leaving a thread inside loadLevel.
 */
package trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static trial.Handset.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Test;

public class TutorialTest {
	@Test
	public void helpPagesAdvanceWithTheRightSoftKeyAndAFinishedMapLeadsToTheNext() throws Exception {
		startToMenu();
		// DOWN from 0 selects item 1, the tutorial.
		tap(DOWN);
		tap(FIRE);
		await("the tutorial", 15000, () -> showing("GameCanvas") && state() == 8);
		Object game = screen();
		assertEquals(0, num(game, "levelIndex"));
		// Each right soft key tap advances helpStep by one; the third leaves help and starts
		// driving.
		tap(SOFT_RIGHT);
		assertEquals(1, num(game, "helpStep"));
		tap(SOFT_RIGHT);
		tap(SOFT_RIGHT);
		assertEquals(1, state());

		driveToTheEnd();
		tap(SOFT_RIGHT);
		// The next tutorial map is levelIndex 1, and its help starts again at page 0.
		await("the second map's help", 10000, () -> num(game, "levelIndex") == 1 && state() == 8);
		assertEquals(0, num(game, "helpStep"));
	}

	/** A map file that ends in the skip to its data, in its header or in its tiles ends the load and does not hang it. */
	@Test
	public void aMapFileThatEndsEarlyEndsTheLoad() throws Exception {
		// Each length is tried in a new emulator from a fresh suite copy: 8 and 11 bytes cut
		// inside the skip and the header, and 100 cut inside the tiles.
		for (int length : new int[] { 8, 11, 100 }) {
			Path suite = suiteCopy(), map = suite.resolve("map0.dat");
			Files.write(map, Arrays.copyOf(Files.readAllBytes(map), length));
			start(suite.toString());
			awaitMenu();
			Object menu = screen();
			tap(DOWN);
			tap(FIRE);
			// The menu clears loopThread once it has handed over to the game.
			await("the menu to hand on the tutorial", 10000, () -> get(menu, "loopThread") == null);
			// The two-second wait gives a stuck load time to show up; no thread may still be in
			// loadLevel afterwards.
			Thread.sleep(2000);
			assertFalse("map0.dat cut to " + length + " bytes", Thread.getAllStackTraces().values().stream()
					.anyMatch(stack -> Arrays.stream(stack).anyMatch(e -> e.getMethodName().equals("loadLevel"))));
		}
	}
}
