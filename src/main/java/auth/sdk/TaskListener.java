package auth.sdk;

/**
 * Receives the Task (or JobQueueEntry) that a worker thread runs for it.
 */
public interface TaskListener {

    /**
     * The argument is a Task or a JobQueueEntry; the listener casts it.
     */
    public void taskEvent(Object task);
}
