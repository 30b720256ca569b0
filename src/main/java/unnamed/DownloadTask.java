/*
 * Builds and sends one server request for a manifest node or a module, chosen by mode: 0 manifest,
 * 1 image, 2 HTTP data, 3 service call, 5 local save, 7 module. One constructor takes a manifest
 * node by index and the other takes a module name. execute lets one helper fill the mode-specific
 * headers, URL, body, resultId and persist flag on a shared HttpDownloader, then adds the common
 * headers. It downloads, going through the object cache for cached data requests, and hands the
 * bytes to processResponse for storage. Progress and outcome go through setStatus, where 1 means
 * working, 4 done and 5 or 6 failed; with throwOnFailure, download failures also raise an
 * IOException.
 */
package unnamed;

import com.elravan.mre.midp.MIDPMoblet;

import java.io.IOException;

import javax.microedition.rms.RecordStoreException;

/**
 * A DownloadTask downloads a part (MIL, image, data or a service result) from the server and stores the received content in the store.
 */
public final class DownloadTask extends LoadTask {
	private int mode = 0;
	private int index = -1;

	/**
	 * Source of the node for index-based tasks; it stays null for tasks built with a module name,
	 * which never read it because their index is -1.
	 */
	private Document manifest = null;
	private String actionCode = null;
	private String requestType = null;
	/**
	 * Store key for the response; set by the mode helper, or taken from the node's resultid
	 * attribute when still null.
	 */
	private String resultId = null;
	/**
	 * When true, processResponse saves the raw bytes under resultId; when false, it keeps a parsed
	 * Document under resultId + ".obj".
	 */
	private boolean persist = false;
	private HttpDownloader request = null;
	private String moduleName = null;
	private boolean throwOnFailure = false;

	/**
	 * timeout is set to 0 here and in the module constructor, replacing the LoadTask default of
	 * 750.
	 */
	public DownloadTask(int mode, int index, Document manifest, boolean throwOnFailure) {
		this.mode = mode;
		this.index = index;
		this.manifest = manifest;
		timeout = 0;
		this.throwOnFailure = throwOnFailure;
	}

	/**
	 * Also cancels a download in progress; request is null until execute has started, hence the
	 * check.
	 */
	public final void cancel() {
		super.cancel();
		if (request != null) request.cancel();
	}

	public DownloadTask(int mode, String moduleName, boolean throwOnFailure) {
		this.mode = mode;
		this.moduleName = moduleName;
		timeout = 0;
		this.throwOnFailure = throwOnFailure;
	}

