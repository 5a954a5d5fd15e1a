/*
 * Shows a date picker dialog for a birthday that starts on a default date, tracks the date as the
 * user changes it, and hands the result to an OnBirthdayPickerDialogResult when OK or Cancel is
 * tapped. The create factory wires a DateSetListener back to the dialog it serves. The listener
 * and onDateChanged both write into the same year, month and day fields, which the OK button later
 * reads.
 */
package tv.velbedex.android;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;

import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.kombajn.core.R;

public class BirthdayPickerDialog extends DatePickerDialog
{
  private final static Logger logger = LoggerFactory.getLogger(BirthdayPickerDialog.class);
  /**
   * Read once when the class loads, so the default date is the date at that moment, not the date
   * each dialog is created.
   */
  private final static Calendar calendar = Calendar.getInstance();

  private int year = calendar.get(Calendar.YEAR);
  private int month = calendar.get(Calendar.MONTH); // NOTE: January is zero
  private int day = calendar.get(Calendar.DAY_OF_MONTH);

  /**
   * Stays null until onDateChanged first runs; until then the OK button delivers the stored fields
   * unchanged.
   */
  private DatePicker datePicker;

  public interface OnBirthdayPickerDialogResult
  {
    void onOkClick(int year, int month, int day);

    void onCancelClick();
  }

  private BirthdayPickerDialog(Context context,
                               OnDateSetListener callBack,
                               int title, final OnBirthdayPickerDialogResult onBirthdayPickerDialogResult)
  {
    // The date given to super is replaced at once: the field initializers have run by the next
    // line, so updateDate moves the picker to the class-load date.
    super(context, callBack, 2000, 1, 1);
    updateDate(year, month, day);
    
    this.onBirthdayPickerDialogResult = onBirthdayPickerDialogResult;
    
    setTitle(context.getString(title));

    setButton(DatePickerDialog.BUTTON_POSITIVE, context.getString(android.R.string.ok), new OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        BirthdayPickerDialog dlg = (BirthdayPickerDialog)dialog;
        
        // Focus is cleared first so an edit still in the picker's text field is taken in; the
        // picker's values then overwrite the stored fields.
        if(BirthdayPickerDialog.this.datePicker != null) {
          BirthdayPickerDialog.this.datePicker.clearFocus();
          BirthdayPickerDialog.this.year = BirthdayPickerDialog.this.datePicker.getYear();
          BirthdayPickerDialog.this.month = BirthdayPickerDialog.this.datePicker.getMonth();
          BirthdayPickerDialog.this.day = BirthdayPickerDialog.this.datePicker.getDayOfMonth();
        }
        
        logger.debug("DatePicker: delivering result: {}/{}/{} (y/m/d)", year, month, day);
        dlg.onBirthdayPickerDialogResult.onOkClick(BirthdayPickerDialog.this.year, BirthdayPickerDialog.this.month,
                                                   BirthdayPickerDialog.this.day);
      }
    });

    setButton(DatePickerDialog.BUTTON_NEGATIVE, context.getString(R.string.cancel), new OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        logger.debug("DatePicker: delivering result: user tapped cancel");
        BirthdayPickerDialog dlg = (BirthdayPickerDialog)dialog;
        dlg.onBirthdayPickerDialogResult.onCancelClick();
      }
    });

    // Back presses and outside touches do not close the dialog, so the user leaves through one of
    // the two buttons and one callback runs.
    setCancelable(false);
  }

  public static BirthdayPickerDialog create(Context context, int title, final OnBirthdayPickerDialogResult onBirthdayPickerDialogResult) {
    // The listener has to exist before the dialog is built but needs the dialog itself, so the
    // dialog is handed to it after construction.
    DateSetListener callBack = new DateSetListener();
    BirthdayPickerDialog dialog = new BirthdayPickerDialog(context, callBack, title, onBirthdayPickerDialogResult);
    callBack.setDialog(dialog);
    return dialog;
  }
  
  private OnBirthdayPickerDialogResult onBirthdayPickerDialogResult;

  @Override
  public void onDateChanged(DatePicker view, int year, int month, int day) {
    this.year = year;
    this.month = month;
    this.day = day;
    this.datePicker = view;
    
    super.onDateChanged(view, year, month, day);
  }
  
  public static class DateSetListener implements OnDateSetListener {
    private BirthdayPickerDialog dialog = null;
    
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
    {
      logger.debug("DateSetListener.onDateSet: {}", year);
      if(dialog != null) {
        dialog.year = year;
        dialog.month = monthOfYear;
        dialog.day = dayOfMonth;
      }
    }
    
    public void setDialog(BirthdayPickerDialog dialog) {
      this.dialog = dialog;
    }
  }
}
