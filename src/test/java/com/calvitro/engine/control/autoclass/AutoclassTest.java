package com.calvitro.engine.control.autoclass;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import sun.misc.BASE64Encoder;

public class AutoclassTest {

    @Test
    public void storedDescriptionIsDecodedFromBase64() {
        String desc = "Monthly sales by region, one line per shop; totals at the end of every region group.";
        MaxReportsTypeImpl report = new MaxReportsTypeImpl();
        report.setreportDesc(new BASE64Encoder().encodeBuffer(desc.getBytes()));
        assertEquals(desc, report.getreportDesc());
    }

    @Test
    public void md5OfKnownString() {
        assertEquals("900150983CD24FB0D6963F7D28E17F72", new MD5().getMD5ofStr("abc"));
    }
}
