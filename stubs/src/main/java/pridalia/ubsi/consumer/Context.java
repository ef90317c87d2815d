// Stand-in for the framework's request (its maker's package can't be had): requests run in-process
// on the services deployed in the container stand-in.
package pridalia.ubsi.consumer;

import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.bson.types.ObjectId;

import pridalia.ubsi.container.Container;

public class Context {

    final String service;
    final Object[] entryAndParams;
    final String reqID = new ObjectId().toHexString();
    Map header;
    int timeout;

    Context(String service, Object[] entryAndParams) {
        this.service = service;
        this.entryAndParams = entryAndParams;
    }

    /** A request to the service's entry: the entry name first, then its params. */
    public static Context request(String service, Object... entryAndParams) {
        return new Context(service, entryAndParams);
    }

    public void setHeader(Map header) { this.header = header; }

    /** Seconds the call may run before it fails; 0 is no limit. */
    public void setTimeout(int seconds) { this.timeout = seconds; }

    public String getReqID() { return reqID; }

    /** Calls the service wherever it is deployed. */
    public Object call() throws Exception {
        FutureTask<Object> task = new FutureTask<>(() -> Container.run(service, header, entryAndParams));
        new Thread(task, "request-" + reqID).start();
        try {
            return task.get(timeout > 0 ? timeout : Long.MAX_VALUE, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            task.cancel(true);
            throw new Exception("request timeout: " + service);
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception ee ? ee : e;
        }
    }

    /** Calls the service in the container at host#port only. */
    public Object direct(String host, int port) throws Exception {
        if (!Container.HOST.equals(host) || Container.PORT != port)
            throw new Exception("container unreachable: " + host + "#" + port);
        return call();
    }
}
