/*
 * Turns a serialized key record into an AccountRequest and slices the hex-decoded body of such a
 * request into fields at fixed offsets. loadKeyRecord parses the text through
 * StringUtils.parseRecord, copies the parsed record's fields onto a new request and maps the
 * parser's failure codes to its own. extractKeyParts and extractSessionParts then read that
 * request's body, whose first byte decides which optional fields follow. The two holder classes
 * preallocate their fixed-size arrays, so the extractors can copy straight into them.
 */
package com.cyvevex.obneza.sdk.obfuscated;

import crypto.StringUtils;
import parsing.ServiceResult;
import records.RecordCopy;
import requests.AccountRequest;
import results.InitResponse;

public abstract class RecordParser
{
    /**
     * A parse code of 0 means success. The three known parse failures map one to one onto -4069,
     * -4068 and -4067, and any other code becomes -4999 carrying the parser's cause.
     */
    public static InitResponse loadKeyRecord(final String serializedKeyRecord) {
        final ServiceResult result = StringUtils.parseRecord(serializedKeyRecord);
        if (result.getCode() == 0) {
            final RecordCopy copy = result.getRecord();
            final AccountRequest acc = new AccountRequest();
            acc.wrappedKey = copy.wrappedKey;
            acc.body = copy.body;
            acc.encrypted = copy.encrypted;
            acc.messageType = copy.messageType;
            acc.nonce = copy.nonce;
            acc.protectionType = copy.protectionType;
            acc.version = copy.version;
            acc.mac = copy.mac;
            acc.serialNumber = copy.serialNumber;
            return new InitResponse(0, acc);
        }
        switch (result.getCode()) {
            case -4215: {
                return new InitResponse(-4069);
            }
            case -4214: {
                return new InitResponse(-4068);
            }
            case -4213: {
                return new InitResponse(-4067);
            }
            default: {
                return new InitResponse(-4999, result.getCause());
            }
        }
    }
    
    /**
     * Body layout: byte 0 is the type, bytes 17 to 32 are the seed and bytes 36 to 38 are the
     * check bytes. From byte 39 to the end comes the key for type 1 or the MAC for type 2; for any
     * other type both stay null. A body shorter than 39 bytes makes arraycopy throw. Example: a
     * 55-byte type-1 body gives a 16-byte sessionKey.
     */
    public static KeyParts extractKeyParts(final AccountRequest accountInfo) {
        final KeyParts parts = new KeyParts();
        final byte[] raw = ByteUtils.fromHex(accountInfo.body);
        final byte type = raw[0];
        System.arraycopy(raw, 17, parts.seedValue, 0, parts.seedValue.length);
        System.arraycopy(raw, 36, parts.checkBytes, 0, parts.checkBytes.length);
        if (type == 1) {
            parts.sessionKey = new byte[raw.length - 39];
            System.arraycopy(raw, 39, parts.sessionKey, 0, parts.sessionKey.length);
        }
        else if (type == 2) {
            parts.sessionMac = new byte[raw.length - 39];
            System.arraycopy(raw, 39, parts.sessionMac, 0, parts.sessionMac.length);
        }
        return parts;
    }
    
    /**
     * Body layout: byte 0 is the type, bytes 1 to 4 the counter, byte 5 the mode and bytes 6 to 21
     * the seed. Only a type-0 body also carries the index at byte 22 and the token at bytes 23 to
     * 38, so it needs at least 39 bytes, while other types need 22.
     */
    public static SessionParts extractSessionParts(final AccountRequest accountInfo) {
        final SessionParts parts = new SessionParts();
        final byte[] raw = ByteUtils.fromHex(accountInfo.body);
        final byte type = raw[0];
        System.arraycopy(raw, 1, parts.counter, 0, parts.counter.length);
        parts.mode = raw[5];
        System.arraycopy(raw, 6, parts.seed, 0, parts.seed.length);
        if (type == 0) {
            parts.hasToken = true;
            parts.index = raw[22];
            System.arraycopy(raw, 23, parts.token, 0, parts.token.length);
        }
        return parts;
    }
    
    /**
     * Filled by extractKeyParts: seedValue and checkBytes always have 16 and 3 bytes, and at most
     * one of sessionKey and sessionMac is set.
     */
    public static class KeyParts
    {
        public final byte[] seedValue;
        public final byte[] checkBytes;
        public byte[] sessionKey;
        public byte[] sessionMac;
        
        public KeyParts() {
            this.seedValue = new byte[16];
            this.checkBytes = new byte[3];
        }
    }
    
    /**
     * Filled by extractSessionParts: token stays all zeros and hasToken stays false unless the
     * body type is 0.
     */
    public static class SessionParts
    {
        public final byte[] counter;
        public final byte[] seed;
        public final byte[] token;
        public byte mode;
        public boolean hasToken;
        public byte index;
        
        public SessionParts() {
            this.counter = new byte[4];
            this.seed = new byte[16];
            this.token = new byte[16];
        }
    }
}
