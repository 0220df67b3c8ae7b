package unnamed;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

import messmo.MessmoApp;

/**
 * A wait screen: a text and an indefinite gauge. Callers change the screen themselves.
 */
public class StatusForm extends Form {

	public int mode;
	private Gauge gauge;

	public StatusForm(String text) {
		super(MessmoApp.titlePrefix);
		append(text);
		gauge = new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_IDLE);
		append(gauge);
	}

	/**
	 * Only starts the gauge animating; the caller must still make this form current, and call
	 * dismiss to idle it.
	 */
	public void show() {
		gauge.setValue(Gauge.CONTINUOUS_RUNNING);
	}

	public void dismiss() {
		gauge.setValue(Gauge.CONTINUOUS_IDLE);
	}
}
