/*
 * Holds the fields common to every kind of task report. The task JSON parsers fill them, and
 * listeners read them. Each subclass adds its own fields and decides how its report is logged by
 * toJsonString and how punching records are attached. The business type is the one field kept
 * behind accessors.
 */
package com.dorviria.proxy;

/**
 * Base of every task info: the fields that the task parsers fill from a native report, and the
 * log line that each kind of task writes.
 */
public abstract class ITaskInfo {

    public String mSessionID;
    public int mTaskId;
    public int mTransferType;
    public String mKey;
    public String mUrl;

    public int mEndReasonCode;
    public int mEndReasonSubCode;
    public String mEndReasonStr;
    public int mStatus;
    public int mPriority;

    /**
     * Filled from the report keys mRequestStart, mRequestSize and mRequestDuration.
     */
    public long mRequireStart;
    public long mRequireSize;
    public long mRequireDuration;

    public long mDownloadedSize;
    public long mCurrentDownloadedSize;
    public long mUploadedSize;
    public long mUploadRate;
    public long mDownloadedDuration;

    public long mConnectUsedTime;
    public long mUsedTime;
    public long mCurrentUseTime;
    public long mCompleteTimestamp;

    public long mDownloadRate;
    public long mDownloadLimitRate;
    public long mAverageRate;

    public long mWaitTime;
    public long mAddTimestamp;
    public long mExitTimestamp;
    public long mFirstWriteTimestamp;
    public boolean mIsFirstNetworkPacket;
    public int mPreloadThreadNumber;
    public int mGetFileSizeCost;

    public String mReportTime;
    public long mReportCpuTime;

    public String mRequestSequence;
    public String mResponseSequence;
    public String mLastSequence;

    /**
     * A value from 1 to 3 sends the task's end to the live completion listeners only.
     */
    private int mBusinessType;

    public int getBusinessType() {
        return mBusinessType;
    }

    public void setBusinessType(int businessType) {
        mBusinessType = businessType;
    }

    /**
     * useP2P writes use_p2p as 1 or 0, and uploadExtend adds cost fields such as dns_cost; the
     * QUIC info answers null.
     */
    public abstract String toJsonString(boolean uploadP2PPunchingRecord, boolean uploadExtend, boolean useP2P);

    public abstract void addP2PPunchingInfo(P2PPunchingRecord info);
}
