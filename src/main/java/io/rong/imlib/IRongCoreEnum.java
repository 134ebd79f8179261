/*
 * Holds the SDK's enumerated codes; each constant carries a fixed int, read through the public
 * code field or through getValue(), so IMAGE gives 1 and FILE gives 4.
 */
package io.rong.imlib;

public interface IRongCoreEnum {
    enum CoreErrorCode {
        RC_MESSAGE_NULL_EXCEPTION(33003);

        public final int code;

        CoreErrorCode(int code) {
            this.code = code;
        }
    }

    enum MediaType {
        IMAGE(1),
        AUDIO(2),
        VIDEO(3),
        FILE(4);

        private final int value;

        MediaType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
