/*
 * Binds a paged list of Inbox items to a view that mixes message rows, date headers, unsubscribe
 * prompts, advertisements and a loading row. getItemViewType turns each item's flags into a type
 * number, onCreateViewHolder inflates the matching layout and onBindViewHolder fills it; an item
 * not yet paged in gets type -1 and the loading layout. For messages it builds the sender name and
 * a lettered avatar, formats the received day and month, bolds unread mail and nests a
 * MessageAttachmentAdapter for attachments. Taps and long presses go to the listener and, while
 * selecting, flip the avatar with a two-step scale animation. The actionMode, selectable and
 * darkMode flags are read when a row is bound or tapped, so a change shows on rows bound or tapped
 * after it.
 */
package myinbox.android.myinbox.Adapters;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.arch.paging.PagedListAdapter;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.squareup.picasso.Picasso;

import java.text.DateFormatSymbols;
import java.util.List;

import myinbox.android.myinbox.Dataclasses.Inbox;
import myinbox.android.myinbox.Dataclasses.MessageAttachment;
import myinbox.android.myinbox.R;
import myinbox.android.myinbox.Viewholders.AdvertisementHolder;
import myinbox.android.myinbox.Viewholders.DateHolder;
import myinbox.android.myinbox.Viewholders.InboxHolder;
import myinbox.android.myinbox.Viewholders.LoadingHolder;
import myinbox.android.myinbox.Viewholders.UnsubscribeHolder;

