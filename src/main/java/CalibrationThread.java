/*
 * Runs a one-shot survey of the device on a background thread and collects the findings as string
 * keys and string values in a Hashtable, showing progress on an implicit List. run sets the order
 * of the probes. loadClassList must come first because it fills classNames and propertyNames,
 * which collectSystemProperties and checkClassesAvailable read later. Each probe writes its own
 * "_"-prefixed keys and swallows its own failures, so one missing API does not stop the rest.
 * After the probes, the table is posted as a form-encoded request only when no "cali" record store
 * exists, and a successful post creates that store.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.ServerSocketConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

public final class CalibrationThread extends Thread {

    /**
     * Holds the measurements gathered by the probes; it is created in run, and every value put
     * into it is a String, which the POST loop relies on when it casts each entry.
     */
    public Hashtable results = null;
    public CalibratorNew midlet = null;
    /**
     * Progress screen: one line is appended after each probe returns.
     */
    public List resultList = null;
    /**
     * Class names to test with Class.forName; loadClassList fills it from the lines before the "."
     * separator.
     */
    public Vector classNames = new Vector();
    /**
     * System property names to read; loadClassList fills it from the lines after the "."
     * separator.
     */
    public Vector propertyNames = new Vector();

    public CalibrationThread(CalibratorNew midlet) {
        this.midlet = midlet;
    }

    public final void run() {
        this.resultList = new List("Calibrator", List.IMPLICIT);
        Display.getDisplay(this.midlet).setCurrent(this.resultList);

        // No probe may run before this line, because every probe writes into results.
        this.results = new Hashtable();
        this.results.put("_from", "CalibratorNew");

        // When neither the server nor the bundled resource yields names, collectSystemProperties
        // and checkClassesAvailable later find empty lists and report only their fixed keys.
        loadClassList();
        this.resultList.append("Initialised", null);

        checkInputLimits();
        this.resultList.append("Input Limits", null);

        collectMemory();
        this.resultList.append("Memory", null);

        checkBluetooth();
        this.resultList.append("Bluetooth", null);

        collectSystemProperties();
        this.resultList.append("System", null);

        collectPlayerTypes();
        this.resultList.append("Media", null);

        collectGuiInfo();
        this.resultList.append("GUI", null);

        checkClassesAvailable();
        this.resultList.append("API", null);

        checkJava3d();
        this.resultList.append("3D", null);

        probeProtocols();
        this.resultList.append("Protocols", null);

        // Blocks this thread for about three seconds while the counter runs.
        measureCpu();
        this.resultList.append("CPU", null);

        collectNetworkInfo();
        this.resultList.append("Network", null);

        // The "cali" store acts as a flag: if it exists, an earlier run already posted, so the
        // survey is only shown on the device.
        if (!hasCaliRecord()) {
            HttpConnection connection = null;
            OutputStream dataOut = null;
            InputStream dataIn = null;
            try {
                connection = (HttpConnection) Connector.open("http://calibrator.example:20005/servlet/CalibratorNewServ?cali=1", Connector.READ_WRITE);

                // The body starts with "s=n" so that every later pair can be prefixed with "&";
                // for example, the single entry _from=CalibratorNew gives
                // "s=n&_from=CalibratorNew".
                String postString = "s=n";

                Enumeration keys = this.results.keys();

                while (keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();
                    String value = (String) this.results.get(key);

                    // Hashtable enumeration order is unspecified, so the order of the pairs in the
                    // body can vary between runs.
                    key = UrlEncoder.encode(key);
                    value = UrlEncoder.encode(value);

                    postString = postString + "&" + key + "=" + value;
                }

                // getBytes uses the platform default character encoding.
                byte[] data = postString.getBytes();
                String postType = "application/x-www-form-urlencoded";
                // The method and headers are set before openOutputStream, because HttpConnection
                // accepts request setup only before the connection leaves its setup state.
                connection.setRequestMethod(HttpConnection.POST);
                connection.setRequestProperty("Content-Type", postType);
                connection.setRequestProperty("Content-Length", postString.length()+"");

                dataOut = connection.openOutputStream();
                dataOut.write(data);

                // Opening the input stream sends the request and waits for the reply; each byte
                // read becomes one char of the message.
                dataIn = connection.openInputStream();
                StringBuffer message = new StringBuffer();
                char c;
                int ic;

                while ((ic = dataIn.read()) != -1) {
                    c = (char) ic;

                    message.append(c);
                }

                // The server's reply is shown above the property list with an Exit command;
                // saveCaliRecord runs only after this, so a failed request leaves no record and
                // the next run posts again.
                Form resultsForm = new Form("Posting Result");
                resultsForm.append(message.toString());
                appendSystemProperties(resultsForm);
                resultsForm.addCommand(this.midlet.exitCommand);
                resultsForm.setCommandListener(this.midlet);
                Display.getDisplay(this.midlet).setCurrent(resultsForm);

                saveCaliRecord();
            } catch (Exception e) {
                // Any failure while connecting, writing or reading lands here; the form offers
                // Back, which CalibratorNew handles by showing the main menu again, and no record
                // is saved.
                Form resultsForm = new Form("Error Posting");
                resultsForm.append(e.toString());
                appendSystemProperties(resultsForm);
                resultsForm.addCommand(this.midlet.backCommand);
                resultsForm.setCommandListener(this.midlet);
                Display.getDisplay(this.midlet).setCurrent(resultsForm);
            }
            // Each close has its own try, so a stream that was never opened (still null) or a
            // failing close does not skip the remaining closes.
            try { dataOut.close(); } catch (Exception ee) { }
            try { dataIn.close(); } catch (Exception ee) { }
            try { connection.close(); } catch (Exception ee) { }
        } else {
            // Already-posted path: only the local properties are shown, and no network request is
            // made.
            Form resultsForm = new Form("Result");
            appendSystemProperties(resultsForm);
            resultsForm.addCommand(this.midlet.exitCommand);
            resultsForm.setCommandListener(this.midlet);
            Display.getDisplay(this.midlet).setCurrent(resultsForm);
        }
    }

    /**
     * Opens an HTTP connection to the loopback address and reads the whole body, then discards it;
     * returns the response code, or -1 if opening or getResponseCode failed, while a later read
     * failure still returns the code already obtained.
     */
    private static int probeLocalHttp() {
        HttpConnection connection = null;
        int responseCode = -1;
        InputStream inputStream = null;
        try {
            connection = (HttpConnection) Connector.open ("http://127.0.0.1", Connector.READ_WRITE);
            responseCode = connection.getResponseCode();

            inputStream = connection.openInputStream();
            int ic = 0;
            StringBuffer message = new StringBuffer();
            char c = ' ';
            while ( (ic = inputStream.read()) != -1) {
                c = (char) ic;
                message.append(c);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try { inputStream.close(); } catch (Exception ee) { }
        try { connection.close(); } catch (Exception ee) { }

        return responseCode;
    }

    /**
     * First exercises loopback HTTP, then opens a server socket on port 30000 only to read the
     * local address the device gives it; if the socket cannot be opened, the
     * "_network_getLocalAddress" key is left absent.
     */
    private void collectNetworkInfo() {
        ServerSocketConnection ssc = null;
        try {

            probeLocalHttp();

            ssc = (ServerSocketConnection) Connector.open("socket://:30000");

            String localAddress = ssc.getLocalAddress();
            results.put("_network_getLocalAddress", localAddress + "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try { ssc.close(); } catch (Exception ee) { }
    }

    /**
     * Adds one StringItem for each fixed property name; a property the device lacks gives null
     * item text, and an exception from one append is ignored so the remaining names are still
     * added.
     */
    private static void appendSystemProperties(Form f) {
        String[] baseKeys = {
             "microedition.amms.version",
             "microedition.chapi.version",
             "microedition.commports",
             "microedition.configuration",
             "microedition.contactless.version",
             "microedition.encoding",
             "microedition.global.version",
             "microedition.hostname",
             "microedition.io.file.FileConnection.version",
             "microedition.jtwi.version",
             "microedition.locale",
             "microedition.location.version",
             "microedition.m2g.svg.baseProfile",
             "microedition.m2g.svg.version",
             "microedition.m2g.version",
             "microedition.m3g.version",
             "microedition.media.version",
             "microedition.payment.version",
             "microedition.pim.version",
             "microedition.platform",
             "microedition.profiles",
             "microedition.satsa.apdu.version",
             "microedition.satsa.crypto.version",
             "microedition.satsa.pki.version",
             "microedition.sensor.version",
             "microedition.sip.version",
             "microedition.smartcardslots",
             "microedition.timezone"
        };

        for (int i = 0; i < baseKeys.length; i++) {
            try {
                f.append(new StringItem(baseKeys[i], System.getProperty(baseKeys[i])));
            } catch (Exception e) { }
        }
    }

    /**
     * The calling thread sleeps while the counter runs; clearing running ends its loop, and count
     * is read right after, without joining the thread, then stored as decimal text.
     */
    private void measureCpu() {
        // counts loop iterations of a busy thread over three seconds
        CpuCounterThread cct = new CpuCounterThread();
        cct.start();
        try {
            Thread.sleep(3000);
        } catch (Exception e) {
        }

        cct.running = false;

        results.put("_cpu_cpu3sec", cct.count + "");
    }

    private void probeProtocols() {
        String[] commonProtocols = {
            "file",
            "http",
            "https",
            "datagram",
            "socket",
            "rtp",
            "rtsp",
            "comm",
            "btspp",
            "sms",
            "mms",
            "ssl",
            "btl2cap",
            "tcpobex",
            "btgoep",
            "irdaobex",
            "cbs",
            "capture",
            "phone",
            "location",
            "ftp",
            "udp",
            "screen"
        };

        for (int i = 0; i < commonProtocols.length; i++) {
            String protocol = commonProtocols[i];
            String testUrl = protocol + "://127.0.0.1";

            try {
                Connection connection = Connector.open(testUrl);
                String key = "_protocols_" + commonProtocols[i];
                results.put(key, "1");
                connection.close();
            } catch (Exception e) {
                String key = "_protocols_" + commonProtocols[i];
                results.put(key, e.toString());
            }
        }
    }

    /**
     * Creates the "cali" store if needed and adds a "done" record, returning true; on failure it
     * closes the store if it was opened and returns false.
     */
    private static boolean saveCaliRecord() {
        RecordStore rs = null;

        try {
             rs = RecordStore.openRecordStore("cali", true);

             String string = "done";
             byte[] data = string.getBytes();
             rs.addRecord(data, 0, data.length);

             rs.closeRecordStore();
             rs = null;

             return true;
        } catch (Exception e) {
        }

        try { rs.closeRecordStore(); } catch (Exception c) { }
        return false;
    }

    /**
     * Opening with createIfNecessary false throws when the store does not exist, so the result is
     * true exactly when a "cali" store exists, whatever records it holds.
     */
    private static boolean hasCaliRecord() {
        RecordStore rs = null;

        try {
             rs = RecordStore.openRecordStore("cali", false);

             rs.closeRecordStore();
             rs = null;

             return true;
        } catch (Exception e) {
        }

        try { rs.closeRecordStore(); } catch (Exception c) { }
        return false;
    }

    /**
     * Throwable is caught because loading a class the device lacks can raise an Error as well as
     * ClassNotFoundException; either way the key gets "false".
     */
    private void checkJava3d() {
        try {
            Class.forName("javax.microedition.m3g.Graphics3D");
            this.results.put("_java3d_j3d", "true");
        } catch (Throwable t) {
            t.printStackTrace();
            this.results.put("_java3d_j3d", "false");
        }
    }

    private void checkInputLimits() {

        // Asks for 51200 characters; a device may set a lower maximum, and getMaxSize reports the
        // actual cap. A device capping at 5000 reports "5000", and a device accepting the full
        // 51200 reports "No Limit".
        TextBox textBox = new TextBox("", null, 51200, TextField.ANY);
        int maxsize = textBox.getMaxSize();
        String textBoxLimit = null;
        if (maxsize != 51200) {
            textBoxLimit = String.valueOf(maxsize);
        } else {
            textBoxLimit = "No Limit";
        }

        TextField textField = new TextField("", null, 51200, TextField.ANY);
        maxsize = textField.getMaxSize();
        String textFieldLimit = null;
        if (maxsize != 51200) {
            textFieldLimit = String.valueOf(maxsize);
        } else {
            textFieldLimit = "No Limit";
        }

        this.results.put("_input_limits_full_screen_input__textbox_", textBoxLimit);
        this.results.put("_input_limits_field_input__textfield_", textFieldLimit);

        RecordStore rs = null;
        try {
            // The "sizetest" store is opened only to query free RMS space. If the open fails, the
            // key is absent, and the finally's close on a null rs throws and is ignored.
            rs = RecordStore.openRecordStore("sizetest", true);

            int storeSize = rs.getSizeAvailable();
            this.results.put("_input_limits_rms_capacity__bytes_", storeSize + "");

        } catch (Exception e) {
        } finally {
            try {
                rs.closeRecordStore();
            } catch (Exception f) { }
        }
    }

    private void collectMemory() {
        // Both figures are heap sizes in bytes at this moment, after the earlier probes have
        // already allocated memory.
        long totalMem = Runtime.getRuntime().totalMemory();
        long freeMem = Runtime.getRuntime().freeMemory();

        this.results.put("_system_memory_total", totalMem + "");
        this.results.put("_system_memory_free", freeMem + "");
    }

    private void checkBluetooth() {
        try {
            // Same check as for 3D, catching Throwable so that a missing API reports "false"
            // instead of ending the thread.
            Class.forName("javax.bluetooth.LocalDevice");
            this.results.put("_javabluetooth_javabluetooth", "true");
        } catch (Throwable t) {
            this.results.put("_javabluetooth_javabluetooth", "false");
        }
    }

    /**
     * Reads the lists from the server first and falls back to the bundled resource only when no
     * class names arrived; _cali_version records the source, "3.0" for the server and "2.9" for
     * the resource. Lines end at '\n', '\r' is blanked and the line trimmed, and text after the
     * last newline is not stored.
     */
    private void loadClassList() {

        HttpConnection hc = null;
        int responseCode = -1;
        InputStream inputStream = null;
        try {
            hc = (HttpConnection) Connector.open("http://calibrator.example:20005/apps/CalibratorNewServ?getClasses=1", Connector.READ_WRITE);
            responseCode = hc.getResponseCode();
            // A non-200 response leaves both lists empty, which leads to the resource fallback
            // below.
            if (responseCode == HttpConnection.HTTP_OK) {

                inputStream = hc.openInputStream();
                int ic = 0;
                char c = ' ';
                String str = "";
                boolean readingProperties = false;
                // a line holding only "." separates class names from property names
                while ((ic = inputStream.read()) != -1) {
                    c = (char) ic;
                    if (c == '\n') {
                        str = str.replace('\r', ' ');
                        str = str.trim();
                        if (str.equals(".")) {
                            readingProperties = true;
                        } else {
                            if (!readingProperties) {
                                this.classNames.addElement(str);
                            } else {
                                this.propertyNames.addElement(str);
                            }
                        }
                        str = "";
                        continue;
                    }
                    str = str + c;
                }
            }
        } catch (Exception e) {
            System.out.println("0000");
            e.printStackTrace();
        }
        try {
            inputStream.close();
        } catch (Exception ee) { }
        try {
            hc.close();
        } catch (Exception ee) { }
        System.out.println(""+this.classNames.size()+" "+this.propertyNames.size());

        // Class names came from the server, so the server's property list is used as it stands,
        // even if it is empty.
        if (this.classNames.size() != 0) {
            try {
                this.results.put("_cali_version", "3.0");
            } catch (Exception e) {
            }

            return;
        }

        // If the server sent property names but no class names, the resource's property names are
        // appended after the server's.
        InputStream classInputStream = null;

        try {
            // If the resource is missing, the stream is null, the read throws and is caught, the
            // lists stay as they were, and _cali_version is still set to "2.9".
            classInputStream = getClass().getResourceAsStream("/classes2.9.txt");
            int ic = 0;
            char c = ' ';
            String str = "";
            boolean readingProperties = false;
            while ((ic = classInputStream.read()) != -1) {
                c = (char) ic;
                if (c == '\n') {
                    str = str.replace('\r', ' ');
                    str = str.trim();
                    if (str.equals(".")) {
                        readingProperties = true;
                    } else {
                        if (!readingProperties) {
                            this.classNames.addElement(str);
                        } else {
                            this.propertyNames.addElement(str);
                        }
                    }
                    str = "";
                    continue;
                }
                str = str + c;
            }
        } catch (Exception e) {
            System.out.println("111");
            e.printStackTrace();
        }

        try {
            classInputStream.close();
        } catch (Exception ee) { }

        try {
            this.results.put("_cali_version", "2.9");
        } catch (Exception e) {
        }
    }

    private void collectSystemProperties() {
        // propertyNames holds the system properties that are reported

        for (int i = 0; i < this.propertyNames.size(); i++) {
            try {
                String propName = this.propertyNames.elementAt(i).toString();
                String propValue = System.getProperty(propName);
                // Dots and hyphens become underscores, so "microedition.platform" is stored as
                // "_system_microedition_platform"; a property the device lacks is stored as the
                // text "null".
                this.results.put("_system_" + propName.replace('.', '_').replace('-', '_'), propValue + "");
            } catch (Exception e) {
            }
        }

        try {
            TimeZone tZone = TimeZone.getDefault();

            // These keys keep their dots, unlike the converted property keys above.
            this.results.put("_system_timezone.getID", tZone.getID());
            this.results.put("_system_timezone.useDaylightTime", tZone.useDaylightTime() + "");
        } catch (Exception e) {
        }

        try {
            Date date = new Date();

            this.results.put("_system_date.getTime", date.getTime() + "");
            this.results.put("_system_date.hashCode", date.hashCode() + "");
            this.results.put("_system_date.toString", date.toString());

        } catch (Exception e) {
        }
    }

    /**
     * For each scheme, the MIME types from Manager.getSupportedContentTypes are joined into one
     * string with a trailing space after each type, stored under _player_<scheme>; a scheme with
     * no types gets no key.
     */
    private void collectPlayerTypes() {
        String[] protocols = {
            "file",
            "http",
            "https",
            "datagram",
            "socket",
            "rtp",
            "rtsp",
            "comm",
            "btspp",
            "sms",
            "mms",
            "ssl",
            "btl2cap",
            "tcpobex",
            "btgoep",
            "irdaobex",
            "cbs",
            "capture",
            "phone",
            "ftp",
            "udp",
            "screen"
        };

        for (int i = 0; i < protocols.length; i++) {
            String protocol = protocols[i];
            try {
                String[] types = Manager.getSupportedContentTypes(protocol);
                for (int j = 0; j < types.length; j++) {
                    String ct = null;
                    // The first type creates the entry and later types are appended; for example,
                    // "audio/x-wav" then "audio/midi" give "audio/x-wav audio/midi ".
                    Object value = this.results.get("_player_" + protocol);

                    if (value == null) {
                        ct = types[j] + " ";
                        this.results.put("_player_" + protocol, ct);
                    } else {
                        ct = (String) value;
                        ct += types[j] + " ";
                        this.results.put("_player_" + protocol, ct);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void collectGuiInfo() {
        // Constructing the canvas tries full-screen mode; the canvas is never displayed and serves
        // only for the queries below.
        FullScreenCanvas fsc = new FullScreenCanvas();
        Font defaultFont = Font.getDefaultFont();

        Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);

        // Each metric has its own try, so an unsupported call loses only its own key.
        try {
            this.results.put("_gui_small_font_height", smallFont.getHeight() + "");
        } catch (Exception e) {  }
        try {
            this.results.put("_gui_medium_font_height", mediumFont.getHeight() + "");
        } catch (Exception e) {  }
        try {
            this.results.put("_gui_large_font_height", largeFont.getHeight() + "");
        } catch (Exception e) {  }

        try {
            this.results.put("_gui_fullscreen_enabled", fsc.fullScreen + "");
        } catch (Exception e) {  }
        try {
            this.results.put("_gui_color_screen", Display.getDisplay(this.midlet).isColor() + "");
        } catch (Exception e) {  }
        try {
            this.results.put("_gui_number_of_colors", Display.getDisplay(this.midlet).numColors() + "");
        } catch (Exception e) {  }
        try {
            this.results.put("_gui_java_canvas_size", fsc.getWidth() + "x" + fsc.getHeight());
        } catch (Exception e) {  }
        try {
            this.results.put("_gui_java_canvas_width", fsc.getWidth() + "");
        } catch (Exception e) {  }
        try {
            this.results.put("_gui_java_canvas_height", fsc.getHeight() + "");
        } catch (Exception e) {  }
        try {
            this.results.put("_gui_double_buffered", fsc.isDoubleBuffered() + "");
        } catch (Exception e) {  }
        try {
            this.results.put("_gui_hasPointerEvents", fsc.hasPointerEvents() + "");
        } catch (Exception e) {  }
        try {
            this.results.put("_gui_hasPointerMotionEvents", fsc.hasPointerMotionEvents() + "");
        } catch (Exception e) {  }
        try {
            this.results.put("_gui_font_getBaselinePosition", defaultFont.getBaselinePosition() + "");
        } catch (Exception e) {  }
        try {
            this.results.put("_gui_font_getHeight", defaultFont.getHeight() + "");
        } catch (Exception e) {  }

        try {
            // A zero duration asks for no flashing; the boolean stored is the call's result.
            this.results.put("_gui_flashBacklight", Display.getDisplay(this.midlet).flashBacklight(0) + "");
        } catch (Exception e) {  }
        try {
            this.results.put("_gui_numAlphaLevels", Display.getDisplay(this.midlet).numAlphaLevels() + "");
        } catch (Exception e) {  }
        try {
            // A zero duration asks for no vibration; the boolean stored is the call's result.
            this.results.put("_gui_vibrate", Display.getDisplay(this.midlet).vibrate(0) + "");
        } catch (Exception e) {  }
    }

    /**
     * Joins every name that Class.forName loads into one string with a trailing space after each
     * name; when none load, or the list is empty, _classes_real2 is the empty string.
     */
    private void checkClassesAvailable() {
        StringBuffer classesFound = new StringBuffer();
        for (int i = 0; i < this.classNames.size(); i++) {
            try {
                Class.forName(this.classNames.elementAt(i).toString());
                classesFound.append(this.classNames.elementAt(i).toString() + " ");
            } catch (ClassNotFoundException e) {
            }
        }
        this.results.put("_classes_real2", classesFound.toString());
    }
}
