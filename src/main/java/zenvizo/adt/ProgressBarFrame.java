/*
 * Builds a dialog owned by a parent frame that shows a label above a progress bar, taking its
 * title, label text and bar maximum from the subclass; initialize must run before getProgressBar,
 * which returns null until then.
 */
package zenvizo.adt;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * A small window with a label and a progress bar; subclasses give its texts and the bar's length.
 */
public abstract class ProgressBarFrame extends JDialog {

	JProgressBar progressBar;

	public ProgressBarFrame(JFrame parent) {
		super(parent);
	}

	public abstract String getLabelString();

	public abstract String getDialogTitle();

	public abstract int getInitialMax();

	/**
	 * Kept out of the constructor so the subclass's methods run only after the subclass is fully
	 * built.
	 */
	public void initialize() {
		setTitle(getDialogTitle());
		progressBar = new JProgressBar(0, getInitialMax());
		JPanel panel = new JPanel(new BorderLayout(10, 10));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		panel.add(new JLabel(getLabelString()), BorderLayout.NORTH);
		panel.add(progressBar, BorderLayout.CENTER);
		getContentPane().add(panel);
		// pack sizes the dialog to fit the label and bar before it is centred on the parent.
		pack();
		setLocationRelativeTo(getParent());
	}

	public JProgressBar getProgressBar() {
		return progressBar;
	}
}
