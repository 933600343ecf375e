/*
 * Binds each Message of one conversation to a foldable card in a RecyclerView. The card has a
 * header with a picture or a generated initials circle, the date, the sender and the recipients.
 * When unfolded it also shows the body in a WebView, an attachment strip and an overflow menu.
 * Bodies are Base64 URL-safe encoded; when a Message has none yet, GetMessage fetches it through
 * the RequestHelper, and its attachments and body are saved through DatabaseHelper and onto the
 * Message. Fold state and fetched content live on the Message objects of the shared list, so
 * rebinding a recycled holder restores them. Actions the host handles go out through
 * onItemClickListener, while compose, reply, forward, print and link opening start here.
 */
package myinbox.android.myinbox.Adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.support.annotation.NonNull;
import android.support.customtabs.CustomTabsIntent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.List;

import myinbox.android.myinbox.Activities.ComposeActivity;
import myinbox.android.myinbox.Activities.TaskHelper;
import myinbox.android.myinbox.Dataclasses.Attachment;
import myinbox.android.myinbox.Dataclasses.Message;
import myinbox.android.myinbox.Helpers.DatabaseHelper;
import myinbox.android.myinbox.Helpers.RequestHelper;
import myinbox.android.myinbox.R;
import myinbox.android.myinbox.Viewholders.ThreadHolder;

import org.joda.time.DateTime;
import org.joda.time.IllegalInstantException;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Holds the messages of one conversation; every position passed to a listener callback is an index
 * into that list.
 */
public class ThreadAdapter extends RecyclerView.Adapter<ThreadHolder> {

    /**
     * Used only by the background tasks GetMessage and DownloadAttachment to fetch message JSON
     * and attachment data.
     */
    private RequestHelper request;
    /**
     * Scratch fields reused by every bind and by the fetch callback; each is assigned and used
     * right away, so what is left in them belongs to whichever body was processed last.
     */
    private String body, html;
    /**
     * The caller's list itself is kept, not a copy, so setFoldedOut and setContent calls made here
     * are visible to whoever passed it in.
     */
    private List<Message> thread;
    /**
     * Must be set through setListener before the user can tap an avatar, an attachment or the
     * draft delete item, since those handlers call it without a null check.
     */
    private onItemClickListener listener;

    /**
     * Chooses the body text colours, the Custom Tab toolbar colour and the border drawable; it is
     * read at bind time, so a change shows only on holders bound afterwards.
     */
    private boolean darkMode;
    private Context context;
    private PrintManager printManager;
    /**
     * Receives attachment rows and fetched bodies, and answers the cid lookups made by
     * inlineImages.
     */
    private DatabaseHelper db;

    /**
     * Nothing is fetched here; dark mode stays false until setDarkMode is called.
     */
    public ThreadAdapter(Context context, List<Message> thread, RequestHelper request, DatabaseHelper db) {
        this.context = context;
        this.thread = thread;
        this.request = request;
        this.db = db;

        // Fetched once so the print menu item can hand the WebView's print adapter straight to it.
        printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
    }


    public void setListener(onItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return thread.size();
    }


    /**
     * Callbacks to the host. The attachment callbacks also carry the fields of the tapped
     * Attachment, so the host can open or download it without looking it up again.
     */
    public interface onItemClickListener {
        void onProfileClick(int position);
        void onRemoveDraft(int position);
        void onItemClick(int position);
        void onItemLongClick(int position);
        void onAttachmentClick(int position, long id, String name, String mimetype, String body, String attachmentId, String filePath);
        void onAttachmentLongClick(int messageIndex, long id, long msgId, String name, String mimetype, String body, String attachmentId, String filePath, View anchor);
    }

    public void setDarkMode(boolean darkMode) {
        this.darkMode = darkMode;
    }