	public final void execute() throws Exception {
		byte[][] responses = null;
		boolean success = true;
		String cacheFlag = null;
		boolean useCache = false;

		// Inactive nodes are skipped without a status change, except for modules. An index of -1
		// short-circuits before manifest is touched, which matters because manifest is null for
		// module tasks.
		if (index != -1 && !manifest.isActive(index) && mode != 7) {
			return;
		}
		setStatus(1, "Downloading");

		boolean skipDownload = false;
		// A new downloader for each run; the helpers write their headers, URL and body into it
		// before the shared headers below are added.
		request = new HttpDownloader();
		switch (mode) {
			case 0: // MIL
				downloadMil();
				break;
			case 1: // IMAGE
				downloadImage();
				break;
			case 2: // DATA
				downloadData();
				break;
			case 3: // SERVICE
				callService();
				break;
			case 5: // SAVE
				cacheResult();
				// Saving is purely local, so execute returns before any header is added or request
				// sent.
				return;
			case 7: // MODULE
				downloadModule(moduleName);
				break;
		}
		// finish up headers and do request
		if (resultId == null) {
			// downloadData never sets resultId, so data requests take it from the node's resultid
			// attribute here.
			resultId = manifest.getAttribute(index, "resultid");
		}
		request.addHeader("rt", requestType);
		request.addHeader("at", actionCode);
		request.addHeader("uid", MIDPMoblet.getInstance().getUserId());
		// Node-specific headers are added only when a manifest node exists.
		if (index != -1) {

			if ((cacheFlag = manifest.getAttribute(index, "cache")) != null) {
				// Any value other than "true" leaves the object cache off.
				if (cacheFlag.equals("true")) {
					useCache = true;
				}
			}

			String svcId;
			if ((svcId = manifest.getAttribute(index, "id")) != null) {
				request.addHeader("svcID", svcId);
			}
			String filter;
			if ((filter = manifest.getAttribute(index, "filter")) != null) {
				request.addHeader("filter", filter);
			}

			String xsl;
			if ((xsl = manifest.getAttribute(index, "xsl")) != null) {
				request.addHeader("xsl", xsl);
			}
		}
		try {
			// downloadData leaves requestSuffix null only on its "ALI::" hostname branch, so such
			// data requests send nothing and end in the else branch.
			if (request.requestSuffix == null && mode == 2) {
				skipDownload = true;
			}
			// The object cache is used only for data requests whose node has cache="true" and that
			// make a download.
			if (mode == 2 && useCache && !skipDownload) { // mode 2 is an http request
				if (request.requestSuffix != null) {
					ObjectCache objectCache = MIDPMoblet.getInstance().getObjectCache();
					// The cache is keyed by the request, so a hit skips the network and goes
					// straight to processResponse.
					if (objectCache.hasEntry(request)) {
						responses = objectCache.getEntry(request);
					} else {
						try {

							responses = request.download(mode != 1);
						} catch (Throwable e) {
							setStatus(5, e.getClass().getName() + ":" + e.getMessage());
							if (throwOnFailure) throw new IOException("Download failed");
							return;
						}
						if (responses == null) {
							success = false;
						} else {
							setStatus(1, "Smart Caching");
							// Only serverVersion 0 responses are cached, the same test
							// processResponse uses for success, so server error replies are never
							// served from the cache.
							if (request.serverVersion == 0) {
								objectCache.putEntry(request, responses);
							}
						}

						if (!success) {
							// A null response after cancel ends with status 4 rather than as a
							// failure.
							if (super.cancelled) {
								setStatus(4, null);
							} else {
								if (throwOnFailure) {
									throw new IOException("Download failed");
								} else {
									setStatus(5, "Download failed");
								}
							}
							return;
						}
					}
				}

			} else {
				// Nothing is sent, and the status keeps the in-progress value set by downloadData.
				if (skipDownload) {
					return;
				}
				try {
					// Images pass false to download; every other mode passes true.
					responses = request.download(mode != 1);
				} catch (Throwable e) {
					setStatus(5, e.getClass().getName() + e.getMessage());
					if (throwOnFailure) throw new IOException("Download failed");
					return;
				}
				if (responses == null) {
					success = false;
				}

				if (!success) {
					if (super.cancelled) {
						setStatus(4, null);
					} else {
						if (throwOnFailure) {
							throw new IOException("Download failed");
						} else {
							setStatus(5, "Download failed");
						}
					}
					return;
				}
			}
			// Returns false for a server error or a failed save, and the status has already been set to 5.
			if (!processResponse(request, responses)) {
				return;
			}
			// For a module, resultId is recorded in the store's module list so MilInstaller
			// registers it again on later starts, and its nodes are registered right away.
			if (mode == 7) {
				int moduleCount = MIDPMoblet.getInstance().moduleCount;
				RecordStoreCache store = MIDPMoblet.getInstance().getResourceStore();
				Document mod = Document.load(resultId);
				// With moduleCount 0 nothing is kept: the module just saved and its ".indexes"
				// record are deleted again.
				if (moduleCount == 0) { // clear cache record
					store.deleteRecords(resultId, false);
					store.deleteRecords(resultId + ".indexes", false);
				} else {
					// Append while the list has room, otherwise evict the last slot. Example:
					// moduleCount 2, store.moduleCount 2, modules [a, b] deletes key b and puts
					// resultId in slot 1.
					if (moduleCount > store.moduleCount) {
						store.modules[store.moduleCount++] = resultId;
					} else {
						store.deleteKey(store.modules[store.moduleCount - 1]);
						store.modules[store.moduleCount - 1] = resultId;
					}
				}

				registerScreens(moduleName);
			}

			setStatus(4, null);
			return;
		}
		catch (Exception ex) {
			// With throwOnFailure the status becomes 6, which replaces any earlier 5; otherwise 5
			// is set only if no error status is already present.
			setStatus(throwOnFailure ? 6 : 5, "Error connecting");
			throw ex;
		}
	}

