/*
 * Checks that the DNS lookup answers an empty string while no context is held. Once a context is
 * set, it answers the active network's DNS servers, comma-joined in the order they were added. The
 * teardown clears the held context so that later tests start without one.
 */
package com.dorviria.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;

import com.dorviria.proxy.ProxyContextHolder;

import java.net.InetAddress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkHelperTest {

    @After
    public void tearDown() {
        ProxyContextHolder.init(null);
    }

    @Test
    public void dnsServersOfTheActiveNetwork() throws Exception {
        // With no context held the lookup fails inside and answers "".
        assertEquals("", NetworkHelper.getDNS());

        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties properties = new LinkProperties();
        properties.addDnsServer(InetAddress.getByName("8.8.8.8"));
        properties.addDnsServer(InetAddress.getByName("1.1.1.1"));
        shadowOf(manager).setLinkProperties(manager.getActiveNetwork(), properties);
        ProxyContextHolder.init(context);
        assertEquals("8.8.8.8,1.1.1.1", NetworkHelper.getDNS());
    }
}
