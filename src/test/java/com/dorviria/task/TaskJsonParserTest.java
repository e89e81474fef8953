/*
 * Feeds hand-built JSON reports to each task parser and checks the fields it fills and the log
 * line the info writes through toJsonString. The report helper holds every key the strict parsers
 * read, so a test overrides only the keys it cares about; ProxyPreloadTest reuses it to post
 * reports directly. The last test shows the HTTP parser stopping at the first missing key while
 * the VOD parser goes on.
 */
package com.dorviria.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorviria.proxy.MHttpTaskInfo;
import com.dorviria.proxy.MP2PLiveTaskInfo;
import com.dorviria.proxy.MP2PVodTaskInfo;
import com.dorviria.proxy.MQuicTaskInfo;
import com.dorviria.proxy.P2PPunchingRecord;
import com.dorviria.proxy.ProfileType;
import com.dorviria.proxystat.MTaskStats;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskJsonParserTest {

    /** A report holding every key that the strict parsers read, each at a zero or empty value. */
    public static JSONObject report(int transferType, int businessType) throws Exception {
        JSONObject o = new JSONObject();
        for (String k : ("mEndReasonCode mEndReasonSubCode mTaskId mStatus mPriority mRequestStart mRequestSize "
                + "mRequestDuration mDownloadedSize mCurrentDownloadedSize mDownloadedDuration mConnectUsedTime mUsedTime "
                + "mCurrentUseTime mCompleteTimestamp mDownloadRate mDownloadLimitRate mAverageRate mWaitTime mAddTimestamp "
                + "mExitTimestamp mFirstWriteTimestamp mPreloadThreadNumber mGetFileSizeCost mTcpConnectUsedTime mDnsUsedTime "
                + "mHttpHeaderTime mHttpBodyTime mHttpCode mPeerCount mConnectPeers mUsedPeers mFileSize").split(" ")) {
            // Each numeric key is zero so a strict parser reaches its last key.
            o.put(k, 0);
        }
        for (String k : "mEndReasonStr mKey mSessionID mUrl mHttpHeader mCdnIp mOwnPeer mUsedPeer mPeerIp".split(" ")) {
            o.put(k, "");
        }
        return o.put("mIsFirstNetworkPacket", false).put("mTransferType", transferType).put("mBusinessType", businessType);
    }

    @Test
    public void httpReportAndItsLogLine() throws Exception {
        MHttpTaskInfo info = new MHttpTaskInfo();
        MHttpTaskJsonParser.parse(info, report(1, 2).put("mKey", "k").put("mUrl", "http://h/a").put("mEndReasonCode", 3)
                .put("mHttpCode", 206).put("mCdnIp", "1.2.3.4").put("mHttpBodyTime", 42).put("mDnsUsedTime", 7));
        assertEquals(2, info.getBusinessType());
        // mDNSServers is filled even though the report has no key for it, and here it is empty.
        assertEquals("", info.mDNSServers);

        JSONObject plain = new JSONObject(info.toJsonString(false, false, true));
        assertEquals("http://h/a", plain.getString("url"));
        // With only useP2P set, the line holds url, status and CDN IP, with use_p2p 1 and no cost
        // fields.
        assertEquals(206, plain.getInt("http_status_code"));
        assertEquals("1.2.3.4", plain.getString("cdn_ip"));
        assertEquals(1, plain.getInt("use_p2p"));
        assertFalse(plain.has("dns_cost"));

        JSONObject extended = new JSONObject(info.toJsonString(false, true, false));
        assertEquals(0, extended.getInt("use_p2p"));
        // uploadExtend adds dns_cost and first_packet_cost, taken from mDnsUsedTime and
        // mHttpBodyTime.
        assertEquals(7, extended.getInt("dns_cost"));
        assertEquals(42, extended.getInt("first_packet_cost"));
    }

    @Test
    public void liveReportSetsPeersAndTheRemotePeer() throws Exception {
        JSONArray peers = new JSONArray()
                .put(new JSONObject().put("mTargetUserID", "near").put("mIceConnectionState", 3)
                        .put("mConnectMessageTime", 11).put("mState", 9))
                .put(new JSONObject().put("mTargetUserID", "far").put("mIceConnectionState", 4)
                        .put("mConnectMessageTime", 12).put("mState", 10));
        MP2PLiveTaskInfo info = new MP2PLiveTaskInfo();
        MP2PLiveTaskJsonParser.parse(info, report(0, 1).put("mTaskId", 5).put("mPeerCount", 1)
                .put("mPeerIDArray", new JSONArray().put("p1")).put("mPeerConnectionCount", 2)
                .put("mPeerConnectionArray", peers).put("mOwnPeer", "me").put("mFileSize", 99));

        // The first peer connection becomes the stats' remote peer, and the second becomes the
        // info's target peer.
        assertEquals("near", MTaskStats.getInstance().getRemotePeer());
        assertEquals("far", info.getTargetPeerID());
        assertEquals("me", info.getOwnPeerID());
        assertEquals(99, info.getFileSize());
        assertEquals("[p1]", info.mPeerIDArray.toString());
        // An mIceConnectionState of 3 is marked connected and 4 is not.
        assertTrue(info.peerList.get(0).mConnected);
        assertFalse(info.peerList.get(1).mConnected);

        // The live log line carries every peer connection under PunchingRecord even with all flags
        // off.
        JSONArray record = new JSONObject(info.toJsonString(false, false, false)).getJSONArray("PunchingRecord");
        assertEquals(2, record.length());
        assertEquals("far", record.getJSONObject(1).getString("TargetMomoID"));
        assertFalse(record.getJSONObject(1).getBoolean("Connected"));
        assertEquals(10, record.getJSONObject(1).getInt("state"));
    }

    @Test
    public void vodLogLineFollowsItsProfile() throws Exception {
        MP2PVodTaskInfo info = new MP2PVodTaskInfo();
        // The VOD parser accepts a report holding only a few keys.
        MP2PVodTaskJsonParser.parse(info, new JSONObject().put("mTaskId", 8).put("mKey", "v").put("mOwnPeer", "me"));
        P2PPunchingRecord record = new P2PPunchingRecord();
        record.setTargetMomoID("t");
        record.setConnected(true);
        record.addLocalCandidate("c1");
        info.addP2PPunchingInfo(record);

        JSONObject normal = new JSONObject(info.toJsonString(true, true, true));
        JSONObject punch = normal.getJSONArray("punching_record").getJSONObject(0);
        assertEquals("t", punch.getString("target_momo_id"));
        assertTrue(punch.getBoolean("is_connected"));
        // With the default profile and uploadExtend set, each punching record carries its local
        // candidates; without uploadExtend they are left out.
        assertEquals("c1", punch.getJSONArray("local_candidate").getString(0));
        assertFalse(normal.has("tracker_cost"));
        assertFalse(new JSONObject(info.toJsonString(true, false, true)).getJSONArray("punching_record")
                .getJSONObject(0).has("local_candidate"));

        info.setProfileType(ProfileType.VOD_P2P_PROFILE_TRACKER);
        JSONObject tracker = new JSONObject(info.toJsonString(true, true, true));
        assertFalse(tracker.has("punching_record"));
        // The tracker profile drops punching records and nat_type and adds tracker_cost, 10000
        // here.
        assertEquals(10000, tracker.getLong("tracker_cost"));
        assertFalse(tracker.has("nat_type"));

        info.setProfileType(ProfileType.VOD_P2P_PROFILE_STUN);
        info.setNatType(4);
        info.addSrflxList("5.6.7.8");
        JSONObject stun = new JSONObject(info.toJsonString(true, true, true));
        assertEquals(4, stun.getInt("nat_type"));
        assertEquals("5.6.7.8", stun.getJSONArray("srflx_list").getString(0));
        // The STUN profile adds nat_type, srflx_list and connect_cost, with no tracker_cost.
        assertFalse(stun.has("tracker_cost"));
        assertEquals(0, stun.getInt("connect_cost"));
    }

    @Test
    public void quicReportHasNoLogLine() throws Exception {
        MQuicTaskInfo info = new MQuicTaskInfo();
        MQuicTaskJsonParser.parse(info, new JSONObject().put("mKey", "q").put("mLastSequence", "7").put("mErrorCode", 2));
        assertEquals("7", info.mLastSequence);
        assertEquals(2, info.mErrorCode);
        // QUIC parsing keeps the sequence and error code, but the info writes no log line:
        // toJsonString answers null.
        assertNull(info.toJsonString(true, true, true));
    }

    @Test
    public void strictHttpParserStopsAtAMissingKeyWhereVodGoesOn() throws Exception {
        JSONObject json = report(1, 0).put("mKey", "k").put("mUrl", "http://h/a").put("mRequestSize", 10);
        json.remove("mPriority");
        MHttpTaskInfo http = new MHttpTaskInfo();
        MHttpTaskJsonParser.parse(http, json);
        assertEquals("k", http.mKey);
        assertEquals(0, http.mRequireSize);
        // The HTTP parser stops at the missing mPriority: mKey, read before it, is set, while
        // mRequestSize and mUrl stay unset.
        assertNull(http.mUrl);

        MP2PVodTaskInfo vod = new MP2PVodTaskInfo();
        MP2PVodTaskJsonParser.parse(vod, json);
        assertEquals(10, vod.mRequireSize);
        // The VOD parser skips the missing key and fills both.
        assertEquals("http://h/a", vod.mUrl);
    }
}
