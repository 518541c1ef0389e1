/*
 * Exposes to page script every public static HostJsScope method whose first parameter is a
 * WebView, through a blocking prompt round trip. init builds the method table and the script once.
 * handlePrompt looks each call up in that table by name and argument count, convert maps each JSON
 * argument onto its parameter type, and result wraps the outcome in the JSON answer the script
 * parses. The table and the script are static, so every WebView shares them.
 */
package com.velnebex.guidemaster.webview.bridge;

import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The bridge between a page and HostJsScope. JS_INTERFACE, injected by GuideChromeClient, defines
 * HostApp.name(...) for every static HostJsScope method; a call sends
 * prompt('{"method":name,"args":[...]}'), with each function argument replaced by the id under
 * which it waits for HostApp.callback(id, keep, ...) (JsCallback). handlePrompt runs the method
 * (with the WebView first) and answers {"code":200|500,"result":...}, which the call returns.
 */
public final class WebBridge {
    /** The script injected into each page; set by init. */
    public static String JS_INTERFACE;

    /** HostJsScope methods by "name:argument count" (the WebView not counted). */
    private static HashMap<String, Method> methods;

    /**
     * Idempotent: the first call fills the table and the script, and later calls return at once.
     * It is synchronized so that two simultaneous first calls don't both build them.
     */
    public static synchronized void init() {
        if (methods != null) {
            return;
        }
        HashMap<String, Method> table = new HashMap<String, Method>();
        HashSet<String> names = new HashSet<String>();
        // getDeclaredMethods lists only HostJsScope's own methods, so inherited ones are never
        // exposed.
        for (Method m : HostJsScope.class.getDeclaredMethods()) {
            Class<?>[] types = m.getParameterTypes();
            // Only public static methods whose first parameter is exactly WebView qualify; a
            // method with no parameters or with another first type is skipped.
            if (!Modifier.isStatic(m.getModifiers()) || !Modifier.isPublic(m.getModifiers())
                    || types.length == 0 || types[0] != WebView.class) {
                continue;
            }
            // The key counts only the arguments the page sends, e.g. open(WebView, String,
            // JsCallback) becomes "open:2". Two overloads with the same count share a key, so only
            // one of them stays in the table.
            table.put(m.getName() + ":" + (types.length - 1), m);
            names.add(m.getName());
        }
        // one JS function per name, whatever the overloads
        StringBuilder list = new StringBuilder();
        // Builds the quoted list for the script, e.g. names a and b give "a","b"; the set's order
        // decides the list's order, which the script does not depend on.
        for (String name : names) {
            list.append(list.length() == 0 ? "\"" : ",\"").append(name).append("\"");
        }
        // Each generated function forwards its whole arguments object to H.call, so the Java side
        // picks the overload by how many arguments the page passed. Functions are swapped for
        // increasing ids held in queue until HostApp.callback runs them, and callback deletes the
        // entry unless keep is true.
        JS_INTERFACE = "(function(){"
                + "var H=window.HostApp=window.HostApp||{},queue={},seq=0;"
                + "H.callback=function(id,keep){var f=queue[id];if(!keep){delete queue[id];}"
                + "if(f){f.apply(null,Array.prototype.slice.call(arguments,2));}};"
                + "H.call=function(name,args){var a=[];"
                + "for(var i=0;i<args.length;i++){if(typeof args[i]=='function'){seq++;queue[seq]=args[i];a.push(seq);}"
                + "else{a.push(args[i]);}}"
                + "var r=JSON.parse(prompt(JSON.stringify({method:name,args:a})));"
                + "return r.code==200?r.result:undefined;};"
                + "[" + list + "].forEach(function(n){H[n]=function(){return H.call(n,arguments);};});"
                + "})();";
        // Assigned last because handlePrompt reads methods without the lock; a non-null table
        // therefore means JS_INTERFACE is already set.
        methods = table;
    }

    /**
     * Runs the HostJsScope method a page's prompt names. Arguments are converted to the
     * parameter types: String, int, long, boolean, JSONObject, and JsCallback for a function.
     */
    public static String handlePrompt(WebView view, String message) {
        // Lets a prompt that arrives before any init call still find the table.
        if (methods == null) {
            init();
        }
        try {
            JSONObject call = new JSONObject(message);
            String name = call.getString("method");
            // A call without args counts as zero arguments, so only methods taking just the
            // WebView can match.
            JSONArray args = call.optJSONArray("args");
            if (args == null) {
                args = new JSONArray();
            }
            // For example, {"method":"open","args":["x",3]} looks up "open:2"; an unknown name or
            // a wrong count answers 500 instead of throwing.
            Method method = methods.get(name + ":" + args.length());
            if (method == null) {
                return result(500, "no method " + name + " with " + args.length() + " arguments");
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            values[0] = view;
            // Parameter i takes JSON argument i - 1, because slot 0 is the WebView, which the page
            // never sends.
            for (int i = 1; i < types.length; i++) {
                values[i] = convert(view, types[i], args, i - 1);
            }
            // A void method makes invoke return null, which still answers 200 with a JSON null
            // result.
            return result(200, method.invoke(null, values));
        } catch (InvocationTargetException e) {
            // The cause is reported rather than the wrapper, so the page sees the method's own
            // exception text.
            return result(500, String.valueOf(e.getCause()));
        } catch (Exception e) {
            // Anything else, such as malformed JSON, a missing method key or an argument of the
            // wrong JSON type, also answers 500 instead of escaping to the caller.
            return result(500, String.valueOf(e));
        }
    }

    /**
     * i indexes the JSON array, not the parameter list; an integer the script sent in place of a
     * function becomes a JsCallback bound to this view.
     */
    private static Object convert(WebView view, Class<?> type, JSONArray args, int i) throws JSONException {
        // A JSON null, or an index past the end, becomes the type's default: 0, 0L or false for
        // the primitives and null otherwise.
        if (args.isNull(i)) {
            return convertNull(type);
        }
        if (type == int.class) {
            return args.getInt(i);
        } else if (type == long.class) {
            return args.getLong(i);
        } else if (type == boolean.class) {
            return args.getBoolean(i);
        } else if (type == JSONObject.class) {
            return args.getJSONObject(i);
        } else if (type == JsCallback.class) {
            return new JsCallback(view, args.getInt(i));
        }
        // Every other type, String included, gets the argument's text, e.g. 3 becomes "3" and an
        // object its JSON. A parameter of an unlisted type then fails inside invoke and answers
        // 500.
        return String.valueOf(args.get(i));
    }

    private static Object convertNull(Class<?> type) {
        if (type == int.class) {
            return 0;
        } else if (type == long.class) {
            return 0L;
        } else if (type == boolean.class) {
            return false;
        }
        return null;
    }

    private static String result(int code, Object value) {
        JSONObject result = new JSONObject();
        try {
            result.put("code", code);
            // JSONObject.NULL keeps the result key present, since putting a Java null would remove
            // it.
            result.put("result", value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            // keys are fixed and values plain, so put does not fail
        }
        return result.toString();
    }
}
