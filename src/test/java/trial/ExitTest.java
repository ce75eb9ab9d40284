/*
 * Checks that the menu's Exit item ends the MIDlet.
 */
package trial;

import static trial.Handset.*;

import org.junit.Test;

public class ExitTest {
	@Test
	public void exitEndsTheMidlet() throws Exception {
		startToMenu();
		exitFromMenu();
	}
}
