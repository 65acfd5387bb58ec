package zenvizo.ui.util;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Dialog helpers.
 */
public class UIFactory {

	/**
	 * A modal message box, one line a text; type 1 is information, 0 an error (JOptionPane's types).
	 */
	public static void MessageBox(Component parent, String title, String[] lines, int type) {
		JOptionPane.showMessageDialog(parent, lines, title, type);
	}
}
