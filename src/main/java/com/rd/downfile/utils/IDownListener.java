package com.rd.downfile.utils;

/**
 * 文件下载回调，另报告网络不可用
 */
public interface IDownListener extends IDownFileListener {

    /**
     * 下载失败
     *
     * @param errorCode DownLoadUtils.RESULT_NET_UNCONNECTED
     */
    void onFailed(long taskId, int errorCode);
}
