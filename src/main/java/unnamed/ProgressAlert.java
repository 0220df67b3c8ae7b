package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Gauge;

/**
 * Modal alert with a running indefinite gauge, shown while a smart message uploads a file.
 */
public class ProgressAlert extends Alert {

	public ProgressAlert(String title, String text) {
		super(title, text, null, null);
		// FOREVER keeps the alert up until other code replaces it. The gauge is optional, so a
		// rejected indicator leaves a plain alert.
		setTimeout(Alert.FOREVER);
		try {
			setIndicator(new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
		} catch (IllegalArgumentException e) {
			// MicroEmulator 2.0.4 rejects every gauge here (its Gauge preferred size is never -1)
		}
	}
}
