/*
 * Gives layouts and code an instantiable CompoundButton; each of the three constructors only
 * passes its arguments to the matching superclass constructor.
 */
package tv.velbedex.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * Plain, non-abstract {@link CompoundButton}.
 */
public class RealCompoundButton extends CompoundButton {

    public RealCompoundButton(Context context) {
        super(context);
    }

    public RealCompoundButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RealCompoundButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
