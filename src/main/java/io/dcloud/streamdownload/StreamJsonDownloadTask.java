/*
 * Downloads one URL into mFilePath and reports the outcome as an integer status code. download()
 * checks storage, network and free space first. It then streams the response body, gzip-decoded
 * when the server says so, into a sibling ".download" file and renames that onto the target,
 * mapping each failure and exception type to its own code. run() calls download(), retries once on
 * a switched host for timeout or unresolved-host codes, then sets mStatus and reports to
 * mCallback. mUrl, mFilePath, mContext, mStatus, mFlag and mCallback are not declared here and are
 * shared with FileDownloadTask.
 */
package io.dcloud.streamdownload;

import android.content.Context;
import android.util.Log;

import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.streamdownload.utils.LogUtils;
import io.dcloud.streamdownload.utils.NetworkUtils;
import io.dcloud.streamdownload.utils.StorageUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpStatus;
import org.apache.http.conn.ConnectTimeoutException;

public class StreamJsonDownloadTask extends FileDownloadTask {

    /**
     * Used only as the Log.e tag when the response status is rejected.
     */
    private final String TAG = "StreamJsonDownloadTask";

    /**
     * Every argument is passed unchanged to FileDownloadTask, and this class adds no state beyond
     * TAG.
     */
    public StreamJsonDownloadTask(Context ctx, String url, String filePath, 
            int priority, String flag, boolean forceUpdate, 
            DownloadTaskCallback callback, String appid, boolean needPoint) {
        super(ctx, url, filePath, priority, flag,
                forceUpdate, callback, appid, needPoint);
    }

