package app.coords;

import k.l0_2;

/**
 * Deprecated; every getter returns a non-null value as marked.
 */
@Deprecated
public interface ArtifactCoordinates {

    @l0_2
    String getArtifactId();


    @l0_2
    String getVersion();


    @l0_2
    String getPackaging();


    @l0_2
    String getGroupId();


    @l0_2
    String getChannelSuffix();


}
