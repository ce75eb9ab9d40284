/*
 * Checks that the menu selection wraps and that the level choice stays between 1 and the stored
 * peak.
 */
package trial;

import static org.junit.Assert.assertEquals;
import static trial.Handset.*;

import org.junit.Test;

public class MenuTest {
	@Test
	public void selectionWrapsAndLevelStaysWithinOneAndThePeak() throws Exception {
		startToMenu();
		Object menu = screen();
		tap(UP);
		// UP from the top item, 0, wraps to the last, 4.
		assertEquals(4, num(menu, "selected"));
		tap(DOWN);
		assertEquals(0, num(menu, "selected"));
		tap(LEFT);
		// With no stored progress the peak is 1, so both LEFT and RIGHT leave level 1.
		assertEquals(1, num(menu, "level"));
		tap(RIGHT);
		assertEquals(1, num(menu, "level"));

		exitFromMenu();
		// Record 2 holds the peak and record 3 the current level.
		writeRecord(2, "3");
		writeRecord(3, "2");
		restartToMenu();
		menu = screen();
		assertEquals(2, num(menu, "level"));
		tap(RIGHT);
		tap(RIGHT);
		// Two RIGHTs from 2 stop at the peak of 3.
		assertEquals(3, num(menu, "level"));
		tap(LEFT);
		tap(LEFT);
		tap(LEFT);
		assertEquals(1, num(menu, "level"));
	}
}
