/*
 * Binds each Alarm in the list to a row showing its time, AM/PM marker, title, days, an icon for
 * how it is turned off, and a checkbox-style button for whether it is enabled. Each row's layout
 * is tagged with the alarm's database id, found by walking the database cursor to the same
 * position, so the list order must match the order getAllAlarms returns. Tapping the button
 * toggles the status in AlarmDatabase, flips the row's look and tag, removes child alarms when
 * disabling, then recomputes the upcoming alarm and refreshes the main screen's label.
 */
package pk.renredor.alarmo.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import pk.renredor.alarmo.R;
import pk.renredor.alarmo.activity.MainActivity;
import pk.renredor.alarmo.library.alarm.Alarm;
import pk.renredor.alarmo.library.alarm.NextAlarmResolver;
import pk.renredor.alarmo.library.AlarmDatabase;

public class AlarmAdapter extends ArrayAdapter<Alarm> {
    public AlarmAdapter(Context context, ArrayList<Alarm> alarms) {
        super(context, 0, alarms);
    }

    @Override
    public View getView(final int position, View row, ViewGroup parent) {

        final Alarm alarm = getItem(position);

        // A recycled row comes back with its old contents, so every view below is reset on each
        // call, not only after inflating.
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.listview_alarm_row, parent, false);

        }

        TextView timeText = (TextView) row.findViewById(R.id.tv_time);
        TextView ampmBox = (TextView) row.findViewById(R.id.tv_am_pm);
        TextView tvTitle = (TextView) row.findViewById(R.id.tv_title);
        TextView daysTextBox = (TextView) row.findViewById(R.id.tv_days);
        ImageButton offImageButton = (ImageButton) row.findViewById(R.id.imageButton3);
        // An offMethod other than these three leaves whatever icon the recycled row showed before.
        if (alarm.offMethod.equals("default")) {
            offImageButton.setImageResource(R.drawable.default_alarm_list);
        } else if (alarm.offMethod.equals("shake")) {
            offImageButton.setImageResource(R.drawable.shake_list);
        } else if (alarm.offMethod.equals("math")) {
            offImageButton.setImageResource(R.drawable.solve_math_problem_list_new);
        }
        final ImageButton imgBtn = (ImageButton) row.findViewById(R.id.imageButton);
        final LinearLayout llForListView = (LinearLayout) row.findViewById(R.id.l);
        // The id is stored as a String; the click handler reads it back, and the disable path
        // parses it to an int, so it must be numeric there.
        llForListView.setTag(getAlarmIdAt(position));
        Log.d("this", "time for am pm " + alarm.formatTime());
        timeText.setText(alarm.formatTime());
        tvTitle.setText(alarm.title);
        daysTextBox.setText(alarm.formatDays());

        if (alarm.am) {
            ampmBox.setText("AM");
        } else
            ampmBox.setText("PM");

        // Status "0" means off: transparent background, empty box, tag "false"; any other status
        // value is shown as on.
        if (alarm.status.equals("0")) {

            row.setBackgroundColor(Color.TRANSPARENT);
            imgBtn.setImageResource(R.drawable.home_icon_listview_checkbox_without_tick);
            imgBtn.setTag("false");

        } else {
            row.setBackgroundColor(Color.WHITE);
            imgBtn.setImageResource(R.drawable.home_icon_listview_checkbox_with_tick);
            imgBtn.setTag("true");
        }

        // The anonymous listener needs an effectively final reference, and row was reassigned
        // above.
        final View finalRow = row;
        imgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.d("this", "checking_is in imgbtn listener ");
                AlarmDatabase db = new AlarmDatabase(getContext());
                db.logAlarms();
                // The visual toggle below follows the button's own tag, not anything returned from
                // the database.
                db.changeStatus(
                        (String) llForListView.getTag(),
                        alarm
                );
                db.logAlarms();
                // A tag of "false" means the alarm was off and is now being turned on.
                if (v.getTag() == "false") {
                    finalRow.setBackgroundColor(Color.WHITE);
                    imgBtn.setImageResource(R.drawable.home_icon_listview_checkbox_with_tick);
                    v.setTag("true");


                } else {
                    finalRow.setBackgroundColor(Color.TRANSPARENT);
                    imgBtn.setImageResource(R.drawable.home_icon_listview_checkbox_without_tick);
                    v.setTag("false");
                    // Turning an alarm off also deletes its child alarms, looked up by the parsed
                    // id.
                    new Alarm().deleteChildAlarms(getContext(), Integer.parseInt((String) llForListView.getTag()));
                }

                // After either branch, the next-alarm computation runs again so the label on
                // MainActivity matches the new statuses.
                NextAlarmResolver nextAlarmResolver = new NextAlarmResolver();
                nextAlarmResolver.updateUpcomingAlarm(getContext());
                MainActivity.updateNextAlarmLabel();

            }
        });


        return row;
    }


    // Returns the id of the alarm stored at the given list position, or "null" if there is none.
    private String getAlarmIdAt(int indexToFetch) {
        String res = "null";
        AlarmDatabase db = new AlarmDatabase(getContext());
        Cursor l = db.getAllAlarms();
        // The loop counts rows from the first, and when the count equals the requested position it
        // returns column 0 of that row; for example, position 2 reads the third row. The cursor is
        // closed both on that early return and after the loop.
        if (l.moveToFirst()) {
            int index = 0;
            do {

                Log.d("this", "l.getT1 " + indexToFetch + " " + index);
                if (indexToFetch == index) {
                    Log.d("this", "l.getT2 " + indexToFetch + " " + index);
                    String id = l.getString(0);
                    l.close();
                    return id;
                }
                index++;
            } while (l.moveToNext());
        }
        l.close();
        return res;
    }
}
