/*
 * Shows a list of strings in the platform select_dialog_item row, giving each row a fixed height,
 * white 18sp text, and an icon drawn at its start. Icons pair with items by position, so the icons
 * array needs an entry for every item.
 */
package pk.renredor.alarmo.adapters;

import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import pk.renredor.alarmo.R;

public class IconListAdapter extends ArrayAdapter<String> {

    Context context;
    private List<Integer> iconIds;

    public IconListAdapter(Context context, String[] items, Integer[] icons) {
        super(context, android.R.layout.select_dialog_item, items);
        this.context = context;
        // Arrays.asList wraps the array as a fixed-size list, so position i reads icons[i].
        this.iconIds = Arrays.asList(icons);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        TextView textView = (TextView) view.findViewById(android.R.id.text1);

        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // A freshly created row may have no layout params yet, so new full-width ones are set;
        // otherwise only the height of the existing ones is changed.
        if (null == layoutParams) {
            view.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) context.getResources().getDimension(R.dimen.share_dialog_list_item_height)
            ));
        } else {
            layoutParams.height = (int) context.getResources().getDimension(R.dimen.share_dialog_list_item_height);
        }

        textView.setTextColor(ContextCompat.getColor(getContext(), android.R.color.white));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

        // From API 17 the relative variant puts the icon on the start side, which flips in
        // right-to-left layouts; older versions place it on the left.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(iconIds.get(position), 0, 0, 0);
        } else {
            textView.setCompoundDrawablesWithIntrinsicBounds(iconIds.get(position), 0, 0, 0);
        }

        // Converts 8dp to pixels for the screen density; at density 2.0 this gives 16px.
        textView.setCompoundDrawablePadding(
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getContext().getResources().getDisplayMetrics())
        );

        return view;
    }

}
