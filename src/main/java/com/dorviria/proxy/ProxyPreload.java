/*
 * Connects Java callers to a set of native libraries for proxying, preloading and P2P transfer.
 * The singleton loads the libraries when it is built. Its public methods forward commands to
 * private native methods, and a few of them add null, range or state checks first. The static
 * post...FromNative methods work in the other direction: they take event strings, turn task JSON
 * into typed task info objects, and hand them to listeners. Listeners live in static lists of two
 * kinds. Regular lists are CopyOnWriteArrayList instances filled by add/remove. Live lists are
 * LimitedQueue instances guarded by mMapLock. proxyInit must succeed before proxyHttpServerStart
 * does anything.
 */
package com.dorviria.proxy;

import com.getkeepsafe.relinker.ReLinker;
import com.dorviria.task.MHttpTaskJsonParser;
import com.dorviria.task.MP2PLiveTaskJsonParser;
import com.dorviria.task.MP2PVodTaskJsonParser;
import com.dorviria.task.MQuicTaskJsonParser;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * The listener lists are static and shared by every caller, but they are registered through
 * instance methods, so callers normally reach them through getInstance.
 */
public class ProxyPreload {

    /**
     * The regular list is a CopyOnWriteArrayList, so adding a listener here does not disturb a
     * dispatch already in progress; that dispatch keeps iterating its own snapshot. Adding the
     * same listener twice stores it twice, and it is then called twice per event.
     */
    public void addOnPreloadTaskCompleteListener(PreloadTaskCompleteListener listener) {
        mTaskCompleteListeners.add(listener);
    }

    public void addP2PUploadListener(P2PUploadListener listener) {
        mP2PUploadListeners.add(listener);
    }

    public void addProxyServerResultListener(ProxyServerResultListener listener) {
        mServerResultListeners.add(listener);
    }

    public void addOnReportListener(OnReportListener listener) {
        mReportListeners.add(listener);
    }

    /**
     * CopyOnWriteArrayList.remove deletes only the first element equal to the listener. A listener
     * that was added twice therefore stays registered once after one removal.
     */
    public void removeOnPreloadTaskCompleteListener(PreloadTaskCompleteListener listener) {
        mTaskCompleteListeners.remove(listener);
    }

    public void removeP2PUploadListener(P2PUploadListener listener) {
        mP2PUploadListeners.remove(listener);
    }

    public void removeProxyServerResultListener(ProxyServerResultListener listener) {
        mServerResultListeners.remove(listener);
    }

    public void removeOnReportListener(OnReportListener listener) {
        mReportListeners.remove(listener);
    }

    public void addProxyEventListener(ProxyEventListener listener) {
        mProxyEventListeners.add(listener);
    }

    public void removeProxyEventListener(ProxyEventListener listener) {
        mProxyEventListeners.remove(listener);
    }

    /**
     * Each access to the live lists holds mMapLock, both here and in the dispatchers that copy
     * them. Live lists have no per-listener remove; clearAllLiveMap is the only way to drop
     * entries.
     */
    public void addLiveProxyEventListener(ProxyEventListener listener) {
        synchronized (mMapLock) {
            mLiveProxyEventList.add(listener);
        }
    }

    public void addLiveOnPreloadTaskCompleteListener(PreloadTaskCompleteListener listener) {
        synchronized (mMapLock) {
            mLiveTaskCompleteList.add(listener);
        }
    }

    public void addLiveP2PUploadListener(P2PUploadListener listener) {
        synchronized (mMapLock) {
            mLiveP2PUploadList.add(listener);
        }
    }

    public void addLiveProxyServerResultListener(ProxyServerResultListener listener) {
        synchronized (mMapLock) {
            mLiveServerResultList.add(listener);
        }
    }

    public void addLiveOnReportListener(OnReportListener listener) {
        synchronized (mMapLock) {
            mLiveReportList.add(listener);
        }
    }

    /**
     * Empties the five live lists under a single lock hold. mQuicList is not touched here and is
     * emptied by clearQuicMap instead.
     */
    public void clearAllLiveMap() {
        synchronized (mMapLock) {
            mLiveProxyEventList.clear();
            mLiveTaskCompleteList.clear();
            mLiveP2PUploadList.clear();
            mLiveServerResultList.clear();
            mLiveReportList.clear();
        }
    }

    /**
     * QUIC listeners have only this LimitedQueue-backed list, which transfer type 3 events are
     * sent to. There is no regular QUIC list and no per-listener remove.
     */
    public void addQuicListener(QuicListener listener) {
        synchronized (mMapLock) {
            mQuicList.add(listener);
        }
    }

    public void clearQuicMap() {
        synchronized (mMapLock) {
            mQuicList.clear();
        }
    }

    /**
     * Asks only the first non-null regular task-complete listener and returns its array unchanged,
     * even if that array is null. With no such listener the result stays {0, 0}. Live listeners
     * are never consulted.
     */
    public static double[] getCurrentUserLocation() {
        double[] location = new double[2];
        location[0] = 0;
        location[1] = 0;

        for (PreloadTaskCompleteListener listener : mTaskCompleteListeners) {
            if (listener != null) {
                location = listener.onGetCurrentUserLocation();
                break;
            }
        }
        return location;
    }

