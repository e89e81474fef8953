/*
 * Keeps process-wide P2P settings in one lazily created instance. Constants name the transfer
 * modes, network types and signalling client methods. The current network type lives in a field
 * that getInstance callers read and write under the instance lock.
 */
package com.dorviria.p2p;

public class MP2PModule {

    /**
     * 传输模式: P2P
     */
    public static final int TRANSFER_MODE_P2P = 0;
    /**
     * 传输模式: HTTP
     */
    public static final int TRANSFER_MODE_HTTP = 1;
    /**
     * 传输模式: HTTP优先
     */
    public static final int TRANSFER_MODE_HTTP_FIRST = 2;
    /**
     * 传输模式: P2P优先
     */
    public static final int TRANSFER_MODE_P2P_FIRST = 3;
    /**
     * 传输模式: P2P开始
     */
    public static final int TRANSFER_MODE_P2P_START = 4;


    /**
     *网络类型:未知
     */
    public static final int NETWORK_TYPE_UNKNOWN = 0;

    /**
     * 网络类型：WIFI
     */
    public static final int NETWORK_TYPE_WIFI = 1;

    /**
     * 网络类型: 3G
     */
    public static final int NETWORK_TYPE_3G = 2;

    /**
     * 网络类型: 4G
     */
    public static final int NETWORK_TYPE_4G = 3;

    /**
     * 信令联网方式
     *
     */
    public interface SignalClientMethod{
        //陌陌信令服务
        int SIGNAL_CLIENT_MOMO_IM = 1;
        //直播间信令服务
        int SIGNAL_CLIENT_LIVE_IM = 2;
    }

    /**
     * 当前网络类型
     */
    private int mNetworkType = NETWORK_TYPE_WIFI;

    /**
     * The holder class is initialized only on the first call here, so the instance is built on
     * first use and the same one is returned every time after.
     */
    public static MP2PModule getInstance(){
        return SingletonHolder.mP2PModule;
    }

    private static class SingletonHolder {
        private static final MP2PModule mP2PModule = new MP2PModule();
    }

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private MP2PModule() {
    }

    /**
     * 设置网络类型
     * @param type 网络类型
     */
    public synchronized void setNetworkType(int type) {
        // Any int is stored as given; nothing checks it against the NETWORK_TYPE constants.
        mNetworkType = type;
    }

    /**
     * 获取网络类型
     * @return 网络类型
     */
    public synchronized int getNetworkType(){
        return mNetworkType;
    }

}
