package logic;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * Answers the plug-in's option panes from a background thread, as a user would: each dialog in
 * turn is filled on the event thread, then one of its buttons is pressed.
 */
class DialogAnswerer extends Thread {

	private final List<Consumer<Container>> fills = new ArrayList<>();
	private final List<String> buttons = new ArrayList<>();
	private volatile Throwable failure;

	/** The next dialog is filled, then its button with this text is pressed. */
	DialogAnswerer then(Consumer<Container> fill, String button) {
		fills.add(fill);
		buttons.add(button);
		return this;
	}

	DialogAnswerer then(String button) {
		return then(dialog -> { }, button);
	}

	@Override
	public void run() {
		List<Window> answered = new ArrayList<>();
		try {
			for (int i = 0; i < buttons.size(); i++) {
				JDialog dialog = nextDialog(answered);
				answered.add(dialog);
				int step = i;
				SwingUtilities.invokeAndWait(() -> {
					fills.get(step).accept(dialog.getContentPane());
					find(dialog.getContentPane(), AbstractButton.class, buttons.get(step)).doClick();
				});
			}
		} catch (Throwable t) {
			failure = t;
			SwingUtilities.invokeLater(() -> {
				for (Window window : Window.getWindows()) {
					window.dispose();
				}
			});
		}
	}

	/** Waits for this thread and fails with what went wrong in it. */
	void finish() throws Throwable {
		join(60000);
		if (isAlive() || failure != null) {
			throw failure != null ? failure : new AssertionError("dialogs were not all answered");
		}
	}

	private static JDialog nextDialog(List<Window> answered) throws InterruptedException {
		for (int wait = 0; wait < 600; wait++) {
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing() && !answered.contains(window)) {
					Thread.sleep(200);
					return (JDialog) window;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog appeared");
	}

	/** The first component of the type whose text or name is the given one, or of the type when it is null. */
	static <T extends Component> T find(Container root, Class<T> type, String textOrName) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && (textOrName == null || textOrName.equals(c.getName())
					|| (c instanceof AbstractButton && textOrName.equals(((AbstractButton) c).getText())))) {
				return type.cast(c);
			}
			if (c instanceof Container) {
				T found = find((Container) c, type, textOrName);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
