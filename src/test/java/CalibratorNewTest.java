import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Drives the real CalibratorNew inside MicroEmulator's headless phone, record store in memory. */
public class CalibratorNewTest {

    private CalibratorNew midlet;

    @Before
    public void startPhone() throws Exception {
        // If the current MIDlet is not a CalibratorNew, the cast on the next line throws
        // ClassCastException and the test fails before it starts.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "CalibratorNew"});
        midlet = (CalibratorNew) MIDletBridge.getCurrentMIDlet();
    }

    private Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** The phone changes screens on its own event thread, so a test waits for the change. */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // The loop waits at most 200 × 25 ms, about 5 seconds, and on timeout returns quietly, so
        // the caller's assertion or cast reports the failure.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
        }
    }

    private Displayable await(Predicate<Displayable> shown) throws InterruptedException {
        waitUntil(() -> shown.test(current()));
        // The screen is read again after the wait, so if it changed once more the caller gets the
        // newer screen, not the one that passed.
        return current();
    }

    private void select(int index) {
        // The index is set before the command is sent, so the MIDlet finds that entry selected
        // when it handles the select command.
        midlet.mainList.setSelectedIndex(index, true);
        midlet.commandAction(midlet.selectCommand, midlet.mainList);
    }

    private Form calibrate() throws InterruptedException {
        select(0);
        // join waits up to 60 seconds and returns without error on timeout; the await below then
        // allows about 5 more seconds for the result Form.
        midlet.calibrationThread.join(60000);
        return (Form) await(shown -> shown instanceof Form);
    }

    private static String text(Form form, int index) {
        return ((StringItem) form.get(index)).getText();
    }

    private static boolean caliRecordExists() {
        String[] stores = RecordStore.listRecordStores();
        // MIDP's listRecordStores gives null when the suite has no record stores at all, so null
        // counts as "cali" missing.
        return stores != null && Arrays.asList(stores).contains("cali");
    }

    private void assertMenu() throws InterruptedException {
        assertSame(midlet.mainList, await(shown -> shown == midlet.mainList));
        assertEquals("Calibrator", midlet.mainList.getTitle());
        assertEquals("GO!", midlet.mainList.getString(0));
        assertEquals("About", midlet.mainList.getString(1));
    }

    @Test
    public void menuListsGoAndAbout() throws Exception {
        assertMenu();
    }

    @Test
    public void aboutShowsDescriptionAndBackReturnsToMenu() throws Exception {
        select(1);
        Form about = (Form) await(shown -> shown instanceof Form);
        assertEquals("Calibrator", about.getTitle());
        assertTrue(text(about, 0).contains("works out your phone's capabilities"));
        midlet.commandAction(midlet.backCommand, about);
        assertMenu();
    }

    @Test
    public void exitHandsThePhoneBackToItsLauncher() throws Exception {
        midlet.commandAction(midlet.exitCommand, midlet.mainList);
        waitUntil(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void offlineRunUsesBundledListAndOffersBack() throws Exception {
        Form form = calibrate();
        assertEquals("Error Posting", form.getTitle());
        // The form's text is passed as the assertion message, so a failure shows the actual error.
        assertTrue(text(form, 0), text(form, 0).contains("Exception"));
        assertEquals("2.9", midlet.calibrationThread.results.get("_cali_version"));
        String classes = (String) midlet.calibrationThread.results.get("_classes_real2");
        // The trailing space makes the check match the whole class name and not just a prefix of a
        // longer name.
        assertTrue(classes, classes.contains("javax.microedition.media.Manager "));
        assertFalse(classes, classes.contains("javax.microedition.m3g.Graphics3D"));
        assertEquals(12, midlet.calibrationThread.resultList.size());
        assertEquals("Network", midlet.calibrationThread.resultList.getString(11));
        // A failed post must leave no "cali" record store behind.
        assertFalse(caliRecordExists());

        midlet.commandAction(midlet.backCommand, form);
        assertMenu();
    }

    @Test
    public void postsResultsOnceToTheServer() throws Exception {
        // The server is started with the same JVM's java launcher, running the .java source file
        // directly, and its stdout and stderr go together into target/calibrator-server.log.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process server = new ProcessBuilder(java, "stubs/CalibratorNewServ.java").redirectErrorStream(true)
                .redirectOutput(new File("target/calibrator-server.log")).start();
        try {
            // Calibration starts only once the port accepts connections; otherwise the post would
            // fail as in the offline test.
            waitForServer();
            Form posted = calibrate();
            assertEquals("Posting Result", posted.getTitle());
            String platform = System.getProperty("microedition.platform");
            assertEquals("3.0", midlet.calibrationThread.results.get("_cali_version"));
            // The expected text is built the same way the server builds its reply: N results in
            // the MIDlet give "Thank you: N results received from <platform> (calibration 3.0)".
            assertEquals("Thank you: " + midlet.calibrationThread.results.size()
                    + " results received from " + platform + " (calibration 3.0)", text(posted, 0));
            // Only a successful post leaves the "cali" record store.
            assertTrue(caliRecordExists());

            // The second run starts with the "cali" record store already present, and it must
            // produce a "Result" form, not "Posting Result".
            Form again = calibrate();
            assertEquals("Result", again.getTitle());
            assertEquals("microedition.amms.version", again.get(0).getLabel());
        } finally {
            // The server is destroyed even when an assertion fails, so port 20005 is freed for
            // later runs.
            server.destroy();
        }
    }

    private static void waitForServer() throws InterruptedException {
        // Up to 300 tries spaced 100 ms apart, about 30 seconds; the first connection that
        // succeeds ends the wait, and try-with-resources closes that probe socket.
        for (int i = 0; i < 300; i++) {
            try (Socket socket = new Socket("127.0.0.1", 20005)) {
                return;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("the server stand-in did not start");
    }
}
