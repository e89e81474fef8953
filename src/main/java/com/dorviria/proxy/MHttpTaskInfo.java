/*
 * Turns an HTTP download task into a JSON report string. The timing fields, status code, header,
 * CDN IP and DNS servers kept here are joined with the session, task, size and rate fields
 * inherited from ITaskInfo. Base keys are always written, and the cost and timestamp keys are
 * added only when uploadExtend is set.
 */
package com.dorviria.proxy;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 格式是不容改的
 */
public class MHttpTaskInfo extends ITaskInfo {

    public long mTcpConnectUsedTime;
    public long mDnsUsedTime;
    public long mHttpHeaderTime;
    public long mHttpBodyTime;

    public int mHttpCode;

    public String mHttpHeader;
    //IP
    public String mCdnIp;
    //DNS
    public String mDNSServers;

    /**
     * Empty: punching records passed to an HTTP task are dropped.
     */
    @Override
    public void addP2PPunchingInfo(P2PPunchingRecord info) {

    }

    @Override
    public String toJsonString(boolean uploadP2PPunchingRecord, boolean uploadExtend, boolean useP2P) {
        JSONObject object = new JSONObject();
        try {
            object.put("session_id",mSessionID);
            object.put("task_id", mTaskId);
            object.put("transfer_type", mTransferType);
            object.put("downloaded_bytes", mDownloadedSize);

            object.put("task_end_code", mEndReasonCode);
            object.put("task_end_reason", mEndReasonStr);

            object.put("http_status_code", mHttpCode);

            object.put("key", mKey);
            object.put("url", mUrl);
            object.put("http_header",mHttpHeader);
            object.put("cdn_ip", mCdnIp);
            object.put("dns_ip", mDNSServers);


            object.put("download_byterate", mAverageRate);

            // Written as 1 or 0 rather than a JSON boolean, so useP2P true gives "use_p2p":1.
            if (useP2P) {
                object.put("use_p2p", 1);
            } else {
                object.put("use_p2p", 0);
            }

            // With uploadExtend false, the report holds only the base keys and none of the costs
            // below.
            if (uploadExtend) {

                object.put("dns_cost", mDnsUsedTime);
                object.put("tcp_connect_cost", mTcpConnectUsedTime);
                object.put("http_header_cost", mHttpHeaderTime);
                object.put("first_packet_cost", mHttpBodyTime);

                object.put("downloaded_duration", mDownloadedDuration);

                object.put("task_add_timestamp", mAddTimestamp);
                object.put("task_wait_time", mWaitTime);
                object.put("task_use_cost", mUsedTime);

                object.put("get_file_cost", mGetFileSizeCost);
            }
        }
        catch (JSONException e) {

        }
        catch (Throwable throwable) {

        }

        // If a put throws, both catches drop the error and the keys added before it are still
        // serialized, so a string is always returned.
        return object.toString();
    }
}
