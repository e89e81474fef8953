/*
 * Defines the JSON field names used in task log strings, with the P2P-specific names grouped in a
 * nested interface. As interface members the constants are implicitly public, static and final,
 * and the nested interface is implicitly static, so they are read as MProxyLogKey.KEY_... and
 * MProxyLogKey.P2PLogKey.KEY_... without any instance. Changing a value renames that field in
 * every JSON string built from it.
 */
package com.dorviria.proxy;

public interface MProxyLogKey {

    String KEY_SESSION_ID = "session_id";
    String KEY_TASK_ID = "task_id";
    String KEY_FILE_KEY = "key";
    String KEY_TRANSFER_TYPE = "transfer_type";
    String KEY_DOWNLOAD_BYTES = "downloaded_bytes";
    String KEY_TASK_END_CODE = "task_end_code";
    String KEY_TASK_END_REASON = "task_end_reason";
    String KEY_DOWNLOADED_DURATION = "downloaded_duration";
    String KEY_TASK_ADD_TIMESTAMP = "task_add_timestamp";
    String KEY_TASK_WAIT_TIME = "task_wait_time";
    String KEY_TASK_USE_COST = "task_use_cost";
    String KEY_DOWNLOAD_BYTERATE = "download_byterate";
    String KEY_GET_FILE_COST = "get_file_cost";
    String KEY_CONNECT_COST = "connect_cost";

    /**
     * Keys for punching records, tracker results and STUN-probe results; MP2PVodTaskInfo writes
     * the tracker group only for the tracker profile and the probe group only for the STUN
     * profile.
     */
    interface P2PLogKey {
        String KEY_TARGET_MOMO_ID = "target_momo_id";
        String KEY_IS_CONNECTED = "is_connected";
        String KEY_IS_READ_SUCCESS = "is_read_success";
        String KEY_STATUS_CODE = "status_code";
        String KEY_PUNCHING_RECORD = "punching_record";
        String KEY_LOCAL_CANDIDATE = "local_candidate";
        String KEY_REMOTE_CANDIDATE = "remote_candidate";
        String KEY_MESSAGE_TRIP_TIME = "message_trip_time";
        String KEY_LOCAL_LOCATION = "local_location";
        String KEY_LOCAL_NETWORK_RPOVIDER = "local_network_provider";
        String KEY_REMOTE_LOCATION = "remote_location";
        String KEY_REMOTE_NETWORK_RPOVIDER = "remote_network_provider";

        //tracker struct
        String KEY_TRACKER_COST = "tracker_cost";
        String KEY_TRACKER_RESULT = "tracker_result";
        String KEY_PEERS_COUNT = "peers_count";
        String KEY_TRACKER_ERROR_CODE = "tracker_error_code";
        String KEY_ALLPEER_INIT_USETIME = "all_peer_init_use_time";

        String KEY_MESSAGE_RTT_COST = "message_rtt_cost";

        //stun_prober log
        String KEY_STUN_PROBER_RESULT = "stun_prober_result";
        String KEY_NUMBER_REQUEST_SENT = "number_request_sent";
        String KEY_NUMBER_RESPONSE_RECV = "number_response_received";
        String KEY_SUCCESS_PERCENT = "success_percent";
        String KEY_AVERAGE_RTT = "average_rtt_ms";
        String KEY_NAT_TYPE = "nat_type";
        String KEY_SRFLX_LIST = "srflx_list";
    }
}
