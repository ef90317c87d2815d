// Stand-in for the framework's service context (its maker's package can't be had).
package pridalia.ubsi.container;

import java.util.Map;

import pridalia.ubsi.consumer.Logger;

public class ServiceContext {

    final Logger logger;
    final Map header;

    public ServiceContext(String service, Map header) {
        this.logger = new Logger(service);
        this.header = header;
    }

    public Logger getLogger() { return logger; }

    /** A value of the header that the caller set, or null. */
    public Object getHeader(String key) { return header == null ? null : header.get(key); }
}
