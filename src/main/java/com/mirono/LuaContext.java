/*
 * The Lua state, Android context and error reporting a host supplies.
 */
package com.mirono;

import android.content.Context;

import com.luajava.LuaState;

public interface LuaContext {
    LuaState getLuaState();

    Context getContext();

    void sendError(String title, Exception e);
}
