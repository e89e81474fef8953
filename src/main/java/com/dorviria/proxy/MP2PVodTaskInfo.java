/*
 * Collects the statistics of one peer-to-peer video-on-demand task and turns them into a single
 * JSON log string. Callers fill the inherited task fields and this class's tracker, STUN-probe and
 * punching data through setters and add methods, then call toJsonString once the values are final.
 * The profile type picks which block of P2P details is written: punching records for the normal
 * profile, tracker figures for the tracker profile and probe figures for the STUN profile. Two
 * flags further gate the punching records and the extended timing fields, and any exception during
 * building yields an empty string instead of JSON.
 */
package com.dorviria.proxy;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MP2PVodTaskInfo extends IP2PTaskInfo {

    /**
     * Starts as an empty string, not null; toJsonString does not write it.
     */
    private String mTargetPeerID = "";
    /**
     * Public and set directly by callers; toJsonString does not report it.
     */
    public int mPeerConnectionCount;
    /**
     * Grows through addP2PPunchingInfo in call order, duplicates included; a null entry makes the
     * serialization loop throw, which toJsonString turns into an empty string.
     */
    private List<P2PPunchingRecord> mP2PPunchingRecords = new ArrayList<>();

    /**
     * Reported as 10000 in tracker-profile logs unless setTrackerCost replaces it; the other
     * numeric fields start at zero.
     */
    private long mTrackerCost = 10000;
    private int mPeersCount = 0;
    private int mTrackerResult = 0;
    private String mTrackerErrorCode = "";
    private int mStunProberResult;
    private int mNumberOfRequestSent;
    private int mNumberOfResponseRecv;
    private int mSuccessPercent;
    private int mAverageRttMs;
    private int mNatType;
    private List<String> mSrflxList = new ArrayList<>();
    /**
     * Defaults to the normal profile, so only punching records can appear as a profile block until
     * the setter changes it; a value other than the three ProfileType constants selects no block.
     */
    private int mProfileType = ProfileType.VOD_P2P_PROFILE_NOARMAL;
    private int mPeerInitUseTime = 0;

    @Override
    public String toJsonString(boolean uploadP2PPunchingRecord, boolean uploadExtend, boolean useP2P) {
        JSONObject res = new JSONObject();
        try {
            res.put(MProxyLogKey.KEY_SESSION_ID, mSessionID);
            res.put(MProxyLogKey.KEY_TASK_ID, mTaskId);
            res.put(MProxyLogKey.KEY_FILE_KEY, mKey);
            res.put(MProxyLogKey.KEY_TRANSFER_TYPE, mTransferType);
            res.put(MProxyLogKey.KEY_DOWNLOAD_BYTES, mDownloadedSize);

            // Written as the integer 1 or 0 rather than a JSON boolean.
            if (useP2P) {
                res.put("use_p2p", 1);
            } else {
                res.put("use_p2p", 0);
            }

            // Both conditions must hold; under the tracker or STUN profile the records stay in
            // memory but are not written, whatever the flag.
            if (mProfileType == ProfileType.VOD_P2P_PROFILE_NOARMAL && uploadP2PPunchingRecord) {

                JSONArray punchingArray = new JSONArray();
                for (P2PPunchingRecord record : mP2PPunchingRecords) {
                    JSONObject p2pPunchingObj = new JSONObject();
                    p2pPunchingObj.put(MProxyLogKey.P2PLogKey.KEY_TARGET_MOMO_ID, record.getTargetMomoID());
                    p2pPunchingObj.put(MProxyLogKey.P2PLogKey.KEY_IS_CONNECTED, record.isConnected());
                    p2pPunchingObj.put(MProxyLogKey.P2PLogKey.KEY_IS_READ_SUCCESS, record.isReadSuccess());
                    p2pPunchingObj.put(MProxyLogKey.P2PLogKey.KEY_STATUS_CODE, record.getStatusCode());
                    // Candidate lists are wrapped in JSONArray so each entry becomes a string
                    // element; the record's round-trip times, locations and network providers are
                    // not serialized here.
                    if (uploadExtend) {
                        p2pPunchingObj.put(MProxyLogKey.P2PLogKey.KEY_LOCAL_CANDIDATE, new JSONArray(record.getLocalCandidate()));
                        p2pPunchingObj.put(MProxyLogKey.P2PLogKey.KEY_REMOTE_CANDIDATE, new JSONArray(record.getRemoteCandidate()));
                        p2pPunchingObj.put(MProxyLogKey.P2PLogKey.KEY_MESSAGE_RTT_COST, record.getMessageRTTCost());
                    }

                    punchingArray.put(p2pPunchingObj);
                }
                // An empty record list leaves the punching key out entirely rather than writing an
                // empty array, so a missing key means no attempts were added.
                if (!mP2PPunchingRecords.isEmpty()) {
                    res.put(MProxyLogKey.P2PLogKey.KEY_PUNCHING_RECORD, punchingArray);
                }
            }

            // Example: with uploadExtend false only the six base keys appear, plus punching
            // records for the normal profile; with it true under the STUN profile, the common
            // timing keys, the seven probe keys and connect cost are added, but no tracker keys.
            if (uploadExtend) {
                res.put(MProxyLogKey.KEY_TASK_END_CODE, mEndReasonCode);
                res.put(MProxyLogKey.KEY_TASK_END_REASON, mEndReasonStr);
                res.put(MProxyLogKey.KEY_DOWNLOADED_DURATION, mDownloadedDuration);
                res.put(MProxyLogKey.KEY_TASK_ADD_TIMESTAMP, mAddTimestamp);
                res.put(MProxyLogKey.KEY_TASK_WAIT_TIME, mWaitTime);
                res.put(MProxyLogKey.KEY_TASK_USE_COST, mUsedTime);
                res.put(MProxyLogKey.KEY_DOWNLOAD_BYTERATE, mAverageRate);
                res.put(MProxyLogKey.KEY_GET_FILE_COST, mGetFileSizeCost);
                // The profile constants differ, so at most one of the tracker and STUN blocks is
                // written per call.
                if (mProfileType == ProfileType.VOD_P2P_PROFILE_TRACKER) {
                    res.put(MProxyLogKey.P2PLogKey.KEY_TRACKER_COST, mTrackerCost);
                    res.put(MProxyLogKey.P2PLogKey.KEY_TRACKER_RESULT, mTrackerResult);
                    res.put(MProxyLogKey.P2PLogKey.KEY_PEERS_COUNT, mPeersCount);
                    res.put(MProxyLogKey.P2PLogKey.KEY_TRACKER_ERROR_CODE, mTrackerErrorCode);
                    res.put(MProxyLogKey.P2PLogKey.KEY_ALLPEER_INIT_USETIME, mPeerInitUseTime);
                }

                //stunprober
                if (mProfileType == ProfileType.VOD_P2P_PROFILE_STUN) {
                    res.put(MProxyLogKey.P2PLogKey.KEY_STUN_PROBER_RESULT, mStunProberResult);
                    res.put(MProxyLogKey.P2PLogKey.KEY_NUMBER_REQUEST_SENT, mNumberOfRequestSent);
                    res.put(MProxyLogKey.P2PLogKey.KEY_NUMBER_RESPONSE_RECV, mNumberOfResponseRecv);
                    res.put(MProxyLogKey.P2PLogKey.KEY_SUCCESS_PERCENT, mSuccessPercent);
                    res.put(MProxyLogKey.P2PLogKey.KEY_AVERAGE_RTT, mAverageRttMs);
                    res.put(MProxyLogKey.P2PLogKey.KEY_NAT_TYPE, mNatType);
                    // Wrapped in a JSONArray, as the candidates are: the framework's org.json
                    // would write a plain List as its toString().
                    res.put(MProxyLogKey.P2PLogKey.KEY_SRFLX_LIST, new JSONArray(mSrflxList));
                }

                // Written for every profile once uploadExtend is set, after any profile block.
                res.put(MProxyLogKey.KEY_CONNECT_COST, mConnectUsedTime);

            }

        } catch (JSONException e) {
            return "";
        } catch (Throwable t) {
            return "";
        }
        return res.toString();
    }

    @Override
    public void addP2PPunchingInfo(P2PPunchingRecord info) {
        // No null or duplicate check; the record is stored by reference, so later changes to it
        // show up in the next toJsonString.
        mP2PPunchingRecords.add(info);
    }

    @Override
    public String getTargetPeerID() {
        return mTargetPeerID;
    }

    @Override
    public void setTargetPeerID(String targetPeerID) {
        mTargetPeerID = targetPeerID;
    }

    public long getTrackerCost() {
        return mTrackerCost;
    }

    public void setTrackerCost(long trackerCost) {
        this.mTrackerCost = trackerCost;
    }

    public int getTrackerResult() {
        return mTrackerResult;
    }

    public void setTrackerResult(int trackerResult) {
        this.mTrackerResult = trackerResult;
    }

    public int getPeersCount() {
        return mPeersCount;
    }

    public void setPeersCount(int peersCount) {
        this.mPeersCount = peersCount;
    }

    public String getTrackerErrorCode() {
        return mTrackerErrorCode;
    }

    public void setTrackerErrorCode(String trackerErrorCode) {
        this.mTrackerErrorCode = trackerErrorCode;
    }

    public int getStunProberResut() {
        return mStunProberResult;
    }

    public void setStunProberResut(int stunProberResult) {
        this.mStunProberResult = stunProberResult;
    }

    public int getNumberOfRequestSent() {
        return mNumberOfRequestSent;
    }

    public void setNumberOfRequestSent(int numberOfRequestSent) {
        this.mNumberOfRequestSent = numberOfRequestSent;
    }

    public int getNumberOfResponseRecv() {
        return mNumberOfResponseRecv;
    }

    public void setNumberOfResponseRecv(int numberOfResponseRecv) {
        this.mNumberOfResponseRecv = numberOfResponseRecv;
    }

    public int getSuccessPercent() {
        return mSuccessPercent;
    }

    public void setSuccessPercent(int successPercent) {
        this.mSuccessPercent = successPercent;
    }

    public int getAverageRttMs() {
        return mAverageRttMs;
    }

    public void setAverageRttMs(int averageRttMs) {
        this.mAverageRttMs = averageRttMs;
    }

    public int getNatType() {
        return mNatType;
    }

    public void setNatType(int natType) {
        this.mNatType = natType;
    }

    /**
     * Returns the live list, so callers adding to it change what the next STUN-profile log writes.
     */
    public List<String> getSrflxList() {
        return mSrflxList;
    }

    /**
     * Keeps the given reference instead of copying it, so later addSrflxList calls append to the
     * caller's list.
     */
    public void setSrflxList(List<String> srflxList) {
        this.mSrflxList = srflxList;
    }

    public void addSrflxList(String srflx) {
        mSrflxList.add(srflx);
    }

    public int getProfileType() {
        return mProfileType;
    }

    /**
     * Decides which profile block toJsonString writes; compare against the ProfileType constants.
     */
    public void setProfileType(int profileType) {
        this.mProfileType = profileType;
    }

    public int getPeerInitUseTime() {
        return mPeerInitUseTime;
    }

    public void setPeerInitUseTime(int useTime) {
        this.mPeerInitUseTime = useTime;
    }
}
