/*
 * Coordinates log collection and upload against a remote task service. init validates a
 * LogUploadConfig once, then on the first resumed activity schedules queryFetchTask; if the server
 * reports status 1 it runs upload, and the URL a successful upload returns is sent back through
 * confirmFetchResult. registerShake adds a second trigger: a shake starts the same upload, and the
 * sensor stays paused until that upload succeeds or fails. Both paths upload the shared mPaths
 * set, to which the logger's own log path is added on each upload. Until init has set mConfig, the
 * network calls and uploads only log, and registerShake throws.
 */
package com.quavatro.ingkee.log.upload.manager;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;
import android.text.TextUtils;

import com.wellara.core.network.IKNetworkManager;
import com.wellara.core.network.model.BaseModel;
import com.wellara.core.network.model.BaseRequest;
import com.wellara.core.network.model.BaseResponse;
import com.quavatro.ingkee.atom.AtomManager;
import com.quavatro.ingkee.atom.AtomModel;
import com.quavatro.ingkee.log.upload.model.QueryStatusModel;
import com.quavatro.ingkee.log.upload.shake.IKShakeShake;
import com.quavatro.ingkee.logger.IKLog;
import com.quavatro.ingkee.tracker.Trackers;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public class IKLogUploadManager {

	public static final String TAG = "IKLogUploadManager";

	/**
	 * Eager single instance; all shared state below lives on this object when reached through
	 * getInstance.
	 */
	public static final IKLogUploadManager ourInstance = new IKLogUploadManager();

	public static IKLogUploadManager getInstance() {
		return ourInstance;
	}

	public static final String FIELD_APP_NAME = "app_name";
	public static final String FIELD_RESULT = "result";
	public static final String FIELD_URL = "url";

	/**
	 * Value of the queried status that makes queryFetchTask start an upload; any other value is
	 * only logged.
	 */
	public static final int STATE_NEED_UPLOAD = 1;

	/**
	 * Set once by init and never reset; null means not initialized, and a later valid init keeps
	 * the first config.
	 */
	public LogUploadConfig mConfig;
	public IKShakeShake mIKShakeShake;
	/**
	 * Paths to upload; the copy-on-write set drops duplicate strings, and iteration works on a
	 * snapshot, so adds from another thread never disturb an iteration in progress.
	 */
	public final CopyOnWriteArraySet<String> mPaths = new CopyOnWriteArraySet<>();

	/**
	 * Handler bound to the main looper; unRegisterShake clears everything posted to it.
	 */
	public final Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * If the linked AtomModel has no getAppId method, the call throws NoSuchMethodError at
	 * runtime, which is rethrown as a fatal Error with upgrade advice so the mismatch shows up
	 * during init.
	 */
	private void checkIkAtomVersion() {
		final AtomManager atomManager = AtomManager.getInstance();
		final AtomModel atomModel = atomManager.getAtomModel();
		try {
			IKLog.v(TAG, "ikatom的版本已通过检查, appId=" + atomModel.getAppId());
		} catch (NoSuchMethodError e) {
			throw new Error("当前ikatom的版本不支持ik_appid, 请升级到支持的版本", e);
		}
	}

	/**
	 * Registers an extra path for every later upload; null or empty strings are logged and
	 * ignored, and re-adding a path already present has no effect.
	 */
	public void addPath(String logPath) {
		if (TextUtils.isEmpty(logPath)) {
			IKLog.e(TAG, "can not add an empty path.");
			return;
		}
		mPaths.add(logPath);
	}

	/**
	 * Reports an uploaded file's URL to the result-update endpoint, with the request URL built by
	 * Trackers.makeUrl from that endpoint and the encoded atom parameters. The body is posted
	 * asynchronously as JSON shaped like {"app_name": bizName, "result": {"url": ossUrl}}; the
	 * outcome is only logged, with dm_error 0 counted as success.
	 */
	public void confirmFetchResult(String ossUrl) {
		if (mConfig == null) {
			IKLog.e(TAG, "IKLogFetcher is not initialized, reject to confirm fetch result.");
			return;
		}

		IKLog.d(TAG, "confirming log file fetch result ...");

		BaseRequest request = new BaseRequest();
		request.reqUrl = Trackers.getInstance().makeUrl(mConfig.getResultUpdateUrl(), AtomManager.getInstance().getAtomModel().toEncodedParamMap());
		request.reqType = IKNetworkManager.REQ_TYPE.POST;
		request.buildType = IKNetworkManager.BUILD_TYPE.JSON;

		Map<String, Object> reqBody = new HashMap<>();
		request.reqBody = reqBody;

		reqBody.put(FIELD_APP_NAME, mConfig.getBizName());

		Map<String, String> result = new HashMap<>();
		reqBody.put(FIELD_RESULT, result);

		result.put(FIELD_URL, ossUrl);

		BaseResponse<BaseModel> response = new BaseResponse<>(BaseModel.class);

		IKNetworkManager.getInstance().postAsyncHttp(request, response, new IKNetworkManager.NetworkCallback<BaseModel>() {
			@Override
			public void onSuccess(BaseModel model) {
				if (model == null) {
					IKLog.e(TAG, "Confirm log file fetch result failed, no response.");
					return;
				}
				if (model.dm_error == 0) {
					IKLog.i(TAG, "Confirm log file fetch result successfully.");
				} else {
					IKLog.e(TAG, "Confirm log file fetch result failed, error code: " + model.dm_error + ", error msg: " + model.error_msg + ".");
				}
			}

			@Override
			public void onFailure(int statusCode) {
				IKLog.e(TAG, "Confirm log file fetch result failed, caused by network request, network error code: " + statusCode + ".");
			}
		});
	}

	/**
	 * Validates and stores the config, then arms a one-shot status query. The atom version check
	 * runs before the null checks, so a library mismatch fails even with a bad config; invalid
	 * arguments throw, while a repeated valid call only logs a warning.
	 */
	public void init(LogUploadConfig config) {

		checkIkAtomVersion();

		if (config == null) {
			throw new RuntimeException("LogUploadConfig is NULL!!!");
		}

		if (config.getContext() == null) {
			throw new IllegalArgumentException("Context is empty.");
		}

		if (TextUtils.isEmpty(config.getResultUpdateUrl())) {
			throw new IllegalArgumentException("Result update url is empty, check your 'getResultUpdateUrl' function.");
		}

		if (TextUtils.isEmpty(config.getStatusQueryUrl())) {
			throw new IllegalArgumentException("Status query url is empty, check your 'getStatusQueryUrl' function.");
		}

		if (mConfig != null) {
			IKLog.w(TAG, "IKLogUploader has been initialized, reject to re-initialize.");
			return;
		}

		mConfig = config;

		// 在 Application 的 onActivityResumed 首次回调时, 查询 Log 上传状态
		((Application) mConfig.getContext().getApplicationContext()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				// do nothing
			}

			@Override
			public void onActivityStarted(Activity activity) {
				// do nothing
			}

			// Unregisters itself first, so only the first resumed activity after init triggers a
			// query; later resumes, including returns from background, do not.
			@Override
			public void onActivityResumed(Activity activity) {
				((Application) mConfig.getContext().getApplicationContext()).unregisterActivityLifecycleCallbacks(this);

				// Looper.getQueue exists only from API 23, so older devices fall back to a fixed
				// delay.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					// 界面闲时查询
					Looper.getMainLooper().getQueue().addIdleHandler(new MessageQueue.IdleHandler() {
						@Override
						public boolean queueIdle() {
							queryFetchTask();
							// Returning false removes the idle handler, so the query runs once, at
							// the first moment the main queue goes idle.
							return false;
						}
					});
				} else {
					// 延迟10秒查询
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
						@Override
						public void run() {
							// Runs 10000 ms after the first resume, posted on its own Handler
							// rather than mHandler.
							queryFetchTask();
						}
					}, 10000);
				}
			}

			@Override
			public void onActivityPaused(Activity activity) {
				// do nothing
			}

			@Override
			public void onActivityStopped(Activity activity) {
				// do nothing
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
				// do nothing
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
				// do nothing
			}
		});

		IKLog.i(TAG, "IKLogUploader is initialized.");
	}

	/**
	 * Asks the status-query endpoint, with body {"app_name": bizName}, whether logs are wanted.
	 * Status 1 starts upload with a listener whose success hands the returned URL to
	 * confirmFetchResult; other statuses, a null model or null data, and network failures are only
	 * logged.
	 */
	public void queryFetchTask() {

		if (mConfig == null) {
			IKLog.e(TAG, "IKLogUploadManager is not initialized, reject to query fetch task.");
			return;
		}

		IKLog.d(TAG, "querying log fetch task ...");

		BaseRequest request = new BaseRequest();
		request.reqUrl = Trackers.getInstance().makeUrl(mConfig.getStatusQueryUrl(), AtomManager.getInstance().getAtomModel().toEncodedParamMap());
		request.reqType = IKNetworkManager.REQ_TYPE.POST;
		request.buildType = IKNetworkManager.BUILD_TYPE.JSON;

		Map<String, Object> reqBody = new HashMap<>();
		request.reqBody = reqBody;

		reqBody.put(FIELD_APP_NAME, mConfig.getBizName());

		BaseResponse<QueryStatusModel> response = new BaseResponse<>(QueryStatusModel.class);

		IKNetworkManager.getInstance().postAsyncHttp(request, response, new IKNetworkManager.NetworkCallback<QueryStatusModel>() {
			@Override
			public void onSuccess(QueryStatusModel model) {
				if (model != null && model.data != null) {
					if (model.data.status == STATE_NEED_UPLOAD) {
						IKLog.i(TAG, "query log fetch task successfully , be ready to upload log file.");
						upload(new LogUploadListener() {
							@Override
							public void onFailure(int errorNo, String errorMsg) {
								IKLog.e(TAG, "Fetch log file failed, error code: " + errorNo + ", error msg: " + errorMsg);
							}

							@Override
							public void onProgress(long current, long max) {
								// do nothing
							}

							@Override
							public void onStart() {
								IKLog.i(TAG, "Start to fetch log file.");
							}

							@Override
							public void onSuccess(String ossUrl) {
								IKLog.i(TAG, "Fetch log file successfully.");
								confirmFetchResult(ossUrl);
							}
						});
					} else {
						IKLog.i(TAG, "query log fetch task successfully, not need to upload log file, status: " + model.data.status + ".");
					}
				} else {
					IKLog.e(TAG, "query log fetch task failed, caused by parse response failed!");
				}
			}

			@Override
			public void onFailure(int statusCode) {
				IKLog.e(TAG, "query log fetch task failed, caused by network request, network error code: " + statusCode + ".");
			}
		});
	}

	/**
	 * Creates a new shake detector on the config context and starts it; throws if init has not
	 * run. Calling it again replaces the current detector with a fresh one.
	 */
	public void registerShake(final LogUploadListener listener) {
		if (mConfig == null) {
			throw new RuntimeException("You should init 'IKLogUploadManager' First!!!");
		}
		mIKShakeShake = new IKShakeShake(mConfig.getContext());
		mIKShakeShake.onResume();
		mIKShakeShake.setOnShakeListener(new IKShakeShake.OnShakeListener() {
			@Override
			public void onShake() {
				if (mIKShakeShake != null) {
					mIKShakeShake.onPause();// 暂停, stop sending the sensor event
				}

				// Wraps the caller's listener: onFailure and onSuccess resume the sensor before
				// forwarding, onStart and onProgress only forward, and a null caller listener is
				// allowed.
				LogUploadListener uploadListener = new LogUploadListener() {
					@Override
					public void onFailure(int errorNo, String errorMsg) {
						// The field is re-read here because unRegisterShake may have cleared it
						// during the upload, in which case the sensor stays off.
						if (mIKShakeShake != null) {
							mIKShakeShake.onResume();// 恢复, start receiving the sensor event
						}
						if (listener != null) {
							listener.onFailure(errorNo, errorMsg);
						}
					}

					@Override
					public void onProgress(long current, long max) {
						if (listener != null) {
							listener.onProgress(current, max);
						}
					}

					@Override
					public void onStart() {
						if (listener != null) {
							listener.onStart();
						}
					}

					@Override
					public void onSuccess(String zipPath) {
						if (mIKShakeShake != null) {
							mIKShakeShake.onResume();// 恢复, start receiving the sensor event
						}
						if (listener != null) {
							listener.onSuccess(zipPath);
						}
					}
				};
				upload(uploadListener);
			}
		});
		IKLog.i(TAG, "register shake successfully.");
	}

	/**
	 * Clears every callback and message on mHandler, then pauses and drops the detector; when none
	 * is registered it only logs.
	 */
	public void unRegisterShake() {
		mHandler.removeCallbacksAndMessages(null);
		if (mIKShakeShake != null) {
			mIKShakeShake.onPause();
			mIKShakeShake = null;
			IKLog.i(TAG, "unregister shake successfully.");
			return;
		}
		IKLog.i(TAG, "need not to unregister shake.");
	}

	/**
	 * Adds the logger's configured log path, if there is one, to mPaths and uploads the whole set;
	 * that path stays in mPaths for later uploads, and a null logger config leaves the set
	 * unchanged.
	 */
	public void upload(LogUploadListener listener) {
		String logPath = null;
		if (IKLog.getLoggerConfig() != null) {
			logPath = IKLog.getLoggerConfig().logPath;
		}
		if(mPaths != null && !TextUtils.isEmpty(logPath)) {
			mPaths.add(logPath);
		}
		upload(mPaths, listener);
	}

	/**
	 * Without init it logs and returns, and the listener gets no callback at all; otherwise a
	 * fresh LogUploader is built for this call.
	 */
	public void upload(CopyOnWriteArraySet logPaths, LogUploadListener listener) {
		if (mConfig == null) {
			IKLog.e(TAG, "You should init loguploader First!!!");
			return;
		}
		LogUploader uploader = new LogUploader(mConfig, logPaths, listener);
		uploader.upload();
	}
}
