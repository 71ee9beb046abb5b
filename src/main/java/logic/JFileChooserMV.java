package logic;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.plaf.basic.BasicFileChooserUI;

/**
 * Directory chooser shown inside the "Select Directory" option pane, which supplies the OK and
 * Cancel buttons.
 */
public class JFileChooserMV extends JFileChooser {

	public JFileChooserMV() {
		setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		setControlButtonsAreShown(false);
	}

	/**
	 * @return the directory named in the name field (relative to the one shown), else the selected
	 *         directory, else the one shown
	 */
	public File getSelection() {
		String typed = getUI() instanceof BasicFileChooserUI ? ((BasicFileChooserUI) getUI()).getFileName() : null;
		if (typed != null && !typed.isEmpty()) {
			File named = new File(typed);
			return named.isAbsolute() ? named : new File(getCurrentDirectory(), typed);
		}
		File selected = getSelectedFile();
		return selected != null ? selected : getCurrentDirectory();
	}
}
