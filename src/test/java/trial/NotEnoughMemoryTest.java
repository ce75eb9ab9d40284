package trial;

import static trial.Handset.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.Test;

public class NotEnoughMemoryTest {
	@Test
	public void whenTheAssetsCannotLoadTheMenuSaysSoAndAnyKeyQuits() throws Exception {
		Path classes = Paths.get("target/classes"), suite = Files.createTempDirectory("suite");
		try (Stream<Path> files = Files.walk(classes)) {
			for (Path f : (Iterable<Path>) files::iterator) {
				if (!f.equals(classes) && !f.endsWith("hands.png")) Files.copy(f, suite.resolve(classes.relativize(f).toString()));
			}
		}
		start(suite.toString());
		await("Not Enough mem!", 30000, () -> showing("MainCanvas") && state() == 11 && whiteIn(5, 5, 170, 20));
		tap(LEFT);
		await("the MIDlet to end", 10000, () -> !midletRunning());
	}
}
