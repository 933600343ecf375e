/*
 * Shows a paged list of files as one stream of three row kinds: date headers, shared links and
 * file rows, chosen per item by isDate and isLink. Each file and link row draws a bottom border
 * unless a date header or the end of the list follows it, so each day's group ends without a
 * divider. setLoadMore attaches a scroll listener that asks the listener for more items near the
 * end. Its loading flag keeps one request open until the list grows. Taps, long taps and the more
 * button go to the listener by position.
 */
package myinbox.android.myinbox.Adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import myinbox.android.myinbox.Dataclasses.File;
import myinbox.android.myinbox.R;
import myinbox.android.myinbox.Viewholders.DateHolder;
import myinbox.android.myinbox.Viewholders.FileHolder;
import myinbox.android.myinbox.Viewholders.LinkHolder;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class FileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private List<File> files;
    private onItemClickListener listener;
    /**
     * Chooses the night or day border drawable. It is read only at bind time, so a change shows
     * once rows are rebound.
     */
    private boolean darkMode;
    /**
     * True while a load-more request is out, and cleared once the item count passes loadingFrom.
     */
    private boolean loading;
    /**
     * Item count at the moment of the last load-more request.
     */
    private int loadingFrom;
    /**
     * How close to the end, in rows, the last visible row may come before more items are
     * requested.
     */
    private int visibleThreshold = 5;

    public FileAdapter(Context context, List<File> files){
        loading = false;
        this.context = context;
        this.files = files;
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    public interface onItemClickListener{
        void onItemClick(int position, View view);
        void onItemLongClick(int position, View view);
        void onLoadMore();
    }

    public void setListener(onItemClickListener listener){
        this.listener = listener;
    }

    public void setDarkMode(boolean darkMode){
        this.darkMode = darkMode;
    }

    /**
     * The view must use a LinearLayoutManager, or the cast fails. The manager is read once here,
     * so a later change of layout manager is not seen.
     */
    public void setLoadMore(final RecyclerView recyclerView){
        final LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);
                // The check is against the adapter currently attached to the view, so load-more
                // requests fire only while a FileAdapter is shown there.
                if(recyclerView.getAdapter() instanceof FileAdapter) {
                    int totalItemCount = manager.getItemCount();
                    int lastVisibleItem = manager.findLastVisibleItemPosition();
                    // A request is over once the list has grown past the count it was made at.
                    if (loading && totalItemCount > loadingFrom) {
                        loading = false;
                    }
                    // With 40 items and the last visible at 35, 40 <= 40 triggers a request.
                    // loading then blocks further calls from this listener until more rows come.
                    if (!loading && (totalItemCount <= (lastVisibleItem + visibleThreshold))) {
                        listener.onLoadMore();
                        loading = true;
                        loadingFrom = totalItemCount;
                    }
                }
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // A date flag wins over a link flag, and an item with neither is a file row. The numbers
        // 1, 2 and 0 must match the cases in onCreateViewHolder and onBindViewHolder.
        if(files.get(position).isDate()){
            return 1;
        }else if(files.get(position).isLink()){
            return 2;
        }else{
            return 0;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Only the three types that getItemViewType yields are handled.
        switch (i){
            case 0:
                return new FileHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.file, viewGroup, false));
            case 1:
                return new DateHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.date, viewGroup, false));
            case 2:
                return new LinkHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.link, viewGroup, false));
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, final int i) {
        if(viewHolder.getItemViewType() == 0) {
            final FileHolder holder = (FileHolder) viewHolder;
            holder.file.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(i, v);
                }
            });
            // A long press and a tap on more both call onItemLongClick with the more button as the
            // anchor view.
            holder.file.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    listener.onItemLongClick(i, holder.more);
                    return true;
                }
            });
            holder.more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemLongClick(i, holder.more);
                }
            });

            holder.preview.setImageResource(files.get(i).getIcon());
            // The date string must match this pattern, or Joda's parse throws. Only hour and
            // minute are shown, each padded to two digits, so "2020-01-02 09:05:33" shows "09:05".
            DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
            DateTime dateTime = formatter.parseDateTime(files.get(i).getDate());
            int hour = dateTime.getHourOfDay();
            String h = hour < 10 ? "0" + String.valueOf(hour) : String.valueOf(hour);

            int minute = dateTime.getMinuteOfHour();
            String m = minute < 10 ? "0" + String.valueOf(minute) : String.valueOf(minute);

            holder.time.setText(h + ":" + m);
            holder.name.setText(files.get(i).getName());

            // Sizes use integer division. 2,621,440 bytes gives 2560 KB, which is over 1000, so it
            // shows "2 MB". 512,000 bytes gives "500 KB".
            long kb = files.get(i).getSize() / 1024;
            if (kb > 1000) {
                long mb = kb / 1024;
                holder.size.setText(String.valueOf(mb) + " MB");
            } else {
                holder.size.setText(String.valueOf(kb) + " KB");
            }

            holder.sender.setText("by " + files.get(i).getSender());

            // The border is set or cleared in every case, because a recycled holder keeps the
            // background of its last row. The last row and any row before a date header get no
            // border.
            if (i < getItemCount() - 1) {
                if (!files.get(i + 1).isDate()) {
                    if (darkMode) {
                        holder.info.setBackground(context.getResources().getDrawable(R.drawable.night_border));
                    } else {
                        holder.info.setBackground(context.getResources().getDrawable(R.drawable.day_border));
                    }
                } else {
                    holder.info.setBackground(null);
                }
            } else {
                holder.info.setBackground(null);
            }
        }else if(viewHolder.getItemViewType() == 1){
            final DateHolder holder = (DateHolder) viewHolder;
            // Header rows only show their text and take no clicks.
            holder.date.setText(files.get(i).getDateText());
        }else if(viewHolder.getItemViewType() == 2){
            final LinkHolder holder = (LinkHolder) viewHolder;

            holder.title.setText(files.get(i).getTitle());
            holder.description.setText(files.get(i).getDescription());
            holder.url.setText(files.get(i).getUrl());

            // Link rows follow the same border rule as file rows.
            if(i < getItemCount() - 1){
                if(!files.get(i+1).isDate()) {
                    if (darkMode) {
                        holder.info.setBackground(context.getResources().getDrawable(R.drawable.night_border));
                    } else {
                        holder.info.setBackground(context.getResources().getDrawable(R.drawable.day_border));
                    }
                }else{
                    holder.info.setBackground(null);
                }
            }else{
                holder.info.setBackground(null);
            }
        }
    }
}
