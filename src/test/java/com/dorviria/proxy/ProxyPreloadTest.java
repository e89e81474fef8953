package com.dorviria.proxy;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProxyPreloadTest {

    @Test
    public void md5IsLowercaseHexWithPaddedBytes() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", ProxyPreload.md5("abc"));
    }
}
