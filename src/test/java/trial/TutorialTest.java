package trial;

import static org.junit.Assert.assertEquals;
import static trial.Handset.*;

import org.junit.Test;

public class TutorialTest {
	@Test
	public void helpPagesAdvanceWithTheRightSoftKeyAndAFinishedMapLeadsToTheNext() throws Exception {
		startToMenu();
		tap(DOWN);
		tap(FIRE);
		await("the tutorial", 15000, () -> showing("GameCanvas") && state() == 8);
		Object game = screen();
		assertEquals(0, num(game, "levelIndex"));
		tap(SOFT_RIGHT);
		assertEquals(1, num(game, "helpStep"));
		tap(SOFT_RIGHT);
		tap(SOFT_RIGHT);
		assertEquals(1, state());

		driveToTheEnd();
		tap(SOFT_RIGHT);
		await("the second map's help", 10000, () -> num(game, "levelIndex") == 1 && state() == 8);
		assertEquals(0, num(game, "helpStep"));
	}
}
