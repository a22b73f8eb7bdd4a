/*
 * Stand-in for the analytics SDK's init settings (not served here): keeps the app id and channel.
 */
package com.bytedance.applog;

public class InitConfig {
    private final String aid;
    private final String channel;

    public InitConfig(String aid, String channel) {
        this.aid = aid;
        this.channel = channel;
    }

    /**
     * Ignored here, as are the two setters below; the SDK keeps these settings.
     */
    public void setUriConfig(int uriConfig) {
    }

    public void setEnablePlay(boolean enablePlay) {
    }

    public void setAutoStart(boolean autoStart) {
    }

    @Override
    public String toString() {
        return aid + "," + channel;
    }
}
