package com.wellara.core.network.http;

/**
 * Transfer progress: bytes written so far of the total, whether that is all, and the transfer's id.
 */
public interface Progressive {

    /**
     * done marks the final call; id tells concurrent transfers apart.
     */
    void onProgress(long current, long total, boolean done, int id);
}
