/*
 * Reads Android system properties by reflection on the SystemProperties class, giving back the
 * caller's default whenever the class or the call is unavailable.
 */
package com.zebra.swversions;

import java.lang.reflect.Method;

public class SysProperties {

    private static final Class<?> SP = getSystemPropertiesClass();

    public static String get(String key, String def) {
        String s = def;
        try {
            Method mthd_get = SP.getMethod("get", String.class, String.class);
            // If the class lookup failed, SP is null and getMethod throws; the empty catch then
            // leaves def as the result.
            s = (String) mthd_get.invoke(null, key, def);
        } catch (Exception e) {
        }
        return s;
    }

    private static Class<?> getSystemPropertiesClass()
    {
        Class<?> c = null;
        try
        {
            c = Class.forName("android.os.SystemProperties");
        }
        catch (ClassNotFoundException e)
        {
        }
        return c;
    }
}
