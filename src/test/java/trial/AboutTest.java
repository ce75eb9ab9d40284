/*
 * Opens the credits screen from the menu, checks that white text is drawn, then returns to the
 * menu.
 */
package trial;

import static trial.Handset.*;

import org.junit.Test;

public class AboutTest {
	@Test
	public void aboutShowsTheCreditsAndTheRightSoftKeyGoesBack() throws Exception {
		startToMenu();
		// From selection 0 the first UP wraps to 4 (see MenuTest), so two taps reach 3.
		tap(UP);
		tap(UP);
		tap(FIRE);
		await("about", 5000, () -> state() == 6);
		await("the credits", 5000, () -> whiteIn(5, 70, 170, 150));
		tap(SOFT_RIGHT);
		awaitMenu();
	}
}
