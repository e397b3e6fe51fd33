/*
 * Binds one walk to a row's views and, when the walk is running, hands back the timer views so a
 * caller can refresh them. getPopulatedViewHolder fills pet names, address, time, length, add-ons,
 * notes and walker, loads the first pet's photo, then sets the status views and paints the timer
 * once through setTimerOverlay. Later refreshes call setTimerOverlay again, which checks the text
 * view's tag against the walk id so a recycled row is not overwritten. Any view may be absent from
 * a layout, so every write goes through null-checking helpers.
 */
package com.qualafen.petcheck.util;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.qualafen.petcheck.db.DatabaseWrapper;
import com.qualafen.petcheck.imagedownloader.ImageDownloaderUtils;
import com.qualafen.petcheck.model.Pet;
import com.qualafen.petcheck.model.Walk;
import com.qualafen.petcheck.model.Walker;

import java.sql.Time;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Fills the walk row views (walk_list_item) used by the schedule list and the top of the walk
 * screens, and keeps a running walk's timer up to date.
 */
public class WalkItemUtils {

    /** Hours 0-11 with am/pm, e.g. 12:15 pm prints "0:15 PM". */
    public static final DateTimeFormatter DATE_FORMATTER = DateTimeFormat.forPattern("K:mm a");

    /**
     * Shows the walk in the holder's views. A list row keeps the customer notes to two lines with
     * the "more" text; the walk screens show them in full. Returns the timer views when the walk
     * has been started and not ended, else null.
     */
    public static ProgressViews getPopulatedViewHolder(Context context, ViewHolder holder, Walk walk, boolean isListRow) {
        // Uses the walk's own pet list when present, else loads the pets for this walk from the
        // database.
        List<Pet> pets = walk.pets != null ? walk.pets : DatabaseWrapper.getInstance(context).getPetsForWalk(walk);
        String names = "";
        for (Pet pet : pets) {
            // Puts ", " only between names, e.g. two pets A and B give "A, B"; no pets give an
            // empty name.
            names += (names.isEmpty() ? "" : ", ") + pet.name;
        }
        setText(holder.walk_name, names);
        setText(holder.walk_address, walk.getFullAddress());
        setText(holder.walk_time, walk.scheduled_time == null ? "" : printTime(walk.scheduled_time));
        Time length = walk.getServiceLength();
        // The service length's milliseconds shown as whole minutes, e.g. 1,800,000 ms gives "30
        // min".
        setText(holder.walk_duration, length == null ? "" : TimeUnit.MILLISECONDS.toMinutes(length.getTime()) + " min");
        setText(holder.walk_addons, walk.addons);

        boolean hasNotes = walk.customer_notes != null && !walk.customer_notes.isEmpty();
        setText(holder.walk_customer_notes, walk.customer_notes);
        if (holder.walk_customer_notes != null) {
            // Set on every bind, since a recycled view keeps the limit of the row it showed
            // before.
            holder.walk_customer_notes.setMaxLines(isListRow ? 2 : Integer.MAX_VALUE);
        }
        show(holder.customer_notes_background, hasNotes);
        // The more text appears only in a list row that has notes to expand.
        show(holder.walk_more_button, isListRow && hasNotes);

        // Another walker's walk names its walker.
        Walker walker = Walker.getWalker(context);
        setText(holder.walker_name, walk.walker_first_name + " " + walk.walker_last_name);
        // Shown only when a walker is logged in, the walk names a walker, and the two walker ids
        // differ.
        show(holder.walker_name, walker != null && walk.walker_first_name != null && walker.walker_id != walk.walker_id);

        if (holder.walk_image != null) {
            // An empty uri shows the placeholder and cancels a load still running for a reused row.
            Pet first = pets.isEmpty() ? null : pets.get(0);
            // A pet with no photo or with the NO_PHOTO marker gives a null uri, as does an empty
            // pet list.
            String uri = first == null || first.photo == null || Walk.NO_PHOTO.equals(first.photo) ? null : first.getPhotoURL();
            ImageLoader.getInstance().displayImage(uri, holder.walk_image, ImageDownloaderUtils.getDisplayImageOptions());
        }

        // Ended locally or completed on the server both count as done, and done wins over a start
        // time.
        boolean done = walk.has_ended || Walk.STATUS_COMPLETED.equals(walk.walk_status);
        boolean running = !done && walk.getStartTime() != null;
        show(holder.walk_in_progress, running);
        // The status background shows for either state; the timer and the checkmark never show
        // together.
        show(holder.walk_status_background, running || done);
        show(holder.walk_status_timer, running);
        show(holder.walk_status_checkmark, done);
        // Without a timer view there is nothing to refresh, so the caller gets null and keeps no
        // timer for this row.
        if (!running || holder.walk_status_timer == null) {
            return null;
        }

        ProgressViews views = new ProgressViews();
        views.walk = walk;
        views.bgImageView = holder.image_bg;
        views.timerTextView = holder.walk_status_timer;
        // A reused list row is tagged with its new walk, so the old walk's timer leaves it alone.
        views.timerTextView.setTag(walk.walk_id);
        // Paints the first value now rather than waiting for the caller's first refresh.
        setTimerOverlay(context, views, null);
        return views;
    }

