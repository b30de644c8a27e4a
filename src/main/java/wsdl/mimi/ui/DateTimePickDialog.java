/*
 * Shows an AlertDialog with a date picker and a time picker, starting from a "yyyy年MM月dd日 HH:mm"
 * string. The positive button writes the chosen value, as "yyyy-MM-dd HH:mm", into a TextView.
 * Both picker listeners route to onDateChanged, which reads both pickers and refreshes the dialog
 * title and the pending dateTime string. dateTime reaches the TextView only when the button is
 * pressed, so cancelling leaves the field untouched.
 */
package wsdl.mimi.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.TimePicker.OnTimeChangedListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import wsdl.mimi.R;

/**
 * 日期时间选择对话框
 * 初始时间格式 "yyyy年MM月dd日 HH:mm"，确定后把 "yyyy-MM-dd HH:mm" 写回文本框
 */
public class DateTimePickDialog implements OnDateChangedListener, OnTimeChangedListener {

	private DatePicker datePicker;
	private TimePicker timePicker;
	private AlertDialog ad;
	/**
	 * Latest picker value in "yyyy-MM-dd HH:mm", kept up to date by onDateChanged.
	 */
	private String dateTime;
	private String initDateTime;
	private Activity activity;

	public DateTimePickDialog(Activity activity, String initDateTime) {
		this.activity = activity;
		this.initDateTime = initDateTime;
	}

	public void dateTimePicKDialog(final TextView inputDate) {
		View dateTimeLayout = activity.getLayoutInflater().inflate(R.layout.datetime_pick, null);
		datePicker = (DatePicker) dateTimeLayout.findViewById(R.id.datepicker);
		timePicker = (TimePicker) dateTimeLayout.findViewById(R.id.timepicker);

		Calendar calendar = Calendar.getInstance();
		try {
			// If parsing fails, the calendar keeps the current time, so the pickers open at now.
			calendar.setTime(new SimpleDateFormat("yyyy年MM月dd日 HH:mm", Locale.CHINA).parse(initDateTime));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), this);
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
		// The listener is attached after the initial hour and minute are set, so those calls
		// cannot reach onDateChanged while ad is still null.
		timePicker.setOnTimeChangedListener(this);

		ad = new AlertDialog.Builder(activity).setTitle(initDateTime).setView(dateTimeLayout)
				.setPositiveButton("设置", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						inputDate.setText(dateTime);
					}
				}).setNegativeButton("取消", null).show();
		// Fills dateTime at once, so pressing the button without touching the pickers still writes
		// the initial value.
		onDateChanged(null, 0, 0, 0);
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		onDateChanged(null, 0, 0, 0);
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		Calendar calendar = Calendar.getInstance();
		// The arguments are ignored and both pickers are read, so a date change keeps the time and
		// a time change keeps the date. Months are zero-based in both DatePicker and Calendar.
		calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
				timePicker.getCurrentHour(), timePicker.getCurrentMinute());
		ad.setTitle(new SimpleDateFormat("yyyy年MM月dd日 HH:mm", Locale.CHINA).format(calendar.getTime()));
		dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(calendar.getTime());
	}
}
