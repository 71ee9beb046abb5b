package logic;

import java.io.File;

import javax.swing.JFileChooser;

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
	 * @return the selected directory, or the one shown when none is selected
	 */
	public File getSelection() {
		File selected = getSelectedFile();
		return selected != null ? selected : getCurrentDirectory();
	}
}
