/*
 * Sends each back press to a Lua function, with the callback enabled from the start.
 */
package com.mirono

import androidx.activity.OnBackPressedCallback
import com.luajava.LuaFunction

class LuaBackPressedCallback(private val function: LuaFunction<*>) : OnBackPressedCallback(true) {

    override fun handleOnBackPressed(){
        function.call()
    }
}
