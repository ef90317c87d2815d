// Stand-in for the framework's logger (its maker's package can't be had): writes to standard error.
package pridalia.ubsi.consumer;

public class Logger {

    final String name;

    public Logger(String name) { this.name = name; }

    /** detail is a message or a Throwable, printed with its trace. */
    public void error(String tips, Object detail) {
        System.err.println("[ERROR] " + name + " " + tips + ": " + detail);
        if (detail instanceof Throwable e)
            e.printStackTrace();
    }
}
