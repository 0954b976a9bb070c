package auth.sdk;

import java.util.Vector;

/**
 * Blocking queue of Tasks, oldest first, shared by the worker threads.
 */
public class Queue {

    private Vector tasks = new Vector();

    public synchronized void put(Task t) {
	tasks.addElement(t);
	// notifyAll, since waiters wait for different kinds of task and a single notify could wake one
	// that cannot take the new task.
	notifyAll();
    }

    /**
     * Waits for a task and returns the oldest, of any priority.
     */
    public synchronized Task get() {
	// The loop also covers a wakeup after another thread took the task.
	while (tasks.isEmpty())
	    waitForPut();
	return take(0);
    }

    /**
     * Waits for a task and returns the oldest high-priority one, else the oldest of any priority.
     */
    public synchronized Task getHighPriorityJobs() {
	while (tasks.isEmpty())
	    waitForPut();
	int i = find(true);
	// With no high-priority task the oldest of any priority is taken.
	return take(i < 0 ? 0 : i);
    }

    /**
     * Waits until a low-priority task is queued and returns the oldest one. High-priority tasks
     * stay queued meanwhile.
     */
    public synchronized Task getLowPriorityJobs() {
	int i;
	// Keeps waiting even while high-priority tasks are queued.
	while ((i = find(false)) < 0)
	    waitForPut();
	return take(i);
    }

    private int find(boolean highPriority) {
	for (int i = 0; i < tasks.size(); i++) {
	    if (((Task) tasks.elementAt(i)).highPriority == highPriority)
		return i;
	}
	return -1;
    }

    private Task take(int i) {
	Task t = (Task) tasks.elementAt(i);
	tasks.removeElementAt(i);
	return t;
    }

    private void waitForPut() {
	try {
	    wait();
	} catch (InterruptedException e) {
	    Log.unexpectedError("Queue: " + e);
	}
    }
}
