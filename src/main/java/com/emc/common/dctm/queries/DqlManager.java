/*
 * Gives each query interface one dynamic proxy. A call on the proxy reads the method's DefaultDql
 * template and substitutes its DqlReplace arguments, then returns the finished string. The proxies
 * are cached in a static map that the synchronized getInstance guards, so repeated lookups for one
 * interface return the same instance.
 */
package com.emc.common.dctm.queries;

import com.emc.common.dctm.annotations.DefaultDql;
import com.emc.common.dctm.annotations.DqlReplace;
import com.emc.common.java.utils.StringUtil;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds query strings from interfaces whose methods carry a DefaultDql template. Each argument
 * annotated with DqlReplace("name") replaces "$value(name)": strings have their quotes doubled,
 * DqlRepeatingValuesList gives its 'a','b' form, other values their toString (null gives "").
 */
public final class DqlManager {
    private static final Map<Class<?>, Object> s_instances = new HashMap<>();

    private DqlManager() {
    }

    public static synchronized Object getInstance(Class<?> queryInterface) {
        Object result = s_instances.get(queryInterface);
        if (result == null) {
            result = Proxy.newProxyInstance(queryInterface.getClassLoader(), new Class<?>[] { queryInterface }, (proxy, method, args) -> {
                // Interface methods build DQL. Only the methods declared by Object fall through:
                // equals compares identity, hashCode returns the identity hash, and toString, the
                // default branch, returns a fixed label.
                if (method.getDeclaringClass() != Object.class) return getDql(method, args);
                switch (method.getName()) {
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                default:
                    return "DqlManager[" + queryInterface.getName() + "]";
                }
            });
            s_instances.put(queryInterface, result);
        }
        return result;
    }

    private static String getDql(Method method, Object[] args) {
        DefaultDql defaultDql = method.getAnnotation(DefaultDql.class);
        // A method without a template fails when it is called, not when the proxy is made.
        if (defaultDql == null) throw new IllegalArgumentException("No DQL for " + method.getName());
        String result = defaultDql.value();
        Annotation[][] annotations = method.getParameterAnnotations();
        for (int i = 0; i < annotations.length; i++) {
            for (Annotation annotation : annotations[i]) {
                if (annotation instanceof DqlReplace) {
                    // Arguments are matched to parameters by position: args[i] belongs to the
                    // parameter whose annotations are annotations[i].
                    Object value = args[i];
                    String text;
                    if (value == null) text = "";
                    else if (value instanceof String) text = StringUtil.escapeQuote((String) value);
                    else text = value.toString();
                    // Every occurrence of the marker is replaced, and a marker with no matching
                    // argument stays in the text as it is. Example: an objectName of O'Neil
                    // becomes O''Neil.
                    result = result.replace("$value(" + ((DqlReplace) annotation).value() + ")", text);
                }
            }
        }
        return result;
    }
}
