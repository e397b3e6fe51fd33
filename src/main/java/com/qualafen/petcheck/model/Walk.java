/*
 * ORMLite row for one walk in the walks table, carrying the walker, customer, dog, schedule and
 * report fields. getStartTime and getServiceLength derive values from the raw columns. compareTo
 * gives a list order with in-progress walks first and completed ones last. Equality and hashing go
 * by walk_id only.
 */
package com.qualafen.petcheck.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.qualafen.petcheck.util.Log;

import java.io.Serializable;
import java.sql.Time;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.joda.time.DateTime;

@DatabaseTable(tableName = "walks")
public class Walk implements Serializable, Comparable<Walk> {

    public static final String SCHEDULED = "scheduled";

    public static final String DIFFERENT_WALKER = "different_walker";

    public static final String OFFLINE = "offline";

    public static final String STATUS_COMPLETED = "completed";

    public static final String STATUS_IN_PROGRESS = "in_process";

    public static final String STATUS_APPROVED = "approved";

    public static final String STATUS_UNSCHEDULED = "unscheduled";

    public static final String NO_PHOTO = "no_photo";

    /**
     * Uses the same HH:mm:ss form that getServiceLength parses from service_length.
     */
    public static final String DEFAULT_SERVICE_TIME = "00:30:00";

    /**
     * Same string as STATUS_UNSCHEDULED.
     */
    public static final String UNSCHEDULED = "unscheduled";

    @DatabaseField(id = true)
    public int walk_id;

    @DatabaseField(columnName = "walker_id")
    public int walker_id;

    @DatabaseField(columnName = "walker_first_name")
    public String walker_first_name;

    @DatabaseField(columnName = "walker_last_name")
    public String walker_last_name;

    /**
     * Fallback that getStartTime returns when local_start_time is unset.
     */
    @DatabaseField(columnName = "walk_start_time")
    public DateTime walk_start_time;

    @DatabaseField
    public DateTime walk_end_time;

    @DatabaseField(columnName = "service_type")
    public String service_type;

    @DatabaseField(columnName = "service_length")
    public String service_length;

    @DatabaseField(columnName = "status")
    public String status;

    @DatabaseField(columnName = "walk_duration")
    public String walk_duration;

    @DatabaseField(columnName = "walk_length")
    public String walk_length;

    @DatabaseField(columnName = "customer_first_name")
    public String customer_first_name;

    @DatabaseField(columnName = "customer_last_name")
    public String customer_last_name;

    @DatabaseField(columnName = "customer_address")
    public String customer_address;

    @DatabaseField(columnName = "customer_address2")
    public String customer_address2;

    @DatabaseField(columnName = "customer_city")
    public String customer_city;

    @DatabaseField(columnName = "customer_state")
    public String customer_state;

    @DatabaseField(columnName = "customer_phone")
    public String customer_phone;

    @DatabaseField(columnName = "licensee_name")
    public String licensee_name;

    @DatabaseField(columnName = "service_name")
    public String service_name;

    /**
     * Sort key within each status group in compareTo, so it must be set on both walks before they
     * are sorted.
     */
    @DatabaseField(columnName = "scheduled_time", dataType = DataType.DATE_TIME)
    public DateTime scheduled_time;

    @DatabaseField(columnName = "customer_zip")
    public String customer_zip;

    @DatabaseField(columnName = "key_info")
    public String key_info;

    /**
     * walk_status, not status, drives compareTo, and it must be non-null there.
     */
    @DatabaseField(columnName = "walk_status")
    public String walk_status;

    @DatabaseField(columnName = "licensee_notes")
    public String licensee_notes;

    @DatabaseField(columnName = "addons")
    public String addons;

    @DatabaseField(columnName = "customer_notes")
    public String customer_notes;

    @DatabaseField(columnName = "customer_id")
    public int customer_id;

    @DatabaseField
    public int customer_photo_id;

    @DatabaseField(columnName = "poo")
    public int poo;

    @DatabaseField(columnName = "pee")
    public int pee;

    @DatabaseField(columnName = "dog_id")
    public int dog_id;

    @DatabaseField(columnName = "dog_image")
    public String dog_image;

    @DatabaseField(columnName = "dog_name")
    public String dog_name;

    /**
     * These flags start false on every new Walk and are stored as columns, so their values survive
     * reloads.
     */
    @DatabaseField
    public boolean sent_end_notification = false;

    @DatabaseField
    public boolean has_ended = false;

    @DatabaseField
    public boolean has_submitted = false;

    @DatabaseField
    public boolean from_walks_call = false;

