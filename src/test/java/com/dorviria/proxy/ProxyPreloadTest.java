/*
 * Exercises ProxyPreload through its public calls after a fresh init on a temporary cache folder.
 * Two listener sets, regular and live, record every callback into one shared list. Each test
 * triggers work and then waits on that list, either for the first callback of a name or for an
 * exact ordered sequence. The assertions therefore check both which set hears a report and in what
 * order. Reports posted straight through postEventFromNative test the routing by end code,
 * business type and transfer type without running a task.
 */
package com.dorviria.proxy;

import static com.dorviria.task.TaskJsonParserTest.report;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dorviria.p2p.MP2PModule;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each public feature of ProxyPreload as an app calls it, on the native stand-in, and the rules of its routing. */
@RunWith(RobolectricTestRunner.class)
public class ProxyPreloadTest {

    /**
     * Each test gets its own folder, deleted afterwards, so caches never carry over.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Callbacks can arrive on other threads, so every access to this list holds its monitor, and
     * notifyAll wakes a waiting await or expect.
     */
    private final List<Object[]> events = new ArrayList<>();
    /**
     * The tag prefixes each recorded name, so "report" and "live report" tell the two listener
     * sets apart.
     */
    private final Recorder regular = new Recorder(""), live = new Recorder("live ");
    private ProxyPreload proxy;

    /** Records every callback that one set of listeners hears, as {tag + kind, payload}. */
    private class Recorder implements ProxyPreload.PreloadTaskCompleteListener, ProxyPreload.ProxyServerResultListener,
            ProxyPreload.OnReportListener, ProxyPreload.P2PUploadListener, ProxyPreload.ProxyEventListener,
            ProxyPreload.QuicListener {
        final String tag;
        /**
         * Answered as the user's location; a test sets it before a relogin to find it in the
         * event.
         */
        double[] location = {0, 0};

        Recorder(String tag) {
            this.tag = tag;
        }

        void record(String kind, Object payload) {
            synchronized (events) {
                events.add(new Object[]{tag + kind, payload});
                events.notifyAll();
            }
        }

        public void onPreloadTaskComplete(int transferType, int taskId, String url, String key, String sessionID,
                                          long downloadedSize, ITaskInfo taskInfo) {
            record("complete", taskInfo);
        }

        public void onPreloadError(int transferType, int eventSubCode, int taskId, String url, String key,
                                   String sessionID, long downloadedSize, ITaskInfo taskInfo) {
            record("error", taskInfo);
        }

        public double[] onGetCurrentUserLocation() {
            return location;
        }

        public void onProxyServerResult(String result) {
            record("server", result);
        }

        public void onReport(ITaskInfo taskInfo) {
            record("report", taskInfo);
        }

        public void onP2PUpload(ITaskInfo taskInfo) {
            record("upload", taskInfo);
        }

        public void onProxyEventListener(String result) {
            record("event", result);
        }

        public void onQuicReport(ITaskInfo taskInfo) {
            record("quic", taskInfo);
        }
    }