    @Override
    protected int download() {
        LogUtils.debugDownloadMsg("StreamJsonDownloadTask--Download task begin : " + mUrl);

        int result;
        // Code 4 is returned without touching the network when external storage is absent or not
        // writable.
        if (!StorageUtils.isSDCardPresent() || !StorageUtils.isSdCardWrittenable()) {
            LogUtils.debugDownloadMsg("StreamJsonDownloadTask--sdcard error.");
            result = 4;
        } else {
            String tempPath = "";
            boolean canDownload = false;
            // 判断网络情况
            boolean isNetworkAvailable = NetworkUtils.isNetworkAvailable(mContext);
            tempPath = this.mFilePath;
            // The network check comes before the free-space check, so a device that is both
            // offline and low on space gets 20, not 9.
            if (!isNetworkAvailable) {
                LogUtils.debugDownloadMsg("StreamJsonDownloadTask--network error." + mUrl);
                result = 20;
            } else {
                if (StorageUtils.checkAvailableStorage()) {
                    canDownload = true;
                    // 6 is set up front and is also the code used by the catch-all Exception
                    // handler below.
                    result = 6;
                } else {
                    LogUtils.debugDownloadMsg("StreamJsonDownloadTask--ERROR --- SD卡内存空间不足10M" + mUrl);
                    result = 9;
                }
                if (canDownload) {
                    InputStream input = null;
                    OutputStream output = null;
                    File tempFile = null;
                    HttpURLConnection httpURLConnerction = null;
                    // The body is written to "<mFilePath>.download" and only renamed onto
                    // mFilePath after the whole stream is copied, so the target never holds a
                    // half-written download.
                    tempPath += ".download";
                    try {
                        httpURLConnerction = getHttpURLConnerction(mUrl);
                        httpURLConnerction.setRequestProperty("Connection", "Keep-Alive");
                        // getResponseCode sends the request, so the Keep-Alive header has to be
                        // set before this line.
                        int statusCode = httpURLConnerction.getResponseCode();
                        // 200 and 206 are accepted. A 404 gives 5, which run() reports as a
                        // separate failure type, and any other status gives 2. Returning here
                        // still runs the finally block, which closes the streams and disconnects.
                        if(statusCode!=HttpStatus.SC_OK && statusCode!=HttpStatus.SC_PARTIAL_CONTENT){
                            Log.e(TAG,"getStatusCode："+statusCode);
                            LogUtils.debugDownloadMsg(
                                    "FileDownloadTask#download : StatusCode is not 200, return error " + mUrl);
                            if(statusCode==HttpStatus.SC_NOT_FOUND){
                                result = 5;
                            }else{
                                result = 2;
                            }
                            return result;
                        }
                        input = httpURLConnerction.getInputStream();
                        // getContentLength yields -1 when the header is absent, so the
                        // already-downloaded check below can never match in that case.
                        long contentLenght = httpURLConnerction.getContentLength();
                        String contentEncoding = httpURLConnerction.getContentEncoding();
                        if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                            // With gzip encoding the decompressed bytes are what get written to
                            // the file.
                            input = new GZIPInputStream(new BufferedInputStream(input));
                        }
                        File targetFile = new File(mFilePath);
                        if (targetFile.exists()) {
                            // 已存在同样大小的文件，视为已下载
                            if (targetFile.length() == contentLenght) {
                                result = 1;
                                return result;
                            }
                        }
                        try {
                            tempFile = new File(tempPath);
                            // A stale temp file from an earlier attempt is removed so
                            // createNewFile below can make a fresh one.
                            if (tempFile.exists()) { // Delete old temp file.
                                tempFile.delete();
                            }
                            if (!tempFile.getParentFile().exists()) {
                                try {
                                    if (!BaseInfo.isForQihooHelper(mContext)) {
                                        mContext.getExternalCacheDir();
                                    }
                                } catch (Exception e) {
                                }
                                tempFile.getParentFile().mkdirs();
                            }
                            // createNewFile returns false when the file still exists. The fallback
                            // tries once more, waits 5 ms and opens the stream anyway, because
                            // FileOutputStream creates or truncates the file itself.
                            if(tempFile.createNewFile()){
                                output = new FileOutputStream(tempFile);
                            }else{
                                Logger.d( "createNewFile false wait 5ms ");
                                tempFile.createNewFile();
                                try {
                                    Thread.sleep(5);
                                } catch (InterruptedException e) {
                                }
                                output = new FileOutputStream(tempFile);
                            }

                        } catch (FileNotFoundException ex) {
                            // Opening the stream failed, so one more create-wait-open attempt is
                            // made. A second FileNotFoundException returns 13. Other IOExceptions
                            // from createNewFile skip this handler and end up as 10.
                            try {
                                Logger.d( "FileNotFoundException createNewFile false wait 5ms ");
                                tempFile.createNewFile();
                                try {
                                    Thread.sleep(5);
                                } catch (InterruptedException e) {
                                }
                                output = new FileOutputStream(tempFile);
                            }catch (FileNotFoundException  e2){
                                Logger.d( "FileNotFoundException 文件创建失败"+e2.getMessage());
                                result = 13;
                                return result;
                            }
                        }
                        byte[] buffer = new byte[4096];
                        int count = 0;
                        // Copies in 4096-byte chunks until read returns -1, so an empty body
                        // produces an empty target file.
                        while ((count = input.read(buffer)) != -1) {
                            output.write(buffer, 0, count);
                        }
                        output.flush();
                        // Any other existing target is removed only now that the new file is
                        // written, so a failed download keeps it and the rename has a free
                        // destination.
                        targetFile.delete();
                        boolean renameSuccess = tempFile.renameTo(targetFile);
                        if (renameSuccess) {
                            result = 0;
                            LogUtils.debugDownloadMsg("Download task success : " + mUrl);
                        } else {
                            // Even when renameTo reports false, a target that exists with the temp
                            // file's length is counted as success, and the temp file stays in
                            // place.
                            if (targetFile.exists() && targetFile.length() == tempFile.length()) {
                                result = 0;
                                LogUtils.debugDownloadMsg("Download task success : " + mUrl);
                            }else{
                                try {
                                    // Otherwise the code waits 10 ms, removes any target again and
                                    // tries the rename one last time, returning 12 if that also
                                    // fails.
                                    Thread.sleep(10);//出现了重命名失败 休息10毫秒
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                if(targetFile.exists()){
                                    targetFile.delete();
                                }
                                renameSuccess = tempFile.renameTo(targetFile);
                                if(renameSuccess){
                                    result = 0;
                                    LogUtils.debugDownloadMsg("Download task success : " + mUrl);
                                }else{
                                    Logger.d( "FileNotFoundException 文件重命名 错误");
                                    result = 12;
                                }
                            }
                        }
                    }catch (UnknownHostException ex){
                        // UnknownHostException maps to 21, one of the codes run() retries on a
                        // switched host. The more specific IOException subclasses are caught
                        // before the general IOException so each keeps its own code.
                        LogUtils.debugDownloadMsg("Download fail : illegal url : " + ex.getMessage() + ";" + mUrl + ","
                                + 3);
                        ex.printStackTrace();
                        result = 21;
                    } catch (IllegalArgumentException ex) {
                        LogUtils.debugDownloadMsg("Download fail : illegal url : " + ex.getMessage() + ";" + mUrl + ","
                                + 3);
                        ex.printStackTrace();
                        // Code 3 is not retried by run().
                        result = 3;
                    } catch (SocketException ex) {
                        LogUtils.debugDownloadMsg("Download fail : SocketException : " + ex.getMessage() + ";" + mUrl + ","
                                + 3);
                        ex.printStackTrace();
                        // Code 16 is not among the codes run() retries.
                        result = 16;
                    }catch (ConnectTimeoutException ex){
                        LogUtils.debugDownloadMsg("Download fail : ConnectTimeoutException : " + ex.getMessage() + ";" + mUrl + ","
                                + 7);
                        ex.printStackTrace();
                        // Code 7 (connect timeout) and 8 (read timeout) are both retried once by
                        // run().
                        result = 7;
                    }catch (SocketTimeoutException ex){
                        LogUtils.debugDownloadMsg("Download fail : SocketTimeoutException : " + ex.getMessage() + ";" + mUrl + ","
                                + 8);
                        ex.printStackTrace();
                        result = 8;
                    } catch (IOException ex) {
                        LogUtils.debugDownloadMsg("Download fail : IOException : " + ex.getMessage() + ex.toString() + mUrl + ",路径=" + tempPath + "错误号=" + 10);
                        ex.printStackTrace();
                        // Any IOException not caught above, including copy, flush or file-creation
                        // errors, gives 10, and the log includes tempPath.
                        result = 10;
                    } catch (Exception ex) {
                        LogUtils.debugDownloadMsg("Download fail : Exception 未知错误 : " + ex.getMessage() + mUrl + "," + 6);
                        ex.printStackTrace();
                        result = 6;
                    } finally {
                        // This block runs for the early returns inside the try as well, so every
                        // exit closes the input and output streams and disconnects.
                        try {
                            if (input != null) {
                                input.close();
                            }
                            if (output != null) {
                                output.close();
                            }
                        } catch (IOException ex) {
                        }
                        if (httpURLConnerction != null) {
                            httpURLConnerction.disconnect();
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void run() {
        // Nothing runs, and no callback fires, unless continueOrDoBackOption() returns true.
        if (continueOrDoBackOption()) {
            mStatus = DownloadTaskStatus.UNFINISHED_EXECUTING;

            int downloadStatus = download();
            // 超时或域名无法解析时换用备用域名重试一次
            if (((downloadStatus == 7)||(downloadStatus == 8) || (downloadStatus == 21))
                && StringConst.canChangeHost(mUrl)) {
                // mUrl is overwritten, so the callback and later logs carry the switched-host URL,
                // not the original one.
                mUrl = StringConst.changeHost(mUrl);
                downloadStatus = download();
            }
            // Invoked once for every outcome, before mStatus is set to its final value and before
            // mCallback is told.
            callListManagerCallback();
            // Codes 0 and 1 are both reported with type 1 together with the raw code, so the
            // callback can tell a fresh download from a skipped one.
            if ((downloadStatus == 0) || (downloadStatus == 1)) {
                mStatus = DownloadTaskStatus.FINISHED_SUCCESS;
                if (mCallback != null) {
                    mCallback.onDownloadFinish(mUrl, mFilePath, mFlag, 1, downloadStatus);
                }
            } else {
                Logger.d("StreamJsonDownloadTask","receive other error!!!status>>>"+downloadStatus+";url="+mUrl);
                mStatus = DownloadTaskStatus.FINISHED_FAIL;
                if (mCallback != null) {
                    // Failures are reported with type 2, or type 3 when the code is 5 (HTTP 404),
                    // and the raw code is always passed along.
                    int failureType = 2;
                    if (downloadStatus == 5) {
                        failureType = 3;
                    }
                    mCallback.onDownloadFinish(mUrl, mFilePath, mFlag, failureType, downloadStatus);
                }
            }
        }
    }

}
