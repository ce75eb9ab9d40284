/*
 * Calls the MIDlet's own GameState and TrialStore through reflection to check the level-to-map
 * mapping and the progress records. Both tests share one emulator, started once for the class, so
 * they see the same record store.
 */
package trial;

import static org.junit.Assert.assertEquals;
import static trial.Handset.*;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest {
	@BeforeClass
	public static void startTheEmulator() throws Exception {
		startToMenu();
	}

	@Test
	public void mapFileAndLocalIndexAtEachBoundaryOfTheMapSizes() throws Exception {
		Object state = gameState();
		Method file = state.getClass().getMethod("getMapFileName", byte.class);
		Method index = state.getClass().getMethod("getMapLocalIndex", byte.class);
		// Each row is a levelIndex, its map file number and its index within that file. Map 0
		// holds indices 0 to 2, and each later file holds four, so 7 is map 2 index 0 and 15 is
		// map 4 index 0.
		int[][] levelMapIndex = { { 0, 0, 0 }, { 2, 0, 2 }, { 3, 1, 0 }, { 6, 1, 3 }, { 7, 2, 0 }, { 14, 3, 3 },
				{ 15, 4, 0 }, { 18, 4, 3 }, { 19, 5, 0 } };
		for (int[] c : levelMapIndex) {
			assertEquals("/map" + c[1] + ".dat", file.invoke(state, (byte) c[0]));
			assertEquals((byte) c[2], index.invoke(state, (byte) c[0]));
		}
	}

	static void recordProgress(int levelIndex) throws Exception {
		// The class must come from the MIDlet's loader; a copy loaded by the test's loader would
		// have its own statics.
		Class<?> store = gameState().getClass().getClassLoader().loadClass("trial.utils.TrialStore");
		store.getMethod("recordProgress", byte.class).invoke(store.newInstance(), (byte) levelIndex);
	}

	@Test
	public void progressIgnoresTutorialLevelsAndThePeakOnlyRises() throws Exception {
		// levelIndex 2 is a tutorial map, since level is levelIndex minus 2, so the current level
		// stays "1".
		recordProgress(2);
		assertEquals("1", record(3));
		recordProgress(5);
		// Index 5 (level 3) raises the peak to 3; index 3 (level 1) then leaves the peak at 3 and
		// the current record at "1".
		recordProgress(3);
		assertEquals("1", record(3));
		assertEquals("3", record(2));
	}
}
