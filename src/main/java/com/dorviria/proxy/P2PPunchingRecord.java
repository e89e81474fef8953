/*
 * Records the outcome of one punching attempt toward a target peer: connection and read flags, a
 * status code, the exchanged candidates, round-trip times, location and provider details and a
 * message RTT cost. It is filled through setters and add methods, then passed to a task info's
 * addP2PPunchingInfo, whose toJsonString reads the target ID, flags and status code and, with the
 * extended flag, the candidates and RTT cost.
 */
package com.dorviria.proxy;

import java.util.ArrayList;
import java.util.List;

public class P2PPunchingRecord {

    /**
     * Null until set; org.json drops a key put with a null value, so an unset ID leaves the target
     * key out of the logged record.
     */
    private String mTargetMomoID;
    /**
     * Both flags and the status code have defaults, so they appear in the log even if never set.
     */
    private boolean mConnected = false;
    private boolean mIsReadSuccess = false;
    private String mStatusCode = "";

    /**
     * The getters return these lists themselves, not copies, so entries added through a getter
     * also reach the log; additions keep their order and allow duplicates.
     */
    private ArrayList<String> mLocalCandidateArray = new ArrayList<>();
    private ArrayList<String> mRemoteCandidateArray = new ArrayList<>();
    private ArrayList<Long> mRoundTripTimeArray = new ArrayList<>();

    private String mRemoteNetworkProvider;
    private String mRemoteLocation;
    private String mLocalNetworkProvider;
    private String mLocalLocation;
    private long mMessageRTTCost;

    public String getTargetMomoID() {
        return mTargetMomoID;
    }

    public void setTargetMomoID(String targetMomoID) {
        mTargetMomoID = targetMomoID;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public void setConnected(boolean connected) {
        mConnected = connected;
    }

    public boolean isReadSuccess() {
        return mIsReadSuccess;
    }

    public void setReadSuccess(boolean readSuccess) {
        mIsReadSuccess = readSuccess;
    }

    public String getStatusCode() {
        return mStatusCode;
    }

    public void setStatusCode(String statusCode) {
        mStatusCode = statusCode;
    }

    public void addLocalCandidate(String localCandidate) {
        mLocalCandidateArray.add(localCandidate);
    }

    public void addRemoteCandidate(String remoteCandidate) {
        mRemoteCandidateArray.add(remoteCandidate);
    }

    public List<String> getLocalCandidate() {
        return mLocalCandidateArray;
    }

    public List<String> getRemoteCandidate() {
        return mRemoteCandidateArray;
    }

    public ArrayList<Long> getRoundTripTime() {
        return mRoundTripTimeArray;
    }

    public void addRoundTripTime(long roundTripTime) {
        mRoundTripTimeArray.add(roundTripTime);
    }

    public String getRemoteNetworkProvider() {
        return mRemoteNetworkProvider;
    }

    public void setRemoteNetworkProvider(String remoteNetworkProvider) {
        this.mRemoteNetworkProvider = remoteNetworkProvider;
    }

    public String getRemoteLocation() {
        return mRemoteLocation;
    }

    public void setRemoteLocation(String remoteLocation) {
        this.mRemoteLocation = remoteLocation;
    }

    public String getLocalNetworkProvider() {
        return mLocalNetworkProvider;
    }

    public void setLocalNetworkProvider(String localNetworkProvider) {
        this.mLocalNetworkProvider = localNetworkProvider;
    }

    public String getLocalLocation() {
        return mLocalLocation;
    }

    public void setLocalLocation(String localLocation) {
        this.mLocalLocation = localLocation;
    }

    public long getMessageRTTCost() {
        return mMessageRTTCost;
    }

    public void setMessageRTTCost(long messageRTTCost) {
        this.mMessageRTTCost = messageRTTCost;
    }
}
