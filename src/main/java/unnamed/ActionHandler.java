package unnamed;

import com.elravan.mre.midp.MIDPMoblet;

import java.io.IOException;

/**
 * Runs one action in this order: onalert assignments, the alert, services, ontarget assignments,
 * navigation, then the flush of the listed keys.
 */
public final class ActionHandler extends LoadTask {
  private String target; // destination
  private String service = null; // service entry
  private String alert = null; // alert
  private String onTarget = null; // ontarget callback
  private String onService = null; // onservice callback
  private String onAlert = null; // onalert callback
  private String flushName = null; // keys to delete after the target
  public int priority;
  private ListItem nextAction; // last/next action
  private int moduleId = -1;
  private Document module = null;

  public ActionHandler(String action, int priority) {
    this.target = action;
    this.priority = priority;
  }

  public ActionHandler(int index, Document doc, int priority) {
    moduleId = index;
    module = doc;
    this.priority = priority;
    service = doc.getAttribute(index, "service");
    target = doc.getAttribute(index, "target");
    alert = doc.getAttribute(index, "alert");
    onTarget = doc.getAttribute(index, "ontarget");
    onService = doc.getAttribute(index, "onservice");
    onAlert = doc.getAttribute(index, "onalert");
    flushName = doc.getAttribute(index, "flush");
  }

  /**
   * Used for a goToList, where the list item replaces target navigation.
   */
  public ActionHandler(ListItem nextAction, int priority) {
    this.priority = priority;
    this.nextAction = nextAction;
  }

  public final void execute() throws Exception {
    try {
    setStatus(1, "Processing");
    // The onalert assignments are applied before the alert is shown, so the alert can use them.
    MIDPMoblet.getInstance().getResourceStore().parseConfig(onAlert);

    setStatus(1, "Showing Alert");
	    // Returns early when the alert was closed with key 512.
	    if (!runAlert(alert)) return;

    setStatus(1, "Process Service(s)");
    if (!processServices(onService, service)) {
      return;
    }

      // The status of a finished sub-task is copied over. next is read under the same lock that
      // navigate writes it under.
      synchronized (this) {
        if (next != null) {
          setStatus(next.getStatus(), next.getMessage());
          next = null;
        }
      }

    // ontarget is read again from the node after services have run, not taken from the
    // constructor's copy.
    if (module != null) onTarget = module.getAttribute(moduleId, "ontarget"); // Refresh
                                                                              // onTarget

      // Assign values to onTarget assignments
      MIDPMoblet.getInstance().getResourceStore().parseConfig(onTarget);

    if (nextAction != null) { // We're handling a goToList
        MIDPMoblet.getInstance().getMainCanvas().pushHistory((String) null);
        MIDPMoblet.getInstance().getMainCanvas().setScreen(nextAction, priority);

      } else {
	      // tel: and cancel: targets return before the flush step.
	      if (target != null && target.startsWith("tel:")) {
          setStatus(2, null);
          setStatus(4, null);
          DialHandler.handleDial(null);
          return;
        } else if (target != null && target.startsWith("cancel:")) {
	        return;
	      } else if (!navigate(target)) return;

      }

      // Flush name caches after onTarget actions.
      if (flushName != null) {
        setStatus(1, "Cleaning Up");
        MIDPMoblet.getInstance().getResourceStore().parseList(flushName);
      }

      synchronized (this) {
        next = null;
      }

      setStatus(4, null);
    } finally {
      ScreenCanvas.setForceRefresh(false);
    }
  }

  /**
   * Returns true when no alert is registered under the name, so the action goes on.
   */
  private boolean runAlert(String alertValue) {
    IndexedValue entry;
    if ((entry = MIDPMoblet.getInstance().getResourceStore()
                .getEntry(alertValue)) != null) {
      Alert alert = new Alert(entry.index, entry.value);
      setStatus(2, null);
      alert.show();
      if (alert.lastKey == 512) return false;
    }
    return true;
  }

  /**
   * "mod:entry" loads the document "mil." + mod and downloads it when it is not found. Without a
   * colon, the whole string is the entry name; without a target the action goes on to its flush.
   * Returns false when the download is cancelled or ends with a status of 5 or more.
   */
  private boolean navigate(String actionProperty) throws Exception {
    if (actionProperty == null) return true;
    int index = actionProperty.indexOf(":");

    if (index > -1) {
      setStatus(1, "Loading Module");
      String mod = actionProperty.substring(0, index);
      actionProperty = actionProperty.substring(index + 1);
      Document moduleDoc = Document.load("mil." + mod);
      if (moduleDoc == null) {
        synchronized (this) {
          next = new DownloadTask(7, mod, false);
        }
        next.execute();
        if (cancelled) {
          synchronized (this) {
            next = null;
          }
          setStatus(4, null);
          return false;
        } else if (getStatus() >= 5) {
          synchronized (this) {
            setStatus(5, next.getMessage());
            next = null;
          }
          return false;
        }
        synchronized (this) {
          next = null;
          setStatus(1, "Processing");
        }
      }
    }
    return showEntry(actionProperty);
  }

  // Shows the alert or screen registered under entryName
  private boolean showEntry(String entryName) {
    if (entryName == null) return false;

    // Pull in the entry and setup vars
    IndexedValue container;
    if ((container
                = MIDPMoblet.getInstance().getResourceStore().getEntry(
                    entryName))
            == null)
      return true;
    int offset = container.index;
    Document doc = container.value;
    // The node is selected and reset while the document is locked.
    synchronized (doc) {
      // Select the node and reset other values
      doc.select(offset);
      doc.parse();
    }
    try {
      String tagName = null;
      if ((tagName = doc.getTagName(offset)).equals("alert")) { // Alert
        Alert alert = new Alert(offset, doc);
        setStatus(2, null);
        alert.show();
        return true;
      } else if (tagName.equals("screen")) { // Screen
        int[] children = null;
	  // register the screen's var children as global variables:
        children = doc.getChildren(offset);
	  // Each var child of the screen is stored as a global value under its name.
	  for (int i = 0; i < children.length; i++) {
		  int index = children[i];
		  if (doc.getTagName(index).equals("var"))
            MIDPMoblet.getInstance().getResourceStore().put(
              doc.getAttribute(index, "name"), doc.getAttribute(index, "value"));
          }

	      String indexScreen = (String) MIDPMoblet.getInstance().getResourceStore().load("index_screen");
	      String id = doc.getAttribute(offset, "id");
	      // This is the first module screen, so clear the history
	      if (indexScreen.equals(id))
          MIDPMoblet.getInstance().getMainCanvas().clearHistory();

        // The history is cleared before this push, so the index screen becomes the oldest entry.
        MIDPMoblet.getInstance().getMainCanvas().pushHistory(id);

        MIDPMoblet.getInstance().getResourceStore().put(
          "current_mod", doc.moduleIndex);

        MIDPMoblet.getInstance().getMainCanvas().loadScreen(offset, doc, priority);
        return true;
      } else setStatus(5, ErrorMessages.milError(3));
    } catch (IOException ioe) {
      setStatus(5, ioe.getMessage());
    }
    return false;
  }
}
