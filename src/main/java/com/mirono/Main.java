package com.mirono;

/**
 * The launcher: a LuaActivity that runs assets/main.lua.
 */
public class Main extends LuaActivity {
}
