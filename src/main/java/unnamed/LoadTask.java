package unnamed;

import com.elravan.mre.midp.MIDPMoblet;

/**
 * A load task with a status and a message. Tasks can form a chain through the next field.
 */
public abstract class LoadTask {
	private int status;
	private String message;
	/**
	 * The next task in the chain. Its status and message are reported as long as this task has no error.
	 */
	public LoadTask next = null;
	public boolean cacheEnabled = true;
	/**
	 * This flag is set when a task is cancelled.
	 */
	public boolean cancelled = false;
	/**
	 * Defaults to 750, and subclasses set it to 0.
	 */
	public int timeout = 750;

	/**
	 * Performs the work of the task.
	 */
	public abstract void execute() throws Exception;

	/**
	 * Calculates the statuses of the tasks together.
	 */
	public final synchronized int getStatus() {
		// Statuses used: 1 working, 4 done, 5 failed, 6 fatal. If this task is at 1 and next is at
		// 5, the result is 5. If this task is at 6, the result is 6 whatever next holds.
		if (next == null) {
			return status;
		} else {
			if (status > 4) { // We have encountered a problem, so don't go any further down the line.
				return status;
			} else {
				return next.getStatus(); // Continue down the line and return the most current status.
			}
		}
	}

	/**
	 * Returns the message of the current task in the chain.
	 */
	public final synchronized String getMessage() {
		if (next == null) {
			return message;
		} else {
			if (status > 4) { // We have encountered a problem, so don't go any further down the line.
				return message;
			} else {
				return next.getMessage(); // Continue down the line and return the most current message.
			}
		}
	}

	/**
	 * Sets the status on the LoadTask. An error status (5 or 6) is only overwritten by status 6.
	 */
	public final synchronized void setStatus(int status, String message) {
		// Status 4 cannot hide an earlier failure, but 6 may replace 5.
		if (this.status == 6 || this.status == 5) {
			if (status != 6) {
				// do nothing. prevent overwrite of error;
			} else {
				this.status = status;
				this.message = message;
			}
		} else {
			this.status = status;
			this.message = message;
		}
	}

	/**
	 * Marks the task as cancelled.
	 */
	public synchronized void cancel() {
		this.cancelled = true;
	}

	/**
	 * Walks thru a comma separated list of services and calls each service
	 */
	public final boolean processServices(String onService, String services) throws Exception {
		if (services != null) {
			setStatus(1, "Processing");
			// A "tel:" value goes to the dial handler instead of calling services.
			if (services.startsWith("tel:")) {
				setStatus(4, null);
				DialHandler.handleDial(null);
				return false;
			}
			RecordStoreCache.parseConfig(onService);
			// Find the service identified by 'service'
			String name = null;
			int count = 0;
			int index;
			// Names are separated by commas: "a,b" runs "a" and then "b". A trailing comma yields
			// an empty last name.
			if ((index = services.indexOf(',')) == -1) {
				name = services.substring(0);
			} else {
				name = services.substring(0, index);
			}
			while (name != null) {
				// Get the results document
				IndexedValue indexedDoc = MIDPMoblet.getInstance().getResourceStore().getEntry(name);
				int serviceIndex = indexedDoc.index;
				Document milDoc = indexedDoc.value;

				synchronized (milDoc) {
					milDoc.select(serviceIndex);
					milDoc.parse();
				}
				if (serviceIndex == -1) {
					setStatus(5, ErrorMessages.milError(2));
					return false;
				}
				// next is set under the same lock that getStatus and getMessage hold.
				synchronized (this) {
					if (milDoc.getTagName(serviceIndex).equals("webservice")) {
						next = new DownloadTask(3, serviceIndex, milDoc, false);
					} else if (milDoc.getTagName(serviceIndex).equals("httpservice")) {
						next = new DownloadTask(2, serviceIndex, milDoc, false);
					} else if (milDoc.getTagName(serviceIndex).equals("mworksservice")) {
						next = new DownloadTask(4, serviceIndex, milDoc, false);
					} else if (milDoc.getTagName(serviceIndex).equals("saveservice")) {
						next = new DownloadTask(5, serviceIndex, milDoc, false);
					}
				}

				next.execute();

				if (cancelled) {
					setStatus(4, null);
					return false;
				} else if (next.getStatus() >= 5) {
					return false;
				}
				if (index == -1) {
					name = null;
				} else {
					int start = index + 1;
					if ((index = services.indexOf(',', start)) == -1) {
						name = services.substring(start);
					} else {
						name = services.substring(start, index);
					}
				}
			}
		}
		return true;
	}
}
