import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts GloftICEA in MicroEmulator the way its Headless launcher does, as a 240x320 phone, with
 * the MIDlet classes loaded by the test's own class loader. The host's notifyDestroyed is recorded
 * instead of carried out, so the MIDlet's code goes on past it as on a phone.
 */
class Host implements MicroEmulator {
    static final List<MIDlet> destroyed = new ArrayList<MIDlet>();
    private final Common common;

    private Host(Common common) {
        this.common = common;
    }

    static void start() throws Exception {
        Headless headless = new Headless();
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common common = (Common) field.get(headless);
        DeviceEntry device = new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false);
        common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "240", "320", "GloftICEA")), device, J2SEDevice.class);
        MIDletBridge.setMicroEmulator(new Host(common));
        common.initMIDlet(true);
    }

    /**
     * A splash canvas built for a new GloftICEA, for tests of its own methods. Its notifyDestroyed
     * ends a spare context of the calling thread, so the MIDlet's display outlives the payload
     * check; the canvas's thread is not started.
     */
    static GameCanvas canvas() {
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        MIDlet midlet = new GloftICEA();
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        return new GameCanvas(midlet);
    }

    public void notifyDestroyed(MIDletContext context) {
        destroyed.add(context.getMIDlet());
    }

    public RecordStoreManager getRecordStoreManager() {
        return common.getRecordStoreManager();
    }

    public Launcher getLauncher() {
        return common.getLauncher();
    }

    public String getAppProperty(String key) {
        return common.getAppProperty(key);
    }

    public java.io.InputStream getResourceAsStream(String name) {
        return common.getResourceAsStream(name);
    }

    public void destroyMIDletContext(MIDletContext context) {
        common.destroyMIDletContext(context);
    }

    public int checkPermission(String permission) {
        return common.checkPermission(permission);
    }

    public boolean platformRequest(String url) {
        return common.platformRequest(url);
    }
}
