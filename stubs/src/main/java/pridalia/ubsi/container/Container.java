// Stand-in for the framework's container, the host that loads services (its maker's program can't be
// had): it deploys service classes in this process and runs requests on their @USEntry methods. Its
// main starts the MongoDB stand-in, deploys the transaction service and the participant stand-in,
// and takes requests typed one a line: service entry params (JSON values separated by commas).
package pridalia.ubsi.container;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bson.Document;

import pridalia.ubsi.annotation.USEntry;
import pridalia.ubsi.common.Util;
import pridalia.ubsi.consumer.Context;
import pridalia.ubsi.participant.Participant;

public class Container {

    public static final String HOST = "localhost";
    public static final int PORT = 7112;

    static final Map<String, Object> services = new ConcurrentHashMap<>();

    /** Deploys a service under a name: an instance, then its static init(ServiceContext) if any. */
    public static void deploy(String name, Class<?> cls) throws Exception {
        services.put(name, cls.getDeclaredConstructor().newInstance());
        invoke(cls, "init", name);
    }

    /** Removes a deployed service and runs its static close(ServiceContext) if any. */
    public static void close(String name) throws Exception {
        Object service = services.remove(name);
        if (service != null)
            invoke(service.getClass(), "close", name);
    }

    static void invoke(Class<?> cls, String method, String name) throws Exception {
        try {
            cls.getMethod(method, ServiceContext.class).invoke(null, new ServiceContext(name, null));
        } catch (NoSuchMethodException e) {
            // the service has no such step
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ee ? ee : e;
        }
    }

    /** Runs the entry (entryAndParams[0]) of a deployed service with the rest as its params. */
    public static Object run(String service, Map header, Object[] entryAndParams) throws Exception {
        Object inst = services.get(service);
        if (inst == null)
            throw new Exception("service not found: " + service);
        for (Method m : inst.getClass().getMethods()) {
            if (!m.getName().equals(entryAndParams[0]) || !m.isAnnotationPresent(USEntry.class))
                continue;
            Class<?>[] types = m.getParameterTypes();
            if (types.length != entryAndParams.length)
                throw new Exception("invalid params: " + service + "." + m.getName());
            Object[] args = new Object[types.length];
            args[0] = new ServiceContext(service, header);
            for (int i = 1; i < args.length; i++)
                args[i] = convert(entryAndParams[i], types[i]);
            try {
                return m.invoke(inst, args);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof Exception ee ? ee : e;
            }
        }
        throw new Exception("entry not found: " + service + "." + entryAndParams[0]);
    }

    static Object convert(Object value, Class<?> type) {
        if (value instanceof Object[] array && List.class.isAssignableFrom(type))
            return Util.toList(array);
        if (value instanceof Number n && (type == int.class || type == Integer.class))
            return n.intValue();
        return value;
    }

    /** JSON arrays as Object[], deep. */
    static Object toArray(Object value) {
        if (!(value instanceof List<?> list))
            return value;
        return list.stream().map(Container::toArray).toArray();
    }

    public static void main(String[] args) throws Exception {
        MongoServer mongo = null;
        if (System.getProperty("mongodb.uri") == null) {
            mongo = new MongoServer(new MemoryBackend());
            mongo.bind("127.0.0.1", 0);
            System.setProperty("mongodb.uri", mongo.getConnectionString());
        }
        deploy("transaction", Class.forName("pridalia.service.ubsi.transaction.Service"));
        deploy("participant", Participant.class);
        System.out.println("ready: service entry params");

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+", 3);
            if (words[0].isEmpty())
                continue;
            try {
                if (words.length < 2)
                    throw new Exception("usage: service entry params");
                Object[] params = (Object[]) toArray(words.length < 3 ? List.of()
                        : Document.parse("{p: [" + words[2] + "]}").getList("p", Object.class));
                Object[] entryAndParams = new Object[params.length + 1];
                entryAndParams[0] = words[1];
                System.arraycopy(params, 0, entryAndParams, 1, params.length);
                String json = new Document("r", Util.array2List(Context.request(words[0], entryAndParams).call())).toJson();
                System.out.println(json.substring(json.indexOf(':') + 2, json.length() - 1));
            } catch (Exception e) {
                System.out.println("error: " + e.getMessage());
            }
        }

        close("participant");
        close("transaction");
        if (mongo != null)
            mongo.shutdown();
    }
}
