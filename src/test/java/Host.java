import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs GameMidlet inside MicroEmulator's headless host, in this JVM and on the system class
 * loader, so a test sees the game's static fields. Saves live in memory and outlast stop()
 * and start() in one JVM until clearSaves(); Surefire gives each test class its own JVM.
 */
final class Host {
    /**
     * Kept across start() calls; only clearSaves drops it.
     */
    private static RecordStoreManager saves;

    /** Starts GameMidlet; startApp has run and its canvas is shown when this returns. */
    static void start() throws Exception {
        // A minimal JAD naming GameMidlet as the only MIDlet; the version comes from
        // midlet.version, 1.0.0 when unset.
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        try (FileWriter w = new FileWriter(jad)) {
            w.write("MIDlet-1: Game, , GameMidlet\nMIDlet-Name: Game\nMIDlet-Vendor: Game\n"
                    + "MIDlet-Version: " + System.getProperty("midlet.version", "1.0.0") + "\n");
        }
        // What Headless.main does, with our own record store kept between starts.
        Field f = Headless.class.getDeclaredField("emulator");
        // emulator is a private field of Headless, so it is read by reflection.
        f.setAccessible(true);
        Common emulator = (Common) f.get(new Headless());
        // --usesystemclassloader puts the game on this loader, so get() and set() reach the fields
        // the game uses; memory RMS keeps saves off disk.
        emulator.initParams(new ArrayList<>(Arrays.asList("--usesystemclassloader",
                "--rms", "memory", "GameMidlet", "--propertiesjad", jad.getPath())),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml",
                        true, false), J2SEDevice.class);
        // The first start keeps the emulator's new store; every later start puts it back, so saves
        // carry over.
        if (saves == null) {
            saves = emulator.getRecordStoreManager();
        }
        emulator.setRecordStoreManager(saves);
        emulator.initMIDlet(true);
        // Fails at once when no MIDlet or another one became current.
        if (midlet() == null || !"GameMidlet".equals(midlet().getClass().getName())) {
            throw new IllegalStateException("GameMidlet did not start");
        }
        sync();
    }

    /** Forgets every save, for the next start(). */
    static void clearSaves() {
        saves = null;
    }

    static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    static Displayable canvas() {
        return Display.getDisplay(midlet()).getCurrent();
    }

    /** Presses and releases a phone key (as keyPressed sees it) and waits until it is handled. */
    static void key(int code) throws Exception {
        // The first device button with this key code gets pressed; an unknown code throws.
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (Object o : DeviceFactory.getDevice().getButtons()) {
            J2SEButton button = (J2SEButton) o;
            if (button.getKeyCode() == code) {
                input.buttonPressed(button, '\0');
                input.buttonReleased(button, '\0');
                // Makes key() return only after the event thread has handled the press and
                // release.
                sync();
                return;
            }
        }
        throw new IllegalArgumentException("no phone key " + code);
    }

    /** Waits until the display's event thread has handled everything queued so far. */
    static void sync() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after the events queued before it, so the latch opens only once those
        // are done.
        Display.getDisplay(midlet()).callSerially(done::countDown);
        // 5 s without the callback means the event thread is blocked.
        if (!done.await(5, TimeUnit.SECONDS)) {
            throw new AssertionError("event thread is stuck");
        }
    }

    static void pause() {
        MIDletBridge.getMIDletAccess(midlet()).pauseApp();
    }

    static void resume() throws Exception {
        MIDletBridge.getMIDletAccess(midlet()).startApp();
    }

    /** Destroys the MIDlet and waits for its game thread, if any, to end. */
    static void stop() throws Exception {
        MIDlet midlet = midlet();
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        access.destroyApp(true);
        MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext(midlet));
        // Read after destroyApp; a thread still running after 5 s is left, and stop() returns
        // anyway.
        Object thread = get("GameMidlet.gameThread");
        if (thread != null) {
            ((Thread) thread).join(5000);
        }
    }

    /** Polls until the condition holds; fails after ms milliseconds. */
    static void waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // The condition is checked before the deadline, so one already true passes even with ms 0.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + ms + " ms");
            }
            Thread.sleep(10);
        }
    }

    /** A static field of GameCanvas, or of another class as "Class.field". */
    static Object get(String name) {
        try {
            return field(name).get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(String name, Object value) {
        try {
            field(name).set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls a method of GameCanvas (or "Class.method"), on the canvas if not static. */
    static Object call(String name, Object... args) {
        String simple = name.substring(name.lastIndexOf('.') + 1);
        try {
            // getDeclaredMethods skips inherited methods; the first one with this name and
            // argument count is called, so overloads of equal arity are not told apart.
            for (Method m : owner(name).getDeclaredMethods()) {
                if (m.getName().equals(simple) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    // Instance methods run on the displayed Displayable, which must be the class
                    // that declares them.
                    return m.invoke(Modifier.isStatic(m.getModifiers()) ? null : canvas(), args);
                }
            }
        } catch (InvocationTargetException e) {
            // The game's RuntimeException passes through as it is; an Error or checked exception
            // is wrapped.
            throw e.getCause() instanceof RuntimeException
                    ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalArgumentException("no method " + name);
    }

    private static Field field(String name) throws ReflectiveOperationException {
        Field f = owner(name).getDeclaredField(name.substring(name.lastIndexOf('.') + 1));
        f.setAccessible(true);
        return f;
    }

    private static Class<?> owner(String name) throws ClassNotFoundException {
        int dot = name.lastIndexOf('.');
        // A name without a dot means GameCanvas; otherwise everything before the last dot is
        // passed to Class.forName.
        return Class.forName(dot < 0 ? "GameCanvas" : name.substring(0, dot));
    }
}
