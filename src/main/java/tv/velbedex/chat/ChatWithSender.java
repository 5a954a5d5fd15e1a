/*
 * Wraps the chat list and a text field in one layout that sends typed lines to the chat. After
 * inflation it looks up both child views, registers itself for connection status, and sends when
 * the editor reports Enter or an accepted IME action. Status callbacks are posted to a Handler on
 * the inflating thread's looper, which enables and shows the field only while sending is possible.
 */
package tv.velbedex.chat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Strings;

import tv.velbedex.velbedex.DI;
import tv.velbedex.velbedex.R;

public class ChatWithSender extends RelativeLayout implements Chat.OnChatStatusListener {
  private static final Logger logger = LoggerFactory.getLogger(ChatWithSender.class);
  Context context;
  EditText addChatText;
  private Handler handler;

  private Chat chat;

  public ChatWithSender(Context context) {
    super(context);
    this.context = context;
  }

  public ChatWithSender(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
  }

  public ChatWithSender(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    this.context = context;
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    
    // The Handler binds to the looper of the thread running inflation, so connection callbacks
    // change the field on that thread whichever thread calls them.
    handler = new Handler(Looper.myLooper());
    chat = (Chat) findViewById(R.id.chat_list);
    chat.setOnChatStatusListener(this);

      addChatText = (EditText) findViewById(R.id.chat_text);
      addChatText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
          // Left false, so the editor action is never marked consumed.
          boolean flag = false;

          // Send on the enter key or on any of the accepted IME actions
          if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER ||
                  actionId == EditorInfo.IME_ACTION_NEXT ||
                  actionId == EditorInfo.IME_ACTION_DONE ||
                  actionId == EditorInfo.IME_ACTION_SEND ||
                  actionId == EditorInfo.IME_FLAG_NO_ENTER_ACTION) {
                 // Empty text sends nothing.
                 if(!Strings.isNullOrEmpty(addChatText.getText().toString())) {
                  sendMessage();
                 }
          }

          return flag;
        }
      });
  }

  /**
   * Hides the keyboard, then sends only if a network exists and the chat allows sending. On
   * success the field is cleared; otherwise the text stays for another try, an error is logged and
   * a long toast shows.
   */
  void sendMessage() {
      InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(addChatText.getWindowToken(), 0);

    boolean isSuccess = true;

    if (DI.getComponent().networkChecker().hasNetwork() && chat.canSend())
      isSuccess = chat.sendIrcChatMsg(addChatText.getText().toString());
    else
      isSuccess = false;

    if (isSuccess)
      addChatText.setText("");
    else {
      logger.error("sendMessage: chat.sendIrcChatMsg failed.");

      Toast.makeText(context, R.string.irc_chat_error_sending_message, Toast.LENGTH_LONG).show();
    }
  }

  public void hide()
  {
    setVisibility(View.GONE);
  }

  public boolean isEditVisible() {
    return getVisibility() == View.VISIBLE;
  }

  @Override
  public void setVisibility(int visibility)
  {
    super.setVisibility(visibility);

    if (visibility == View.VISIBLE) {
      // Showing the view scrolls the list to its last item.
      chat.setSelection(chat.getCount()-1);
    }
  }

  @Override
  public void onChatConnected(final boolean canReceive, final boolean canSend) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        addChatText.setEnabled(canSend);
        // canReceive plays no part; only canSend decides whether the field is usable and visible.
        addChatText.setVisibility(canSend ? VISIBLE : GONE);
      }
    });
  }

  @Override
  public void onChatDisconnected() {
    handler.post(new Runnable() {
      @Override
      public void run() {
        addChatText.setEnabled(false);
        addChatText.setVisibility(GONE);
      }
    });
  }
}
