/*
 * Stand-in for JSR-135's GUIControl, which no package registry serves: only the members that
 * FileBrowser calls. MicroEmulator's players hand out no such control, so the video branch stays idle.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface GUIControl extends Control {

	int USE_GUI_PRIMITIVE = 0;

	Object initDisplayMode(int mode, Object arg);
}
