/*
 * Map from value keys to values that keeps insertion order. The String overloads wrap the key in
 * an NCString, so lookups depend on NCString equality and hashing. Typed getters fetch a value and
 * convert it through as, passing the key for error reporting; NativeService reads reply maps
 * through them.
 */
package com.adobe.versioncue.nativecomm.msg;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class NCMap extends NCType {

    private final LinkedHashMap<NCType, NCType> map = new LinkedHashMap<NCType, NCType>();

    public int getType() {
        return 7;
    }

    public NCMap put(NCType key, NCType value) {
        // An equal key replaces the old value but keeps its original place in the iteration order.
        map.put(key, value);
        return this;
    }

    public NCMap put(String key, NCType value) {
        return put(new NCString(key), value);
    }

    public NCMap put(String key, boolean value) {
        // Uses the shared NCBool instances, so no new boolean objects are made.
        return put(key, NCBool.getBoolean(value));
    }

    public NCMap put(String key, int value) {
        return put(key, new NCInt(value));
    }

    public NCMap put(String key, long value) {
        return put(key, new NCLong(value));
    }

    public NCMap put(String key, double value) {
        return put(key, new NCDouble(value));
    }

    public NCMap put(String key, String value) {
        return put(key, new NCString(value));
    }

    public NCMap put(String key, ByteBuffer value) {
        // NCData duplicates the buffer: position and limit are taken now, but the bytes stay
        // shared with the caller.
        return put(key, new NCData(value));
    }

    public NCMap put(String key, INCExternalizable value) {
        // externalize runs once, at put time.
        return put(key, value.externalize());
    }

    public NCType get(String key) {
        // Returns null when the key is absent.
        return map.get(new NCString(key));
    }

    public boolean containsKey(String key) {
        return map.containsKey(new NCString(key));
    }

    public int size() {
        return map.size();
    }

    public void clear() {
        map.clear();
    }

    public Set<Map.Entry<NCType, NCType>> entrySet() {
        // The live entry view: changes through it write through to the map.
        return map.entrySet();
    }

    public boolean getBool(String key) throws BadMessageException {
        return as(get(key), NCBool.class, key).booleanValue();
    }

    public int getInt(String key) throws BadMessageException {
        // Accepts any NCNumber, so an NCDouble 3.7 gives 3; getLong and getDouble convert the same
        // way.
        return as(get(key), NCNumber.class, key).intValue();
    }

    public long getLong(String key) throws BadMessageException {
        return as(get(key), NCNumber.class, key).longValue();
    }

    public double getDouble(String key) throws BadMessageException {
        return as(get(key), NCNumber.class, key).doubleValue();
    }

    public String getString(String key) throws BadMessageException {
        return as(get(key), NCString.class, key).string();
    }

    public ByteBuffer getBytes(String key) throws BadMessageException {
        return as(get(key), NCData.class, key).bytes();
    }

    public byte[] getByteArray(String key) throws BadMessageException {
        return as(get(key), NCData.class, key).byteArray();
    }

    public NCList getList(String key) throws BadMessageException {
        return as(get(key), NCList.class, key);
    }

    public NCMap getMap(String key) throws BadMessageException {
        return as(get(key), NCMap.class, key);
    }

    @Override
    public boolean equals(Object o) {
        // Equality ignores order: two maps with the same entries are equal however they were
        // filled.
        return o instanceof NCMap && map.equals(((NCMap) o).map);
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }

    @Override
    public String toString() {
        return map.toString();
    }
}
