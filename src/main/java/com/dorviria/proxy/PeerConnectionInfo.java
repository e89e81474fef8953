/*
 * Plain holder for one peer connection's target ID, downloaded bytes, message timing, state and
 * connected flag, with public fields and an enum of connection stages.
 */
package com.dorviria.proxy;

public class PeerConnectionInfo {

    /**
     * Constants are listed in declaration order, so adding one in the middle shifts the ordinal of
     * every later constant.
     */
    public enum PeerConnectionState {
        PEERCONNECTIONSTATE_INITED,
        PEERCONNECTIONSTATE_CONNECT_CREATE_OFFER,
        PEERCONNECTIONSTATE_CONNECT_SEND_OFFER,
        PEERCONNECTIONSTATE_CONNECT_SEND_CANDIDATE,
        PEERCONNECTIONSTATE_CONNECT_RECV_ANSWER,
        PEERCONNECTIONSTATE_CONNECT_RECV_CANDIDATE,
        PEERCONNECTIONSTATE_CONNECT_CREATE_ANSWER,
        PEERCONNECTIONSTATE_CONNECT_RECV_OFFER,
        PEERCONNECTIONSTATE_CONNECT_SEND_ANSWER,
        PEERCONNECTIONSTATE_CONNECT_SUCCESS,
        PEERCONNECTIONSTATE_CONNECT_FAILED,
        PEERCONNECTIONSTATE_CONNECT_REMOTE_OFFLINE,
        PEERCONNECTIONSTATE_CONNECT_TIMEOUT,
        PEERCONNECTIONSTATE_SEND_REQUEST,
        PEERCONNECTIONSTATE_RECV_RESPONSE,
        PEERCONNECTIONSTATE_RECV_ERROR,
        PEERCONNECTIONSTATE_SEND_STOP_REQUEST,
        PEERCONNECTIONSTATE_RECV_STOP_RESPONSE,
        PEERCONNECTIONSTATE_DISCONNECT_TRANSFER_SLOWER
    }

    public String mTargetMomoID;
    public long mDownloadedBytes;
    public long mConnectMessageTime;
    /**
     * Stored as a plain int; nothing in this class ties it to PeerConnectionState.
     */
    public int mState;
    public boolean mConnected;
}
