/*
 * Builds the JSON report for a live P2P task. It writes the base task fields inherited from
 * ITaskInfo and, under PunchingRecord, one object for each PeerConnectionInfo in peerList. Callers
 * fill peerList before calling toJsonString.
 */
package com.dorviria.proxy;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 格式是不容改的直接看json格式定义
 */
public class MP2PLiveTaskInfo extends IP2PTaskInfo {

    /**
     * Each element becomes one PunchingRecord entry, in list order.
     */
    public List<PeerConnectionInfo> peerList;
    //本地IP
    public String mPeerIp;
    //取片端
    public String mUsedPeer;
    //使用peer的url
    public String mUrl;
    //连接peer数量（自己）
    public int mConnectPeers;
    //使用peer数量（推过来的）
    public int mUsedPeers;
    //使用peer数量
    public int mPeerCount;
    //取片端数组
    public List<String> mPeerIDArray;

    /**
     * Both lists start empty, so toJsonString can walk peerList without a null check.
     */
    public MP2PLiveTaskInfo() {
        peerList = new ArrayList<PeerConnectionInfo>();
        mPeerIDArray = new ArrayList<String>();
    }

    @Override
    public String toJsonString(boolean uploadP2PPunchingRecord, boolean uploadExtend, boolean useP2P) {
        JSONObject object = new JSONObject();
        try {
            object.put("session_id",mSessionID);
            object.put("task_end_code", mEndReasonCode);
            object.put("task_end_reason", mEndReasonStr);
            object.put("task_id", mTaskId);


            object.put("key", mKey);
            object.put("url", mUrl);

            object.put("downloaded_bytes", mDownloadedSize);
            object.put("downloaded_duration", mDownloadedDuration);
            object.put("task_add_timestamp", mAddTimestamp);
            object.put("task_wait_time", mWaitTime);
            object.put("task_use_cost", mUsedTime);

            object.put("download_byterate", mAverageRate);

            object.put("get_file_cost", mGetFileSizeCost);

            JSONArray array = new JSONArray();
            // Each entry copies four peer fields: target ID, connected flag, connect message time
            // and state. An empty peerList yields "PunchingRecord":[].
            for (PeerConnectionInfo info : peerList) {
                JSONObject peerObject = new JSONObject();

                peerObject.put("TargetMomoID", info.mTargetMomoID);
                peerObject.put("Connected", info.mConnected);
                peerObject.put("connect_message_time", info.mConnectMessageTime);
                peerObject.put("state", info.mState);

                array.put(peerObject);
            }

            // The array is attached only after the loop, so a throw inside the loop leaves
            // PunchingRecord out of the report.
            object.put("PunchingRecord", array);
        }
        catch (JSONException e) {

        }
        catch (Throwable throwable) {

        }

        // Whatever was put before a failure is still serialized and returned.
        return object.toString();
    }

    /**
     * Records passed here are discarded; the report draws its peer data only from peerList.
     */
    @Override
    public void addP2PPunchingInfo(P2PPunchingRecord info) {

    }
}
