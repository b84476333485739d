/*
 * Builds a checksum for a tracking record by joining the timestamp, user ID, session ID and
 * strings passed through xorString into one key, then hex-encoding its digest with
 * TrackerMd5Utils.encode.
 */
package com.quavatro.ingkee.tracker.checksum;

import android.text.TextUtils;

import com.quavatro.ingkee.tracker.model.TrackerMd5Utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 文件描述：校验和生成类
 */

public class TrackerSigner {

    private static final int xorNum = 20000;

    /**
     * @param nowTime 当前时间戳
     * @param uid     用户ID
     * @return 校验和
     */
    @Nullable
    public static String computeChecksum(long nowTime, String uid, String sessionId) {
        // The timestamp goes into the key as decimal text, so 12345 contributes the five
        // characters "12345".
        String timeStampStr = String.valueOf(nowTime);
        String allKey;
        //如果用户id长度大于4
        if (!TextUtils.isEmpty(uid) && uid.length() > 4) {
            String oddUid = "";
            String xorUid = xorString(oddUid);

            allKey = timeStampStr + uid + xorUid + sessionId;
        } else if (!TextUtils.isEmpty(uid) && uid.length() <= 4) {
            //用户id长度小于等于4
            String oddUid = "";
            String xorUid = xorString(oddUid);
            String oddSessionId = "";
            String xorSession = xorString(oddSessionId);

            allKey = timeStampStr + uid + xorUid + sessionId + xorSession;
        } else {
            //还没登陆，用户id为空
            String oddUid = "";
            String xorUid = xorString(oddUid);
            String oddSessionId = "";
            String xorSession = xorString(oddSessionId);

            allKey = timeStampStr + xorUid + sessionId + xorSession;
        }
        // getBytes uses the platform default charset, and the method returns null whenever encode
        // fails.
        return TrackerMd5Utils.encode(allKey.getBytes());
    }

    //字符串异或
    @NonNull
    public static String xorString(String uid) {
        // Each char is XORed with xorNum and cast back to a 16-bit char, so applying xorString
        // twice returns the original input.
        char[] oddUidChars = uid.toCharArray();

        for (int i = 0; i < oddUidChars.length; i++) {
            oddUidChars[i] = (char) (oddUidChars[i] ^ xorNum);
        }
        return new String(oddUidChars);
    }

}
