package com.adobe.versioncue.nativecomm.msg;

/**
 * Base of all NComm message values. The type tag is what Serializer writes:
 * 0 null, 1 int, 2 bool, 3 double, 4 string, 5 data, 6 list, 7 map, 8 long, 9 date.
 */
public abstract class NCType {

    public abstract int getType();

    // typed access for NCMap and NCList
    static <T extends NCType> T as(NCType value, Class<T> type, Object where) throws BadMessageException {
        if (!type.isInstance(value)) {
            throw new BadMessageException("Expected " + type.getSimpleName() + " at <" + where + ">, got: " + value);
        }
        return type.cast(value);
    }
}
