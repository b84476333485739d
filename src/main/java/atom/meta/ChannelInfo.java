/*
 * Reads the app's channel triple (adCode, cc, lc) from its own APK file. fromApk first looks for
 * an ID-value entry in the APK Signing Block. readSignatureBlock locates that block through the
 * ZIP end-of-central-directory record, parseIdValuePairs splits it into an id-to-bytes map, and
 * the entry for CHANNEL_BLOCK_ID is decoded as UTF-8. Only when that yields nothing does fromApk
 * look for a zip entry whose name starts with META-INF/channel_ and parse the rest of the name.
 * Either text is split as adCode;cc;lc, and a failure falls back to a default instance.
 */
package atom.meta;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import com.quavatro.ingkee.atom.utils.SignatureUtils;
import com.quavatro.ingkee.logger.IKLog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import util.DebugMode;
import util.Pair;
import util.Zip64Checker;

public class ChannelInfo {

  public final static String TAG = "ChannelInfo";
  // APK 签名块中存放渠道信息的 ID
  public static final int CHANNEL_BLOCK_ID = 0x881155FF;
  public static final String CHANNEL_ENTRY_PREFIX = "META-INF/channel_";

  /**
   * Only the no-argument constructor keeps these values; the three-argument one overwrites all
   * three, even with empty strings.
   */
  public String lc = "3000000000000000";
  public String cc = "GF10000";
  public String adCode = "GF10000";

  @NonNull
  public static ChannelInfo fromApk(@NonNull Context context) {
    ApplicationInfo info = context.getApplicationInfo();

    if (null != info) {
      String originSourceDir = info.sourceDir;
      IKLog.d(TAG, String.format("从apk获取版本信息  dir:%s", originSourceDir));
      String v2Channel = findChannelValue(originSourceDir, CHANNEL_BLOCK_ID);
      // A non-empty block value that fails to parse goes straight to the default below; the
      // zip-entry lookup runs only when the block gives null or an empty string.
      if (!TextUtils.isEmpty(v2Channel)) {
        ChannelInfo channelInfo = parseChannelString(v2Channel);
        if (channelInfo != null) {
          // Validation throws only in debug mode; otherwise an instance with empty fields is still
          // returned.
          checkChannelInfo(channelInfo);
          return channelInfo;
        }
      } else {
        String[] values = findZipEntries(originSourceDir, new String[]{CHANNEL_ENTRY_PREFIX});
        if (values != null && values.length > 0) {
          // values[0] is null when no entry matched, in which case fromApkString returns null and
          // the default is used.
          ChannelInfo channelInfo = fromApkString(values[0]);
          if (channelInfo != null) {
            checkChannelInfo(channelInfo);
            return channelInfo;
          }
        }
      }
    }

    return new ChannelInfo();
  }

  @Override
  public String toString() {
    return "ChannelInfo{" +
      "lc='" + lc + '\'' +
      ", cc='" + cc + '\'' +
      ", adCode='" + adCode + '\'' +
      '}';
  }

  public static boolean isValid(@Nullable ChannelInfo info) {
    return info != null && !TextUtils.isEmpty(info.lc)
      && !TextUtils.isEmpty(info.cc) && !TextUtils.isEmpty(info.adCode);
  }

  public static String findChannelValue(String sourceApk, int valueId) {
    if (TextUtils.isEmpty(sourceApk)) {
      return null;
    }
    return getStringById(new File(sourceApk), valueId);
  }

  public static byte[] getBytesById(File destApk, int id) {
    if (destApk != null && destApk.exists() && destApk.isFile()) {
      ByteBuffer buffer = getByteBufferById(destApk, id);
      IKLog.i("getByteValueById , id = " + id + " , value = " + buffer);

      if (buffer != null) {
        // The offsets add arrayOffset and span position to limit, so only this entry's value bytes
        // are taken even when the buffer views a larger backing array.
        return Arrays.copyOfRange(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.arrayOffset() + buffer.limit());
      }
    }

    return null;
  }

  public static String getStringById(File destApk, int id) {
    if (destApk != null && destApk.exists() && destApk.isFile()) {
      try {
        byte[] bytes = getBytesById(destApk, id);
        if (bytes != null && bytes.length > 0) {
          return new String(bytes, "UTF-8");
        }
      } catch (Throwable throwable) {
        throwable.printStackTrace();
      }
    }

    return null;
  }

  public static ByteBuffer getByteBufferById(File destApk, int id) {
    if (destApk != null && destApk.exists() && destApk.isFile()) {
      Map<Integer, ByteBuffer> idValueMap = readIdValueMap(destApk);
      IKLog.i("getByteBufferValueById , destApk " + destApk.getAbsolutePath() + " IdValueMap = " + idValueMap);

      if (idValueMap != null) {
        return idValueMap.get(id);
      }
    }

    return null;
  }

