package zenvizo.adt;

/**
 * A job run in its own thread while a progress window is shown: start() runs runJob(), and the
 * ProgressContext calls finalizeJob() on the event thread once the job has ended.
 */
public abstract class ProgressThread extends Thread {

	boolean succeeded = false;

	public abstract boolean runJob();

	public abstract void finalizeJob();

	public void run() {
		succeeded = runJob();
	}

	/**
	 * What runJob returned.
	 */
	public boolean hasSucceeded() {
		return succeeded;
	}
}
