/*
 * Fills an MP2PLiveTaskInfo from a JSON task report, mostly with strict getters, and collects the
 * peer ID list and per-peer connection entries. While walking the connections it also pushes the
 * ID of each connected peer into the shared MTaskStats object, so parsing has a side effect
 * outside the info object. The fields read after the peer loops depend on those loops succeeding,
 * because any exception ends the whole parse silently.
 */
package com.dorviria.task;

import com.dorviria.proxy.ITaskInfo;
import com.dorviria.proxy.MP2PLiveTaskInfo;
import com.dorviria.proxy.PeerConnectionInfo;
import com.dorviria.proxystat.MTaskStats;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class MP2PLiveTaskJsonParser {
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd-HH-mm-ss-SSS");
    public static void parse(ITaskInfo in_info, JSONObject json)
    {
        // Strict getters throw on a missing key, and the catch below hides it, so a failure leaves
        // info partly updated.
        try{
            MP2PLiveTaskInfo info = (MP2PLiveTaskInfo) in_info;
            info.mReportTime = DATE_FORMAT.format(new Date());
            info.mReportCpuTime = System.currentTimeMillis();

            info.mEndReasonCode = json.getInt("mEndReasonCode");
            info.mEndReasonSubCode= json.getInt("mEndReasonSubCode");
            info.mEndReasonStr = json.getString("mEndReasonStr");
            info.mTransferType = json.getInt("mTransferType");
            info.mTaskId = json.getInt("mTaskId");
            info.mStatus = json.getInt("mStatus");
            info.mKey = json.getString("mKey");
            info.mPriority = json.getInt("mPriority");
            info.mRequireStart = json.getLong("mRequestStart");
            info.mRequireSize = json.getLong("mRequestSize");
            info.mRequireDuration = json.getLong("mRequestDuration");
            info.mDownloadedSize = json.getLong("mDownloadedSize");
            info.mCurrentDownloadedSize = json.getLong("mCurrentDownloadedSize");
            // Optional key: optLong yields 0 when it is absent, unlike the strict reads around it.
            info.mUploadedSize = json.optLong("mUploadedSize");
            info.mDownloadedDuration = json.getLong("mDownloadedDuration");
            info.mConnectUsedTime = json.getLong("mConnectUsedTime");
            info.mUsedTime = json.getLong("mUsedTime");
            info.mCurrentUseTime = json.getLong("mCurrentUseTime");
            info.mCompleteTimestamp = json.getLong("mCompleteTimestamp");
            info.mDownloadRate = json.getLong("mDownloadRate");
            info.mDownloadLimitRate = json.getLong("mDownloadLimitRate");
            info.mAverageRate = json.getLong("mAverageRate");
            info.mWaitTime = json.getLong("mWaitTime");
            info.mAddTimestamp = json.getLong("mAddTimestamp");
            info.mExitTimestamp = json.getLong("mExitTimestamp");
            info.mSessionID = json.getString("mSessionID");
            info.mFirstWriteTimestamp = json.getLong("mFirstWriteTimestamp");
            info.mIsFirstNetworkPacket = json.getBoolean("mIsFirstNetworkPacket");
            info.mPreloadThreadNumber = json.getInt("mPreloadThreadNumber");
            info.mGetFileSizeCost = json.getInt("mGetFileSizeCost");

            info.mPeerCount = json.getInt("mPeerCount");
            // The array length, not mPeerCount, bounds the loop, and IDs are appended to the
            // existing list, so parsing twice into the same info repeats them.
            if (info.mPeerCount > 0)
            {
                JSONArray jsonArray = json.getJSONArray("mPeerIDArray");
                for (int i = 0; i < jsonArray.length(); i++)
                    info.mPeerIDArray.add(jsonArray.getString(i));
            }
            int peerConnectionCount = 0;
            // Connections are read only when the task ID is not -1, the count key exists and is
            // nonzero; the count itself serves only this check.
            if(info.mTaskId != -1 && json.has("mPeerConnectionCount") &&
                    (peerConnectionCount = json.getInt("mPeerConnectionCount")) != 0)
            {
                JSONArray jsonArray = json.getJSONArray("mPeerConnectionArray");
                for (int i = 0; i < jsonArray.length(); i++) {
                    PeerConnectionInfo peerConnectionInfo = new PeerConnectionInfo();
                    JSONObject object = jsonArray.getJSONObject(i);
                    peerConnectionInfo.mTargetMomoID = object.getString("mTargetUserID");
                    int iceConnectionState = object.getInt("mIceConnectionState");
                    // An ICE state of 3 or below counts as connected, and each such entry
                    // overwrites the shared remote peer, so the last connected entry wins; with
                    // states 2, 5, 1 the third entry's ID is kept.
                    if(iceConnectionState <= 3)
                    {
                        peerConnectionInfo.mConnected = true;
                        MTaskStats.getInstance().setRemotePeer(peerConnectionInfo.mTargetMomoID);
                    }
                    // Called for every entry, connected or not, so the target ends up as the last
                    // entry's ID.
                    info.setTargetPeerID(peerConnectionInfo.mTargetMomoID);
                    peerConnectionInfo.mConnectMessageTime = object.getLong("mConnectMessageTime");
                    peerConnectionInfo.mState = object.getInt("mState");
                    // A missing byte count becomes 0 instead of aborting the parse.
                    peerConnectionInfo.mDownloadedBytes = object.optLong("mDownloadedBytes");
                    info.peerList.add(peerConnectionInfo);
                }
            }
            // Own peer ID, file size and business type are set only if every peer entry above
            // parsed without error.
            info.setOwnPeerID(json.getString("mOwnPeer"));
            info.mUsedPeer = json.getString("mUsedPeer");
            info.mConnectPeers = json.getInt("mConnectPeers");
            info.mUsedPeers = json.getInt("mUsedPeers");
            info.mPeerIp = json.getString("mPeerIp");
            info.setFileSize(json.getLong("mFileSize"));
            info.setBusinessType(json.getInt("mBusinessType"));

        }catch (Exception e)
        {
        }
    }
}
