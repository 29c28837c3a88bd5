package com.adobe.versioncue.internal.nativecomm;

import static org.junit.Assert.assertEquals;

import com.adobe.versioncue.internal.nativecomm.io.Serializer;
import com.adobe.versioncue.nativecomm.msg.NCBool;
import com.adobe.versioncue.nativecomm.msg.NCData;
import com.adobe.versioncue.nativecomm.msg.NCDate;
import com.adobe.versioncue.nativecomm.msg.NCDouble;
import com.adobe.versioncue.nativecomm.msg.NCInt;
import com.adobe.versioncue.nativecomm.msg.NCList;
import com.adobe.versioncue.nativecomm.msg.NCLong;
import com.adobe.versioncue.nativecomm.msg.NCMap;
import com.adobe.versioncue.nativecomm.msg.NCNull;
import com.adobe.versioncue.nativecomm.msg.NCString;
import com.adobe.versioncue.nativecomm.msg.NCType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class SerializerTest {

    @Test
    public void everyTypeTagRoundTrips() throws Exception {
        NCList all = new NCList(10).add(NCNull.INSTANCE).add(new NCInt(-7)).add(NCBool.TRUE)
                .add(new NCDouble(2.5)).add(new NCString("odd\u00e9")).add(new NCData(new byte[] { 1, 2, 3, 4, 5 }))
                .add(new NCList(1).add(new NCString("x"))).add(new NCMap().put("k", 1).put("b", false))
                .add(new NCLong(1L << 40)).add(new NCDate(1234567890123L));
        for (int tag = 0; tag < 10; ++tag)
            assertEquals(tag, all.get(tag).getType());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new Serializer(null, bytes).write(all).write(new NCString("end")).flush();
        Serializer in = new Serializer(new ByteArrayInputStream(bytes.toByteArray()), null);
        NCType read = in.read();
        assertEquals(all, read);
        assertEquals(new NCString("end"), in.read());
    }
}
