// Stand-in for the framework's MongoDB helpers (its maker's package can't be had).
package pridalia.ubsi.common;

import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

public class MongoUtil {

    /** The matching documents; sort and projection may be null, limit 0 means no limit. */
    public static List<Document> query(MongoCollection<Document> col, Bson filter, Bson sort,
                                       int skip, int limit, Bson projection) {
        FindIterable<Document> found = col.find(filter).skip(skip).limit(limit);
        if (sort != null)
            found.sort(sort);
        if (projection != null)
            found.projection(projection);
        return found.into(new ArrayList<>());
    }
}
