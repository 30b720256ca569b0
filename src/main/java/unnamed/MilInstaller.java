/*
 * Installs or reloads the application from its stored manifest and starts it. execute first clears
 * stale data, either an unfinished install marked by "ins" or a stored "lversion" newer than
 * "version". It then downloads the manifest through a DownloadTask when none is stored, parses it,
 * downloads resources on a fresh install and registers screens, services, resources and styles in
 * the resource store. Next it schedules the start screen and any onInstall action, registers
 * cached modules and runs the manifest's service list through processServices. While a sub-task
 * runs, next points at it so getStatus reports that task's progress.
 */
package unnamed;

import com.elravan.mre.midp.MIDPMoblet;

public final class MilInstaller extends LoadTask {
	private String serviceName = null;
	private String onServiceName = null;

	public MilInstaller() {
		timeout = 0;
		cacheEnabled = false;
	}

	public final void execute() throws Exception {
		byte[] insBytes;
		// "ins" is written before a first download and deleted after a complete install, so
		// finding it here means the last install did not finish and the manifest is dropped.
		if ((insBytes = (byte[]) MIDPMoblet.getInstance().getResourceStore().load("ins")) != null) {
			MIDPMoblet.getInstance().getResourceStore().deleteKey("mil.manifest");
		}

		byte[] versionBytes = (byte[]) MIDPMoblet.getInstance().getResourceStore().load("version");
		byte[] lversionBytes = null;

		if ((lversionBytes = (byte[]) MIDPMoblet.getInstance().getResourceStore().load("lversion")) != null) {
			// Both keys hold a three-byte big-endian number; bytes 0x01 0x02 0x03 give 0x010203,
			// which is 66051.
			int lversion = (lversionBytes[0] << 16 & 0xFF0000) | (lversionBytes[1] << 8 & 0xFF00) | (lversionBytes[2] & 0xFF);
			int version = (versionBytes[0] << 16 & 0xFF0000) | (versionBytes[1] << 8 & 0xFF00) | (versionBytes[2] & 0xFF);

			// A newer lversion drops the manifest, the "resource." key and every stored module,
			// forcing a fresh download.
			if (lversion > version) {
				MIDPMoblet.getInstance().getResourceStore().deleteKey("mil.manifest");
				MIDPMoblet.getInstance().getResourceStore().deleteKey("resource.");
				String[] modules = MIDPMoblet.getInstance().getResourceStore().modules;
				for (int i = 0; i < modules.length; i++) {
					MIDPMoblet.getInstance().getResourceStore().deleteKey(modules[i]);
				}
			}
		}

		setStatus(1, "Checking Cache");
		Document mil;

		mil = Document.load("mil.manifest");
		// With me4se set, the stored manifest is ignored and always downloaded again.
		if (MIDPMoblet.getInstance().me4se) {
			mil = null;
		}
		try {
			boolean install = false;
			if (mil == null) {
				MIDPMoblet.getInstance().getResourceStore().save("ins", "true".getBytes(), true);
				install = true;
				setStatus(1, "Downloading Moblet");
				// throwOnFailure is true, so a failed download throws into the catch below, which
				// ends with status 6.
				next = new DownloadTask(0, "", true);
				next.execute();
				if (super.cancelled) {
					setStatus(4, null);
					return;
				} else if (next.getStatus() >= 5) {
					setStatus(5, "Failed to load Manifest.");
					return;
				}
				setStatus(1, "Download Complete");
			}

			MIDPMoblet.getInstance().getResourceStore().put("loc_long", "1234");
			MIDPMoblet.getInstance().getResourceStore().put("loc_lat", "6789");

			setStatus(1, "Loading MIL");
			if ((mil = Document.load("mil.manifest")) != null) {
				String startScreen;
				String onInstall;
				int[] childIndices;
				synchronized (mil) {
					setStatus(1, "Parsing MIL");
					mil.parse();
					mil.prepare();
					Style.setStyleName(mil.getAttribute("style"));
					startScreen = mil.getAttribute("index");
					MIDPMoblet.getInstance().setDebugEnabled(mil.getAttribute("debug"));
					onInstall = mil.getAttribute("onInstall");
					this.serviceName = mil.getAttribute("service");
					this.onServiceName = mil.getAttribute("onservice");

					// Iterate all MIL nodes
					childIndices = mil.getChildIndices();
				}
				for (int index = 0; index < childIndices.length; index++) {
					int childIndex = childIndices[index];
					String tag;
					if ((tag = mil.getTagName(childIndex)).equals("resource")) {
						// Resources are downloaded only during a fresh install; otherwise the
						// stored copies are used.
						if (install) {
							synchronized (this) {
								next = new DownloadTask(1, childIndex, mil, false);
							}
							next.execute();
							synchronized (this) {
								// Copies the child's result; if it is 5, this task keeps 5 for the
								// rest of execute because setStatus then accepts only 6.
								setStatus(next.getStatus(), next.getMessage());
								next = null;
							}
						}

						// Each resource node is also reachable as "resource." + id + ".node".
						MIDPMoblet.getInstance().getResourceStore().setEntry("resource." + mil.getAttribute(childIndex, "id") + ".node", new IndexedValue(childIndex, mil));
						String id;
						if ((id = mil.getAttribute("id")) != null) {
							AnimatedImage.load(id);
						}
					} else if (tag.equals("screen") || tag.equals("alert") || tag.equals("httpservice") || tag.equals("webservice") || tag.equals("saveservice") || tag.equals("mworksservice")) {
						MIDPMoblet.getInstance().getResourceStore().setEntry(mil.getAttribute(childIndex, "id"), new IndexedValue(childIndex, mil));
					} else if (tag.equals("style")) {
						Style.parseStyle(childIndex, mil);
					}
				}
				if (startScreen == null) {
					// A manifest without an index attribute cannot start, so install ends with
					// status 6.
					setStatus(6, ErrorMessages.milError(1));
					return;
				} else {
					MIDPMoblet.getInstance().getResourceStore().put("index_screen", startScreen);
					JobScheduler.schedule(new ActionHandler(startScreen, 0));

					String[] modules = MIDPMoblet.getInstance().getResourceStore().modules;
					// Each cached module is registered again; a module that fails to load has its
					// key deleted.
					for (int i = 0; i < MIDPMoblet.getInstance().getResourceStore().moduleCount; i++) {
						String key = modules[i];
						try {
							setStatus(1, "Caching Objects");
							registerScreens(key);
						} catch (Exception ex) {
							try {
								MIDPMoblet.getInstance().getResourceStore().deleteKey(key);
							} catch (Exception e) {
							}
						}
					}
					// onInstall runs only after a fresh install, and only when it is non-empty.
					if (install && onInstall != null && !onInstall.equals("")) {
						JobScheduler.schedule(new ActionHandler(onInstall, 0));
					}
					// Removing "ins" marks the install as complete.
					MIDPMoblet.getInstance().getResourceStore().deleteKey("ins");
				}
			} else {
				setStatus(5, "Failed to load Manifest.");
				return;
			}
		} catch (Exception ex) {
			// Any exception drops the manifest, so the next start installs again.
			MIDPMoblet.getInstance().getResourceStore().deleteKey("mil.manifest");
			setStatus(6, "Install Failed: Network unavailable");
			return;
		}
		setStatus(1, "Calling Service");
		// A null service list returns true and ends with status 4; on failure the last sub-task's
		// status is copied before next is cleared.
		if (!processServices(this.onServiceName, this.serviceName)) {
			synchronized (this) {
				if (next != null) {
					setStatus(next.getStatus(), next.getMessage());
					next = null;
				}
			}
			return;
		} else {
			setStatus(4, null);
			return;
		}
	}

	/**
	 * Unlike DownloadTask.registerScreens, the name is used as given, because the module list
	 * already holds full "mil." keys.
	 */
	private static void registerScreens(String name) {
		Document mil = Document.load(name);
		int[] childIndices;
		synchronized (mil) {
			mil.parse();
			mil.prepare();
			// Iterate all MIL nodes
			childIndices = mil.getChildIndices();
		}
		for (int index = 0; index < childIndices.length; index++) {
			String tag;
			int infoIndex = childIndices[index];
			if ((tag = mil.getTagName(infoIndex)).equals("screen") || tag.equals("alert") || tag.equals("httpservice") || tag.equals("webservice") || tag.equals("saveservice") || tag.equals("mworksservice")) {
				MIDPMoblet.getInstance().getResourceStore().setEntry(mil.getAttribute(infoIndex, "id"), new IndexedValue(infoIndex, mil));
			}
		}
	}

}
