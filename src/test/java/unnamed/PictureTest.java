package unnamed;

import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;
import org.junit.Test;

/** Without a file system the attachment is a built-in picture picked in the ImageViewer. */
public class PictureTest extends PhoneTestCase {

	@BeforeClass
	public static void start() throws Exception {
		startPhone(false);
		connect();
	}

	/** Previous on the first and Next past the last picture alert; Select and Send deliver image2.PNG. */
	@Test
	public void picksAndSendsBuiltInPicture() throws Exception {
		select("Create SMS");
		waitFor(ComposeForm.class, "Phone Number");
		type("Phone Number", "07700900456");
		press("Attachment");
		waitFor(ImageViewer.class, "Image Viewer");
		// The viewer opens on the first picture, so Previous only raises the alert.
		press("Previous");
		waitFor(Alert.class, "Reached First image in the List");
		waitFor(ImageViewer.class, "Image Viewer");
		press("Next");
		press("Next");
		// Two Next reach the last of three pictures; the third Next raises the alert.
		press("Next");
		waitFor(Alert.class, "Reached Last image in the List");
		waitFor(ImageViewer.class, "Image Viewer");
		press("Previous");
		// One step back from the last picture is the second, hence image2.PNG below.
		press("Select");
		waitFor(ComposeForm.class, "Phone Number");
		press("Send");
		String sid = activatePeer(PEER);
		waitUntil("the picture notice", 20000, () -> peer(PEER, sid, "poll&since=0").contains("file=image2.PNG&attachid=0"));
	}
}