    /**
     * Shows the time since the walk started, or, when UserSettings.countUp is off, the time left
     * of its service length ("-" once over). The background image gets the share of the service
     * length used as its level (0-10000). root, the screen's view, is not needed: the views are in
     * progressViews.
     */
    public static void setTimerOverlay(Context context, ProgressViews progressViews, View root) {
        Walk walk = progressViews.walk;
        // Stops if the view now belongs to another walk; Integer.valueOf boxes the id so equals
        // matches the Integer tag set in getPopulatedViewHolder.
        if (!Integer.valueOf(walk.walk_id).equals(progressViews.timerTextView.getTag())) {
            return;
        }
        // Clamped to 0 so a start time ahead of the clock shows no negative time.
        long elapsed = Math.max(0, System.currentTimeMillis() - walk.getStartTime().getMillis());
        Time serviceLength = walk.getServiceLength();
        // A missing service length counts as 0, so counting down shows the whole elapsed time as
        // overdue.
        long length = serviceLength == null ? 0 : serviceLength.getTime();
        long left = length - elapsed;
        if (UserSettings.getUserSettings(context).countUp) {
            progressViews.timerTextView.setText(TimeFormatter.convertDurationToString(elapsed));
        } else {
            // E.g. a 30-minute length 35 minutes in gives left = -5 minutes, shown as "-" followed
            // by five minutes in TimeFormatter's form.
            progressViews.timerTextView.setText((left < 0 ? "-" : "") + TimeFormatter.convertDurationToString(Math.abs(left)));
        }
        if (progressViews.bgImageView != null) {
            // E.g. 15 of 30 minutes gives 5000; past the length, or with no length, the level
            // stays at the 10000 maximum.
            progressViews.bgImageView.setImageLevel(length == 0 ? 10000 : (int) Math.min(10000, elapsed * 10000 / length));
        }
    }

    /** DATE_FORMATTER's text in lower case with a leading 0 hour as 12, e.g. "12:15 pm". */
    private static String printTime(DateTime time) {
        String text = DATE_FORMATTER.print(time).toLowerCase();
        // E.g. 12:05 am prints "0:05 am", rewritten to "12:05 am"; 9:00 am stays "9:00 am".
        return text.startsWith("0") ? "12" + text.substring(1) : text;
    }

    /**
     * Skips views absent from the layout in use.
     */
    private static void setText(TextView view, String text) {
        if (view != null) {
            view.setText(text);
        }
    }

    private static void show(View view, boolean visible) {
        if (view != null) {
            // GONE rather than INVISIBLE, so a hidden view takes no space in the row.
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
