/*
 * Callback contract for a download: progress, success and failure must be implemented, while ready
 * and cancel default to doing nothing.
 */
package com.caldevel.updata.http.callback;

public abstract class DownloadCallBack {
    public void downloadReady(){}
    public abstract void downloadProgress(long current, long size,double progress);
    public abstract void downloadSuccess();
    public abstract void downloadFail();
    public void downloadCancel(){}
}
