import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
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
 * Starts GloftICEA in MicroEmulator the way its Headless launcher does, as a 240x320 phone: the
 * MIDlet's classes come from MicroEmulator's MIDlet class loader, so tests reach them by
 * reflection. The host's notifyDestroyed calls are recorded.
 */
class Host implements MicroEmulator {
    /**
     * Every MIDlet that asks to end, in order; start takes its class loader from the first one.
     */
    static final List<MIDlet> destroyed = new ArrayList<MIDlet>();
    // The MIDlet class loader, once start has run.
    static ClassLoader loader;
    private final Common common;

    private Host(Common common) {
        this.common = common;
    }

    // Once for all the tests of a run, as a phone starts the MIDlet once.
    static void start() throws Exception {
        // loader is set last, so if start threw before that point, the next call runs the whole
        // setup again.
        if (loader != null) {
            return;
        }
        Headless headless = new Headless();
        // Headless keeps its Common instance in a private field, so it is read by reflection.
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common common = (Common) field.get(headless);
        DeviceEntry device = new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false);
        // In-memory record stores and a resizable 240x320 screen; the last argument names the
        // MIDlet class.
        common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory",
                "--resizableDevice", "240", "320", "GloftICEA")), device, J2SEDevice.class);
        // Set before initMIDlet, so the MIDlet's notifyDestroyed calls reach this host.
        MIDletBridge.setMicroEmulator(new Host(common));
        common.initMIDlet(true);
        // This needs at least one notifyDestroyed during initMIDlet; with none, get(0) throws
        // IndexOutOfBoundsException.
        loader = destroyed.get(0).getClass().getClassLoader();
    }

    /**
     * A splash canvas built for a new GloftICEA, for tests of its own methods. Its notifyDestroyed
     * ends a spare context of the calling thread, so the MIDlet's display outlives the payload
     * check; the canvas's thread is not started.
     */
    static Object canvas() throws Exception {
        // A fresh context for each step, so the context the canvas's notifyDestroyed ends is not
        // the one the MIDlet was made in.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        MIDlet midlet = (MIDlet) loader.loadClass("GloftICEA").newInstance();
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        Constructor<?> constructor = loader.loadClass("GameCanvas").getConstructor(MIDlet.class);
        constructor.setAccessible(true);
        return constructor.newInstance(midlet);
    }

    // The field of an object, or the static field of a MIDlet class named by a String.
    static Object get(Object target, String name) throws Exception {
        Class<?> type = target instanceof String ? loader.loadClass((String) target) : target.getClass();
        // getDeclaredField looks only at the class itself: a field declared in a superclass throws
        // NoSuchFieldException.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // null for a static field.
        return field.get(target instanceof String ? null : target);
    }

    // Calls a method of an object, or a static method of a MIDlet class named by a String; the
    // first method of that name with as many parameters.
    static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> type = target instanceof String ? loader.loadClass((String) target) : target.getClass();
        // Subclass first, then each superclass in turn. The first match on name and parameter
        // count wins, whatever the parameter types. Among overloads with the same count, the order
        // of getDeclaredMethods decides.
        for (; type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                    method.setAccessible(true);
                    // invoke unboxes Integer arguments for int parameters; an argument of the
                    // wrong type throws IllegalArgumentException.
                    return method.invoke(target instanceof String ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    public void notifyDestroyed(MIDletContext context) {
        // Only recorded, never passed on to common, so the MIDlet is not ended.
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
