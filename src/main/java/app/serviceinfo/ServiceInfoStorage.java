package app.serviceinfo;

import com.google.gson.reflect.TypeToken;
import com.quavatro.ingkee.serviceinfo.model.ServerModel;
import com.quavatro.ingkee.serviceinfo.model.ServiceInfoModel;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Set;

import json.JsonParser;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The directory of one base url on disk, under files/service_info_cache_{host}/: the main file
 * {host}.json and the diff file (entries the server dropped). Before the first fetch the main model
 * is the bundled default, whose relative urls resolve against the base url.
 */
public class ServiceInfoStorage {

    /**
     * Used whenever the main file is missing or fails ServiceInfoModel.isValid; it is never
     * written to disk by getMainModel.
     */
    public static final String DEFAULT_JSON = "{\"data\":{\"md5\":\"default\",\"servers\":["
            + "{\"key\":\"SERVICE_INFO_V2\",\"url\":\"/api/v2/base/serviceinfo/info\"}]}}";

    public final File mainFile;
    public final File diffFile;

    public ServiceInfoStorage(@NonNull File dir, @NonNull String fileName) {
        this.mainFile = new File(dir, fileName);
        // The diff file shares the directory and takes the name diff_ plus the main file name,
        // e.g. diff_{host}.json.
        this.diffFile = new File(dir, "diff_" + fileName);
    }

    @NonNull
    public static ServiceInfoStorage create(@NonNull String baseUrl) {
        // cacheKey names the directory and cacheFileName the file, so each base url gets its own
        // pair of files.
        File dir = new File(ServiceInfoManager.getInstance().getContext().getFilesDir(), UrlUtils.cacheKey(baseUrl));
        return new ServiceInfoStorage(dir, UrlUtils.cacheFileName(baseUrl));
    }

    /** The stored directory, or the bundled default when none is stored or it can't be read. */
    @NonNull
    public synchronized ServiceInfoModel getMainModel() {
        ServiceInfoModel model = ServiceInfoModel.fromJson(read(mainFile));
        return ServiceInfoModel.isValid(model) ? model : ServiceInfoModel.fromJson(DEFAULT_JSON);
    }

    @Nullable
    public synchronized Set<ServerModel> getDiffServers() {
        return JsonParser.fromJson(read(diffFile), new TypeToken<HashSet<ServerModel>>() {}.getType());
    }

    public synchronized boolean writeDiff(@NonNull Set<ServerModel> diff) {
        return write(diffFile, JsonParser.toJson(diff));
    }

    public synchronized boolean writeMain(@NonNull ServiceInfoModel model) {
        return write(mainFile, model.toJson());
    }

    @Nullable
    private static String read(File file) {
        try {
            // A missing file gives null without logging; only a failed read is logged.
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            ServiceInfoAssert.logError(ServiceInfoCache.TAG, "read " + file + " failed: " + e);
            return null;
        }
    }

    /** Writes a temporary file first and moves it over the old one. */
    private static boolean write(File file, String text) {
        try {
            // The .tmp file sits next to the target, so the move stays within one directory.
            File tmp = new File(file.getPath() + ".tmp");
            // The cache directory is created on the first write; create itself does not touch the
            // disk.
            Files.createDirectories(file.getParentFile().toPath());
            Files.write(tmp.toPath(), text.getBytes(StandardCharsets.UTF_8));
            // If writing fails, only the .tmp file is damaged; the target keeps its old text until
            // this move.
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            ServiceInfoAssert.logError(ServiceInfoCache.TAG, "write " + file + " failed: " + e);
            return false;
        }
    }
}
