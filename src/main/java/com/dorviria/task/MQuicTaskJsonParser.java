/*
 * Fills an MQuicTaskInfo from a JSON task report using only lenient optX readers, so missing keys
 * become 0, false or "" and never throw. It records only the formatted report time locally, then
 * copies end reason, identity, request range, sizes, timings, rates, the three sequence strings,
 * business type and error code. There is no try block, so a non-MQuicTaskInfo argument or a null
 * json reaches the caller as an exception.
 */
package com.dorviria.task;

import com.dorviria.proxy.ITaskInfo;
import com.dorviria.proxy.MQuicTaskInfo;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class MQuicTaskJsonParser {
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd-HH-mm-ss-SSS");
    public static void parse(ITaskInfo in_info, JSONObject json)
    {
        // The cast is the only step here that can fail on bad input, and its exception propagates
        // to the caller.
        MQuicTaskInfo info = (MQuicTaskInfo) in_info;
        info.mReportTime = DATE_FORMAT.format(new Date());

        info.mEndReasonCode = json.optInt("mEndReasonCode");
        info.mEndReasonSubCode= json.optInt("mEndReasonSubCode");
        info.mEndReasonStr = json.optString("mEndReasonStr");

        info.mTransferType = json.optInt("mTransferType");
        info.mTaskId = json.optInt("mTaskId");
        info.mStatus = json.optInt("mStatus");

        info.mKey = json.optString("mKey");
        info.mPriority = json.optInt("mPriority");
        info.mRequireStart = json.optLong("mRequestStart");
        info.mRequireSize = json.optLong("mRequestSize");
        info.mRequireDuration = json.optLong("mRequestDuration");

        info.mDownloadedSize = json.optLong("mDownloadedSize");
        info.mCurrentDownloadedSize = json.optLong("mCurrentDownloadedSize");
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

        // Sequences are kept as strings, "" when absent.
        info.mRequestSequence = json.optString("mRequestSequence");
        info.mResponseSequence = json.optString("mResponseSequence");
        info.mLastSequence = json.optString("mLastSequence");

        info.setBusinessType(json.optInt("mBusinessType"));
        // The explicit 0 default equals what the one-argument optInt would return.
        info.mErrorCode = json.optInt("mErrorCode", 0);
    }
}
