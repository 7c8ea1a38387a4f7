/*
 * Builds a labelled date picker and a 24-hour time picker inside a parent layout, and reads them
 * back as epoch milliseconds. The pickers and a temporary calendar are static, so getTimeLong
 * reads whichever row was created last. Callers set or clear the temporary calendar through the
 * static accessors. The initial values come from that calendar or from the item's time in GMT.
 */
package app.ui.views;

import android.annotation.SuppressLint;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cyvevex.obneza.mobile.android.core.DPMobileApplication;

import app.sensors.LayoutHelper;
import model.DateTimeItem;
import ui.ErrorHandler;

import java.util.Calendar;
import java.util.TimeZone;

public class DateTimePickerRow extends FrameLayout implements ErrorHandler {
  /**
   * Reassigned on every getTimeLong call and holds nothing between calls.
   */
  private static Calendar calendar;

  /**
   * Overwritten by each new row, so all instances share the pickers created last.
   */
  private static DatePicker datePicker;
  private static TimePicker timePicker;
  /**
   * When set, it supplies the initial picker values and receives the picked date and time, keeping
   * its own time zone and seconds.
   */
  private static Calendar tmpCalendar;

  private DateTimePickerRow(DatePicker datePicker, TimePicker timePicker) {
    super(DPMobileApplication.getCurrentActivity());

    DateTimePickerRow.datePicker = datePicker;
    DateTimePickerRow.timePicker = timePicker;

    setFilterTouchesWhenObscured(true);
  }

  /**
   * Adds the label, then the date picker, then the time picker to parentLayout; the returned row
   * itself is not added.
   */
  public static DateTimePickerRow createPickerRow(DateTimeItem part,
                                                  Calendar dateTimeInfoCalendar,
                                                  LinearLayout parentLayout) {

    final TextView label = ViewFactory.createTextView(DPMobileApplication.getCurrentActivity(), part.getLabel()
                                                                    .getText(),
                                          part.getLabel()
                                              .getStyle(), null);

    label.setPadding(0, LayoutHelper.scaleToScreen(8), 0, LayoutHelper.scaleToScreen(8));

    parentLayout.addView(label);

    final DatePicker datePicker = new DatePicker(DPMobileApplication.getCurrentActivity());
    final TimePicker timePicker = new TimePicker(DPMobileApplication.getCurrentActivity());
    Calendar timePickerCalendar;

    // Only the nullness of dateTimeInfoCalendar is used: a non-null value requires tmpCalendar to
    // be set already.
    if (dateTimeInfoCalendar != null) {
      timePickerCalendar = tmpCalendar;
    } else {
      // Otherwise the item's millis are read in GMT, so a value of 0 shows 1 January 1970 at
      // 00:00.
      timePickerCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
      timePickerCalendar.setTimeInMillis(part.getTimeMillis());
    }

    // Calendar months are zero-based, as DatePicker expects, so no adjustment is needed.
    datePicker.init(timePickerCalendar.get(Calendar.YEAR),
                    timePickerCalendar.get(Calendar.MONTH),
                    timePickerCalendar.get(Calendar.DAY_OF_MONTH),
                    null);

    datePicker.setPadding(ViewFactory.getTitlePadding().getLeft(),
                          ViewFactory.getTitlePadding().getTop(),
                          ViewFactory.getTitlePadding().getRight(),
                          ViewFactory.getTitlePadding().getBottom());

    // The hour comes from HOUR_OF_DAY (0-23), which matches the 24-hour view.
    timePicker.setIs24HourView(Boolean.TRUE);
    timePicker.setHour(timePickerCalendar.get(Calendar.HOUR_OF_DAY));
    timePicker.setMinute(timePickerCalendar.get(Calendar.MINUTE));
    timePicker.setPadding(ViewFactory.getRowPadding().getLeft(),
                          ViewFactory.getRowPadding().getTop(),
                          ViewFactory.getRowPadding().getRight(),
                          ViewFactory.getRowPadding().getBottom());

    DateTimePickerRow dateTimePickerRow = new DateTimePickerRow(	datePicker, timePicker);

    parentLayout.addView(datePicker);
    parentLayout.addView(timePicker);

    return dateTimePickerRow;
  }

  public static void clearTmpCalendar() {
    tmpCalendar = null;
  }

  public static DatePicker getDatePicker() {
    return datePicker;
  }

  public static TimePicker getTimePicker() {
    return timePicker;
  }

  public static Calendar getTmpCalendar() {
    return tmpCalendar;
  }

  public static void setDatePicker(DatePicker datePicker) {
    DateTimePickerRow.datePicker = datePicker;
  }

  public static void setTmpCalendar(Calendar newCalendar) {
    tmpCalendar = newCalendar;
  }
  
  /**
   * 
   * @return time in milliseconds since 1970 as a long
   */
  
  @SuppressLint("NewApi")
  public long getTimeLong() {
    // Seconds and milliseconds keep the current time's values, because set() only changes the
    // fields from year to minute.
    calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

    int hour = timePicker.getHour();
    int minute = timePicker.getMinute();

    // A temporary calendar takes precedence, so the result uses its time zone rather than GMT.
    if (tmpCalendar != null) {
      tmpCalendar.set(datePicker.getYear(),
                      datePicker.getMonth(),
                      datePicker.getDayOfMonth(),
                      hour,
                      minute);

      return tmpCalendar.getTimeInMillis();
    }

    calendar.set(datePicker.getYear(),
                 datePicker.getMonth(),
                 datePicker.getDayOfMonth(),
                 hour,
                 minute);

    return calendar.getTimeInMillis();
  }
}
