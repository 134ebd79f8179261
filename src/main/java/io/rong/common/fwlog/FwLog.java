package io.rong.common.fwlog;

import android.util.Log;

import java.util.Arrays;

/** Structured SDK log: a tag, the names of the values ("a|b") and the values. */
public class FwLog {
    public enum LogTag {
        L_MEDIA_URL_T,
        L_MEDIA_URL_R,
        L_INTERCEPT_MSG_S;

        public String getTag() {
            return name();
        }
    }

    /** Level 3 and below are warnings, the rest information. */
    public static void write(int level, int type, String tag, String keys, Object... values) {
        Log.println(level <= 3 ? Log.WARN : Log.INFO, tag, keys + " " + Arrays.toString(values));
    }
}
