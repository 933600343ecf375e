/*
 * Swipe handling for inbox list rows, as an ItemTouchHelper callback. When a swipe completes it is
 * passed to a listener along with the row's adapter position. While a row is being swiped, its
 * icon and background are restyled from a saved preference, one for each direction. Only
 * InboxHolder rows get styled. For those rows, every callback hands the holder's message layout,
 * not the whole item view, to the default UI util, so only that inner layout moves and the views
 * around it stay in place. Preferences are read again on every draw, so a changed setting shows on
 * the next frame.
 */
package myinbox.android.myinbox.Helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.RelativeLayout;

import myinbox.android.myinbox.R;
import myinbox.android.myinbox.Viewholders.InboxHolder;

/**
 * Gets its drag and swipe direction flags through the constructor and overrides the per-row
 * callbacks so that they work on InboxHolder's message layout.
 */
public class RecyclerviewItemTouchHelper extends ItemTouchHelper.SimpleCallback {

    /**
     * Callback for a finished swipe. It fires once per swipe that ItemTouchHelper accepts, with
     * the direction flag and the position read at that moment.
     */
    public interface RecyclerviewItemTouchListener {
        /**
         * The position can be RecyclerView.NO_POSITION (-1) if the holder's data was changed or
         * removed before the swipe ended, so implementers should check for it before indexing the
         * adapter.
         */
        void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position);
    }

    /**
     * Used only to resolve drawables and colors while drawing, and to open the default shared
     * preferences in the constructor.
     */
    private Context context;
    private RecyclerviewItemTouchHelper.RecyclerviewItemTouchListener listener;
    /**
     * Read on every draw frame for the keys "right" and "left", each holding a string code from
     * "1" to "6" that selects the swipe styling.
     */
    private SharedPreferences preferences;

    /**
     * drag and swipe are ItemTouchHelper direction bit flags, for example 0 for drag and LEFT |
     * RIGHT for swipe. The listener must not be null, because onSwiped calls it without a check.
     */
    public RecyclerviewItemTouchHelper(Context context, int drag, int swipe, RecyclerviewItemTouchHelper.RecyclerviewItemTouchListener listener) {
        super(drag, swipe);
        this.context = context;
        this.listener = listener;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        // Reports every move as accepted but changes no adapter data. This only matters if
        // non-zero drag flags were passed in.
        return true;
    }



    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        // The position is taken from the holder now, after the swipe animation, rather than cached
        // when the swipe began.
        this.listener.onSwiped(viewHolder, direction, viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
        // ItemTouchHelper passes a null holder when the interaction returns to idle. Rows of other
        // holder types get no selection handling, because super is not called.
        if(viewHolder != null && viewHolder instanceof InboxHolder) {
            final RelativeLayout message = ((InboxHolder) viewHolder).message;
            // Passes the message layout so that selection handling applies to the same view that
            // onChildDraw and clearView move.
            getDefaultUIUtil().onSelected(message);
        }
    }

    @Override
    public void onChildDrawOver(@NonNull Canvas c, @NonNull RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if(viewHolder instanceof InboxHolder) {
            InboxHolder inboxHolder = ((InboxHolder)viewHolder);
            final RelativeLayout message = inboxHolder.message;
            // A positive dX means the row moved right and uncovered its left side, so iconLeft is
            // shown and the "right" preference is used. If dX is exactly 0, neither branch runs
            // and the icons keep whatever state the last frame left.
            if (dX > 0) {
                // "1" is the fallback when nothing is saved, which gives delete styling. For
                // example, a saved "2" with dX = 120 gives the archive drawable tinted
                // icon_archive on background_archive.
                String color = preferences.getString("right","1");
                inboxHolder.iconLeft.setVisibility(View.VISIBLE);
                inboxHolder.iconRight.setVisibility(View.GONE);
                    // A code outside "1"–"6" matches no case. The visibility change above still
                    // happens, but the icon drawable, tint and background keep their earlier
                    // values.
                    switch(color){
                        case "1" :
                            inboxHolder.iconLeft.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_delete));
                            inboxHolder.iconLeft.setColorFilter(context.getResources().getColor(R.color.icon_delete));
                            inboxHolder.swipeBackground.setBackgroundColor(context.getResources().getColor(R.color.background_delete));
                            break;
                        case "2" :
                            inboxHolder.iconLeft.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_archive));
                            inboxHolder.iconLeft.setColorFilter(context.getResources().getColor(R.color.icon_archive));
                            inboxHolder.swipeBackground.setBackgroundColor(context.getResources().getColor(R.color.background_archive));
                            break;
                        case "3" :
                            inboxHolder.iconLeft.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_timer));
                            inboxHolder.iconLeft.setColorFilter(context.getResources().getColor(R.color.icon_snooze));
                            inboxHolder.swipeBackground.setBackgroundColor(context.getResources().getColor(R.color.background_snooze));
                            break;
                        case "4" :
                            inboxHolder.iconLeft.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_forward));
                            inboxHolder.iconLeft.setColorFilter(context.getResources().getColor(R.color.icon_forward));
                            inboxHolder.swipeBackground.setBackgroundColor(context.getResources().getColor(R.color.background_forward));
                            break;
                        case "5" :
                            inboxHolder.iconLeft.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_markunread));
                            inboxHolder.iconLeft.setColorFilter(context.getResources().getColor(R.color.icon_read));
                            inboxHolder.swipeBackground.setBackgroundColor(context.getResources().getColor(R.color.background_read));
                            break;
                        // Code "6" pairs the ic_none drawable with the archive tint and
                        // background.
                        case "6" :
                            inboxHolder.iconLeft.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_none));
                            inboxHolder.iconLeft.setColorFilter(context.getResources().getColor(R.color.icon_archive));
                            inboxHolder.swipeBackground.setBackgroundColor(context.getResources().getColor(R.color.background_archive));
                            break;
                    }

            } else if(dX < 0) {
                // The same as the rightward branch, but with the "left" preference and iconRight,
                // because a negative dX uncovers the row's right side.
                String color = preferences.getString("left","1");
                inboxHolder.iconRight.setVisibility(View.VISIBLE);
                inboxHolder.iconLeft.setVisibility(View.GONE);
                switch(color){
                    case "1" :
                        inboxHolder.iconRight.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_delete));
                        inboxHolder.iconRight.setColorFilter(context.getResources().getColor(R.color.icon_delete));
                        inboxHolder.swipeBackground.setBackgroundColor(context.getResources().getColor(R.color.background_delete));
                        break;
                    case "2" :
                        inboxHolder.iconRight.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_archive));
                        inboxHolder.iconRight.setColorFilter(context.getResources().getColor(R.color.icon_archive));
                        inboxHolder.swipeBackground.setBackgroundColor(context.getResources().getColor(R.color.background_archive));
                        break;
                    case "3" :
                        inboxHolder.iconRight.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_timer));
                        inboxHolder.iconRight.setColorFilter(context.getResources().getColor(R.color.icon_snooze));
                        inboxHolder.swipeBackground.setBackgroundColor(context.getResources().getColor(R.color.background_snooze));
                        break;
                    case "4" :
                        inboxHolder.iconRight.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_forward));
                        inboxHolder.iconRight.setColorFilter(context.getResources().getColor(R.color.icon_forward));
                        inboxHolder.swipeBackground.setBackgroundColor(context.getResources().getColor(R.color.background_forward));
                        break;
                    case "5" :
                        inboxHolder.iconRight.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_markunread));
                        inboxHolder.iconRight.setColorFilter(context.getResources().getColor(R.color.icon_read));
                        inboxHolder.swipeBackground.setBackgroundColor(context.getResources().getColor(R.color.background_read));
                        break;
                    case "6" :
                        inboxHolder.iconRight.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_none));
                        inboxHolder.iconRight.setColorFilter(context.getResources().getColor(R.color.icon_archive));
                        inboxHolder.swipeBackground.setBackgroundColor(context.getResources().getColor(R.color.background_archive));
                        break;
                }
            }
            // Draw-over for the message layout only, so the overlay lines up with the view that
            // onChildDraw moves.
            getDefaultUIUtil().onDrawOver(c, recyclerView, message, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if(viewHolder instanceof InboxHolder) {

            InboxHolder inboxHolder = ((InboxHolder)viewHolder);
            final RelativeLayout message = inboxHolder.message;
            // Repeats the direction check and the preference lookup from onChildDrawOver. Any
            // change to the codes or styling must be made in both methods, or the two drawing
            // passes will disagree.
            if (dX > 0) {
                String color = preferences.getString("right","1");
                inboxHolder.iconLeft.setVisibility(View.VISIBLE);
                inboxHolder.iconRight.setVisibility(View.GONE);
                switch(color){
                    case "1" :
                        inboxHolder.iconLeft.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_delete));
                        inboxHolder.iconLeft.setColorFilter(context.getResources().getColor(R.color.icon_delete));
                        inboxHolder.swipeBackground.setBackgroundColor(context.getResources().getColor(R.color.background_delete));
                        break;
                    case "2" :
                        inboxHolder.iconLeft.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_archive));
                        inboxHolder.iconLeft.setColorFilter(context.getResources().getColor(R.color.icon_archive));
                        inboxHolder.swipeBackground.setBackgroundColor(context.getResources().getColor(R.color.background_archive));
                        break;
                    case "3" :
                        inboxHolder.iconLeft.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_timer));
                        inboxHolder.iconLeft.setColorFilter(context.getResources().getColor(R.color.icon_snooze));
                        inboxHolder.swipeBackground.setBackgroundColor(context.getResources().getColor(R.color.background_snooze));
                        break;
                    case "4" :
                        inboxHolder.iconLeft.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_forward));
                        inboxHolder.iconLeft.setColorFilter(context.getResources().getColor(R.color.icon_forward));
                        inboxHolder.swipeBackground.setBackgroundColor(context.getResources().getColor(R.color.background_forward));
                        break;
                    case "5" :
                        inboxHolder.iconLeft.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_markunread));
                        inboxHolder.iconLeft.setColorFilter(context.getResources().getColor(R.color.icon_read));
                        inboxHolder.swipeBackground.setBackgroundColor(context.getResources().getColor(R.color.background_read));
                        break;
                    case "6" :
                        inboxHolder.iconLeft.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_none));
                        inboxHolder.iconLeft.setColorFilter(context.getResources().getColor(R.color.icon_archive));
                        inboxHolder.swipeBackground.setBackgroundColor(context.getResources().getColor(R.color.background_archive));
                        break;
                }
            } else if (dX < 0) {
                // A leftward swipe reads "left" and falls back to "1" (delete), the same as the
                // rightward case.
                String color = preferences.getString("left","1");
                inboxHolder.iconRight.setVisibility(View.VISIBLE);
                inboxHolder.iconLeft.setVisibility(View.GONE);
                switch(color){
                    case "1" :
                        inboxHolder.iconRight.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_delete));
                        inboxHolder.iconRight.setColorFilter(context.getResources().getColor(R.color.icon_delete));
                        inboxHolder.swipeBackground.setBackgroundColor(context.getResources().getColor(R.color.background_delete));
                        break;
                    case "2" :
                        inboxHolder.iconRight.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_archive));
                        inboxHolder.iconRight.setColorFilter(context.getResources().getColor(R.color.icon_archive));
                        inboxHolder.swipeBackground.setBackgroundColor(context.getResources().getColor(R.color.background_archive));
                        break;
                    case "3" :
                        inboxHolder.iconRight.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_timer));
                        inboxHolder.iconRight.setColorFilter(context.getResources().getColor(R.color.icon_snooze));
                        inboxHolder.swipeBackground.setBackgroundColor(context.getResources().getColor(R.color.background_snooze));
                        break;
                    case "4" :
                        inboxHolder.iconRight.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_forward));
                        inboxHolder.iconRight.setColorFilter(context.getResources().getColor(R.color.icon_forward));
                        inboxHolder.swipeBackground.setBackgroundColor(context.getResources().getColor(R.color.background_forward));
                        break;
                    case "5" :
                        inboxHolder.iconRight.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_markunread));
                        inboxHolder.iconRight.setColorFilter(context.getResources().getColor(R.color.icon_read));
                        inboxHolder.swipeBackground.setBackgroundColor(context.getResources().getColor(R.color.background_read));
                        break;
                    case "6" :
                        inboxHolder.iconRight.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_none));
                        inboxHolder.iconRight.setColorFilter(context.getResources().getColor(R.color.icon_archive));
                        inboxHolder.swipeBackground.setBackgroundColor(context.getResources().getColor(R.color.background_archive));
                        break;
                }
            }
            // The default UI util moves the message layout horizontally by dX, so the final
            // position of the moved view comes from this call.
            getDefaultUIUtil().onDraw(c, recyclerView, message, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // Runs when a swipe finishes or is cancelled. Resetting the message layout keeps a
        // recycled holder from keeping a leftover offset. Icon visibility and the background color
        // are not reset and stay as the last frame set them.
        if(viewHolder instanceof InboxHolder) {
            final RelativeLayout message = ((InboxHolder)viewHolder).message;
            getDefaultUIUtil().clearView(message);
        }
    }

    @Override
    public int convertToAbsoluteDirection(int flags, int layoutDirection) {
        // Delegates unchanged to the default, which maps relative START/END flags to LEFT/RIGHT
        // based on the layout direction.
        return super.convertToAbsoluteDirection(flags, layoutDirection);
    }
}
