/*
 * Toggles sound from the menu and checks the music object, the soundEnabled flag and record 1. It
 * then exits and checks that a restart reads sound as off.
 */
package trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static trial.Handset.*;

import org.junit.Test;

public class SoundTest {
	@Test
	public void soundTogglesStopsTheMusicAndIsReadAtTheNextStart() throws Exception {
		startToMenu();
		// Two DOWNs from 0 select item 2, the sound toggle.
		tap(DOWN);
		tap(DOWN);
		assertNotNull(get(gameState(), "music"));
		tap(FIRE);
		assertFalse((Boolean) get(gameState(), "soundEnabled"));
		assertNull(get(gameState(), "music"));
		assertEquals("0", record(1));
		// RIGHT sets sound on and LEFT sets it off, with each change written to record 1 at once.
		tap(RIGHT);
		assertTrue((Boolean) get(gameState(), "soundEnabled"));
		assertEquals("1", record(1));
		tap(LEFT);
		assertEquals("0", record(1));

		// Two more DOWNs reach item 4, Exit.
		tap(DOWN);
		tap(DOWN);
		tap(FIRE);
		await("exit", 10000, () -> !midletRunning());
		restartToMenu();
		assertFalse((Boolean) get(gameState(), "soundEnabled"));
	}
}
