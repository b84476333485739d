package audio;

/**
 * 录音器
 */
public interface Recorder {

    /**
     * 开始录制
     */
    void start();

    /**
     * 异步开始录制
     */
    void startAsync();

    /**
     * 暂停录制
     */
    void pause();

    /**
     * 停止录制
     */
    void stop();
}