    @DatabaseField
    public boolean failed_start_walk = false;

    @DatabaseField
    public boolean failed_end_walk = false;

    @DatabaseField
    public boolean failed_submit_walk = false;

    /**
     * Prefers the locally recorded start over walk_start_time, and returns null only when both are
     * unset.
     */
    public DateTime getStartTime() {
        return local_start_time != null ? local_start_time : walk_start_time;
    }

    @DatabaseField
    public DateTime local_start_time;

    @DatabaseField
    public String local_dog_photo_1;

    @DatabaseField
    public String local_dog_photo_2;

    @DatabaseField
    public String local_dog_photo_3;

    @DatabaseField(columnName = "walker_comments")
    public String walker_comments;

    @DatabaseField
    public String licensee_comments;

    @DatabaseField
    public String customer_comments;

    @DatabaseField(columnName = "house_alarm_code")
    public String house_alarm_code;

    @DatabaseField(columnName = "feeding_instructions")
    public String feeding_instructions;

    @DatabaseField(columnName = "walk_notes")
    public String walk_notes;

    @DatabaseField(columnName = "completed_date")
    public String completed_date;

    @DatabaseField
    public String qr_code;

    /**
     * Has no DatabaseField, so it is not stored; unlike in Customer, nothing initialises it, so it
     * is null until assigned.
     */
    public ArrayList<Pet> pets;

    public Walk() {
    }

    /**
     * Parses service_length as a time of day on the epoch date in UTC, so the result's millis
     * equal the duration, e.g. "00:30:00" gives 1,800,000. Any parse failure, including a null
     * length, is logged and yields null.
     */
    public Time getServiceLength() {
        Time t=null;
        try {
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Prefixing the epoch date lets the full date-time pattern read a bare HH:mm:ss value.
            Date date = formatter.parse("1970-01-01 " + service_length);
            t = new Time(date.getTime());
        }catch(Exception e){
            Log.d("Walk" , "Failed to parse walk" ,  e);
        }
        return t;
    }

    /**
     * Skips each optional part that is null or empty, e.g. "5 Oak Rd", "Apt 2", "Austin", "TX",
     * "78701" gives "5 Oak Rd Apt 2, Austin, TX 78701".
     */
    public String getFullAddress() {
        String fullAddress = customer_address;
        if (customer_address2 != null && !customer_address2.isEmpty()) {
            fullAddress += " " + customer_address2;
        }
        if(customer_city != null && !customer_city.isEmpty()){
            fullAddress+= ", "+customer_city;
        }
        if(customer_state != null && !customer_state.isEmpty()){
            fullAddress+= ", "+customer_state;
        }
        if(customer_zip != null && !customer_zip.isEmpty()){
            fullAddress+= " "+customer_zip;
        }
        return fullAddress;
    }

    /**
     * Orders in-progress walks first, completed walks last and all others between, by
     * scheduled_time within each group; e.g. a completed 8:00 walk sorts after a scheduled 10:00
     * one.
     */
    @Override
    public int compareTo(Walk walk) {
        int result;
        // The same reference returns 0 before walk_status or scheduled_time is read.
        if (this == walk) result = 0;
        else if (walk_status.equals(STATUS_IN_PROGRESS) && walk.walk_status.equals(STATUS_IN_PROGRESS))
        {
            result = this.scheduled_time.compareTo(walk.scheduled_time);
        }
        else if (walk_status.equals(STATUS_IN_PROGRESS)) result = -1;
        else if (walk.walk_status.equals(STATUS_IN_PROGRESS)) result = 1;
        else if (walk_status.equals(STATUS_COMPLETED) && walk.walk_status.equals(STATUS_COMPLETED)) {
            result = this.scheduled_time.compareTo(walk.scheduled_time);
        } else if (walk_status.equals(STATUS_COMPLETED)) result = 1;
        else if (walk.walk_status.equals(STATUS_COMPLETED)) result = -1;
        else result = this.scheduled_time.compareTo(walk.scheduled_time);
        return result;
    }

    /**
     * Any non-Walk, including null, is unequal; otherwise equality is by walk_id alone.
     */
    @Override
    public boolean equals(Object o) {
        boolean isEquals=true;
        if (!(o instanceof Walk)) isEquals=false;

        else if (o != this)
        {
            // Only reached for a different Walk object; matching ids count as equal even when
            // other fields differ.
            if (walk_id != ((Walk)o).walk_id) isEquals=false;
        }
        return isEquals;
    }

    /**
     * Matches equals: walks with the same walk_id hash alike.
     */
    @Override
    public int hashCode() {
        return walk_id;
    }
}
