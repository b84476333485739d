/*
 * Initializes the MMKV library once per process and routes its logs and recovery decisions into
 * this app's logger. It returns false when MMKV already has a root directory. Otherwise it returns
 * true after running initialization, even if both initialization attempts failed.
 */
package com.quavatro.ingkee.tracker.utils;

import android.content.Context;

import androidx.annotation.RestrictTo;

import com.quavatro.ingkee.logger.IKLog;
import com.tencent.mmkv.MMKV;
import com.tencent.mmkv.MMKVHandler;
import com.tencent.mmkv.MMKVLogLevel;
import com.tencent.mmkv.MMKVRecoverStrategic;

import androidx.annotation.NonNull;

import loader.LibraryLoader;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class MMKVHelper {
    public static boolean initMMKVIfNeed(@NonNull Context context) {
        // A non-null root directory means initialize already ran, so a second call changes
        // nothing.
        if (null != MMKV.getRootDir()) {
           return false;
        }

        try {
            // Loads the native libraries through LibraryLoader first. If that throws, the plain
            // initialize is tried, and a failure there is only logged.
            MMKV.initialize(context, new MMKV.LibLoader() {
                @Override
                public void loadLibrary(String libName) {
                    LibraryLoader.load(context, libName);
                }
            });
        } catch (Throwable e) {
            IKLog.e(String.format("使用ReLinker方式初始化MMKV失败, 将使用兼容方式进行初始化, e=%s", e));
            try {
                MMKV.initialize(context);
            } catch (Throwable e1) {
                IKLog.e(String.format("MMKV初始化失败, e=%s", e1));
            }
        }

        // Registered after the initialization attempts whether or not they succeeded.
        MMKV.registerHandler(new MMKVHandler() {
            @Override
            public void mmkvLog(MMKVLogLevel level, String file, int line, String function, String message) {
                if (null == level) {
                    return ;
                }

                String format = String.format("MMKV LOG:  file=%s, line=%s, func=%s, msg=%s",
                        file, line, function, message);
                // A level not listed here, like a null level, produces no log.
                switch (level) {
                    case LevelDebug:
                        IKLog.d(format);
                        break;

                    case LevelInfo:
                        IKLog.i(format);
                        break;

                    case LevelWarning:
                        IKLog.w(format);
                        break;

                    case LevelError:
                        IKLog.e(format);
                        break;
                }
            }

            @Override
            public MMKVRecoverStrategic onMMKVCRCCheckFail(String mmapID) {
                // On a failed CRC check, and likewise on a wrong file length below, MMKV is told
                // to discard the file's data rather than recover it.
                return MMKVRecoverStrategic.OnErrorDiscard;
            }

            @Override
            public MMKVRecoverStrategic onMMKVFileLengthError(String mmapID) {
                return MMKVRecoverStrategic.OnErrorDiscard;
            }

            @Override
            public boolean wantLogRedirecting() {
                // Returning true sends MMKV's own logging through mmkvLog above.
                return true;
            }
        });
        return true;
    }
}
