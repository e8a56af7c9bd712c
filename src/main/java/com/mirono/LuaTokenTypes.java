/*
 * Kinds LuaLexer.advance returns; end of text is null instead.
 */
package com.mirono;

public enum LuaTokenTypes {
    NAME,
    KEYWORD,
    NUMBER,
    STRING,
    COMMENT,
    OPERATOR
}
