package com.cyvevex.obneza.sdk.obfuscated;

/**
 * This class has no members.
 */
public abstract class EmptyHelper {}
