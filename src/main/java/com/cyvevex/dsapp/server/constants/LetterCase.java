/*
 * Enum with three letter-case constants: lower, upper and mixed.
 */
package com.cyvevex.dsapp.server.constants;

public enum LetterCase {
    LowerCase,
    UpperCase,
    MixedCase;
}
