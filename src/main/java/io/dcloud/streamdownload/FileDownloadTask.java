/*
 * Downloads one URL into a local file, resuming a partial transfer when it can. run() first checks
 * with DownloadTaskListManager whether to go ahead or park in the waiting list. It then calls
 * download(), which returns an integer status, and maps that code to a FINISHED state and a
 * callback. download() writes into a temp file, stores the byte offset after every chunk in a
 * StreamDao record keyed by the temp path, and renames the temp file onto the target at the end.
 * For redirects and host switches, run() replaces mUrl and calls itself again.
 */
package io.dcloud.streamdownload;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import io.dcloud.appstream.db.StreamDao;
import io.dcloud.appstream.db.StreamDownloadModel;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.NetTool;
import io.dcloud.common.util.TestUtil;
import io.dcloud.streamdownload.utils.LogUtils;
import io.dcloud.streamdownload.utils.NetworkUtils;
import io.dcloud.streamdownload.utils.StorageUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpStatus;
import org.apache.http.conn.ConnectTimeoutException;

public class FileDownloadTask implements Runnable {

    /**
     * Lifecycle kept in mStatus: UNFINISHED_UNBEGIN until run() proceeds, UNFINISHED_EXECUTING
     * during download(), then one FINISHED value chosen from the returned status.
     */
    public enum DownloadTaskStatus {
        FINISHED_SUCCESS,
        FINISHED_FAIL,
        UNFINISHED_UNBEGIN,
        UNFINISHED_EXECUTING
    }

    protected static final int BUFFER_SIZE = 1024 * 100;

