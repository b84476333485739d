/*
 * Provides one shared OkHttp client, created lazily, and asynchronous GET, POST and file PUT calls
 * that report results through callback interfaces. Each call method first runs initIfNeed, which
 * builds the client from the current Application if none is set. It then turns a BaseRequest into
 * an okhttp3 Request through buildRequest, enqueues it, and on response reads the body into a
 * string with getResponseBody. Depending on needParse and the callback type, that string is handed
 * back raw, parsed by a BaseResponse, or parsed by JsonParser into the callback's generic type,
 * and failures are reported as the numeric codes declared at the top. The upload path wraps older
 * listener types into ProgressListenerV3, builds a PUT whose body reports progress, and passes the
 * still-open Response to the listener on success.
 */
package com.wellara.core.network;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import app.dns.OptimizedDns;
import app.network.quality.NetworkQualityEventListener;

import com.wellara.core.network.api.NetworkCallbackV2;
import com.wellara.core.network.api.ProgressListenerV3;
import com.wellara.core.network.http.ProgressListener;
import com.wellara.core.network.http.ProgressListenerV2;
import com.wellara.core.network.http.ProgressRequestBody;
import com.wellara.core.network.http.Progressive;
import com.wellara.core.network.http.RequestBodyConvert;
import com.wellara.core.network.http.UploadRequest;
import com.wellara.core.network.model.BaseRequest;
import com.wellara.core.network.model.BaseResponse;
import com.wellara.core.network.utils.NetworkLogger;
import com.wellara.core.network.utils.ReflectUtils;

import okhttp3.Cache;
import okhttp3.Callback;
import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;

import jd.AppContextInterceptor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import json.JsonParser;

import okio.Buffer;
import okio.BufferedSource;

/**
 * 网络库统一入口
 */
public class IKNetworkManager {

    /**
     * Error codes given to onFailure: 1001 for a transport failure or unreadable body, 1002 for a
     * non-2xx upload response, 1003 for a parse failure, 1004 when no Request could be built, and
     * 1005 when no client exists.
     */
    public static final int HTTP_EXCEPTION=1001;
    public static final int RESULT_EXCEPTION=1002;
    public static final int PARSE_EXCEPTION=1003;
    public static final int BUILD_REQUEST_EXCEPTION=1004;
    public static final int INIT_STATE_EXCEPTION = 1005;
    /**
     * Null until one of the init methods runs; every request method reads it after initIfNeed and
     * bails out if it is still null. volatile makes a client set on one thread visible to calls
     * and callbacks on other threads.
     */
    public volatile OkHttpClient mOkHttpClient;

    //请求类型
    public enum REQ_TYPE {
        /**
         * buildRequest handles only GET and POST; a request of type PUT falls to its default
         * branch and yields null, which is reported as BUILD_REQUEST_EXCEPTION. File PUTs go
         * through putAsyncHttp and buildPutRequest instead.
         */
        GET, POST, PUT
    }

    //构造post请求体的方式
    public enum BUILD_TYPE {
        /**
         * Read only for POST requests, to pick which RequestBodyConvert method builds the body.
         */
        FORM_DATA, BYTE, JSON, TEXT
    }

    /**
     * Used by the older get/post overloads as a raw type, so onSuccess receives either the
     * BaseResponse result entity or the raw body string, depending on needParse.
     */
    public interface NetworkCallback<T> {
        void onSuccess(T result);
        void onFailure(int errocode);
    }

    //单例实例
    public static final IKNetworkManager sInstance = new IKNetworkManager();

    //暴露单例
    public @NonNull static IKNetworkManager getInstance() {
        return sInstance;
    }


