/*
 * Tells whether a class is a string, a primitive or a primitive wrapper by comparing Class.getName
 * results with cached names. It also offers per-kind name checks for callers that hold only a type
 * name string.
 */
package com.alibaba.cchannel.utils;

public final class TypeNames {

    /**
     * Primitive names are the bare keywords; for example, int.class.getName() is "int". Wrappers
     * give full names such as "java.lang.Integer".
     */
    static final String stringClassName = String.class.getName();

    static final String byteClassName = byte.class.getName();
    static final String byteBoxClassName = Byte.class.getName();

    static final String shortClassName = short.class.getName();
    static final String shortBoxClassName = Short.class.getName();

    static final String intClassName = int.class.getName();
    static final String integerBoxClassName = Integer.class.getName();

    static final String longClassName = long.class.getName();
    static final String longBoxClassName = Long.class.getName();

    static final String charClassName = char.class.getName();
    static final String characterBoxClassName = Character.class.getName();

    static final String floatClassName = float.class.getName();
    static final String floatBoxClassName = Float.class.getName();

    static final String doubleClassName = double.class.getName();
    static final String doubleBoxClassName = Double.class.getName();

    static final String booleanClassName = boolean.class.getName();
    static final String booleanBoxClassName = Boolean.class.getName();


    public static boolean isPlainType(Class<?> clazz) {
        // A null clazz throws NullPointerException here.
        String clazzName = clazz.getName();

        // Every primitive returns at this first check, including void, since
        // void.class.isPrimitive() is true. So the primitive names compared below can only be
        // reached by wrappers.
        if (clazz.isPrimitive() || clazzName.equals(stringClassName)) {
            return true;
        }

        // 判断是否为byte或Byte
        boolean result = clazzName.equals(byteClassName) || clazzName.equals(byteBoxClassName);
        if (result) {
            return true;
        }

        // 判断是否为short或Short
        result = clazzName.equals(shortClassName) || clazzName.equals(shortBoxClassName);
        if (result) {
            return true;
        }

        // 判断是否为int或Integer
        result = isIntName(clazzName);
        if (result) {
            return true;
        }

        // 判断是否为long或Long
        result = isLongName(clazzName);
        if (result) {
            return true;
        }

        // 判断是否为char或Character
        result = clazzName.equals(charClassName) || clazzName.equals(characterBoxClassName);
        if (result) {
            return true;
        }

        // 判断是否为float或Float
        result = isFloatingName(clazzName);
        if (result) {
            return true;
        }

        // 判断是否为double或Double
        result = clazzName.equals(doubleClassName) || clazzName.equals(doubleBoxClassName);
        if (result) {
            return true;
        }

        // 判断是否为boolean或Boolean
        result = isBooleanName(clazzName);
        if (result) {
            return true;
        }

        // Reached by any other class. For example, Object.class fails every check, while
        // Integer.class fails the first check and then matches in isIntName.
        return false;
    }

    /**
     * This is an exact name match. An array such as boolean[] has the name "[Z", so it never
     * matches.
     */
    public static boolean isBooleanName(String className) {
        return className.equals(booleanClassName) || className.equals(booleanBoxClassName);
    }

    public static boolean isFloatingName(String className) {
        return className.equals(floatClassName) || className.equals(floatBoxClassName);
    }

    public static boolean isLongName(String className) {
        return className.equals(longClassName) || className.equals(longBoxClassName);
    }

    public static boolean isIntName(String className) {
        return className.equals(intClassName) || className.equals(integerBoxClassName);
    }

    public static boolean isStringName(String className) {
        return className.equals(stringClassName);
    }


}
