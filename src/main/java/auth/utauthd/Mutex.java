package auth.utauthd;

import auth.sdk.Log;

import java.util.Hashtable;

/**
 * Reentrant lock with deadlock detection. The owning thread may lock repeatedly and must unlock
 * the same number of times. waitingForLock is shared by all Mutex instances.
 */
public class Mutex {
	
	private Thread locker = null;
	private int busycount;
	// maps a waiting thread to the Mutex it is waiting for
	private static Hashtable waitingForLock = new Hashtable(10);
	
	/*
	 * Locks this Mutex, waiting while another thread holds it.
	 */
	public void lock() throws DeadlockException{
		Log.debug("Mutex :: Trying to lock by : " + Thread.currentThread() + " on: " + this);
		// Registered before the check so that other threads' deadlock detection can see this
		// thread's pending wait.
		waitingForLock.put(Thread.currentThread(),this);
		synchronized (this) {
			try {
				detectDeadlock();
			} catch (DeadlockException e) {
				// this thread does not wait after all
				waitingForLock.remove(Thread.currentThread());
				throw e;
			}
			// Loops because notifyAll() wakes every waiter and only one can take the lock.
			while (!trytolock()) {	
				try {
					Log.debug("Mutex :: Waiting for lock : " + Thread.currentThread() + " on: " + this);
					wait();
				} catch (Exception e) {
					e.printStackTrace();
				}			
			}			
			waitingForLock.remove(Thread.currentThread());
		}
		Log.debug("Mutex :: Got lock by : " + Thread.currentThread() + " on: " + this);
	}

	/**
	 * Checks for deadlock.
	 * 	- Starts with 'locker', the current holder of this Mutex.
	 *	- Looks up in 'waitingForLock' the Mutex that this holder is waiting for.
	 * 	- If that Mutex is this object, a potential deadlock 
	 *    is spotted and an exception is thrown.
	 * 	- Otherwise continues with the holder of that Mutex until a
	 * 	  free Mutex or a thread that is not waiting is found.
	 * @throws DeadlockException
	 */

	private void detectDeadlock() throws DeadlockException {
		
		Thread curOwner;
		Mutex curMutex = this;
		Mutex startMutex = this;
		
		// Quick check to see if this lock is free
		if (locker == null || locker == Thread.currentThread())
			return;
		
		Log.debug("Mutex :: startMutex = " + startMutex);
		// Example: thread A holds M1 and waits for M2, and thread B holds M2 and calls M1.lock().
		// The walk goes from M1 to owner A, to M2, to owner B, to B's entry M1, which is the
		// start, so it throws.
		do {
			// Determine who is the owner of current mutex.
			// In the beginning curMutex = startMutex = this
			curOwner = curMutex.locker;
			if (curOwner == null) { // Lock is free
				return;
			}
			
			// Try to find the Mutex curOwner is waiting for
			curMutex = (Mutex) waitingForLock.get(curOwner);
			Log.debug("Mutex :: checking for potential deadlock..");
			Log.debug("Mutex :: curMutex = " + curMutex);
			Log.debug("Mutex :: curOwner = " + curOwner);
			
			// If we find one and its this then we have a chain leading back to us
			if (curMutex != null && curMutex == startMutex) {
				throw new DeadlockException("Deadlock alert !! " + curMutex +" : already in queue with : " + curOwner);
			}
		} while (curMutex != null);
		Log.debug("Mutex :: no deadlocks anticipated");
		
	}

	/*
	 * we can lock again from the same Thread. But must unlock the same number of times
	 */
	private boolean trytolock() {
		if (locker == null) {
			locker = Thread.currentThread();
			busycount = 1;
			Log.debug("Mutex :: Inc: Busy count for : " + this + " is now : " + busycount);
			return true;
		} else if (locker == Thread.currentThread()) {
			busycount++;
			Log.debug("Mutex :: Inc: Busy count for : " + this + " is now : " + busycount);
			return true;

		} else
			return false;
	}

	/**
	 * Unlocks the Mutex. (i.e) lock will be released.
	 * - Only the thread which owns the Mutex can release the Mutex
	 */
	
	public void unlock() {
		synchronized (this) {
			if (locker == Thread.currentThread()) {
				busycount--;
				Log.debug("Mutex :: Dec: Busy count for : " + this + " is now : " + busycount);
				if (busycount == 0) {
					Log.debug("Mutex :: Releasing Lock by : " + Thread.currentThread() + " on: " + this);
					locker = null;
					notifyAll();
				}
			} else {
				Log.unexpectedError("Trying to release lock which is not owned by thread : " + Thread.currentThread());
			}
		}
	}

	public String whoHasLock() {
		String status;
		if (locker != null) {
			status = "Lock owned by : " + locker;
		} else {
			status = "Object not locked";
		}
		return status;
	}

	/**
	 * True only for the thread currently holding the lock.
	 */
	public boolean assertOwner() {
		Log.debug("Mutex.assertOwner.. locker = " + locker + ", current = " + Thread.currentThread());
		if (locker != null && locker == Thread.currentThread()) {
			return true;
		} else {
			return false;
		}
	}
}
