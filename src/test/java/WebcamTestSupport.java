import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.BeforeClass;

import standin.StandInRegistry;

/**
 * Helpers of the tests: the stand-in camera registered as the build registers it,
 * the windows the plugin opens and their parts, and what the plugin printed
 * (ImageJ prints its error messages when no ImageJ window is open).
 */
public abstract class WebcamTestSupport {

	/**
	 * StringBuffer, as output can come from the event thread, the camera thread and the test
	 * thread at once.
	 */
	private static final StringBuffer printed = new StringBuffer();

	@BeforeClass
	public static void registerCameraAndCatchOutput() {
		StandInRegistry.register();
		final PrintStream out = System.out;
		// Tee: every byte still reaches the real System.out. Each byte becomes one char, so only
		// ASCII output reads back intact.
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				out.write(b);
				printed.append((char) b);
			}
		}, true));
	}

	@Before
	public void forgetPrinted() {
		// Cleared before every test, so printed() holds only the current test's output.
		printed.setLength(0);
	}

	static String printed() {
		return printed.toString();
	}

	static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/** Clicks the button as a user does, waiting until the click is handled. */
	static void click(AbstractButton b) throws Exception {
		onEdt(b::doClick);
	}

	/** Clicks the button without waiting, for buttons that open modal dialogs. */
	static void clickLater(AbstractButton b) {
		// invokeAndWait would block here until the modal dialog closed.
		SwingUtilities.invokeLater(b::doClick);
	}

	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// Polls every 50 ms and fails the test after 15 seconds.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("waited in vain for " + what, System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/** The showing frame or dialog of that title, or null. */
	static Window showing(String title) {
		for (Window w : Window.getWindows())
			if (w.isShowing() && (w instanceof Frame && title.equals(((Frame) w).getTitle())
					|| w instanceof Dialog && title.equals(((Dialog) w).getTitle())))
				return w;
		return null;
	}

	static Window window(String title) throws InterruptedException {
		waitFor("window " + title, () -> showing(title) != null);
		return showing(title);
	}

	static <T extends Component> List<T> components(Container c, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				found.addAll(components((Container) child, type));
		}
		return found;
	}

	static JButton button(Container c, String text) {
		for (JButton b : components(c, JButton.class))
			if (b.getText().equals(text))
				return b;
		throw new AssertionError("no button " + text);
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) throws ReflectiveOperationException {
		// A Class as owner reads a static field of that class.
		Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
		// The nearest class declaring the name wins. If none does, getDeclaredField on Object
		// throws NoSuchFieldException.
		while (c.getSuperclass() != null && !hasField(c, name))
			c = c.getSuperclass();
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(owner instanceof Class ? null : owner);
	}

	private static boolean hasField(Class<?> c, String name) {
		for (Field f : c.getDeclaredFields())
			if (f.getName().equals(name))
				return true;
		return false;
	}
}
