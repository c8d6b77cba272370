/*
 * Shows either the user's VK friends or their recent dialogs in a RecyclerView, depending on the
 * messages_fragment argument. Friends load asynchronously through friends.get. Searches go through
 * friends.search, and answers are kept only while their query still equals searchString. Dialogs
 * load in the LoadDialogs background task, which runs getDialogs, addChatPhotosToList, getUsersVK,
 * setUsers and setChats in that order, because each step reads the shared lists the earlier steps
 * filled. The host activity must implement Callback, which is told to change the toolbar title
 * once a list is shown or a request fails.
 */
package com.zalvonix.vkdocs;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiMessage;
import com.vk.sdk.api.model.VKApiUser;
import com.vk.sdk.api.model.VKApiUserFull;
import com.vk.sdk.api.model.VKAttachments;
import com.vk.sdk.api.model.VKUsersArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendFragment extends Fragment {

    static final String TAG = "send_fragment";
    /**
     * Applied to the friends.get and messages.getDialogs requests, but not to the search or
     * users.get requests.
     */
    static final int REQUEST_ATTEMPTS = 4;

    /**
     * Index in messages of each dialog that is a group chat, that is, one whose JSON has chat_id.
     * chatRandomSeeds and chatsJSON are parallel lists, so entry i of each describes the same
     * chat.
     */
    ArrayList<Integer> chatPositions;
    // to make random photos of chat participants consistent
    ArrayList<Long> chatRandomSeeds;
    /**
     * Raw message JSON of each chat, read later by addChatPhotosToList and setChats.
     */
    ArrayList<JSONObject> chatsJSON;

    VKUsersArray friends;

    /**
     * messages and messagesUsers are parallel. getDialogs puts a null placeholder in messagesUsers
     * for each message, and setUsers or setChats later replaces it.
     */
    ArrayList<VKApiMessage> messages;
    VKUsersArray messagesUsers;
    /**
     * Filled by getUsersVK, keyed by user id. Duplicate ids in userIds collapse to one entry.
     */
    HashMap<Integer, VKApiUser> users;
    /**
     * Holds one sender id per message, in message order, followed by the chat participant ids that
     * addChatPhotosToList appends. setUsers relies on that leading per-message block.
     */
    LinkedList<Integer> userIds;

    boolean messagesFragment;
    RecyclerView recyclerView;

    /**
     * Set to an empty string in onCreate and compared with the search_string echoed back by each
     * search response.
     */
    String searchString;

    /**
     * Null between onDetach and the next onAttach, so every use checks it first.
     */
    private Callback activity;

    // ---------------------------------- constructor stuff ----------------------------------
    // ---------------------------------------------------------------------------------------

    public static SendFragment newInstance(boolean messagesFragment) {
        // The flag is stored in the arguments Bundle, which lets a re-created fragment read it
        // back in onCreate.
        SendFragment fragment = new SendFragment();
        Bundle args = new Bundle();
        args.putBoolean("messages_fragment", messagesFragment);
        fragment.setArguments(args);
        return fragment;
    }


    // ------------------------------------- Fragment stuff ----------------------------------
    // ---------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            messagesFragment = getArguments().getBoolean("messages_fragment");
        }
        // Created here so that getFriends and its listener always have an array to parse into.
        friends = new VKUsersArray();
        searchString = "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The whole view is this RecyclerView, built in code, and each loader later sets its
        // adapter.
        recyclerView = new RecyclerView(getContext());
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.background_off_white));

        // Dialogs load on the thread-pool executor, so this task does not wait behind other
        // AsyncTasks on the serial executor.
        if (messagesFragment) {
            (new LoadDialogs()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else getFriends();

        return recyclerView;
    }

    @Override
    public void onAttach(Context context) {
        // Attaching to a host that does not implement Callback fails at once with a
        // RuntimeException.
        super.onAttach(context);
        //make sure that the activity implements the callback interface
        if (context instanceof Callback) activity = (Callback) context;
        else throw new RuntimeException(context.toString() + " must implement Callback");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    // ---------------------- load friends list and show it in the RecyclerView ----------------
    // -----------------------------------------------------------------------------------------

    private void getFriends() {
        // The settings choice picks the server's order: "name" sorts alphabetically and "hints"
        // returns the server's default ordering.
        String order = SettingsFragment.getFriendsByName() ? "name" : "hints";
        VKRequest request = new VKRequest(String.format("friends.get?order=%s&fields=photo_200,sex,online,last_seen", order));
        request.attempts = REQUEST_ATTEMPTS;
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                // The fragment may have been detached before the answer came, so activity is
                // checked for null before use, as LoadDialogs does.
                try {
                    friends.parse(response.json);
                    showList(friends);
                    if (activity != null) activity.onToolbarTitleChange(0, R.string.send_send);
                } catch (JSONException e) { e.printStackTrace(); }
            }

            @Override
            public void onError(VKError error) {
                super.onError(error);
                // A null httpError is treated as an error reported by the API, and otherwise as a
                // lack of connection. The friends list reports on toolbar position 0.
                int id = error.httpError == null ? R.string.action_error : R.string.action_no_connection;
                if (activity != null) activity.onToolbarTitleChange(0, id);
                Log.i(TAG, "onError getFriends: " + error.toString());
            }
        });
    }

    public void getSearchFriends(String query) {
        final VKUsersArray searchFriends = new VKUsersArray();
        // The query is URL-encoded, spaces as %20, before the request string is parsed.
        String requestStr = String.format("friends.search?q=%s&fields=photo_200,sex,online,last_seen", Uri.encode(query));
        VKRequest request = new VKRequest(requestStr);
        // The raw query is echoed as an extra parameter so onComplete can tell which search a
        // response belongs to.
        request.addExtraParameter("search_string", query);
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                Map<String , Object> parameters = response.request.getMethodParameters();
                // ignore responses to outdated search queries
                if (parameters.get("search_string").equals(searchString)) {
                    try {
                        searchFriends.parse(response.json);
                        showList(searchFriends);
                    } catch (JSONException e) { e.printStackTrace(); }
                }
            }

            @Override
            public void onError(VKError error) {
                super.onError(error);
            }
        });
    }

    // --------- load dialogs from the server into messages array list  --------------------
    // -------------------------------------------------------------------------------------

    private VKError getDialogs() {
        // Fetches up to 40 dialogs. executeSyncWithListener blocks the calling thread, so this
        // runs only inside LoadDialogs.doInBackground.
        VKRequest request = new VKRequest("messages.getDialogs?count=40");
        request.attempts = REQUEST_ATTEMPTS;
        // errorCode -1 serves as the success marker. It is returned unchanged unless onError
        // copies the server's code and httpError into it.
        final VKError result = new VKError(1);
        result.errorCode = -1;
        result.httpError = null;
        request.executeSyncWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                try {
                    JSONArray jsonItems = response.json.getJSONObject("response").getJSONArray("items");
                    // All the shared lists are rebuilt here, so a second load never mixes with
                    // data from an earlier one.
                    messages = new ArrayList<>();
                    messagesUsers = new VKUsersArray();
                    chatPositions = new ArrayList<>();
                    chatRandomSeeds = new ArrayList<>();
                    chatsJSON = new ArrayList<>();
                    userIds = new LinkedList<>();
                    int count = jsonItems.length();
                    JSONObject jsonMessage;
                    VKApiMessage message;
                    for (int i = 0; i < count; i++) {
                        jsonMessage = jsonItems.getJSONObject(i).getJSONObject("message");
                        Log.i(TAG, "onComplete: message " + i + " " + jsonMessage.toString());
                        message = new VKApiMessage(jsonMessage);
                        // If the label equals the body (text present, or no text and no
                        // attachments), the attachments are dropped. Otherwise the body is
                        // replaced by the label; for example, an empty body with two photos
                        // becomes the photo label.
                        String messageText = getDialogText(message);
                        if (messageText.equals(message.body)) {
                            message.attachments = null;
                        } else {
                            message.body = messageText;
                        }
                        messages.add(message);
                        // Placeholder that keeps messagesUsers the same size as messages until
                        // setUsers or setChats fill it.
                        messagesUsers.add(null);
                        userIds.addLast(message.user_id);
                        if (jsonMessage.has("chat_id")) {
                            chatPositions.add(i);
                            // The seed is the load time, so the two shuffles of one chat's
                            // participants during a single load use the same seed.
                            chatRandomSeeds.add(System.currentTimeMillis());
                            chatsJSON.add(jsonItems.getJSONObject(i).getJSONObject("message"));
                        }
                    }

                } catch (JSONException e) { e.printStackTrace(); }
            }

            @Override
            public void onError(VKError error) {
                super.onError(error);
                Log.i(TAG, "onError getDialogs: " + error.toString());
                result.errorCode = error.errorCode;
                result.httpError = error.httpError;
            }
        });

        return result;
    }

    /**
     * For each chat without its own photo, appends the chat's active participant ids to userIds so
     * that getUsersVK also fetches their photos. Chats with photo_200 add nothing.
     */
    private void addChatPhotosToList() {
        int chatCount = chatPositions.size();
        JSONObject json;
        ArrayList<Integer> activeList;
        int activeSize;
        for (int i = 0; i < chatCount; i++) {
            json = chatsJSON.get(i);
            // if the chat has no photo, add its active users to userIds
            if (!json.has("photo_200")) {
                try {
                    JSONArray active = json.getJSONArray("chat_active");
                    activeSize = active.length();
                    activeList = new ArrayList<>(activeSize);
                    for (int j = 0; j < activeSize; j++) {
                        activeList.add(j, active.getInt(j));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // If parsing fails, the list is empty and no participants are added for this
                    // chat.
                    activeList = new ArrayList<>();
                    activeSize = 0;
                }
                // With exactly 3 or more than 4 active participants, the current user's id is
                // removed. For example, 5 becomes 4, filling four photo slots, and 3 becomes 2,
                // filling two. With 1, 2 or 4 participants the list is kept as it is. setChats
                // applies the same rule.
                if (activeSize == 3 || activeSize > 4) {
                    Integer currentUserId = Integer.valueOf(VKAccessToken.currentToken().userId);
                    activeList.remove(currentUserId);
                }

                Collections.shuffle(activeList, new Random(chatRandomSeeds.get(i)));
                // The removal may have shortened the list by one, so the loop is capped at the
                // real size. Every remaining id is appended.
                activeSize = Math.min(activeSize, activeList.size());
                for (int j = 0; j < activeSize; j++) {
                    userIds.addLast(activeList.get(j));
                }
            }
        }
    }

    /**
     * Fetches the names and photo_200 of every id in userIds in one blocking users.get call and
     * fills the users map. It uses the same -1 success marker as getDialogs.
     */
    private VKError getUsersVK() {
        final VKError result = new VKError(1);
        result.errorCode = -1;
        result.httpError = null;
        users = new HashMap<>();
        String requestStr = "users.get?fields=photo_200&user_ids=";
        // Each id is prefixed with a comma, and replaceFirst then removes the leading one. For
        // example, ids 5 and 7 give ",5,7", which becomes "5,7". Duplicate ids are sent as they
        // are.
        for (Integer id: userIds) requestStr = requestStr + "," + id;
        requestStr = requestStr.replaceFirst(",", "");
        VKRequest request_users = new VKRequest(requestStr);
        request_users.executeSyncWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                try {
                    JSONArray jsonUsers = response.json.getJSONArray("response");
                    int count = jsonUsers.length();
                    VKApiUser user;
                    for (int i = 0; i < count; i++) {
                        user = new VKApiUser(jsonUsers.getJSONObject(i));
                        users.put(user.id, user);
                    }
                } catch (JSONException e) { e.printStackTrace(); }
            }

            @Override
            public void onError(VKError error) {
                super.onError(error);
                Log.i(TAG, "onError getUsersVK: " + error.toString());
                result.errorCode = error.errorCode;
                result.httpError = error.httpError;
            }
        });
        return result;
    }

    /**
     * Builds a user entry for each non-chat message from the leading per-message block of userIds.
     * The counter i tracks the message index: after the post-increment in the contains check, i -
     * 1 is the current message. For example, with chatPositions [1], message 0 is filled, message
     * 1 is skipped for setChats, and message 2 is filled.
     */
    private void setUsers() {
        int i = 0;
        VKApiUserFull u;
        String userPhotoUrl = App.getUserPhotoUrl();
        Log.i(TAG, "setUsers: " + userIds.size());
        for (Integer userId: userIds) {
            // Stops once the per-message ids are used up. Any later ids are chat participants.
            if (i >= messagesUsers.size()) break;
            if (chatPositions.contains(i++)) continue;
            u = new VKApiUserFull();
            u.id = userId;
            u.first_name = users.get(userId).first_name;
            u.last_name = users.get(userId).last_name;
            u.photo_200 = users.get(userId).photo_200;
            // For outgoing messages, photo_400_orig carries the current user's photo URL from App.
            if (messages.get(i - 1).out) u.photo_400_orig = userPhotoUrl;
            messagesUsers.set(i - 1, u);
        }
    }

    private void setChats() {
        int chatCount = chatPositions.size();
        JSONObject chat;
        VKApiUserFull user;
        ArrayList<Integer> activeList;
        int activeSize;
        for (int i = 0; i < chatCount; i++) {
            chat = chatsJSON.get(i);
            user = new VKApiUserFull();
            try {
                // Chat entries get the id 2,000,000,000 plus chat_id; for example, chat_id 7 gives
                // 2000000007.
                user.id = 2_000_000_000 + chat.getInt("chat_id");
                user.first_name = chat.getString("title");
                user.last_name = "";
                // "---" marks a chat with no photo of its own, and is replaced below when the chat
                // has one.
                user.photo_200 = "---";
                int lastUserId = chat.getInt("user_id");
                // photo_400_orig holds the photo of the last message's sender, whose id was added
                // to userIds by getDialogs.
                user.photo_400_orig = users.get(lastUserId).photo_200;
                if (chat.has("photo_200")) {
                    user.photo_200 = chat.getString("photo_200");
                    // A chat with its own photo needs no participant photos and is stored at once.
                    messagesUsers.set(chatPositions.get(i), user);
                    continue;
                }
                JSONArray active = chat.getJSONArray("chat_active");
                activeSize = active.length();
                activeList = new ArrayList<>(activeSize);
                for (int j = 0; j < activeSize; j++)
                    activeList.add(j, active.getInt(j));
            } catch (JSONException e) {
                e.printStackTrace();
                // On a JSON failure, the entry is stored with whatever fields were set before the
                // failure.
                messagesUsers.set(chatPositions.get(i), user);
                continue;
            }
            // Same removal rule as addChatPhotosToList, so this list holds the same ids and,
            // shuffled with the same seed, ends in the same order.
            if (activeSize == 3 || activeSize > 4) {
                Integer currentUserId = Integer.valueOf(VKAccessToken.currentToken().userId);
                activeList.remove(currentUserId);
            }
            Collections.shuffle(activeList, new Random(chatRandomSeeds.get(i)));

            // put part of chat participants photos in user
            if (activeSize <= 3) {
                // With up to 3 participants, only two photos are used. photo_50, photo_100,
                // photo_big and photo_max are reused as slots for participant photos, and "---"
                // marks an unused slot.
                // A chat left with fewer than two participants has "---" in the slots it lacks.
                user.photo_50  = activeList.size() > 0 ? users.get(activeList.get(0)).photo_200 : "---";
                user.photo_100 = activeList.size() > 1 ? users.get(activeList.get(1)).photo_200 : "---";
                user.photo_big = "---";
                user.photo_max = "---";
            }
            else {
                // With more than 3 participants, the first four shuffled ids fill all four photo
                // slots.
                user.photo_50  = users.get(activeList.get(0)).photo_200;
                user.photo_100 = users.get(activeList.get(1)).photo_200;
                user.photo_big = users.get(activeList.get(2)).photo_200;
                user.photo_max = users.get(activeList.get(3)).photo_200;
            }

            // update messagesUsers array list
            messagesUsers.set(chatPositions.get(i), user);
        }
    }

    /**
     * Returns the message text if there is any. Otherwise, if every attachment has the same type,
     * it returns a localized label for that type. Mixed types, or a type with no case below, give
     * the "multiple" label. With neither text nor attachments it returns an empty string.
     */
    private String getDialogText(VKApiMessage message) {
        String body;
        String attachments_text = "";

        // text is present
        if (!message.body.isEmpty()) {
            body = message.body;
        }
        else if (message.attachments.size() != 0) {
            // attachments are present
            VKAttachments attachments = message.attachments;
            String type = attachments.get(0).getType();
            for (VKAttachments.VKApiAttachment attachment: attachments) {
                if (!type.equals(attachment.getType())) {
                    // "---" matches no case, so a mix such as one photo and one video falls to the
                    // default "multiple" label.
                    type = "---";
                    break;
                }
            }
            switch (type) {
                case "photo": attachments_text = getString(R.string.send_attachment_photo); break;
                case "video": attachments_text = getString(R.string.send_attachment_video); break;
                case "audio": attachments_text = getString(R.string.send_attachment_audio); break;
                case "doc": attachments_text = getString(R.string.send_attachment_doc); break;
                case "wall": attachments_text = getString(R.string.send_attachment_wall); break;
                case "wall_reply": attachments_text = getString(R.string.send_attachment_wall_reply); break;
                case "sticker": attachments_text = getString(R.string.send_attachment_sticker); break;
                case "link": attachments_text = getString(R.string.send_attachment_link); break;
                case "gift": attachments_text = getString(R.string.send_attachment_gift); break;
                default: attachments_text = getString(R.string.send_attachment_multiple); break;
            }

            body = attachments_text;
        }
        else {
            // neither text nor attachments
            body = "";
        }
        return body;
    }


    // ----------------------------- show lists in the RecyclerView -----------------------------
    // -----------------------------------------------------------------------------------------

    public void showList(VKUsersArray friends) {
        // Replaces any adapter set earlier, so the newest friends or search result is what the
        // list shows.
        SendListRVAdapter adapter = new SendListRVAdapter(getContext(), friends);
        recyclerView.setAdapter(adapter);
    }

    private void showList(ArrayList<VKApiMessage> messages) {
        try {
            // This overload pairs messages with the messagesUsers field, so setUsers and setChats
            // must have filled it first. Any exception while building the adapter is only printed.
            SendListRVAdapter adapter = new SendListRVAdapter(getContext(), messages, messagesUsers);
            recyclerView.setAdapter(adapter);
        } catch (Exception e) { e.printStackTrace(); }
    }


    // ----------------------- AsyncTask: get dialogs from VK and show them ---------------------
    // ------------------------------------------------------------------------------------------

    private class LoadDialogs extends AsyncTask<Void, Void, VKError> {

        @Override
        protected VKError doInBackground(Void... params) {
            // load messages from server
            VKError vkError = getDialogs();
            if (vkError.errorCode != -1) return vkError;
            addChatPhotosToList();

            // load users and update messagesUsers
            vkError = getUsersVK();
            if (vkError.errorCode != -1) return vkError;
            setUsers();

            // update chat entries in messagesUsers
            setChats();

            return vkError;
        }

        @Override
        protected void onPostExecute(VKError vkError) {
            // A -1 code means every request succeeded. The dialogs list reports on toolbar
            // position 1, while the friends list uses 0.
            if (vkError.errorCode == -1) {
                showList(messages);
                if (activity != null) activity.onToolbarTitleChange(1, R.string.send_send);
            }
            else {
                Log.i(TAG, "onPostExecute: " + vkError.errorCode + " " + vkError.toString());
                int id = vkError.httpError == null ? R.string.action_error : R.string.error_no_connection;
                if (activity != null) activity.onToolbarTitleChange(1, id);
            }
        }
    }


    /**
     * position is 0 for the friends list and 1 for the dialogs list, and id is a string resource
     * for the title.
     */
    public interface Callback { void onToolbarTitleChange(int position, int id); }
}
