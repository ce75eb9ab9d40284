/*
 * Removes one image from a copy of the suite so asset loading fails. The menu then shows state 11
 * with white text, and any key ends the MIDlet.
 */
package trial;

import static trial.Handset.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

public class NotEnoughMemoryTest {
	@Test
	public void whenTheAssetsCannotLoadTheMenuSaysSoAndAnyKeyQuits() throws Exception {
		Path suite = suiteCopy();
		Files.delete(suite.resolve("hands.png"));
		start(suite.toString());
		await("Not Enough mem!", 30000, () -> showing("MainCanvas") && state() == 11 && whiteIn(5, 5, 170, 20));
		tap(LEFT);
		await("the MIDlet to end", 10000, () -> !midletRunning());
	}
}
