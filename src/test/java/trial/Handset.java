package trial;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/** Runs the MIDlet in MicroEmulator's headless host with the handset profile, and presses the handset's buttons. */
public class Handset {
	public static final String UP = "UP", DOWN = "DOWN", LEFT = "LEFT", RIGHT = "RIGHT", FIRE = "SELECT",
			SOFT_LEFT = "SOFT1", SOFT_RIGHT = "SOFT2";

	public static void start(String appClassPath) {
		// The emulator runs trial.Trial under the device profile.
		Headless.main(new String[] { "--device", "motorola/device.xml", "--appclasspath", appClassPath, "trial.Trial" });
	}

	/** A copy of the built suite in a new folder, to start with a file changed or taken out. */
	public static Path suiteCopy() throws Exception {
		// The root is skipped because the temp folder already stands for it.
		Path classes = Paths.get("target/classes"), suite = Files.createTempDirectory("suite");
		try (Stream<Path> files = Files.walk(classes)) {
			// Files.walk gives each folder before its contents, so a folder is always created
			// before the files copied into it.
			for (Path f : (Iterable<Path>) files::iterator) {
				if (!f.equals(classes)) Files.copy(f, suite.resolve(classes.relativize(f).toString()));
			}
		}
		return suite;
	}

	/** Starts the MIDlet and waits for the main menu. */
	public static void startToMenu() throws InterruptedException {
		start("target/classes");
		awaitMenu();
	}

	/** Starts the MIDlet again in the same emulator, whose record stores stay, and waits for the menu. */
	public static void restartToMenu() throws Exception {
		// Common keeps its instance in a private field, so it is reached by reflection.
		Field instance = Common.class.getDeclaredField("instance");
		instance.setAccessible(true);
		Method init = Common.class.getMethod("initMIDlet", boolean.class);
		init.invoke(instance.get(null), true);
		awaitMenu();
	}

	public static void awaitMenu() throws InterruptedException {
		// State 5 on MainCanvas is the menu.
		await("the menu", 30000, () -> showing("MainCanvas") && state() == 5);
	}

	/** Exits from the menu, stores a peak and current level as the game writes them, and starts again. */
	public static void startWithLevel(int level) throws Exception {
		startToMenu();
		// setRecord only replaces records that exist, so the MIDlet must run once first. Writing
		// after the exit leaves no running MIDlet to write over the values.
		exitFromMenu();
		writeRecord(2, String.valueOf(level));
		writeRecord(3, String.valueOf(level));
		restartToMenu();
	}

	/** Selects the menu's Play Level and waits for the truck to be driven; returns the game screen. */
	public static Object playFromMenu() throws InterruptedException {
		tap(FIRE);
		await("the level", 15000, () -> showing("GameCanvas") && state() == 1);
		return screen();
	}

	/** Holds accelerate until LEVEL COMPLETE. */
	public static void driveToTheEnd() throws InterruptedException {
		press(UP);
		await("LEVEL COMPLETE", 30000, () -> state() == 4);
		release(UP);
	}

	/** Selects Exit from the top of the menu and waits for the MIDlet to end. */
	public static void exitFromMenu() throws InterruptedException {
		tap(UP);
		tap(FIRE);
		await("the MIDlet to end", 10000, () -> !midletRunning());
	}

	public static boolean midletRunning() {
		// After an exit the current MIDlet is no longer a trial.Trial.
		return MIDletBridge.getCurrentMIDlet().getClass().getName().equals("trial.Trial");
	}

	public static Object screen() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
	}

	public static boolean showing(String simpleName) {
		Object s = screen();
		return s != null && s.getClass().getName().equals("trial.screens." + simpleName);
	}

	/** The state field of the game's screen shown, or -99 while none is. */
	public static int state() {
		Object s = screen();
		// Any non-game screen, such as a Form, also gives -99.
		return s == null || !s.getClass().getName().startsWith("trial") ? -99 : num(s, "state");
	}

	public static Object get(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static int num(Object o, String name) {
		return ((Number) get(o, name)).intValue();
	}

	/** The MIDlet's shared GameState, as its own class loader holds it. */
	public static Object gameState() throws Exception {
		// The MIDlet's classes come from its own loader. Loading GameState there reaches the live
		// singleton rather than a second copy.
		ClassLoader midletLoader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		return midletLoader.loadClass("trial.screens.GameState").getMethod("getInstance").invoke(null);
	}

	private static J2SEButton button(String name) {
		for (Object b : DeviceFactory.getDevice().getButtons()) {
			if (((J2SEButton) b).getName().equals(name)) return (J2SEButton) b;
		}
		throw new IllegalArgumentException(name);
	}

	public static void press(String name) {
		((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).buttonPressed(button(name), '\0');
	}

	/** Releases the button; the handset hands the release on 50 ms later. */
	public static void release(String name) throws InterruptedException {
		((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).buttonReleased(button(name), '\0');
		// The 300 ms wait outlasts the 50 ms delay, so the release has reached the MIDlet on
		// return.
		Thread.sleep(300);
	}

	public static void tap(String name) throws InterruptedException {
		press(name);
		Thread.sleep(150);
		release(name);
	}

	public static void await(String what, long millis, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!done.getAsBoolean()) {
			// The condition is tested before the deadline, so one already true passes even with
			// millis 0.
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(30);
		}
	}

	public static String record(int id) throws Exception {
		RecordStore store = RecordStore.openRecordStore("Trial", true);
		try {
			return new String(store.getRecord(id));
		} finally {
			store.closeRecordStore();
		}
	}

	public static void writeRecord(int id, String value) throws Exception {
		RecordStore store = RecordStore.openRecordStore("Trial", true);
		// The length in chars is the byte count only for single-byte text, such as the digits
		// stored here.
		store.setRecord(id, value.getBytes(), 0, value.length());
		store.closeRecordStore();
	}

	/** The pixel at x, y of what the headless display shows, as 0xRRGGBB. */
	public static int pixel(int x, int y) {
		J2SEDeviceDisplay d = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
		// The mask drops the alpha byte.
		return ((BufferedImage) ((J2SEMutableImage) d.getDisplayImage()).getImage()).getRGB(x, y) & 0xffffff;
	}

	/** Whether the colour 0xRRGGBB is about r, g, b (the backgrounds are JPEG). */
	public static boolean near(int rgb, int r, int g, int b) {
		// Each channel must be within 11. For example, 0x283c6e (red 40) is near 30, 60, 110.
		return Math.abs((rgb >> 16) - r) < 12 && Math.abs((rgb >> 8 & 0xff) - g) < 12 && Math.abs((rgb & 0xff) - b) < 12;
	}

	/** Whether white text is drawn somewhere in the rectangle from x0, y0 to x1, y1. */
	public static boolean whiteIn(int x0, int y0, int x1, int y1) {
		for (int y = y0; y < y1; y++) {
			// Only pure 0xffffff counts. Both ends of the rectangle are exclusive.
			for (int x = x0; x < x1; x++) if (pixel(x, y) == 0xffffff) return true;
		}
		return false;
	}
}
