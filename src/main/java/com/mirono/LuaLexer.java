/*
 * Splits Lua source into typed tokens, one for each call. advance skips whitespace, sets start,
 * moves pos past one token and returns its type. yytext returns the text from start to pos, so it
 * must be read before the next advance call. The checks run in a fixed order: comments, "[" as a
 * long string or an operator, quoted strings, names and keywords, numbers, and then any other
 * single character as an operator. An unterminated string or long bracket runs to the end of the
 * text and does not fail.
 */
package com.mirono;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * A small Lua tokenizer: whitespace is skipped, every other piece of the text is one token.
 * Strings, long strings ([[...]], [==[...]==]) and comments (--, --[[...]]) are single tokens,
 * so the words inside them are never NAMEs.
 */
public class LuaLexer {

    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList(
            "and", "break", "do", "else", "elseif", "end", "false", "for", "function", "goto",
            "if", "in", "local", "nil", "not", "or", "repeat", "return", "then", "true", "until",
            "while"));

    private final CharSequence text;
    /**
     * pos is the next unread index and start is the first index of the last token; both only move
     * forward.
     */
    private int pos;
    private int start;

    public LuaLexer(CharSequence text) {
        this.text = text;
    }

    public String yytext() {
        return text.subSequence(start, pos).toString();
    }

    // 返回下一个记号，文本结束时返回 null
    public LuaTokenTypes advance() {
        int len = text.length();
        while (pos < len && Character.isWhitespace(text.charAt(pos))) pos++;
        start = pos;
        if (pos >= len) return null;
        char c = text.charAt(pos);
        // After "--", a long bracket makes a block comment; otherwise the comment stops before the
        // newline, which is then skipped as whitespace.
        if (c == '-' && peek(1) == '-') {
            pos += 2;
            int level = longBracketLevel();
            if (level >= 0) {
                skipLongBracket(level);
            } else {
                while (pos < len && text.charAt(pos) != '\n') pos++;
            }
            return LuaTokenTypes.COMMENT;
        }
        if (c == '[') {
            int level = longBracketLevel();
            if (level >= 0) {
                skipLongBracket(level);
                return LuaTokenTypes.STRING;
            }
            // A "[" that opens no long bracket, as in "[=x", is a one-character operator, and the
            // "=" is read as the next token.
            pos++;
            return LuaTokenTypes.OPERATOR;
        }
        if (c == '"' || c == '\'') {
            pos++;
            while (pos < len) {
                char d = text.charAt(pos++);
                // A backslash skips the next character, so an escaped quote does not close the
                // string; an unescaped newline ends it.
                if (d == '\\') pos++;
                else if (d == c || d == '\n') break;
            }
            // A backslash at the very end pushes pos one past the length, and this brings it back.
            pos = Math.min(pos, len);
            return LuaTokenTypes.STRING;
        }
        if (Character.isLetter(c) || c == '_') {
            while (pos < len && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_')) pos++;
            // Keywords must match the whole word, so "endif" is a NAME.
            return KEYWORDS.contains(yytext()) ? LuaTokenTypes.KEYWORD : LuaTokenTypes.NAME;
        }
        if (Character.isDigit(c) || (c == '.' && Character.isDigit(peek(1)))) {
            // Signs count only right after the exponent letter. "1e-5" and "0x1p-4" are one token
            // each, but in "0x1e-5" the "-" starts a new token because hex uses p/P.
            String exponent = c == '0' && (peek(1) == 'x' || peek(1) == 'X') ? "pP" : "eE";
            while (pos < len) {
                char d = text.charAt(pos);
                // Letters are taken freely, so "3abc" stays one NUMBER token.
                if (Character.isLetterOrDigit(d) || d == '.' || d == '_'
                        || ((d == '+' || d == '-') && exponent.indexOf(text.charAt(pos - 1)) >= 0)) {
                    pos++;
                } else {
                    break;
                }
            }
            return LuaTokenTypes.NUMBER;
        }
        pos++;
        return LuaTokenTypes.OPERATOR;
    }

    private char peek(int offset) {
        int i = pos + offset;
        return i < text.length() ? text.charAt(i) : '\0';
    }

    // 在 pos 处为 [ 时，[[ 返回 0，[==[ 返回 2，不是长括号返回 -1
    private int longBracketLevel() {
        if (peek(0) != '[') return -1;
        int level = 0;
        while (peek(1 + level) == '=') level++;
        return peek(1 + level) == '[' ? level : -1;
    }

    // 跳过从 pos 开始的长括号，直到同级的 ]=*] 或文本结束
    private void skipLongBracket(int level) {
        int len = text.length();
        // Steps past the opening "[", its "=" signs and the second "[".
        pos += level + 2;
        while (pos < len) {
            // After each "]", the run of "=" signs is counted. Only a run of exactly the opening
            // level followed by "]" closes the bracket, so "]=]" does not end a "[[" string.
            if (text.charAt(pos++) != ']') continue;
            int n = 0;
            while (pos + n < len && text.charAt(pos + n) == '=') n++;
            if (n == level && pos + n < len && text.charAt(pos + n) == ']') {
                pos += n + 1;
                return;
            }
        }
    }
}
