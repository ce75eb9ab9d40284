/*
 * Checks crashes while holding accelerate from level 2. Each crash plays song 3 and restarts at
 * the first checkpoint, until the loss screen appears after four retries.
 */
package trial;

import static org.junit.Assert.assertEquals;
import static trial.Handset.*;

import org.junit.Test;

public class CrashTest {
	@Test
	public void eachCrashIsADamagePointAndARestartAtTheCheckpointUntilTheFifthLosesTheGame() throws Exception {
		startWithLevel(2);
		Object game = playFromMenu();
		Object truck = get(game, "truck");
		// Checkpoints are in 16-pixel tiles, and distance is 16.16 fixed point, so a checkpoint at
		// tile 5 gives 5 * 16 + 10 = 90 and is compared with distance >> 16.
		int checkpointX = ((int[]) get(game, "checkpoints"))[0] * 16 + 10;
		// UP stays held through every restart, so the truck keeps crashing until the game is lost.
		press(UP);
		await("a crash", 30000, () -> num(truck, "crashTime") != 0);
		assertEquals(3, num(gameState(), "currentSong"));
		await("the restart at the checkpoint", 5000,
				() -> num(game, "retryCount") == 1 && ((Long) get(game, "distance")) >> 16 == checkpointX);
		await("driving again", 5000, () -> state() == 1);
		await("the damage icon's frame 1, red at its left", 5000, () -> pixel(7, 8) == 0xdc0000);
		await("the loss screen", 60000, () -> showing("MainCanvas"));
		release(UP);
		// Four retries follow the first four crashes; the fifth crash goes straight to state 10.
		assertEquals(4, num(game, "retryCount"));
		assertEquals(10, state());
	}
}
