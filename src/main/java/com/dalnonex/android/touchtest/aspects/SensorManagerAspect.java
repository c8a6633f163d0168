/*
 * Reports sensor listener registration and removal to one TTSensorManagerRecipeHelper. Each
 * registerListener or unregisterListener call made outside this aspect and TTShakeDetector matches
 * one of two pointcuts; separate advice methods then pick out the supported overloads by argument
 * types, unbox the int arguments that getArgs returns as Integer, and forward everything to the
 * matching helper overload. Registrations are reported after the call returns, together with its
 * boolean result, while removals are reported before SensorManager processes them.
 */
package com.dalnonex.android.touchtest.aspects;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorListener;
import android.os.Handler;

import com.dalnonex.android.touchtest.automation.TTSensorManagerRecipeHelper;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class SensorManagerAspect {

    /**
     * The aspect uses the default singleton instantiation, so this single helper sees every
     * matched registration and removal.
     */
    private TTSensorManagerRecipeHelper helper = new TTSensorManagerRecipeHelper();

    /**
     * TTShakeDetector's own registrations are excluded, so they never reach the helper; calls
     * whose arguments fit none of the four shapes below reach no advice either.
     */
    @Pointcut("(call(boolean android.hardware.SensorManager.registerListener(..)) "
            + "&& !within((com.dalnonex.android.touchtest.aspects.SensorManagerAspect "
            + "|| com.dalnonex.android.touchtest.recording.listener.TTShakeDetector)))")
    void SensorManager_registerListener() {
    }

    /**
     * Runs only when registerListener returns normally; a thrown exception skips it, but a false
     * result is still reported with success set to false.
     */
    @AfterReturning(
            value = "(SensorManager_registerListener() " +
                    "&& args(SensorListener, int))",
            returning = "success")
    public void afterRegisterSensorListener(boolean success, JoinPoint joinPoint) {
        Object[] args = joinPoint.getArgs();

        SensorListener listener = (SensorListener) args[0];
        int sensors = (Integer) args[1];

        helper.afterRegisterListener(success, listener, sensors);
    }

    /**
     * The two three-argument overloads differ in their second parameter, int here and Sensor
     * below, so a registration call matches at most one of them.
     */
    @AfterReturning(
            value = "(SensorManager_registerListener() " +
                    "&& args(SensorListener, int, int))",
            returning = "success")
    public void afterRegisterSensorListenerWithRate(boolean success, JoinPoint joinPoint) {
        Object[] args = joinPoint.getArgs();

        SensorListener listener = (SensorListener) args[0];
        int sensors = (Integer) args[1];
        int rate = (Integer) args[2];

        helper.afterRegisterListener(success, listener, sensors, rate);
    }

    @AfterReturning(
            value = "(SensorManager_registerListener() " +
                    "&& args(SensorEventListener, Sensor, int))",
            returning = "success")
    public void afterRegisterSensorEventListener(boolean success, JoinPoint joinPoint) {
        Object[] args = joinPoint.getArgs();

        SensorEventListener listener = (SensorEventListener) args[0];
        Sensor sensor = (Sensor) args[1];
        int rate = (Integer) args[2];

        helper.afterRegisterListener(success, listener, sensor, rate);
    }

    @AfterReturning(
            value = "(SensorManager_registerListener() " +
                    "&& args(SensorEventListener, Sensor, int, Handler))",
            returning = "success")
    public void afterRegisterSensorEventListenerWithHandler(boolean success, JoinPoint joinPoint) {
        Object[] args = joinPoint.getArgs();

        SensorEventListener listener = (SensorEventListener) args[0];
        Sensor sensor = (Sensor) args[1];
        int rate = (Integer) args[2];
        Handler handler = (Handler) args[3];

        helper.afterRegisterListener(success, listener, sensor, rate, handler);
    }

    /**
     * Calls whose argument lists fit none of the four before advices below pass through without
     * reaching the helper.
     */
    @Pointcut("(call(void android.hardware.SensorManager.unregisterListener(..)) "
            + "&& !within((com.dalnonex.android.touchtest.aspects.SensorManagerAspect "
            + "|| com.dalnonex.android.touchtest.recording.listener.TTShakeDetector)))")
    void SensorManager_unregisterListener() {
    }

    /**
     * Runs before the call, so the helper is told about the listener before SensorManager drops
     * it.
     */
    @Before("(SensorManager_unregisterListener() && args(SensorListener))")
    public void beforeUnregisterSensorListener(JoinPoint joinPoint) {
        SensorListener listener = (SensorListener) joinPoint.getArgs()[0];
        helper.beforeUnregisterListener(listener);
    }

    @Before("(SensorManager_unregisterListener() && args(SensorListener, int))")
    public void beforeUnregisterSensorListenerSensors(JoinPoint joinPoint) {
        Object[] args = joinPoint.getArgs();
        SensorListener listener = (SensorListener) args[0];
        int sensors = (Integer)args[1];
        helper.beforeUnregisterListener(listener, sensors);
    }

    @Before("(SensorManager_unregisterListener() && args(SensorEventListener))")
    public void beforeUnregisterSensorEventListener(JoinPoint joinPoint) {
        SensorEventListener listener = (SensorEventListener) joinPoint.getArgs()[0];
        helper.beforeUnregisterListener(listener);
    }

    @Before("(SensorManager_unregisterListener() && args(SensorEventListener, Sensor))")
    public void beforeUnregisterSensorEventListenerSensor(JoinPoint joinPoint) {
        Object[] args = joinPoint.getArgs();
        SensorEventListener listener = (SensorEventListener) args[0];
        Sensor sensor = (Sensor)args[1];
        helper.beforeUnregisterListener(listener, sensor);
    }

}
