/*
 * Runs a fixed pool of threads that loop forever taking Tasks from one shared Queue, calling event
 * and then destroy on each; init must run before begin, because begin puts into the queue that
 * init creates.
 */
package auth.utauthd;

import auth.sdk.Log;
import auth.sdk.Queue;
import auth.sdk.Task;

class Worker implements Runnable {

    private static int wcount = 0;
    private static Queue jobs;
    // Priority Tasks ...
    private boolean isEven = false;

    public Worker (int i) {

	// Even-numbered workers serve high-priority jobs, so with four workers threads 0 and 2 do.
	if (( i % 2 ) == 0) {
	    
	    isEven = true;

	}
    }

    public static void init () {

	jobs = new Queue ();

	for (wcount = 0;wcount < Configuration.workers;wcount++) {
	   
	    Worker w = new Worker (wcount);

	    new Thread (w, "Worker" + wcount).start ();
	}
    }

    public static void begin (Task t) {
	
	jobs.put (t);
    }

    public synchronized void run () {

	Task t;

	Log.debug ("Worker.run: starting");
	    
	while (true) {

	    // The static flag is reread on every pass, so during an attach every worker takes
	    // low-priority jobs.
	    if (utauthd.attachInProgress) {

		t = jobs.getLowPriorityJobs ();
	    }
	    else if (isEven == true) {
		
		t = jobs.getHighPriorityJobs ();
	    }
	    else {

		t = jobs.get ();
	    }

	    if (t != null && t instanceof Task) {
	    
		t.event ();
		t.destroy ();	
	    }
	    else {

		Log.unexpectedError ("Worker.run: task=" + t);
	    }
	}
    }
    
}
