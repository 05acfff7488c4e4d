/*
 * Wraps an optional audio-effect module that is looked up by class name at runtime and called only
 * through reflection, so the app runs whether or not the module is present. The single instance,
 * built on the first getInstance call, resolves seven static methods into the methods map and
 * marks the module available only if every lookup succeeds. Every wrapper call that touches the
 * module checks that flag first and returns a neutral value when it is false. applySoundEffects
 * changes samples only after setEnable(true), and the exceptions caught around each call are
 * logged, not rethrown.
 */
package com.dalvavan.localplayback;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * IntelligentTune wrapper
 */
public final class IntelligentTune {
    /**
     * Samples handled per applySoundEffects call; the caller's short array must hold at least this
     * many, or the copy loop throws ArrayIndexOutOfBoundsException.
     */
    static final int BUFFER_LENGTH = 16384;
    static final int CHANNEL_COUNT = 2;
    static final int FRAMECOUNT = BUFFER_LENGTH / CHANNEL_COUNT; // 8192

    private static String TAG = "InteligentTuneWrapper";
    /**
     * True only while the caller asked for effects and the module loaded; applySoundEffects leaves
     * samples untouched otherwise.
     */
    private boolean fEnabled;
    /**
     * Work buffer of BUFFER_LENGTH doubles, allocated only when loading succeeds and reused on
     * every applySoundEffects call; the module's result is read back from it, so it is processed
     * in place.
     */
    double effectbuf[] = null;
    /**
     * Maps each reflected method's name to its Method; stays null if the class cannot be found.
     */
    private HashMap<String, Method> methods = null;

