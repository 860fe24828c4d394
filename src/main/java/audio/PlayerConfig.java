package audio;

/** Settings of BASSMediaPlayer; times are in milliseconds. */
public class PlayerConfig {

    /** Output sample rate in Hz. */
    public int sampleRate = 44100;
    /** "[user:pass@]server:port", or blank for none. Must not be null. */
    public String proxy = "";
    public int netTimeout = 10000;
    /** How much of the stream the download buffer holds. */
    public int prebuffer = 5000;
    public int updatePeriod = 100;
    public boolean metadataEnabled = true;
    /** How long the buffer may stay nearly empty before the player reports an error. */
    public long stallTimeout = 10000;
}
