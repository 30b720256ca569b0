/*
 * Reports dialing as unsupported on an alert, creating one when null.
 */
package unnamed;

public final class DialHandler {
	public static void handleDial(Alert alert) {
		if (alert == null) {
			alert = new Alert();
		}
		alert.update(3, "Dialing not supported.");
	}
}
