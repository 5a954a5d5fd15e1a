/*
 * A compound button: it inflates its own child layout, fills two icons and two texts from styled
 * XML attributes, and paints a nine-patch background decoded from a resource in onDraw. Pressing
 * or focusing swaps in a drawable background and sets disableDraw so the nine-patch is skipped.
 * Releasing, cancelling or losing focus clears that background and turns the nine-patch back on.
 * Only the enabled flag survives state saving, through a nested Parcelable that wraps the
 * superclass state. setEnabled relies on child views that are looked up in onFinishInflate.
 */
package tv.velbedex.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tv.velbedex.library.player.impl.util.ULog;
import tv.velbedex.velbedex.R;

public class DashboardButton extends RelativeLayout {
    
    private static final String TAG = "DashBoardButton";

    private final int backgroundId;
    private TypedValue nameValue;
    private TypedValue descriptionValue;
    private final int smallIconId;
    private final int bigIconId;
    
    private ImageView smallIconView;
    private TextView nameView;
    private TextView descriptionView;
    
    private NinePatch mNinePatch;
    private final Paint mPaint = new Paint();
    
    private boolean disableDraw = false;

    public DashboardButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // Attributes are read by position: 0 and 1 go to name and description, 2 and 3 to the
        // icons, and 4 to the background. A missing resource attribute yields 0.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DashboardButton);
        
        smallIconId = a.getResourceId(2, 0);
        bigIconId = a.getResourceId(3, 0);
        
        // Name and description are kept as raw TypedValues so that onFinishInflate can take either
        // a literal string or a string resource reference. Any other value type leaves the text
        // view as it was inflated.
        nameValue = new TypedValue();
        a.getValue(0, nameValue);
        
        descriptionValue = new TypedValue();
        a.getValue(1, descriptionValue);
        
        backgroundId = a.getResourceId(4, 0);
        
        a.recycle();
        
