/*
 * Stand-in for the host platform's part at the start: opens the stand-in's database (setting
 * kd.db.url; scripts named by kd.db.init are loaded first), sets the request context from the
 * settings, calls one entry point of the module and prints the result as JSON.
 *
 *   HostRunner <class> <method>[.<next no-argument method>...] [<arguments as a JSON array>]
 *              [<constructor arguments as a JSON array>]
 *
 * Whole numbers become Long, JSON arrays lists (sets, long[], or pairs [a, b] for a Tuple), JSON
 * objects maps, a FilterInfo (an array in it gives the orgs of those ids) or the parameter's bean
 * type, texts enum constants or dates (yyyy-MM-dd) where the parameter asks for them; an object
 * {"new": "<class>", "args": [...]} is made with that class's constructor (for a parameter of an
 * abstract type, such as a pull context). Of the methods (constructors) of that name and number of
 * arguments, the first whose parameter types take the converted arguments is called. An exception
 * thrown by the entry point prints as {"error": ...}. The start exits once the tasks given to the
 * ThreadService have ended.
 */
package kd.bos.host;

import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ClassUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.H2Store;
import kd.bos.entity.report.FilterInfo;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class HostRunner {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: HostRunner <class> <method>[.<method>...] [<args json array>] [<constructor args json array>]");
            System.exit(2);
        }
        H2Store.open().close();
        RequestContext.set(RequestContext.getOrCreate());
        Class<?> type = Class.forName(args[0]);
        JSONArray callArgs = args.length > 2 ? JSON.parseArray(args[2]) : new JSONArray();
        JSONArray ctorArgs = args.length > 3 ? JSON.parseArray(args[3]) : new JSONArray();
        String[] chain = args[1].split("\\.");
        Map.Entry<Method, Object[]> first = find(type.getMethods(), chain[0], callArgs);
        Object target = null;
        if (!Modifier.isStatic(first.getKey().getModifiers())) {
            Map.Entry<java.lang.reflect.Constructor<?>, Object[]> ctor = find(type.getConstructors(), null, ctorArgs);
            target = ctor.getKey().newInstance(ctor.getValue());
        }
        Object result;
        try {
            result = first.getKey().invoke(target, first.getValue());
            for (int i = 1; i < chain.length; i++) {
                result = result.getClass().getMethod(chain[i]).invoke(result);
            }
            ThreadService.awaitAll();
        } catch (java.lang.reflect.InvocationTargetException e) {
            ThreadService.awaitAll();
            Throwable cause = e.getCause();
            System.out.println(JSON.toJSONString(Map.of("error", cause.getClass().getSimpleName() + ": " + cause.getMessage()),
                    SerializerFeature.PrettyFormat));
            System.exit(1);
            return;
        }
        System.out.println(JSON.toJSONString(plain(result), SerializerFeature.PrettyFormat,
                SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect));
        System.exit(0);
    }

    private static <T extends Executable> Map.Entry<T, Object[]> find(T[] candidates, String name, JSONArray values) {
        for (T c : candidates) {
            Object[] args = (name == null || c.getName().equals(name)) && c.getParameterCount() == values.size() ? convertAll(c, values) : null;
            if (args != null) {
                return Map.entry(c, args);
            }
        }
        throw new IllegalArgumentException("no " + (name == null ? "constructor" : name) + " taking " + values.size() + " arguments");
    }

    /** The values converted to the parameter types, or null if a parameter does not take its value. */
    private static Object[] convertAll(Executable e, JSONArray values) {
        Type[] types = e.getGenericParameterTypes();
        Object[] out = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            out[i] = convert(values.get(i), types[i]);
            if (out[i] != null && !ClassUtils.primitiveToWrapper(e.getParameterTypes()[i]).isInstance(out[i])) {
                return null;
            }
        }
        return out;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(Object v, Type type) {
        Class<?> raw = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
        Type item = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0] : Object.class;
        if (v == null) {
            return null;
        }
        if (v instanceof JSONArray && raw == kd.bos.dataentity.Tuple.class) {
            return new kd.bos.dataentity.Tuple<>(plainJson(((JSONArray) v).get(0)), plainJson(((JSONArray) v).get(1)));
        }
        if (v instanceof JSONArray && raw == long[].class) {
            return ((JSONArray) v).stream().mapToLong(o -> ((Number) o).longValue()).toArray();
        }
        if (v instanceof JSONArray && Collection.class.isAssignableFrom(raw)) {
            Collection<Object> c = java.util.Set.class.isAssignableFrom(raw) ? new HashSet<>() : new ArrayList<>();
            for (Object o : (JSONArray) v) {
                c.add(convert(o, item));
            }
            return c;
        }
        if (v instanceof JSONObject && ((JSONObject) v).containsKey("new")) {
            JSONArray args = ((JSONObject) v).getJSONArray("args");
            try {
                Class<?> made = Class.forName(((JSONObject) v).getString("new"));
                Map.Entry<java.lang.reflect.Constructor<?>, Object[]> ctor = find(made.getConstructors(), null, args == null ? new JSONArray() : args);
                return ctor.getKey().newInstance(ctor.getValue());
            } catch (ReflectiveOperationException ex) {
                throw new IllegalArgumentException(ex);
            }
        }
        if (v instanceof JSONObject && raw == FilterInfo.class) {
            FilterInfo filter = new FilterInfo();
            ((JSONObject) v).forEach((k, o) -> filter.put(k, o instanceof JSONArray
                    ? QueryServiceHelper.query("bos_org", "id", new QFilter("id", "in", plainJson(o)).toArray()) : plainJson(o)));
            return filter;
        }
        if (v instanceof JSONObject && !Map.class.isAssignableFrom(raw) && raw != Object.class) {
            return JSON.toJavaObject((JSONObject) v, raw);
        }
        if (raw.isEnum()) {
            return Enum.valueOf((Class) raw, v.toString());
        }
        if (raw == Date.class) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd").parse(v.toString());
            } catch (java.text.ParseException ex) {
                throw new IllegalArgumentException(ex);
            }
        }
        if (raw == int.class || raw == Integer.class) {
            return ((Number) v).intValue();
        }
        if (raw == boolean.class || raw == Boolean.class) {
            return Boolean.valueOf(v.toString());
        }
        return plainJson(v);
    }

    /** JSON values as plain Java values: whole numbers Long, arrays lists, objects maps. */
    private static Object plainJson(Object v) {
        if (v instanceof Integer || v instanceof BigInteger) {
            return ((Number) v).longValue();
        }
        if (v instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (Object o : (JSONArray) v) {
                list.add(plainJson(o));
            }
            return list;
        }
        if (v instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((JSONObject) v).forEach((k, o) -> map.put(k, plainJson(o)));
            return map;
        }
        return v instanceof BigDecimal && ((BigDecimal) v).scale() <= 0 ? ((BigDecimal) v).longValue() : v;
    }

    /** Objects of the stand-in as maps, so that they print as JSON. */
    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((DynamicObject) v).getValues().forEach((k, o) -> map.put(k, plain(o)));
            return map;
        }
        if (v instanceof Iterable || v instanceof java.util.Iterator) {
            List<Object> list = new ArrayList<>();
            java.util.Iterator<?> it = v instanceof Iterable ? ((Iterable<?>) v).iterator() : (java.util.Iterator<?>) v;
            it.forEachRemaining(o -> list.add(plain(o)));
            return list;
        }
        if (v instanceof kd.bos.dataentity.Tuple) {
            return Arrays.asList(plain(((kd.bos.dataentity.Tuple<?, ?>) v).item1), plain(((kd.bos.dataentity.Tuple<?, ?>) v).item2));
        }
        if (v instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) v).forEach((k, o) -> map.put(k, plain(o)));
            return map;
        }
        return v;
    }
}