  public static Map<Integer, ByteBuffer> readIdValueMap(File destApk) {
    if (destApk != null && destApk.exists() && destApk.isFile()) {
      try {
        ByteBuffer signature = readSignatureBlock(destApk);
        return parseIdValuePairs(signature);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }

    return null;
  }

  public static ByteBuffer readSignatureBlock(File destApk) throws Exception {
    if (destApk != null && destApk.exists() && destApk.isFile()) {
      RandomAccessFile in = null;

      ByteBuffer block;
      try {
        in = new RandomAccessFile(destApk, "r");
        Pair<ByteBuffer, Long> eocdAndOffsetInFile = SignatureUtils.getEocd(in);
        ByteBuffer eocd = eocdAndOffsetInFile.first();
        long eocdOffset = eocdAndOffsetInFile.second();
        // ZIP64 archives are rejected with an exception before the central directory offset is
        // read.
        if (Zip64Checker.isZip64(in, eocdOffset)) {
          throw new SignatureUtils.SignatureNotFoundException("ZIP64 APK not supported");
        }

        long centralDirOffset = SignatureUtils.getCentralDirOffset(eocd, eocdOffset);
        Pair<ByteBuffer, Long> result = SignatureUtils.findApkSigningBlock(in, centralDirOffset);
        block = result.first();
      } finally {
        if (in != null) {
          in.close();
        }

      }

      return block;
    }

    return null;
  }

  public static Map<Integer, ByteBuffer> parseIdValuePairs(ByteBuffer apkSigningBlock) throws SignatureUtils.SignatureNotFoundException {
    SignatureUtils.checkLittleEndian(apkSigningBlock);
    // The slice skips the block's leading 8-byte size and its trailing 24 bytes (the repeated size
    // and the magic), leaving only the sequence of length-prefixed pairs.
    ByteBuffer pairs = SignatureUtils.sliceFromTo(apkSigningBlock, 8, apkSigningBlock.capacity() - 24);
    Map<Integer, ByteBuffer> result = new LinkedHashMap<>();
    int entryCount = 0;

    while (pairs.hasRemaining()) {
      ++entryCount;
      if (pairs.remaining() < 8) {
        throw new SignatureUtils.SignatureNotFoundException("Insufficient data to read size of APK Signing Block entry #" + entryCount);
      } else {
        // Each pair is an 8-byte length followed by a 4-byte id and then length minus 4 value
        // bytes; for example, length 12 gives an id and an 8-byte value.
        long pairSizeLong = pairs.getLong();
        // A length below 4 could not hold the id, and one above Integer.MAX_VALUE would not fit
        // the int cast, so both abort the parse.
        if (pairSizeLong >= 4L && pairSizeLong <= 2147483647L) {
          int pairSize = (int) pairSizeLong;
          // The end position is taken before the id is read, so the pair is skipped by its
          // declared length wherever getByteBuffer leaves the position.
          int nextEntryPos = pairs.position() + pairSize;
          if (pairSize > pairs.remaining()) {
            throw new SignatureUtils.SignatureNotFoundException("APK Signing Block entry #" + entryCount + " size out of range: " + pairSize + ", available: " + pairs.remaining());
          } else {
            int id = pairs.getInt();
            // A repeated id replaces the earlier value in the map.
            result.put(id, SignatureUtils.getByteBuffer(pairs, pairSize - 4));
            if (id == 1896449818) {
              IKLog.i("find V2 signature block Id : 1896449818");
            }
            ((Buffer) pairs).position(nextEntryPos);
          }
        } else {
          throw new SignatureUtils.SignatureNotFoundException("APK Signing Block entry #" + entryCount + " size out of range: " + pairSizeLong);
        }
      }
    }

    // An empty pair list is treated as a missing block and throws.
    if (result.isEmpty()) {
      throw new SignatureUtils.SignatureNotFoundException("not have Id-Value Pair in APK Signing Block entry #" + entryCount);
    } else {
      return result;
    }
  }

  @Nullable
  public static ChannelInfo fromApkString(@Nullable String in) {
    // The name came from findZipEntries with this prefix, so cutting its length leaves only the
    // channel text: "META-INF/channel_a;b;c" becomes "a;b;c".
    if (!TextUtils.isEmpty(in)) {
      in = in.substring(CHANNEL_ENTRY_PREFIX.length());
    }

    return parseChannelString(in);
  }

  // 格式: adCode;cc;lc
  public static ChannelInfo parseChannelString(String source) {
    // split drops trailing empty strings, so "a;b;" gives two parts and returns null, while "a;;c"
    // gives an empty cc; parts beyond the third are ignored.
    String[] split = (source == null ? new String[0] : source.split(";"));
    if (split.length >= 3) {
      String lc = split[2];
      String cc = split[1];
      String adCode = split[0];
      return new ChannelInfo(lc, cc, adCode);
    }

    return null;
  }

  public static String[] findZipEntries(String sourceApk, String[] prefixes) {
    String[] result = null;
    ZipFile zf = null;

    try {
      zf = new ZipFile(sourceApk);
      result = new String[prefixes.length];
      int count = 0;
      Enumeration<? extends ZipEntry> entries = zf.entries();

      while (entries.hasMoreElements()) {
        ZipEntry entry = entries.nextElement();
        if (entry != null) {
          String name = entry.getName();

          for (int p = 0; p < prefixes.length; ++p) {
            // Each prefix keeps the first matching name in entry order, and an entry fills at most
            // one slot.
            if (TextUtils.isEmpty(result[p]) && name.startsWith(prefixes[p])) {
              result[p] = name;
              ++count;
              break;
            }
          }

          // Scanning stops once every prefix has a match; unmatched slots stay null.
          if (count == prefixes.length) {
            break;
          }
        }
      }

    } catch (Exception ex) {
      ex.printStackTrace();
      // Any failure, including an unreadable or null path, returns null instead of a partial
      // array.
      return null;
    } finally {
      if (zf != null) {
        try {
          zf.close();
        } catch (IOException ex) {
          ex.printStackTrace();
        }
      }

    }

    return result;
  }

  public ChannelInfo(String lc, String cc, String code) {
    this.lc = lc;
    this.cc = cc;
    this.adCode = code;
  }

  public ChannelInfo() {

  }

  public static void checkChannelInfo(@Nullable ChannelInfo channelInfo) {
    if (DebugMode.isEnabled()) {
      IKLog.d(TAG, String.format("正在检查的渠道信息 info: %s", channelInfo == null ? "null" : channelInfo.toString()));
      if (!ChannelInfo.isValid(channelInfo)) {
        throw new IllegalArgumentException("Invalid ChannelInfo, check your META-INFO from apk");
      }
    }
  }

}
