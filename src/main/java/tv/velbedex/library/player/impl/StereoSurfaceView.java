/*
 * SurfaceView that checks once, by reflection, whether the platform SurfaceView has
 * setStereoView(boolean). When it does, the view can switch between stereo and normal display. The
 * switch is posted to the view's thread and records the mode that was last applied.
 */
package tv.velbedex.library.player.impl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StereoSurfaceView extends SurfaceView
{
    private static final Logger logger = LoggerFactory.getLogger(StereoSurfaceView.class);

    /**
     * Changes only after the reflective call succeeds, so a failed switch leaves the previous
     * value.
     */
    boolean displayIsIn3D;

    static final Method METHOD_SETSTEREOVIEW;

    // true when the platform SurfaceView exposes setStereoView(boolean)
    private static final boolean SUPPORT3D;

    static
    {
        Method mTmp = null;
        try
        {
            // Looked up once per class load. Where the method is absent, NoSuchMethodException is
            // ignored, the field stays null and SUPPORT3D becomes false.
            mTmp = SurfaceView.class.getMethod("setStereoView", boolean.class);
            logger.debug("3D display detected.");
        }
        catch (SecurityException e)
        {
            logger.error("", e);
        }
        catch (NoSuchMethodException e)
        {
        }
        catch (IllegalArgumentException e)
        {
            logger.error("", e);
        }
        METHOD_SETSTEREOVIEW = mTmp;
        // With no method found, switch3DMode does nothing, so the null METHOD_SETSTEREOVIEW is
        // never invoked.
        SUPPORT3D = (METHOD_SETSTEREOVIEW != null);
    }

    public StereoSurfaceView(Context context)
    {
        super(context);
    }

    public StereoSurfaceView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public StereoSurfaceView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public static boolean is3DSupported()
    {
        return SUPPORT3D;
    }

    /**
     * Switch between 3d and normal view on the UI thread, if the device supports it.
     *
     * @param flag
     */
    protected void switch3DMode(final boolean flag)
    {
        if (SUPPORT3D)
        {
            // Posting keeps the reflective call and invalidate on the view's UI thread, whichever
            // thread called switch3DMode.
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        logger.debug("stereoView = {}", flag);
                        // Any exception from invoke is logged and skips both the flag update and
                        // invalidate.
                        METHOD_SETSTEREOVIEW.invoke(StereoSurfaceView.this, flag);
                        displayIsIn3D = flag;
                        invalidate();
                    }
                    catch (IllegalArgumentException e)
                    {
                        logger.error("", e);
                    }
                    catch (IllegalAccessException e)
                    {
                        logger.error("", e);
                    }
                    catch (InvocationTargetException e)
                    {
                        logger.error("", e);
                    }
                }
            });
        }
    }
}
