package com.zenletra.sdk.protocol.constants;

public class SecurityLevels {

    /**
     * Levels are identified by the explicit values below, not by ordinal. Reordering constants
     * keeps the codes, but changing a value changes what is sent.
     */
    public enum SecurityLevel{
        /* security levels based on module */
        SECURITY_LEVEL_TA_PER_MODULE(0x10),

        /* security levels based on rpmb */
        SECURITY_LEVEL_RPMB_PER_MODULE(0x20),

        /* security levels based on rpmb */
        SECURITY_LEVEL_RPMB_PER_DEVICE(0x40),

        /* security levels based on se */
        SECURITY_LEVEL_SE_PER_DEVICE(0x80),

        /* security levels based on android keystore */
        SECURITY_LEVEL_KEYSTORE_PER_DEVICE(0x05);

        private final int value;
        SecurityLevel(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
