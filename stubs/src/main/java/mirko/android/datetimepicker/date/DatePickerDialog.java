// Stand-in for the datetimepicker library's DatePickerDialog: a DialogFragment that shows the
// platform's date picker on the given date and passes the chosen date (month 0-based) to the
// listener.
package mirko.android.datetimepicker.date;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

public class DatePickerDialog extends DialogFragment {

    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth);
    }

    private OnDateSetListener listener;

    public static DatePickerDialog newInstance(OnDateSetListener listener, int year, int month, int day) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.listener = listener;
        Bundle args = new Bundle();
        args.putInt("year", year);
        args.putInt("month", month);
        args.putInt("day", day);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The platform's date picker dialog is shown here, not the datetimepicker library's own
        // calendar and year views.
        return new android.app.DatePickerDialog(getActivity(),
                new android.app.DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        if (listener != null) {
                            listener.onDateSet(DatePickerDialog.this, year, month, dayOfMonth);
                        }
                    }
                }, args.getInt("year"), args.getInt("month"), args.getInt("day"));
    }
}
