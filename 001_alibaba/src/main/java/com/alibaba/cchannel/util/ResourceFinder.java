/*
 * Looks up the host app's resource ids by name through reflection on its generated R inner
 * classes. A single shared instance loads those classes once, using the application package name.
 * getDrawableId and getRawId then turn a field name into its int value, or -1 when the field can't
 * be read.
 */
package com.alibaba.cchannel.util;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Field;

public class ResourceFinder {

    private static final String TAG = ResourceFinder.class.getName();

    private static ResourceFinder instance;

    /**
     * This is lazy and unsynchronized. After the first call, the context passed in is ignored and
     * the existing instance is returned.
     */
    public static ResourceFinder getInstance(Context context) {
        if (null == ResourceFinder.instance) {
            instance = new ResourceFinder(context);
        }
        return instance;
    }

    private ResourceFinder(Context context) {
        // The shared instance keeps the application context rather than the caller's context, so
        // it does not hold on to an Activity.
        this.context = context.getApplicationContext();

        try {
            // For package "com.example.app", this loads "com.example.app.R$drawable". If the class
            // is missing, the field stays null and only a log entry records it, and later lookups
            // on that type then throw.
            drawableClass = Class.forName(this.context.getPackageName() + ".R$drawable");
        } catch (ClassNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
        try {
            layoutClass = Class.forName(this.context.getPackageName() + ".R$layout");
        } catch (ClassNotFoundException e) {
            Log.e(TAG, e.getMessage());

        }
        try {
            idClass = Class.forName(this.context.getPackageName() + ".R$id");
        } catch (ClassNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
        try {
            animClass = Class.forName(this.context.getPackageName() + ".R$anim");
        } catch (ClassNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
        try {
            styleClass = Class.forName(this.context.getPackageName() + ".R$style");
        } catch (ClassNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
        try {
            stringClass = Class.forName(this.context.getPackageName() + ".R$string");
        } catch (ClassNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
        try {
            arrayClass = Class.forName(this.context.getPackageName() + ".R$array");
        } catch (ClassNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
        try {
            rawClass = Class.forName(this.context.getPackageName() + ".R$raw");
        } catch (ClassNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }

    }

    /**
     * A class that was never loaded raises IllegalArgumentException. A missing or unreadable field
     * is logged and returns -1.
     */
    private int getResourceId(Class<?> resClass, String resName) {
        if (resClass == null) {
            Log.e(TAG, "getRes(null," + resName + ")");
            throw new IllegalArgumentException("ResClass is not initialized. Please make sure you have "
                    + "added neccessary resources. Also make sure you have " + context.getPackageName()
                    + ".R$* configured in obfuscation. field=" + resName);
        }
        try {
            final Field field = resClass.getField(resName);
            // R fields are static, so getInt ignores its argument, and resName here only fills
            // that parameter.
            return field.getInt(resName);
        } catch (Exception e) {
            Log.e(TAG, "getRes(" + resClass.getName() + ", " + resName + ")");
            Log.e(TAG, "Error getting resource. Make sure you have copied all resources (res/) from SDK to your project. ");
            Log.e(TAG, e.getMessage());
        }
        return -1;
    }

    public final int getDrawableId(String resName) {
        return getResourceId(drawableClass, resName);
    }

    public final int getRawId(String resName) {
        return getResourceId(rawClass, resName);
    }

    private Context context;


    /**
     * These are static but are assigned in the private constructor, which runs once for the shared
     * instance.
     */
    private static Class drawableClass = null;
    private static Class layoutClass = null;
    private static Class idClass = null;
    private static Class animClass = null;
    private static Class styleClass = null;
    private static Class stringClass = null;
    private static Class arrayClass = null;
    private static Class rawClass = null;
}
