package com.sydelix.lcm.base.utils;

/**
 * Log service targets: the SDK's own logs and the game's logs, for the cn region and for the rest
 * of the world (WW). The game config can be replaced at run time (LogService.setGameConfig). No
 * access keys are built in.
 */
public class LogConfig {

    public interface CONFIG {
        String getEndpoint();

        String getProject();

        String getStore();

        String getAccessKeyId();

        String getAccessKeySecret();
    }

    private abstract static class FixedConfig implements CONFIG {
        private final String endpoint;
        private final String project;
        private final String store;

        FixedConfig(String endpoint, String project, String store) {
            this.endpoint = endpoint;
            this.project = project;
            this.store = store;
        }

        @Override
        public String getEndpoint() {
            return endpoint;
        }

        @Override
        public String getProject() {
            return project;
        }

        @Override
        public String getStore() {
            return store;
        }

        @Override
        public String getAccessKeyId() {
            return "";
        }

        @Override
        public String getAccessKeySecret() {
            return "";
        }
    }

    public static class LCM_CN_CONFIG extends FixedConfig {
        public LCM_CN_CONFIG() {
            super("https://log-cn.example", "lcm-sdk-cn", "lcm-sdk-event");
        }
    }

    public static class LCM_WW_CONFIG extends FixedConfig {
        public LCM_WW_CONFIG() {
            super("https://log-ap.example", "lcm-sdk-ww", "lcm-sdk-event");
        }
    }

    public static class GAME_CN_CONFIG extends FixedConfig {
        public GAME_CN_CONFIG() {
            super("https://log-cn.example", "game-cn", "game-event");
        }
    }

    public static class GAME_WW_CONFIG extends FixedConfig {
        public GAME_WW_CONFIG() {
            super("https://log-ap.example", "game-ww", "game-event");
        }
    }
}
