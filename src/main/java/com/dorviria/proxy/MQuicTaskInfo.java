/*
 * Task record for QUIC transfers that adds a public error code and returns null from toJsonString.
 */
package com.dorviria.proxy;

public class MQuicTaskInfo extends ITaskInfo {
    public int mErrorCode;

    @Override
    public String toJsonString(boolean uploadP2PPunchingRecord, boolean uploadExtend, boolean useP2P) {
        return null;
    }

    @Override
    public void addP2PPunchingInfo(P2PPunchingRecord info) {

    }
}
