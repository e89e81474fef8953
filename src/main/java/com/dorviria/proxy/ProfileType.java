/*
 * Integer codes for the three profiles that select MP2PVodTaskInfo's logged blocks.
 */
package com.dorviria.proxy;

public class ProfileType {
    public static final int VOD_P2P_PROFILE_NOARMAL = 0;
    public static final int VOD_P2P_PROFILE_TRACKER = 1;
    public static final int VOD_P2P_PROFILE_STUN = 2;
}
