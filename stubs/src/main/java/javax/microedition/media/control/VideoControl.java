// Stand-in for JSR 135 javax.microedition.media.control.VideoControl, which MicroEmulator 2.0.4 lacks.
package javax.microedition.media.control;

import javax.microedition.media.Control;

/** Shows video in the UI. No stand-in player offers it. */
public interface VideoControl extends Control {
    int USE_GUI_PRIMITIVE = 0;

    Object initDisplayMode(int mode, Object arg);
}
