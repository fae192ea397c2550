package wsmr.music.ghanagospel;

/**
 * How a track is played by default: streamed from its uri, or downloaded to the cache first.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