    //初始化OkhttpClient，一般情况下请先调用本方法初始化
    public void init(@NonNull Context context) {
        // A null context only logs and leaves the manager uninitialized; later request calls retry
        // through initIfNeed.
        if (context == null) {
            NetworkLogger.e("context is null.");
            return;
        }

        // Unlike init(OkHttpClient), this path never replaces an existing client, so a client
        // installed earlier wins.
        if (mOkHttpClient != null) {
            NetworkLogger.w("IKNetworkManager has already been initialized.");
            return;
        }

        NetworkLogger.i("IKNetworkManager init");

        //获取缓存目录地址
        File httpCacheDirectory = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                ? context.getExternalCacheDir()
                : context.getCacheDir();

        // The cache goes on external storage when it is mounted, else in the internal cache dir;
        // getExternalCacheDir returns null when that storage is unavailable, so the files dir is
        // the fallback. The client built below caches up to 10 * 1024 * 1024 = 10,485,760 bytes
        // there, with a 15 s connect timeout and 20 s read and write timeouts.
        if (httpCacheDirectory == null) {
            httpCacheDirectory = context.getFilesDir();
        }

        //初始化OkHttpClient
        init(new OkHttpClient.Builder()
                .addInterceptor(new AppContextInterceptor(context))
                .connectTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .cache(new Cache(httpCacheDirectory.getAbsoluteFile(), 10 * 1024 * 1024))
                .eventListenerFactory(NetworkQualityEventListener.FACTORY)
                .dns(new OptimizedDns())
                .build());
    }

    /**
     * 网络初始化
     *
     * @param okHttpClient
     */
    public void init(@NonNull OkHttpClient okHttpClient) {
        // Replaces any existing client unconditionally: calls made afterwards use the new client,
        // while calls already enqueued finish on the old one. A null argument is ignored.
        if (okHttpClient != null) {
            NetworkLogger.i("IKNetworkManager just changed its okhttp client.");
            mOkHttpClient = okHttpClient;
        }
    }

    /**
     * 获取当前网络实例
     *
     * @return
     */
    public @Nullable OkHttpClient getClient() {
        // Null before initialization; unlike the request methods, this does not trigger
        // initIfNeed.
        return mOkHttpClient;
    }


    /**
     * 发起异步POST请求
     *
     * @param req          请求参数信息
     * @param baseResponse response
     * @param callback 请求返回回调
     */
    public <T extends BaseResponse> void postAsyncHttp(@NonNull final BaseRequest req,
                                                       @NonNull T baseResponse,
                                                       @Nullable final NetworkCallback callback) {
        // Lazily creates the client from the current Application if none has been set yet.
        initIfNeed();
        if (mOkHttpClient == null) {
            if (callback != null) {
                // With no client, the failure is reported synchronously on the caller's thread,
                // before any request is made.
                callback.onFailure(INIT_STATE_EXCEPTION);
            } else {
                NetworkLogger.e("please init IKNetworkManager first!");
            }

            return;
        }

        Request request = null;
        try {
            // Only a missing type is defaulted to POST, and the default is written back into req.
            // A request already marked GET is sent as GET even through this method.
            if (req.reqType == null) {
                req.reqType = REQ_TYPE.POST;
            }

            //构造request
            request = buildRequest(req);
        } catch (Throwable throwable) {
            // Build errors are only printed here, for example a null buildType that makes the
            // switch in buildRequest throw. request stays null, and the check below reports
            // BUILD_REQUEST_EXCEPTION.
            throwable.printStackTrace();
        }
        if (request == null) {
            if (callback != null) {
                callback.onFailure(BUILD_REQUEST_EXCEPTION);
            } else {
                NetworkLogger.e("request can not be null!");
            }
            return;
        }

        //发起网络请求
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (null != callback) {
                    // Connection, timeout and cancellation errors all map to HTTP_EXCEPTION; the
                    // IOException itself is not passed on.
                    callback.onFailure(HTTP_EXCEPTION);
                }
            }

