// The start's Unity side: how a typed call becomes a Java call, as Unity's AndroidJavaClass and
// AndroidJavaProxy do it. Splits the argument text, picks the overload whose arity and types fit,
// converts each argument (numbers, strings, JSON beans through Gson), fills Activity/Context
// parameters with the front activity and callback-interface parameters with a proxy that prints
// each call as "callback> Iface.method(args)". Objects handed to the game (callback arguments,
// answers) are kept as Unity keeps its AndroidJavaObjects: printed "@n=...", passed back as @n (each object in a list too).
package example;

import android.content.Context;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Function;

final class Calls {
    /** Beans from JSON; a Uri field is given as its text, as the game would pass Uri.parse(text). */
    private static final Gson GSON = new GsonBuilder().registerTypeAdapter(Uri.class,
            (JsonDeserializer<Uri>) (json, type, context) -> Uri.parse(json.getAsString())).create();
    /** Objects handed to the game, by handle number - 1. */
    private static final List<Object> HELD = new ArrayList<>();

    /** One typed argument; quoted text is always a string. */
    record Arg(String text, boolean quoted) {}

    /** A picked overload with its converted arguments. */
    record Fit(Method method, Object[] values) {}

    private Calls() {}

    /** Splits on spaces; "..." is one string (with \ escapes), {...} and [...] are one JSON token each. */
    static List<Arg> parse(String s) {
        List<Arg> out = new ArrayList<>();
        int i = 0, n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '"') {
                StringBuilder b = new StringBuilder();
                for (i++; i < n && s.charAt(i) != '"'; i++) {
                    if (s.charAt(i) == '\\' && i + 1 < n) i++;
                    b.append(s.charAt(i));
                }
                out.add(new Arg(b.toString(), true));
                i++;
            } else if (c == '{' || c == '[') {
                int start = i, depth = 0;
                boolean str = false;
                for (; i < n; i++) {
                    char d = s.charAt(i);
                    if (str) {
                        if (d == '\\') i++;
                        else if (d == '"') str = false;
                    } else if (d == '"') str = true;
                    else if (d == '{' || d == '[') depth++;
                    else if ((d == '}' || d == ']') && --depth == 0) break;
                }
                i = Math.min(i + 1, n);
                out.add(new Arg(s.substring(start, i), false));
            } else {
                int start = i;
                while (i < n && !Character.isWhitespace(s.charAt(i))) i++;
                out.add(new Arg(s.substring(start, i), false));
            }
        }
        return out;
    }

    /** Parameters that take no typed argument: the activity, and callbacks the game implements. */
    static boolean injected(Class<?> t, boolean inject) {
        return inject && (Context.class.isAssignableFrom(t)
                || (t.isInterface() && !t.getName().startsWith("java.")));
    }

    /**
     * The best overload of name among methods for args, or null. inject: Activity/Context
     * parameters get activityFor(type), callback interfaces a printing proxy.
     */
    static Fit pick(List<Method> methods, List<Arg> args, boolean inject, Function<Class<?>, Object> activityFor) {
        Fit best = null;
        int bestScore = -1;
        for (Method m : methods) {
            Class<?>[] types = m.getParameterTypes();
            Type[] generic = m.getGenericParameterTypes();
            Object[] values = new Object[types.length];
            int k = 0, score = 0;
            boolean ok = true;
            for (int p = 0; p < types.length && ok; p++) {
                if (injected(types[p], inject)) {
                    values[p] = Context.class.isAssignableFrom(types[p]) ? activityFor.apply(types[p]) : proxy(types[p]);
                    continue;
                }
                if (k >= args.size()) {
                    ok = false;
                    break;
                }
                Arg a = args.get(k++);
                try {
                    values[p] = convert(a, types[p], generic[p]);
                    score += score(a, types[p]);
                } catch (Exception e) {
                    ok = false;
                }
            }
            if (ok && k == args.size() && score > bestScore) {
                best = new Fit(m, values);
                bestScore = score;
            }
        }
        return best;
    }

    private static int score(Arg a, Class<?> t) {
        boolean text = t == String.class || t == CharSequence.class;
        if (text) return a.quoted() ? 3 : 1;
        return a.quoted() ? 0 : (t.isPrimitive() || Number.class.isAssignableFrom(t) || t == Boolean.class ? 3 : 2);
    }

    static Object convert(Arg a, Class<?> t, Type generic) throws Exception {
        String s = a.text();
        if (!a.quoted() && s.equals("null") && !t.isPrimitive()) return null;
        if (!a.quoted() && s.matches("@\\d+")) {
            Object held = held(s);
            if (!t.isInstance(held)) throw new IllegalArgumentException(s + " is no " + t.getName());
            return held;
        }
        if (t == String.class || t == CharSequence.class || t == Object.class) return s;
        if (t == int.class || t == Integer.class) return Integer.parseInt(s);
        if (t == long.class || t == Long.class) return Long.parseLong(s);
        if (t == float.class || t == Float.class) return Float.parseFloat(s);
        if (t == double.class || t == Double.class) return Double.parseDouble(s);
        if (t == short.class || t == Short.class) return Short.parseShort(s);
        if (t == byte.class || t == Byte.class) return Byte.parseByte(s);
        if (t == boolean.class || t == Boolean.class) {
            if (!s.equals("true") && !s.equals("false")) throw new IllegalArgumentException(s);
            return Boolean.parseBoolean(s);
        }
        if (t == char.class || t == Character.class) {
            if (s.length() != 1) throw new IllegalArgumentException(s);
            return s.charAt(0);
        }
        if (t.isEnum()) {
            for (Object e : t.getEnumConstants()) if (((Enum<?>) e).name().equals(s)) return e;
            throw new IllegalArgumentException(s);
        }
        if (t == JSONObject.class) return new JSONObject(s);
        if (t == JSONArray.class) return new JSONArray(s);
        if (a.quoted()) throw new IllegalArgumentException("a string for " + t.getName());
        Object v = GSON.fromJson(s, generic);
        if (v == null) throw new IllegalArgumentException(s);
        return v;
    }

    /** A stand-in for the game's implementation of a callback interface (AndroidJavaProxy). */
    static Object proxy(Class<?> iface) {
        String name = iface.getName().substring(iface.getName().lastIndexOf('.') + 1).replace('$', '.');
        return Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[]{iface}, (self, m, a) -> {
            if (m.getDeclaringClass() == Object.class) {
                switch (m.getName()) {
                    case "equals": return self == a[0];
                    case "hashCode": return System.identityHashCode(self);
                    default: return "proxy " + name;
                }
            }
            StringBuilder b = new StringBuilder();
            for (int i = 0; a != null && i < a.length; i++) b.append(i > 0 ? ", " : "").append(hand(a[i]));
            System.out.println("callback> " + name + "." + m.getName() + "(" + b + ")");
            Class<?> r = m.getReturnType();
            if (r == boolean.class) return false;
            if (r == char.class) return (char) 0;
            if (r.isPrimitive() && r != void.class) return Array.get(Array.newInstance(r, 1), 0);
            return null;
        });
    }

    private static boolean plain(Object o) {
        return o == null || o instanceof CharSequence || o instanceof Number || o instanceof Boolean
                || o instanceof Character || o instanceof JSONObject || o instanceof JSONArray
                || o instanceof Enum || o.getClass().getName().startsWith("android.");
    }

    /** The object handed to the game as @n ("@n"), or null. */
    static synchronized Object held(String ref) {
        int n = ref.matches("@\\d+") ? Integer.parseInt(ref.substring(1)) : 0;
        return n >= 1 && n <= HELD.size() ? HELD.get(n - 1) : null;
    }

    /** A value handed to the game: show(o), objects kept under a handle the game can pass back; a list's objects each get one. */
    static synchronized String hand(Object o) {
        if (o instanceof Collection<?> c && c.stream().anyMatch(e -> !plain(e) && !e.getClass().getName().startsWith("java."))) {
            StringJoiner items = new StringJoiner(", ", "[", "]");
            for (Object e : c) items.add(hand(e));
            return items.toString();
        }
        if (plain(o) || o.getClass().getName().startsWith("java.")) return show(o);
        HELD.add(o);
        return "@" + HELD.size() + "=" + show(o);
    }

    /** Text for a value handed to the game: plain for strings and numbers, JSON for beans. */
    static String show(Object o) {
        if (plain(o)) {
            return String.valueOf(o);
        }
        if (o instanceof Throwable) return o.toString();
        boolean container = o.getClass().isArray() || o instanceof Collection || o instanceof Map;
        if (!container && o.getClass().getName().startsWith("java.")) return String.valueOf(o);
        try {
            return GSON.toJson(o);
        } catch (Throwable e) {
            return String.valueOf(o);
        }
    }

    /** Public methods of c called name. */
    static List<Method> named(Class<?> c, String name) {
        List<Method> out = new ArrayList<>();
        for (Method m : c.getMethods()) if (m.getName().equals(name)) out.add(m);
        return out;
    }
}
