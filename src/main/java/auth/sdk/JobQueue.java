package auth.sdk;

import java.lang.reflect.Method;
import java.util.Vector;

/**
 * A queue with a thread of its own that hands each entry, in order, to its listener.
 */
public class JobQueue implements Runnable {

    private Vector entries = new Vector();

    public JobQueue(String name) {
	// As a daemon thread it does not keep the JVM from exiting.
	Thread t = new Thread(this, name);
	t.setDaemon(true);
	t.start();
    }

    /**
     * Queues a call of method on param. With sync the caller waits until the listener is done and
     * gets the entry's exception thrown.
     */
    public JobQueueEntry submit(TaskListener listener, Object param, Method method,
				Object[] args, boolean sync) throws Exception {
	JobQueueEntry entry = new JobQueueEntry(listener, param, method, args, sync);
	synchronized (this) {
	    entries.addElement(entry);
	    notifyAll();
	}
	if (sync) {
	    synchronized (entry) {
		// The loop rechecks done after each wakeup; done is set under this same lock.
		while (!entry.done)
		    entry.wait();
	    }
	    if (entry.exception != null)
		throw entry.exception;
	}
	return entry;
    }

    public void run() {
	while (true) {
	    JobQueueEntry entry;
	    synchronized (this) {
		// Rechecking after each wakeup covers spurious wakeups; an interrupt is logged and waiting
		// goes on.
		while (entries.isEmpty()) {
		    try {
			wait();
		    } catch (InterruptedException e) {
			Log.unexpectedError("JobQueue: " + e);
		    }
		}
		// Entries run oldest first, one at a time, on this thread.
		entry = (JobQueueEntry) entries.elementAt(0);
		entries.removeElementAt(0);
	    }
	    try {
		entry.listener.taskEvent(entry);
	    } catch (Exception e) {
		// A sync caller gets this exception rethrown from submit.
		entry.exception = e;
		Log.unexpectedError("JobQueue: " + e);
	    }
	    // The listener may return without marking the entry, so a waiting caller is
	    // released here in every case.
	    synchronized (entry) {
		entry.done = true;
		entry.notifyAll();
	    }
	}
    }
}
