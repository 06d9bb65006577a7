import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Test helper: runs the real MIDlet GLoftGANG from target/classes in MicroEmulator (Headless: no window,
 * RMS in memory) inside this JVM, presses keys on its Canvas and reads or writes the game's static fields.
 * The emulator holds one MIDlet per JVM, so each test class runs in a JVM of its own (see pom.xml).
 * The game's classes come from the emulator's class loader: reach them only through cls/get/num/set,
 * never by naming GameCanvas in a test (that would be another copy of the class, with other statics).
 * Keys: -1 up, -2 down, -3 left, -4 right, -5 fire, -6 left soft, -7 right soft, 48..57 digits, 42 *, 35 #.
 */
public final class Emulator {
    public static MIDlet midlet;
    public static Canvas canvas;

    /** Starts the MIDlet (once per JVM) and waits until its Canvas is on screen. */
    public static synchronized void start() {
        if (midlet != null) return;
        Thread t = new Thread(() -> org.microemu.app.Headless.main(
                new String[] {"--rms", "memory", "--appclasspath", "target/classes", "GLoftGANG"}), "emulator");
        t.setDaemon(true);
        t.start();
        // A MIDlet that fails to start ("Error starting MIDlet" in the log above) ends here after 20 s.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GLoftGANG"), 20000);
        midlet = MIDletBridge.getCurrentMIDlet();
        waitFor(() -> current() instanceof Canvas, 20000);
        canvas = (Canvas) current();
    }

    /** What the MIDlet shows. Not Display.getDisplay(midlet): called before the MIDlet's own first call, that
     * makes a second Display which replaces the MIDlet's, so the game's setCurrent is never seen. */
    private static Object current() {
        DisplayAccess d = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        return d == null ? null : d.getCurrent();
    }

    /**
     * True once the MIDlet has been destroyed (notifyDestroyed): in this JVM the emulator does not exit
     * then, it destroys the MIDlet and shows its own launcher, which becomes the current MIDlet.
     */
    public static boolean destroyed() {
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    /** Presses the key for one frame of the game, then releases it and lets one more frame run. */
    public static void key(int code) {
        press(code);
        frame();
        release(code);
        frame();
    }

    /** Waits until the game thread has run its next frame. */
    public static void frame() {
        int counter = num("frameCounter");
        waitFor(() -> num("frameCounter") != counter, 5000);
        sleep(20);
    }

    public static void press(int code) {
        call("keyPressed", code);
    }

    public static void release(int code) {
        call("keyReleased", code);
    }

    private static void call(String name, int code) {
        try {
            Method m = Canvas.class.getDeclaredMethod(name, int.class);
            m.setAccessible(true);
            m.invoke(canvas, code);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** A class of the game, as loaded by the emulator's MIDlet class loader. */
    public static Class<?> cls(String name) {
        try {
            return Class.forName(name, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** "field" is a static field of GameCanvas, "Class.field" one of another class of the game. */
    private static Field field(String field) {
        int dot = field.indexOf('.');
        try {
            Field f = cls(dot < 0 ? "GameCanvas" : field.substring(0, dot)).getDeclaredField(field.substring(dot + 1));
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }

    public static Object get(String field) {
        try {
            return field(field).get(null);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public static int num(String field) {
        return ((Number) get(field)).intValue();
    }

    public static void set(String field, Object value) {
        try {
            field(field).set(null, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** The colour (0xRRGGBB) of a pixel of the phone's screen, as last painted. */
    public static int pixel(int x, int y) {
        int[] rgb = new int[1];
        org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** Polls the condition every 20 ms; throws AssertionError when it is still false after timeoutMs. */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out after " + timeoutMs + " ms");
            sleep(20);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
