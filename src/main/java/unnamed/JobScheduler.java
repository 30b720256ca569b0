/*
 * Runs each LoadTask once on a shared job timer thread. While it runs, a second poll timer drives
 * a progress Alert from the task's status every 50 ms, starting after the task's timeout delay.
 * One lock guards the poll task's references, the job's task field and the alert dismissal, so
 * polling stops cleanly when the job ends or is cancelled. cancelAll stops the current job and
 * discards both timers; schedule and run recreate a timer when the old one was cancelled.
 */
package unnamed;

import com.elravan.mre.midp.MIDPMoblet;

import java.util.Timer;
import java.util.TimerTask;

// Runs a LoadTask on a timer thread and polls its status into an Alert.
public final class JobScheduler
{	
	public static final Object lock = new Object();
	public static JobTask currentJob;
	public static Timer pollTimer; 
	public static Timer jobTimer;
	
	public static void schedule(LoadTask task)
	{
		if (jobTimer == null)
			jobTimer = new Timer();
		// Timer.schedule throws IllegalStateException once the timer is cancelled, so the catch
		// replaces it with a fresh one.
		try {
			JobTask newTask = new JobTask(task);
			jobTimer.schedule(newTask, 0);
		} catch (IllegalStateException e) {
			// the timer must have been cancelled:
			jobTimer = new Timer();
			jobTimer.schedule(new JobTask(task), 0);
		}
	}	
	
	public static void cancelAll()
	{
		if (currentJob != null) {
			currentJob.cancel();
			currentJob = null;
		}
		if (pollTimer != null) {
			pollTimer.cancel();
			pollTimer = null;
		}
		if (jobTimer != null) {
			jobTimer.cancel();
			jobTimer = null;
		}
	}

	static final class JobTask extends TimerTask
	{
		private LoadTask task;
		
		JobTask(LoadTask task)
		{	
			this.task = task;			
		}
		final public void run()
		{	
			JobScheduler.currentJob = this;
			final Alert progressAlert = new Alert();
			final TimerTask pollTask = new TimerTask()			{
				public Alert alert = progressAlert;
				public JobTask jobTask = JobTask.this; 
				public final void run() {
					synchronized (JobScheduler.lock)
					{
						
						// Null references mean the job finished or this poll was cancelled, so
						// late ticks do nothing.
						if (jobTask == null || jobTask.task == null)
							return;	
				
						boolean topscreen = false;
						ScreenCanvas canvas = MIDPMoblet.getInstance().getMainCanvas();	
						// Updates apply only while the progress alert is the top screen or no
						// screens exist.
						topscreen = canvas.isTopScreen(alert) || !canvas.hasScreens();
						
						// if view is in transition, hold off on updates
						if (!canvas.isTransitioning() && topscreen) {
							// task status codes are mapped onto the alert's own codes
							switch (jobTask.task.getStatus())
							{
							case 5:
								alert.update(2, jobTask.task.getMessage());
								break;
							case 1:
								// Status 1 also copies cacheEnabled into hasProgress before the
								// alert is updated with code 4.
								alert.hasProgress = jobTask.task.cacheEnabled;
								alert.update(4, jobTask.task.getMessage());
								break;
							case 6:
								alert.update(5, jobTask.task.getMessage());
								break;
							}
						}
					}
				}
				
				public final boolean cancel() {
					synchronized (JobScheduler.lock)
					{
						alert = null;
						jobTask = null;				
						return super.cancel();
					}
				}
			};	
				
			
			
			try {					
				if (JobScheduler.pollTimer == null)
					JobScheduler.pollTimer = new Timer();				
				try {									
					// The first poll runs after task.timeout ms, then every 50 ms, until the
					// finally block cancels it.
					JobScheduler.pollTimer.schedule(pollTask, this.task.timeout, 50);
				} catch (IllegalStateException e) {						
					JobScheduler.pollTimer = new Timer();					
					JobScheduler.pollTimer.schedule(pollTask, this.task.timeout, 50);
				}
				
				this.task.execute();
				
				// The final status is pushed straight to the alert, without the top-screen check
				// the poll applies.
				switch (this.task.getStatus())
				{
				case 5:
					progressAlert.update(2, this.task.getMessage());
					break;
				case 6:
					progressAlert.update(5, this.task.getMessage());
					break;
				}
			} catch (Exception e)
			{		
				progressAlert.update(2, e.getClass().getName() + ":"  + e.getMessage() + " : " + this.task.getMessage());
				e.printStackTrace();
			} finally {						
				// Clearing task under the lock makes any concurrent poll tick see null and return.
				synchronized (JobScheduler.lock) {			
					this.task = null;		
					progressAlert.dismiss();
					pollTask.cancel();								
				}
			}
		}
		
		/**
		 * Cancels the underlying LoadTask only while it is still set, that is, before run's
		 * finally block clears it.
		 */
		public final boolean cancel() {
			synchronized (JobScheduler.lock)
			{
				if (this.task != null)
					this.task.cancel();				
				return super.cancel();	
			}
		}
	}
	
}