        // The layout is inflated with this view as parent, so its child IDs resolve through this
        // view's findViewById.
        View.inflate(context, R.layout.dashboardbutton, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        
        smallIconView = (ImageView)findViewById(R.id.dashboardbutton_small_icon);
        smallIconView.setImageResource(smallIconId);
        
        ImageView bigIconView = (ImageView)findViewById(R.id.dashboardbutton_big_icon);
        bigIconView.setImageResource(bigIconId);
        
        nameView = (TextView)findViewById(R.id.dashboardbutton_name);
        // A TYPE_STRING value carries the text itself. A TYPE_REFERENCE value carries a resource
        // id that setText resolves.
        if (nameValue.type == TypedValue.TYPE_STRING)
            nameView.setText(nameValue.string);
        else if (nameValue.type == TypedValue.TYPE_REFERENCE)
            nameView.setText(nameValue.resourceId);
        
        descriptionView = (TextView)findViewById(R.id.dashboardbutton_description);
        if (descriptionValue.type == TypedValue.TYPE_STRING)
            descriptionView.setText(descriptionValue.string);
        else if (descriptionValue.type == TypedValue.TYPE_REFERENCE)
            descriptionView.setText(descriptionValue.resourceId);
        
        ULog.d(TAG, "bg res id: %d", backgroundId);
        
        Resources res = getResources();
        
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // inDensity is set equal to inTargetDensity so the decoder applies no density scaling, and
        // the nine-patch borders keep their pixel layout.
        opts.inDensity = opts.inTargetDensity = res.getDisplayMetrics().densityDpi;
        
        Bitmap bgButtonBitmap = BitmapFactory.decodeResource(res, backgroundId, opts);
        
        // The chunk holds the nine-patch stretch regions, which are present only when backgroundId
        // names a nine-patch resource.
        byte [] chunk = bgButtonBitmap.getNinePatchChunk();
        
        mNinePatch = new NinePatch(bgButtonBitmap, chunk, null);
        
        mPaint.setDither(true);
        mNinePatch.setPaint(mPaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The nine-patch stretches to the current clip bounds. It is skipped while the pressed or
        // focused drawable is shown.
        if (!disableDraw)
            mNinePatch.draw(canvas, canvas.getClipBounds());
    }
    
    @Override
    public boolean isInEditMode() {
        return true;
    }
    
    @Override
    public void setEnabled(boolean enabled) {
        // Enabled state is pushed to the children so their own drawable and text states follow the
        // button.
        smallIconView.setEnabled(enabled);
        nameView.setEnabled(enabled);
        descriptionView.setEnabled(enabled);
        
        super.setEnabled(enabled);
    }
    
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        
        //Only the enabled state is saved
        
        Parcelable customState = new DashboardButtonState(superState, super.isEnabled());
        
        return customState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof DashboardButtonState) {
            super.onRestoreInstanceState(((DashboardButtonState)state).getSuperState());        
            
            // This goes through the overridden setEnabled, so the children are updated on restore
            // as well.
            setEnabled(((DashboardButtonState)state).isButtonEnabled());
        }
    }
    
    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        // Focus uses the same swap as a press: a dedicated drawable replaces the nine-patch. On
        // blur, the background resource is cleared and a transparent color is set before drawing
        // is re-enabled.
        if (gainFocus) {
            disableDraw = true;
            setBackgroundResource(R.drawable.bg_dashboardbutton_focused);
        } else {
            setBackgroundResource(0);
            setBackgroundColor(Color.TRANSPARENT);
            disableDraw = false;
        }
        
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //Press and click handling is done here instead of the parent class
        
        boolean result = false;
        
        // getAction is compared without masking. ACTION_MOVE, and any action that carries a
        // pointer index, fall to super.onTouchEvent.
        int eventAction = event.getAction();
        
        switch(eventAction) {
            case MotionEvent.ACTION_CANCEL : {
                setBackgroundResource(0);
                setBackgroundColor(Color.TRANSPARENT);
                
                setPressed(false);
                
                result = true;
                
                //Enable back the regular background
                disableDraw = false;
                
                break;
            }
            case MotionEvent.ACTION_DOWN : {
                disableDraw = true;
                
                setPressed(true);
                setBackgroundResource(R.drawable.bg_dashboardbutton_pressed);
                
                result = true;
                
                break;
            }
            case MotionEvent.ACTION_UP : {
                setBackgroundResource(0);
                setBackgroundColor(Color.TRANSPARENT);
                
                // performClick runs only while the pressed flag set on ACTION_DOWN is still set.
                // ACTION_CANCEL clears the flag without clicking.
                if (isPressed()) {
                    performClick();
                }
                
                setPressed(false);
                
                result = true;
                
                //Enable back the regular background
                disableDraw = false;
                
                break;
            }
        }
        
        // Only actions not handled above reach the superclass.
        if (!result)
            result = super.onTouchEvent(event);
        
        return result;
    }

    static class DashboardButtonState implements Parcelable {

        /**
         * Android rebuilds the saved state through this CREATOR, by reading back the fields that
         * writeToParcel wrote.
         */
        public static final Parcelable.Creator<DashboardButtonState> CREATOR = new Parcelable.Creator<DashboardButtonState> () {

            @Override
            public DashboardButtonState createFromParcel(Parcel in) {
                return new DashboardButtonState(in);
            }
            @Override
            public DashboardButtonState[] newArray(int size) {
                return new DashboardButtonState[size];
            }
        };

        private DashboardButtonState(Parcel in) {
            // Reads must mirror writeToParcel's order: first the superclass state, then the int
            // flag.
            mSuperState = in.readParcelable(null);
            mButtonEnabled = in.readInt() == 1 ? true : false;
        }

        private Parcelable mSuperState = null;
        private boolean mButtonEnabled = false;

        public DashboardButtonState(Parcelable parcel, boolean buttonEnabled) {
            mSuperState = parcel;
            mButtonEnabled = buttonEnabled;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        //Custom get function for the button enabled variable
        public boolean isButtonEnabled() {
            return mButtonEnabled;
        }

        //Getter for the super state
        public Parcelable getSuperState() {
            return mSuperState;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeParcelable(mSuperState, flags);
            // The boolean is stored as 1 or 0. The parcel constructor turns it back into true only
            // for 1.
            out.writeInt(mButtonEnabled ? 1 : 0);
        }
    }
}
