package com.cyvevex.obneza.sdk.obfuscated;

/**
 * Prepares a static vector for ObnezaCrypto.applyOverrides. The vector is kept in the clear
 * (SessionFactory), so there is nothing to undo before its header is read.
 */
abstract class MessagePreprocessor {

    static void process(byte[] vector) {
    }
}
