package trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static trial.Handset.*;

import org.junit.Test;

public class LevelCompleteTest {
	@Test
	public void levelOneDrivenToItsEndThenNextLoadsLevelTwo() throws Exception {
		startToMenu();
		tap(FIRE);
		await("level 1", 15000, () -> showing("GameCanvas") && state() == 1);
		Object game = screen();
		assertEquals(3, num(game, "levelIndex"));
		press(UP);
		await("LEVEL COMPLETE", 30000, () -> state() == 4);
		release(UP);
		assertEquals(2, num(gameState(), "currentSong"));
		assertTrue(((Long) get(game, "distance")) >> 16 > num(game, "mapPixelWidth"));
		tap(SOFT_RIGHT);
		await("level 2", 10000, () -> num(game, "levelIndex") == 4 && state() == 1);
		assertEquals(10, ((Long) get(game, "distance")) >> 16);
	}
}
