package myinbox.android.myinbox.Viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import myinbox.android.myinbox.R;

/**
 * Child views of one folder row, from either the folder or the add_folder layout. count exists
 * only in the first and select only in the second, so the other one is null.
 */
public class FolderHolder extends RecyclerView.ViewHolder {

    public View folder;
    public View info;
    public ImageView icon;
    public TextView name;
    public TextView count;
    public CheckBox select;

    public FolderHolder(View v) {
        super(v);
        // The folder field is bound to R.id.category, the row id both layouts share.
        folder = v.findViewById(R.id.category);
        info = v.findViewById(R.id.info);
        icon = (ImageView) v.findViewById(R.id.icon);
        name = (TextView) v.findViewById(R.id.name);
        count = (TextView) v.findViewById(R.id.count);
        select = (CheckBox) v.findViewById(R.id.select);
    }
}