    /**
     * Runs once, from InstanceHolder's static initializer. A failed lookup leaves the availability
     * flag false, so a partly filled map or a null buffer is never reached by the guarded methods.
     */
    private IntelligentTune() {
        fEnabled = false;
        methods = null;
        fIntelligentTuneAvailable = false;
        try {
            Class<?> c = Class.forName("com.sellevia.inttune.AudioIPModule");
            Log.d(TAG, "com.sellevia.inttune.AudioIPModule found");
            methods = new HashMap<String, Method>(6);
            methods.put("initail", c.getMethod("initail", new Class[]{Context.class}));
            methods.put("setBeatOn", c.getMethod("setBeatOn", new Class[]{boolean.class}));
            methods.put("switchIPMode", c.getMethod("switchIPMode", new Class[]{int.class}));
            methods.put("isBeatingOn", c.getMethod("isBeatingOn"));
            methods.put("getIPMode", c.getMethod("getIPMode"));
            methods.put("executeSoundEffects", c.getMethod("executeSoundEffects", new Class[]{double[].class}));
            methods.put("setTuningResponse", c.getMethod("setTuningResponse", new Class[]{double[].class}));
            effectbuf = new double[BUFFER_LENGTH];
            // Set last, after every method and the buffer are ready; any exception above jumps
            // past it.
            fIntelligentTuneAvailable = true;
            Log.d(TAG, "com.sellevia.inttune.AudioIPModule loaded successfully");
        } catch (ClassNotFoundException e) {
            Log.d(TAG, "com.sellevia.inttune.AudioIPModule  not found");
        } catch (SecurityException e) {
            Log.e(TAG, "SecurityException", e);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "NoSuchMethodException", e);
        }
    }

    /**
     * Holder idiom: the JVM initializes this nested class, and so builds the instance, on the
     * first getInstance call, and class-initialization locking prevents a second build.
     */
    private static class InstanceHolder {
        static final private IntelligentTune instance = new IntelligentTune();
    }
    
    public static IntelligentTune getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Its this library awailable.
     * 
     * @return true : This library is available
     */
    private static boolean fIntelligentTuneAvailable = false;
    /**
     * Static flag checked by every call into the module; only the constructor sets it to true.
     */
    public boolean isAvailable() {
        return fIntelligentTuneAvailable;
    }

    /**
     * Methods Call initial
     */
    public void init(Context context) {
        // Returns quietly when the module is absent, so init can be called unconditionally.
        if( fIntelligentTuneAvailable==false ) {
            return;
        }

        Method method = methods.get("initail");
        if (method == null) {
            Log.e(TAG, "initail not found");
            return;
        }
        try {
            // The null receiver means the module methods are invoked as static methods; an
            // exception thrown inside initail arrives wrapped in InvocationTargetException and is
            // only logged.
            method.invoke(null, context);
        } catch (NullPointerException e) {
            Log.e(TAG, "initail", e);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "initail", e);
        } catch (IllegalAccessException e) {
            Log.e(TAG, "initail", e);
        } catch (InvocationTargetException e) {
            Log.e(TAG, "initail", e);
        }
    }
    
    /**
     * Selecting whether to apply a filter
     * 
     * @return true : awailable
     * @see init()
     */
    public boolean setEnable(boolean aEnable) {
        // Enabling holds only when the module is available; the return value reports availability,
        // not the new enabled state, so setEnable(false) still returns true where the module
        // exists.
        fEnabled = (aEnable && fIntelligentTuneAvailable);
        return fIntelligentTuneAvailable;
    }

    public boolean isEnable() {
        return fEnabled;
    }

    /**
     * set Beat on/off
     * 
     * @param beaton
     *            : true=on, false=off
     * @return true : success
     */
    public boolean setBeatOn(boolean beaton) {
        if( fIntelligentTuneAvailable==false ) {
            return false;
        }

        Method method = methods.get("setBeatOn");
        if (method == null) {
            Log.e(TAG, "setBeatOn not found");
            return false;
        }
        boolean result = false;
        try {
            method.invoke(null, beaton);
            // Reached only if invoke did not throw, so true means the module accepted the call.
            result = true;
        } catch (NullPointerException e) {
            Log.e(TAG, "setBeatOn", e);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "setBeatOn", e);
        } catch (IllegalAccessException e) {
            Log.e(TAG, "setBeatOn", e);
        } catch (InvocationTargetException e) {
            Log.e(TAG, "setBeatOn", e);
        }
        return result;
    }

    /**
     * set IP mode
     * 
     * @param mode
     *            : -1=off, 0=LV1, 1=LV2, 2=LV3
     * @return true : success
     */
    public boolean setIPMode(int mode) {
        if( fIntelligentTuneAvailable==false ) {
            return false;
        }

        Method method = methods.get("switchIPMode");
        if (method == null) {
            Log.e(TAG, "switchIPMode not found");
            return false;
        }

        boolean result = false;
        // Only the four documented modes are passed on; any other value, such as 3, returns false
        // without calling the module.
        if (mode == -1 || mode == 0 || mode == 1 || mode == 2) {
            try {
                method.invoke(null, mode);
                result = true;
            } catch (NullPointerException e) {
                Log.e(TAG, "switchIPMode", e);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "switchIPMode", e);
            } catch (IllegalAccessException e) {
                Log.e(TAG, "switchIPMode", e);
            } catch (InvocationTargetException e) {
                Log.e(TAG, "switchIPMode", e);
            }
        }
        return result;
    }

    /**
     * get Beat status
     * 
     * @return true=on , false=off
     */
    public boolean getBeatOn() {
        if( fIntelligentTuneAvailable==false ) {
            return false;
        }

        Method method = methods.get("isBeatingOn");
        if (method == null) {
            Log.e(TAG, "isBeatingOn not found");
            return false;
        }

        boolean result = false;
        try {
            // The boxed result is unboxed here; if the module returned null, the resulting
            // NullPointerException is caught and false is returned.
            result = (Boolean) method.invoke(null);
        } catch (NullPointerException e) {
            Log.e(TAG, "isBeatingOn", e);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "isBeatingOn", e);
        } catch (IllegalAccessException e) {
            Log.e(TAG, "isBeatingOn", e);
        } catch (InvocationTargetException e) {
            Log.e(TAG, "isBeatingOn", e);
        }
        return result;
    }

    /**
     * get IP mode
     * 
     * @return -1=off, 0=iplave1, 1=iplavel2, 2=iplavel3, -1=error
     */
    public int getIPMode() {
        if( fIntelligentTuneAvailable==false ) {
            return -1;
        }

        Method method = methods.get("getIPMode");
        if (method == null) {
            Log.e(TAG, "getIPMode not found");
            return -1;
        }

        // -1 is both the off mode and the failure value, so the result alone cannot tell them
        // apart.
        int result = -1;
        try {
            result = (Integer) method.invoke(null);
        } catch (NullPointerException e) {
            Log.e(TAG, "getIPMode", e);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "getIPMode", e);
        } catch (IllegalAccessException e) {
            Log.e(TAG, "getIPMode", e);
        } catch (InvocationTargetException e) {
            Log.e(TAG, "getIPMode", e);
        }
        return result;
    }

    /**
     * execute Manipulation
     * 
     * @param sourcebuff
     *            : samples, processed in place
     */
    public boolean applySoundEffects(short[] sourcebuff) {
        if( fIntelligentTuneAvailable==false ) {
            return false;
        }

        Method method = methods.get("executeSoundEffects");
        if (method == null) {
            Log.e(TAG, "executeSoundEffects not found");
            return false;
        }

        // Checked before any conversion, so a disabled wrapper returns false with the samples
        // untouched.
        if( fEnabled==false ) {
            return false;
        }

        long[] times = new long[4]; // 時間計測用
        times[0] = System.currentTimeMillis();
        // Scales 16-bit samples to about -1.0..1.0; for example 16384 becomes about 0.50002 and
        // -32768 becomes about -1.00003.
        for (int i = 0; i < BUFFER_LENGTH; i++) {
            effectbuf[i] = sourcebuff[i] / 32767.0;
        }
        times[1] = System.currentTimeMillis();

        try {
            // effectbuf is passed as the single double[] argument. If invoke fails, the buffer
            // still holds the scaled input, so the loop below writes back roughly the original
            // samples.
            method.invoke(null, new Object[]{effectbuf});
        } catch (NullPointerException e) {
            Log.e(TAG, "executeSoundEffects", e);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "executeSoundEffects", e);
        } catch (IllegalAccessException e) {
            Log.e(TAG, "executeSoundEffects", e);
        } catch (InvocationTargetException e) {
            Log.e(TAG, "executeSoundEffects", e);
        }
        times[2] = System.currentTimeMillis();

        // Scales back by the same 32767 factor; for example a module output of 1.2 gives 39320.4,
        // which is clamped to 32767.
        for (int i = 0; i < BUFFER_LENGTH; i++) {
            // The value is clamped to the short range before the cast truncates it, so peaks
            // saturate instead of wrapping around.
            sourcebuff[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, effectbuf[i] * 32767.0));
        }
        times[3] = System.currentTimeMillis();

        // 時間計測ログ出力
        Log.v("LocalPlayback-applyFilter", "SHORT=>DOUBLE:" + (times[1] - times[0])
                + " ,executeSoundEffect:" + (times[2] - times[1]) + " ,DOUBLE=>SHORT:"
                + (times[3] - times[2]) + " ,total:" + (times[3] - times[0]));

        // Returns true once the conversion ran, even if the module call itself failed and was only
        // logged.
        return true;
    }

    /**
     * set tuning response
     * @param value
     *            : tuning response data
     */
    public void setTuningResponse(double[] value) {
        if( fIntelligentTuneAvailable==false ) {
            return;
        }

        Method method = methods.get("setTuningResponse");
        if (method == null) {
            Log.e(TAG, "setTuningResponse not found");
            return;
        }

        // value.length is read before the try, so a null array throws NullPointerException out of
        // this method instead of being logged.
        Log.d(TAG, "setTuningResponse values.length=" + value.length);
        try {
            // The caller's array object itself is handed to the module as the single argument.
            method.invoke(null, new Object[]{value});
        } catch (NullPointerException e) {
            Log.e(TAG, "setTuningResponse", e);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "setTuningResponse", e);
        } catch (IllegalAccessException e) {
            Log.e(TAG, "setTuningResponse", e);
        } catch (InvocationTargetException e) {
            Log.e(TAG, "setTuningResponse", e);
        }
    }
}
