/*
 * Gathers the JSON key names and message type codes used for proxy session messages. The first key
 * group names fields of a submitted task and the second names fields reported back. The int
 * constants are the msg_type values.
 */
package com.dorviria.proxy;

public class MHttpServerSessionRequestInfo {

    //Task submit will come from json
    public static final String kJsonIsLive    = "islive";
    public static final String kJsonSessionMsgType       = "msg_type";
    public static final String kJsonSessionIdKey         = "session_id";
    public static final String kJsonFileKey              = "file_key";
    public static final String kJsonPlayURLKey           = "play_url";
    public static final String kJsonTaskListKey          = "task_list";
    public static final String kJsonTaskIdKey            = "task_id";

    /**
     * The transfer mode key and the HTTP and P2P start counts are grouped with the submit keys.
     */
    public static final String kJsonTransferMode         = "transfer_mode";
    public static final String kStartHttpCount           = "start_http_count";
    public static final String kStartP2pCount            = "start_p2p_count";

    //Task report to android from json
    public static final String kResponseStatusCodeKey    = "response_status_code";
    /**
     * The report keys cover status code, retry count, first package time, response cost and bytes
     * sent.
     */
    public static final String kContentDataRetryCountKey = "content_data_retry_count";
    public static final String kFirstPackageTime         = "first_package_time";
    public static final String kReponseCostKey           = "response_cost";
    public static final String kSendDataBytesKey         = "send_data_bytes";

    public static final String kSessionEndCode           = "session_end_code";

    /**
     * INVALID is -1, which keeps it apart from the real codes 0 (start) and 1 (stop).
     */
    public static final int SESSION_MSG_TYPE_INVALID     = -1;
    public static final int SESSION_MSG_TYPE_START       = 0;
    public static final int SESSION_MSG_TYPE_STOP        = 1;
}
