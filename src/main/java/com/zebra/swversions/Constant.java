/*
 * Reads Android system properties by reflection, resolving the SystemProperties class once and
 * calling its static get(key, default).
 */
package com.zebra.swversions;

public class Constant
{
    /**
     * Null when the class cannot be loaded.
     */
    private static final Class<?> SP = getSystemPropertiesClass();

    public static String get(String key, String def)
    {
        String result;
        try
        {
            result = (String) SP.getMethod("get", String.class, String.class).invoke(null, key, def);
        } catch (Exception ex)
        {
            // Any failure, including that null class, returns the caller's default.
            result = def;
        }
        return result;
    }


    private static Class<?> getSystemPropertiesClass()
    {
        Class<?> c = null;
        try
        {
            c = Class.forName("android.os.SystemProperties");
        } catch (ClassNotFoundException e)
        {
        }
        return c;
    }
}
