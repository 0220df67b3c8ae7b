/*
 * Shows one image on a canvas, lets the user pan it with keys and steps through a numbered series
 * of bundled images. When fileName is empty, loadImage reads the resource
 * "/image<imageIndex>.PNG"; otherwise it decodes imageData or the bytes read for fileName. The
 * next and previous commands change imageIndex, reset the offsets and reload, and a failed load
 * moves the index back and shows an alert. keyPressed pans by changing offsetX and offsetY, which
 * paint uses as the image's top-left corner. Back goes to whichever of returnAction,
 * returnCallback or the compose form is set, in that order.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import messmo.MessmoApp;

public class ImageViewer extends Canvas implements CommandListener {
    //Location of the displayed image
    public int offsetX = 0;

    public int offsetY = 0;

    //Size of the displayed image
    public int imageWidth;

    public int imageHeight;

    //Size of the screen on the phone
    public int canvasWidth = getWidth();

    public int canvasHeight = getHeight();

    //pixels to move the image per key press
    public int stepX = 60;

    public int stepY = 60;

    public String imagePath = "";

    public int zoom = 1;

    /**
     * Number in the bundled resource name; starts at 1, is moved by next and previous and is
     * passed to the compose form on select.
     */
    public int imageIndex = 1;
    
    public Image image;

    public String urlText;

    public String fileName;

    public Command saveCommand = new Command("Save", Command.OK, 2);

    public Command saveAndReturnCommand = new Command("Save", Command.OK, 2);

    public Command selectCommand = new Command("Select", Command.OK, 1);

    public Command sendCommand = new Command("Send", Command.OK, 1);

    public Command nextCommand = new Command("Next", Command.OK, 2);

    public Command previousCommand = new Command("Previous", Command.OK, 3);

    public Command backCommand = new Command("Back", Command.BACK, 1);

    public Command backToParentCommand = new Command("Back", Command.BACK, 1);

    public Command zoomInCommand = new Command("Zoom In", Command.OK, 1);

    public Command zoomOutCommand = new Command("Zoom Out", Command.OK, 1);

    public byte[] imageData = null;

    public FileBrowser homeScreen;

    public ComposeForm returnCallback;

    public ReceivedFileScreen returnAction;

    /**
     * Leaving fileName as "" makes loadImage(0) read the bundled resource for imageIndex 1; with
     * code 0 a failed load neither changes the index nor shows an alert.
     */
    public ImageViewer(String filePath) {

        setTitle("Image Viewer");
        this.imagePath = filePath;
        addCommand(selectCommand);
        addCommand(backCommand);
        addCommand(nextCommand);
        addCommand(previousCommand);
        setCommandListener(this);
        this.urlText = "";
        this.fileName = "";
        loadImage(0);


    }

    public ImageViewer(byte[] bytes,
                       ReceivedFileScreen returnAction) {
        this.returnAction = returnAction;
        loadFromBytes(bytes);
    }

    /**
     * A non-null imageData with a non-empty fileName steers loadImage to decode the bytes, and on
     * success loadImage makes this viewer the current screen; only the back command is added here.
     */
    private void loadFromBytes(byte[] bytes) {
        setTitle("Image Viewer");
        this.imageData = bytes;
        addCommand(backCommand);
        setCommandListener(this);
        this.urlText = null;
        this.fileName = "dana";
        loadImage(0);
        if (MessmoApp.idleTimer != null)
        {
            MessmoApp.idleTimer.reset(0);
        }
    }

    public void paint(Graphics g) {
        try {
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.drawImage(image, offsetX, offsetY, Graphics.LEFT | Graphics.TOP);
        }
        catch (Exception e) {
            MessmoApp.display.setCurrent(MessmoApp.instance.createAlert("Image", "Unable to load Image or Invalid File or Corrupt File"));
        }

    }

    public void keyPressed(int keyCode) {
        pan(keyCode);
        repaint();
    }

    /**
     * The maximum offset is always 0 and the minimum is the negative overhang, or 0 when the image
     * fits. For a 176-wide canvas and a 400-wide image, xMin is -224, so from offsetX -180 a step
     * of 60 would give -240 and is clamped to -224. Codes -1 and 1 raise offsetY, -2 and 6 lower
     * it, -4 and 5 lower offsetX, and -3 and 2 raise it; 1, 2, 5 and 6 equal Canvas.UP, LEFT,
     * RIGHT and DOWN.
     */
    private void pan(int keyCode) {
        // No image was loaded, so there is nothing to move.
        if (image == null)
            return;
        int xMin = 0;
        if (canvasWidth < image.getWidth())
            xMin = canvasWidth - image.getWidth();
        int xMax = 0;
        int yMin = 0;
        if (canvasHeight < image.getHeight())
            yMin = canvasHeight - image.getHeight();
        int yMax = 0;
        if (keyCode == -1 || keyCode == 1)
            if (offsetY + stepY < yMax)
                offsetY += stepY;
            else
                offsetY = yMax;
        else if (keyCode == -2 || keyCode == 6)
            if (offsetY - stepY > yMin)
                offsetY -= stepY;
            else
                offsetY = yMin;
        else if (keyCode == -4 || keyCode == 5)
            if (offsetX - stepX > xMin)
                offsetX -= stepX;
            else
                offsetX = xMin;
        else if (keyCode == -3 || keyCode == 2)
                if (offsetX + stepX < xMax)
                    offsetX += stepX;
                else
                    offsetX = xMax;

    }

    /**
     * The shared idle timer is reset before any command is handled.
     */
    public void commandAction(Command com, Displayable disp) {
    	if (MessmoApp.idleTimer != null)
        {
            MessmoApp.idleTimer.reset(0);
        }
        if (com == selectCommand) {
            MessmoApp.display.setCurrent(MessmoApp.composeForm);
            MessmoApp.composeForm.setAttachmentState(0);
            MessmoApp.composeForm.setImageNumber(imageIndex);
        } else if (com == sendCommand) {
            // nothing to do for send
        } else if (com == nextCommand) {
            // Code 6 tells loadImage to undo this increment and announce the last image if no
            // resource exists for the new index; the old image stays on screen because image is
            // not reassigned on failure.
            imageIndex++;
            offsetX = 0;
            offsetY = 0;
            loadImage(6);
            repaint();
        } else if (com == previousCommand) {
            imageIndex--;
            offsetX = 0;
            offsetY = 0;
            loadImage(4);
            repaint();
        } else if (com == backToParentCommand) {
            MessmoApp.display.setCurrent(homeScreen.fileList);
        } else if (com == backCommand) {
            // returnAction takes priority over returnCallback; if neither is set, the compose form
            // is shown.
            if (returnAction != null)
                MessmoApp.display.setCurrent(returnAction);
            else if (returnCallback != null)
                returnCallback.showGallery();
            else
                MessmoApp.display.setCurrent(MessmoApp.composeForm);
        } else if (com == zoomInCommand) {
            // Code 3 matches no branch in pan, so this only repaints; zoom out passes 1, which
            // pans like the up key.
            keyPressed(3);
        } else if (com == zoomOutCommand) {
            keyPressed(1);
        } else if (com == saveAndReturnCommand) {
            // The return screen is made current before saveToDisk runs on it.
            MessmoApp.display.setCurrent(returnAction);
            returnAction.saveToDisk();
        }

    }

    // keyCode is 4 when stepping back and 6 when stepping forward through the images
    public void loadImage(int keyCode) {
        // Example: pressing previous on image 1 tries "/image0.PNG"; the failure with code 4
        // raises the index back to 1 and shows the first-image alert.
        if (this.fileName.equals(""))
            try {
                image =
                        Image.createImage("/image" + imageIndex + ".PNG");
                imageWidth = image.getWidth();
                imageHeight = image.getHeight();
            } catch (Exception e) {
                if (keyCode == 4) {
                    imageIndex++;
                    MessmoApp.display.setCurrent(MessmoApp.instance.createAlert("Image", "Reached First image in the List"));
                } else if (keyCode == 6) {
                    imageIndex--;
                    MessmoApp.display.setCurrent(MessmoApp.instance.createAlert("Image", "Reached Last image in the List"));
                }
                return;
            } else {
                if (this.imageData != null) {
                    try {
                        image =
                                Image.createImage(imageData, 0, imageData.length);
                        MessmoApp.display.setCurrent(this);
                    } catch (Exception e) {
                        // The two-argument setCurrent shows the alert and then moves to
                        // returnAction when the alert is dismissed.
                        MessmoApp.display.setCurrent(MessmoApp.instance.createAlert("Image", "Unable to load Image or Invalid File or Corrupt File"), returnAction);
                    }
                } else
                    try {

                        // On success this branch does not call setCurrent, unlike the imageData
                        // branch.
                        byte[] fileBytes = ByteUtil.readBytes(this.fileName);


                        image =
                                Image.createImage(fileBytes, 0, fileBytes.length);
                    }
                    catch (Exception e) {
                        MessmoApp.display.setCurrent(MessmoApp.instance.createAlert("Image", "Unable to load Image or Invalid File or Corrupt File"));

                        return;
                    }
            }
    }
}
