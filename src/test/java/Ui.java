/*
 * Test helper: answers the terminal's dialogs from the test thread, the way a user would, and
 * waits for the Gui's output.
 */
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import static org.junit.Assert.fail;

public class Ui {

	/**
	 * Fills the text fields of the dialog titled title in order, then presses its OK.
	 */
	public static void answer(String title, String... texts) throws Exception {
		JOptionPane pane = (JOptionPane)showing(title, JOptionPane.class);
		SwingUtilities.invokeAndWait(() -> {
			List fields = find(pane, JTextField.class, new ArrayList());
			for(int i = 0; i < texts.length; ++i) ((JTextField)fields.get(i)).setText(texts[i]);
			pane.setValue(JOptionPane.OK_OPTION);
		});
	}

	/**
	 * Picks file in the showing file chooser, or cancels it when file is null.
	 */
	public static void choose(File file) throws Exception {
		JFileChooser chooser = (JFileChooser)showing(null, JFileChooser.class);
		SwingUtilities.invokeAndWait(() -> {
			if(file == null) chooser.cancelSelection();
			else {
				chooser.setSelectedFile(file);
				chooser.approveSelection();
			}
		});
	}

	public static void type(Gui gui, String line) {
		// Not waited for, as the line may open a modal dialog.
		SwingUtilities.invokeLater(() -> {
			gui.mInput.setText(line);
			gui.mInput.postActionEvent();
		});
	}

	public static void waitFor(Gui gui, String text) throws Exception {
		for(int i = 0; i < 200; ++i) {
			if(gui.mOutput.getText().contains(text)) return;
			Thread.sleep(50);
		}
		fail("No \"" + text + "\" in output:\n" + gui.mOutput.getText());
	}

	public static void closeWindows() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for(Window window : Window.getWindows()) window.dispose();
		});
	}

	/**
	 * Waits for a showing window, a dialog titled title unless it is null, that holds a component
	 * of the given type, and returns that component.
	 */
	public static Component showing(String title, Class type) throws Exception {
		for(int i = 0; i < 200; ++i) {
			for(Window window : Window.getWindows()) {
				List found = find(window, type, new ArrayList());
				if(window.isShowing() && !found.isEmpty()
				   && (title == null || window instanceof JDialog && title.equals(((JDialog)window).getTitle())))
					return (Component)found.get(0);
			}
			Thread.sleep(50);
		}
		fail("No window " + title + " with " + type.getName());
		return null;
	}

	private static List find(Container container, Class type, List found) {
		for(Component child : container.getComponents()) {
			if(type.isInstance(child)) found.add(child);
			if(child instanceof Container) find((Container)child, type, found);
		}
		return found;
	}
}