import org.joda.time.DateTime;
import org.joda.time.IllegalInstantException;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class InboxAdapter extends PagedListAdapter<Inbox, RecyclerView.ViewHolder> {

    private onItemClickListener listener;
    private Context context;
    /**
     * While true, taps on a message or on one of its attachments toggle selection instead of
     * opening.
     */
    private boolean actionMode;
    private boolean darkMode;
    private boolean loading = false;
    /**
     * Decides whether a long press or an avatar tap starts or toggles a selection.
     */
    private boolean selectable;

    public InboxAdapter(Context context) {
        // Inbox.DIFF_CALLBACK lets the paging adapter compare old and new lists when a new
        // PagedList is submitted.
        super(Inbox.DIFF_CALLBACK);
        this.context = context;
    }

    public interface onItemClickListener {
        void onItemClick(int position);
        void onAttachmentClick(int position, long id, String name, String type, String data, String attachmentId, String path);
        void onItemLongClick(int position);
    }

    public void setListener(onItemClickListener listener) {
        this.listener = listener;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public void setActionMode(boolean actionMode) {
        this.actionMode = actionMode;
    }

    public void setDarkMode(boolean darkMode) {
        this.darkMode = darkMode;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public boolean isLoading() {
        return loading;
    }

    @Override
    public int getItemViewType(int position) {
        Inbox item = getItem(position);

        // The flags are tested in the order date, unsubscribe, ad, loading, so an item with
        // several flags set takes the first match. getItem returns null for a placeholder not
        // loaded yet, which gets -1.
        if (item != null) {
            if (item.isDate()) {
                return 1;
            } else if (item.isUnsubscribe()) {
                return 2;
            } else if (item.isAd()) {
                return 3;
            } else if (item.isLoading()) {
                return 4;
            } else {
                return 0;
            }

        } else {
            return -1;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Log.d("My Inbox", String.valueOf(viewType));

        // Types 0 to 4 each get their own holder; -1 or any other value falls through to the
        // loading layout after the switch.
        switch (viewType) {
            case 0:
                return new InboxHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.message, parent, false));

            case 1:
                return new DateHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.date, parent, false));

            case 2:
                return new UnsubscribeHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.unsubscribe, parent, false));

            case 3:
                return new AdvertisementHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.advertisement, parent, false));
            case 4:
                return new LoadingHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.load_more, parent, false));
        }

        return new LoadingHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.load_more, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder viewHolder, final int position) {
        if (viewHolder != null) {
            // Only types 0 to 3 are filled with data; the loading row is shown as inflated.
            if (viewHolder.getItemViewType() == 0) {
                final InboxHolder holder = (InboxHolder) viewHolder;
                final Inbox item = getItem(position);

                if (item != null) {
                    // Both branches set background and avatar views because a recycled holder
                    // keeps those of its previous row. Selected rows show the check mark in place
                    // of both avatars; for unselected rows the picture-or-letters choice further
                    // down decides which avatar stays.
                    if (item.isSelected()) {
                        if (darkMode) {
                            holder.message.setBackgroundColor(context.getResources().getColor(R.color.night_selected));
                        } else {
                            holder.message.setBackgroundColor(context.getResources().getColor(R.color.day_selected));
                        }
                        holder.selected.setVisibility(View.VISIBLE);
                        holder.profilePicture.setVisibility(View.GONE);
                        holder.generated.setVisibility(View.GONE);
                    } else {
                        if (darkMode) {
                            holder.message.setBackgroundColor(context.getResources().getColor(R.color.night_background));
                        } else {
                            holder.message.setBackgroundColor(context.getResources().getColor(R.color.day_background));
                        }

                        holder.selected.setVisibility(View.GONE);
                        holder.profilePicture.setVisibility(View.VISIBLE);
                    }

                    // Reports the holder's current adapter position to the listener, then flips
                    // the avatar using the position captured at bind time.
                    holder.pictureHolder.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (selectable) {
                                listener.onItemLongClick(viewHolder.getAdapterPosition());
                                flip(position, holder);
                            }
                        }
                    });

                    // The sender shown is the first comma-separated entry. 'Ann Lee <addr>, Bob'
                    // gives 'Ann Lee <addr>', cut at ' <' to 'Ann Lee'; a bare '<addr>' only loses
                    // its brackets and becomes 'addr'.
                    String name = item.getSenders().split(",")[0];

                    if (name.contains(" <")) {
                        name = name.substring(0, name.indexOf(" <"));
                    } else if (name.contains("<")) {
                        name = name.replace("<", "").replace(">", "");
                    }

                    // Without a picture, a lettered circle is built from the name's first
                    // character and the character after its last space: 'Ann Lee' gives 'AL',
                    // while 'Ann' and 'Ann ' give just 'A' because no character follows a space.
                    if (item.getProfilePicture() == null) {
                        holder.generated.setVisibility(View.VISIBLE);
                        holder.profilePicture.setVisibility(View.GONE);
                        String firstChar = name.substring(0, 1);
                        int lastSpace = name.lastIndexOf(" ");
                        String secondChar = "";
                        if (lastSpace > -1 && name.length() >= lastSpace + 2) {
                            secondChar = name.substring(lastSpace + 1, lastSpace + 2);
                        }
                        holder.firstChars.setText(new String(firstChar + secondChar).toUpperCase());
                        // mutate() gives this row its own drawable state, so setting the color
                        // does not recolor other views that use the same circle resource.
                        GradientDrawable background = (GradientDrawable) context.getResources().getDrawable(R.drawable.circle).mutate();
                        String letters = "abcdefghijklmnopqrstuvwxyz";
                        int index = letters.indexOf(firstChar.toLowerCase());

                        // The circle color comes from the first letter's place in the alphabet: a
                        // to f (0 to 5) color a, g to k color b, l to p color c, q to u color d, v
                        // to z color e. A first character outside a to z gives -1 and so color a.
                        if (index <= 5) {
                            background.setColor(context.getResources().getColor(R.color.a));
                        } else if (index <= 10) {
                            background.setColor(context.getResources().getColor(R.color.b));
                        } else if (index <= 15) {
                            background.setColor(context.getResources().getColor(R.color.c));
                        } else if (index <= 20) {
                            background.setColor(context.getResources().getColor(R.color.d));
                        } else {
                            background.setColor(context.getResources().getColor(R.color.e));
                        }

                        holder.generated.setBackground(background);
                    } else {
                        holder.generated.setVisibility(View.GONE);
                        holder.profilePicture.setVisibility(View.VISIBLE);
                        // Picasso loads the picture asynchronously into the image view.
                        Picasso.get().load(item.getProfilePicture()).into(holder.profilePicture);
                    }

                    holder.message.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Outside action mode a tap opens the message; inside it the tap
                            // toggles selection like a long press.
                            if (!actionMode) {
                                listener.onItemClick(viewHolder.getAdapterPosition());
                            } else {
                                listener.onItemLongClick(viewHolder.getAdapterPosition());
                                flip(position, holder);
                            }
                        }
                    });

                    holder.message.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            // Returns true only when it handled the press, so with selection off
                            // the long press is not consumed.
                            if (selectable) {
                                listener.onItemLongClick(viewHolder.getAdapterPosition());
                                flip(position, holder);
                                return true;
                            }

                            return false;
                        }
                    });

                    String paramDateTime = item.getLastReceivedAt();
                    DateTime dateTime;

                    // The received time is parsed as local time in the device's default time zone.
                    DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
                    try {
                        dateTime = formatter.parseDateTime(paramDateTime);
                    } catch (IllegalInstantException e) {
                        Log.d("My Inbox", "Error at: " + item.getSubject());
                        dateTime = null;
                        e.printStackTrace();
                    }

                    // The local time does not exist in the default zone; retry with a fixed hour
                    if (dateTime == null) {
                        // Only day and month are shown, so replacing the hour does not change the
                        // displayed text.
                        dateTime = formatter.parseLocalDateTime(paramDateTime).withHourOfDay(3).toDateTime();
                    }

                    // Day of month without padding followed by the full month name from the
                    // default locale; month 3 reads getMonths()[2].
                    String dateText = String.format("%01d", dateTime.getDayOfMonth()) + " " +
                            (new DateFormatSymbols().getMonths()[dateTime.getMonthOfYear() - 1]);
                    holder.time.setText(dateText);

                    holder.name.setText(name);
                    holder.subject.setText(item.getSubject());
                    // The snippet is rendered as HTML, so entities and tags in it show as
                    // characters and styling.
                    holder.snippet.setText(Html.fromHtml(item.getSnippet()));

                    // isOpened is an int and only 0 counts as unread. Both branches set the
                    // typeface because a recycled holder keeps the one from its previous row.
                    if (item.isOpened() == 0) {
                        holder.name.setTypeface(Typeface.DEFAULT_BOLD);
                        holder.subject.setTypeface(Typeface.DEFAULT_BOLD);
                    } else {
                        holder.name.setTypeface(Typeface.DEFAULT);
                        holder.subject.setTypeface(Typeface.DEFAULT);
                    }

                    final List<MessageAttachment> attachments = item.getAttachments();

                    // A new horizontal MessageAttachmentAdapter over the item's own attachment
                    // list is created on every bind of a row with attachments.
                    if (attachments.size() > 0) {
                        holder.attachments.setVisibility(View.VISIBLE);

                        holder.attachments.setHasFixedSize(true);
                        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
                        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

                        holder.attachments.setLayoutManager(layoutManager);
                        MessageAttachmentAdapter messageAttachmentAdapter = new MessageAttachmentAdapter(context, attachments);
                        messageAttachmentAdapter.setListener(new MessageAttachmentAdapter.onItemClickListener() {
                            @Override
                            public void onItemClick(int attachmentPosition) {
                                // In action mode an attachment tap toggles selection of the whole
                                // message; otherwise the attachment's fields go to
                                // onAttachmentClick with the message's bound position.
                                if (!actionMode) {
                                    long id = attachments.get(attachmentPosition).getId();
                                    String name = attachments.get(attachmentPosition).getName();
                                    String type = attachments.get(attachmentPosition).getType();
                                    String data = attachments.get(attachmentPosition).getData();
                                    String attachmentId = attachments.get(attachmentPosition).getAttachmentId();
                                    String path = attachments.get(attachmentPosition).getPath();

                                    listener.onAttachmentClick(position, id, name, type, data, attachmentId, path);
                                } else {
                                    listener.onItemLongClick(position);
                                    flip(position, holder);
                                }
                            }

                            @Override
                            public void onItemLongClick(int attachmentPosition) {

                            }
                        });
                        holder.attachments.setAdapter(messageAttachmentAdapter);
                    } else {
                        holder.attachments.setVisibility(View.GONE);
                    }

                    // Every row but the last gets a day or night border; the last one gets none.
                    if (position < getItemCount() - 1) {
                        if (darkMode) {
                            holder.info.setBackground(context.getResources().getDrawable(R.drawable.night_border));
                        } else {
                            holder.info.setBackground(context.getResources().getDrawable(R.drawable.day_border));
                        }
                    } else {
                        holder.info.setBackground(null);
                    }
                }

            } else if (viewHolder.getItemViewType() == 1) {
                DateHolder holder = (DateHolder) viewHolder;
                Inbox item = getItem(position);

                if (item != null) {
                    holder.date.setText(item.getDateText());
                }

            } else if (viewHolder.getItemViewType() == 2) {
                UnsubscribeHolder holder = (UnsubscribeHolder) viewHolder;
                final Inbox item = getItem(position);

                if (item != null) {
                    holder.name.setText(item.getName());
                    holder.snippet.setText(item.getSnippet());

                    holder.dismiss.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Both buttons signal a removal at the bound position followed by a
                            // full refresh of the view.
                            notifyItemRemoved(position);
                            notifyDataSetChanged();
                        }
                    });

                    holder.unsubscribe.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            notifyItemRemoved(position);
                            notifyDataSetChanged();
                        }
                    });

                    // Unsubscribe and advertisement rows also drop the divider when the next row
                    // is a date header. A next row not loaded yet counts as no header.
                    if (position < getItemCount() - 1) {
                        if (getItem(position+1) == null || !getItem(position+1).isDate()) {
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
                }

            } else if (viewHolder.getItemViewType() == 3) {
                AdvertisementHolder holder = (AdvertisementHolder) viewHolder;
                final Inbox item = getItem(position);

                if (item != null) {
                    // Ad rows always show the logo and hide the generated avatar, since holders
                    // are reused between ad rows.
                    holder.generated.setVisibility(View.GONE);
                    holder.logo.setVisibility(View.VISIBLE);

                    holder.name.setText(item.getName());
                    holder.subject.setText(item.getSubject());
                    holder.snippet.setText(item.getSnippet());

                    if (position < getItemCount() - 1) {
                        if (getItem(position+1) == null || !getItem(position+1).isDate()) {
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
                }
            }
        }
    }

    /**
     * Turns the avatar over in two 250 ms scale steps, 500 ms in all: the first shrinks it to zero
     * width, the visible views are swapped at that point and the second grows it back. Callers run
     * flip after the listener, so the item's selected flag is read after the listener had a chance
     * to change it: selected shows the check mark, unselected restores the avatar.
     */
    private void flip(final int position, final InboxHolder holder) {
        if (getItem(position).isSelected()) {
            final ObjectAnimator firstHalf = ObjectAnimator.ofFloat(holder.pictureHolder, "scaleX", 1.0f, 0);
            final ObjectAnimator secondHalf = ObjectAnimator.ofFloat(holder.pictureHolder, "scaleX", 0.0f, 1.0f);
            firstHalf.setInterpolator(new DecelerateInterpolator());
            firstHalf.setDuration(250);
            secondHalf.setInterpolator(new AccelerateDecelerateInterpolator());
            secondHalf.setDuration(250);

            firstHalf.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    holder.selected.setVisibility(View.VISIBLE);
                    holder.profilePicture.setVisibility(View.GONE);
                    holder.generated.setVisibility(View.GONE);
                    // Starting the second half only from the first half's end callback keeps the
                    // swap hidden while the avatar has zero width.
                    secondHalf.start();
                }
            });

            firstHalf.start();
        } else {
            // Read when the flip starts, so the end step restores the same avatar kind that
            // onBindViewHolder chose.
            final boolean hasPicture = getItem(position).getProfilePicture() != null;
            final ObjectAnimator firstHalf = ObjectAnimator.ofFloat(holder.pictureHolder, "scaleX", 1.0f, 0);
            final ObjectAnimator secondHalf = ObjectAnimator.ofFloat(holder.pictureHolder, "scaleX", 0.0f, 1.0f);
            firstHalf.setInterpolator(new DecelerateInterpolator());
            firstHalf.setDuration(250);
            secondHalf.setInterpolator(new AccelerateDecelerateInterpolator());
            secondHalf.setDuration(250);

            firstHalf.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    holder.selected.setVisibility(View.GONE);
                    // The avatar comes back as bound: the picture, or the letters without one.
                    if (hasPicture) {
                        holder.profilePicture.setVisibility(View.VISIBLE);
                    } else {
                        holder.generated.setVisibility(View.VISIBLE);
                    }
                    secondHalf.start();
                }
            });

            firstHalf.start();
        }
    }

    /**
     * Signals a removal at position to the view only; the PagedList held by the adapter is not
     * changed here.
     */
    public void removeItem(int position) {
        notifyItemRemoved(position);
    }

    /**
     * Signals an insertion at position; the passed item is not stored by the adapter.
     */
    public void restoreItem(Inbox item, int position) {
        notifyItemInserted(position);
    }
}
