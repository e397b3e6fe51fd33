/*
 * Turns each API request into a service Intent: every public method builds an ApiIntent from the
 * context, the caller's ResultReceiver and an action class, packs its arguments into a Bundle
 * stored under the "PARAMS" extra, and passes it to startService. No method returns a result; the
 * receiver is handed on with the Intent. Several requests first read shared state: the current
 * Walker from Walker.getWalker, or a stored Walk from DatabaseWrapper, whose ids and times are
 * copied into the bundle. Instants are printed with the shared UTC formatter and calendar days
 * with a date-only formatter.
 */
package com.qualafen.petcheck.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.qualafen.petcheck.api.action.CheckQrAction;
import com.qualafen.petcheck.api.action.CheckSecurityAction;
import com.qualafen.petcheck.api.action.CustomerSearchAction;
import com.qualafen.petcheck.api.action.EndWalkAction;
import com.qualafen.petcheck.api.action.GlobalPasswordAction;
import com.qualafen.petcheck.api.action.LoginAction;
import com.qualafen.petcheck.api.action.PhotoAction;
import com.qualafen.petcheck.api.action.RejectWalkAction;
import com.qualafen.petcheck.api.action.SecurityQuestionAction;
import com.qualafen.petcheck.api.action.SendGPSAction;
import com.qualafen.petcheck.api.action.StartWalkAction;
import com.qualafen.petcheck.api.action.SubmitWalkAction;
import com.qualafen.petcheck.api.action.VerifyQrAction;
import com.qualafen.petcheck.api.action.WalksAction;
import com.qualafen.petcheck.db.DatabaseWrapper;
import com.qualafen.petcheck.model.PCLocation;
import com.qualafen.petcheck.model.Pet;
import com.qualafen.petcheck.model.Walk;
import com.qualafen.petcheck.model.Walker;

