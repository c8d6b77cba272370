/*
 * Fills a RecyclerView with either a friends list or a list of message rows, depending on which
 * constructor built the adapter. The boolean messagesAdapter chooses the row layout, the data
 * source in onBindViewHolder, the item count and the corner size of the rounded images. Each photo
 * goes through loadRoundedImage, which lets Glide fetch a centre-cropped bitmap and wraps it in a
 * rounded drawable. Friend rows get a "last seen" line from getLastLoginString. Taps go through
 * the static ViewHolder to the static listener, which is why the data arrays are static too.
 */
package com.zalvonix.vkdocs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.vk.sdk.api.model.VKApiMessage;
import com.vk.sdk.api.model.VKApiUser;
import com.vk.sdk.api.model.VKApiUserFull;
import com.vk.sdk.api.model.VKUsersArray;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SendListRVAdapter extends RecyclerView.Adapter<SendListRVAdapter.ViewHolder> {

    private Context context;

    /**
     * These are static so the static ViewHolder can read them in onClick; building any new adapter
     * replaces them for every existing instance.
     */
    private static VKUsersArray friendsArray;
    private static ArrayList<VKApiMessage> messagesArray;
    private static VKUsersArray messagesUsers;
    /**
     * Set once by whichever constructor ran and never changed afterwards, so an adapter stays in
     * one mode for its whole life.
     */
    private boolean messagesAdapter;
    int padding8dp;

    /**
     * Cast straight from the context, so a context that does not implement OnUserSelectedListener
     * throws ClassCastException at construction.
     */
    private static OnUserSelectedListener mListener;

    ViewHolder viewHolder;

    public interface OnUserSelectedListener {
        void onUserSelected(VKApiUser user);
    }

    /**
     * Friends mode: only friendsArray is filled, and messagesArray and messagesUsers keep whatever
     * an earlier adapter stored.
     */
    public SendListRVAdapter(Context context, VKUsersArray friends) {
        this.context = context;
        friendsArray = friends;
        messagesAdapter = false;
        mListener = (OnUserSelectedListener) context;
        padding8dp = (int) context.getResources().getDimension(R.dimen.drawer_padding_8dp);
    }

    /**
     * Messages mode: row i reads messagesArray.get(i) and messagesUsers.get(i), so the two lists
     * must line up by position and hold the same number of entries.
     */
    public SendListRVAdapter(Context context,
                             ArrayList<VKApiMessage> messagesArray,
                             VKUsersArray messagesUsers) {
        this.context = context;
        SendListRVAdapter.messagesArray = messagesArray;
        SendListRVAdapter.messagesUsers = messagesUsers;
        messagesAdapter = true;
        mListener = (OnUserSelectedListener) context;
        padding8dp = (int) context.getResources().getDimension(R.dimen.drawer_padding_8dp);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        int layoutId;
        if (messagesAdapter)
            layoutId = R.layout.send_list_item_message;
        else layoutId = R.layout.send_list_item_friend;

        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(layoutId, viewGroup, false);
        // Only the most recently created holder is kept in this field; binding always uses the
        // holder passed to onBindViewHolder.
        viewHolder = new ViewHolder(itemView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {

        String name;
        String description;
        String photo;

        if (messagesAdapter) {
            name = String.format("%s %s",
                    messagesUsers.get(position).first_name,
                    messagesUsers.get(position).last_name);

            description = messagesArray.get(position).body;

            if (messagesUsers.get(position) == null)
                photo = "";
            else
                photo = messagesUsers.get(position).photo_200;

            // Recycled views keep their old typeface, so both branches set it: bold when the
            // message has attachments, normal otherwise.
            if (messagesArray.get(position).attachments != null)
                viewHolder.descriptionTextView.setTypeface(null, Typeface.BOLD);
            else viewHolder.descriptionTextView.setTypeface(null, Typeface.NORMAL);

            // The small overlay photo is shown only when photo_400_orig is non-empty and is loaded
            // with the half-size corner radius; otherwise it is GONE and takes no space.
            if (!messagesUsers.get(position).photo_400_orig.isEmpty()) {
                viewHolder.smallPhoto.setVisibility(View.VISIBLE);
                loadRoundedImage(messagesUsers.get(position).photo_400_orig, viewHolder.smallPhoto, true);
            } else
                viewHolder.smallPhoto.setVisibility(View.GONE);
        } else {
            name = String.format("%s %s",
                    friendsArray.get(position).first_name,
                    friendsArray.get(position).last_name);

            description = getLastLoginString(friendsArray.get(position));

            photo = friendsArray.get(position).photo_200;
        }

        viewHolder.nameTextView.setText(name);
        viewHolder.descriptionTextView.setText(description);

        // Reads the same 8dp dimension again as a local that shadows the field; both hold the same
        // pixel value.
        int padding8dp = (int) context.getResources()
                .getDimension(R.dimen.drawer_padding_8dp);

        // An unread message gets a gray background with 8dp padding on all sides, and a read one
        // gets a transparent background with no start padding, so a recycled view never keeps the
        // other state's styling.
        if (messagesAdapter && !messagesArray.get(position).read_state) {
            viewHolder.descriptionTextView.setBackgroundColor(
                    ContextCompat.getColor(context, R.color.drawer_separator_gray));

            // setPaddingRelative exists from API 17 (JELLY_BEAN_MR1) and follows RTL layout
            // direction; older devices fall back to plain left/right padding.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                viewHolder.descriptionTextView.setPaddingRelative(
                        padding8dp, padding8dp, padding8dp, padding8dp);
            } else
                viewHolder.descriptionTextView.setPadding(
                        padding8dp, padding8dp, padding8dp, padding8dp);
        } else if (messagesAdapter) {

            viewHolder.descriptionTextView.setBackgroundColor(
                    ContextCompat.getColor(context, android.R.color.transparent));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                viewHolder.descriptionTextView.setPaddingRelative(
                        0, padding8dp, padding8dp, padding8dp);
            } else
                viewHolder.descriptionTextView.setPadding(
                        0, padding8dp, padding8dp, padding8dp);
        }

        // Any URL other than the literal "---" goes to the single main photo, and all six
        // chatPhoto views are hidden with INVISIBLE, so they still keep their layout space.
        if (!photo.equals("---")) {
            viewHolder.mainPhoto.setVisibility(View.VISIBLE);
            loadRoundedImage(photo, viewHolder.mainPhoto, false);

            if (messagesAdapter) {
                for (int i = 0; i < 6; i++)
                    viewHolder.chatPhoto[i].setVisibility(View.INVISIBLE);
            }
        } else {
            viewHolder.mainPhoto.setVisibility(View.INVISIBLE);

            // When photo_big is also "---", only slots 4 and 5 are shown, filled from photo_50 and
            // photo_100; otherwise slots 0–3 show photo_50, photo_100, photo_big and photo_max,
            // and slots 4–5 are hidden.
            if ("---".equals(messagesUsers.get(position).photo_big)) {
                for (int i = 0; i < 4; i++)
                    viewHolder.chatPhoto[i].setVisibility(View.INVISIBLE);
                for (int i = 4; i < 6; i++)
                    viewHolder.chatPhoto[i].setVisibility(View.VISIBLE);

                loadRoundedImage(messagesUsers.get(position).photo_50, viewHolder.chatPhoto[4], true);
                loadRoundedImage(messagesUsers.get(position).photo_100, viewHolder.chatPhoto[5], true);
            } else {
                for (int i = 0; i < 4; i++)
                    viewHolder.chatPhoto[i].setVisibility(View.VISIBLE);
                for (int i = 4; i < 6; i++)
                    viewHolder.chatPhoto[i].setVisibility(View.INVISIBLE);

                loadRoundedImage(messagesUsers.get(position).photo_50, viewHolder.chatPhoto[0], true);
                loadRoundedImage(messagesUsers.get(position).photo_100, viewHolder.chatPhoto[1], true);
                loadRoundedImage(messagesUsers.get(position).photo_big, viewHolder.chatPhoto[2], true);
                loadRoundedImage(messagesUsers.get(position).photo_max, viewHolder.chatPhoto[3], true);
            }
        }
    }

    @Override
    public int getItemCount() {
        if (messagesAdapter) {
            return (messagesArray == null) ? 0 : messagesArray.size();
        } else
            return (friendsArray == null) ? 0 : friendsArray.getCount();
    }

    /** Used for loading photo as image with rounded corners */
    private void loadRoundedImage(String url, final ImageView target, final boolean chatSmallPhoto) {
        // Glide decodes the URL into a centre-cropped bitmap; the overridden setResource replaces
        // the default bitmap display with a rounded drawable, so corners are applied after the
        // image loads.
        Glide
                .with(context)
                .load(url)
                .asBitmap()
                .centerCrop()
                .into(new BitmapImageViewTarget(target) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(context.getResources(), resource);

                        // side holds a dimension resource id, not a size; it is resolved at the
                        // next step, and the radius is a twelfth of it, so a 48px side gives 4px
                        // corners.
                        int side = R.dimen.docs_list_image_side;
                        if (messagesAdapter)
                            if (chatSmallPhoto)
                                side = R.dimen.docs_list_half_image_message_side;
                            else side = R.dimen.docs_list_image_message_side;

                        circularBitmapDrawable.setCornerRadius(context.getResources()
                                .getDimension(side) / 12);
                        target.setImageDrawable(circularBitmapDrawable);
                    }
                });
    }

    /**
     * Builds the "last seen" line for a friend. Missing "sex" or "last_seen.time" returns the
     * online or the offline text.
     */
    private String getLastLoginString(VKApiUser user) {
        int gender;
        long timestamp;
        boolean online = user.online;

        // All three lookups share one try, so if sex, last_seen or its time is missing, the date
        // and gender work below is skipped.
        try {
            gender = user.fields.getInt("sex");
            JSONObject lastSeen = user.fields.getJSONObject("last_seen");
            timestamp = lastSeen.getLong("time");
        } catch (JSONException e) {
            return context.getString(online ? R.string.send_online : R.string.send_offline);
        }

        // This is checked only after parsing succeeds, so an online user with full data still
        // returns the plain online text without a date.
        if (online) {
            return context.getString(R.string.send_online);
        }

        Calendar nowCal = Calendar.getInstance();
        Calendar calendar = Calendar.getInstance();
        // The stored time is in seconds and Calendar needs milliseconds; hour and minute come from
        // the device's default time zone.
        calendar.setTimeInMillis(timestamp * 1000);
        int hours = calendar.get(Calendar.HOUR_OF_DAY);
        int mins = calendar.get(Calendar.MINUTE);

        String date;
        String endingGender = "";

        // set date
        boolean sameYear = calendar.get(Calendar.YEAR) == nowCal.get(Calendar.YEAR);
        // "Yesterday" is decided by DAY_OF_YEAR within the same year: a visit on day 99 seen on
        // day 100 gives yesterday, but Dec 31 seen on Jan 1 has a different year and falls through
        // to the full "31 month year" form.
        if (sameYear && calendar.get(Calendar.DAY_OF_YEAR) == nowCal.get(Calendar.DAY_OF_YEAR)) {
            date = App.context.getString(R.string.doc_date_today).toLowerCase();
        } else if (sameYear && calendar.get(Calendar.DAY_OF_YEAR) == nowCal.get(Calendar.DAY_OF_YEAR) - 1) {
            date = App.context.getString(R.string.doc_date_yesterday).toLowerCase();
        } else {
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            // Calendar.MONTH is zero-based, so the date_month array must list January at index 0
            // and hold twelve entries.
            String month = App.context.getResources().getStringArray(R.array.date_month)[calendar.get(Calendar.MONTH)];
            int year = calendar.get(Calendar.YEAR);
            if (year == nowCal.get(Calendar.YEAR))
                date = String.format("%d %s", day, month);
            else
                date = String.format("%d %s %d", day, month, year);
        }

        // set gender
        if (gender == 1 && Locale.getDefault().getISO3Language().equals("rus")) {
            // The suffix depends on the default locale's ISO-3 language: with sex 1, Russian gets
            // "а" and Ukrainian "ла"; any other sex in Ukrainian gets "в"; every other case leaves
            // it empty.
            endingGender = "а";
        } else if (gender == 1 && Locale.getDefault().getISO3Language().equals("ukr")) {
            endingGender = "ла";
        } else if (Locale.getDefault().getISO3Language().equals("ukr"))
            endingGender = "в";

        // send_last_seen must take its arguments in this order: the gender suffix as a string, the
        // date as a string, then hours and minutes as integers.
        return String.format(App.context.getString(R.string.send_last_seen),
                endingGender, date, hours, mins);
    }

    /**
     * Static nested class, so it reaches adapter data only through the static fields; it registers
     * itself as the click handler for its whole row.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        TextView nameTextView;
        TextView descriptionTextView;
        ImageView mainPhoto;
        ImageView smallPhoto;

        /**
         * Six fixed slots; binding shows either slots 0–3 or slots 4–5 together and never mixes
         * the two groups.
         */
        ImageView[] chatPhoto = new ImageView[6];

        ViewHolder(View itemView) {
            super(itemView);

            nameTextView = (TextView) itemView.findViewById(R.id.sendListItemName);
            descriptionTextView = (TextView) itemView.findViewById(R.id.sendListItemDescription);
            mainPhoto = (ImageView) itemView.findViewById(R.id.sendListItemImage);
            smallPhoto = (ImageView) itemView.findViewById(R.id.sendListItemImageSmall);

            chatPhoto[0] = (ImageView) itemView.findViewById(R.id.sendListItemImageChat1);
            chatPhoto[1] = (ImageView) itemView.findViewById(R.id.sendListItemImageChat2);
            chatPhoto[2] = (ImageView) itemView.findViewById(R.id.sendListItemImageChat3);
            chatPhoto[3] = (ImageView) itemView.findViewById(R.id.sendListItemImageChat4);
            chatPhoto[4] = (ImageView) itemView.findViewById(R.id.sendListItemImageChat5);
            chatPhoto[5] = (ImageView) itemView.findViewById(R.id.sendListItemImageChat6);

            // The whole row is clickable, not a single child view.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The mode is inferred from the clicked row's layout height: a height equal to
            // docs_list_item_height means a friend row, and any other height picks the entry from
            // messagesUsers at the holder's current adapter position.
            if (v.getLayoutParams().height == App.context.getResources().getDimensionPixelSize(R.dimen.docs_list_item_height))
                mListener.onUserSelected(friendsArray.get(getAdapterPosition()));
            else
                mListener.onUserSelected(messagesUsers.get(getAdapterPosition()));
        }
    }
}
