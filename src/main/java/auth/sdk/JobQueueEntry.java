package auth.sdk;

import java.lang.reflect.Method;

/**
 * A method call queued on a JobQueue: the listener invokes method on param with args and fills
 * in result or exception.
 */
public class JobQueueEntry {

    public Object param;
    public Method method;
    public Object[] args;
    public Object result = null;
    public Exception exception = null;
    public boolean sync;
    /**
     * Set with notifyAll under the entry's own lock once the listener returns; sync submitters
     * wait on it.
     */
    public boolean done = false;
    /**
     * Set only by the constructor.
     */
    TaskListener listener;

    JobQueueEntry(TaskListener listener, Object param, Method method, Object[] args,
		  boolean sync) {
	this.listener = listener;
	this.param = param;
	this.method = method;
	this.args = args;
	this.sync = sync;
    }
}
