/*
 * Checks that the shared P2P module reports Wi-Fi as its network type until another type is set,
 * and then reports that type.
 */
package com.dorviria.p2p;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MP2PModuleTest {

    @Test
    public void networkTypeStartsAsWifiAndKeepsWhatIsSet() {
        MP2PModule module = MP2PModule.getInstance();
        assertEquals(MP2PModule.NETWORK_TYPE_WIFI, module.getNetworkType());
        module.setNetworkType(MP2PModule.NETWORK_TYPE_4G);
        assertEquals(MP2PModule.NETWORK_TYPE_4G, module.getNetworkType());
    }
}
