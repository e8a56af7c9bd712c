// Stand-in for the Lua runtime (LuaJava): an error raised by Lua code or while calling into it.
package com.luajava;

public class LuaException extends Exception {
    public LuaException(String message) {
        super(message);
    }

    public LuaException(Exception cause) {
        super(cause.getMessage(), cause);
    }
}