            @Override
            public void onResponse(Call call, Response okResponse) {
                // With no callback, the response is closed unread.
                if (null == callback) {
                    okResponse.close();
                    return;
                }
                //以字符串形式解析接口返回
                String body =getResponseBody(okResponse);
                if (body == null) {
                    callback.onFailure(HTTP_EXCEPTION);
                    return;
                }

                //是否需要解析
                if (req.needParse) {
                    //干净的结果
                    if (null!=baseResponse&&baseResponse.parserBody(body)) {
                        callback.onSuccess(baseResponse.getResultEntity());
                    } else {
                        callback.onFailure(PARSE_EXCEPTION);
                    }
                } else {
                    // Without needParse, the raw body string is the success value.
                    callback.onSuccess(body);
                }
            }
        });
    }

    /**
     * 发起异步GET请求
     *
     * @param req          请求参数
     * @param baseResponse response
     * @param callback 请求返回回调
     */
    public <T extends BaseResponse> void getAsyncHttp(@NonNull final BaseRequest req,
                                                      @NonNull T baseResponse,
                                                      @Nullable final NetworkCallback callback) {
        initIfNeed();
        if (mOkHttpClient == null) {
            if (callback != null) {
                callback.onFailure(INIT_STATE_EXCEPTION);
            } else {
                NetworkLogger.e("please init IKNetworkManager first!");
            }

            return;
        }

        Request request = null;
        try {
            if (req.reqType == null) {
                // Mirrors postAsyncHttp except that a missing type defaults to GET. A request
                // whose reqType is already POST is sent as POST through this method.
                req.reqType = REQ_TYPE.GET;
            }

            //构造request
            request = buildRequest(req);
        } catch (Throwable throwable) {
            // The exception is only printed; the null check below turns it into
            // BUILD_REQUEST_EXCEPTION.
            throwable.printStackTrace();
        }
        if (request == null) {
            if (callback != null) {
                callback.onFailure(BUILD_REQUEST_EXCEPTION);
            } else {
                NetworkLogger.e("request can not be null!");
            }

            return;
        }

        //发起请求
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException exception) {
                if (null != callback) {
                    callback.onFailure(HTTP_EXCEPTION);
                }
            }

            @Override
            public void onResponse(Call call, Response okResponse) {
                if (null == callback) {
                    okResponse.close();
                    return;
                }

                //转换请求结果为字符串
                String body = getResponseBody(okResponse);
                // A null body means the response, its body or the full read was missing, and it is
                // reported like a transport failure.
                if (body == null) {
                    callback.onFailure(HTTP_EXCEPTION);
                    return;
                }

                //是否需要解析
                if (req.needParse) {
                    //干净的数据结构
                    if (baseResponse != null && baseResponse.parserBody(body)) {
                        callback.onSuccess(baseResponse.getResultEntity());
                    } else {
                        callback.onFailure(PARSE_EXCEPTION);
                    }
                } else {
                    callback.onSuccess(body);
                }
            }
        });

    }

    /**
     * Returns null when the file does not exist, which putAsyncHttp only logs. The file is sent
     * through ProgressRequestBody, which also receives the Progressive so upload progress reaches
     * the listener, plus the identity hash of this File object as its first argument.
     */
    private Request buildPutRequest(UploadRequest putRequest, Progressive progressive) {
        File file = new File(putRequest.filePath);
        if (!file.exists()) {
            return null;
        }

        ProgressRequestBody progressRequestBody = new ProgressRequestBody(
                System.identityHashCode(file),
                MediaType.parse(putRequest.contentType),
                file,
                progressive);

        Request.Builder builder = new Request.Builder().url(putRequest.reqUrl);
        builder.put(progressRequestBody);

        // builder.headers replaces any headers set on the builder so far with the entries of the
        // map; a null map leaves the request without extra headers.
        if(null!= putRequest.headers) {
            Headers headers = Headers.of(putRequest.headers);
            builder.headers(headers);
        }

        return builder.build();
    }

    /**
     * Returns null for a null req or for any reqType other than GET and POST. A null reqType would
     * make the switch throw, which is why every caller defaults the type first.
     */
    private Request buildRequest(BaseRequest req) {
        if (req == null) {
            return null;
        }
        Request request = null;
        RequestBody request_body = null;
        Request.Builder builder = null;

        switch (req.reqType) {
            case GET:
                builder = new Request.Builder().url(req.reqUrl);
                // In OkHttp, setting the method with a null body is how a bodiless GET is
                // expressed.
                builder.method("GET",null);
                if(null!=req.headers) {
                    builder.headers(Headers.of(req.headers));
                }
                request = builder.build();
                break;
            case POST:
                // Each BUILD_TYPE picks a RequestBodyConvert method: FORM_DATA and JSON read the
                // whole req, BYTE reads only req.extInfo, and TEXT reads only req.reqBody.
                switch (req.buildType) {
                    case FORM_DATA:
                        request_body = RequestBodyConvert.convertForForm(req);
                        break;
                    case BYTE:
                        request_body = RequestBodyConvert.convertForByte(req.extInfo);
                        break;
                    case JSON:
                        request_body = RequestBodyConvert.convertForJSON(req);
                        break;
                    case TEXT:
                        request_body = RequestBodyConvert.mapForBody(req.reqBody);
                        break;
                }
                builder = new Request.Builder().url(req.reqUrl);
                // OkHttp's post requires a non-null body, so a converter returning null makes this
                // throw. Callers catch the exception and report BUILD_REQUEST_EXCEPTION.
                builder.post(request_body);
                if(null!=req.headers) {
                    builder.headers(Headers.of(req.headers));
                }
                request=builder.build();
                break;
            default:
                break;
        }
        return request;
    }


    //请求返回内容转换为字符串
    private String getResponseBody(Response okResponse) {

        // Returns null for a null response, a missing body, or a body that cannot be fully read;
        // every caller treats null as HTTP_EXCEPTION.
        if(okResponse==null) {
            return  null;
        }

        Charset UTF8 = Charset.forName("UTF-8");
        ResponseBody responseBody = okResponse.body();
        if (responseBody == null) {
            return null;
        }
        BufferedSource source = responseBody.source();
        try {
            // Asks the source to buffer the whole body so the buffer read below holds the complete
            // response, not just what has arrived so far. If this fails, null is returned and the
            // call reported as failed, so a truncated body never reaches the parser.
            source.request(Long.MAX_VALUE); // Buffer the entire body.
        } catch (IOException e1) {
            e1.printStackTrace();
            responseBody.close();
            return null;
        }
        Buffer buffer = source.buffer();

        MediaType contentType = responseBody.contentType();
        Charset charset = UTF8;
        // contentType.charset(UTF8) returns the charset declared in the Content-Type header, or
        // UTF-8 when none is given; an unknown name throws UnsupportedCharsetException and UTF-8
        // is kept. For example, "text/html; charset=ISO-8859-1" decodes as ISO-8859-1 and
        // "application/json" decodes as UTF-8.
        if (contentType != null) {
            try {
                charset = contentType.charset(UTF8);
            } catch (UnsupportedCharsetException e) {
                e.printStackTrace();
            }
        }
        // Reads from a clone of the buffer; the body is then closed, which frees the connection.
        String body = buffer.clone().readString(charset);
        responseBody.close();
        return body;
    }

    /**
     * Overwrites the request's headers with map, even when map is null, then delegates to the
     * ProgressListener overload.
     */
    @Deprecated
    public <T extends BaseResponse> void putAsyncHttp(
            UploadRequest putRequest,
            LinkedHashMap<String, String> map,
            final ProgressListener listener) {
        putRequest.headers = map;
        putAsyncHttp(putRequest, listener);
    }

    @Deprecated
    /**
     *
     *  请使用@{link putAsyncHttp(@NonNull UploadRequest putRequest, @Nullable final ProgressListenerV3 listener)}
     *
     * */
    public <T extends BaseResponse> void putAsyncHttp(
            @NonNull UploadRequest putRequest,
            @Nullable final ProgressListener listener) {


        // Adapts the older listener to ProgressListenerV3; its onFinished discards both the
        // traceId and the Response. A null listener stays null, so the upload runs without
        // callbacks.
        ProgressListenerV3 listenerV3 = null;
        if (null != listener) {
            listenerV3 = new ProgressListenerV3() {
                @Override
                public void onStart() {
                    listener.onStart();
                }

                @Override
                public void onProgress(long currentSize, long totalSize, boolean done, int id) {
                    listener.onProgress(currentSize, totalSize, done, id);
                }

                @Override
                public void onFinished(@NonNull String traceId, @NonNull Response response) {
                    listener.onFinished();
                }

                @Override
                public void onFailure(int errocode, @NonNull String errorMessage) {
                    listener.onFailure(errocode, errorMessage);
                }
            };
        }
        putAsyncHttp(putRequest, listenerV3);
    }


    @Deprecated
    /**
     *
     *   请使用@{link putAsyncHttp(@NonNull UploadRequest putRequest, @Nullable final ProgressListenerV3 listener)}
     *
     * */
    public void putAsyncHttp(@NonNull final UploadRequest putRequest, @Nullable final ProgressListenerV2 listener) {
        // Adapts ProgressListenerV2 to V3; the Response is passed through to onFinished, but the
        // traceId is dropped.
        ProgressListenerV3 listenerV3 = null;
        if (null != listener) {
            listenerV3 = new ProgressListenerV3() {
                @Override
                public void onStart() {
                    listener.onStart();
                }

                @Override
                public void onProgress(long currentSize, long totalSize, boolean done, int id) {
                    listener.onProgress(currentSize, totalSize, done, id);
                }

                @Override
                public void onFinished(@NonNull String traceId, @NonNull Response response) {
                    listener.onFinished(response);
                }

                @Override
                public void onFailure(int errocode, @NonNull String errorMessage) {
                    listener.onFailure(errocode, errorMessage);
                }
            };
        }
        putAsyncHttp(putRequest, listenerV3);
    }

    /**
     * 异步上传文件
     *
     * @param putRequest
     * @param listener
     */
    public void putAsyncHttp(@NonNull final UploadRequest putRequest, @Nullable final ProgressListenerV3 listener) {
        // Unlike the get/post methods, a missing client or a missing file is only logged, and the
        // listener receives no callback at all, not even onStart.
        initIfNeed();
        if (mOkHttpClient == null) {
            NetworkLogger.e("please init IKNetworkManager first!");
            return;
        }

        // The listener doubles as the Progressive for the request body, so one object receives
        // onStart, the progress updates and the final result.
        Request request = buildPutRequest(putRequest, listener);
        if (request == null) {
            NetworkLogger.e("request can not be null!");
            return;
        }

        //发起请求
        Call call = mOkHttpClient.newCall(request);
        // onStart fires on the caller's thread before enqueue, so it precedes any progress or
        // completion call.
        if (listener != null) {
            listener.onStart();
        }

        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException exception) {
                if (listener != null) {
                    // The message is fixed, and the IOException itself is not handed to the
                    // listener.
                    listener.onFailure(HTTP_EXCEPTION, "Network Error");
                }
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                String traceId = getTraceId(response);
                // isSuccessful means a 2xx status. Any other status is closed and reported as
                // RESULT_EXCEPTION carrying the traceId. onFinished receives the open Response, so
                // the listener is responsible for its body.
                if (response.isSuccessful()) {
                    if (listener != null) {
                        listener.onFinished(traceId, response);
                    }
                } else {
                    response.close();
                    if (listener != null) {
                        listener.onFailure(RESULT_EXCEPTION, "Result Error, traceId = " + traceId);
                    }
                }
            }
        });
    }

    /**
     * 获取service端响应头部包含的traceid
     */
    private @NonNull String getTraceId(@NonNull Response response) {
        // OkHttp matches header names case-insensitively and returns the last value when the
        // header repeats. A missing header becomes the empty string, so callers never receive
        // null.
        String traceId = response.header("X-Trace-Id");
        if (traceId == null) {
            return "";
        }

        return traceId;
    }

    /**
     * 发起异步GET请求, 泛型回调(推荐使用)
     *  @param req          请求参数
     * @param callback     请求回调
     */
    public <T> void getAsyncHttp(@NonNull final BaseRequest req,
                                                      @Nullable final NetworkCallbackV2<T> callback) {
        // Same flow as the BaseResponse overload, but failures carry a message and, where
        // available, the Throwable. Success receives the traceId, the response headers and a value
        // typed by the callback's generic argument.
        initIfNeed();
        if (mOkHttpClient == null) {
            if (callback != null) {
                callback.onFailure(INIT_STATE_EXCEPTION,
                        "基础网络库未初始化", null);
            } else {
                NetworkLogger.e("IKNetworkManager has been not initialized!! please init IKNetworkManager first!");
            }

            return;
        }

        Request request = null;
        try {
            //GET方式
            if (req.reqType == null) {
                req.reqType = REQ_TYPE.GET;
            }

            //构造request
            request = buildRequest(req);
        } catch (Throwable throwable) {
            // With a callback, a build exception ends the call here. Without one it is logged and
            // execution falls through to the null check below, which logs again and returns.
            if (callback != null) {
                callback.onFailure(BUILD_REQUEST_EXCEPTION,
                        "构造request时出现异常", throwable);
                return;
            } else {
                NetworkLogger.e("found a exception when building request: " + throwable.toString());
            }
        }

        if (request == null) {
            if (callback != null) {
                callback.onFailure(BUILD_REQUEST_EXCEPTION,
                        "request为空", null);
            } else {
                NetworkLogger.e("request can not be null!");
            }

            return;
        }

        //发起请求
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                if (null != callback) {
                    callback.onFailure(HTTP_EXCEPTION,
                            "网络请求异常", e);
                }
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response okResponse) {
                if (null == callback) {
                    okResponse.close();
                    return;
                }

                //转换请求结果为字符串
                String body = getResponseBody(okResponse);
                if (body == null) {
                    callback.onFailure(HTTP_EXCEPTION, "网络请求异常", null);
                    return;
                }

                //service端返回的traceId
                String traceId = getTraceId(okResponse);

                //是否需要解析
                if (req.needParse) {
                    //干净的数据结构
                    ArrayList<Class<?>> classes = ReflectUtils
                            .getGenericClasses(callback);
                    if (classes.size() > 0) {
                        Class modelClass = classes.get(0);

                        if (modelClass == null) {
                            callback.onFailure(PARSE_EXCEPTION,
                                    "无法获取需要解析的泛型类", null);
                            return;
                        }

                        // A String type argument skips JSON parsing and returns the body even with
                        // needParse set. Any other type goes through JsonParser.fromJson, where a
                        // null result means failure; the cast to T is unchecked, so it relies on
                        // the resolved class matching T.
                        if (modelClass.equals(String.class)) {
                            callback.onSuccess(traceId, okResponse.headers(), (T) body);
                        } else {
                            //把Json串解析成Model
                            Object model = JsonParser.fromJson(body, modelClass);

                            if (model != null) {
                                callback.onSuccess(traceId, okResponse.headers(), (T) model);
                            } else {
                                // This GET failure message includes the model's canonical class
                                // name and the traceId, which the POST variant's message leaves
                                // out.
                                callback.onFailure(PARSE_EXCEPTION,
                                        String.format("Json解析失败, 解析模型 = %s, traceId = %s",
                                                modelClass.getCanonicalName(), traceId), null);
                            }
                        }
                    } else {
                        callback.onFailure(PARSE_EXCEPTION,
                                "无法找到需要解析的泛型类, 当前仅支持匿名类的方式来实现NetworkCallbackV2",
                                null);
                    }
                } else {
                    // Without needParse, the body string is cast to T unchecked, so the callback's
                    // type argument is expected to accept a String.
                    callback.onSuccess(traceId, okResponse.headers(), (T) body);
                }
            }
        });
    }

    /**
     * 发起异步POST请求, 泛型回调(推荐使用)
     *  @param req      请求参数信息
     * @param callback 结果回调接口
     */
    public <T> void postAsyncHttp(@NonNull final BaseRequest req,
                                                       @Nullable final NetworkCallbackV2<T> callback) {
        // Identical to the generic GET overload except that a missing reqType defaults to POST and
        // the JSON failure message names neither the model class nor the traceId.
        initIfNeed();
        if (mOkHttpClient == null) {
            if (callback != null) {
                callback.onFailure(INIT_STATE_EXCEPTION,
                        "基础网络库未初始化", null);
            } else {
                NetworkLogger.e("please init IKNetworkManager first!");
            }

            return;
        }

        Request request = null;
        try {
            //POST方式
            if (req.reqType == null) {
                req.reqType = REQ_TYPE.POST;
            }

            //构造request
            request = buildRequest(req);
        } catch (Throwable throwable) {
            if (callback != null) {
                callback.onFailure(BUILD_REQUEST_EXCEPTION,
                        "构造request时出现异常", throwable);
                return;
            } else {
                // The log here runs before falling through to the null check, which then logs
                // "request can not be null!" as well.
                NetworkLogger.e("构造request时出现异常: " + throwable.toString());
            }
        }

        if (request == null) {
            if (callback != null) {
                callback.onFailure(BUILD_REQUEST_EXCEPTION,
                        "request为空", null);
            } else {
                NetworkLogger.e("request can not be null!");
            }

            return;
        }

        //发起网络请求
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                if (null != callback) {
                    callback.onFailure(HTTP_EXCEPTION,
                            "网络请求异常", e);
                }
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response okResponse) {
                if (null == callback) {
                    okResponse.close();
                    return;
                }

                //转换请求结果为字符串
                String body = getResponseBody(okResponse);
                if (body == null) {
                    callback.onFailure(HTTP_EXCEPTION, "网络请求异常", null);
                    return;
                }

                //service端返回的traceId
                String traceId = getTraceId(okResponse);

                //是否需要解析
                if (req.needParse) {
                    //干净的数据结构
                    ArrayList<Class<?>> classes
                            = ReflectUtils.getGenericClasses(callback);
                    if (classes.size() > 0) {
                        Class modelClass = classes.get(0);

                        if (modelClass == null) {
                            callback.onFailure(PARSE_EXCEPTION,
                                    "无法获取需要解析的泛型类", null);
                            return;
                        }

                        // As in the GET variant, a callback typed on String receives the raw body
                        // and is never passed to JsonParser.
                        if (modelClass.equals(String.class)) {
                            callback.onSuccess(traceId, okResponse.headers(), (T) body);
                        } else {
                            //把Json串解析成Model
                            Object model = JsonParser.fromJson(body, modelClass);

                            if (model != null) {
                                callback.onSuccess(traceId, okResponse.headers(), (T) model);
                            } else {
                                callback.onFailure(PARSE_EXCEPTION,
                                        "Json解析失败", null);
                            }
                        }
                    } else {
                        callback.onFailure(PARSE_EXCEPTION,
                                "无法找到需要解析的泛型类, 当前仅支持匿名类的方式来实现NetworkCallbackV2",
                                null);
                    }
                } else {
                    callback.onSuccess(traceId, okResponse.headers(), (T) body);
                }
            }
        });
    }

    /**
     * Gets the Application by reflectively calling ActivityThread.currentApplication, so callers
     * need not pass a Context. Any reflection failure is printed and swallowed, leaving the client
     * null; because this runs on every request while the client is null, each later call tries
     * again.
     */
    private void initIfNeed() {
        if (mOkHttpClient == null) {
            try {
                Class activityThreadClass = Class.forName("android.app.ActivityThread");
                Method method = activityThreadClass.getMethod("currentApplication");
                // currentApplication is static, hence the null receiver; a null result leaves the
                // client unset and the caller reports INIT_STATE_EXCEPTION or logs.
                Application application = (Application) method.invoke(null);
                if (application != null) {
                    init(application);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