    /** Takes the first callback of that name, waiting at most 5 seconds for it. */
    @SuppressWarnings("unchecked")
    private <T> T await(String name) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        synchronized (events) {
            while (true) {
                // Scans from the oldest entry, so of several same-named events the earliest is
                // taken and removed; all other events stay for later calls.
                for (Iterator<Object[]> it = events.iterator(); it.hasNext(); ) {
                    Object[] event = it.next();
                    if (event[0].equals(name)) {
                        it.remove();
                        return (T) event[1];
                    }
                }
                // Fails once the 5-second deadline has passed; wait(50) releases the lock so
                // callbacks can be recorded meanwhile.
                assertTrue("not heard: " + name, System.currentTimeMillis() < end);
                events.wait(50);
            }
        }
    }

    /**
     * Waits at most 5 seconds until the callbacks heard so far are exactly these, in order; then forgets them and
     * answers the first one's payload.
     */
    private Object expect(String... names) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        synchronized (events) {
            // The whole list of names must match, so an extra or out-of-order callback makes this
            // wait out the deadline and fail below.
            while (!names().equals(asList(names)) && System.currentTimeMillis() < end) {
                events.wait(50);
            }
            assertEquals(asList(names), names());
            Object first = events.get(0)[1];
            // Cleared only after a match, so the next expect starts from an empty list.
            events.clear();
            return first;
        }
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (Object[] event : events) {
            names.add((String) event[0]);
        }
        return names;
    }

    /**
     * Adds a range task from byte 0 with an empty header and session; a small limitRate on a large
     * size keeps the task running for the pause, cache and P2P checks.
     */
    private int add(int transferType, String key, long size, long limitRate) {
        return proxy.proxyAddPreloadTaskWithRangeSize(transferType, "http://cdn.test:8080/" + key, key, 0, size, "", 0,
                limitRate, "");
    }

    @Before
    public void setUp() throws Exception {
        proxy = ProxyPreload.getInstance();
        // The instance is a singleton shared by every test, so it is uninitialised first in case
        // an earlier test left it running.
        proxy.proxyUninit();
        assertEquals(0, proxy.proxyInit(folder.newFolder("cache").getPath(), "127.0.0.1", 8123, 2, 2));
        proxy.addOnPreloadTaskCompleteListener(regular);
        proxy.addProxyServerResultListener(regular);
        proxy.addOnReportListener(regular);
        proxy.addP2PUploadListener(regular);
        proxy.addProxyEventListener(regular);
        // Only the regular recorder joins the QUIC list, so QUIC reports are recorded under "quic"
        // alone.
        proxy.addQuicListener(regular);
        proxy.addLiveOnPreloadTaskCompleteListener(live);
        proxy.addLiveProxyServerResultListener(live);
        proxy.addLiveOnReportListener(live);
        proxy.addLiveP2PUploadListener(live);
        proxy.addLiveProxyEventListener(live);
    }

    @After
    public void tearDown() {
        proxy.removeOnPreloadTaskCompleteListener(regular);
        proxy.removeProxyServerResultListener(regular);
        proxy.removeOnReportListener(regular);
        proxy.removeP2PUploadListener(regular);
        proxy.removeProxyEventListener(regular);
        // The live and QUIC lists are emptied wholesale rather than one listener at a time, so no
        // recorder from this test hears the next one.
        proxy.clearAllLiveMap();
        proxy.clearQuicMap();
        proxy.proxyUninit();
    }

    @Test
    public void loadsAndStartsTheProxy() throws Exception {
        // A second init without an uninit in between answers -10.
        assertEquals(-10, proxy.proxyInit(folder.getRoot().getPath(), "127.0.0.1", 8123, 2, 2));
        proxy.proxyHttpServerStart();
        // The server result carries host:port and reaches both the regular and the live server
        // listeners.
        assertEquals("127.0.0.1:8123", await("server"));
        assertEquals("127.0.0.1:8123", await("live server"));

        proxy.proxyUninit();
        File plainFile = folder.newFile("plain");
        // A cache path beneath a regular file cannot be created, so init answers a negative code.
        assertTrue(proxy.proxyInit(new File(plainFile, "cache").getPath(), "127.0.0.1", 8123, 2, 2) < 0);
    }

    @Test
    public void initialisesAndStartsTheServerAgainAfterUninit() throws Exception {
        proxy.proxyHttpServerStart();
        assertEquals("127.0.0.1:8123", await("server"));
        proxy.proxyUninit();
        // After uninit the proxy accepts a new folder, host and port, and the next server start
        // reports the new address.
        assertEquals(0, proxy.proxyInit(folder.newFolder("again").getPath(), "127.0.0.2", 8124, 2, 2));
        proxy.proxyHttpServerStart();
        assertEquals("127.0.0.2:8124", await("server"));
    }

    @Test
    public void preloadTasksCompleteWithTheirRange() throws Exception {
        // Transfer type 1 yields an MHttpTaskInfo; the header and session given here come back in
        // the report.
        int http = proxy.proxyAddPreloadTaskWithRangeSize(1, "http://cdn.test/a", "a", 0, 3000, "X-A: 1", 1, 0, "s1");
        MHttpTaskInfo info = await("complete");
        // The same info object reaches both the completion and the report listener.
        assertSame(info, await("report"));
        assertEquals(http, info.mTaskId);
        // A task that downloads its whole range, 3000 of 3000 bytes, ends with code 3.
        assertEquals(3, info.mEndReasonCode);
        assertEquals(3000, info.mDownloadedSize);
        assertEquals("s1", info.mSessionID);
        assertEquals("X-A: 1", info.mHttpHeader);

        // Transfer type 0 yields an MP2PVodTaskInfo; 500 is the byte count (3000 + 500 = 3500
        // below) and 2000 comes back as the required duration.
        int vod = proxy.proxyAddPreloadTaskWithPreloadDuration(0, "https://cdn.test/b", "b", 0, 500, 2000, "", 0, 0, "s2");
        MP2PVodTaskInfo vodInfo = await("complete");
        assertEquals(vod, vodInfo.mTaskId);
        assertEquals(2000, vodInfo.mRequireDuration);
        assertEquals(3500, proxy.proxyGetAllDownloadedBytes());
        assertEquals(0, proxy.proxyGetTaskCount(0));
    }

    @Test
    public void taskOnAnUnsupportedUrlEndsAsAnErrorAndNoTaskIsAddedBeforeInit() throws Exception {
        // An ftp URL still gets a task id, but the task ends through onPreloadError with end code
        // 1.
        int id = proxy.proxyAddPreloadTaskWithRangeSize(1, "ftp://cdn.test/a", "f", 0, 10, "", 0, 0, "");
        ITaskInfo info = await("error");
        assertEquals(id, info.mTaskId);
        assertEquals(1, info.mEndReasonCode);

        proxy.proxyUninit();
        // Without init, adding a task answers -1 instead of an id.
        assertEquals(-1, add(1, "f", 10, 0));
    }

    @Test
    public void runningTasksArePausedLimitedAndRemoved() throws Exception {
        int a = add(1, "a", 1 << 20, 1000);
        int b = add(1, "b", 1 << 20, 1000);
        add(1, "c", 1 << 20, 1000);
        // Each task is limited to 1000, so the current rate is the sum of the three limits, 3 ×
        // 1000 = 3000.
        assertEquals(3000, proxy.proxyGetCurAllDownloadRate());
        assertEquals(0, proxy.proxyPausePreloadTaskWithId(a));
        // Pausing by id answers 0 on success, while pausing by file key answers 1 here.
        assertEquals(1, proxy.proxyPausePreloadTaskWithFileKey("b"));
        assertEquals(1, proxy.proxyGetTaskCount(0));
        // Pause-all answers 3 even though two of the three tasks were already paused.
        assertEquals(3, proxy.proxyPauseAllPreloadTask());
        // Status 1 counts paused tasks, as status 0 counts running ones.
        assertEquals(3, proxy.proxyGetTaskCount(1));
        assertEquals(0, proxy.proxyGetCurAllDownloadRate());
        long paused = proxy.proxyGetAllDownloadedBytes();
        Thread.sleep(100);
        // A paused task downloads nothing, so the total stays fixed across the wait.
        assertEquals(paused, proxy.proxyGetAllDownloadedBytes());

        assertEquals(0, proxy.proxyResumePreloadTaskWithId(a));
        assertEquals(1, proxy.proxyResumePreloadTaskWithFileKey("b"));
        assertEquals(3, proxy.proxyResumeAllPreloadTask());
        Thread.sleep(100);
        assertTrue(proxy.proxyGetAllDownloadedBytes() > paused);
        // One status entry per running task; the cache test reads each entry as a JSON string.
        assertEquals(3, proxy.proxyUpdateTaskInfoForStatus(0).length);

        // A limit of 0 lifts the limit, so task a finishes its 1 MiB and completes.
        assertEquals(0, proxy.proxyLimitRate(a, 0));
        ITaskInfo done = await("complete");
        assertEquals(a, done.mTaskId);
        assertEquals(1 << 20, done.mDownloadedSize);
        assertEquals(0, proxy.proxyRemovePreloadTaskWithId(b));
        ITaskInfo removed = await("complete");
        assertEquals(b, removed.mTaskId);
        // Removal ends a task through the completion listener with end code 5, not through the
        // error listener.
        assertEquals(5, removed.mEndReasonCode);
        // A second removal by id answers -1, and removal by a key with no task answers 0.
        assertEquals(-1, proxy.proxyRemovePreloadTaskWithId(b));
        assertEquals(0, proxy.proxyRemovePreloadTaskWithFileKey("b"));
        add(1, "d", 1 << 20, 1000);
        // Answers how many tasks it ended, here c and d, each reported as complete with code 5.
        assertEquals(2, proxy.proxyClearAllPreloadTask());
        assertEquals(5, ((ITaskInfo) await("complete")).mEndReasonCode);
        proxy.proxyUpdateAllTaskInfo();
        assertEquals(0, proxy.proxyUpdateTaskInfoForStatus(0).length);
    }

    @Test
    public void playUrlsGoThroughTheProxy() {
        // The play URL points at the local server with the source URL percent-encoded into the url
        // parameter; the session does not appear in it.
        assertEquals("http://127.0.0.1:8123/?url=http%3A%2F%2Fcdn.test%2Fa.mp4",
                proxy.proxySwitchPlayURL("http://cdn.test/a.mp4", "s", ""));
        // A live URL puts the percent-encoded room id in the path, with the space as %20, ahead of
        // the encoded source URL.
        assertEquals("http://127.0.0.1:8123/live/r%201?url=rtmp%3A%2F%2Flive.test%2Fx",
                proxy.proxySwitchLivePlayURL("rtmp://live.test/x", "r 1"));
        // Each call yields a different session.
        assertNotEquals(proxy.proxyGenerateSession(), proxy.proxyGenerateSession());
    }

    @Test
    public void cacheKeepsWhatTasksDownloaded() throws Exception {
        // An empty key, or a null key below, answers -1.
        assertEquals(-1, proxy.proxyClearCacheWithKey(""));
        assertEquals(-1, proxy.getCacheInfo(null, 0));
        add(1, "a", 700, 0);
        add(1, "b", 300, 0);
        await("complete");
        await("complete");
        assertEquals(1, proxy.proxyCheckCacheExist("a"));
        // Type 0 answers the cached byte count, and clearing a key answers the bytes it held, 700
        // here.
        assertEquals(700, proxy.getCacheInfo("a", 0));
        assertEquals(700, proxy.proxyClearCacheWithKey("a"));
        assertEquals(0, proxy.proxyCheckCacheExist("a"));

        proxy.updateCacheDuration("b", 15000);
        proxy.setPlayerInfo("b", 7, 42);
        // Type 1 reads back the stored cache duration, and type 7 the value setPlayerInfo stored
        // under 7 for that key.
        assertEquals(15000, proxy.getCacheInfo("b", 1));
        assertEquals(42, proxy.getCacheInfo("b", 7));

        proxy.updateVodPlayerInfo("b", "{\"pos\":12}");
        // A running task on key b carries the player info stored for b, and its status entry shows
        // it as mPlayerInfo.
        add(1, "b", 1 << 20, 10);
        assertEquals("{\"pos\":12}", new JSONObject((String) proxy.proxyUpdateTaskInfoForStatus(0)[0]).getString("mPlayerInfo"));
        proxy.clearVodPlayerInfo("b");
        assertEquals("", new JSONObject((String) proxy.proxyUpdateTaskInfoForStatus(0)[0]).getString("mPlayerInfo"));

        proxy.proxyClearCache();
        // proxyClearCache keeps b's 300 bytes, while proxyClearAllCache below removes them.
        assertEquals(300, proxy.getCacheInfo("b", 0));
        proxy.proxyClearAllCache();
        assertEquals(0, proxy.proxyCheckCacheExist("b"));
    }

    @Test
    public void liveSessionsReachOnlyTheLiveCompletionListeners() throws Exception {
        proxy.p2pModuleSetEnable(1);
        proxy.p2pModuleSetTransferMode(MP2PModule.TRANSFER_MODE_P2P);
        proxy.p2pModuleSetMomoID("me");
        assertEquals(0, proxy.getLiveP2PTransferType());
        // With P2P enabled in P2P transfer mode the live transfer type is 0 and the peer IP is
        // 127.0.0.1.
        assertEquals("127.0.0.1", proxy.getLivePeerIp());
        proxy.enterLiveRoom("k1", "r1");
        // A room id other than the one entered ends nothing; only the matching room ends the k1
        // session.
        proxy.leaveLiveRoom("k1", "other");
        proxy.leaveLiveRoom("k1", "r1");
        MP2PLiveTaskInfo p2p = await("live complete");
        assertEquals("k1", p2p.mKey);
        // The own peer id is the momo id set above.
        assertEquals("me", p2p.getOwnPeerID());
        // Besides the live completion, a live session's end reaches both report listeners and no
        // regular completion listener.
        expect("report", "live report");

        proxy.p2pModuleSetTransferMode(MP2PModule.TRANSFER_MODE_HTTP);
        // In HTTP transfer mode the live transfer type is 1, and live sessions report an
        // MHttpTaskInfo.
        assertEquals(1, proxy.getLiveP2PTransferType());
        proxy.enterLiveRoom("k2", "r2");
        proxy.enterLiveRoom("k3", "r3");
        // Answers the number of live HTTP sessions it ended: 2 here, 0 once none are left.
        assertEquals(2, proxy.clearAllLiveHttpSession());
        assertTrue(await("live complete") instanceof MHttpTaskInfo);
        await("live complete");
        proxy.enterLiveRoom("k4", "r4");
        // With no arguments this ends the remaining k4 session.
        proxy.leaveLiveRoom();
        assertEquals("k4", ((ITaskInfo) await("live complete")).mKey);
        assertEquals(0, proxy.clearAllLiveHttpSession());
        // Three ended sessions leave a regular and a live report each.
        expect("report", "live report", "report", "live report", "report", "live report");
    }

    @Test
    public void p2pSettingsGoOutWithReLogin() throws Exception {
        assertEquals(1, proxy.p2pModuleAddStunServer("127.0.0.1", 3478));
        // The same STUN host and port are not counted twice; each call answers the number of
        // distinct servers held.
        assertEquals(1, proxy.p2pModuleAddStunServer("127.0.0.1", 3478));
        assertEquals(2, proxy.p2pModuleAddStunServer("127.0.0.1", 3479));
        assertEquals(1, proxy.p2pModuleAddVodIMServer("127.0.0.1", 5000));
        assertEquals(1, proxy.p2pModuleAddLiveIMServer("127.0.0.1", 5001));
        proxy.p2pModuleSetP2PConfig("{\"peers\":4}");
        proxy.p2pModuleSetTrackerServer("tracker.test");
        proxy.p2pModuleSetNetworkType(MP2PModule.NETWORK_TYPE_WIFI);
        proxy.p2pModuleChangeNetworkType(MP2PModule.NETWORK_TYPE_4G);
        proxy.p2pModuleSetSignalClientMethod(MP2PModule.SignalClientMethod.SIGNAL_CLIENT_LIVE_IM);
        proxy.p2pModuleSetMomoID("me");
        proxy.p2pModuleSetSession("sess");
        proxy.p2pModuleAppEnterBackground();
        proxy.p2pModuleSetUserAgent("ua");
        proxy.setPushState(1);
        proxy.p2pModuleSetEnableDebug(1);
        proxy.p2pIsProxy(1);
        proxy.p2pAppVersion("9.1");
        proxy.p2pModuleStartVodPeerManager();
        proxy.p2pModuleStartLivePeerManager();
        proxy.p2pLiveModuleStart();
        proxy.p2pLiveModuleStop();
        // The relogin event carries the location answered by the regular completion listener, so
        // it is set before the relogin.
        regular.location = new double[]{31.5, 121.25};
        proxy.p2pModuleReLoginVod();
        JSONObject vod = new JSONObject((String) await("event"));
        assertEquals("relogin_vod", vod.getString("event"));
        assertEquals(121.25, vod.getJSONArray("user_location").getDouble(1), 0);
        // The event reports the type from the later change call, not from the initial set.
        assertEquals(MP2PModule.NETWORK_TYPE_4G, vod.getInt("network_type"));
        assertEquals("{\"peers\":4}", vod.getString("p2p_config"));
        assertEquals("tracker.test", vod.getString("tracker_server"));
        assertEquals("me", vod.getString("momo_id"));
        assertEquals(1, vod.getInt("app_state"));
        assertEquals(0, vod.getInt("live_module"));
        assertEquals("9.1", vod.getString("app_version"));

        proxy.p2pModuleLogoutTrackerServer();
        proxy.p2pModuleAppEnterDeepSleep();
        proxy.p2pModuleReLoginLive();
        JSONObject relive = new JSONObject((String) await("event"));
        assertEquals("relogin_live", relive.getString("event"));
        // After the tracker logout, later relogin events no longer carry tracker_server.
        assertFalse(relive.has("tracker_server"));
        // app_state was 1 after entering the background and is 2 after deep sleep.
        assertEquals(2, relive.getInt("app_state"));

        add(3, "q", 1 << 20, 10);
        // A running task on key q reports its transfer type, 3; an unknown key answers -1.
        assertEquals(3, proxy.p2pModuleQueryTransferType("q", 0));
        assertEquals(-1, proxy.p2pModuleQueryTransferType("none", 0));
    }

    @Test
    public void liveP2PUploadListenersHearTheUploadReport() throws Exception {
        proxy.p2pModuleLogoutVod();
        ITaskInfo upload = await("upload");
        // Logging out of VOD sends an upload report with task id -1, and the same object reaches
        // the live upload listener.
        assertEquals(-1, upload.mTaskId);
        assertSame(upload, await("live upload"));
    }

    @Test
    public void userAndDeviceInfoGoOutWithReLoginAndProxyEventsReachRegularThenLiveListeners() throws Exception {
        proxy.proxySetLocation("Shanghai");
        proxy.proxySetRoomId("room");
        proxy.proxySetDeviceId("device");
        proxy.proxyUpdateUserInfo("{\"uid\":1}");
        proxy.proxySetAbility(2048, 64);
        proxy.setParameter("bitrate", 800);
        proxy.setParameter("codec", "h265");
        proxy.proxySetConfig("{\"cache\":1}");
        proxy.proxyUpdatePlayerPreloadSize(4096);
        proxy.p2pModuleReLoginLive();
        // The relogin event reaches the regular event listener first, then the live one. It
        // carries every user, device and config setting made above, with setParameter values under
        // param.<name>.
        JSONObject event = new JSONObject((String) expect("event", "live event"));
        assertEquals("Shanghai", event.getString("location"));
        assertEquals("room", event.getString("room_id"));
        assertEquals("device", event.getString("device_id"));
        assertEquals("{\"uid\":1}", event.getString("user_info"));
        assertEquals(2048, event.getInt("memory"));
        assertEquals(64, event.getInt("cpu"));
        assertEquals(800, event.getInt("param.bitrate"));
        assertEquals("h265", event.getString("param.codec"));
        assertEquals("{\"cache\":1}", event.getString("config"));
        assertEquals(4096, event.getInt("player_preload_size"));
    }

    @Test
    public void dnsResultsServeTheCdnIp() throws Exception {
        proxy.addDNSResultForDomain("cdn.test", new String[]{"127.0.0.5", "127.0.0.6"});
        // The first address given for a domain is the one answered; an unknown domain answers "".
        assertEquals("127.0.0.5", proxy.getIPWithDomain("cdn.test"));
        assertEquals("", proxy.getIPWithDomain("other.test"));
        add(1, "a", 100, 0);
        // A task on that domain records the chosen address as its CDN IP, which getCNDIPAddress
        // then answers by key.
        assertEquals("127.0.0.5", ((MHttpTaskInfo) await("complete")).mCdnIp);
        assertEquals("127.0.0.5", proxy.getCNDIPAddress("a", 0));
        proxy.clearAllDNSResult();
        // Clearing DNS results empties both the domain and the key lookups.
        assertEquals("", proxy.getIPWithDomain("cdn.test"));
        assertEquals("", proxy.getCNDIPAddress("a", 0));
    }

    @Test
    public void quicReportsReachOnlyTheQuicListeners() throws Exception {
        int id = proxy.proxyAddPreloadTaskWithRangeSize(3, "https://cdn.test/q", "q", 0, 100, "", 0, 0, "");
        // Transfer type 3 yields an MQuicTaskInfo heard only by the QUIC listener; both report
        // listeners hear it, but no completion or error callback follows.
        MQuicTaskInfo info = await("quic");
        assertEquals(id, info.mTaskId);
        expect("report", "live report");
    }

    @Test
    public void endCodesChooseErrorOrCompletion() throws Exception {
        for (int transferType : new int[]{0, 1}) {
            for (int code = 1; code <= 8; code++) {
                ProxyPreload.postEventFromNative(report(transferType, 0).put("mTaskId", 4).put("mEndReasonCode", code).toString());
                // For both transfer types, end codes 1, 2, 4 and 7 go to onPreloadError, 3, 5 and
                // 6 to completion, and 8 to neither; the reports always come first.
                String callback = code == 1 || code == 2 || code == 4 || code == 7 ? "error" : "complete";
                if (code == 8) {
                    expect("report", "live report");
                } else {
                    expect("report", "live report", callback);
                }
            }
        }
    }

    @Test
    public void liveBusinessTypesReachOnlyTheLiveCompletionListeners() throws Exception {
        for (int transferType : new int[]{0, 1}) {
            for (int businessType = 1; businessType <= 3; businessType++) {
                ProxyPreload.postEventFromNative(report(transferType, businessType).put("mEndReasonCode", 1).toString());
                // A business type of 1 to 3 sends the end to the live completion listeners only,
                // even with end code 1, which otherwise means an error.
                expect("report", "live report", "live complete");
            }
        }
    }

    @Test
    public void liveAndQuicListsHoldTheLastThreeUntilCleared() throws Exception {
        proxy.clearAllLiveMap();
        proxy.clearQuicMap();
        for (int i = 0; i < 4; i++) {
            Recorder recorder = new Recorder(i + " ");
            proxy.addLiveOnReportListener(recorder);
            proxy.addQuicListener(recorder);
        }
        String quic = report(3, 0).toString();
        ProxyPreload.postEventFromNative(quic);
        // Of the four recorders added, only the last three hear the report: each list keeps at
        // most three and drops the oldest. The regular report listener, untouched by the clears,
        // still hears it.
        expect("report", "1 report", "2 report", "3 report", "1 quic", "2 quic", "3 quic");
        proxy.clearAllLiveMap();
        proxy.clearQuicMap();
        ProxyPreload.postEventFromNative(quic);
        // After the lists are cleared only the regular report listener remains.
        expect("report");
    }

    @Test
    public void md5IsLowercaseHexWithPaddedBytes() {
        // The digest of "abc" includes a 0x01 byte, so it passes only if every byte is written as
        // two lowercase hex digits.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", ProxyPreload.md5("abc"));
    }

    @Test
    public void crashEndsTheProcessAsANativeCrashDoes() throws Exception {
        // The crash ends the process, so it runs in a child JVM given this one's class and library
        // paths.
        Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Djava.library.path=" + System.getProperty("java.library.path"),
                "-cp", System.getProperty("java.class.path"), Crasher.class.getName())
                .directory(new File(System.getProperty("java.io.tmpdir")))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // An exit status of 128 + 6 means the child was ended by signal 6, the abort signal.
        assertEquals(128 + 6, child.waitFor());
    }

    /** Run in a child JVM by the crash test. */
    public static class Crasher {
        public static void main(String[] args) {
            ProxyPreload.getInstance().crash();
        }
    }
}
