/*
 * Fills an MHttpTaskInfo from a JSON object describing an HTTP task, using strict getters for
 * every field. It stamps the report time locally, copies end reason, identity, request range,
 * sizes, timings, rates, HTTP and CDN details, then sets the DNS servers from the local network
 * helper rather than from the JSON. Parsing is all-or-prefix: the first missing or mistyped key
 * stops it silently.
 */
package com.dorviria.task;

import com.dorviria.network.NetworkHelper;
import com.dorviria.proxy.ITaskInfo;
import com.dorviria.proxy.MHttpTaskInfo;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class MHttpTaskJsonParser {
    /**
     * Pattern gives year, month and day, then hour, minute, second and milliseconds, separated by
     * hyphens.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd-HH-mm-ss-SSS");
    public static void parse(ITaskInfo in_info, JSONObject json)
    {
        // Each getX throws on a missing or wrongly typed key, and the exception is swallowed here,
        // so fields assigned before the failure keep their new values and later ones keep their
        // old.
        try{
            // A caller passing a different ITaskInfo type gets a ClassCastException, which is
            // swallowed too, leaving info untouched.
            MHttpTaskInfo info = (MHttpTaskInfo) in_info;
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
            // The JSON keys use "Request" while the fields use "Require".
            info.mRequireStart = json.getLong("mRequestStart");
            info.mRequireSize = json.getLong("mRequestSize");
            info.mRequireDuration = json.getLong("mRequestDuration");

            info.mDownloadedSize = json.getLong("mDownloadedSize");
            info.mCurrentDownloadedSize = json.getLong("mCurrentDownloadedSize");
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
            info.mUrl = json.getString("mUrl");
            info.mHttpHeader = json.getString("mHttpHeader");
            info.mTcpConnectUsedTime = json.getLong("mTcpConnectUsedTime");
            info.mDnsUsedTime = json.getLong("mDnsUsedTime");

            info.mHttpHeaderTime = json.getLong("mHttpHeaderTime");
            info.mHttpBodyTime = json.getLong("mHttpBodyTime");
            info.mHttpCode = json.getInt("mHttpCode");

            info.mCdnIp = json.getString("mCdnIp");
            // DNS servers come from the device, not the payload.
            info.mDNSServers = NetworkHelper.getDNS();
            info.setBusinessType(json.getInt("mBusinessType"));

        }catch(Exception e)
        {
        }
    }
}
