/*
 * Stand-in for the mail backend's store of one signed-in account: labels ("folders"), threads,
 * messages, attachments, drafts, attachment folders, contacts, snoozers and the history log,
 * all in memory. MailStubServer routes each API call here; every reply is computed from this
 * state and the request. Methods are synchronized, so concurrent calls see a consistent mailbox.
 */
package mailstub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.function.ToLongFunction;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class Mailbox {
    // Ids are unique across every mailbox, so two accounts on one device never share one.
    private static final AtomicLong IDS = new AtomicLong(1);
    private static final List<String> SYSTEM = Arrays.asList("INBOX", "SENT", "DRAFT", "SPAM", "TRASH",
            "STARRED", "UNREAD", "IMPORTANT", "CATEGORY_PERSONAL", "CATEGORY_SOCIAL",
            "CATEGORY_PROMOTIONS", "CATEGORY_UPDATES", "CATEGORY_FORUMS");
    private static final List<String> SHOWN = Arrays.asList("INBOX", "SENT", "DRAFT", "SPAM", "TRASH");
    private static final int ADDED = 0, LABELS = 1, DELETED = 2;

    private final String fullName;
    private final String email;
    private long history;
    private final Map<String, String[]> labels = new LinkedHashMap<>(); // id -> {name, visibility}
    private final Map<String, List<Msg>> threads = new LinkedHashMap<>();
    private final Map<String, Msg> messages = new HashMap<>();
    private final Map<String, String> drafts = new LinkedHashMap<>(); // draft id -> message id
    private final Map<Integer, AttachmentFolder> attachmentFolders = new LinkedHashMap<>();
    private final List<String[]> contacts = new ArrayList<>(); // {full name or null, address}
    private final Map<String, JSONObject> snoozers = new LinkedHashMap<>();
    private final List<Event> events = new ArrayList<>();

    /** An API error: the server answers with this status and {"error":true,"message":...}. */
    static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static final class Msg {
        String id, threadId, rfcId, subject, html;
        long historyId, time;
        List<String> from, to, cc, bcc;
        Set<String> labels = new LinkedHashSet<>();
        List<Attachment> attachments = new ArrayList<>();
    }

    static final class Attachment {
        final String id, filename, type;
        final byte[] data;

        Attachment(String filename, String type, byte[] data) {
            this.id = "a" + IDS.getAndIncrement();
            this.filename = filename;
            this.type = type;
            this.data = data;
        }
    }

    private static final class AttachmentFolder {
        final int id;
        String name;
        final List<String[]> entries = new ArrayList<>(); // {message id, filename}

        AttachmentFolder(String name) {
            this.id = (int) IDS.getAndIncrement();
            this.name = name;
        }
    }

    private static final class Event {
        final long history;
        final int kind;
        final String threadId, messageId;

        Event(long history, int kind, String threadId, String messageId) {
            this.history = history;
            this.kind = kind;
            this.threadId = threadId;
            this.messageId = messageId;
        }
    }

    Mailbox(String fullName, String email) {
        this.fullName = fullName;
        this.email = email;
        seed();
    }

    public String getEmail() {
        return email;
    }

    /* ---------- for tests ---------- */

    /** Delivers a new unread message from {@code from} into INBOX, in a new thread; returns it as the API's message object. */
    public synchronized JSONObject deliver(String from, String subject, String html) {
        return json(add(null, list(from), list(me()), list(), list(), subject, html, now(), null, "INBOX", "UNREAD"));
    }

    /** Ids of the threads that carry {@code labelId} (all threads when null), newest first. */
    public synchronized List<String> threadIds(String labelId) {
        List<String> ids = new ArrayList<>();
        for (List<Msg> t : sorted(threads.values(), this::last, t -> t.get(0).threadId)) {
            if (labelId == null || labelsOf(t).contains(labelId)) {
                ids.add(t.get(0).threadId);
            }
        }
        return ids;
    }

    /** The labels of a thread (union over its messages); empty when there is no such thread. */
    public synchronized Set<String> threadLabels(String threadId) {
        List<Msg> t = threads.get(threadId);
        return t == null ? new LinkedHashSet<String>() : labelsOf(t);
    }

    /** A message as the API returns it, or null. */
    public synchronized JSONObject findMessage(String messageId) {
        Msg m = messages.get(messageId);
        return m == null ? null : json(m);
    }

    /** A label's name, or null when there is no such label. */
    public synchronized String labelName(String labelId) {
        String[] l = labels.get(labelId);
        return l == null ? null : l[0];
    }

    /* ---------- threads and messages ---------- */

    synchronized JSONObject threads(Map<String, List<String>> q) {
        List<List<Msg>> found = new ArrayList<>();
        for (List<Msg> t : threads.values()) {
            if (listed(labelsOf(t), t, q)) {
                found.add(t);
            }
        }
        String[] next = new String[1];
        JSONArray page = new JSONArray();
        for (List<Msg> t : page(sorted(found, this::last, t -> t.get(0).threadId), this::last, t -> t.get(0).threadId, q, next)) {
            page.put(obj("id", t.get(0).threadId, "messages", messagesJson(t)));
        }
        return obj("error", false, "next_page_token", next[0], "threads", page);
    }

    synchronized JSONObject messagesPage(Map<String, List<String>> q) {
        List<Msg> found = new ArrayList<>();
        for (Msg m : messages.values()) {
            if (listed(m.labels, Arrays.asList(m), q)) {
                found.add(m);
            }
        }
        String[] next = new String[1];
        JSONArray page = new JSONArray();
        for (Msg m : page(sorted(found, x -> x.time, x -> x.id), x -> x.time, x -> x.id, q, next)) {
            page.put(json(m));
        }
        return obj("error", false, "next_page_token", next[0], "messages", page);
    }

    synchronized JSONObject thread(String threadId) {
        return obj("error", false, "messages", messagesJson(requireThread(threadId)));
    }

    synchronized JSONObject trashThread(String threadId) {
        for (Msg m : requireThread(threadId)) {
            m.labels.clear();
            m.labels.add("TRASH");
        }
        log(LABELS, threadId, null);
        return ok();
    }

    synchronized JSONObject untrashThread(String threadId) {
        for (Msg m : requireThread(threadId)) {
            untrash(m);
        }
        log(LABELS, threadId, null);
        return ok();
    }

    synchronized JSONObject moveThread(String threadId, JSONObject body) {
        List<Msg> t = requireThread(threadId);
        List<String> remove = strings(body.optJSONArray("from_folder"));
        List<String> add = strings(body.optJSONArray("to_folder"));
        requireLabels(add);
        for (Msg m : t) {
            m.labels.removeAll(remove);
            m.labels.addAll(add);
        }
        log(LABELS, threadId, null);
        return ok();
    }

    synchronized JSONObject deleteThread(String threadId) {
        for (Msg m : new ArrayList<>(requireThread(threadId))) {
            drop(m);
        }
        return ok();
    }

    synchronized JSONObject message(String messageId) {
        return obj("error", false, "message", json(requireMessage(messageId)));
    }

    synchronized JSONObject trashMessage(String messageId) {
        Msg m = requireMessage(messageId);
        m.labels.clear();
        m.labels.add("TRASH");
        log(LABELS, m.threadId, null);
        return ok();
    }

    synchronized JSONObject untrashMessage(String messageId) {
        Msg m = requireMessage(messageId);
        untrash(m);
        log(LABELS, m.threadId, null);
        return ok();
    }

    synchronized JSONObject moveMessage(String messageId, JSONObject body) {
        Msg m = requireMessage(messageId);
        List<String> add = strings(new JSONArray().put(body.optString("to_folder", "")));
        requireLabels(add);
        m.labels.remove(body.optString("from_folder", ""));
        m.labels.addAll(add);
        log(LABELS, m.threadId, null);
        return ok();
    }

    synchronized JSONObject attachment(String messageId, String attachmentId) {
        for (Msg m : messages.values()) {
            if (messageId.equals("null") || m.id.equals(messageId)) {
                for (Attachment a : m.attachments) {
                    if (a.id.equals(attachmentId)) {
                        return obj("error", false, "data", Base64.getUrlEncoder().encodeToString(a.data), "size", a.data.length);
                    }
                }
            }
        }
        throw new Fail(404, "No such attachment");
    }

    /** Everything added, relabelled and deleted after history id {@code since} ("null" or garbage: from the start). */
    synchronized JSONObject history(String since) {
        long from;
        try {
            from = Long.parseLong(since);
        } catch (NumberFormatException e) {
            from = 0;
        }
        Set<String> added = new LinkedHashSet<>();
        Set<String> moved = new LinkedHashSet<>();
        JSONArray deleted = new JSONArray();
        for (Event e : events) {
            if (e.history <= from) {
                continue;
            }
            if (e.kind == ADDED) {
                added.add(e.messageId);
            } else if (e.kind == LABELS) {
                moved.add(e.threadId);
            } else {
                deleted.put(obj("thread_id", e.threadId, "message_id", e.messageId));
            }
        }
        JSONArray addedJson = new JSONArray();
        for (String id : added) {
            if (messages.containsKey(id)) {
                addedJson.put(json(messages.get(id)));
            }
        }
        JSONArray movedJson = new JSONArray();
        for (String id : moved) {
            if (threads.containsKey(id)) {
                movedJson.put(obj("thread_id", id, "folders", labelsOf(threads.get(id))));
            }
        }
        return obj("error", false, "history_id", String.valueOf(history), "messages", addedJson, "moved", movedJson, "deleted", deleted);
    }

    /* ---------- sending and drafts ---------- */

    synchronized JSONObject send(JSONObject body) {
        Msg m = compose(body, null, "SENT");
        deliverCopy(m);
        return obj("error", false, "message", json(m));
    }

    synchronized JSONObject drafts() {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, String> d : drafts.entrySet()) {
            list.put(obj("id", d.getKey(), "message_id", d.getValue()));
        }
        return obj("error", false, "drafts", list);
    }

    synchronized JSONObject createDraft(JSONObject body) {
        Msg m = compose(body, null, "DRAFT");
        String id = "d" + IDS.getAndIncrement();
        drafts.put(id, m.id);
        return obj("error", false, "id", id, "message_id", m.id, "thread_id", m.threadId);
    }

    /** The draft gets a new message (old one logged deleted, new one added), so a sync sees the change. */
    synchronized JSONObject modifyDraft(String draftId, JSONObject body) {
        Msg old = requireDraft(draftId);
        Msg m = compose(body, old.threadId, "DRAFT");
        m.attachments.addAll(old.attachments);
        drop(old);
        drafts.put(draftId, m.id);
        return obj("error", false, "id", draftId, "message_id", m.id, "thread_id", m.threadId);
    }

    synchronized JSONObject attachToDraft(String draftId, List<Attachment> attachments) {
        requireDraft(draftId).attachments.addAll(attachments);
        return ok();
    }

    synchronized JSONObject sendDraft(String draftId) {
        Msg m = requireDraft(draftId);
        if (m.to.isEmpty() && m.cc.isEmpty() && m.bcc.isEmpty()) {
            throw new Fail(400, "The draft has no recipient");
        }
        drafts.remove(draftId);
        m.labels.remove("DRAFT");
        m.labels.add("SENT");
        m.time = now();
        log(LABELS, m.threadId, null);
        deliverCopy(m);
        return ok();
    }

    synchronized JSONObject removeDraft(String draftId) {
        drop(requireDraft(draftId));
        return ok();
    }

    /* ---------- labels ---------- */

    synchronized JSONObject folders() {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, String[]> l : labels.entrySet()) {
            int unread = 0;
            for (List<Msg> t : threads.values()) {
                Set<String> ls = labelsOf(t);
                if (ls.contains(l.getKey()) && ls.contains("UNREAD")) {
                    unread++;
                }
            }
            list.put(obj("id", l.getKey(), "name", l.getValue()[0], "total_unread", unread, "visibility", l.getValue()[1]));
        }
        return obj("error", false, "folders", list);
    }

    synchronized JSONObject createFolder(JSONObject body) {
        String name = labelName(body, null);
        String id = "Label_" + IDS.getAndIncrement();
        labels.put(id, new String[]{name, "labelShow"});
        return obj("error", false, "id", id);
    }

    synchronized JSONObject renameFolder(String labelId, JSONObject body) {
        requireCustomLabel(labelId)[0] = labelName(body, labelId);
        return ok();
    }

    synchronized JSONObject removeFolder(String labelId) {
        requireCustomLabel(labelId);
        labels.remove(labelId);
        for (List<Msg> t : threads.values()) {
            boolean changed = false;
            for (Msg m : t) {
                changed |= m.labels.remove(labelId);
            }
            if (changed) {
                log(LABELS, t.get(0).threadId, null);
            }
        }
        return ok();
    }

    /* ---------- attachment folders ---------- */

    synchronized JSONObject attachmentFolders() {
        JSONArray list = new JSONArray();
        for (AttachmentFolder f : attachmentFolders.values()) {
            list.put(obj("id", f.id, "name", f.name));
        }
        return obj("error", false, "folders", list);
    }

    synchronized JSONObject createAttachmentFolder(JSONObject body) {
        String name = body.optString("name", "").trim();
        if (name.isEmpty()) {
            throw new Fail(400, "A folder name is required");
        }
        for (AttachmentFolder f : attachmentFolders.values()) {
            if (f.name.equalsIgnoreCase(name)) {
                throw new Fail(400, "A folder named " + name + " already exists");
            }
        }
        AttachmentFolder f = new AttachmentFolder(name);
        attachmentFolders.put(f.id, f);
        return obj("error", false, "folder", obj("id", f.id, "name", f.name));
    }

    synchronized JSONObject removeAttachmentFolder(String folderId) {
        attachmentFolders.remove(requireAttachmentFolder(folderId).id);
        return ok();
    }

    synchronized JSONObject addToAttachmentFolder(String folderId, JSONObject body) {
        AttachmentFolder f = requireAttachmentFolder(folderId);
        String messageId = body.optString("message_id", "");
        String filename = body.optString("filename", "");
        Msg m = messages.get(messageId);
        boolean exists = false;
        for (Attachment a : m == null ? new ArrayList<Attachment>() : m.attachments) {
            exists |= a.filename.equals(filename);
        }
        if (!exists) {
            throw new Fail(404, "No attachment " + filename + " in message " + messageId);
        }
        if (entry(f, messageId, filename) < 0) {
            f.entries.add(new String[]{messageId, filename});
        }
        return ok();
    }

    synchronized JSONObject removeFromAttachmentFolder(String folderId, JSONObject body) {
        AttachmentFolder f = requireAttachmentFolder(folderId);
        int i = entry(f, body.optString("message_id", ""), body.optString("filename", ""));
        if (i < 0) {
            throw new Fail(404, "That attachment is not in folder " + f.name);
        }
        f.entries.remove(i);
        return ok();
    }

    synchronized JSONObject attachmentFolder(String folderId) {
        return obj("error", false, "attachments", entries(requireAttachmentFolder(folderId), false));
    }

    synchronized JSONObject allFolderAttachments() {
        JSONArray list = new JSONArray();
        for (AttachmentFolder f : attachmentFolders.values()) {
            JSONArray e = entries(f, true);
            for (int i = 0; i < e.length(); i++) {
                list.put(e.opt(i));
            }
        }
        return obj("error", false, "attachments", list);
    }

    /* ---------- contacts and snoozers ---------- */

    synchronized JSONObject contacts() {
        return obj("error", false, "contacts", contactsJson(""));
    }

    synchronized JSONObject searchContacts(JSONObject body) {
        return obj("error", false, "contacts", contactsJson(body.optString("query", "").toLowerCase(Locale.ROOT)));
    }

    synchronized JSONObject snoozers() {
        return obj("error", false, "snoozers", new JSONArray(snoozers.values()));
    }

    synchronized JSONObject createSnoozer(JSONObject body) {
        String id = "s" + IDS.getAndIncrement();
        JSONObject s = obj("id", id);
        for (String k : Arrays.asList("type", "till", "sender", "thread_id", "custom_day", "custom_time", "custom_date")) {
            if (body.has(k)) {
                put(s, k, body.opt(k));
            }
        }
        snoozers.put(id, s);
        return obj("error", false, "id", id, "snoozer", s);
    }

    synchronized JSONObject removeSnoozer(String snoozerId) {
        if (snoozers.remove(snoozerId) == null) {
            throw new Fail(404, "No such snoozer");
        }
        return ok();
    }

    /* ---------- internals ---------- */

    private String me() {
        return fullName + " <" + email + ">";
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private void log(int kind, String threadId, String messageId) {
        events.add(new Event(++history, kind, threadId, messageId));
    }

    private Msg add(String threadId, List<String> from, List<String> to, List<String> cc, List<String> bcc,
                    String subject, String html, long time, String rfcId, String... labelIds) {
        Msg m = new Msg();
        m.id = "m" + IDS.getAndIncrement();
        m.threadId = threadId != null ? threadId : "t" + IDS.getAndIncrement();
        m.rfcId = rfcId != null ? rfcId : "<" + m.id + "." + time + "@" + email.substring(email.indexOf('@') + 1) + ">";
        m.from = from;
        m.to = to;
        m.cc = cc;
        m.bcc = bcc;
        m.subject = subject;
        m.html = html;
        m.time = time;
        m.labels.addAll(Arrays.asList(labelIds));
        List<Msg> t = threads.get(m.threadId);
        if (t == null) {
            threads.put(m.threadId, t = new ArrayList<>());
        }
        t.add(m);
        messages.put(m.id, m);
        log(ADDED, m.threadId, m.id);
        m.historyId = history;
        return m;
    }

    /** A message from this account built from a send/draft request body. */
    private Msg compose(JSONObject body, String threadId, String label) {
        List<String> to = strings(body.optJSONArray("to"));
        List<String> cc = strings(body.optJSONArray("cc"));
        List<String> bcc = strings(body.optJSONArray("bcc"));
        if (label.equals("SENT") && to.isEmpty() && cc.isEmpty() && bcc.isEmpty()) {
            throw new Fail(400, "At least one recipient is required");
        }
        if (threadId == null) {
            threadId = body.optString("thread_id", "");
            if (threadId.isEmpty()) {
                threadId = null;
            } else {
                requireThread(threadId);
            }
        }
        String content = body.optString("content", "");
        String html = content.contains("<") ? content
                : content.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
        if (!html.contains("<body")) {
            html = "<html><body>" + html + "</body></html>";
        }
        return add(threadId, list(me()), to, cc, bcc, body.optString("subject", ""), html, now(), null, label);
    }

    /** Mail addressed to this account's own address also arrives in INBOX, in the same thread. */
    private void deliverCopy(Msg sent) {
        List<String> all = new ArrayList<>(sent.to);
        all.addAll(sent.cc);
        all.addAll(sent.bcc);
        for (String a : all) {
            String address = a.contains("<") && a.contains(">") ? a.substring(a.indexOf('<') + 1, a.indexOf('>')) : a;
            if (address.trim().equalsIgnoreCase(email)) {
                Msg copy = add(sent.threadId, sent.from, sent.to, sent.cc, list(), sent.subject, sent.html, sent.time, sent.rfcId, "INBOX", "UNREAD");
                for (Attachment at : sent.attachments) {
                    copy.attachments.add(new Attachment(at.filename, at.type, at.data));
                }
                return;
            }
        }
    }

    private void drop(Msg m) {
        messages.remove(m.id);
        List<Msg> t = threads.get(m.threadId);
        t.remove(m);
        if (t.isEmpty()) {
            threads.remove(m.threadId);
        }
        drafts.values().remove(m.id);
        log(DELETED, m.threadId, m.id);
    }

    private void untrash(Msg m) {
        if (m.labels.remove("TRASH")) {
            m.labels.add("INBOX");
        }
    }

    private List<Msg> requireThread(String threadId) {
        List<Msg> t = threads.get(threadId);
        if (t == null) {
            throw new Fail(404, "No such thread: " + threadId);
        }
        return t;
    }

    private Msg requireMessage(String messageId) {
        Msg m = messages.get(messageId);
        if (m == null) {
            throw new Fail(404, "No such message: " + messageId);
        }
        return m;
    }

    private Msg requireDraft(String draftId) {
        String messageId = drafts.get(draftId);
        if (messageId == null) {
            throw new Fail(404, "No such draft: " + draftId);
        }
        return messages.get(messageId);
    }

    private void requireLabels(List<String> labelIds) {
        for (String id : labelIds) {
            if (!labels.containsKey(id)) {
                throw new Fail(400, "No such folder: " + id);
            }
        }
    }

    private String[] requireCustomLabel(String labelId) {
        String[] l = labels.get(labelId);
        if (l == null) {
            throw new Fail(404, "No such folder: " + labelId);
        }
        if (SYSTEM.contains(labelId)) {
            throw new Fail(400, "System folder " + labelId + " cannot be changed");
        }
        return l;
    }

    private String labelName(JSONObject body, String except) {
        String name = body.optString("name", "").trim();
        if (name.isEmpty()) {
            throw new Fail(400, "A folder name is required");
        }
        for (Map.Entry<String, String[]> l : labels.entrySet()) {
            if (!l.getKey().equals(except) && l.getValue()[0].equalsIgnoreCase(name)) {
                throw new Fail(400, "A folder named " + name + " already exists");
            }
        }
        return name;
    }

    private AttachmentFolder requireAttachmentFolder(String folderId) {
        AttachmentFolder f = null;
        try {
            f = attachmentFolders.get(Integer.parseInt(folderId));
        } catch (NumberFormatException e) {
            // not a folder id
        }
        if (f == null) {
            throw new Fail(404, "No such attachment folder: " + folderId);
        }
        return f;
    }

    private static int entry(AttachmentFolder f, String messageId, String filename) {
        for (int i = 0; i < f.entries.size(); i++) {
            if (f.entries.get(i)[0].equals(messageId) && f.entries.get(i)[1].equals(filename)) {
                return i;
            }
        }
        return -1;
    }

    /** Entries whose message still exists. */
    private JSONArray entries(AttachmentFolder f, boolean withFolder) {
        JSONArray list = new JSONArray();
        for (String[] e : f.entries) {
            if (messages.containsKey(e[0])) {
                list.put(withFolder ? obj("folder_id", f.id, "message_id", e[0], "filename", e[1])
                        : obj("message_id", e[0], "filename", e[1]));
            }
        }
        return list;
    }

    private JSONArray contactsJson(String query) {
        JSONArray list = new JSONArray();
        for (String[] c : contacts) {
            if ((c[0] + " " + c[1]).toLowerCase(Locale.ROOT).contains(query)) {
                list.put(obj("full_name", c[0], "email_address", c[1], "profile_picture", null));
            }
        }
        return list;
    }

    private static Set<String> labelsOf(List<Msg> thread) {
        Set<String> all = new LinkedHashSet<>();
        for (Msg m : thread) {
            all.addAll(m.labels);
        }
        return all;
    }

    private long last(List<Msg> thread) {
        long t = 0;
        for (Msg m : thread) {
            t = Math.max(t, m.time);
        }
        return t;
    }

    /** Filter of the list endpoints: folder_ids (all must be carried), else not only SPAM/TRASH; query words. */
    private static boolean listed(Set<String> labelSet, List<Msg> items, Map<String, List<String>> q) {
        List<String> folders = new ArrayList<>();
        for (String f : q.getOrDefault("folder_ids", new ArrayList<String>())) {
            if (!f.isEmpty()) {
                folders.add(f);
            }
        }
        if (!folders.isEmpty()) {
            if (!labelSet.containsAll(folders)) {
                return false;
            }
        } else {
            boolean hidden = true;
            for (Msg m : items) {
                hidden &= m.labels.contains("TRASH") || m.labels.contains("SPAM");
            }
            if (hidden) {
                return false;
            }
        }
        String query = first(q, "query");
        if (query == null || query.trim().isEmpty()) {
            return true;
        }
        StringBuilder text = new StringBuilder();
        for (Msg m : items) {
            text.append(m.from).append(m.to).append(m.cc).append(m.bcc).append(' ').append(m.subject)
                    .append(' ').append(snippet(m.html, Integer.MAX_VALUE)).append(' ');
        }
        String haystack = text.toString().toLowerCase(Locale.ROOT);
        for (String word : query.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
            if (!haystack.contains(word)) {
                return false;
            }
        }
        return true;
    }

    static String first(Map<String, List<String>> q, String key) {
        List<String> v = q.get(key);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    private static <T> List<T> sorted(Collection<T> items, ToLongFunction<T> time, Function<T, String> id) {
        List<T> list = new ArrayList<>(items);
        list.sort(Comparator.comparingLong(time).thenComparing(id).reversed());
        return list;
    }

    /**
     * One page of a newest-first list. The token is "<time>_<id>" of the last item handed out; an
     * absent or empty token is the first page; any other token (such as "null") past the end gives
     * an empty page. The next token is never empty.
     */
    private static <T> List<T> page(List<T> sorted, ToLongFunction<T> time, Function<T, String> id,
                                    Map<String, List<String>> q, String[] next) {
        int max = 50;
        try {
            max = Math.max(1, Math.min(500, Integer.parseInt(first(q, "max_results"))));
        } catch (NumberFormatException e) {
            // default size
        }
        String token = first(q, "next_page_token");
        int start = 0;
        if (token != null && !token.isEmpty()) {
            start = sorted.size();
            int cut = token.indexOf('_');
            try {
                long t = Long.parseLong(token.substring(0, Math.max(cut, 0)));
                String after = token.substring(cut + 1);
                for (start = 0; start < sorted.size(); start++) {
                    long ti = time.applyAsLong(sorted.get(start));
                    if (ti < t || (ti == t && id.apply(sorted.get(start)).compareTo(after) < 0)) {
                        break;
                    }
                }
            } catch (NumberFormatException e) {
                // not a token this server made: nothing follows it
            }
        }
        List<T> page = sorted.subList(start, Math.min(sorted.size(), start + max));
        if (page.isEmpty()) {
            next[0] = token != null && !token.isEmpty() ? token : "end";
        } else {
            T last = page.get(page.size() - 1);
            next[0] = time.applyAsLong(last) + "_" + id.apply(last);
        }
        return page;
    }

    private JSONArray messagesJson(List<Msg> thread) {
        List<Msg> oldestFirst = new ArrayList<>(thread);
        oldestFirst.sort(Comparator.comparingLong((Msg x) -> x.time).thenComparingLong(x -> x.historyId));
        JSONArray list = new JSONArray();
        for (Msg m : oldestFirst) {
            list.put(json(m));
        }
        return list;
    }

    private JSONObject json(Msg m) {
        JSONArray attachments = new JSONArray();
        for (Attachment a : m.attachments) {
            attachments.put(obj("id", a.id, "filename", a.filename, "content_type", a.type, "size", a.data.length));
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return obj("id", m.id, "thread_id", m.threadId, "history_id", String.valueOf(m.historyId),
                "message_id", m.rfcId, "senders", m.from, "recipients", m.to, "cc", m.cc, "bcc", m.bcc,
                "subject", m.subject, "snippet", snippet(m.html, 120),
                "body", Base64.getUrlEncoder().encodeToString(m.html.getBytes(StandardCharsets.UTF_8)),
                "received_at", format.format(new Date(m.time * 1000)), "folders", m.labels,
                "attachments", attachments);
    }

    private static String snippet(String html, int max) {
        String body = html.contains("<body") ? html.substring(html.indexOf('>', html.indexOf("<body")) + 1) : html;
        String text = body.replaceAll("<br\\s*/?>|</p>", " ").replaceAll("<[^>]*>", "").replaceAll("\\s+", " ").trim();
        return text.length() > max ? text.substring(0, max) : text;
    }

    private static List<String> strings(JSONArray array) {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            String s = array.optString(i, "").trim();
            if (!s.isEmpty()) {
                list.add(s);
            }
        }
        return list;
    }

    private static List<String> list(String... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    static JSONObject ok() {
        return obj("error", false);
    }

    /** A JSON object from key/value pairs; null becomes JSON null, collections become arrays. */
    static JSONObject obj(Object... pairs) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            put(o, (String) pairs[i], v == null ? JSONObject.NULL : v instanceof Collection ? new JSONArray((Collection<?>) v) : v);
        }
        return o;
    }

    private static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A small RGB PNG: a {@code size}-pixel square in one colour with a centred square in another. */
    static byte[] png(int size, int outer, int inner) {
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
                for (int y = 0; y < size; y++) {
                    z.write(0);
                    for (int x = 0; x < size; x++) {
                        boolean in = x >= size / 4 && x < size * 3 / 4 && y >= size / 4 && y < size * 3 / 4;
                        int c = in ? inner : outer;
                        z.write(new byte[]{(byte) (c >> 16), (byte) (c >> 8), (byte) c});
                    }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(header);
            h.writeInt(size);
            h.writeInt(size);
            h.write(new byte[]{8, 2, 0, 0, 0});
            chunk(out, "IHDR", header.toByteArray());
            chunk(out, "IDAT", pixels.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        d.write(typeBytes);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }

    /* ---------- seed ---------- */

    private static String html(String... paragraphs) {
        StringBuilder b = new StringBuilder("<html><body>");
        for (String p : paragraphs) {
            b.append("<p>").append(p).append("</p>");
        }
        return b.append("</body></html>").toString();
    }

    private void seed() {
        for (String id : SYSTEM) {
            labels.put(id, new String[]{id, SHOWN.contains(id) ? "labelShow" : "labelHide"});
        }
        String work = "Label_" + IDS.getAndIncrement();
        String travel = "Label_" + IDS.getAndIncrement();
        labels.put(work, new String[]{"Work", "labelShow"});
        labels.put(travel, new String[]{"Travel", "labelShow"});

        String bob = "Bob Stone <bob@example.test>", carol = "Carol Reed <carol@example.test>",
                dan = "Dan Ortiz <dan@example.test>", erin = "Erin Wu <erin@example.test>",
                frank = "Frank Li <frank@example.test>", grace = "Grace Kim <grace@example.test>";
        long h = 3600, t = now() - 30 * 24 * h;
        List<String> none = list();

        add(null, list("Old Shop <orders@oldshop.example>"), list(me()), none, none, "Your order has shipped",
                html("Your order 4411 is on its way."), t, null, "TRASH");
        add(null, list("Prize Centre <win@prizes.example>"), list(me()), none, none, "You have won a prize",
                html("Claim your prize today."), t + 2 * 24 * h, null, "SPAM");
        Msg flight = add(null, list("Fly Away <booking@flyaway.example>"), list(me()), none, none, "Your flight booking",
                html("Your booking FA-2041 is confirmed.", "Your boarding pass is attached."), t + 5 * 24 * h, null, travel);
        flight.attachments.add(new Attachment("boarding-pass.png", "image/png", png(32, 0x1565c0, 0xffffff)));
        add(null, list(me()), list(bob), none, none, "Slides for Monday",
                html("Hi Bob,", "the slides are ready for Monday."), t + 9 * 24 * h, null, "SENT");
        add(null, list(grace), list(me()), none, none, "Code review request",
                html("Could you review my change to the sync code?"), t + 12 * 24 * h, null, "INBOX", work);
        Msg report = add(null, list(dan), list(me()), list(carol), none, "Quarterly report",
                html("Hello Ada,", "the quarterly report is attached."), t + 15 * 24 * h, null, "INBOX");
        report.attachments.add(new Attachment("report.pdf", "application/pdf",
                "%PDF-1.4\n1 0 obj << /Type /Catalog >> endobj\ntrailer << /Root 1 0 R >>\n%%EOF\n".getBytes(StandardCharsets.US_ASCII)));
        Msg plan = add(null, list(carol), list(me()), none, none, "Project plan",
                html("Here is the plan for the next quarter.", "Let me know what you think."), t + 18 * 24 * h, null, "INBOX", "STARRED", "IMPORTANT");
        add(plan.threadId, list(me()), list(carol), none, none, "Project plan",
                html("Looks good to me."), t + 19 * 24 * h, null, "SENT");
        add(null, list(frank), list(me()), none, none, "Contract review",
                html("The contract needs your signature by Friday."), t + 21 * 24 * h, null, "INBOX", "IMPORTANT");
        add(null, list(erin), list(me(), bob), none, none, "Team meeting notes",
                html("Notes from today: release next week, demo on Thursday."), t + 24 * 24 * h, null, "INBOX", work);
        add(null, list("Gadget Weekly <news@gadgets.example>"), list(me()), none, none, "This week's deals",
                html("Save on headphones, cables and more this week only."), t + 27 * 24 * h, null, "INBOX", "CATEGORY_PROMOTIONS");
        Msg draft = add(null, list(me()), list(erin), none, none, "Holiday plans",
                html("Hi Erin, about the holidays"), t + 28 * 24 * h, null, "DRAFT");
        drafts.put("d" + IDS.getAndIncrement(), draft.id);
        add(null, list(bob), list(me()), none, none, "Lunch on Friday?",
                html("Are you free for lunch on Friday?"), t + 29 * 24 * h, null, "INBOX", "UNREAD");

        for (String c : Arrays.asList(bob, carol, dan, erin, frank, grace)) {
            contacts.add(new String[]{c.substring(0, c.indexOf(" <")), c.substring(c.indexOf('<') + 1, c.length() - 1)});
        }
        contacts.add(new String[]{null, "help@example.test"});

        AttachmentFolder reports = new AttachmentFolder("Reports");
        reports.entries.add(new String[]{report.id, "report.pdf"});
        attachmentFolders.put(reports.id, reports);
    }
}
