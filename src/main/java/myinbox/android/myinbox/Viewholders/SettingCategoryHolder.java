/*
 * Caches one settings category row's views when the holder is created, so an adapter binding a
 * reused row reads them from these fields.
 */
package myinbox.android.myinbox.Viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import myinbox.android.myinbox.R;

/**
 * Child views of one settings category row.
 */
public class SettingCategoryHolder extends RecyclerView.ViewHolder {

    public View category;
    public ImageView icon;
    public TextView title;
    public TextView description;

    public SettingCategoryHolder(View v) {
        super(v);
        // category is the row view as a plain View, without a cast; a missing id leaves a field
        // null.
        category = v.findViewById(R.id.category);
        icon = (ImageView) v.findViewById(R.id.icon);
        title = (TextView) v.findViewById(R.id.title);
        description = (TextView) v.findViewById(R.id.description);
    }
}
