/*
 * Wraps the mail backend's HTTP API in one helper: each public method builds a resource path and
 * passes it to one of five private senders. Most paths are scoped as
 * users/{userId}/account/{selectedAccountId}/…, and the apiKey used as the bearer token comes from
 * the same private SharedPreferences, read at the moment each request is built. The
 * String-returning methods block on the calling thread using HttpsURLConnection and return the raw
 * response text, whether it is a success body or an error body. The void overloads queue a Volley
 * JsonObjectRequest and report through a RequestListener. Attachments go up as multipart/form-data
 * through upload.
 */
package myinbox.android.myinbox.Helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import myinbox.android.myinbox.Dataclasses.Attachment;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestHelper {
    /**
     * Read once when the class loads, from the "myinbox.api" system property, with a built-in
     * fallback. Every request URL is this string joined directly to a resource path, so the base
     * has to end with "/" and resource paths start without one.
     */
    private static final String host = System.getProperty("myinbox.api", "https://api.mailservice.example/v1/");
    /**
     * Private "myinbox" preferences. They supply userId and selectedAccountId for the path
     * segments and apiKey for the Authorization header. Each method reads them at call time, so a
     * newly stored account or key takes effect on the next request without a new helper.
     */
    private SharedPreferences shared;
    /**
     * Used only by the two volleyRequest overloads. It is built and started in the constructor, so
     * it is ready before any async call.
     */
    private RequestQueue requestQueue;

    /**
     * The context supplies both the preferences file and the cache directory for Volley's disk
     * cache. Each instance builds and starts its own queue, so each instance runs its own set of
     * Volley dispatcher threads.
     */
    public RequestHelper(Context ctx) {
        shared = ctx.getSharedPreferences("myinbox", Context.MODE_PRIVATE);

        // With cache and http stack
        Cache cache = new DiskBasedCache(ctx.getCacheDir(), 1024 * 1024);

        // The disk cache above is capped at 1024 * 1024 = 1,048,576 bytes. BasicNetwork over
        // HurlStack sends Volley's requests through the platform HttpURLConnection.
        Network network = new BasicNetwork(new HurlStack());

        // Create and start the RequestQueue
        requestQueue = new RequestQueue(cache, network);
        // start() launches Volley's cache and network dispatcher threads; requests added before
        // this call would sit in the queue unprocessed.
        requestQueue.start();
    }

    /*
    * Account
    * */
    public String getProviders() throws Exception {
        // isAuth is false, so no Authorization header is sent and the call works even when no
        // apiKey is stored yet.
        return request("GET", "providers", false);
    }

    /**
     * The id is joined to the path exactly as passed, e.g. "7" gives host + "provider/7".
     */
    public String getProvider(String id) throws Exception {
        return request("GET", "provider/" + id, false);
    }

    /**
     * Sends no Authorization header and stores nothing; the server's reply body is returned as
     * text. A null argument leaves its key out of the body, because Android's JSONObject.put
     * removes a key when given null.
     */
    public String authenticate(String name, String code, String token) throws Exception {
        JSONObject data = new JSONObject();
        data.put("provider", name);
        data.put("authorization_code", code);
        data.put("fcm_token", token);

        return request("POST", "authenticate", data.toString(), false);
    }

    /**
     * Only userId appears in this path, not selectedAccountId; with no stored userId the path uses
     * 0, e.g. "users/0/account".
     */
    public String addAccount(String name, String code) throws Exception {
        JSONObject data = new JSONObject();
        data.put("provider", name);
        data.put("authorization_code", code);

        return request("POST", "users/" + shared.getInt("userId", 0) + "/account", data.toString(), true);
    }

    /*
    * Threads
    * */
    public String getThreads() throws Exception {
        // Shared path pattern used from here on: with userId 7 and selectedAccountId 3 this
        // requests host + "users/7/account/3/threads". Missing preferences fall back to 0 in
        // either slot.
        return request("GET",
                "users/" + shared.getInt("userId", 0) + "/account/" + shared.getInt("selectedAccountId", 0) + "/threads",
                true
        );
    }

    /**
     * The token opens the query string with "?" because it is the only parameter here.
     */
    public String getThreads(String nextPageToken) throws Exception {
        return request("GET",
                "users/" + shared.getInt("userId", 0) + "/account/" + shared.getInt("selectedAccountId", 0) + "/threads?next_page_token=" + nextPageToken,
                true
        );
    }

    /**
     * String.valueOf turns the limit into text, e.g. 25 gives "…/threads?max_results=25".
     */
    public String getThreads(int limit) throws Exception {
        return request("GET",
                "users/" + shared.getInt("userId", 0) + "/account/" + shared.getInt("selectedAccountId", 0) + "/threads?max_results=" + String.valueOf(limit),
                true
        );
    }

    /**
     * max_results opens the query with "?", and the token follows with "&".
     */
    public String getThreads(int limit, String nextPageToken) throws Exception {
        return request("GET",
                "users/" + shared.getInt("userId", 0) + "/account/" + shared.getInt("selectedAccountId", 0) + "/threads?max_results=" + String.valueOf(limit) + "&next_page_token=" + nextPageToken,
                true
        );
    }

    /**
     * Builds a repeated folder_ids parameter: {"A","B"} gives "?folder_ids=A&folder_ids=B". An
     * empty array adds no query string at all, so the call lists threads unfiltered like
     * getThreads().
     */
    public String getThreads(String[] folderIds) throws Exception {
        String folderIdsLink = "";
        for (String id: folderIds) {
            // An empty accumulator marks the first id, which must open the query with "?"; every
            // later id joins with "&".
            if (folderIdsLink.length() == 0) {
                folderIdsLink += "?folder_ids=" + id;
            } else {
                folderIdsLink += "&folder_ids=" + id;
            }
        }

        return request("GET",
                "users/" + shared.getInt("userId", 0) + "/account/" + shared.getInt("selectedAccountId", 0) + "/threads" + folderIdsLink,
                true
        );
    }

    /**
     * Same folder_ids builder as the single-argument overload, followed by the page token joined
     * with "&".
     */
    public String getThreads(String[] folderIds, String nextPageToken) throws Exception {
        String folderIdsLink = "";
        for (String id: folderIds) {
            if (folderIdsLink.length() == 0) {
                folderIdsLink += "?folder_ids=" + id;
            } else {
                folderIdsLink += "&folder_ids=" + id;
            }
        }

        return request("GET",
                "users/" + shared.getInt("userId", 0) + "/account/" + shared.getInt("selectedAccountId", 0) + "/threads" + folderIdsLink + "&next_page_token=" + nextPageToken,
                true
        );
    }

    /**
     * max_results already opens the query with "?", so every id joins with "&": limit 10 and {"A"}
     * give "?max_results=10&folder_ids=A". An empty array just leaves the limit.
     */
    public String getThreads(int limit, String[] folderIds) throws Exception {
        String folderIdsLink = "";
        for (String id: folderIds) {
            folderIdsLink += "&folder_ids=" + id;
        }

        return request("GET",
                "users/" + shared.getInt("userId", 0) + "/account/" + shared.getInt("selectedAccountId", 0) + "/threads?max_results=" + String.valueOf(limit) + folderIdsLink,
                true
        );
    }

    /**
     * Parameter order here is max_results, next_page_token, then the folder_ids list, e.g.
     * "?max_results=10&next_page_token=t&folder_ids=A".
     */
    public String getThreads(int limit, String[] folderIds, String nextPageToken) throws Exception {
        String folderIdsLink = "";
        for (String id: folderIds) {
            folderIdsLink += "&folder_ids=" + id;
        }

        return request("GET",
                "users/" + shared.getInt("userId", 0) + "/account/" + shared.getInt("selectedAccountId", 0) + "/threads?max_results=" + String.valueOf(limit) + "&next_page_token=" + nextPageToken + folderIdsLink,
                true
        );
    }

    /**
     * The query is encoded where it goes into the URL; tokens and ids go in as given, so they need
     * to be URL-safe already.
     */
    public String searchThreads(String query) throws Exception {
        // For example, a query of "a b" goes into the URL as "query=a%20b".
        return request("GET",
                "users/" + shared.getInt("userId", 0) + "/account/" + shared.getInt("selectedAccountId", 0) + "/threads?query=" + Uri.encode(query),
                true
        );
    }

    /**
     * The page token follows the encoded query unchanged.
     */
    public String searchThreads(String query, String nextPageToken) throws Exception {
        return request("GET",
                "users/" + shared.getInt("userId", 0) + "/account/" + shared.getInt("selectedAccountId", 0) + "/threads?query=" + Uri.encode(query) + "&next_page_token=" + nextPageToken,
                true
        );
    }

    /**
     * max_results opens the query string and the encoded query follows with "&".
     */
    public String searchThreads(int limit, String query) throws Exception {
        return request("GET",
                "users/" + shared.getInt("userId", 0) + "/account/" + shared.getInt("selectedAccountId", 0) + "/threads?max_results=" + String.valueOf(limit) + "&query=" + Uri.encode(query),
                true
        );
    }

    /**
     * Order is max_results, query, next_page_token; only the query passes through Uri.encode.
     */
    public String searchThreads(int limit, String query, String nextPageToken) throws Exception {
        return request("GET",
                "users/" + shared.getInt("userId", 0) + "/account/" + shared.getInt("selectedAccountId", 0) + "/threads?max_results=" + String.valueOf(limit) + "&query=" + Uri.encode(query) + "&next_page_token=" + nextPageToken,
                true
        );
    }

    /*
    * Messages
    * */
    public String getMessages() throws Exception {
        // Message listing mirrors the thread overloads above with "messages" in place of
        // "threads".
        return request("GET",
                "users/" + shared.getInt("userId", 0) + "/account/" + shared.getInt("selectedAccountId", 0) + "/messages",
                true
        );
    }

    /**
     * A lone token opens the query string with "?".
     */
    public String getMessages(String nextPageToken) throws Exception {
        return request("GET",
                "users/" + shared.getInt("userId", 0) + "/account/" + shared.getInt("selectedAccountId", 0) + "/messages?next_page_token=" + nextPageToken,
                true
        );
    }

    /**
     * e.g. limit 50 gives "…/messages?max_results=50".
     */
    public String getMessages(int limit) throws Exception {
        return request("GET",
                "users/" + shared.getInt("userId", 0) + "/account/" + shared.getInt("selectedAccountId", 0) + "/messages?max_results=" + String.valueOf(limit),
                true
        );
    }

    /**
     * Limit first, then the token joined with "&".
     */
    public String getMessages(int limit, String nextPageToken) throws Exception {
        return request("GET",
                "users/" + shared.getInt("userId", 0) + "/account/" + shared.getInt("selectedAccountId", 0) + "/messages?max_results=" + String.valueOf(limit) + "&next_page_token=" + nextPageToken,
                true
        );
    }

    /**
     * Same repeated folder_ids builder as the thread version: the first id gets "?", the rest get
     * "&".
     */
    public String getMessages(String[] folderIds) throws Exception {
        String folderIdsLink = "";
        for (String id: folderIds) {
            if (folderIdsLink.length() == 0) {
                folderIdsLink += "?folder_ids=" + id;
            } else {
                folderIdsLink += "&folder_ids=" + id;
            }
        }

        return request("GET",
                "users/" + shared.getInt("userId", 0) + "/account/" + shared.getInt("selectedAccountId", 0) + "/messages" + folderIdsLink,
                true
        );
    }

    /**
     * The folder_ids query is built first, then the page token is joined with "&".
     */
    public String getMessages(String[] folderIds, String nextPageToken) throws Exception {
        String folderIdsLink = "";
        for (String id: folderIds) {
            if (folderIdsLink.length() == 0) {
                folderIdsLink += "?folder_ids=" + id;
            } else {
                folderIdsLink += "&folder_ids=" + id;
            }
        }

        return request("GET",
                "users/" + shared.getInt("userId", 0) + "/account/" + shared.getInt("selectedAccountId", 0) + "/messages" + folderIdsLink + "&next_page_token=" + nextPageToken,
                true
        );
    }

    /**
     * max_results opens the query, so each id is joined with "&"; an empty array sends only the
     * limit.
     */
    public String getMessages(int limit, String[] folderIds) throws Exception {
        String folderIdsLink = "";
        for (String id: folderIds) {
            folderIdsLink += "&folder_ids=" + id;
        }

        return request("GET",
                "users/" + shared.getInt("userId", 0) + "/account/" + shared.getInt("selectedAccountId", 0) + "/messages?max_results=" + String.valueOf(limit) + folderIdsLink,
                true
        );
    }

    /**
     * Unlike the matching thread overload, the token comes after the folder ids here:
     * "?max_results=10&folder_ids=A&next_page_token=t".
     */
    public String getMessages(int limit, String[] folderIds, String nextPageToken) throws Exception {
        String folderIdsLink = "";
        for (String id: folderIds) {
            folderIdsLink += "&folder_ids=" + id;
        }

        return request("GET",
                "users/" + shared.getInt("userId", 0) + "/account/" + shared.getInt("selectedAccountId", 0) + "/messages?max_results=" + String.valueOf(limit) + folderIdsLink + "&next_page_token=" + nextPageToken,
                true
        );
    }

    /**
     * String.valueOf on the int yields the same digits that plain concatenation gives in the other
     * methods. Note the singular "message" segment, which is distinct from the "messages" list
     * path.
     */
    public String getMessage(String messageId) throws Exception {
        return request("GET",
                "users/" + shared.getInt("userId", 0) + "/account/" + String.valueOf(shared.getInt("selectedAccountId", 0)) + "/message/" + messageId,
                true
        );
    }

    /**
     * Here the query is appended as given rather than through Uri.encode, so the text that arrives
     * must already be URL-safe.
     */
    public String searchMessages(String query) throws Exception {
        return request("GET",
                "users/" + shared.getInt("userId", 0) + "/account/" + shared.getInt("selectedAccountId", 0) + "/messages?query=" + query,
                true
        );
    }

    /**
     * Both the query and the token are appended as given.
     */
    public String searchMessages(String query, String nextPageToken) throws Exception {
        return request("GET",
                "users/" + shared.getInt("userId", 0) + "/account/" + shared.getInt("selectedAccountId", 0) + "/messages?query=" + query + "&next_page_token=" + nextPageToken,
                true
        );
    }

    /**
     * The sender is placed as a path segment directly under "messages/", e.g.
     * "…/messages/someone", with no encoding.
     */
    public String getMessagesFrom(String sender) throws Exception {
        return request("GET",
                "users/" + shared.getInt("userId", 0) + "/account/" + shared.getInt("selectedAccountId", 0) + "/messages/" + sender,
                true
        );
    }

    /**
     * A DELETE on the bare message path; untrashMessage below posts to the same path plus
     * "/untrash".
     */
    public String trashMessage(String messageId) throws Exception {
        return request("DELETE",
                "users/" + shared.getInt("userId", 0) + "/account/" + shared.getInt("selectedAccountId", 0) + "/message/" + messageId,
                true
        );
    }

    /**
     * Uses the body-less request overload, so the POST carries no Content-Type and no payload.
     */
    public String untrashMessage(String messageId) throws Exception {
        return request("POST",
                "users/" + shared.getInt("userId", 0) + "/account/" + shared.getInt("selectedAccountId", 0) + "/message/" + messageId + "/untrash",
                true
        );
    }

    /**
     * Sends plain strings for from_folder and to_folder, where moveThread sends JSON arrays.
     */
    public String moveMessage(String messageId, String fromFolder, String toFolder) throws Exception {
        JSONObject data = new JSONObject();
        data.put("from_folder", fromFolder);
        data.put("to_folder", toFolder);

        return request("POST",
                "users/" + shared.getInt("userId", 0) + "/account/" + shared.getInt("selectedAccountId", 0) + "/message/" + messageId + "/move",
                data.toString(),
                true
        );
    }

    /*
    * Threads
    * */
    public String getThread(String threadId) throws Exception {
        // Reads a single thread through the singular "thread" segment.
        return request("GET",
                "users/" + shared.getInt("userId", 0) + "/account/" + shared.getInt("selectedAccountId", 0) + "/thread/" + threadId,
                true
        );
    }

    /**
     * A DELETE on the bare thread path; deleteThread uses the same path with "/delete" added.
     */
    public String trashThread(String threadId) throws Exception {
        return request("DELETE",
                "users/" + shared.getInt("userId", 0) + "/account/" + shared.getInt("selectedAccountId", 0) + "/thread/" + threadId,
                true
        );
    }

    /**
     * Returns at once. Volley delivers the outcome to the listener on the main thread, so the
     * caller can call this from the UI thread, unlike the String overload.
     */
    public void trashThread(String threadId, final RequestListener listener) throws Exception {
        volleyRequest(
                Request.Method.DELETE,
                "users/" + shared.getInt("userId", 0) + "/account/" + shared.getInt("selectedAccountId", 0) + "/thread/" + threadId,
                true,
                listener
        );
    }

    /**
     * A body-less POST to the thread path plus "/untrash".
     */
    public String untrashThread(String threadId) throws Exception {
        return request("POST",
                "users/" + shared.getInt("userId", 0) + "/account/" + shared.getInt("selectedAccountId", 0) + "/thread/" + threadId + "/untrash",
                true
        );
    }

    /**
     * Async form of untrashThread; the outcome arrives through the listener.
     */
    public void untrashThread(String threadId, final RequestListener listener) throws Exception {
        volleyRequest(
                Request.Method.POST,
                "users/" + shared.getInt("userId", 0) + "/account/" + shared.getInt("selectedAccountId", 0) + "/thread/" + threadId + "/untrash",
                true,
                listener
        );
    }

    /**
     * The arrays are embedded as JSON arrays, e.g. {"from_folder":["a"],"to_folder":["b"]}; a null
     * array leaves its key out.
     */
    public String moveThread(String threadId, JSONArray fromFolder, JSONArray toFolder) throws Exception {
        JSONObject data = new JSONObject();
        data.put("from_folder", fromFolder);
        data.put("to_folder", toFolder);

        return request("POST",
                "users/" + shared.getInt("userId", 0) + "/account/" + shared.getInt("selectedAccountId", 0) + "/thread/" + threadId + "/move",
                data.toString(),
                true
        );
    }

    /**
     * The JSONObject is handed to Volley as is, and JsonObjectRequest serialises it as the request
     * body.
     */
    public void moveThread(String threadId, JSONArray fromFolder, JSONArray toFolder, final RequestListener listener) throws Exception {
        JSONObject data = new JSONObject();
        data.put("from_folder", fromFolder);
        data.put("to_folder", toFolder);

        volleyRequest(
                Request.Method.POST,
                "users/" + shared.getInt("userId", 0) + "/account/" + shared.getInt("selectedAccountId", 0) + "/thread/" + threadId + "/move",
                data,
                true,
                listener
        );
    }

    /**
     * The "/delete" suffix is what separates this call from trashThread, which issues a DELETE on
     * the same thread path without it.
     */
    public String deleteThread(String threadId) throws Exception {
        return request("DELETE",
                "users/" + shared.getInt("userId", 0) + "/account/" + shared.getInt("selectedAccountId", 0) + "/thread/" + threadId + "/delete",
                true
        );
    }

    /**
     * Async form of deleteThread, with the same "/delete" path.
     */
    public void deleteThread(String threadId, final RequestListener listener) throws Exception {
        volleyRequest(
                Request.Method.DELETE,
                "users/" + shared.getInt("userId", 0) + "/account/" + shared.getInt("selectedAccountId", 0) + "/thread/" + threadId + "/delete",
                true,
                listener
        );
    }

    /*
    * Drafts
    * */
    public String getAttachment(String messageId, String name) throws Exception {
        // The attachment is addressed by message id and name as raw path segments. The result is
        // the response text as read by request, with line breaks removed.
        return request("GET",
                "users/" + shared.getInt("userId", 0) + "/account/" + shared.getInt("selectedAccountId", 0) + "/message/" + messageId + "/attachment/" + name,
                true
        );
    }

    /**
     * Lists drafts for the selected account.
     */
    public String getDrafts() throws Exception {
        return request("GET",
                "users/" + shared.getInt("userId", 0) + "/account/" + shared.getInt("selectedAccountId", 0) + "/drafts",
                true
        );
    }

    /**
     * Builds the base message body: to, cc and bcc as JSON arrays plus subject and content. It is
     * shared in shape with sendMessage and modifyDraft; null arguments drop their keys.
     */
    public String createDraft(JSONArray to, JSONArray cc, JSONArray bcc, String subject, String content) throws Exception {
        JSONObject data = new JSONObject();
        data.put("to", to);
        data.put("cc", cc);
        data.put("bcc", bcc);
        data.put("subject", subject);
        data.put("content", content);

        return request("POST",
                "users/" + shared.getInt("userId", 0) + "/account/" + shared.getInt("selectedAccountId", 0) + "/draft",
                data.toString(),
                true
        );
    }

    /**
     * Async form of the five-field createDraft.
     */
    public void createDraft(JSONArray to, JSONArray cc, JSONArray bcc, String subject, String content, final RequestListener listener) throws Exception {
        JSONObject data = new JSONObject();
        data.put("to", to);
        data.put("cc", cc);
        data.put("bcc", bcc);
        data.put("subject", subject);
        data.put("content", content);

        volleyRequest(
                Request.Method.POST,
                "users/" + shared.getInt("userId", 0) + "/account/" + shared.getInt("selectedAccountId", 0) + "/draft",
                data,
                true,
                listener
        );
    }

    /**
     * Adds thread_id, in_reply_to and references to the base body, so the draft is created with
     * these reply fields alongside the recipients and content.
     */
    public String createDraft(JSONArray to, JSONArray cc, JSONArray bcc, String subject, String content, String threadId, String inReplyTo, JSONArray references) throws Exception {
        JSONObject data = new JSONObject();
        data.put("to", to);
        data.put("cc", cc);
        data.put("bcc", bcc);
        data.put("subject", subject);
        data.put("content", content);
        data.put("thread_id", threadId);
        data.put("in_reply_to", inReplyTo);
        data.put("references", references);

        return request("POST",
                "users/" + shared.getInt("userId", 0) + "/account/" + shared.getInt("selectedAccountId", 0) + "/draft",
                data.toString(),
                true
        );
    }

    /**
     * Async form of the reply-style createDraft, with the same eight body fields.
     */
    public void createDraft(JSONArray to, JSONArray cc, JSONArray bcc, String subject, String content, String threadId, String inReplyTo, JSONArray references, final RequestListener listener) throws Exception {
        JSONObject data = new JSONObject();
        data.put("to", to);
        data.put("cc", cc);
        data.put("bcc", bcc);
        data.put("subject", subject);
        data.put("content", content);
        data.put("thread_id", threadId);
        data.put("in_reply_to", inReplyTo);
        data.put("references", references);

        volleyRequest(
                Request.Method.POST,
                "users/" + shared.getInt("userId", 0) + "/account/" + shared.getInt("selectedAccountId", 0) + "/draft",
                data,
                true,
                listener
        );
    }

    /**
     * A PUT to draft/{draftId} with the same five fields that createDraft posts.
     */
    public String modifyDraft(String draftId, JSONArray to, JSONArray cc, JSONArray bcc, String subject, String content) throws Exception {
        JSONObject data = new JSONObject();
        data.put("to", to);
        data.put("cc", cc);
        data.put("bcc", bcc);
        data.put("subject", subject);
        data.put("content", content);

        return request("PUT",
                "users/" + shared.getInt("userId", 0) + "/account/" + shared.getInt("selectedAccountId", 0) + "/draft/" + draftId,
                data.toString(),
                true
        );
    }

    /**
     * Async form of the five-field modifyDraft.
     */
    public void modifyDraft(String draftId, JSONArray to, JSONArray cc, JSONArray bcc, String subject, String content, final RequestListener listener) throws Exception {
        JSONObject data = new JSONObject();
        data.put("to", to);
        data.put("cc", cc);
        data.put("bcc", bcc);
        data.put("subject", subject);
        data.put("content", content);

        volleyRequest(
                Request.Method.PUT,
                "users/" + shared.getInt("userId", 0) + "/account/" + shared.getInt("selectedAccountId", 0) + "/draft/" + draftId,
                data,
                true,
                listener
        );
    }

    /**
     * Same PUT as the six-argument form, with thread_id added to the body.
     */
    public String modifyDraft(String draftId, JSONArray to, JSONArray cc, JSONArray bcc, String subject, String content, String threadId, String inReplyTo, JSONArray references) throws Exception {
        JSONObject data = new JSONObject();
        data.put("to", to);
        data.put("cc", cc);
        data.put("bcc", bcc);
        data.put("subject", subject);
        data.put("content", content);
        data.put("thread_id", threadId);

        return request("PUT",
                "users/" + shared.getInt("userId", 0) + "/account/" + shared.getInt("selectedAccountId", 0) + "/draft/" + draftId,
                data.toString(),
                true
        );
    }

    /**
     * Async form of the previous overload, with the same body keys.
     */
    public void modifyDraft(String draftId, JSONArray to, JSONArray cc, JSONArray bcc, String subject, String content, String threadId, String inReplyTo, JSONArray references, final RequestListener listener) throws Exception {
        JSONObject data = new JSONObject();
        data.put("to", to);
        data.put("cc", cc);
        data.put("bcc", bcc);
        data.put("subject", subject);
        data.put("content", content);
        data.put("thread_id", threadId);

        volleyRequest(
                Request.Method.PUT,
                "users/" + shared.getInt("userId", 0) + "/account/" + shared.getInt("selectedAccountId", 0) + "/draft/" + draftId,
                data,
                true,
                listener
        );
    }

    /**
     * A DELETE on the draft path.
     */
    public String removeDraft(String draftId) throws Exception {
        return request("DELETE",
                "users/" + shared.getInt("userId", 0) + "/account/" + shared.getInt("selectedAccountId", 0) + "/draft/" + draftId,
                true
        );
    }

    /**
     * Async form of removeDraft.
     */
    public void removeDraft(String draftId, final RequestListener listener) throws Exception {
        volleyRequest(
                Request.Method.DELETE,
                "users/" + shared.getInt("userId", 0) + "/account/" + shared.getInt("selectedAccountId", 0) + "/draft/" + draftId,
                true,
                listener
        );
    }

    /**
     * Goes through upload rather than request, so the files are sent as multipart parts and the
     * Authorization header is always set.
     */
    public String attachToDraft(String messageId, List<Attachment> attachments) throws Exception {
        return upload(
                "users/" + shared.getInt("userId", 0) + "/account/" + shared.getInt("selectedAccountId", 0) + "/draft/" + messageId + "/attach",
                attachments
        );
    }

    /**
     * A body-less POST to draft/{draftId}/send.
     */
    public String sendDraft(String draftId) throws Exception {
        return request("POST",
                "users/" + shared.getInt("userId", 0) + "/account/" + shared.getInt("selectedAccountId", 0) + "/draft/" + draftId + "/send",
                true
        );
    }

    /**
     * Async form of sendDraft.
     */
    public void sendDraft(String draftId, final RequestListener listener) throws Exception {
        volleyRequest(
                Request.Method.POST,
                "users/" + shared.getInt("userId", 0) + "/account/" + shared.getInt("selectedAccountId", 0) + "/draft/" + draftId + "/send",
                true,
                listener
        );
    }

    /**
     * Posts a complete message straight to "/send", with no draft id involved; the body has the
     * same five keys as createDraft.
     */
    public String sendMessage(JSONArray to, JSONArray cc, JSONArray bcc, String subject, String content) throws Exception {
        JSONObject data = new JSONObject();
        data.put("to", to);
        data.put("cc", cc);
        data.put("bcc", bcc);
        data.put("subject", subject);
        data.put("content", content);

        Log.d("My Inbox", data.toString());

        return request("POST",
                "users/" + shared.getInt("userId", 0) + "/account/" + shared.getInt("selectedAccountId", 0) + "/send",
                data.toString(),
                true
        );
    }

    /**
     * Async form of the five-field sendMessage.
     */
    public void sendMessage(JSONArray to, JSONArray cc, JSONArray bcc, String subject, String content, final RequestListener listener) throws Exception {
        JSONObject data = new JSONObject();
        data.put("to", to);
        data.put("cc", cc);
        data.put("bcc", bcc);
        data.put("subject", subject);
        data.put("content", content);

        volleyRequest(
                Request.Method.POST,
                "users/" + shared.getInt("userId", 0) + "/account/" + shared.getInt("selectedAccountId", 0) + "/send",
                data,
                true,
                listener
        );
    }

    /**
     * Reply form: thread_id, in_reply_to and references travel with the message, as in the
     * matching createDraft.
     */
    public String sendMessage(JSONArray to, JSONArray cc, JSONArray bcc, String subject, String content, String threadId, String inReplyTo, JSONArray references) throws Exception {
        JSONObject data = new JSONObject();
        data.put("to", to);
        data.put("cc", cc);
        data.put("bcc", bcc);
        data.put("subject", subject);
        data.put("content", content);
        data.put("thread_id", threadId);
        data.put("in_reply_to", inReplyTo);
        data.put("references", references);

        Log.d("My Inbox", "Data: " + data.toString());

        return request("POST",
                "users/" + shared.getInt("userId", 0) + "/account/" + shared.getInt("selectedAccountId", 0) + "/send",
                data.toString(),
                true
        );
    }

    /**
     * Async reply form of sendMessage.
     */
    public void sendMessage(JSONArray to, JSONArray cc, JSONArray bcc, String subject, String content, String threadId, String inReplyTo, JSONArray references, final RequestListener listener) throws Exception {
        JSONObject data = new JSONObject();
        data.put("to", to);
        data.put("cc", cc);
        data.put("bcc", bcc);
        data.put("subject", subject);
        data.put("content", content);
        data.put("thread_id", threadId);
        data.put("in_reply_to", inReplyTo);
        data.put("references", references);

        volleyRequest(
                Request.Method.POST,
                "users/" + shared.getInt("userId", 0) + "/account/" + shared.getInt("selectedAccountId", 0) + "/send",
                data,
                true,
                listener
        );
    }

    /*
     * Attachments
     * */
    public String createAttachmentFolder(String name) throws Exception {
        // Creates a named attachment folder; the server's response text is returned as is.
        JSONObject data = new JSONObject();
        data.put("name", name);

        return request("POST",
                "users/" + shared.getInt("userId", 0) + "/account/" + String.valueOf(shared.getInt("selectedAccountId", 0)) + "/attachment/folder",
                data.toString(),
                true
        );
    }

    /**
     * A DELETE on attachment/folder/{folderId}.
     */
    public String deleteAttachmentFolder(String folderId) throws Exception {
        return request("DELETE",
                "users/" + shared.getInt("userId", 0) + "/account/" + String.valueOf(shared.getInt("selectedAccountId", 0)) + "/attachment/folder/" + folderId,
                true
        );
    }

    /**
     * The attachment is named in the body by message_id and filename rather than in the path.
     */
    public String moveAttachmentToFolder(String folderId, String messageId, String name) throws Exception {
        JSONObject data = new JSONObject();
        data.put("message_id", messageId);
        data.put("filename", name);

        return request("POST",
                "users/" + shared.getInt("userId", 0) + "/account/" + String.valueOf(shared.getInt("selectedAccountId", 0)) + "/attachment/folder/" + folderId,
                data.toString(),
                true
        );
    }

    /**
     * Sends a DELETE that carries a JSON body with message_id and filename, to the folder path
     * plus "/attachment".
     */
    public String removeAttachmentFromFolder(String folderId, String messageId, String name) throws Exception {
        JSONObject data = new JSONObject();
        data.put("message_id", messageId);
        data.put("filename", name);

        return request("DELETE",
                "users/" + shared.getInt("userId", 0) + "/account/" + String.valueOf(shared.getInt("selectedAccountId", 0)) + "/attachment/folder/" + folderId + "/attachment",
                data.toString(),
                true
        );
    }

    /**
     * Note the plural "folders", which is distinct from the singular "folder" paths used for
     * changes.
     */
    public String getAttachmentFolders() throws Exception {
        return request("GET",
                "users/" + shared.getInt("userId", 0) + "/account/" + String.valueOf(shared.getInt("selectedAccountId", 0)) + "/attachment/folders",
                true
        );
    }

    /**
     * Uses the fixed segment "folder/attachments" with no folder id.
     */
    public String getFolderAttachments() throws Exception {
        return request("GET",
                "users/" + shared.getInt("userId", 0) + "/account/" + String.valueOf(shared.getInt("selectedAccountId", 0)) + "/attachment/folder/attachments",
                true
        );
    }

    /**
     * The same GET path that moveAttachmentToFolder posts to, here reading the folder's contents.
     */
    public String getFolderAttachments(String folderId) throws Exception {
        return request("GET",
                "users/" + shared.getInt("userId", 0) + "/account/" + String.valueOf(shared.getInt("selectedAccountId", 0)) + "/attachment/folder/" + folderId,
                true
        );
    }

    /*
     * Folders
     * */
    public String createFolder(String name) throws Exception {
        // The new folder's name is sent in the body; any id is left for the server's response.
        JSONObject data = new JSONObject();
        data.put("name", name);

        return request("POST",
                "users/" + shared.getInt("userId", 0) + "/account/" + String.valueOf(shared.getInt("selectedAccountId", 0)) + "/folder",
                data.toString(),
                true
        );
    }

    /**
     * A PUT to folder/{folderId} with the new name.
     */
    public String modifyFolder(String folderId, String name) throws Exception {
        JSONObject data = new JSONObject();
        data.put("name", name);

        return request("PUT",
                "users/" + shared.getInt("userId", 0) + "/account/" + String.valueOf(shared.getInt("selectedAccountId", 0)) + "/folder/" + folderId,
                data.toString(),
                true
        );
    }

    /**
     * Async form of modifyFolder.
     */
    public void modifyFolder(String folderId, String name, final RequestListener listener) throws Exception {
        JSONObject data = new JSONObject();
        data.put("name", name);

        volleyRequest(
                Request.Method.PUT,
                "users/" + shared.getInt("userId", 0) + "/account/" + String.valueOf(shared.getInt("selectedAccountId", 0)) + "/folder/" + folderId,
                data,
                true,
                listener
        );
    }

    /**
     * A DELETE on folder/{folderId}.
     */
    public String removeFolder(String folderId) throws Exception {
        return request("DELETE",
                "users/" + shared.getInt("userId", 0) + "/account/" + String.valueOf(shared.getInt("selectedAccountId", 0)) + "/folder/" + folderId,
                true
        );
    }

    /**
     * Async form of removeFolder.
     */
    public void removeFolder(String folderId, final RequestListener listener) throws Exception {
        volleyRequest(
                Request.Method.DELETE,
                "users/" + shared.getInt("userId", 0) + "/account/" + String.valueOf(shared.getInt("selectedAccountId", 0)) + "/folder/" + folderId,
                true,
                listener
        );
    }

    /**
     * Lists mail folders under the plural "folders" segment.
     */
    public String getFolders() throws Exception {
        return request("GET",
                "users/" + shared.getInt("userId", 0) + "/account/" + String.valueOf(shared.getInt("selectedAccountId", 0)) + "/folders",
                true
        );
    }

    /*
     * Contacts
     * */
    public String getContacts() throws Exception {
        // Lists contacts for the selected account.
        return request("GET",
                "users/" + shared.getInt("userId", 0) + "/account/" + String.valueOf(shared.getInt("selectedAccountId", 0)) + "/contacts",
                true
        );
    }

    /**
     * Unlike thread search, the query travels in a POST body, so it needs no URL encoding.
     */
    public String searchContacts(String query) throws Exception {
        JSONObject data = new JSONObject();
        data.put("query", query);

        return request("POST",
                "users/" + shared.getInt("userId", 0) + "/account/" + String.valueOf(shared.getInt("selectedAccountId", 0)) + "/contacts/search",
                data.toString(),
                true
        );
    }

    /*
     * Snoozers
     * */
    public String getSnoozers() throws Exception {
        // Lists snoozers for the selected account.
        return request("GET",
                "users/" + shared.getInt("userId", 0) + "/account/" + String.valueOf(shared.getInt("selectedAccountId", 0)) + "/snoozers",
                true
        );
    }

    /**
     * All seven values go in as strings; any passed as null are left out of the body by
     * JSONObject.put.
     */
    public String createSnoozer(String type, String till, String sender, String threadId, String customDay, String customTime, String customDate) throws Exception {
        JSONObject data = new JSONObject();
        data.put("type", type);
        data.put("till", till);
        data.put("sender", sender);
        data.put("thread_id", threadId);
        data.put("custom_day", customDay);
        data.put("custom_time", customTime);
        data.put("custom_date", customDate);

        return request("POST",
                "users/" + shared.getInt("userId", 0) + "/account/" + String.valueOf(shared.getInt("selectedAccountId", 0)) + "/snoozer",
                data.toString(),
                true
        );
    }

    /**
     * A DELETE on snoozer/{snoozerId}.
     */
    public String removeSnoozer(String snoozerId) throws Exception {
        return request("DELETE",
                "users/" + shared.getInt("userId", 0) + "/account/" + String.valueOf(shared.getInt("selectedAccountId", 0)) + "/snoozer/" + snoozerId,
                true
        );
    }

    /*
     * User
     * */
    public String logout() throws Exception {
        // Only tells the server; nothing in the local preferences is cleared here.
        return request("POST",
                "users/" + shared.getInt("userId", 0) + "/account/" + String.valueOf(shared.getInt("selectedAccountId", 0)) + "/logout",
                true
        );
    }

    /*
     * Functions
     * */
    private String request(String method, String resource, boolean isAuth) throws Exception {
        // Blocking call on the caller's thread. Android rejects network I/O on the main thread
        // with NetworkOnMainThreadException, so call this from a background thread. Every status
        // from 400 up returns its error body the same way a success returns its body, so callers
        // must tell them apart by content.
        String result = "";

        // Plain concatenation, e.g. host + "folders". A malformed result throws
        // MalformedURLException out to the caller.
        URL url = new URL(host + resource);

        // The cast requires an https host; a connection for an http URL is not an
        // HttpsURLConnection, so the cast would throw ClassCastException.
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setRequestMethod(method);
        if (isAuth) {
            // With no stored key the header becomes "Bearer " followed by nothing.
            conn.setRequestProperty("Authorization", "Bearer " + shared.getString("apiKey", ""));
        }

        // Asks any intermediate cache to revalidate rather than serve a stored copy.
        conn.setRequestProperty("Cache-Control", "no-cache");
        // Opens the connection explicitly; getResponseCode below would otherwise do it implicitly.
        conn.connect();

        // Only error codes (400 and up) take this branch; other 2xx codes such as 201 or 204 are
        // read as a success, since the error stream is null for them.
        if (conn.getResponseCode() >= HttpsURLConnection.HTTP_BAD_REQUEST) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getErrorStream()));

            String line;
            // readLine strips line terminators, so a body of "a\nb" comes back as "ab".
            while ((line = reader.readLine()) != null) {
                result += line;
            }

            return result;
        }

        // Reached for every code below 400, including 3xx codes left after automatic redirect
        // handling.
        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

        String line;
        while ((line = reader.readLine()) != null) {
            result += line;
        }

        return result;
    }

    /**
     * Volley only reports success when the body parses as a JSON object. An empty or non-object
     * body fails to parse, reaches the error listener with no networkResponse, and so shows up as
     * onFailed("").
     */
    private void volleyRequest(int method, String resource, boolean isAuth, final RequestListener listener) throws Exception {
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (method, host + resource, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // Re-serialises the parsed object, so the string is compact JSON and key
                        // order may differ from what the server sent.
                        listener.onCompleted(response.toString());
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // No response at all, e.g. when the device is offline
                        if (error.networkResponse == null) {
                            listener.onFailed("");
                            return;
                        }
                        // Volley treats any status outside 200–299 as an error and keeps the raw
                        // body here, so the listener receives the server's error text.
                        try {
                            // UTF-8 is a charset every Java runtime must support, so the catch
                            // only satisfies the checked exception.
                            listener.onFailed(new String(error.networkResponse.data, "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Volley calls getHeaders when it sends the request on its network thread, so
                    // the apiKey used is the one stored at that moment rather than when
                    // volleyRequest was called.
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json");
                    if (isAuth) {
                        headers.put("Authorization", "Bearer " + shared.getString("apiKey", ""));
                    }

                    return headers;
                }

        };

        // Queues the request and returns at once; any exception thrown before this point, in the
        // constructor call, reaches the caller.
        requestQueue.add(jsObjRequest);
    }

    /**
     * Sends the JSON text as the request body, without the Cache-Control header that the body-less
     * overload sets.
     */
    private String request(String method, String resource, String data, boolean isAuth) throws Exception {
        String result = "";

        URL url = new URL(host + resource);

        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setRequestMethod(method);
        conn.setRequestProperty("Content-Type", "application/json");
        if (isAuth) {
            conn.setRequestProperty("Authorization", "Bearer " + shared.getString("apiKey", ""));
        }

        // getBytes() uses the platform default charset, which is UTF-8 on Android, matching the
        // JSON content type.
        byte[] outputInBytes = data.getBytes();
        // setDoOutput must come before getOutputStream. Opening the output stream already
        // connects, so the connect() below has no further effect.
        conn.setDoOutput(true);
        OutputStream os = conn.getOutputStream();
        os.write(outputInBytes);
        os.flush();
        os.close();

        conn.connect();

        // The same status split as the body-less overload: codes of 400 and above are read from
        // the error stream.
        if (conn.getResponseCode() >= HttpsURLConnection.HTTP_BAD_REQUEST) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getErrorStream()));

            String line;
            while ((line = reader.readLine()) != null) {
                result += line;
            }

            return result;
        }

        // Success bodies are joined line by line with line breaks dropped.
        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

        String line;
        while ((line = reader.readLine()) != null) {
            result += line;
        }

        return result;
    }

    /**
     * Same callback wiring as the body-less overload, but data becomes the request body;
     * JsonObjectRequest sends it as JSON.
     */
    private void volleyRequest(int method, String resource, JSONObject data, boolean isAuth, final RequestListener listener) {
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (method, host + resource, data, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // The listener receives compact JSON text of the parsed response.
                        listener.onCompleted(response.toString());
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // No response at all, e.g. when the device is offline
                        if (error.networkResponse == null) {
                            // An empty string covers both a missing connection and a reply that
                            // failed to parse as a JSON object.
                            listener.onFailed("");
                            return;
                        }
                        try {
                            // Error bodies are decoded as UTF-8 before being passed on.
                            listener.onFailed(new String(error.networkResponse.data, "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        // A fresh map on each call; Authorization is added only when isAuth is
                        // true, with the key read when Volley sends.
                        Map<String, String> headers = new HashMap<String, String>();
                        headers.put("Content-Type", "application/json");
                        if (isAuth) {
                            headers.put("Authorization", "Bearer " + shared.getString("apiKey", ""));
                        }

                        return headers;
                    }

                };

        // Non-blocking; the outcome arrives later through the listener.
        requestQueue.add(jsObjRequest);
    }

    /**
     * Builds a multipart/form-data POST by hand. It always sends the bearer token, and it returns
     * the response text the same way request does, for both success and error statuses.
     */
    private String upload(String resource, List<Attachment> attachments) throws Exception {
        String result = "";

        // The boundary must not occur inside any part. A millis value of 12345 gives
        // "===12345===", and the same string appears in the header and in every delimiter.
        String boundary = "===" + System.currentTimeMillis() + "===";
        String charset = "UTF-8";

        URL url = new URL(host + resource);

        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        // Output and input are both enabled because the body is streamed and a response is read
        // afterwards.
        conn.setUseCaches(false);
        conn.setDoOutput(true);
        conn.setDoInput(true);

        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("Cache-Control", "no-cache");
        // The boundary in this header is how the server splits the body into parts.
        conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
        conn.setRequestProperty("Authorization", "Bearer " + shared.getString("apiKey", ""));

        OutputStream output = conn.getOutputStream();
        // Part headers go through this writer, while file bytes go straight to output. The two
        // share one stream, so every writer.flush before raw bytes keeps the header text ahead of
        // the data.
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(output, charset));

        for (Attachment file: attachments) {
            // getPath supplies the local file to read and getName supplies the filename shown to
            // the server; the two can differ.
            File uploadFile = new File(file.getPath());

            String fileName = file.getName();
            writer.append("--" + boundary).append("\r\n");
            // Every file uses the same form field name, "attachments", so the server receives them
            // as one repeated field.
            writer.append("Content-Disposition: form-data; name=\"attachments\"; filename=\"" + fileName + "\"").append("\r\n");
            // The MIME type is guessed from the filename's extension, e.g. "a.png" gives
            // "image/png".
            writer.append("Content-Type: " + URLConnection.guessContentTypeFromName(fileName)).append("\r\n");
            writer.append("Content-Transfer-Encoding: binary").append("\r\n");
            writer.append("\r\n");
            writer.flush();

            // Copies the file in 4096-byte chunks: a 10,000-byte file goes out as 4096, 4096 and
            // then 1808 bytes.
            FileInputStream inputStream = new FileInputStream(uploadFile);
            byte[] buffer = new byte[4096];

            int bytesRead = -1;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                output.write(buffer, 0, bytesRead);
            }
            output.flush();
            inputStream.close();

            // A CRLF ends each part's data before the next delimiter line.
            writer.append("\r\n");
            writer.flush();
        }

        // The closing delimiter "--boundary--" tells the server that no parts follow.
        writer.append("--" + boundary + "--").append("\r\n");
        // Closing the writer flushes the closing delimiter and closes the underlying stream too.
        writer.close();
        output.close();

        // The body is fully written by this point; the response code below completes the exchange.
        conn.connect();

        // As in request, error statuses are read from the error stream and returned as ordinary
        // text.
        if (conn.getResponseCode() >= HttpsURLConnection.HTTP_BAD_REQUEST) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getErrorStream()));

            String line;
            while ((line = reader.readLine()) != null) {
                result += line;
            }

            return result;
        }

        // For success statuses, the body lines are joined with their line breaks removed.
        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

        String line;
        while ((line = reader.readLine()) != null) {
            result += line;
        }

        return result;
    }

    /**
     * Callback for the async overloads. Volley invokes it on the main thread; onCompleted receives
     * compact JSON text, and onFailed receives the server's error body or an empty string when
     * there was no response.
     */
    public interface RequestListener {
        // Callback
        public void onCompleted(String response);

        /**
         * The argument is an empty string when no usable response arrived, so callers cannot parse
         * it as JSON in that case.
         */
        public void onFailed(String response);
    }
}
