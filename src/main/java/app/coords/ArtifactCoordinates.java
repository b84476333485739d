/*
 * Deprecated interface of five getters, all declared non-null, giving an artifact's id, version,
 * packaging, group id and channel suffix.
 */
package app.coords;

import androidx.annotation.NonNull;

@Deprecated
public interface ArtifactCoordinates {

    @NonNull
    String getArtifactId();


    @NonNull
    String getVersion();


    @NonNull
    String getPackaging();


    @NonNull
    String getGroupId();


    @NonNull
    String getChannelSuffix();


}
