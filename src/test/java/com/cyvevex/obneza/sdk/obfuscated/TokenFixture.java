package com.cyvevex.obneza.sdk.obfuscated;

/**
 * A token as the bank would issue it: application 1 gives time OTPs, 2 signs two data fields, 3
 * answers challenges.
 */
public final class TokenFixture {
    public static final String SERIAL_DIGITS = "1234567";
    public static final String CODE = "0123456789ABCDEF";
    public static final byte[] KEY = {64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79};

    public static OtpView token() {
        OtpView v = new OtpView();
        v.protocol.keySeed = new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
        v.protocol.serialNumber = "ABC0000000";
        v.protocol.numeric = true;
        v.protocol.challengeRequired = true;
        v.protocol.checkChallengeValue = true;
        v.protocol.minChallengeLength = 4;
        v.protocol.maxChallengeLength = 8;
        v.protocol.checkValueType = 2;
        v.protocol.maxRetries = 3;
        RuntimeFlags time = app(1, 6, 0, new byte[0], new byte[0]);
        time.options.tsEnabled = true;
        time.options.stepCode = 2;
        time.options.hasCounter = true;
        RuntimeFlags sign = app(2, 8, 3, new byte[]{1, 1}, new byte[]{10, 10});
        RuntimeFlags response = app(3, 6, 2, new byte[]{4}, new byte[]{8});
        v.setSlots(new RuntimeFlags[]{time, sign, response});
        return v;
    }

    /**
     * The same token with the secure channel: application 4 signs the four fields of a message's
     * hash, application 100 gives the device code of the first activation step.
     */
    public static OtpView channelToken() {
        OtpView v = token();
        v.protocol.channelEnabled = true;
        v.protocol.keyData = KEY.clone();
        v.macInput = CODE.getBytes();
        RuntimeFlags message = app(4, 8, 3, new byte[]{16, 16, 16, 16}, new byte[]{16, 16, 16, 16});
        RuntimeFlags device = app(100, 8, 2, new byte[]{16}, new byte[]{16});
        device.keyType = 100;
        RuntimeFlags[] apps = v.getSlots();
        v.setSlots(new RuntimeFlags[]{apps[0], apps[1], apps[2], message, device});
        return v;
    }

    private static RuntimeFlags app(int index, int length, int state, byte[] min, byte[] max) {
        RuntimeFlags a = new RuntimeFlags();
        a.index = (byte) index;
        a.valid = true;
        a.firstLen = length;
        a.state = state;
        a.fieldCount = min.length;
        a.minLengths = min;
        a.maxLengths = max;
        a.options.packedMode = state != 0;
        return a;
    }

    public static byte[] staticVector() {
        return SessionFactory.toStaticVector(token());
    }
}
