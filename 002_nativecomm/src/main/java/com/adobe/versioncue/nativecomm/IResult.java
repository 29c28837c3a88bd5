/*
 * Typed read access to the reply map of a successful call. Its getters mirror the NCMap getters of
 * the same names, which throw BadMessageException when a value is not of the requested kind.
 */
package com.adobe.versioncue.nativecomm;

import com.adobe.versioncue.nativecomm.msg.BadMessageException;
import com.adobe.versioncue.nativecomm.msg.NCList;
import com.adobe.versioncue.nativecomm.msg.NCMap;
import com.adobe.versioncue.nativecomm.msg.NCType;

import java.nio.ByteBuffer;

/** The reply map of a successful request. */
public interface IResult {

    INativeService processPool();

    INativeService service();

    String call();

    NCMap results();

    NCType get(String key);

    boolean getBool(String key) throws BadMessageException;

    byte[] getByteArray(String key) throws BadMessageException;

    ByteBuffer getBytes(String key) throws BadMessageException;

    double getDouble(String key) throws BadMessageException;

    int getInt(String key) throws BadMessageException;

    NCList getList(String key) throws BadMessageException;

    long getLong(String key) throws BadMessageException;

    NCMap getMap(String key) throws BadMessageException;

    String getString(String key) throws BadMessageException;
}
