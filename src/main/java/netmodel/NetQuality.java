package netmodel;

import config.NetQualityLevel;

/**
 * A network-quality result: level (see NetQualityLevel), the delay score and level (rtt*) and the
 * stability score and level (loss*). A score of -1 was not computed.
 */
public class NetQuality {

    public int level;

    public int rttLevel;

    public int rttScore = -1;

    public int lossLevel;

    public int lossScore = -1;

    public NetQuality(int level) {
        this.level = level;
    }

    /**
     * Gives the text for the overall level only; the rtt and loss values are not part of it.
     */
    public String getStatus() {
        return NetQualityLevel.toText(level);
    }
}
