/*
 * Canvas used to test full-screen support: fullScreen is true when setFullScreenMode(true) throws
 * nothing, and paint draws nothing.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class FullScreenCanvas extends Canvas {

    public boolean fullScreen = false;

    public FullScreenCanvas() {
        try {
            super.setFullScreenMode(true);
            this.fullScreen = true;
        } catch (Exception e) {
            this.fullScreen = false;
        }
    }

    public final void paint(Graphics graphics) { }
}
