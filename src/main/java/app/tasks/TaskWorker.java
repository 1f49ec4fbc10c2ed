/*
 * Runs queued task ids one at a time on a background thread, passing each to Host.processTask and
 * retrying it until that returns true. launch starts the loop on a low-priority thread, run polls
 * the queue, and shutdown clears the running flag so the loop ends.
 */
package app.tasks;

import java.util.Vector;

public final class TaskWorker extends Thread {
	private Host host;
	private boolean running = false;
	private Vector queue = new Vector(5);

	public TaskWorker(final Host host) {
		this.host = host;
	}
	
	// Only one pending task is held at a time.
	public final void enqueue(final int taskId) {
		synchronized (queue) {
			if (queue.size() == 0) {
				queue.addElement(new Integer(taskId));
			}
		}
	}
	
	public final void launch() {
		if (! this.running) {
			this.running = true;
			// TaskWorker acts only as the Runnable here; a separate thread executes run.
			Thread thread = new Thread(this);
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();
			System.out.println("Server start");
		}
	}
	
	public final void shutdown() {
		Host.post(Host.shutdownMessage);
		this.running = false;
		this.queue = null;
	}
	
	public final void run() {
		for (;;) {
			if (!this.running) break;

			if (Host.paused) {
				try { Thread.sleep(50L); } catch (Exception e) { }
				continue;
			}

			synchronized (this.queue) {
				if (this.queue.size() == 0) {
					try { Thread.sleep(50L); } catch (Exception e) { }
				} else {
					try {
					final int taskId = ((Integer)this.queue.firstElement()).intValue();
					// An id of 14 or above is neither processed nor removed, so it stays at the
					// head.
					if (taskId < 14) {
						// Starts true so an IllegalStateException from processTask counts as
						// success and drops the task.
						boolean success = true;
						try {
							success = Host.processTask(taskId);
						} catch (IllegalStateException ise) { }
						if (success) {
							this.queue.removeElementAt(0);
						} else {
							// Retry the same task after a short pause.
							try { Thread.sleep(250L); } catch (Exception e) { }
						}
					}
					} catch (Exception e) { }
				}
			}
			// A short pause on each pass, even after a task has been processed.
			try { Thread.sleep(1L); } catch (Exception e) { }
		}

		try { this.queue.removeAllElements(); } catch (Exception e) { } this.queue = null;

		this.host = null;
	}
}
