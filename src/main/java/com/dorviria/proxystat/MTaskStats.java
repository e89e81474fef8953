/*
 * A single shared, lazily created object that holds running statistics for a transfer. It keeps
 * upload and download byte totals split into HTTP and P2P, the latest rates, and the local and
 * remote peer, IP and port. Callers reach it through getInstance and update it piecemeal: byte
 * totals only grow through the add methods, while rates and endpoint details are overwritten by
 * their setters. Nothing here derives one value from another, so each figure is only as current as
 * its last caller made it.
 */
package com.dorviria.proxystat;

/**
 * 单任务统计
 */
public class MTaskStats {
    private long mUploadBytes;
    private long mHttpDownloadBytes;
    private long mP2PDownloadBytes;
    private int mUploadRate;
    private int mHttpDownloadRate;
    private int mP2PDownloadRate;
    private String mLocalPeer;
    private String mRemotePeer;
    private String mLocalIP;
    private String mRemoteIP;
    private int mLocalPort;
    private int mRemotePort;
    private long mLastUpTimeStamp;
    private long mLastUpBytes;
    private long mLastHttpTimeStamp;
    private long mLastHttpBytes;
    private long mLastP2PTimeStamp;
    private long mLastP2PBytes;

    /**
     * Private so getInstance is the only way to obtain an object; text fields start as "--" and
     * every number as 0 until a setter or add call replaces them.
     */
    private MTaskStats() {
        mUploadBytes = 0;
        mHttpDownloadBytes = 0;
        mP2PDownloadBytes = 0;
        mUploadRate = 0;
        mHttpDownloadRate = 0;
        mP2PDownloadRate = 0;
        mLocalPeer = "--";
        mRemotePeer = "--";
        mLocalIP = "--";
        mRemoteIP = "--";
        mLocalPort = 0;
        mRemotePort = 0;
        mLastUpTimeStamp = 0;
        mLastUpBytes = 0;
        mLastHttpTimeStamp = 0;
        mLastHttpBytes = 0;
        mLastP2PTimeStamp = 0;
        mLastP2PBytes = 0;
    }


    /**
     * Holder idiom: INSTANCE is built when LazyHolder is first touched, which is the first
     * getInstance call, and JVM class initialisation makes that happen once.
     */
    private static class LazyHolder {
        private static final MTaskStats INSTANCE = new MTaskStats();
    }

    public static final MTaskStats getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * Zero and negative amounts are ignored, so the total never falls; for example add 100 then
     * add -5 leaves 100.
     */
    public void addUploadBytes(long bytes) {
        if (bytes > 0) {
            mUploadBytes += bytes;
        }
    }

    public long getUploadBytes() {
        return mUploadBytes;
    }

    public void addP2PDownloadBytes(long bytes) {
        if (bytes > 0) {
            mP2PDownloadBytes += bytes;
        }
    }

    public long getP2PDownloadBytes() {
        return mP2PDownloadBytes;
    }

    public void addHttpDownloadBytes(long bytes) {
        if (bytes > 0) {
            mHttpDownloadBytes += bytes;
        }
    }

    public long getHttpDownloadBytes() {
        return mHttpDownloadBytes;
    }

    public int getUploadRate() {
        return mUploadRate;
    }

    /**
     * The rate is stored exactly as passed and is not computed from the byte totals.
     */
    public void setUploadRate(int uploadRate) {
        mUploadRate = uploadRate;
    }

    public int getHttpDownloadRate() {
        return mHttpDownloadRate;
    }

    public void setHttpDownloadRate(int downloadRate) {
        mHttpDownloadRate = downloadRate;
    }

    public int getP2PDownloadRate() {
        return mP2PDownloadRate;
    }

    public void setP2PDownloadRate(int downloadRate) {
        mP2PDownloadRate = downloadRate;
    }

    /**
     * Stores the argument as is, null included, replacing the "--" placeholder.
     */
    public void setLocalPeer(String peerid) {
        mLocalPeer = peerid;
    }

    public String getLocalPeer() {
        return mLocalPeer;
    }

    public void setRemotePeer(String peerid) {
        mRemotePeer = peerid;
    }

    public String getRemotePeer() {
        return mRemotePeer;
    }

    public void setLocalIP(String localIP) {
        mLocalIP = localIP;
    }

    public String getLocalIP() {
        return mLocalIP;
    }

    public void setRemoteIP(String remoteIP) {
        mRemoteIP = remoteIP;
    }

    public String getRemoteIP() {
        return mRemoteIP;
    }

    public void setLocalPort(int port) {
        mLocalPort = port;
    }

    public int getLocalPort() {
        return mLocalPort;
    }

    public void setRemotePort(int port) {
        mRemotePort = port;
    }

    public int getRemotePort() {
        return mRemotePort;
    }
}
