/*
 * Handles the token request's answer: on a usable first response it takes the server's upload URL
 * and headers, builds a PUT of the local file and hands its events to an UploadProgressListener.
 * Any other answer, or a network failure, reports code 1004 on the uploader's main handler, and
 * only when a callback exists.
 */
package upload;

import com.wellara.core.network.IKNetworkManager;
import com.wellara.core.network.http.UploadRequest;
import com.quavatro.ingkee.file.upload.model.ReqUploadUrlModel;
import com.quavatro.ingkee.file.upload.model.UploadFileModel;
import com.quavatro.ingkee.file.upload.model.UploadUrlResultEntity;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class TokenCallback implements IKNetworkManager.NetworkCallback<UploadUrlResultEntity> {
    public final FileUploader uploader;
    public final ReqUploadUrlModel requestModel;
    public final UploadCallback callback;

    public TokenCallback(FileUploader uploader, UploadCallback callback, ReqUploadUrlModel requestModel) {
        this.uploader = uploader;
        this.callback = callback;
        this.requestModel = requestModel;
    }

    @Override
    public void onSuccess(UploadUrlResultEntity result) {
        // The response list must be non-empty and its first entry must carry headers; anything
        // else counts as a token error.
        if (result != null && result.response != null && result.response.size() > 0 && (result.response.get(0) != null) && (result.response.get(0).headers != null)) {

            // Index 0 matches the single model that startUpload puts in the list.
            UploadFileModel model = requestModel.entityList.get(0);
            model.uploadUrlEntity = result.response.get(0);
            model.uploadState = 0;
            LinkedHashMap<String, List<String>> goalHeaders = new LinkedHashMap<>(model.uploadUrlEntity.headers);
            LinkedHashMap<String, String> curHeaders = new LinkedHashMap<>();
            Iterator<String> iter = goalHeaders.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                List<String> valueList = goalHeaders.get(key);
                // Only the first value of each header is kept, and keys with a null list or null
                // first value are dropped, so ["image/png", "x"] becomes "image/png".
                if (valueList != null && valueList.get(0) != null) {
                    curHeaders.put(key, valueList.get(0));
                }
            }
            UploadRequest request = new UploadRequest();
            request.filePath = model.filePath;
            request.reqUrl = model.uploadUrlEntity.url;
            request.reqType = IKNetworkManager.REQ_TYPE.PUT;
            // The lookup is case-sensitive, so contentType stays null unless the key is exactly
            // "Content-Type".
            request.contentType = curHeaders.get("Content-Type");
            request.headers = curHeaders;

            IKNetworkManager.getInstance().putAsyncHttp(request, new UploadProgressListener(this, model));

        } else {
            if (callback != null) {
                FileUploader.getHandler(uploader).post(new TokenErrorRunnable(this));
            }
        }
    }

    @Override
    public void onFailure(int errorCode) {
        if (callback != null) {
            FileUploader.getHandler(uploader).post(new TokenFailRunnable(this));
        }
    }
}