    /**
     * Builds a typed task info from native JSON and passes it to postEventFromNativeDeal. For
     * example, {"mTransferType":0,"mBusinessType":2,...} becomes an MP2PLiveTaskInfo filled by
     * MP2PLiveTaskJsonParser. With mBusinessType 5 it would become an MP2PVodTaskInfo instead. A
     * null content returns at once, without any dispatch.
     */
    public static void postEventFromNative(String content) {
        if (content == null) {
            return;
        }

        try {
            JSONObject obj = new JSONObject(content);
            ITaskInfo taskInfo = null;
            // getInt throws JSONException if either key is missing or not numeric. The catch at
            // the end then ends the call silently, and no listener is called.
            int transferType = obj.getInt("mTransferType");
            int businessType = obj.getInt("mBusinessType");

            // The transfer type decides both the task info class and the parser that fills it: 1
            // gives HTTP, 0 gives P2P, and 3 gives QUIC.
            if (1 == transferType) {
                taskInfo = new MHttpTaskInfo();
                MHttpTaskJsonParser.parse(taskInfo, obj);
            } else if (0 == transferType) {
                // For P2P, business types 1, 2 and 3 take the live class. Every other value,
                // including 0 and negatives, takes the VOD class.
                if (businessType == 1 || businessType == 3 || businessType == 2) {
                    taskInfo = new MP2PLiveTaskInfo();
                    MP2PLiveTaskJsonParser.parse(taskInfo, obj);
                } else {
                    taskInfo = new MP2PVodTaskInfo();
                    MP2PVodTaskJsonParser.parse(taskInfo, obj);
                }
            } else if (3 == transferType) {
                taskInfo = new MQuicTaskInfo();
                MQuicTaskJsonParser.parse(taskInfo, obj);
            }

            // Any transfer type other than 0, 1 or 3 leaves taskInfo null. Reading its fields then
            // throws, and the catch below ends the call without dispatch. Exceptions thrown by
            // listeners are swallowed by the same catch.
            postEventFromNativeDeal(taskInfo.mEndReasonCode, taskInfo.mEndReasonSubCode, taskInfo.mTransferType, taskInfo);

        } catch (Exception e) {

        }
    }

