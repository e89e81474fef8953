/*
 * Abstract base for P2P task records that adds peer addressing to what ITaskInfo carries: own and
 * target peer IDs, local and remote IPs and ports, and the file size. The setters store values
 * without checks. Subclasses decide how these are reported by implementing toJsonString and
 * addP2PPunchingInfo.
 */
package com.dorviria.proxy;

/**
 * Describe: P2P任务信息基类
 */

public abstract class IP2PTaskInfo extends ITaskInfo {

    /**
     * 本Peer ID
     */
    private String mOwnPeerID;
    /**
     * 对端 Peer ID
     */
    private String mTargetPeerID = "";

    /**
     * 本Peer IP
     */
    private String mLocalPeerIP;
    /**
     * 对端 Peer IP
     */
    private String mRemotePeerIP;
    /**
     * 本Peer 端口
     */
    private int mLocalPeerPort;
    /**
     * 对端 Peer 端口
     */
    private int mRemotePeerPort;
    /**
     * 文件大小
     */
    private long mFileSize;

    /**
     * Package-private, so only classes in this package can subclass it. String fields start as
     * empty strings rather than null, so their getters return "" until set; the target ID gets the
     * same start value from its initializer. Ports and file size start at 0.
     */
    IP2PTaskInfo(){
        mOwnPeerID = "";
        mLocalPeerIP = "";
        mRemotePeerIP = "";
    }

    /**
     * Json包装函数
     * @param uploadP2PPunchingRecord 是否上报p2ppunching record
     * @param uploadExtend 是否上报额外字段
     * @param useP2P 是否使用p2p
     * @return 任务Json格式信息
     */
    @Override
    public abstract String toJsonString(boolean uploadP2PPunchingRecord, boolean uploadExtend, boolean useP2P);

    /**
     * Each subclass decides whether a punching record passed here is kept or dropped.
     */
    @Override
    public abstract void addP2PPunchingInfo(P2PPunchingRecord info);

    public String getOwnPeerID() {
        return mOwnPeerID;
    }

    public void setOwnPeerID(String ownPeerID) {
        this.mOwnPeerID = ownPeerID;
    }

    public String getTargetPeerID() {
        return mTargetPeerID;
    }

    public void setTargetPeerID(String targetPeerID) {
        this.mTargetPeerID = targetPeerID;
    }

    public String getLocalPeerIP() {
        return mLocalPeerIP;
    }

    public void setLocalPeerIP(String localPeerIP) {
        this.mLocalPeerIP = localPeerIP;
    }

    public String getRemotePeerIP() {
        return mRemotePeerIP;
    }

    public void setRemotePeerIP(String remotePeerIP) {
        this.mRemotePeerIP = remotePeerIP;
    }

    public int getLocalPeerPort() {
        return mLocalPeerPort;
    }

    public void setLocalPeerPort(int localPeerPort) {
        this.mLocalPeerPort = localPeerPort;
    }

    public int getRemotePeerPort() {
        return mRemotePeerPort;
    }

    public void setRemotePeerPort(int remotePeerPort) {
        this.mRemotePeerPort = remotePeerPort;
    }

    public long getFileSize() {
        return mFileSize;
    }

    public void setFileSize(long fileSize) {
        this.mFileSize = fileSize;
    }
}
