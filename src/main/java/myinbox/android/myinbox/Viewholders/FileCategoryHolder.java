/*
 * Caches the views of one file-category row, including a remove button and a select checkbox, so
 * an adapter can bind them and attach listeners without further lookups.
 */
package myinbox.android.myinbox.Viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import myinbox.android.myinbox.R;

public class FileCategoryHolder extends RecyclerView.ViewHolder {

    public RelativeLayout info;
    public LinearLayout folder;
    public ImageView icon;
    public TextView name;
    public ImageButton remove;
    public CheckBox select;


    public FileCategoryHolder(View v) {
        super(v);
        // The folder field is bound to the category id; each lookup stands alone, so their order
        // does not matter.
        folder = (LinearLayout) v.findViewById(R.id.category);
        info = (RelativeLayout) v.findViewById(R.id.info);
        icon  = (ImageView) v.findViewById(R.id.icon);
        name = (TextView) v.findViewById(R.id.name);
        remove = (ImageButton) v.findViewById(R.id.remove);
        select = (CheckBox) v.findViewById(R.id.select);
    }
}
