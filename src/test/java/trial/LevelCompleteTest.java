/*
 * Drives level 1 (levelIndex 3) to its end, checks song 2 and the position past the map's width,
 * then loads level 2 with the right soft key.
 */
package trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static trial.Handset.*;

import org.junit.Test;

public class LevelCompleteTest {
	@Test
	public void levelOneDrivenToItsEndThenNextLoadsLevelTwo() throws Exception {
		startToMenu();
		Object game = playFromMenu();
		assertEquals(3, num(game, "levelIndex"));
		driveToTheEnd();
		assertEquals(2, num(gameState(), "currentSong"));
		// The top 16 bits of distance are whole pixels.
		assertTrue(((Long) get(game, "distance")) >> 16 > num(game, "mapPixelWidth"));
		tap(SOFT_RIGHT);
		await("level 2", 10000, () -> num(game, "levelIndex") == 4 && state() == 1);
		// A new level starts at x 10.
		assertEquals(10, ((Long) get(game, "distance")) >> 16);
	}
}
