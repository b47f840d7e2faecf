/*
 * MIDlet entry point that shows a two-item menu and dispatches the commands from every screen.
 * Exit ends the MIDlet, Back returns to the menu by rerunning startApp, and Select either starts a
 * survey or shows the About text. A survey shows a wait form and starts a new CalibrationThread,
 * which later replaces the display. The thread reads exitCommand and backCommand from this object
 * and registers it as the listener on its result forms.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public class CalibratorNew extends MIDlet implements CommandListener {

    public Command exitCommand;
    public Command selectCommand;
    public Command backCommand = null;
    public List mainList = null;
    public CalibrationThread calibrationThread = null;

    public CalibratorNew() {
        exitCommand = new Command("Exit", Command.EXIT, 1);
        selectCommand = new Command("Select", Command.OK, 0);
        backCommand = new Command("Back", Command.BACK, 0);

        String menuItems[] = {
            "GO!",
            "About"
        };

        // Item order matters: commandAction treats index 0 as "GO!" and index 1 as "About".
        mainList = new List("Calibrator", List.IMPLICIT, menuItems, null);
    }

    public void startApp() {
        // With setSelectCommand, choosing an item delivers selectCommand to commandAction.
        mainList.setSelectCommand(selectCommand);
        mainList.addCommand(exitCommand);
        mainList.setCommandListener(this);
        Display.getDisplay(this).setCurrent(mainList);
    }

    public void pauseApp() { }

    public void destroyApp(boolean unconditional) { }

    public void commandAction(Command command, Displayable displayable) {
        if (command == this.exitCommand) {
            destroyApp(false);
            notifyDestroyed();
        }

        if (command == this.backCommand) {
            // startApp reattaches the commands and listener and shows the menu again.
            startApp();
            return;
        }

        if (command == this.selectCommand) {
            if (mainList.getSelectedIndex() == 0) {
                Form processingForm = new Form("Please Wait...");
                processingForm.addCommand(this.backCommand);
                processingForm.setCommandListener(this);
                Display.getDisplay(this).setCurrent(processingForm);
                // Each "GO!" starts a new thread; Back on the wait form only switches screens,
                // while the thread keeps running and later sets its own screen.
                calibrationThread = new CalibrationThread(this);
                calibrationThread.start();
                return;
            }

            if (mainList.getSelectedIndex() == 1) {
                Form aboutForm = new Form("Calibrator");
                aboutForm.append("Calibrator is a J2ME testing tool that works out your phone's capabilities.");
                aboutForm.addCommand(this.backCommand);
                aboutForm.setCommandListener(this);
                Display.getDisplay(this).setCurrent(aboutForm);
            }
        }
    }
}
