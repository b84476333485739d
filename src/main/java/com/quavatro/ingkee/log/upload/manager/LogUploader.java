/*
 * Gathers every file under a set of log directories, zips them into one archive in the app's
 * storage root, and uploads that archive in two network steps. upload() starts a background thread
 * that runs zipLogs, which calls appendToZip, which on success hands the archive to uploadLogs.
 * uploadLogs first POSTs the file's size and MD5 to a token endpoint to get a target URL and
 * headers, then PUTs the archive to that URL. Each listener callback is posted to the main thread
 * through mHandler. Failures are reported with codes 1001 to 1005 that show at which stage the run
 * stopped.
 */
package com.quavatro.ingkee.log.upload.manager;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.wellara.core.network.IKNetworkManager;
import com.wellara.core.network.http.ProgressListener;
import com.wellara.core.network.http.UploadRequest;
import com.wellara.core.network.model.BaseRequest;
import com.wellara.core.network.model.BaseResponse;
import com.quavatro.ingkee.atom.AtomManager;
import com.quavatro.ingkee.file.upload.model.ReqUploadUrlModel;
import com.quavatro.ingkee.file.upload.model.ReqUploadUrlParamEntity;
import com.quavatro.ingkee.log.upload.model.TrackLogResult;
import com.quavatro.ingkee.file.upload.model.UploadFileModel;
import com.quavatro.ingkee.file.upload.model.UploadUrlResultEntity;
import com.quavatro.ingkee.log.upload.utils.IKStorageUtils;
import com.quavatro.ingkee.logger.IKLog;
import com.quavatro.ingkee.tracker.Trackers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.digest.Md5Utils;
import json.JsonParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogUploader {

    /**
     * Supplies the Context used to find the storage root for the archive and the token URL used by
     * uploadLogs.
     */
    public LogUploadConfig mConfig;

    /**
     * Raw set of directory paths; zipLogs reads each element as a String and walks each directory
     * recursively.
     */
    public CopyOnWriteArraySet mPaths;

    public LogUploadListener mLogUploadListener;

    /**
     * Bound to the main looper, so listener callbacks run on the main thread even though zipping
     * and network callbacks happen on other threads.
     */
    public Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * appendToZip calls exactly one of these: onZipped after the archive stream is closed, or
     * onError when an IOException is thrown.
     */
    public interface ZipFileListener{
        void onZipped(File file);

        void onError(Exception e);
    }

    /**
     * Only stores the references; nothing runs until upload() is called.
     */
    public LogUploader(LogUploadConfig config, CopyOnWriteArraySet paths, LogUploadListener logUploadListener){
        this.mConfig = config;
        this.mPaths = paths;
        this.mLogUploadListener = logUploadListener;
    }

    /**
     * Copies in 2048-byte chunks until read returns -1; neither stream is closed here, so the
     * caller must close both.
     */
    public static void copyStream(InputStream input, OutputStream output)
            throws IOException {
        byte[] buffer = new byte[2048];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    /**
     * A failed delete is only logged and any exception is swallowed, so cleanup never interrupts
     * the callback path that calls it.
     */
    public static void delete(File file) {
        try {
            if (!file.delete()) {
                Log.w("Uploader", "delete file failed, file = " + file);
            }
        } catch (Exception e) {
        }
    }

    /**
     * realMd5 gets the hex form and base64 gets the Base64 form of the same digest bytes; base64
     * is what goes out as "md5" in the token request. If md5OfFile returns null, both fields stay
     * unset; if encoding throws, base64 becomes an empty string.
     */
    private void generateMd5AndBase64(UploadFileModel uploadFileModel, File file) {
        byte[] md5Bytes = Md5Utils.md5OfFile(file);
        if (md5Bytes != null) {
            uploadFileModel.realMd5 = Md5Utils.bytesToHex(md5Bytes);

            String md5Base64 = "";
            try {
                md5Base64 = Base64.encodeToString(md5Bytes, Base64.NO_WRAP);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            uploadFileModel.base64 = md5Base64;
        }
    }

    /**
     * Returns null for an empty path, a missing path or a non-directory. Otherwise it adds regular
     * files to the passed list, recursing into subdirectories, and returns that same list. The
     * recursive calls' return values are ignored because they fill the shared list.
     */
    private ArrayList<File> getFileList(String dirPath, ArrayList<File> fileList) {
        if (TextUtils.isEmpty(dirPath)) {
            return null;
        }

        File dir = new File(dirPath);

        if (!dir.exists()) {
            IKLog.e("IKLogUploadManager", "Find a non-existent path!!!  path info: " + dirPath);
            return null;
        }

        if (!dir.isDirectory()) {
            IKLog.e("IKLogUploadManager", "Find a path which is not dir!!!  path info: " + dirPath);
            return null;
        }

        // listFiles can return null, for example on an I/O error; the list is then returned
        // unchanged.
        File[] fs = dir.listFiles();
        if (fs != null) {
            for (int i = 0; i < fs.length; i++) {
                File f = fs[i];
                if (f.isDirectory()) {
                    getFileList(f.getAbsolutePath(), fileList);
                }else if (f.isFile()) {
                    fileList.add(f);
                }
            }
        }

        return fileList;
    }

    /**
     * Each model becomes an object with type, length, md5 and task. An object whose put throws is
     * left out of the array. A null or empty input gives null.
     */
    private JSONArray getUploadRequestJson(List<UploadFileModel> fileModels) {
        if (fileModels != null && fileModels.size() > 0) {
            JSONArray array = new JSONArray();
            for (UploadFileModel fm : fileModels) {

                JSONObject object = new JSONObject();
                try {
                    object.put("type", fm.type);
                    object.put("length", fm.length);
                    object.put("md5", fm.base64);
                    object.put("task", fm.task);

                    array.put(object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return array;
        }

        return null;
    }

    /**
     * The archive file is deleted when the token request fails, when the PUT fails or when the PUT
     * finishes.
     */
    private void uploadLogs(final File file) {
        final ReqUploadUrlModel reqUploadUrlModel = new ReqUploadUrlModel();

        final UploadFileModel fileModel = new UploadFileModel();
        fileModel.filePath = file.getAbsolutePath();
        fileModel.type = "log";
        fileModel.length = file.length();
        // The task id is the app id plus the current epoch millis, for example
        // "<appid>/1700000000000", so repeated uploads get distinct task names.
        fileModel.task = AtomManager.getInstance().getAtomModel().getAppId() + "/" + System.currentTimeMillis();

        reqUploadUrlModel.uid = AtomManager.getInstance().getAtomModel().getUid();

        generateMd5AndBase64(fileModel, file);
        ArrayList<UploadFileModel> modelList = new ArrayList<>();
        modelList.add(fileModel);
        reqUploadUrlModel.entityList = modelList;

        HashMap<String, Object> params = new HashMap<>();
        // The list holds one model, so getUploadRequestJson returns a non-null array here.
        JSONArray jsonArray = getUploadRequestJson(reqUploadUrlModel.entityList);
        // The JSON array is converted to ReqUploadUrlParamEntity and sent as the "resource" body
        // field.
        params.put("resource", JsonParser.fromJson(jsonArray.toString(), ReqUploadUrlParamEntity.class));

        BaseRequest baseRequest = new BaseRequest();
        // The token URL carries the encoded parameters from the shared atom model.
        baseRequest.reqUrl = Trackers.getInstance().makeUrl(mConfig.getTokenUrl(), AtomManager.getInstance().getAtomModel().toEncodedParamMap());
        baseRequest.reqType = IKNetworkManager.REQ_TYPE.POST;
        baseRequest.buildType = IKNetworkManager.BUILD_TYPE.TEXT;
        baseRequest.reqBody = params;

        final BaseResponse<UploadUrlResultEntity> baseResponse = new BaseResponse(UploadUrlResultEntity.class);
        IKNetworkManager.getInstance().postAsyncHttp(baseRequest, baseResponse, new IKNetworkManager.NetworkCallback<UploadUrlResultEntity>() {
            @Override
            public void onSuccess(final UploadUrlResultEntity data) {
                // The reply must hold a first entry with headers. Only index 0 is used because one
                // file was requested. A malformed reply reports 1004, the same code as a network
                // failure.
                if (data == null || data.response == null || data.response.size() == 0 || data.response.get(0) == null
                || data.response.get(0).headers == null) {
                    if (mLogUploadListener != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mLogUploadListener.onFailure(1004, "Get Token Failed");
                            }
                        });
                    }
                    return;
                }

                List<UploadFileModel> fileModels = reqUploadUrlModel.entityList;
                final UploadFileModel currentFileModel = fileModels.get(0);
                currentFileModel.uploadUrlEntity = data.response.get(0);
                currentFileModel.uploadState = 0;

                // The token reply maps each header name to a list of values, but the PUT takes
                // single strings.
                LinkedHashMap<String, List<String>> headerMap = new LinkedHashMap<>(currentFileModel.uploadUrlEntity.headers);
                final LinkedHashMap<String, String> tempHeaderMap = new LinkedHashMap<String, String>();

                // Only the first value of each header is sent with the upload
                for (String key : headerMap.keySet()) {
                    List<String> values = headerMap.get(key);
                    if (values == null) {
                        continue;
                    }

                    if (values.get(0) != null) {
                        tempHeaderMap.put(key, values.get(0));
                    }
                }

                UploadRequest uploadRequest = new UploadRequest();
                uploadRequest.filePath = currentFileModel.filePath;
                uploadRequest.reqUrl = currentFileModel.uploadUrlEntity.url;
                uploadRequest.reqType = IKNetworkManager.REQ_TYPE.PUT;

                // The content type of the PUT comes from the token reply's headers and is null
                // when that header is absent.
                uploadRequest.contentType = tempHeaderMap.get("Content-Type");

                // The archive at filePath is PUT to the URL from the token reply, with the
                // collected headers.
                IKNetworkManager.getInstance().putAsyncHttp(uploadRequest, tempHeaderMap, new ProgressListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onProgress(final long currSize, final long totalSize, boolean pause, int taskID) {
                        if (mLogUploadListener != null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mLogUploadListener.onProgress(totalSize, currSize);
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String error) {
                        // The archive is removed before failure 1005 is posted, so a later
                        // upload() builds a new archive.
                        delete(file);
                        if (mLogUploadListener != null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mLogUploadListener.onFailure(1005, "Upload Error");
                                }
                            });
                        }
                    }

                    @Override
                    public void onFinished() {
                        delete(file);


                        //埋点
                        if (currentFileModel == null || currentFileModel.uploadUrlEntity == null) {
                            if (mLogUploadListener != null) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mLogUploadListener.onFailure(1005, "UploadFileModel is Empty");
                                    }
                                });
                            }

                        } else {
                            // On success the listener gets effect_url from the token reply.
                            if (mLogUploadListener != null) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mLogUploadListener.onSuccess(currentFileModel.uploadUrlEntity.effect_url);
                                    }
                                });
                            }

                            // A tracking event named "app_log_result" in the "basic" group records
                            // the same effect_url.
                            TrackLogResult trackLogResult = new TrackLogResult();
                            trackLogResult.url = currentFileModel.uploadUrlEntity.effect_url;

                            Trackers.getInstance().sendTrackData(trackLogResult, "app_log_result", "basic");
                        }

                    }
                });

            }

            @Override
            public void onFailure(int code) {
                // A failed token request removes the archive and reports 1004.
                delete(file);
                if (mLogUploadListener != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mLogUploadListener.onFailure(1004, "Get Token Failed");
                        }
                    });
                }
            }
        });
    }

    /**
     * IKLog is flushed first so that buffered log lines are in the files before they are read.
     * onStart is posted before any check, so the listener sees onStart followed by either a
     * failure or the upload callbacks.
     */
    private void zipLogs(final CopyOnWriteArraySet<String> paths) {
        IKLog.flush();

        if (mLogUploadListener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mLogUploadListener.onStart();
                }
            });
        }

        // An empty or null path set stops the run with 1001 before any archive is created.
        if (paths == null || paths.size() <= 0) {
            if (mLogUploadListener != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mLogUploadListener.onFailure(1001, "No LogPaths");
                    }
                });
            }
            return;
        }

        // The archive is named after the current epoch millis, such as "1700000000000.zip" under
        // the storage root. A createNewFile failure is only printed, because the FileOutputStream
        // in appendToZip creates the file anyway.
        File zipFile = new File(IKStorageUtils.getRootPath(mConfig.getContext()) + File.separator + System.currentTimeMillis() + ".zip");
        if (!zipFile.exists()) {
            try {
                zipFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        ArrayList<File> fileList = new ArrayList<>();
        for (String path : paths) {
            File file = new File(path);

            // Only existing directories whose listing succeeds are collected; paths that point at
            // plain files are skipped.
            if (file.exists() && file.isDirectory() && file.listFiles() != null) {
                ArrayList<File> tempFileList = getFileList(path, new ArrayList<File>());
                if (tempFileList != null) {
                    fileList.addAll(tempFileList);
                }
            }
        }

        // If no file was found in any path, the run stops with 1002, and the archive created above
        // is left in place.
        if (fileList.size() <= 0) {
            if (mLogUploadListener != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mLogUploadListener.onFailure(1002, "Nothing in LogPath or LogPath is Wrong");
                    }
                });
            }
            return;
        }

        // appendToZip runs synchronously, so onZipped continues into uploadLogs on this same
        // background thread.
        appendToZip(zipFile, fileList, new ZipFileListener() {
            @Override
            public void onZipped(File file) {
                uploadLogs(file);
            }

            @Override
            public void onError(Exception e) {
                if (mLogUploadListener != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mLogUploadListener.onFailure(1003, "ZipError");
                        }
                    });
                }
            }
        });

    }

    /**
     * The FileOutputStream is opened without append, so any existing content of zipFile is
     * replaced rather than extended. Null entries in paths are skipped.
     */
    public void appendToZip(File zipFile, Iterable<File> paths, ZipFileListener listener) {
        try {
            ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
            int position = 1;
            for (File path : paths) {
                if (path != null) {
                    String pathString = path.getAbsolutePath();
                    // Example: with "/data/logs/a.log" first and "/data/logs/old/a.log" second,
                    // the entries become "1_a.log" and "2_a.log". A path with no "/" keeps its
                    // full name as the entry, and position is not advanced.
                    int index = pathString.lastIndexOf("/");
                    // Prefix entry names with a running index so equal file names don't clash
                    if (index != -1) {
                        ++index;
                        pathString = position + "_" + pathString.substring(index);
                        position++;
                    }
                    zos.putNextEntry(new ZipEntry(pathString));
                    // Each file stream is closed after its bytes are copied, before the entry is
                    // closed.
                    FileInputStream fis = new FileInputStream(path);
                    copyStream(fis, zos);
                    fis.close();
                    zos.closeEntry();
                }
            }

            // finish writes the zip directory; onZipped is called only after close, so the
            // uploaded file is complete.
            zos.finish();
            zos.close();

            if (listener != null) {
                listener.onZipped(zipFile);
            }

        } catch (IOException e) {

            // Any IOException during zipping ends the run, and zipLogs reports it as 1003.
            if (listener != null) {
                listener.onError(e);
            }

            e.printStackTrace();
        }
    }

    /**
     * Each call starts its own thread named "LogUploadTask" and builds its own timestamped
     * archive; concurrent calls are not coordinated.
     */
    public void upload() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                zipLogs(mPaths);
            }
        });
        thread.setName("LogUploadTask");
        thread.start();
    }
}
