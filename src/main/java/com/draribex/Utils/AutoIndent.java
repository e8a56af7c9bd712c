/*
 * Builds a map from simple class names to fully qualified names and uses it to suggest imports for
 * Lua source. load reads a nested JSON package tree, adds every class listed in the app's own dex
 * file, and flattens the tree into the static classes map through imports. fix then lexes Lua text
 * and collects the qualified names of each NAME token found in that map. Both fields are static
 * and shared, so load must finish before fix can return anything; until then fix yields an empty
 * array.
 */
package com.draribex.Utils;

import android.content.Context;

import com.mirono.LuaLexer;
import com.mirono.LuaTokenTypes;

import dalvik.system.DexFile;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

// 用于自动获取类，不用手动导入包
public class AutoIndent {
	/**
	 * Nested package tree with one JSON object per name segment. It stays null until a load
	 * succeeds, and once set it makes later load calls do nothing.
	 */
	private static JSONObject packages;
	/**
	 * Maps a simple class name to every qualified name that carries it, e.g. "Layout" to
	 * ["android.text.Layout"]. Only imports fills it.
	 */
	private static final HashMap<String, ArrayList<String>> classes = new HashMap<>();

	public static void load(Context context) {
		if (packages == null) {
			try {
				//加载包
				InputStream input = context.getAssets().open("android.json");
				//逐行读取
				BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));

				//内容
				StringBuilder sb = new StringBuilder(8196);

				String line;

				while ((line = reader.readLine()) != null) {
					// readLine drops the line breaks, and the joined text still parses because
					// JSON ignores whitespace between tokens.
					sb.append(line);
				}
				// 关闭流
				input.close();

				//整合
				packages = new JSONObject(sb.toString());

				//枚举所有包
				DexFile df = new DexFile(context.getPackageCodePath());

				Enumeration<String> name = df.entries();

				while (name.hasMoreElements()) {
					// Nested classes go one level deeper, so a.b.Outer$Inner is walked as a, b,
					// Outer, Inner.
					String elementName = name.nextElement().replace("$", ".");
					JSONObject obj = packages;
					try {
						for (String pkg : elementName.split("\\.")) {
							// Segments of one or two characters are skipped, so the class moves up
							// a level. For example, x.yz.Foo is stored as a top-level Foo.
							if (pkg.length() > 2) {
								if (obj.has(pkg)) {
									obj = obj.getJSONObject(pkg);
								} else {
									JSONObject jsonObject = new JSONObject();
									obj.put(pkg, jsonObject);
									obj = jsonObject;
								}
							}
						}
					} catch (Exception e) {
						// If a segment already exists but is not an object, getJSONObject throws.
						// The exception reaches the outer catch, which resets packages.
						throw new RuntimeException(e);
					}
				}
				df.close();

				imports(packages, "");

			} catch (Exception e) {
				// 失败时清空，下次调用重新加载
				packages = null;
				e.printStackTrace();
			}
		}
	}

	/**
	 * Works like load(Context) but reads the tree from a file path. Any failure falls back to the
	 * bundled asset.
	 */
	public static void load(Context context, String path) {
		if (packages == null) {
			try {
				//加载包
				InputStream input = new FileInputStream(path);
				//逐行读取
				BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));

				//内容
				StringBuilder sb = new StringBuilder(8196);

				String line;

				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				// 关闭流
				input.close();

				//整合
				packages = new JSONObject(sb.toString());

				//枚举所有包
				DexFile df = new DexFile(context.getPackageCodePath());

				Enumeration<String> name = df.entries();

				while (name.hasMoreElements()) {
					String elementName = name.nextElement().replace("$", ".");
					JSONObject obj = packages;
					try {
						for (String pkg : elementName.split("\\.")) {
							if (pkg.length() > 2) {
								if (obj.has(pkg)) {
									obj = obj.getJSONObject(pkg);
								} else {
									JSONObject jsonObject = new JSONObject();
									obj.put(pkg, jsonObject);
									obj = jsonObject;
								}
							}
						}
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
				df.close();

				imports(packages, "");

			} catch (Exception e) {
				// Cleared first so that the null guard in load(Context) lets the fallback run.
				packages = null;
				load(context);
				e.printStackTrace();
			}
		}
	}

	//    "android": {
	//        "text": {
	//            "TextUtils": {},
	//            "Selection": {},
	//            "Layout": {}
	//        }
	//    }
	//    "Layout": [android.text.Layout]
	private static void imports(JSONObject packages, String pkg) {
		Iterator<String> iterator = packages.keys();
		while (iterator.hasNext()) {
			String key = iterator.next();
			try {
				// Each value must be an object. A non-object value throws, and only that key is
				// skipped while the loop goes on.
				JSONObject object = packages.getJSONObject(key);
				//大写开头视为类名
				if (Character.isUpperCase(key.charAt(0))) {
					// A key that starts with an uppercase letter is recorded as a class. Names
					// that appear in several packages accumulate, so Layout in two packages gives
					// two entries.
					classes.computeIfAbsent(key, k -> new ArrayList<>())
							.add(pkg + key);
				}
				//递归处理子项
				imports(object, pkg + key + ".");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	// 修复补全
	public static String[] fix(CharSequence str) {
		ArrayList<String> list = new ArrayList<>();
		LuaLexer lexer = new LuaLexer(str);
		// Lexes until advance returns null. A lexer exception is printed and the loop keeps
		// advancing.
		while (true) {
			try {
				LuaTokenTypes token = lexer.advance();
				if (token != null) {
					if (token == LuaTokenTypes.NAME) {
						ArrayList<String> imp = findImports(lexer.yytext());
						if (imp != null) {
							for (String im : imp) {
								// Keeps first-seen order and drops repeats, so a name used twice
								// adds its imports only once.
								if (!list.contains(im)) {
									list.add(im);
								}
							}
						}
					}
				} else {
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		String[] strings = new String[list.size()];
		list.toArray(strings);
		return strings;
	}

	private static ArrayList<String> findImports(String name) {
		// Null when the name is not a known class, which fix skips.
		return classes.get(name);
	}
}
