/*
 * Enum with two constants, Numeric and Alphanumeric, naming a character type.
 */
package com.cyvevex.dsapp.server.constants;

public enum CharactersType {
    Numeric,
    Alphanumeric;
}