	/**
	 * Loads "mil." + name and maps the id of each screen, alert or service child to an
	 * IndexedValue of its index in that document, in the resource store.
	 */
	private static void registerScreens(String name) {
		Document mil = Document.load("mil." + name);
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

	/**
	 * Fetches the manifest and stores it as "mil.manifest"; the time suffix makes each request URL
	 * distinct.
	 */
	private void downloadMil() {
		setStatus(1, "Downloading MIL");
		requestType = "1";
		actionCode = "4";
		request.setBaseUrl(MIDPMoblet.getInstance().baseUrl + "?x=" + System.currentTimeMillis());
		resultId = "mil.manifest";
		persist = true;

	}

	/**
	 * Asks for moduleName + ".mil" both as a header and in the URL, and stores it as "mil." +
	 * moduleName, the key that registerScreens loads.
	 */
	private void downloadModule(String moduleName) {
		setStatus(1, "Downloading Module");
		requestType = "1";
		actionCode = "1";
		request.addHeader("tid", moduleName + ".mil");

		request.setBaseUrl(MIDPMoblet.getInstance().baseUrl + "?tid=" + moduleName + ".mil");
		resultId = "mil." + moduleName;
		String[] keys = MIDPMoblet.getInstance().getResourceStore().keys;
		// Each stored key that starts with "mil." and contains ".obj" is passed to
		// RecordStoreCache.parseList before the download.
		for (int i = 0; i < keys.length; i++) {
			String key = null;
			if ((key = keys[i]) != null && key.startsWith("mil.")) {
				if (key.indexOf(".obj") > -1) {
						RecordStoreCache.parseList(key);
				}
			}
		}

		persist = true;
	}

	/**
	 * Fetches the file named by the node's file attribute and stores it as "resource." + the
	 * node's id.
	 */
	private void downloadImage() {
		setStatus(1, "Downloading Image");
		requestType = "2";
		actionCode = "2";
		String file;
		file = manifest.getAttribute(index, "file");
		request.addHeader("rid", file);
		request.setBaseUrl(MIDPMoblet.getInstance().baseUrl + "?rid=" + file);

		resultId = "resource." + manifest.getAttribute(index, "id");

		persist = true;
	}

	/**
	 * Turns an httpservice node into a request: the query comes from the path attribute and active
	 * property children, and the body from a body child. The target is sent as a header while the
	 * URL points at the base server.
	 */
	private void downloadData() throws Exception {
		setStatus(1, "Downloading Data");
		String hostname;
		String method = manifest.getAttribute(index, "method");
		hostname = manifest.getAttribute(index, "hostname");
		String secureValue;
		String baseUrl;
		boolean secure = (secureValue = manifest.getAttribute(index, "secure")) != null && secureValue.equals("true");

		// The "ALI::" hostname only calls getConfig and clears requestSuffix, which makes execute
		// skip the network request.
		if ("ALI::".equals(hostname)) {
			MIDPMoblet.getInstance().getConfig();
			request.requestSuffix = null;
			return;
		} else if (hostname == null) {
			// A missing hostname throws before any header or URL is set.
			String errorMessage = ErrorMessages.milError(4);
			throw new RuntimeException(errorMessage);
		}
		String path = manifest.getAttribute(index, "path");
		// requestMethod changes only for an explicit method, while the method header defaults to
		// GET.
		if (method != null) {
			request.requestMethod = method;
			request.addHeader("method", method);
		} else {
			request.addHeader("method", "GET");
		}
		int[] children;
		synchronized (manifest) {
			manifest.select(index);
			children = manifest.getChildren(index);
		}
		boolean post = false;
		if (children != null) {
			for (int counter = 0; counter < children.length; counter++) {
				int element = children[counter];
				if (manifest.getTagName(element).equals("property")) {
					// Inactive properties are left out of the query.
					if (!manifest.isActive(element)) {
						continue;
					} else {
						String name = manifest.getAttribute(element, "name");
						String value = manifest.getAttribute(element, "value");
						// escapeParam needs a non-null value, so each active property must carry a
						// value attribute.
						value = escapeParam(value);
						if (path == null) {
							path = "";
						}
						// The first property starts the query and later ones join it; path "/x"
						// with a=1 then b=2 gives "/x?a=1&b=2".
						if (path.indexOf('?') == -1) {
							path = path + "?";
						} else {
							path = path + "&";
						}
						path = path + name + "=" + value;
					}
				} else if (manifest.getTagName(element).equals("body")) {
					synchronized (manifest) {
						manifest.select(element);
						manifest.mark();
						int position = manifest.getPosition();
						manifest.select(element);
						manifest.prepare();
						// The body node is encoded from its marked position only when the prepared
						// node's name is no longer "body"; either way the request is treated as a
						// post.
						if (!manifest.getName().equals("body")) {
							RecordWriter rw = new RecordWriter(manifest, false, false);
							byte[] encodedMil = rw.encode(manifest.data, position);
							request.requestBody = encodedMil;
						}
						post = true;
					}
				}
			}
		}
		requestType = "1";
		// 8 marks a request with a body, sent as an endpoint header; 7 marks a plain fetch, sent
		// as a url header.
		actionCode = post ? "8" : "7";
		if (post) {
			request.contentType = "application/mil";
		}
		if (path == null) {
			path = "";
		}
		request.addHeader(post ? "endpoint" : "url", hostname + path);
		baseUrl = MIDPMoblet.getInstance().baseUrl;
		if (secure) {
			String rest = baseUrl.substring(4);
			baseUrl = "https" + rest;
		}
		request.setBaseUrl(baseUrl + "?x=" + System.currentTimeMillis());

		request.requestSuffix = hostname + path;
		String persistValue;
		if ((persistValue = manifest.getAttribute(index, "persist")) != null) {
			// Without a persist attribute the field keeps its false default.
			persist = persistValue.equals("true");
		}
	}

	/**
	 * Escapes a query value. The value must not be null. Example: "a%b&c&d" gives "a%25b%26c%26d".
	 */
	private static String escapeParam(String value) {
		// '%' goes first so the escapes added below are not escaped again; each character is
		// escaped wherever it occurs.
		int from = 0;
		boolean test = value.indexOf('%') != -1;
		while (test) {
			int index = value.indexOf('%', from);
			String left = value.substring(0, index);
			String right = value.substring(index + 1);
			value = left + "%25" + right;
			// from skips past the inserted "%25", so its '%' is not escaped again; "a%b%" becomes
			// "a%25b%25".
			from = index + 3;
			test = value.indexOf('%', from) != -1;
		}
		test = value.indexOf('#') != -1;
		while (test) {
			// The remaining loops may search from the start, since "%23", "%26" and "%3D" contain
			// no '#', '&' or '='.
			int index = value.indexOf('#');
			String left = value.substring(0, index);
			String right = value.substring(index + 1);
			value = left + "%23" + right;
			test = value.indexOf('#') != -1;
		}
		test = value.indexOf('&') != -1;
		while (test) {
			int index = value.indexOf('&');
			String left = value.substring(0, index);
			String right = value.substring(index + 1);
			value = left + "%26" + right;
			test = value.indexOf('&') != -1;
		}
		test = value.indexOf('=') != -1;
		while (test) {
			int index = value.indexOf('=');
			String left = value.substring(0, index);
			String right = value.substring(index + 1);
			value = left + "%3D" + right;
			test = value.indexOf('=') != -1;
		}
		return value;
	}

	/**
	 * Prepares a POST whose body is the whole service node encoded. A non-empty service attribute
	 * makes it a named service call (action 5); otherwise the endpoint attribute is sent (action
	 * 6).
	 */
	private void callService() throws Exception {
		boolean hasService;
		String service = manifest.getAttribute(index, "service");
		// An empty service attribute counts as no service.
		hasService = service != null && !service.equals("");
		resultId = manifest.getAttribute(index, "resultid");
		String baseUrl;
		String endpoint = null;
		request.contentType = "application/mil";
		if (!hasService) {
			endpoint = manifest.getAttribute(index, "endpoint");
		}
		baseUrl = MIDPMoblet.getInstance().baseUrl;
		request.requestMethod = "POST";
		request.addHeader("svcID", manifest.getAttribute(index, "id"));
		String soapAction;
		if ((soapAction = manifest.getAttribute(index, "soapAction")) != null) {
			request.addHeader("soapAction", soapAction);
		}

		requestType = "1";
		if (hasService) {
			actionCode = "5";
			request.addHeader("name", service);
		} else {
			actionCode = "6";
			request.addHeader("endpoint", endpoint);
		}
		// This URL gets no time suffix, unlike data and manifest requests.
		request.setBaseUrl(baseUrl);
		synchronized (manifest) {
			manifest.select(index);
			manifest.mark();
			int position = manifest.getPosition();
			manifest.select(index);
			manifest.prepare();
			RecordWriter rw = new RecordWriter(manifest, false, false);
			byte[] encodedMil = rw.encode(manifest.data, position);
			request.requestBody = encodedMil;
		}
		String persistValue;
		if ((persistValue = manifest.getAttribute(index, "persist")) != null) {
			persist = persistValue.equals("true");
		}
	}

	/**
	 * Stores the saveservice node itself, encoded, under its resultid key, without any network
	 * traffic; persist="true" decides the save flag.
	 */
	private void cacheResult() throws Exception {
		String resultKey = manifest.getAttribute(index, "resultid");
		boolean persistFlag;
		String persistValue;
		persistFlag = (persistValue = manifest.getAttribute(index, "persist")) != null ? persistValue.equals("true") : false;

		try {
			synchronized (manifest) {
				manifest.select(index);
				manifest.mark();
				int position = manifest.getPosition();
				manifest.select(index);
				manifest.prepare();
				// Nothing is written when the prepared node reports event type 3.
				if (manifest.getEventType() != 3) {
					RecordWriter rw = new RecordWriter(manifest, false, true);
					byte[] encodedMil = rw.encode(manifest.data, position);
					// The old entry is deleted first so the new bytes replace it.
					MIDPMoblet.getInstance().getResourceStore().deleteKey(resultKey);

					MIDPMoblet.getInstance().getResourceStore().save(resultKey, encodedMil, persistFlag);
				}
			}
		} catch (Exception ex) {
			// Any failure while encoding or saving is dropped, and the status is left unchanged.
			return;
		}
	}

	/**
	 * Processes the response. If the response is an error, or it can't be stored, then return false. Persist values as needed.
	 */
	private boolean processResponse(HttpDownloader request, byte[][] responses) throws RecordStoreException {
		setStatus(1, "Processing");
		// serverVersion 0 means a normal reply; any other value means the body is an error
		// document.
		if (request.serverVersion == 0) {
			RecordStoreCache store = MIDPMoblet.getInstance().getResourceStore();

			if (persist) {
				store.deleteKey(resultId);
				// Images arrive as a single part in responses[0]; other kinds come as an index
				// part in responses[0] and content in responses[1].
				if (mode == 1) {
					store.save(resultId, responses[0], persist);
				} else {
					// Two empty parts cancel the task but still count as success, so execute then
					// sets status 4.
					if (responses[0] == null && responses[1] == null) {
						cancel();
						return true;
					}
					try {
						store.save(resultId + ".indexes", responses[0], persist);
						store.save(resultId, responses[1], persist);
					} catch (Throwable e) {
						setStatus(5, e.getMessage() + " " + e.getClass().getName());
						return false;
					}
				}
			} else {
				// Unpersisted results are kept as a Document under resultId + ".obj" after the
				// stored key is removed.
				Document doc = new Document(resultId, responses[1], responses[0]);
				store.deleteKey(resultId);
				store.put(resultId + ".obj", doc);
			}
			// Copies "lversion" to "version" after every successful store, so MilInstaller stops
			// seeing a newer version than the one installed.
			store.save("version", ((byte[]) store.load("lversion")), true);
		} else {
			Document errorDoc;

			errorDoc = new Document("error", responses[1], responses[0]);

			String failureMessage = "";
			synchronized (errorDoc) {
				errorDoc.parse();
				// Scans tags until nextTag returns 1 and takes the text of the first "error"
				// element.
				for (int nextState = errorDoc.nextTag(); nextState != 1; nextState = errorDoc.nextTag()) {
					if (errorDoc.getName().equals("error")) {
						errorDoc.prepare();
						failureMessage = errorDoc.getText();
						break;
					}
				}
			}
			// Status 5 with an empty message when the reply has no error element.
			setStatus(5, failureMessage);
			return false;
		}
		return true;
	}

}
