package zenvizo.adt;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JProgressBar;
import javax.swing.Timer;

/**
 * Listens to the timer: each tick moves the bar on (back to the start when loop is set and the bar
 * is full). Once the job's thread has ended it stops the timer, hides the frame and finalizes the job.
 */
public class ProgressContext implements ActionListener {

	ProgressThread job;
	ProgressBarFrame frame;
	Timer timer;
	boolean loop;

	public ProgressContext(ProgressThread job, ProgressBarFrame frame, Timer timer, boolean loop) {
		this.job = job;
		this.frame = frame;
		this.timer = timer;
		this.loop = loop;
	}

	public void actionPerformed(ActionEvent e) {
		if( job.isAlive() || job.getState() == Thread.State.NEW ) {
			JProgressBar bar = frame.getProgressBar();
			int value = bar.getValue() + 1;
			if( value > bar.getMaximum() )
				value = loop ? bar.getMinimum() : bar.getMaximum();
			bar.setValue(value);
			return;
		}
		timer.stop();
		frame.setVisible(false);
		frame.dispose();
		job.finalizeJob();
	}
}