    @NonNull
    @Override
    public ThreadHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every row uses the same layout; folding is done by toggling visibility inside it rather
        // than by view types.
        return new ThreadHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.thread_message, parent, false));
    }



    /**
     * Rebuilds every part of the holder from the Message at pos, because a recycled holder still
     * carries the previous message's visibility, listeners and WebView content. The click handlers
     * capture pos, so they act on the index the holder was bound for.
     */
    @Override
    public void onBindViewHolder(@NonNull final ThreadHolder holder, final int pos) {

        // Fold state is read from the Message, not from the view, so scrolling a message away and
        // back keeps it open or closed.
        if(thread.get(pos).isFoldedOut()) {
            holder.foldedIn.setVisibility(View.GONE);
            holder.foldedOut.setVisibility(View.VISIBLE);
            holder.emailContent.setVisibility(View.VISIBLE);
            holder.more.setVisibility(View.VISIBLE);

            if(thread.get(pos).isDraft()) {
                holder.editDraft.setVisibility(View.VISIBLE);
            }
            else {
                holder.editDraft.setVisibility(View.GONE);
            }

            if(thread.get(pos).isScheduled()) {
                try {
                    holder.scheduled.setVisibility(View.VISIBLE);
                    String date = thread.get(pos).getScheduledFor();
                    // The scheduled time is stored as text in yyyy-MM-dd HH:mm:ss. Joda months run
                    // from 1 to 12, hence the minus one into the zero-based getMonths array. For
                    // day 7, month 3, hour 9 and minute 5 in an English locale, the title ends
                    // with 7 March at 09:05.
                    DateTime dt = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").parseDateTime(date);
                    String dateTitle = "Scheduled to be sent on " + String.valueOf(dt.getDayOfMonth()) + " " + (new DateFormatSymbols().getMonths()[dt.getMonthOfYear() - 1]) + " at " + String.format("%02d", dt.getHourOfDay()) + ":" + String.format("%02d", dt.getMinuteOfHour());
                    holder.scheduledFor.setText(dateTitle);

                }
                catch (IllegalInstantException e) {
                    e.printStackTrace();
                }
            }
            else {
                holder.scheduled.setVisibility(View.GONE);
            }
        }
        else {
            // A recycled holder may still show another message unfolded
            holder.foldedIn.setVisibility(View.VISIBLE);
            holder.foldedOut.setVisibility(View.GONE);
            holder.emailContent.setVisibility(View.GONE);
            holder.more.setVisibility(View.GONE);
            holder.editDraft.setVisibility(View.GONE);
            holder.scheduled.setVisibility(View.GONE);
        }

        holder.pictureHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onProfileClick(pos);
            }
        });


        // Tapping the card toggles between folded and unfolded, changing the views directly and
        // then recording the new state on the Message so the next bind agrees.
        holder.message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!thread.get(pos).isFoldedOut()) {
                    holder.foldedIn.setVisibility(View.GONE);
                    holder.foldedOut.setVisibility(View.VISIBLE);
                    holder.emailContent.setVisibility(View.VISIBLE);
                    holder.more.setVisibility(View.VISIBLE);

                    if(thread.get(pos).isDraft()) {
                        holder.editDraft.setVisibility(View.VISIBLE);
                    }

                    if(thread.get(pos).isScheduled()) {
                        try {
                            holder.scheduled.setVisibility(View.VISIBLE);
                            String date = thread.get(pos).getScheduledFor();
                            DateTime dt = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").parseDateTime(date);
                            String dateTitle = "Scheduled to be sent on " + String.valueOf(dt.getDayOfMonth()) + " " + (new DateFormatSymbols().getMonths()[dt.getMonthOfYear() - 1]) + " at " + String.format("%02d", dt.getHourOfDay()) + ":" + String.format("%02d", dt.getMinuteOfHour());
                            holder.scheduledFor.setText(dateTitle);

                        }
                        catch (IllegalInstantException e) {
                            e.printStackTrace();
                        }
                    }
                    thread.get(pos).setFoldedOut(true);

                }
                else {
                    holder.foldedIn.setVisibility(View.VISIBLE);
                    holder.foldedOut.setVisibility(View.GONE);
                    holder.emailContent.setVisibility(View.GONE);
                    holder.more.setVisibility(View.GONE);
                    holder.editDraft.setVisibility(View.GONE);
                    thread.get(pos).setFoldedOut(false);
                }
            }
        });

        // A long press unfolds the card if needed and then opens the overflow menu; returning true
        // consumes the event, so the tap listener does not also fire.
        holder.message.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                if(!thread.get(pos).isFoldedOut()) {

                    holder.foldedIn.setVisibility(View.GONE);
                    holder.foldedOut.setVisibility(View.VISIBLE);
                    holder.emailContent.setVisibility(View.VISIBLE);
                    holder.more.setVisibility(View.VISIBLE);

                    if(thread.get(pos).isDraft()) {
                        holder.editDraft.setVisibility(View.VISIBLE);
                    }

                    if(thread.get(pos).isScheduled()) {
                        try {
                            holder.scheduled.setVisibility(View.VISIBLE);
                            String date = thread.get(pos).getScheduledFor();
                            DateTime dt = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").parseDateTime(date);
                            String dateTitle = "Scheduled to be sent on " + String.valueOf(dt.getDayOfMonth()) + " " + (new DateFormatSymbols().getMonths()[dt.getMonthOfYear() - 1]) + " at " + String.format("%02d", dt.getHourOfDay()) + ":" + String.format("%02d", dt.getMinuteOfHour());
                            holder.scheduledFor.setText(dateTitle);

                        }
                        catch (IllegalInstantException e) {
                            e.printStackTrace();
                        }
                    }

                    // more was made visible just above, so performClick opens the popup anchored
                    // to it.
                    holder.more.performClick();

                    thread.get(pos).setFoldedOut(true);
                }
                else {

                    holder.more.performClick();

                }
                return true;
            }
        });


        // With no picture, a coloured circle with the sender's initials is shown instead.
        if (thread.get(pos).getProfilePicture() == null) {

            holder.generated.setVisibility(View.VISIBLE);
            holder.profilePicture.setVisibility(View.GONE);

            // The initials are the first character and the character after the last space. For
            // Jane Doe the last space is at 4, so the second letter is D, giving JD. A name with
            // no space, or one ending in a space, yields a single letter.
            String firstName = thread.get(pos).getName().substring(0, 1);
            String secondName = "";

            int space = thread.get(pos).getName().lastIndexOf(" ");

            if (space > -1 && thread.get(pos).getName().length() >= space + 2) {
                secondName = thread.get(pos).getName().substring(space+1, space+2);
            }

            holder.firstChars.setText(new String(firstName + secondName).toUpperCase());

            // mutate gives this row its own drawable state, so setting the colour does not
            // recolour the circle in other rows that loaded the same resource.
            GradientDrawable draw = (GradientDrawable) context.getResources().getDrawable(R.drawable.circle).mutate();

            // The first letter's alphabet index picks one of five colours: 0 to 5 (a to f) gives
            // a, 6 to 10 gives b, 11 to 15 gives c, 16 to 20 gives d and 21 to 25 gives e. For J,
            // index 9, the circle uses b; a digit or other non-letter gives -1 and falls into the
            // first bucket.
            int position = "abcdefghijklmnopqrstuvwxyz".indexOf(firstName.toLowerCase());

            if (position <= 5) {
                draw.setColor(context.getResources().getColor(R.color.a));
            }
            else if (position <= 10) {
                draw.setColor(context.getResources().getColor(R.color.b));
            }
            else if (position <= 15) {
                draw.setColor(context.getResources().getColor(R.color.c));
            }
            else if (position <= 20) {
                draw.setColor(context.getResources().getColor(R.color.d));
            }
            else {
                draw.setColor(context.getResources().getColor(R.color.e));
            }

            holder.generated.setBackground(draw);

        }

        else {

            holder.generated.setVisibility(View.GONE);
            holder.profilePicture.setVisibility(View.VISIBLE);
        }


        // The header shows only the day and the month name, parsed with the same pattern as the
        // scheduled time.
        String date = thread.get(pos).getDate();

        DateTime dt = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").parseDateTime(date);
        holder.date.setText(String.valueOf(dt.getDayOfMonth()) + " " + (new DateFormatSymbols().getMonths()[dt.getMonthOfYear() - 1]));
        holder.name.setText(thread.get(pos).getName());
        // The snippet is treated as HTML, so entities and tags in it are rendered rather than
        // shown literally.
        holder.snippet.setText(Html.fromHtml(thread.get(pos).getSnippet()));




        // Recipients are stored comma-separated, and an entry of the form Name <addr> is cut down
        // to the text between the angle brackets. The results are rejoined with a comma and a
        // space; with none stored, the line reads just the word to and a space.
        String recipient = "";
        if (thread.get(pos).getRecipients() != null) {
            String[] recipients = thread.get(pos).getRecipients().split(",");

                for (String r : recipients) {
                    if (r.contains("<")) {
                        int index1 = r.indexOf("<") + 1;
                        int index2 = r.indexOf(">");
                        r = r.substring(index1, index2);
                    }

                    if (recipient.length() > 0) {
                        recipient += ", ";
                    }
                    recipient += r;
            }
        }

        holder.recipients.setText("to " + recipient);

        // Load the message body, fetching it when it is not stored yet
        final String content = thread.get(pos).getContent();


        // Non-null content is the cached Base64 URL-safe body. Keeping only the inner HTML of the
        // parsed body drops any head the message carried, so the template's style and viewport
        // apply.
        if(content != null) {

            Log.d("My Inbox", "Html content: " + content);

            org.jsoup.nodes.Document doc = Jsoup.parse(new String(Base64.decode(content, Base64.URL_SAFE)));

            body = doc.select("body").first().html();

            // The two templates differ only in text colour, near-white for dark mode and
            // near-black otherwise; links stay blue in both, and !important overrides colours set
            // inside the message.
            if (darkMode) {
                html = "<html><head><style type=\"text/css\">body,html{color: #fafafa !important; padding: 0; margin: 0; font-size: 14px;} p {color: #fafafa !important;} a{color: #2196F3 !important;}</style><meta name=\"viewport\" content=\"width=device-width,initial-scale=1.0\"></head><body>" + body + "</body></html>";
            }
            else {
                html = "<html><head><style type=\"text/css\">body,html{color: #212121 !important; padding: 0; margin: 0; font-size: 14px;} p {color: #212121 !important;} a{color: #2196F3 !important;}</style><meta name=\"viewport\" content=\"width=device-width,initial-scale=1.0\"></head><body>" + body + "</body></html>";
            }

            holder.webView.loadData(html, "text/html", "UTF-8");
        }
        else {
            // Without cached content the full message is fetched in the background by its message
            // id, and the result is handled in onSucceeded on the main thread.
            new GetMessage(new TaskHelper.onRequestListener() {
                @Override
                public void onSucceeded(String... result) {
                    try {
                        // result[0] is the message object GetMessage took from the response,
                        // holding the attachments array and the encoded body.
                        JSONObject jsonObject = new JSONObject(result[0]);
                        JSONArray attachments = jsonObject.getJSONArray("attachments");

                        for(int i = 0; i < attachments.length(); i++) {
                            JSONObject current = attachments.getJSONObject(i);

                            // An attachment comes either with a server id, to be downloaded later,
                            // or with its data inline, which is kept as filePath. If both keys are
                            // present the id wins and the data is ignored.
                            String filePath = null, attachmentId = null;

                            // Finding out attachmentId or path
                            if(current.has("id")) {
                                attachmentId = current.getString("id");
                            }
                            else if(current.has("data")) {
                                filePath = current.getString("data");
                            }

                            String fileName = current.getString("filename");
                            String mimetype = current.getString("content_type");
                            int size = current.getInt("size");



                            // cid ties an inline image in the body to this attachment;
                            // inlineImages looks stored attachments up by it.
                            String cid = null;
                            if(current.has("cid")) {
                                cid = current.getString("cid");
                            }


                            // Each attachment row is stored against the account id and the local
                            // message id.
                            db.addAttachment(thread.get(pos).getAccountId(), attachmentId, thread.get(pos).getId(), fileName, filePath, size, mimetype, cid);

                        }

                        final String bodyEncoded = jsonObject.getString("body");

                        org.jsoup.nodes.Document doc = Jsoup.parse(new String(Base64.decode(bodyEncoded, Base64.URL_SAFE)));

                        body = doc.select("body").first().html();
                        // The encoded body goes into the database and onto the Message, so later
                        // binds take the cached branch instead of fetching again.
                        db.updateMessageBody(thread.get(pos).getId(), bodyEncoded);
                        thread.get(pos).setContent(bodyEncoded);

                        if (darkMode) {
                            html = "<html><head><style type=\"text/css\">body,html{color: #fafafa !important; padding: 0; margin: 0; font-size: 14px;} p {color: #fafafa !important;} a{color: #2196F3 !important;}</style><meta name=\"viewport\" content=\"width=device-width,initial-scale=1.0\"></head><body>" + body + "</body></html>";
                        }
                        else {
                            html = "<html><head><style type=\"text/css\">body,html{color: #212121 !important; padding: 0; margin: 0; font-size: 14px;} p {color: #212121 !important;} a{color: #2196F3 !important;}</style><meta name=\"viewport\" content=\"width=device-width,initial-scale=1.0\"></head><body>" + body + "</body></html>";
                        }

                        // A holder recycled for another message meanwhile is left to that message
                        if (holder.getAdapterPosition() == pos) {
                            holder.webView.loadData(html, "text/html", "UTF-8");
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailed() {

                }
            }).execute(thread.get(pos).getMessageId());
        }


        // A transparent background lets the card colour show behind the body in both themes.
        holder.webView.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));

        final WebSettings settings = holder.webView.getSettings();

        // When images are blocked the WebView holds them back until the user taps the button,
        // which turns image loading on, reloads the page and hides itself.
        if (thread.get(pos).isBlockImages()) {
            settings.setLoadsImagesAutomatically(false);
            holder.downloadImages.setVisibility(View.VISIBLE);

            holder.downloadImages.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    settings.setLoadsImagesAutomatically(true);
                    holder.webView.reload();
                    holder.downloadImages.setVisibility(View.GONE);
                }
            });
        }
        else {
            settings.setLoadsImagesAutomatically(true);
            holder.downloadImages.setVisibility(View.GONE);
        }

        settings.setDomStorageEnabled(true);

        // A new client is set on each bind so its callbacks refer to this holder.
        holder.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {}

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // A mailto link opens the composer with the text after mailto: as the only
                // recipient.
                if (url.contains("mailto:")) {
                    url = url.substring(url.indexOf("mailto:") + "mailto:".length());
                    ArrayList<String> recipients = new ArrayList<String>();
                    recipients.add(url);

                    Intent compose = new Intent(context, ComposeActivity.class);
                    compose.putExtra("recipients", recipients);
                    context.startActivity(compose);

                    return true;
                }
                else if (url.contains("png") || url.contains("jpg") || url.contains("jpeg") || url.contains("svg")) {
                    return false;
                }
                else {

                    CustomTabsIntent.Builder toolbarColor = new CustomTabsIntent.Builder();
                    if(!darkMode) {
                        toolbarColor.setToolbarColor(context.getResources().getColor(R.color.day_colorPrimary));
                    }
                    else {
                        toolbarColor.setToolbarColor(context.getResources().getColor(R.color.night_colorPrimary));
                    }
                    CustomTabsIntent intent = toolbarColor.build();
                    intent.launchUrl(context, Uri.parse(url));
                    return true;
                }
            }


            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                holder.loading.setVisibility(View.GONE);
                holder.webView.setVisibility(View.VISIBLE);
            }
        });


        // Editing a draft reopens the composer with its To, Cc and Bcc lists split on commas, the
        // thread and message ids, the subject and the decoded inner body HTML. Empty lists are
        // left out of the intent.
        holder.editDraft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ArrayList<String> recipients = new ArrayList<String>();
                if (thread.get(pos).getRecipients() != null) {
                    String[] rcipients = thread.get(pos).getRecipients().split(",");

                    for(String s : rcipients) {
                        recipients.add(s);
                    }
                }


                ArrayList<String> ccRecipients = new ArrayList<String>();
                if(thread.get(pos).getCc() != null) {
                    String[] ccs = thread.get(pos).getCc().split(",");
                    for(String s : ccs) {
                        ccRecipients.add(s);
                    }
                }

                ArrayList<String> bccRecipients = new ArrayList<String>();
                if(thread.get(pos).getBcc() != null) {
                    String[] bccs = thread.get(pos).getBcc().split(",");

                    for(String s : bccs) {
                        bccRecipients.add(s);
                    }
                }


                Intent intent = new Intent(context, ComposeActivity.class);

                if(recipients.size() > 0) {
                    intent.putExtra("recipients", recipients);
                }

                if(ccRecipients.size() > 0) {
                    intent.putExtra("ccRecipients", ccRecipients);
                }

                if(bccRecipients.size() > 0) {
                    intent.putExtra("bccRecipients", bccRecipients);
                }

                intent.putExtra("threadId", thread.get(pos).getThreadId());
                intent.putExtra("messageId", thread.get(pos).getMessageId());
                intent.putExtra("subject", thread.get(pos).getSubject());
                intent.putExtra("content", Jsoup.parse(new String(Base64.decode(thread.get(pos).getContent(), Base64.URL_SAFE))).select("body").first().html());

                context.startActivity(intent);
            }
        });


        // Drafts get a menu whose delete item is routed to the host; other messages get print,
        // reply and forward, which are handled here.
        holder.more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                final PopupMenu popup = new PopupMenu(context, v);
                if (!thread.get(pos).isDraft()) {
                    popup.inflate(R.menu.menu_message);

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            switch (menuItem.getItemId()) {

                                case R.id.print:
                                    Log.d("MyInbox", "Printing...");
                                    String jobName = context.getResources().getString(R.string.app_name) + " Document";

                                    // The print job renders what the WebView currently shows,
                                    // using default print attributes.
                                    PrintDocumentAdapter printWebView = holder.webView.createPrintDocumentAdapter(jobName);
                                    printManager.print(jobName, printWebView, (new PrintAttributes.Builder()).build());

                                    break;

                                case R.id.reply:

                                    // A reply goes to the senders of this message, split on
                                    // commas. inReplyTo and a one-entry references list both carry
                                    // its RFC message id, so the reply joins the same thread, and
                                    // the subject is passed unchanged.
                                    ArrayList<String> senders = new ArrayList<String>();
                                    String[] recipient = thread.get(pos).getSenders().split(",");

                                    for(String s : recipient) {
                                        senders.add(s);
                                    }

                                    ArrayList<String> references = new ArrayList<String>();
                                    references.add(thread.get(pos).getRfcMessageId());


                                    Intent reply = new Intent(context, ComposeActivity.class);
                                    reply.putExtra("threadId", thread.get(pos).getThreadId());
                                    reply.putExtra("inReplyTo", thread.get(pos).getRfcMessageId());
                                    reply.putExtra("references", references);
                                    reply.putExtra("recipients", senders);
                                    reply.putExtra("subject", thread.get(pos).getSubject());

                                    context.startActivity(reply);
                                    break;

                                case R.id.forward:

                                    Intent forward = new Intent(context, ComposeActivity.class);
                                    // Forward passes the whole decoded HTML, not just the body
                                    // part, and prefixes the subject with Fwd:.
                                    forward.putExtra("subject", "Fwd: " + thread.get(pos).getSubject());
                                    forward.putExtra("forward", new String(Base64.decode(thread.get(pos).getContent(), Base64.URL_SAFE)));
                                    context.startActivity(forward);
                                    break;

                            }
                            return false;
                        }
                    });

                } else {
                    popup.inflate(R.menu.menu_draft);

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.delete:
                                    listener.onRemoveDraft(pos);
                                    break;
                            }
                            return true;
                        }
                    });
                }

                popup.show();
            }
        });


        // An empty attachment list hides the strip. A new AttachmentAdapter is built on every
        // bind, so the strip always matches the bound message.
        final List<Attachment> attachments = thread.get(pos).getAttachments();
        if (attachments.size() > 0) {
            holder.attachments.setVisibility(View.VISIBLE);

            holder.attachments.setHasFixedSize(true);

            LinearLayoutManager manager = new LinearLayoutManager(context);
            manager.setOrientation(LinearLayoutManager.HORIZONTAL);
            holder.attachments.setLayoutManager(manager);

            AttachmentAdapter adapter = new AttachmentAdapter(context, attachments);
            adapter.setDeletable(false);
            // Both item callbacks pass the message position and the tapped attachment's fields to
            // the host; onRemove does nothing because the adapter is set non-deletable.
            adapter.setListener(new AttachmentAdapter.onItemClickListener() {
                @Override
                public void onRemove(int pos) {}

                @Override
                public void onItemClick(int index, View anchor) {

                    long id = attachments.get(index).getId();
                    String name = attachments.get(index).getName();
                    String body = attachments.get(index).getBody();
                    String attachmentId = attachments.get(index).getAttachmentId();
                    String mimetype = attachments.get(index).getType();
                    String filePath = attachments.get(index).getPath();

                    listener.onAttachmentClick(pos, id, name, mimetype, body, attachmentId, filePath);

                }

                @Override
                public void onItemLongClick(int index, View anchor) {
                    long id = attachments.get(index).getId();
                    long msgId = attachments.get(index).getMsgId();
                    String name = attachments.get(index).getName();
                    String mimetype = attachments.get(index).getType();
                    String body = attachments.get(index).getBody();
                    String attachmentId = attachments.get(index).getAttachmentId();
                    String filePath = attachments.get(index).getPath();

                    listener.onAttachmentLongClick(pos, id, msgId, name, mimetype, body, attachmentId, filePath, anchor);
                }
            });

            adapter.setOrientatation(LinearLayoutManager.HORIZONTAL);
            holder.attachments.setAdapter(adapter);
        }
        else {
            holder.attachments.setVisibility(View.GONE);
        }

        // Every card except the last gets a theme border that separates the messages. With three
        // messages, positions 0 and 1 get borders and position 2 does not.
        if(pos < getItemCount()-1) {
            if (darkMode) {
                holder.fullMessage.setBackground(context.getResources().getDrawable(R.drawable.night_border));
            }
            else {
                holder.fullMessage.setBackground(context.getResources().getDrawable(R.drawable.day_border));
            }
        }
        else {
            holder.fullMessage.setBackground(null);
        }
    }


    /**
     * Writes long text to the verbose log in 4000-character chunks, since logcat truncates long
     * single entries. For 9000 characters chunkCount is 2: it logs 0 to 4000 and 4000 to 8000,
     * then max 12000 passes the length, so the rest from 8000 is logged.
     */
    public void log(String text) {
        if(text.length() > 4000) {
            Log.v("My Inbox", "sb.length = " + text.length());
            int chunkCount = text.length() / 4000;
            for(int i = 0; i <= chunkCount; i++) {
                int max = 4000 * (i + 1);
                if (max >= text.length()) {
                    Log.v("My Inbox", text.substring(4000 * i));
                }
                else {
                    Log.v("My Inbox", text.substring(4000 * i, max));
                }
            }
        }
        else {
            Log.v("My Inbox", text);
        }
    }

    /**
     * Receives the rewritten HTML from inlineImages once the last img element has been handled.
     */
    private interface onEmailListener {
        void onWebviewChanged(String html);
    }

    /**
     * Fetches one attachment's data off the main thread; execute takes the message id, then the
     * attachment id. If the response's error flag is false, the listener gets the data string and
     * the size as text; if it is true, onFailed is called. A thrown request or malformed JSON
     * calls neither.
     */
    public class DownloadAttachment extends AsyncTask<String, String, String> {

        private TaskHelper.onRequestListener listener;

        public DownloadAttachment(TaskHelper.onRequestListener task) {
            listener = task;
        }

        @Override
        protected String doInBackground(String... objects) {
            try {
                // objects[0] = messageId, objects[1] = attachmentId
                Log.d("My Inbox", "AttachmentId: " + objects[1]);
                return request.getAttachment(objects[0], objects[1]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                try {
                    JSONObject resultJSON = new JSONObject(result);
                    boolean error = resultJSON.getBoolean("error");
                    if (!error) {
                        String attachmentData = resultJSON.getString("data");
                        int size = resultJSON.getInt("size");
                        listener.onSucceeded(attachmentData, String.valueOf(size));
                    } else {
                        listener.onFailed();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Fetches a full message off the main thread by the id passed to execute. If the error flag is
     * false, the nested message object goes to onSucceeded as a JSON string; if it is true,
     * onFailed is called. A thrown request or bad JSON calls neither.
     */
    public class GetMessage extends AsyncTask<String, String, String> {

        private TaskHelper.onRequestListener listener;

        public GetMessage(TaskHelper.onRequestListener task) {
            this.listener = task;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                return request.getMessage(params[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result == null) {
                return;
            }
            try {
                JSONObject resultJSON = new JSONObject(result);
                boolean error = resultJSON.getBoolean("error");

                if (!error) {
                    String message = resultJSON.getJSONObject("message").toString();
                    listener.onSucceeded(message);
                } else {
                    listener.onFailed();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rewrites each img whose src contains cid: into a base64 data URI built from the stored
     * attachment with that content id. A stored body is used at once; otherwise it is downloaded
     * through DownloadAttachment and set when the download returns. The listener gets doc.html()
     * when the last img is handled: right away if that img needs no download, or after its
     * download succeeds.
     */
    public void inlineImages(String html, final onEmailListener listener) {
        final org.jsoup.nodes.Document doc = Jsoup.parse(html);
        Elements images = doc.getElementsByTag("img");
        for(int i=0; i < images.size(); i++) {
            final Element e = images.get(i);
            final int imgIndex = i;
            String source = e.attr("src");

            Log.d("My Inbox", "Src: " + source);

            Log.d("My Inbox", String.valueOf(i) + " == " + String.valueOf(images.size()-1));
            if(source.contains("cid:")) {
                // Everything after cid: is the content id, so for src cid:part1 the lookup key is
                // part1.
                source = source.substring(source.indexOf("cid:") + "cid:".length());
                final String cid = source;

                Log.d("My Inbox", "CID: " + cid);

                List<Attachment> attachments = db.getAttachmentByCID(cid);
                // Only a cid that matches exactly one stored attachment is replaced; zero or
                // several matches leave the src as it was.
                if(attachments.size() == 1) {
                    final Attachment attachment = attachments.get(0);
                    final String messageId = attachment.getMessageId();
                    final String attachmentBody = attachment.getBody();

                    if(attachmentBody != null) {
                        // The stored body is used as the base64 image data directly in the src.
                        e.attr("src", "data:image/png;base64, " + attachmentBody);

                        if(imgIndex == (images.size()-1)) {
                            listener.onWebviewChanged(doc.html());
                        }
                    }
                    else {
                        // Download
                        final String attachmentId = attachment.getAttachmentId();

                        TaskHelper.onRequestListener requestListener = new TaskHelper.onRequestListener() {
                            @Override
                            public void onSucceeded(String... result) {
                                Log.d("My Inbox", result[0]);
                                e.attr("src", "data:image/png;base64, " + result[0]);

                                if(imgIndex == (images.size()-1)) {
                                    listener.onWebviewChanged(doc.html());
                                }
                            }

                            @Override
                            public void onFailed() {

                            }
                        };
                        // The download runs asynchronously, so the loop moves on to the next img
                        // before this one is replaced.
                        new DownloadAttachment(requestListener).execute(messageId, attachmentId);
                    }
                }

            }
            else {
                if(imgIndex == (images.size()-1)) {
                    listener.onWebviewChanged(doc.html());
                }
            }
        }

    }
}
