/*
 * Reads channel metadata from the name of a zip entry inside the installed APK and exposes its
 * three fields through getters. Each getter calls checkChannelInfoLock first, which loads the
 * value once under a lock. Loading finds an entry whose name contains CHANNEL_PREFIX, strips the
 * prefix, splits the rest on semicolons and builds a ChannelInfo. A missing, short or incomplete
 * result, or a read failure, falls back to ChannelInfo.sDefaultChannelInfo.
 */
package app.channelinfo

import android.content.pm.ApplicationInfo
import android.text.TextUtils
import android.util.Log
import com.wellara.inke_channelinfo.ChannelInfo
import java.io.IOException
import java.util.Arrays
import java.util.Enumeration
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

class ChannelVersionFetcher(private val mApplicationInfo: ApplicationInfo) {
    companion object {
        const val CHANNEL_PREFIX = "META-INF/channel_"
    }

    /**
     * Volatile so that a thread skipping the lock in checkChannelInfoLock sees a value another
     * thread has fully published.
     */
    @Volatile
    private var channelInfo: ChannelInfo? = null

    private fun checkChannelInfoLock() {
        var current = channelInfo
        if (current == null) {
            // The second read inside synchronized keeps two threads that both saw null from
            // loading twice.
            synchronized(this) {
                current = channelInfo
                if (current == null) {
                    channelInfo = loadChannelInfo()
                }
            }
        }
    }

    private fun loadChannelInfo(): ChannelInfo? {
        // Starts as the default, so an exception from readChannelInfo still returns the default.
        // This includes the RuntimeException that wraps an IOException.
        var channelInfo: ChannelInfo? = ChannelInfo.sDefaultChannelInfo
        try {
            channelInfo = readChannelInfo()
            if (isValid(channelInfo)) {
                Log.d("从apk中读取到渠道信息 info: %s", channelInfo.toString())
            } else {
                channelInfo = ChannelInfo.sDefaultChannelInfo
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return channelInfo
    }

    private fun readChannelInfo(): ChannelInfo? {
        val apkPath = mApplicationInfo.sourceDir
        Log.d("从apk: %s", apkPath)
        val channelInfos = readChannelInfoFromApk(apkPath, arrayOf(CHANNEL_PREFIX))
        Log.d("channelInfos: %s", Arrays.toString(channelInfos))
        // Index 0 pairs with the single prefix passed above. If no entry matched, this is null and
        // parse returns null.
        val s = channelInfos[0]
        return parse(s)
    }

    val adTraceCode: String
        get() {
            checkChannelInfoLock()
            // Relies on the lazy load having assigned a non-null value, or the !! throws.
            return channelInfo!!.adCode
        }

    val channelCode: String
        get() {
            checkChannelInfoLock()
            return channelInfo!!.channelCode
        }

    val licenceId: String
        get() {
            checkChannelInfoLock()
            return channelInfo!!.licenceId
        }


    private fun isValid(info: ChannelInfo?): Boolean {
        return info != null
                && !TextUtils.isEmpty(info.licenceId)
                && !TextUtils.isEmpty(info.adCode)
                && !TextUtils.isEmpty(info.channelCode);
    }

    /**
     * Example: "META-INF/channel_a;b;c" becomes "a;b;c", giving ChannelInfo("c", "a", "b"). Fewer
     * than three parts yields null, and extra parts are ignored.
     */
    private fun parse(channelInfo: String?): ChannelInfo? {
        var infoStr = channelInfo;
        if (!TextUtils.isEmpty(channelInfo)) {
            val index = CHANNEL_PREFIX.length;
            // Drops the first CHANNEL_PREFIX.length characters, which equal the prefix only when
            // the name starts with it.
            infoStr = channelInfo!!.substring(index);
        }
        val infos = infoStr?.split(";")?.toTypedArray()
                ?: arrayOf<String>()
        if (infos.size >= 3) {
            return ChannelInfo(infos[2], infos[0], infos[1]);
        }
        return null;
    }

    /**
     * 从apk中读取渠道信息
     */
    private fun readChannelInfoFromApk(apkPath: String, prefixes: Array<String>): Array<String?> {
        var foundChannelInfoNum = 0
        val channelInfos = arrayOfNulls<String>(prefixes.size)
        var myZipFile: ZipFile? = null
        try {
            myZipFile = ZipFile(apkPath)
            val entries: Enumeration<out ZipEntry> = myZipFile.entries()
            while (entries.hasMoreElements()) {
                val entry = entries.nextElement()
                val name = entry.name
                for (i in prefixes.indices) {
                    // Each entry fills at most one slot: the first prefix whose slot is still
                    // empty and that the name contains. Later matches for a filled slot are
                    // ignored.
                    if (TextUtils.isEmpty(channelInfos.get(i)) && name.contains(prefixes[i])) {
                        channelInfos[i] = name
                        foundChannelInfoNum += 1
                        break
                    }
                }
                if (foundChannelInfoNum == prefixes.size) {
                    //不站Zip包，只读取Zip索引
                    break
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
            throw RuntimeException("impossible", e)
        } finally {
            // Runs both on success and when the exception is rethrown, so the zip handle is closed
            // either way.
            closeZipFile(myZipFile)
        }
        return channelInfos
    }

    private fun closeZipFile(myZipFile: ZipFile?) {
        if (myZipFile != null) {
            try {
                myZipFile.close()
            } catch (e: IOException) {
                Log.e("channelInfos", "关闭ZipFile发生异常")
            }
        }
    }

}
