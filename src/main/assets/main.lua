-- The start screen: a title over a list whose two rows are Lua tables keyed by the row layout's ids.
local LinearLayout = luajava.bindClass("android.widget.LinearLayout")
local TextView = luajava.bindClass("android.widget.TextView")
local LuaRecyclerGrid = luajava.bindClass("com.mirono.LuaRecyclerGrid")

local ids = {}
activity:setContentView(loadlayout({LinearLayout,
  orientation = LinearLayout.VERTICAL, layout_width = "fill", layout_height = "fill",
  {TextView, id = "title", text = "Twilight", textSize = 24},
  {LuaRecyclerGrid, id = "grid", layout_width = "fill", layout_height = "fill"},
}, ids))

local row = {LinearLayout, layout_width = "fill",
  {TextView, id = "name", textSize = 18},
}
ids.grid:setAdapter(row, {{name = "Hello"}, {name = "World"}})
