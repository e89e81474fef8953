/*
 * Fills an MP2PVodTaskInfo from a JSON task report using lenient optX readers, so absent keys fall
 * back to 0, false or "" instead of throwing. It stamps the local report time, copies end reason,
 * identity, URL, range, sizes, upload rate, timings and rates, walks the peer connection array
 * when one is reported, then sets the file size and own peer ID. The surrounding try swallows what
 * the lenient readers cannot prevent, such as a wrong info type.
 */
package com.dorviria.task;

import com.dorviria.proxy.ITaskInfo;
import com.dorviria.proxy.MP2PVodTaskInfo;
import com.dorviria.proxy.PeerConnectionInfo;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class MP2PVodTaskJsonParser {
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd-HH-mm-ss-SSS");

    public static void parse(ITaskInfo in_info, JSONObject json)
    {
        // Because lenient readers do not throw on absent keys, most fields end up set even for a
        // sparse payload.
        try{
            MP2PVodTaskInfo info = (MP2PVodTaskInfo) in_info;
            info.mReportTime = DATE_FORMAT.format(new Date());
            info.mReportCpuTime = System.currentTimeMillis();
            info.mEndReasonCode = json.optInt("mEndReasonCode");
            info.mEndReasonSubCode= json.optInt("mEndReasonSubCode");
            info.mEndReasonStr = json.optString("mEndReasonStr");

            info.mTransferType = json.optInt("mTransferType");
            info.mTaskId = json.optInt("mTaskId");
            info.mStatus = json.optInt("mStatus");

            info.mKey = json.optString("mKey");
            info.mUrl = json.optString("mUrl");
            info.mPriority = json.optInt("mPriority");
            info.mRequireStart = json.optLong("mRequestStart");
            info.mRequireSize = json.optLong("mRequestSize");
            info.mRequireDuration = json.optLong("mRequestDuration");

            info.mDownloadedSize = json.optLong("mDownloadedSize");
            info.mCurrentDownloadedSize = json.optLong("mCurrentDownloadedSize");
            // Upload rate is only read by this parser among the task parsers.
            info.mUploadRate = json.optLong("mUploadRate");
            info.mUploadedSize = json.optLong("mUploadedSize");
            info.mDownloadedDuration = json.optLong("mDownloadedDuration");

            info.mConnectUsedTime = json.optLong("mConnectUsedTime");
            info.mUsedTime = json.optLong("mUsedTime");
            info.mCurrentUseTime = json.optLong("mCurrentUseTime");
            info.mCompleteTimestamp = json.optLong("mCompleteTimestamp");

            info.mDownloadRate = json.optLong("mDownloadRate");
            info.mDownloadLimitRate = json.optLong("mDownloadLimitRate");
            info.mAverageRate = json.optLong("mAverageRate");

            info.mWaitTime = json.optLong("mWaitTime");
            info.mAddTimestamp = json.optLong("mAddTimestamp");
            info.mExitTimestamp = json.optLong("mExitTimestamp");
            info.mSessionID = json.optString("mSessionID");
            info.mFirstWriteTimestamp = json.optLong("mFirstWriteTimestamp");
            info.mIsFirstNetworkPacket = json.optBoolean("mIsFirstNetworkPacket");
            info.mPreloadThreadNumber = json.optInt("mPreloadThreadNumber");

            info.mGetFileSizeCost = json.optInt("mGetFileSizeCost");
            int peerConnectionCount;
            // optInt returns 0 when the count is absent, which skips the loop entirely.
            if(info.mTaskId != -1 &&
                    0 != (peerConnectionCount = json.optInt("mPeerConnectionCount"))
                    )
            {
                // optJSONArray gives null when the key is absent or not an array; length() then
                // throws, the outer catch absorbs it, and the file size and own peer ID below stay
                // unset.
                JSONArray jsonArray = json.optJSONArray("mPeerConnectionArray");
                for (int i = 0; i < jsonArray.length(); i++) {
                    PeerConnectionInfo peerConnectionInfo = new PeerConnectionInfo();
                    JSONObject object = jsonArray.getJSONObject(i);
                    peerConnectionInfo.mTargetMomoID = object.optString("mTargetUserID");
                    peerConnectionInfo.mDownloadedBytes = object.optLong("mDownloadedBytes");
                }
            }
            // Defaults to 0 when mFileSize is absent.
            info.setFileSize(json.optLong("mFileSize"));
            // Explicit "" fallback keeps the own peer ID non-null when mOwnPeer is absent.
            info.setOwnPeerID(json.optString("mOwnPeer", ""));
        }catch (Exception e)
        {
        }
    }
}
