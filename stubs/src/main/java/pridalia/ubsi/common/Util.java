// Stand-in for the framework's helpers (its maker's package can't be had).
package pridalia.ubsi.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.bson.Document;

public class Util {

    /** Arrays and collections become ArrayLists and maps LinkedHashMaps, deep; other values stay. */
    public static Object array2List(Object value) {
        if (value instanceof Object[] array)
            return array2List(Arrays.asList(array));
        if (value instanceof Collection<?> col) {
            List<Object> list = new ArrayList<>();
            for (Object v : col)
                list.add(array2List(v));
            return list;
        }
        if (value instanceof Map<?, ?> map) {
            Map<Object, Object> res = new LinkedHashMap<>();
            map.forEach((k, v) -> res.put(k, array2List(v)));
            return res;
        }
        return value;
    }

    public static List<Object> toList(Object[] array) {
        return array == null ? null : new ArrayList<>(Arrays.asList(array));
    }

    /** The pattern of a fuzzy query: text taken literally, anchored at the start and/or end if asked. */
    public static Pattern fuzzyMatch(String text, boolean matchHead, boolean matchTail, boolean ignoreCase) {
        return Pattern.compile((matchHead ? "^" : "") + Pattern.quote(text) + (matchTail ? "$" : ""),
                ignoreCase ? Pattern.CASE_INSENSITIVE : 0);
    }

    /** A document from [ "field", value, ... ]. */
    public static Document toBson(Object[] pairs) throws Exception {
        if (pairs.length % 2 != 0)
            throw new Exception("invalid bson pairs");
        Document doc = new Document();
        for (int i = 0; i < pairs.length; i += 2) {
            if (!(pairs[i] instanceof String field))
                throw new Exception("invalid bson field: " + pairs[i]);
            doc.append(field, pairs[i + 1]);
        }
        return doc;
    }
}