    protected Context mContext;
    protected String mUrl;
    protected String mFilePath;
    protected int mPriority;
    protected String mFlag;
    protected boolean mForceUpdate;
    protected DownloadTaskCallback mCallback;
    protected String mAppid;
    protected boolean mNeedPoint = false ;
    protected DownloadTaskStatus mStatus = DownloadTaskStatus.UNFINISHED_UNBEGIN;
    /**
     * Runs after every download() attempt. Because run() recurses for redirects and host changes,
     * the manager is notified once per attempt, not once per task.
     */
    protected void callListManagerCallback() {
        DownloadTaskListManager.getInstance().insertWaitingTasks();
        DownloadTaskListManager.getInstance().removeDownloadingTasks(this);
    }
    /**
     * While BaseInfo reports the launch page loading, the task moves itself from the downloading
     * list to the waiting list and run() stops, leaving mStatus unchanged.
     */
    protected boolean continueOrDoBackOption() {
        boolean bContinue = true ;
        if(BaseInfo.isLoadingLaunchePage()){
            DownloadTaskListManager.getInstance().removeDownloadingTasks(this);
            DownloadTaskListManager.getInstance().addWaitingTasks(this);
            bContinue = false ;
        }
        return bContinue ;
    }
    public FileDownloadTask(Context context,String url, String path, int priority, String flag, boolean forceUpdate, DownloadTaskCallback callback,String appid,boolean needPoint) {
        mContext = context;
        mUrl = url;
        mFilePath = path.startsWith("file://")?path.substring("file://".length()):path;
        mPriority = priority;
        mFlag = flag;
        mForceUpdate = forceUpdate;
        mCallback = callback;
        mAppid = appid;
        mNeedPoint = needPoint ;
    }
    /**
     * Records a point only when mNeedPoint is set and mAppid is non-empty.
     */
    private void point(){
        if(mNeedPoint&&!TextUtils.isEmpty(mAppid)){
            TestUtil.PointTimeExt.point(mAppid);
        }
    }
    /**
     * Returns a status instead of throwing: 0 saved, 1 already present, 4 storage unusable, 20 no
     * network, 9 low storage, 5 HTTP 404, 2 other HTTP failure, 302 redirect, 13 temp file not
     * creatable, 12 rename failed, and a code per caught exception type. The four early returns
     * happen before any database or connection is opened.
     */
    protected int download() {
        LogUtils.debugDownloadMsg("Download task begin : " + mUrl);
        //判断sdcard是否存在
        if (!StorageUtils.isSDCardPresent() || !StorageUtils.isSdCardWrittenable()) {
            int status = 4;
            LogUtils.debugDownloadMsg("sdcard error.");
            return status;
        }
        int status = 0;
        String realPath = mFilePath;
        // The timestamp suffix keeps the existence check below from seeing the old file; the
        // finished file still ends up at mFilePath.
        if (mForceUpdate) {
            realPath += System.currentTimeMillis();
        }
        File originalFile = new File(realPath);

        // 文件已经存在了，不需要进行下载
        if (originalFile.exists() && originalFile.length() != 0) {
            LogUtils.debugDownloadMsg("Output file already exists. Skipping download." + mUrl);
            status = 1;
            return status;
        }
        // 网络连接不通
        if (!NetworkUtils.isNetworkAvailable(mContext)) {
            status = 20;
            LogUtils.debugDownloadMsg("network error." + mUrl);
            return status;
        }
        // 检查存储空间
        if (!StorageUtils.checkAvailableStorage()) {
            status = 9;
            LogUtils.debugDownloadMsg("ERROR --- SD卡内存空间不足10M" + mUrl);
            return status;
        }
        RandomAccessFile rstream = null;
        InputStream instream = null;
        HttpURLConnection httpConnection = null;
        //检查是否允许断点
        String temFilePath = realPath + TEMP_SUFFIX;
        // Partial data goes to realPath plus ".download", e.g. "/sdcard/a.apk.download", and that
        // path is also the key of the resume record; the database opened here is closed in the
        // finally block.
        StreamDao streamDao = StreamDao.getInstance(mContext);
        streamDao.openDateBase();
        StreamDownloadModel model = null;
        boolean isNeedResume = false;
        File temFile = null;
        try {
            model = streamDao.isExist(temFilePath);
            if (model != null && model.getCompleteSize() > 0) {
                isNeedResume = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (isNeedResume) {
            try {
                temFile = new File(temFilePath);
                // The record and temp file are discarded when the file is missing or empty, or
                // when the stored offset exceeds the stored length, e.g. 5000 against 4000. A
                // record stored with length -1 (unknown size) therefore never resumes.
                if (!temFile.exists() || temFile.length() == 0 || model.getCompleteSize() > model.getLength()) {
                    streamDao.delete(model);
                    isNeedResume = false;
                    temFile.delete();
                }
                // Opened even when resume was just cancelled; "rws" creates a missing file and
                // writes content and metadata synchronously. On the fresh path this stream is
                // closed and reopened below.
                rstream = new RandomAccessFile(temFile, MODE);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        // buffer length, reported in the timeout log; stays 0 until the buffer is allocated
        int bufferLength = 0;
        try {
            point();
            // A null connection from a URL that cannot be built makes the next call throw
            // NullPointerException, which ends as status 6.
            httpConnection = getHttpURLConnerction(mUrl);
            int StatusCode;

            httpConnection.setRequestProperty("Connection", "Keep-Alive");
            if (isNeedResume) {
                try {
                    // The file pointer and the Range header share the stored offset, e.g. 40000
                    // gives "bytes=40000-", so new bytes land after the saved part. If this fails,
                    // the record is dropped and the request goes out without Range.
                    rstream.seek(model.getCompleteSize());
                    httpConnection.setRequestProperty("Range", "bytes=" + model.getCompleteSize() + "-");
                    Log.e("FileDownloadTask", "断点续传：bytes=" + model.getCompleteSize() + "-" + model.getLength() + "; url" + mUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                    isNeedResume = false;
                    streamDao.delete(model);//说明点存在，但文件不存在
                }
            }
            StatusCode = httpConnection.getResponseCode();
            point();
            if (isNeedResume && StatusCode != HttpStatus.SC_PARTIAL_CONTENT && StatusCode != HttpStatus.SC_OK) {
                Log.e("FileDownloadTask", "断点 getStatusCode：" + StatusCode);
                // 416 means the stored offset no longer fits the resource, so the attempt starts
                // over.
                if (StatusCode == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE) {//无法提供请求的范围
                    try {
                        temFile.delete();
                        // The nested call finds the temp file gone, drops the stale record and
                        // downloads from zero. Its status is returned, and this call's finally
                        // block still closes its own stream, database and connection.
                        return download();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    if (StatusCode == HttpStatus.SC_NOT_FOUND) {
                        status = 5;
                    } else {
                        status = 2;
                    }
                    return status;
                }
            }
            // 服务器忽略了 Range、返回 200 整个文件时，从头写起
            if (isNeedResume && StatusCode == HttpStatus.SC_OK) {
                // Truncating to 0 also pulls the file pointer back from the seeked offset to 0,
                // since RandomAccessFile clamps it to the new length; the model reset restarts the
                // count from 0.
                rstream.setLength(0);
                model.setCompleteSize(0);
            }
            // With a Location header, mUrl is replaced and 302 is returned unread so that run()
            // retries at the new address.
            if (HttpStatus.SC_MOVED_TEMPORARILY == StatusCode) {
                String turl = httpConnection.getHeaderField("Location");
                if (!TextUtils.isEmpty(turl)) {
                    mUrl = turl;
                    return StatusCode;
                }
            }
            if (!isNeedResume && StatusCode != HttpStatus.SC_PARTIAL_CONTENT && StatusCode != HttpStatus.SC_OK && StatusCode != HttpStatus.SC_MOVED_TEMPORARILY) {
                Log.e("FileDownloadTask", "getStatusCode：" + StatusCode);
                LogUtils.debugDownloadMsg("FileDownloadTask#download : StatusCode is not 200, return error " + mUrl);
                if (StatusCode == HttpStatus.SC_NOT_FOUND) {
                    status = 5;
                } else {
                    status = 2;
                }
                return status;
            }

            instream = httpConnection.getInputStream();
            String contentEncoding = httpConnection.getContentEncoding();
            if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")){
                instream = new GZIPInputStream(new BufferedInputStream(instream));
            }
            // -1 means unknown length; for a resumed 206 this is the size of the remaining range,
            // not of the whole file.
            int fileSize = httpConnection.getContentLength();
            // A fresh record starts at offset 0 with the declared length, which may be -1, and any
            // stream left from a cancelled resume is closed first.
            if (!isNeedResume) {
                model = new StreamDownloadModel();
                model.setCompleteSize(0);
                model.setLength(fileSize);
                model.setUrl(temFilePath);
                streamDao.insert(model);
                try {
                    if (rstream != null) {
                        rstream.close();
                    }
                    temFile = new File(temFilePath);
                    // For a missing parent directory, the external cache directory is requested
                    // unless BaseInfo says otherwise, ignoring its result and any exception, and
                    // then the directories are created.
                    if (!temFile.getParentFile().exists()){
                        try {
                            if (!BaseInfo.isForQihooHelper(mContext)) {
                                mContext.getExternalCacheDir();
                            }
                        } catch(Exception e) {

                        }
                        temFile.getParentFile().mkdirs();
                    }
                    if (temFile.createNewFile()){ //如果文件存在了就不会创建
                        rstream = new RandomAccessFile(temFile, MODE);;
                    }else{
                        Logger.d("createNewFile false wait 5ms ");
                        temFile.createNewFile();
                        try {
                            Thread.sleep(5);
                        } catch (InterruptedException e) {
                        }
                        rstream = new RandomAccessFile(temFile, MODE);
                    }
                } catch (FileNotFoundException e) {
                    // One more create-and-open after 5 ms; a second FileNotFoundException yields
                    // status 13.
                    try {
                        Logger.d("FileNotFoundException createNewFile false wait 5ms ");
                        temFile.createNewFile();
                        try {
                            Thread.sleep(5);
                        } catch (InterruptedException ex) {
                        }
                        rstream = new RandomAccessFile(temFile, MODE);

                    }catch (FileNotFoundException ex){
                        Logger.d("FileNotFoundException 文件创建失败" + ex.getMessage());
                        status = 13;
                        return status;
                    }

                }
            }
            // The buffer is the declared length capped at BUFFER_SIZE: 5000 gives 5000 bytes,
            // 2000000 gives 102400, and 0 or -1 give 102400.
            if (fileSize == -1 || fileSize == 0) {
                fileSize = BUFFER_SIZE;
            }
            fileSize = Math.min(BUFFER_SIZE, fileSize);
            bufferLength = fileSize;
            byte[] buf = new byte[fileSize];
            //拉取流式数据
            int readSize = 0;
            // Progress counts up from the stored offset when resuming and from 0 on a fresh
            // record or a resume answered with the whole file. Every chunk is persisted, so an
            // interrupted transfer can resume with a Range header.
            int completeSize = model.getCompleteSize();
            // Each chunk is written before its offset is stored, so a stored offset never runs
            // ahead of the bytes written; with gzip these are decompressed bytes.
            while ((readSize = instream.read(buf)) != -1) {
                rstream.write(buf, 0, readSize);
                completeSize += readSize;
                streamDao.update(temFilePath, completeSize);
            }
            // With the record gone, a later attempt finds no resume point for this temp path.
            streamDao.delete(model);
            point();
            // originalFile is pointed back at mFilePath, replacing the timestamped path, and the
            // old file there is deleted so the rename can take its place.
            if (mForceUpdate) {
                try {
                    originalFile = new File(mFilePath);
                    originalFile.delete();
                } catch (Exception e) {
                }
            }
            // A failed rename still counts as success when the target already has the temp file's
            // length. Otherwise the target is deleted after 10 ms and the rename tried once more;
            // a second failure gives status 12.
            if (!temFile.renameTo(originalFile)) {
                if (originalFile.exists() && (originalFile.length() == temFile.length())) {
                    LogUtils.debugDownloadMsg("Download task success : " + mUrl);
                    status = 0;
                } else {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (originalFile.exists()) {
                        originalFile.delete();
                    }
                    if (!(temFile.renameTo(originalFile))) {
                        status = 12;
                        Logger.d("FileNotFoundException 文件重命名 错误");
                    } else {
                        LogUtils.debugDownloadMsg("Download task success : " + mUrl);
                        point();
                        status = 0;
                    }
                }
            } else {
                LogUtils.debugDownloadMsg("Download task success : " + mUrl);
                point();
                status = 0;
            }

        } catch (UnknownHostException e) {
            // The IOException subtypes must come before IOException, as Java rejects a subclass
            // catch after its superclass; run() treats 7, 8 and 21 as host-switch candidates.
            status = 21;
            LogUtils.debugDownloadMsg("Download fail : illegal url : " + e.getMessage() + ";" + mUrl + ",3");
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            status = 3;
            LogUtils.debugDownloadMsg("Download fail : illegal url : " + e.getMessage() + ";" + mUrl + "," + status);
            e.printStackTrace();
        } catch (SocketException e) {
            status = 16;
            LogUtils.debugDownloadMsg("Download fail : SocketException : " + e.getMessage() + ";" + mUrl + ",3");
            e.printStackTrace();
        } catch (ConnectTimeoutException e) {
            status = 7;
            LogUtils.debugDownloadMsg("Download fail : ConnectTimeoutException : " + e.getMessage() + ";" + mUrl + "," + status);
            e.printStackTrace();
        } catch (SocketTimeoutException e) {
            status = 8;
            LogUtils.debugDownloadMsg("Download fail : SocketTimeoutException : " + e.getMessage() + ";" + bufferLength + mUrl + "," + status);
            e.printStackTrace();
        } catch (IOException e) {
            status = 10;
            LogUtils.debugDownloadMsg("Download fail : IOException : " + e.getMessage() + e.toString() + mUrl + ",路径=" + temFilePath + "错误号=" + status);
            e.printStackTrace();
        } catch (Exception e) {
            status = 6;
            LogUtils.debugDownloadMsg("Download fail : Exception 未知错误 : " + e.getMessage() + mUrl + "," + status);
            e.printStackTrace();
        } finally {
            // This runs on every path after the try, including early returns, closing both streams,
            // the database and the connection.
            try {
                if (rstream != null) {
                    rstream.close();
                }
                if (instream != null) {
                    instream.close();
                }
                if (streamDao != null) {
                    streamDao.closeDatabase();
                }
            } catch (IOException e) {
            }
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }
        return status;
    }

    protected static final String TEMP_SUFFIX = ".download";
    protected static final String MODE = "rws";


    /**
     * Any exception while building the connection, such as a malformed URL, is swallowed and null
     * is returned.
     */
    public HttpURLConnection getHttpURLConnerction(String urlStr) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            conn = NetTool.createConnection(url,"GET",10 * 1000);

        } catch (Exception e) {
        }
        return conn;
    }

    public int getPriority() {
        return mPriority;
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * Reports through the callback with a result kind of 1 for success, 3 for not found and 2 for
     * other failures, passing the raw status last; the manager is notified before that.
     */
    @Override
    public void run() {
         // 继续 或 加入 等待队列 ：flag
        if (continueOrDoBackOption()){
            point();
            //开始
            mStatus = DownloadTaskStatus.UNFINISHED_EXECUTING;
            int status = download();
            //通知Manager
            callListManagerCallback();
            switch (status) {
                case 0:
                case 1:
                    //成功或者文件已经存在
                    mStatus = DownloadTaskStatus.FINISHED_SUCCESS;
                    if (mCallback != null) {
                        mCallback.onDownloadFinish(mUrl, mFilePath, mFlag, 1, status);
                    }
                    break;
                case 5://资源未找到
                    Logger.d("FileDownloadTask","receive other error!!!status>>>"+status+";url="+mUrl);
                    mStatus = DownloadTaskStatus.FINISHED_FAIL;
                    if (mCallback != null) {
                        mCallback.onDownloadFinish(mUrl, mFilePath, mFlag, 3, status);
                    }
                    break;
                // When StringConst allows it, mUrl gets another host and the whole flow repeats,
                // including the launch-page check; otherwise the failure is reported.
                case 7://域名解析失败,超时失败
                case 8:
                case 21:
                    if(StringConst.canChangeHost(mUrl)){
                        mUrl = StringConst.changeHost(mUrl);
                        run();
                    }else{
                        Logger.d("FileDownloadTask","receive other error!!!status>>>"+status+";url="+mUrl);
                        mStatus = DownloadTaskStatus.FINISHED_FAIL;
                        if (mCallback != null) {
                            mCallback.onDownloadFinish(mUrl, mFilePath, mFlag, 2, status);
                        }
                    }
                    break;
                // download() has already stored the Location value in mUrl, so this repeat
                // requests the redirect target.
                case HttpStatus.SC_MOVED_TEMPORARILY:
                    run();
                    break;
                default:
                    Logger.d("FileDownloadTask","receive other error!!!status>>>"+status+";url="+mUrl);
                    mStatus = DownloadTaskStatus.FINISHED_FAIL;
                    if (mCallback != null) {
                        mCallback.onDownloadFinish(mUrl, mFilePath, mFlag, 2, status);
                    }
                    break;
            }
        }
    }

    public void setPriority(int priority) {
        this.mPriority = priority;
    }

    public void setDownloadTaskCallback(DownloadTaskCallback callback) {
        this.mCallback = callback;
    }


}
