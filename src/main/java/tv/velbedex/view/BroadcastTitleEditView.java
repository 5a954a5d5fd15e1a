/*
 * An inline editor for a broadcast title: a text box plus a discard button inflated into this
 * layout, reporting to a TitleEditListener. Pressing the keyboard's done action with non-empty
 * text applies the title and hides the view, discard hides it with a dismiss callback, and
 * setTitle fills the box and reports the title as applied. Hiding uses INVISIBLE, so the view
 * keeps its layout space.
 */
package tv.velbedex.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import quince.Strings;

import tv.velbedex.velbedex.R;

public class BroadcastTitleEditView extends LinearLayout
{
    private EditText title;
    /**
     * Starts as a no-op listener so callbacks need no null checks before a real listener is set.
     */
    private TitleEditListener listener = new NoopTitleEditListener();

    public interface TitleEditListener
    {
        void onTitleApply(String title);
        void onTitleDismiss();
    }

    /**
     * Default listener that ignores both callbacks; its constructor is protected, so only this
     * package and subclasses create it directly.
     */
    public static class NoopTitleEditListener implements TitleEditListener
    {

        protected NoopTitleEditListener()
        {

        }

        @Override
        public void onTitleDismiss()
        {

        }

        @Override
        public void onTitleApply(String title)
        {

        }
    }

    @SuppressLint("NewApi")
    public BroadcastTitleEditView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        // Every constructor inflates the child layout first, because bindViews looks up the
        // children it adds.
        this.inflate(context);
        bindViews();
    }

    public BroadcastTitleEditView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.inflate(context);
        bindViews();
    }

    public BroadcastTitleEditView(Context context)
    {
        super(context);
        this.inflate(context);
        bindViews();
    }

    private void inflate(Context c)
    {
        final LayoutInflater inflater = LayoutInflater.from(c);
        inflater.inflate(R.layout.pre_bc_title_edit, this, true);
        // Being clickable makes the view consume touches on its own area instead of passing them
        // to views behind it.
        this.setClickable(true);
    }

    private void bindViews()
    {
        title = (EditText)findViewById(R.id.title_edit);
        final ImageButton discardButton = (ImageButton)findViewById(R.id.title_edit_discard_button);

        title.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView tv, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                // Only the done action with non-empty text is handled; otherwise false is returned
                // and the keyboard's default handling goes on, with the view left visible.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (!Strings.isNullOrEmpty(title.getText().toString())) {
                        listener.onTitleApply(title.getText().toString());
                        BroadcastTitleEditView.this.setVisibility(INVISIBLE);
                        handled = true;
                    }
                }
                return handled;
            }
        });

        discardButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });
    }

    public void setTitleEditListener(TitleEditListener listener)
    {
        this.listener = listener;
    }

    /**
     * Notifies the listener only while visible, so repeated calls report a single dismissal.
     */
    public void dismiss()
    {
        if(this.getVisibility() == VISIBLE)
        {
            listener.onTitleDismiss();
            this.setVisibility(INVISIBLE);
        }
    }

    public void show()
    {
        this.setVisibility(VISIBLE);
    }

    public Editable getTitle()
    {
        return title.getText();
    }

    /**
     * Also reports the title as applied, even though the user pressed nothing; the listener
     * receives a plain String.
     */
    public void setTitle(String title)
    {
        this.title.setText(title);
        listener.onTitleApply(new SpannableStringBuilder(title).toString());
    }

    public void requestEditBoxFocus()
    {
        this.title.requestFocus();
    }

}