    /**
     * Dispatches one parsed task event. Report listeners, regular then live, always run first.
     * After that the transfer type and business type choose a branch. Live business types go only
     * to live task-complete listeners. VOD events with task id -1 go to the upload listeners.
     * Other HTTP and VOD events go to regular task-complete listeners according to the end reason
     * code. Type 3 goes only to the QUIC list.
     */
    private static void postEventFromNativeDeal(int EventCode, int EventSubCode, int transferType, ITaskInfo taskInfo) {
        // These local lists receive copies of the live lists. Each copy is taken under mMapLock,
        // and the callbacks run after the lock is released, so a listener can register more live
        // listeners without running while the lock is held.
        List<OnReportListener> OnReportQueue = new LinkedList<>();
        List<PreloadTaskCompleteListener> PreloadTaskCompleteQueue = new LinkedList<>();
        List<QuicListener> QuicQueue = new LinkedList<>();
        List<P2PUploadListener> P2PUploadQueue = new LinkedList<>();

        // Runs for every event, whatever the transfer type, before any type-specific dispatch.
        for (OnReportListener listener : mReportListeners) {
            if (listener != null) {
                listener.onReport(taskInfo);
            }
        }

        synchronized (mMapLock) {
            OnReportQueue.addAll(mLiveReportList);
        }

        for (OnReportListener listener : OnReportQueue) {
            if (listener != null) {
                listener.onReport(taskInfo);
            }
        }

        OnReportQueue.clear();

        // The cast is done before the business type check. It relies on postEventFromNative having
        // built an MHttpTaskInfo for transfer type 1, which it always does.
        if (1 == transferType) {
            MHttpTaskInfo httpTaskInfo = (MHttpTaskInfo) taskInfo;

            // Business types 1, 2 and 3 notify only the live task-complete listeners and then
            // return. Neither the regular listeners nor the end reason switch run in that case.
            if (taskInfo.getBusinessType() == 1 || taskInfo.getBusinessType() == 3 || taskInfo.getBusinessType() == 2) {
                synchronized (mMapLock) {
                    PreloadTaskCompleteQueue.addAll(mLiveTaskCompleteList);
                }

                for (PreloadTaskCompleteListener listener : PreloadTaskCompleteQueue) {
                    if (listener != null) {

                        listener.onPreloadTaskComplete(transferType, httpTaskInfo.mTaskId, httpTaskInfo.mUrl,

                                httpTaskInfo.mKey, httpTaskInfo.mSessionID, httpTaskInfo.mDownloadedSize, httpTaskInfo);

                    }
                }

                PreloadTaskCompleteQueue.clear();
                return;
            }

            // End reasons 1, 2, 4 and 7 call onPreloadError with the sub code. Reasons 3, 5 and 6
            // call onPreloadTaskComplete. For example, reason 3 reaches every regular listener as
            // a completion, while reason 0 or 8 notifies no task-complete listener at all.
            switch (EventCode) {
                // end reasons reported as errors
                case 1:
                case 2:
                case 4:
                case 7: {
                    for (PreloadTaskCompleteListener listener : mTaskCompleteListeners) {
                        if (listener != null) {
                            listener.onPreloadError(transferType, EventSubCode, httpTaskInfo.mTaskId,
                                    httpTaskInfo.mUrl.toString(),
                                    httpTaskInfo.mKey.toString(), httpTaskInfo.mSessionID, httpTaskInfo.mDownloadedSize, httpTaskInfo);
                        }
                    }
                    break;
                }
                case 3: {
                    for (PreloadTaskCompleteListener listener : mTaskCompleteListeners) {
                        if (listener != null) {
                            listener.onPreloadTaskComplete(transferType, httpTaskInfo.mTaskId, httpTaskInfo.mUrl,
                                    httpTaskInfo.mKey, httpTaskInfo.mSessionID, httpTaskInfo.mDownloadedSize, httpTaskInfo);
                        }
                    }
                    break;
                }
                case 5:
                case 6: {
                    for (PreloadTaskCompleteListener listener : mTaskCompleteListeners) {
                        if (listener != null) {
                            listener.onPreloadTaskComplete(transferType, httpTaskInfo.mTaskId, httpTaskInfo.mUrl.toString(),
                                    httpTaskInfo.mKey.toString(), httpTaskInfo.mSessionID, httpTaskInfo.mDownloadedSize, httpTaskInfo);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        } else if (0 == transferType) {

            // getBusinessType must agree with the mBusinessType that chose the class in
            // postEventFromNative. Otherwise the cast to MP2PLiveTaskInfo or MP2PVodTaskInfo
            // throws ClassCastException, and postEventFromNative's catch absorbs it.
            if (taskInfo.getBusinessType() == 1 || taskInfo.getBusinessType() == 3 || taskInfo.getBusinessType() == 2) {
                MP2PLiveTaskInfo p2pTaskInfo = (MP2PLiveTaskInfo) taskInfo;

                synchronized (mMapLock) {
                    PreloadTaskCompleteQueue.addAll(mLiveTaskCompleteList);
                }

                for (PreloadTaskCompleteListener listener : PreloadTaskCompleteQueue) {
                    if (listener != null) {

                        listener.onPreloadTaskComplete(transferType, p2pTaskInfo.mTaskId, p2pTaskInfo.mUrl,

                                p2pTaskInfo.mKey, p2pTaskInfo.mSessionID, p2pTaskInfo.mDownloadedSize, p2pTaskInfo);

                    }
                }

                PreloadTaskCompleteQueue.clear();
            } else {
                // A VOD task id of -1 routes the event to upload listeners, regular first and then
                // live, instead of through the end reason switch.
                MP2PVodTaskInfo p2pTaskInfo = (MP2PVodTaskInfo) taskInfo;
                if (p2pTaskInfo.mTaskId == -1) {
                    for (P2PUploadListener listener : mP2PUploadListeners) {
                        if (listener != null) {
                            listener.onP2PUpload(p2pTaskInfo);
                        }
                    }

                    synchronized (mMapLock) {
                        P2PUploadQueue.addAll(mLiveP2PUploadList);
                    }

                    for (P2PUploadListener listener : P2PUploadQueue) {
                        if (listener != null) {
                            listener.onP2PUpload(p2pTaskInfo);
                        }
                    }
                } else {
                    // Uses the same end reason mapping as the HTTP branch: 1, 2, 4 and 7 become
                    // errors, and 3, 5 and 6 become completions.
                    switch (EventCode) {
                        // end reasons reported as errors
                        case 1:
                        case 2:
                        case 4:
                        case 7:

                            for (PreloadTaskCompleteListener listener : mTaskCompleteListeners) {
                                if (listener != null) {
                                    listener.onPreloadError(transferType, EventSubCode, p2pTaskInfo.mTaskId,
                                            p2pTaskInfo.mUrl,
                                            p2pTaskInfo.mKey, p2pTaskInfo.mSessionID, p2pTaskInfo.mDownloadedSize, p2pTaskInfo);
                                }
                            }
                            break;
                        case 3:
                            for (PreloadTaskCompleteListener listener : mTaskCompleteListeners) {
                                if (listener != null) {
                                    listener.onPreloadTaskComplete(transferType, p2pTaskInfo.mTaskId, p2pTaskInfo.mUrl,
                                            p2pTaskInfo.mKey, p2pTaskInfo.mSessionID, p2pTaskInfo.mDownloadedSize, p2pTaskInfo);
                                }
                            }
                            break;
                        case 5:
                        case 6:
                            for (PreloadTaskCompleteListener listener : mTaskCompleteListeners) {
                                if (listener != null) {
                                    listener.onPreloadTaskComplete(transferType, p2pTaskInfo.mTaskId, p2pTaskInfo.mUrl,
                                            p2pTaskInfo.mKey, p2pTaskInfo.mSessionID, p2pTaskInfo.mDownloadedSize, p2pTaskInfo);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        } else if (3 == transferType) {
            // QUIC events skip the task-complete listeners entirely. Only the report listeners
            // above and this copied list see them.
            synchronized (mMapLock) {
                QuicQueue.addAll(mQuicList);
            }

            for (QuicListener listener : QuicQueue) {
                if (listener != null) {
                    listener.onQuicReport(taskInfo);
                }
            }
            QuicQueue.clear();
        }
    }

    /**
     * Passes the result string along unparsed, including null. Regular listeners run first, then a
     * copy of the live list taken under mMapLock.
     */
    public static void postProxyServerResultFromNative(String result) {
        List<ProxyServerResultListener> ProxyServerResultList = new LinkedList<>();

        for (ProxyServerResultListener listener : mServerResultListeners) {
            if (listener != null) {
                listener.onProxyServerResult(result);
            }
        }

        synchronized (mMapLock) {
            ProxyServerResultList.addAll(mLiveServerResultList);
        }

        for (ProxyServerResultListener listener : ProxyServerResultList) {
            if (listener != null) {
                listener.onProxyServerResult(result);
            }
        }

        ProxyServerResultList.clear();
    }

    /**
     * Uses the same two-stage fan-out as postProxyServerResultFromNative: regular listeners first,
     * then a locked copy of the live list, with the string passed through unchanged.
     */
    public static void postProxyEventFromNative(String result) {

        List<ProxyEventListener> ProxyEventList = new LinkedList<>();

        for (ProxyEventListener listener : mProxyEventListeners) {
            if (listener != null) {
                listener.onProxyEventListener(result);
            }
        }

        synchronized (mMapLock) {
            ProxyEventList.addAll(mLiveProxyEventList);
        }

        for (ProxyEventListener listener : ProxyEventList) {
            if (listener != null) {
                listener.onProxyEventListener(result);
            }
        }

        ProxyEventList.clear();
    }


    /**
     * Regular listener lists. Dispatchers iterate them without any lock, because
     * CopyOnWriteArrayList iteration works on a snapshot.
     */
    private static List<PreloadTaskCompleteListener> mTaskCompleteListeners = new CopyOnWriteArrayList<PreloadTaskCompleteListener>();
    private static List<ProxyServerResultListener> mServerResultListeners = new CopyOnWriteArrayList<ProxyServerResultListener>();
    private static List<OnReportListener> mReportListeners = new CopyOnWriteArrayList<OnReportListener>();
    private static List<P2PUploadListener> mP2PUploadListeners = new CopyOnWriteArrayList<P2PUploadListener>();
    private static List<ProxyEventListener> mProxyEventListeners = new CopyOnWriteArrayList<ProxyEventListener>();

    /**
     * Guards all six LimitedQueue lists. Only list copying and list mutation happen while it is
     * held, never listener callbacks.
     */
    private static final Object mMapLock = new Object();
    /**
     * The size passed to every LimitedQueue constructor below.
     */
    private static final int MaxSize = 3;

    /**
     * Live lists. They are read only by copying them under mMapLock, and mutated only by the
     * addLive..., addQuicListener and clear methods.
     */
    private static List<PreloadTaskCompleteListener> mLiveTaskCompleteList = new LimitedQueue<PreloadTaskCompleteListener>(MaxSize);
    private static List<ProxyServerResultListener> mLiveServerResultList = new LimitedQueue<ProxyServerResultListener>(MaxSize);
    private static List<OnReportListener> mLiveReportList = new LimitedQueue<OnReportListener>(MaxSize);
    private static List<P2PUploadListener> mLiveP2PUploadList = new LimitedQueue<P2PUploadListener>(MaxSize);
    private static List<ProxyEventListener> mLiveProxyEventList = new LimitedQueue<ProxyEventListener>(MaxSize);
    private static List<QuicListener> mQuicList = new LimitedQueue<QuicListener>(MaxSize);

    /**
     * Set only when nativeProxyInit returns a non-negative value, and cleared by proxyUninit.
     * proxyHttpServerStart checks it.
     */
    private boolean mInit = false;
    /**
     * Set just before the native server start, so later calls become no-ops until proxyUninit
     * clears it.
     */
    private boolean mServerStart = false;

    /**
     * onGetCurrentUserLocation is called only by getCurrentUserLocation, and only on the first
     * non-null regular listener.
     */
    public interface PreloadTaskCompleteListener {
        void onPreloadTaskComplete(int transferType, int taskId, String url, String key,
                                   String sessionID, long downloadedSize, ITaskInfo taskInfo);

        /**
         * eventSubCode carries the task's mEndReasonSubCode. This method is invoked only for end
         * reason codes 1, 2, 4 and 7.
         */
        void onPreloadError(int transferType, int eventSubCode, int taskId, String url, String key,
                            String sessionID, long downloadedSize, ITaskInfo taskInfo);

        double[] onGetCurrentUserLocation();
    }

    public interface ProxyServerResultListener {
        void onProxyServerResult(String result);
    }

    public interface OnReportListener {
        void onReport(ITaskInfo taskInfo);
    }

    public interface P2PUploadListener {
        void onP2PUpload(ITaskInfo taskInfo);
    }

    public interface ProxyEventListener {
        void onProxyEventListener(String result);
    }

    public interface QuicListener {
        void onQuicReport(ITaskInfo taskInfo);
    }

    /**
     * proxyInit reads the result: a negative value leaves the instance uninitialised.
     */
    private native long nativeProxyInit(String cachePath, String ipaddr, int port, int preloadThreadNum, int httpThreadNum);

    private native void nativeProxyUnInit();

    private native void nativeProxyHttpServerStart();

    /**
     * proxyUpdateAllTaskInfo discards the returned array. proxyUpdateTaskInfoForStatus passes its
     * own array through.
     */
    private native Object[] nativeProxyUpdateAllTaskInfo();

    private native Object[] nativeProxyUpdateTaskInfoForStatus(int status);

    private native int nativeProxyAddPreloadTaskWithRangeSize(int transferType, String url, String filekey, long rangeStart, long rangeSize,
                                                              String httpHeader, int priority, long limitRate, String sessionID);

    private native int nativeProxyAddPreloadTaskWithPreloadDuration(int transferType, String url, String filekey, long rangeStart,
                                                                    long rangeSize, long preloadMilliSeconds, String httpHeader,
                                                                    int priority, long limitRate, String sessionID);

    private native int nativeProxyLimitRate(int taskId, long limitRate);

    private native int nativeProxyRemovePreloadTaskWithId(int taskId);

    private native int nativeProxyRemovePreloadTaskWithFileKey(String filekey);

    private native int nativeProxyPausePreloadTaskWithId(int taskId);

    private native int nativeProxyPausePreloadTaskWithFileKey(String filekey);

    private native int nativeProxyResumePreloadTaskWithId(int taskId);

    private native int nativeProxyResumePreloadTaskWithFileKey(String filekey);

    private native int nativeProxyClearAllPreloadTask();

    private native int nativeProxyPauseAllPreloadTask();

    private native int nativeProxyResumeAllPreloadTask();

    private native int nativeProxyGetTaskCount(int taskStatus);

    private native long nativeProxyGetAllDownloadedBytes();

    private native long nativeProxyGetCurAllDownloadRate();

    private native String nativeProxySwitchPlayURL(String url, String sessionID, String httpHeader);

    private native String nativeProxySwitchPlayLiveURL(String url, String liveRoomID);

    private native void nativeProxyUpdatePlayerPreloadSize(long preloadSize);

    private native int nativeProxyCheckCacheExist(String url);

    private native void nativeProxyClearCache();

    private native void nativeProxyClearAllCache();

    private native String nativeProxyGenerateSession();

    private native long nativeClearCacheWithKey(String cacheKey);

    private native void nativeProxySetConfig(String configInfo);

    private native void nativeP2PModuleStartVodPeerManager();

    private native void nativeP2PModuleStartLivePeerManager();

    private native void nativeP2PLiveModuleStart();

    private native void nativeP2PLiveModuleStop();

    private native void nativeCrash();

    private native void nativeP2PModuleSetEnable(int enable);

    private native void nativeP2PIsProxy(int isProxy);

    private native void nativeP2PAppVersion(String appVersion);

    private native void nativeP2PModuleSetConfig(String configInfo);

    private native void nativeP2PModuleSetTransferMode(int transferMode);

    private native long nativeP2PModuleAddStunServer(String ip, int port);

    private native long nativeP2PModuleAddVodIMServer(String ip, int port);

    private native long nativeP2PModuleAddLiveIMServer(String ip, int port);

    private native void nativeP2PModuleSetSignalClientMethod(int method);

    private native void nativeP2PModuleSetNetworkType(int networkType);

    private native String nativeGetLivePeerIp();

    private native void nativeP2PModuleChangeNetworkType(int networkType);

    private native void nativeP2PModuleSetMomoID(String momoID);

    private native void nativeP2PModuleSetSession(String session);

    private native void nativeP2PModuleReLoginLive();

    private native void nativeP2PModuleReLoginVod();

    private native void nativeP2PModuleLogoutVod();

    private native void nativeP2PModuleAppEnterForeground();

    private native void nativeP2PModuleAppEnterBackground();

    private native void nativeP2PModuleAppEnterDeepSleep();

    private native void nativeP2PModuleSetUserAgent(String userAgent);

    private native void nativeP2PModuleSetTrackerServer(String trackerServer);

    private native void nativeP2PModuleLoginTrackerServer();

    private native void nativeP2PModuleLogoutTrackerServer();

    private native void nativeSetRoomId(String roomID);

    private native void nativeSetDeviceId(String deviceID);

    private native void nativeUpdateUserInfo(String userInfo);

    private native void nativeSetAbility(int cpu, int memory);

    private native void nativeSetLocation(String locationString);

    private native void nativeUpdatePlayerCacheDuration(String key, long duration);

    private native void nativeUpdateVodPlayerInfo(String key, String value);

    private native void nativeClearVodPlayerInfo(String key);

    private native void nativeP2PModuleSetPushState(int jsonPush);

    private native int nativeClearAllLiveHttpSession();

    private native int nativeGetLiveTransferType();

    private native void nativeP2PModuleSetEnableDebug(int enableDebug);

    private native int nativeP2PModuleQueryTransfeType(String fileKey, long offset);

    private native void nativeSetParameterString(String key, String value);

    private native void nativeSetParameterInt(String key, int value);

    private native String nativeGetCDNIPAddress(String fileKey, long offset);

    private native void nativeEnterLiveRoom(String key, String roomID);

    private native void nativeLeaveLiveRoom(String key, String roomID);

    private native void nativeLeaveLiveRoomAll();

    private native long nativeGetCacheInfo(String fileKey, int flag);

    private native void nativeSetPlayerInfo(String key, int flag, long value);


    private native void nativeAddDNSResultForDomain(String domain, String ip[]);


    private native String nativeGetIPWithDomain(String domain);

    private native void nativeClearAllDNSResult();


    /**
     * Lazily created by getInstance and never reset, so the library loading in the constructor
     * runs at most once.
     */
    private static ProxyPreload proxyPreloadInstance = null;

    /**
     * Synchronized, so two threads calling first at the same time cannot both build an instance
     * and load the libraries twice.
     */
    public synchronized static ProxyPreload getInstance() {
        if (null == proxyPreloadInstance) {
            proxyPreloadInstance = new ProxyPreload();
        }
        return proxyPreloadInstance;
    }

    /**
     * Loads seven native libraries in a fixed order. If any System.loadLibrary call throws, the
     * catch retries all seven through ReLinker in the same order, including ones that already
     * loaded. A failure in the fallback propagates out of getInstance.
     */
    private ProxyPreload() {
        try {
            System.loadLibrary("c++_shared");
            System.loadLibrary("mmcrypto");
            System.loadLibrary("mmssl");
            System.loadLibrary("cosmosffmpeg");
            System.loadLibrary("mdlog");
            System.loadLibrary("curl");
            System.loadLibrary("mproxy");
        } catch (Throwable e) {
            // The fallback reads ProxyContextHolder.sContext, so that field has to hold a context
            // before the first getInstance call if the fallback is to run.
            ReLinker.loadLibrary(ProxyContextHolder.sContext, "c++_shared");
            ReLinker.loadLibrary(ProxyContextHolder.sContext, "mmcrypto");
            ReLinker.loadLibrary(ProxyContextHolder.sContext, "mmssl");
            ReLinker.loadLibrary(ProxyContextHolder.sContext, "cosmosffmpeg");
            ReLinker.loadLibrary(ProxyContextHolder.sContext, "mdlog");
            ReLinker.loadLibrary(ProxyContextHolder.sContext, "curl");
            ReLinker.loadLibrary(ProxyContextHolder.sContext, "mproxy");
        }
    }

    /**
     * Returns -10 without calling native code when already initialised. Only a non-negative native
     * result marks the instance initialised, so after a negative result proxyInit can be called
     * again.
     */
    public long proxyInit(String cachePath, String ipaddr, int port, int preloadThreadNum, int httpThreadNum) {
        if (!mInit) {
            long ret = nativeProxyInit(cachePath, ipaddr, port, preloadThreadNum, httpThreadNum);
            if (ret >= 0) {
                mInit = true;
            }

            return ret;
        } else {
            return -10;
        }
    }

    /**
     * Clears mInit and mServerStart, so the proxy can be initialised and its server started again.
     */
    public void proxyUninit() {
        nativeProxyUnInit();
        mInit = false;
        mServerStart = false;
    }

    /**
     * Does nothing unless proxyInit has succeeded and the server has not been started since the
     * last proxyUninit. A call made before init is ignored silently.
     */
    public void proxyHttpServerStart() {
        if (mInit && !mServerStart) {
            mServerStart = true;
            nativeProxyHttpServerStart();
        }
    }

    /**
     * The task info array from native code is dropped; use proxyUpdateTaskInfoForStatus when the
     * array is needed.
     */
    public void proxyUpdateAllTaskInfo() {
        nativeProxyUpdateAllTaskInfo();
    }

    public Object[] proxyUpdateTaskInfoForStatus(int status) {
        return nativeProxyUpdateTaskInfoForStatus(status);
    }

    public int proxyAddPreloadTaskWithRangeSize(int transferType, String url, String filekey, long rangeStart, long rangeSize,
                                                String httpHeader, int priority, long limitRate, String sessionID) {
        return nativeProxyAddPreloadTaskWithRangeSize(transferType, url, filekey, rangeStart, rangeSize, httpHeader, priority, limitRate, sessionID);
    }

    public int proxyAddPreloadTaskWithPreloadDuration(int transferType, String url, String filekey, long rangeStart, long rangeSize,
                                                      long preloadMilliSeconds, String httpHeader, int priority, long limitRate, String sessionID) {
        return nativeProxyAddPreloadTaskWithPreloadDuration(transferType, url, filekey, rangeStart, rangeSize, preloadMilliSeconds, httpHeader, priority, limitRate, sessionID);
    }

    public int proxyLimitRate(int taskId, long limitRate) {
        return nativeProxyLimitRate(taskId, limitRate);
    }

    public int proxyRemovePreloadTaskWithId(int taskId) {
        return nativeProxyRemovePreloadTaskWithId(taskId);
    }

    public int proxyRemovePreloadTaskWithFileKey(String filekey) {
        return nativeProxyRemovePreloadTaskWithFileKey(filekey);
    }

    public int proxyPausePreloadTaskWithId(int taskId) {
        return nativeProxyPausePreloadTaskWithId(taskId);
    }

    public int proxyPausePreloadTaskWithFileKey(String filekey) {
        return nativeProxyPausePreloadTaskWithFileKey(filekey);
    }

    public int proxyResumePreloadTaskWithId(int taskId) {
        return nativeProxyResumePreloadTaskWithId(taskId);
    }

    public int proxyResumePreloadTaskWithFileKey(String filekey) {
        return nativeProxyResumePreloadTaskWithFileKey(filekey);
    }

    public int proxyClearAllPreloadTask() {
        return nativeProxyClearAllPreloadTask();
    }

    public int proxyPauseAllPreloadTask() {
        return nativeProxyPauseAllPreloadTask();
    }

    public int proxyResumeAllPreloadTask() {
        return nativeProxyResumeAllPreloadTask();
    }

    public int proxyGetTaskCount(int taskStatus) {
        return nativeProxyGetTaskCount(taskStatus);
    }

    public long proxyGetAllDownloadedBytes() {
        return nativeProxyGetAllDownloadedBytes();
    }

    public long proxyGetCurAllDownloadRate() {
        return nativeProxyGetCurAllDownloadRate();
    }

    public String proxySwitchPlayURL(String url, String sessionID, String httpHeader) {
        return nativeProxySwitchPlayURL(url, sessionID, httpHeader);
    }

    public String proxySwitchLivePlayURL(String url, String liveRoomID) {
        return nativeProxySwitchPlayLiveURL(url, liveRoomID);
    }

    public void proxyUpdatePlayerPreloadSize(long preloadSize) {
        nativeProxyUpdatePlayerPreloadSize(preloadSize);
    }

    /**
     * Hashes the string's bytes with MD5 and returns lowercase hex, two characters per byte, 32
     * characters in all. On NoSuchAlgorithmException it returns an empty string. A null argument
     * throws NullPointerException at getBytes.
     */
    public final static String md5(final String s) {
        try {
            MessageDigest digest = MessageDigest
                    .getInstance("MD5");
            // getBytes() uses the platform default charset, so for non-ASCII input the digest
            // depends on that charset.
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();

            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns a signed byte into 0 to 255. For example, byte -1
                // becomes 255, which is "ff", rather than the sign-extended "ffffffff".
                String h = Integer.toHexString(0xFF & aMessageDigest);
                // toHexString gives a single digit for values under 16. For example, 0x0A becomes
                // "a" and is padded to "0a", which keeps the output at a fixed two characters per
                // byte.
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
        }
        return "";
    }

    /**
     * A null key returns 0 without calling native code; otherwise the native result is returned as
     * is.
     */
    public int proxyCheckCacheExist(String key) {
        int exist = 0;
        if (null != key) {
            exist = nativeProxyCheckCacheExist(key);
        }
        return exist;
    }

    public void proxyClearCache() {
        nativeProxyClearCache();
    }

    public void proxyClearAllCache() {
        nativeProxyClearAllCache();
    }

    public String proxyGenerateSession() {
        return nativeProxyGenerateSession();
    }

    /**
     * An empty key returns -1 without calling native code. A null key throws NullPointerException
     * at isEmpty.
     */
    public long proxyClearCacheWithKey(String cacheKey) {
        if (!cacheKey.isEmpty()) {
            return nativeClearCacheWithKey(cacheKey);
        } else {
            return -1;
        }
    }

    /**
     * A null config is ignored and not forwarded.
     */
    public void proxySetConfig(String configInfo) {
        if (configInfo != null) {
            nativeProxySetConfig(configInfo);
        }
    }

    public void p2pModuleStartVodPeerManager() {
        nativeP2PModuleStartVodPeerManager();
    }

    public void p2pModuleStartLivePeerManager() {
        nativeP2PModuleStartLivePeerManager();
    }

    public void p2pLiveModuleStart() {
        nativeP2PLiveModuleStart();
    }

    public void p2pLiveModuleStop() {
        nativeP2PLiveModuleStop();
    }

    public void crash() {
        nativeCrash();
    }

    public void p2pModuleSetEnable(int enable) {
        nativeP2PModuleSetEnable(enable);
    }

    public void p2pTimerStart() {

    }

    public void p2pTimerStop() {

    }

    public void p2pModuleSetP2PConfig(String configInfo) {
        nativeP2PModuleSetConfig(configInfo);
    }

    public long p2pModuleAddStunServer(String ip, int port) {
        return nativeP2PModuleAddStunServer(ip, port);
    }

    public long p2pModuleAddVodIMServer(String ip, int port) {
        return nativeP2PModuleAddVodIMServer(ip, port);
    }

    public long p2pModuleAddLiveIMServer(String ip, int port) {
        return nativeP2PModuleAddLiveIMServer(ip, port);
    }

    public void p2pModuleSetTransferMode(int transferMode) {
        nativeP2PModuleSetTransferMode(transferMode);
    }

    public void p2pModuleSetTrackerServer(String trackerServer) {
        nativeP2PModuleSetTrackerServer(trackerServer);
    }

    public void p2pModuleSetNetworkType(int netWorkType) {
        nativeP2PModuleSetNetworkType(netWorkType);
    }

    public void p2pModuleChangeNetworkType(int netWorkType) {
        nativeP2PModuleChangeNetworkType(netWorkType);
    }

    public void p2pModuleSetSignalClientMethod(int method) {
        nativeP2PModuleSetSignalClientMethod(method);
    }

    public void p2pModuleSetMomoID(String momoID) {
        nativeP2PModuleSetMomoID(momoID);
    }

    public void p2pModuleSetSession(String session) {
        nativeP2PModuleSetSession(session);
    }

    public void p2pModuleReLoginVod() {
        nativeP2PModuleReLoginVod();
    }

    public void p2pModuleLogoutVod() {
        nativeP2PModuleLogoutVod();
    }

    public void p2pModuleReLoginLive() {
        nativeP2PModuleReLoginLive();
    }

    public void p2pModuleAppEnterForeground() {
        nativeP2PModuleAppEnterForeground();
    }

    public void p2pModuleAppEnterBackground() {
        nativeP2PModuleAppEnterBackground();
    }

    public void p2pModuleAppEnterDeepSleep() {
        nativeP2PModuleAppEnterDeepSleep();
    }

    public void p2pModuleSetUserAgent(String userAgent) {
        nativeP2PModuleSetUserAgent(userAgent);
    }

    public void p2pModuleLogoutTrackerServer() {
        nativeP2PModuleLogoutTrackerServer();
    }

    public void proxySetLocation(String locationString) {
        nativeSetLocation(locationString);
    }

    public void proxySetRoomId(String roomId) {
        nativeSetRoomId(roomId);
    }

    public void proxySetDeviceId(String deviceId) {
        nativeSetDeviceId(deviceId);
    }

    public void proxyUpdateUserInfo(String userInfo) {
        nativeUpdateUserInfo(userInfo);
    }

    /**
     * The public order is memory first and the native order is cpu first. The arguments are
     * reordered so that cpuBit reaches the cpu parameter and memoryKB reaches the memory
     * parameter.
     */
    public void proxySetAbility(int memoryKB, int cpuBit) {
        nativeSetAbility(cpuBit, memoryKB);
    }

    public void p2pIsProxy(int isProxy) {
        nativeP2PIsProxy(isProxy);
    }

    public void p2pAppVersion(String appVersion) {
        nativeP2PAppVersion(appVersion);
    }

    public void updateCacheDuration(String key, long duration) {
        nativeUpdatePlayerCacheDuration(key, duration);
    }

    public void updateVodPlayerInfo(String key, String playInfo) {
        nativeUpdateVodPlayerInfo(key, playInfo);
    }

    public void clearVodPlayerInfo(String key) {
        nativeClearVodPlayerInfo(key);
    }

    public void setPushState(int jsonPush) {
        nativeP2PModuleSetPushState(jsonPush);
    }

    public int clearAllLiveHttpSession() {
        return nativeClearAllLiveHttpSession();
    }

    public int getLiveP2PTransferType() {
        return nativeGetLiveTransferType();
    }

    public String getLivePeerIp() {
        return nativeGetLivePeerIp();
    }

    public void p2pModuleSetEnableDebug(int enableDebug) {
        nativeP2PModuleSetEnableDebug(enableDebug);
    }

    public int p2pModuleQueryTransferType(String fileKey, long offset) {
        return nativeP2PModuleQueryTransfeType(fileKey, offset);
    }

    public void setParameter(String key, String value) {
        nativeSetParameterString(key, value);
    }

    public void setParameter(String key, int value) {
        nativeSetParameterInt(key, value);
    }

    public String getCNDIPAddress(String fileKey, long offset) {
        return nativeGetCDNIPAddress(fileKey, offset);
    }

    public void enterLiveRoom(String key, String roomID) {
        nativeEnterLiveRoom(key, roomID);
    }

    public void leaveLiveRoom(String key, String roomID) {
        nativeLeaveLiveRoom(key, roomID);
    }

    public void leaveLiveRoom() {
        nativeLeaveLiveRoomAll();
    }

    /**
     * Returns -1 without calling native code when fileKey is null or flag is negative; otherwise
     * it returns the native value.
     */
    public long getCacheInfo(String fileKey, int flag) {
        long result = -1;
        if (null != fileKey && flag >= 0) {
            result = nativeGetCacheInfo(fileKey, flag);
        }

        return result;
    }

    /**
     * A null key makes this a no-op; flag and value are forwarded unchecked.
     */
    public void setPlayerInfo(String key, int flag, long value) {
        if (null != key) {
            nativeSetPlayerInfo(key, flag, value);
        }
    }



    /**
     * The array is handed to native code as given, with no null or length check on domain or ip.
     */
    public void addDNSResultForDomain(String domain,String ip[]){
        nativeAddDNSResultForDomain(domain,ip);
    }

    public String getIPWithDomain(String domain){
        return nativeGetIPWithDomain(domain);
    }
    public void clearAllDNSResult(){
        nativeClearAllDNSResult();
    }
}
