package com.dorviria.example;

import com.dorviria.proxy.ITaskInfo;
import com.dorviria.proxy.ProxyPreload;

/**
 * Uses the library as an app does: starts the proxy on a cache folder, listens, preloads one task
 * that completes and one that is removed, switches a play URL, and prints what the listeners hear.
 */
public class ProxyPreloadExample {

    public static void main(String[] args) throws Exception {
        ProxyPreload proxy = ProxyPreload.getInstance();
        // Prints 0 on success; a second init without an uninit in between answers -10, and a
        // folder that cannot be made gives a negative code.
        System.out.println("init: " + proxy.proxyInit(args.length > 0 ? args[0] : "example-cache", "127.0.0.1", 8090, 2, 2));

        proxy.addProxyServerResultListener(result -> System.out.println("server: " + result));
        proxy.addOnReportListener(info -> System.out.println("report: " + info.toJsonString(false, false, false)));
        proxy.addOnPreloadTaskCompleteListener(new ProxyPreload.PreloadTaskCompleteListener() {
            @Override
            public void onPreloadTaskComplete(int transferType, int taskId, String url, String key,
                                              String sessionID, long downloadedSize, ITaskInfo taskInfo) {
                System.out.println("complete: task " + taskId + " " + key + ", " + downloadedSize + " bytes");
            }

            @Override
            public void onPreloadError(int transferType, int eventSubCode, int taskId, String url, String key,
                                       String sessionID, long downloadedSize, ITaskInfo taskInfo) {
                System.out.println("error: task " + taskId + " " + key);
            }

            @Override
            public double[] onGetCurrentUserLocation() {
                // This pair is reported as the user's location in relogin events.
                return new double[]{0, 0};
            }
        });
        proxy.proxyHttpServerStart();

        String session = proxy.proxyGenerateSession();
        proxy.proxyAddPreloadTaskWithRangeSize(1, "http://cdn.example.com/a.mp4", "video-a", 0, 4096, "", 0, 0, session);
        // A limit rate of 1024 on a 1 MiB range keeps this task running long enough to be counted
        // and removed, so its id is kept.
        int slow = proxy.proxyAddPreloadTaskWithRangeSize(1, "http://cdn.example.com/b.mp4", "video-b", 0, 1 << 20, "", 0, 1024, session);
        System.out.println("play: " + proxy.proxySwitchPlayURL("http://cdn.example.com/a.mp4", session, ""));
        Thread.sleep(300);
        // Status 0 counts running tasks, so the rate-limited task is still counted here.
        System.out.println("running tasks: " + proxy.proxyGetTaskCount(0));
        // Removal ends the task through onPreloadTaskComplete, not onPreloadError.
        proxy.proxyRemovePreloadTaskWithId(slow);
        Thread.sleep(300);
        proxy.proxyUninit();
    }
}
