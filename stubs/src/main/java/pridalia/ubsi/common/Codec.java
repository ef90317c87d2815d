// Stand-in for the framework's codec (its maker's package can't be had).
package pridalia.ubsi.common;

public class Codec {

    /** A value read back from MongoDB as plain mutable Java values, deep. */
    public static Object toObject(Object value) {
        return Util.array2List(value);
    }
}
