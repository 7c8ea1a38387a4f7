package com.cyvevex.obneza.sdk.utils.utilities.wbc;

import java.io.Serializable;

import transform.AffineTransform;

/**
 * A white-box AES table set, in the order crypto2.AesCipher reads it: the input and output
 * encodings and the ten encryption tables. A set is filled by deserializing a resource
 * (Serializer); the shipped /encrypt_platform_key_tables.dat serves both the built-in set of
 * AesCipher and the platform-key set of SessionCrypto. A set made with the no-argument
 * constructor is empty, and AesCipher answers it with its table error, -4231.
 */
public class WBCTable implements Serializable {
    private static final long serialVersionUID = 1L;

    private AffineTransform inputCompose;
    private AffineTransform outputCompose;
    private byte[][][][] forwardInputKey;
    private byte[][][][] forward;
    private byte[][][][][] backward;
    private byte[][][][][] forwardColumn;
    private byte[][][][][][] backwardColumn;
    private byte[][][][][] forwardRows;
    private byte[][][][][][] backwardRows;
    private byte[][][][] finalForward;
    private byte[][][][][] finalBackward;
    private byte[][][][] finalOutgoingForward;

    public AffineTransform a() {
        return outputCompose;
    }

    public AffineTransform b() {
        return inputCompose;
    }

    public byte[][][][] c() {
        return forwardInputKey;
    }

    public byte[][][][] d() {
        return forward;
    }

    public byte[][][][] e() {
        return finalOutgoingForward;
    }

    public byte[][][][] f() {
        return finalForward;
    }

    public byte[][][][][] g() {
        return forwardRows;
    }

    public byte[][][][][] h() {
        return forwardColumn;
    }

    public byte[][][][][] i() {
        return backward;
    }

    public byte[][][][][] j() {
        return finalBackward;
    }

    public byte[][][][][][] k() {
        return backwardRows;
    }

    public byte[][][][][][] l() {
        return backwardColumn;
    }
}
