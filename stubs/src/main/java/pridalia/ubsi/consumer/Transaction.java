// Stand-in for the framework's transaction helpers (its maker's package can't be had).
package pridalia.ubsi.consumer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Transaction {

    static final Pattern INITIATOR = Pattern.compile("ubsi://([^#/]+)#(\\d{1,5})/([^/]+)/([^/]+)");

    /** The transaction header that a request carries. */
    public static class ReqHeader {
        public String trid;
        public int stage;
    }

    /** ubsi://host#port/service/entry as { host, Integer port, service, entry }, null for anything else. */
    public static Object[] checkInitiator(String initiator) {
        Matcher m = INITIATOR.matcher(initiator == null ? "" : initiator);
        if (!m.matches())
            return null;
        return new Object[] { m.group(1), Integer.valueOf(m.group(2)), m.group(3), m.group(4) };
    }

    /** The timeout in seconds. */
    public static int checkTimeout(int timeout) throws Exception {
        if (timeout <= 0)
            throw new Exception("invalid timeout");
        return timeout;
    }
}
