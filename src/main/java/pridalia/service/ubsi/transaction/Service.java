/*
 * Connects to MongoDB using the mongodb.uri system property and starts a ServiceThread in init;
 * close stops that thread and then closes the client. The database gets a codec registry that adds
 * automatic POJO mapping to the default codecs, so plain classes can be stored and read without
 * hand-written codecs.
 */
package pridalia.service.ubsi.transaction;

import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

import org.bson.codecs.configuration.CodecRegistries;
import org.bson.codecs.pojo.PojoCodecProvider;

import pridalia.ubsi.container.ServiceContext;

/**
 * The service that the container loads: its entries are those of ServiceEntry.
 */
public class Service extends ServiceEntry {

    static MongoDatabase MongoDBInst;

    /** Delays in seconds before each retry of a failed branch. */
    static final int[] RETRY_TIME = { 10, 30, 60, 300, 600 };

    static MongoClient mongoClient;
    static ServiceThread serviceThread;

    public static void init(ServiceContext ctx) throws Exception {
        ConnectionString uri = new ConnectionString(System.getProperty("mongodb.uri", "mongodb://localhost:27017"));
        mongoClient = MongoClients.create(uri);
        MongoDBInst = mongoClient.getDatabase(uri.getDatabase() == null ? "transaction" : uri.getDatabase())
                .withCodecRegistry(CodecRegistries.fromRegistries(MongoClientSettings.getDefaultCodecRegistry(),
                        CodecRegistries.fromProviders(PojoCodecProvider.builder().automatic(true).build())));
        serviceThread = new ServiceThread(ctx);
        serviceThread.start();
    }

    public static void close(ServiceContext ctx) throws Exception {
        // close relies on init having run, since both fields stay null until then.
        serviceThread.close();
        mongoClient.close();
    }
}
