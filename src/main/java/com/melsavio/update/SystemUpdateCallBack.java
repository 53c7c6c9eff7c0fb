/*
 * Hooks for the check, the download with its progress, and the install; each failure reports an
 * int code.
 */
package com.melsavio.update;

/**
 * What SystemUpdateHelper reports to the screen while it checks, downloads and installs.
 */
public interface SystemUpdateCallBack {

    void onCheckingFinished(int resCode);

    void onDownloadBegin();

    void onDownloadProgressUpdate(int percent, long speed);

    void onDownloadFinished();

    void onDownloadError(int errorCode);

    void onInstallStarted();

    void onInstallError(int errorCode);
}
