package com.rd.downfile.utils;

/**
 * 文件下载回调，在主线程执行
 */
public interface IDownFileListener {

    /**
     * 下载进度
     *
     * @param progress 0~100
     */
    void onProgress(long taskId, int progress);

    /**
     * 下载完成
     *
     * @param path 文件路径
     */
    void Finished(long taskId, String path);

    /**
     * 下载取消或失败
     */
    void Canceled(long taskId);
}
