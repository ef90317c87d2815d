// Stand-in for the framework's global lock (its maker's package can't be had): in-process only.
package pridalia.ubsi.common;

import java.util.HashSet;
import java.util.Set;

public class GlobalLock implements AutoCloseable {

    static final Set<String> held = new HashSet<>();

    final String name;

    GlobalLock(String name) { this.name = name; }

    /** Waits at most the given seconds for the named lock, and throws when it can't have it. */
    public static GlobalLock lock(String name, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        synchronized (held) {
            while (!held.add(name)) {
                long wait = end - System.currentTimeMillis();
                if (wait <= 0)
                    throw new Exception("lock timeout: " + name);
                held.wait(wait);
            }
        }
        return new GlobalLock(name);
    }

    @Override
    public void close() {
        synchronized (held) {
            held.remove(name);
            held.notifyAll();
        }
    }
}
