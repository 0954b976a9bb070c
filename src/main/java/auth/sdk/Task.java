package auth.sdk;

/**
 * A piece of work for the worker threads: the listener that does it, its parameter and its
 * priority. Terminal events are high priority, callback connections low.
 */
public class Task {

    public Object param;
    private TaskListener listener;
    /**
     * Queue reads this to choose between high- and low-priority takers.
     */
    boolean highPriority;

    public Task(TaskListener listener, Object param, boolean highPriority) {
	this.listener = listener;
	this.param = param;
	this.highPriority = highPriority;
    }

    /**
     * Hands this task to its listener.
     */
    public void event() {
	// After destroy() the listener is null and event() does nothing.
	if (listener != null)
	    listener.taskEvent(this);
    }

    /**
     * Drops the references of a task that has run; it must not be used again.
     */
    public void destroy() {
	listener = null;
	param = null;
    }

    public String toString() {
	return "Task[" + listener + ", " + param + (highPriority ? ", high]" : ", low]");
    }
}
