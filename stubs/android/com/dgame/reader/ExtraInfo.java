// Stand-in for the APK extra-info reader's ExtraInfo: the key/value pairs found in an APK's
// extra-info block (see ExtraInfoReader for the format).
package com.dgame.reader;

import java.util.Map;

public class ExtraInfo {

    private final Map<String, String> extraInfo;

    ExtraInfo(Map<String, String> extraInfo) {
        this.extraInfo = extraInfo;
    }

    public Map<String, String> getExtraInfo() {
        return extraInfo;
    }
}
