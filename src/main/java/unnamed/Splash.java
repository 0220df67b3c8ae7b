package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import messmo.MessmoApp;

/**
 * Splash screen: white background, MessmoApp.netOkImage centred and the app name below it.
 */
public class Splash extends Canvas {

	private boolean withImage;

	/** kind is not used. */
	public Splash(boolean withImage, int kind) {
		this.withImage = withImage;
	}

	protected void paint(Graphics g) {
		int w = getWidth();
		int h = getHeight();
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, w, h);
		// Without the image, the name starts at the vertical centre. With it, the name starts 2
		// pixels below the image: h 200 and an image 40 high give y 122.
		int y = h / 2;
		// netOkImage is loaded elsewhere and may be null; then only the text is drawn.
		if (withImage && MessmoApp.netOkImage != null) {
			g.drawImage(MessmoApp.netOkImage, w / 2, h / 2, Graphics.HCENTER | Graphics.VCENTER);
			y = (h + MessmoApp.netOkImage.getHeight()) / 2 + 2;
		}
		g.setColor(0x000000);
		g.drawString(MessmoApp.titlePrefix, w / 2, y, Graphics.HCENTER | Graphics.TOP);
	}
}
