/*
 * Assigns touch-test ids to Titanium views in two steps. After a TiUIView is constructed from a
 * TiViewProxy, its touchTestId property is stored in a static weak map keyed by the view; if that
 * property is absent, a non-Alloy id property is stored instead. After setNativeView, the stored
 * id is looked up and the native view may be narrowed to an inner EditText or AbsListView. The id
 * is then passed to TouchTestDriver, and TTRecorder injects its listeners. An id is applied only
 * if the construction advice has already stored one for that view.
 */
package com.dalnonex.android.touchtest.aspects;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;

import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.recording.TTRecorder;

import java.util.Map;
import java.util.WeakHashMap;

import org.appcelerator.titanium.proxy.TiViewProxy;
import org.appcelerator.titanium.view.TiUIView;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class TiUIViewAspect {
    
    /**
     * Weak keys let an entry disappear once its TiUIView is garbage collected, so the map does not
     * keep views alive.
     */
    private static Map<TiUIView, String> s_touchTestIdMap = new WeakHashMap<TiUIView, String>();
    
    public static final String TOUCH_TEST_ID = "touchTestId";
    
    //******** occurs when a TitaniumView is created ********
    @Pointcut("(execution(org.appcelerator.titanium.view.TiUIView.new(..)) && !within(com.dalnonex.android.touchtest.aspects.TiUIViewAspect))")
    void TiUIView_constructTiUIView() {
    }

    /**
     * Runs only after the constructor returns normally, and only for constructors whose single
     * argument is a TiViewProxy, so args[0] below is that proxy.
     */
    @AfterReturning(pointcut = "(target(oTiUIView) && (TiUIView_constructTiUIView() && args(org.appcelerator.titanium.proxy.TiViewProxy)))")
    public void afterReturningConstructTiUIView(TiUIView oTiUIView, JoinPoint thisJoinPoint) {
        Object[] rgoArgs = thisJoinPoint.getArgs();
        TiViewProxy oViewProxy = (TiViewProxy) rgoArgs[0];
        
        String sTouchTestId = null;
        
        if (oViewProxy != null && oTiUIView != null)
        {
            sTouchTestId = (String) oViewProxy.getProperty(TOUCH_TEST_ID);
            if (sTouchTestId != null)
            {
                // read explicit touchtest id if specified
                s_touchTestIdMap.put(oTiUIView, sTouchTestId);
            }
            else
            {
                // otherwise, if the view specifies an id, use that as a last resort
                sTouchTestId = (String) oViewProxy.getProperty("id");
                // ignore the alloy generated ids
                if (sTouchTestId != null && !sTouchTestId.startsWith("__alloyId"))
                {
                    s_touchTestIdMap.put(oTiUIView, sTouchTestId);
                }
            }
        }
    }
    
    @Pointcut("(execution(* org.appcelerator.titanium.view.TiUIView.setNativeView(..)) && !within(com.dalnonex.android.touchtest.aspects.TiUIViewAspect))")
    void TiUIView_setNativeView() {
    }
    
    @After("(TiUIView_setNativeView() && args(android.view.View))")
    public void afterSetNativeView(JoinPoint thisJoinPoint) {
        TiUIView oTiUIView = (TiUIView) thisJoinPoint.getTarget();
        
        View oView = null;
        
        if (oTiUIView != null)
        {
            // This is null when the construction advice stored nothing; setTouchTestId then skips
            // the driver, but listeners are still injected below.
            String sTouchTestId = s_touchTestIdMap.get(oTiUIView);
            
            oView = oTiUIView.getNativeView();
            
            // Class names are matched by substring. Only direct children are searched, and the
            // first EditText wins; if there is none, oView stays the container itself.
            if (oView.getClass().getName().contains("TiUISearchBar") && oView instanceof ViewGroup)
            {
                // dig one more level
                ViewGroup oViewGroup = (ViewGroup)oView;
                for (int i = 0; i < oViewGroup.getChildCount();i++)
                {
                    View oChildView = oViewGroup.getChildAt(i);
                    if (oChildView instanceof EditText)
                    {
                        oView = oChildView;
                        break;
                    }
                }
            }
            else if (oView.getClass().getName().contains("TiTableView") && oView instanceof ViewGroup) {
                ViewGroup oViewGroup = (ViewGroup)oView;
                for (int i = 0; i < oViewGroup.getChildCount();i++)
                {
                    View oChildView = oViewGroup.getChildAt(i);
                    if (oChildView instanceof AbsListView)
                    {
                        oView = oChildView;
                        break;
                    }
                }
            }
            
            // The id and the listeners both go to the same view, which may be the narrowed one.
            setTouchTestId(oView, sTouchTestId);

            TTRecorder.getInstance().injectAppropriateListeners(oView);
        }
    }
    
    /**
     * Does nothing when either the view or the id is null, so views without an id keep none.
     */
    private void setTouchTestId(View oView, String sTouchTestId) {
        if (oView != null && sTouchTestId != null)
        {
            TouchTestDriver oTouchTestDriver = TouchTestDriver.getInstance();
            oTouchTestDriver.setTouchTestId(oView, sTouchTestId);
        }
    }
}
