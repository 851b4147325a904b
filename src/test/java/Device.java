import java.lang.reflect.Proxy;
import java.util.Hashtable;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/**
 * Starts MicroEmulator's headless device once, so that images, fonts and record stores work in a test. The
 * host is wrapped so that a test gives the descriptor properties and sees the URL a platform request hands it.
 */
final class Device {
    /**
     * start is guarded and synchronized, so Headless.main runs once per JVM however many tests
     * call it.
     */
    private static boolean started;
    /** Descriptor properties by name, as a JAD gives them. */
    static final Hashtable properties = new Hashtable();
    /** The last URL handed to the host; the request is not carried out. */
    static String requested;
    /** Run inside each platform request, as a host that pauses and resumes the MIDlet around it. */
    static Runnable onRequest;

    static synchronized void start() {
        if (!started) {
            org.microemu.app.Headless.main(new String[0]);
            final MicroEmulator host = MIDletBridge.getMicroEmulator();
            // The proxy intercepts only getAppProperty and platformRequest; every other call goes
            // to the original host.
            MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Device.class.getClassLoader(),
                    new Class[] { MicroEmulator.class }, (proxy, m, a) -> {
                        // Names not in properties fall through to the host's own descriptor.
                        if (m.getName().equals("getAppProperty") && properties.containsKey(a[0])) {
                            return properties.get(a[0]);
                        }
                        if (m.getName().equals("platformRequest")) {
                            requested = (String) a[0];
                            if (onRequest != null) {
                                onRequest.run();
                            }
                            // In MIDP, a false result from platformRequest means the MIDlet need
                            // not exit before the request is handled.
                            return Boolean.FALSE;
                        }
                        return m.invoke(host, a);
                    }));
            started = true;
        }
    }
}