import java.util.List;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class PetCheckApi {

    /**
     * Shared second-precision timestamp formatter fixed to UTC, so an instant at 14:30 local time
     * in a UTC+2 zone prints with 12:30:00 as its time part.
     */
    public static DateTimeFormatter timeParse = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").withZone(DateTimeZone.UTC);
    /**
     * Date-only, zero-padded year-month-day pattern for LocalDate values, which carry no time
     * zone.
     */
    private static DateTimeFormatter dateParser = DateTimeFormat.forPattern("yyyy-MM-dd");

    /**
     * A null context makes the call do nothing; the credentials are sent as bundle strings under
     * "username" and "password".
     */
    public static void login(final Context ctx, ResultReceiver receiver, final String email, final String password) {
        if (ensureContext(ctx)) {
            Intent service = new ApiIntent(ctx, receiver, LoginAction.class);

            Bundle bundle = new Bundle();
            bundle.putString("username", email);
            bundle.putString("password", password);
            service.putExtra("PARAMS", bundle);

            ctx.startService(service);
        }
    }

    /**
     * walkerId must be non-null because it is turned into a string with toString; both dates go
     * out as yyyy-MM-dd strings under "start" and "end".
     */
    public static void walks(final Context ctx, ResultReceiver receiver, final Integer walkerId, LocalDate startDate, LocalDate endDate) {
        if (ensureContext(ctx)) {
            Intent service = new ApiIntent(ctx, receiver, WalksAction.class);
            Bundle bundle = new Bundle();
            bundle.putString("walker_id", walkerId.toString());
            bundle.putString("start", convertDateToString(startDate));
            bundle.putString("end", convertDateToString(endDate));
            service.putExtra("PARAMS", bundle);

            ctx.startService(service);
        }
    }

    private static String convertDateToString(LocalDate date) {
        return dateParser.print(date);
    }

    /**
     * The licensee id is not a parameter; it is taken from the current Walker, so a Walker must be
     * available from Walker.getWalker.
     */
    public static void getCustomers(final Context ctx, ResultReceiver receiver) {
        if (ensureContext(ctx)) {
            Walker walker = Walker.getWalker(ctx);
            Intent service = new ApiIntent(ctx, receiver, CustomerSearchAction.class);
            Bundle bundle = new Bundle();
            bundle.putInt("licensee_id", walker.licensee_id);
            service.putExtra("PARAMS", bundle);

            ctx.startService(service);
        }
    }

    public static void getSecurityQuestion(final Context ctx, ResultReceiver receiver, final String username) {
        if (ensureContext(ctx)) {
            Intent service = new ApiIntent(ctx, receiver, SecurityQuestionAction.class);
            Bundle bundle = new Bundle();
            bundle.putString("walker_username", username);
            service.putExtra("PARAMS", bundle);

            ctx.startService(service);
        }
    }

    public static void checkSecurityQuestion(final Context ctx, ResultReceiver receiver, final String answer, final String username) {
        if (ensureContext(ctx)) {
            Intent service = new ApiIntent(ctx, receiver, CheckSecurityAction.class);
            Bundle bundle = new Bundle();
            bundle.putString("security_answer", answer);
            bundle.putString("walker_username", username);
            service.putExtra("PARAMS", bundle);

            ctx.startService(service);
        }
    }

    /**
     * The current walker's id is added next to the password, so this also depends on
     * Walker.getWalker returning a walker.
     */
    public static void checkGlobalPassword(final Context ctx, ResultReceiver receiver, final String password) {
        if (ensureContext(ctx)) {
            Walker walker = Walker.getWalker(ctx);
            Intent service = new ApiIntent(ctx, receiver, GlobalPasswordAction.class);
            Bundle bundle = new Bundle();
            bundle.putString("global_password", password);
            bundle.putInt("walker_id", walker.walker_id);
            service.putExtra("PARAMS", bundle);

            ctx.startService(service);
        }
    }

    public static void checkQrCode(final Context ctx, ResultReceiver receiver, final String qrCode, final Integer walkId, String option) {
        if (ensureContext(ctx)) {
            Walker walker = Walker.getWalker(ctx);
            Intent service = new ApiIntent(ctx, receiver, CheckQrAction.class);
            Bundle bundle = new Bundle();
            bundle.putString("qr_code", qrCode);
            bundle.putInt("walker_id", walker.walker_id);
            // A null walkId leaves the "walk_id" key out entirely rather than sending a
            // placeholder number.
            if (walkId != null) {
                bundle.putInt("walk_id", walkId);
            }
            // An option of null or the literal "none" is omitted; any other value is passed on
            // unchanged under "option".
            if (option != null && !option.equals("none")) {
                bundle.putString("option", option);
            }
            service.putExtra("PARAMS", bundle);

            ctx.startService(service);
        }
    }

    public static void startWalk(final Context ctx, ResultReceiver receiver, int walkId) {
        if (ensureContext(ctx)) {
            Walker walker = Walker.getWalker(ctx);
            Intent service = new ApiIntent(ctx, receiver, StartWalkAction.class);
            Bundle bundle = new Bundle();
            // The walk is loaded from the local database by id; if its start time is set it is
            // sent as a UTC "ts" string, otherwise the bundle has no "ts" key.
            Walk walk = DatabaseWrapper.getInstance(ctx).getWalk(walkId);
            if (walk.walk_start_time != null) {
                String time = timeParse.print(walk.walk_start_time);
                bundle.putString("ts", time);
            }
            bundle.putInt("walker_id", walker.walker_id);
            bundle.putInt("walk_id", walkId);
            service.putExtra("PARAMS", bundle);

            ctx.startService(service);
        }
    }

    public static void verifyQr(final Context ctx, ResultReceiver receiver, final String qrCode, int walkId) {
        if (ensureContext(ctx)) {
            Intent service = new ApiIntent(ctx, receiver, VerifyQrAction.class);
            Bundle bundle = new Bundle();
            bundle.putString("qr_code", qrCode);
            bundle.putInt("walk_id", walkId);
            service.putExtra("PARAMS", bundle);

            ctx.startService(service);
        }
    }

    /**
     * The Walker is passed in here instead of being read through Walker.getWalker.
     */
    public static void endWalk(final Context ctx, ResultReceiver receiver, int walkId, Walker walker) {
        if (ensureContext(ctx)) {
            Walk walk = DatabaseWrapper.getInstance(ctx).getWalk(walkId);
            Intent service = new ApiIntent(ctx, receiver, EndWalkAction.class);
            Bundle bundle = new Bundle();
            // Unlike startWalk, the end time is printed with no null check, so the walk's end time
            // should be stored before this call.
            String time = timeParse.print(walk.walk_end_time);
            bundle.putString("ts", time);
            bundle.putInt("walker_id", walker.walker_id);
            bundle.putInt("walk_id", walkId);
            service.putExtra("PARAMS", bundle);

            ctx.startService(service);
        }
    }

    /**
     * Only the walk id is sent; no walker id is added.
     */
    public static void rejectWalk(final Context ctx, ResultReceiver receiver, int walkId) {
        if (ensureContext(ctx)) {
            Intent service = new ApiIntent(ctx, receiver, RejectWalkAction.class);
            Bundle bundle = new Bundle();
            bundle.putInt("walk_id", walkId);
            service.putExtra("PARAMS", bundle);

            ctx.startService(service);
        }
    }

    public static void sendGPSCoordinates(final Context ctx, ResultReceiver receiver, int walkId, List<PCLocation> locs, Walker walker) {
        if (ensureContext(ctx)) {
            Intent service = new ApiIntent(ctx, receiver, SendGPSAction.class);
            Bundle bundle = new Bundle();


            // Builds {"positions":[{"lat":…,"long":…,"ts":…},…]} in list order, so an empty list
            // yields {"positions":[]}; the object is then sent as a single JSON string under
            // "positions".
            JsonArray coordinates = new JsonArray();
            JsonObject payload = new JsonObject();
            for (PCLocation loc : locs) {
                JsonObject posJo = new JsonObject();
                posJo.addProperty("lat", loc.getLatitude());
                posJo.addProperty("long", loc.getLongitude());
                posJo.addProperty("ts", loc.timeStamp);
                coordinates.add(posJo);
            }

            payload.add("positions", coordinates);
            bundle.putInt("walk_id", walkId);
            bundle.putInt("walker_id", walker.walker_id);
            bundle.putString("positions", payload.toString());
            service.putExtra("PARAMS", bundle);

            ctx.startService(service);
        }
    }

    public static void submitWalk(final Context ctx, ResultReceiver receiver, Walk walk, long duration, Walker walker, List<Pet> pets) {
        if (ensureContext(ctx)) {
            Intent service = new ApiIntent(ctx, receiver, SubmitWalkAction.class);
            Bundle bundle = new Bundle();

            // Groups per-pet values into {"pee":{"<id>":"<value>"},"poo":{…}}: each inner object
            // is created for the first pet and reused for the rest, and values are stringified, so
            // a pet with id 7 whose pee value prints as 1 adds "7":"1". A repeated pet id
            // overwrites the earlier entry, and an empty pet list leaves the object as {}.
            JsonObject metaJO = new JsonObject();
            for (Pet pet : pets) {
                if (metaJO.has("pee")) {
                    JsonObject peeJO = metaJO.get("pee").getAsJsonObject();
                    peeJO.addProperty(String.valueOf(pet.id), String.valueOf(pet.pee));
                } else {
                    JsonObject peeJO = new JsonObject();
                    peeJO.addProperty(String.valueOf(pet.id), String.valueOf(pet.pee));
                    metaJO.add("pee", peeJO);
                }
                if (metaJO.has("poo")) {
                    JsonObject pooJO = metaJO.get("poo").getAsJsonObject();
                    pooJO.addProperty(String.valueOf(pet.id), String.valueOf(pet.poo));
                } else {
                    JsonObject pooJO = new JsonObject();
                    pooJO.addProperty(String.valueOf(pet.id), String.valueOf(pet.poo));
                    metaJO.add("poo", pooJO);
                }

            }
            Log.d("API", metaJO.toString());

            // Splits the millisecond duration into clock fields: 3,723,000 ms is 3723 s, giving
            // seconds 3, minutes 2 and hours 1. Hours are taken modulo 24, so whole days do not
            // appear in the result.
            int seconds = (int) (duration / 1000) % 60;
            int minutes = (int) ((duration / (1000 * 60)) % 60);
            int hours = (int) ((duration / (1000 * 60 * 60)) % 24);

            // Each field is left-padded to two digits, so the example above becomes "01:02:03".
            String secondsString = String.valueOf(seconds);
            if (secondsString.length() == 1) {
                secondsString = '0' + secondsString;
            }

            String minutesString = String.valueOf(minutes);
            if (minutesString.length() == 1) {
                minutesString = '0' + minutesString;
            }

            String hoursString = String.valueOf(hours);
            if (hoursString.length() == 1) {
                hoursString = '0' + hoursString;
            }

            String durationString = hoursString + ':' + minutesString + ':' + secondsString;

            bundle.putString("walk_duration", durationString);
            bundle.putInt("walker_id", walker.walker_id);
            bundle.putInt("walk_id", walk.walk_id);
            bundle.putString("comments", walk.walker_comments);
            bundle.putString("walk_meta", metaJO.toString());
            service.putExtra("PARAMS", bundle);

            ctx.startService(service);
        }
    }


    /**
     * Returning false for a null context makes each public method skip its work silently instead
     * of throwing.
     */
    private static boolean ensureContext(Context ctx) {
        if (ctx != null) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Here the receiver is the last parameter, unlike the other calls; the photo name is sent
     * as-is under "photo" with the walk id.
     */
    public static void postPhoto(final Context ctx, int walkId, String photoname, ResultReceiver receiver) {

        if (ensureContext(ctx)) {
            Intent service = new ApiIntent(ctx, receiver, PhotoAction.class);
            Bundle bundle = new Bundle();
            bundle.putInt("walk_id", walkId);
            bundle.putString("photo", photoname);
            service.putExtra("PARAMS", bundle);
            ctx.startService(service);
        }
    }
}
