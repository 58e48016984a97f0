/*
 * Serializable record of one doubt session: the question text, the asking user and tutor,
 * timestamps, channel names and the closing outcome of rating, review, duration and charge. Fields
 * are set and read through plain accessors, and toJson copies most of them into a JSONObject.
 */
package spm.lib;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Java serialization lets instances be written whole, for example as Intent extras.
 */
public class Doubt implements Serializable {
    /**
     * id and doubt_id are separate values, a long and an int. DoubtListAdapter passes both to the
     * next screen, while BillingListAdapter shows doubt_id as the invoice number.
     */
    private long id;
    private String qn_description;
    private String qn_title;
    private int user_id;
    private int tutor_id;
    private String user_name;
    private String tutor_name;

    /**
     * Epoch milliseconds, as BillingListAdapter passes created_at straight to new Date.
     */
    private long created_at;
    private long closed_at;

    private String session_id;

    private String user_channel;
    private String tutor_channel;

    private String tutor_phone;



    private int doubt_id;

    /**
     * Numeric closed flag, set to 0 by the constructor and written to JSON as a number.
     */
    private int closed;
    /**
     * Kept as text and parsed to a float by BillingListAdapter.
     */
    private String rating;
    private String review;
    /**
     * In seconds; BillingListAdapter shows it as h:mm:ss.
     */
    private long duration;
    private String charge;

    public Doubt(){
        closed = 0;
    }

    public String getSession_id() {
        return session_id;
    }

    public void setSession_id(String session_id) {
        this.session_id = session_id;
    }

    public String getTutor_phone() {
        return tutor_phone;
    }

    public void setTutor_phone(String tutor_phone) {
        this.tutor_phone = tutor_phone;
    }

    public String getUser_channel() {
        return user_channel;
    }

    public void setUser_channel(String user_channel) {
        this.user_channel = user_channel;
    }

    public String getTutor_channel() {
        return tutor_channel;
    }

    public void setTutor_channel(String tutor_channel) {
        this.tutor_channel = tutor_channel;
    }

    public String getCharge() {
        return charge;
    }

    /**
     * Narrows id to an int by dropping its high 32 bits, so ids above Integer.MAX_VALUE wrap, and
     * 4294967297 becomes 1.
     */
    public int getintid() {
        return (int) id;
    }

    public void setCharge(String charge) {
        this.charge = charge;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getReview() {
        return review;
    }

    public void setReview(String review) {
        this.review = review;
    }

    public String getTutor_name() {
        return tutor_name;
    }

    public void setTutor_name(String tutor_name) {
        this.tutor_name = tutor_name;
    }


    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }



    public int getDoubt_id() {
        return doubt_id;
    }

    public void setDoubt_id(int doubt_id) {
        this.doubt_id = doubt_id;
    }

    public int getClosed() {
        return closed;
    }

    public void setClosed(int closed) {
        this.closed = closed;
    }

    public long getClosed_at() {
        return closed_at;
    }

    public void setClosed_at(long closed_at) {
        this.closed_at = closed_at;
    }

    public long getCreated_at() {
        return created_at;
    }

    public void setCreated_at(long created_at) {
        this.created_at = created_at;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getQn_title() {
        return qn_title;
    }

    public void setQn_title(String qn_title) {
        this.qn_title = qn_title;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public int getTutor_id() {
        return tutor_id;
    }

    public void setTutor_id(int tutor_id) {
        this.tutor_id = tutor_id;
    }

    public String getQn_description() {
        return qn_description;
    }

    public void setQn_description(String qn_description) {
        this.qn_description = qn_description;
    }

    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    /**
     * Returns null if any put throws. user_channel, tutor_channel and tutor_phone are not written.
     * org.json drops a key whose value is null, so an unset string such as review is absent from
     * the output rather than null.
     */
    public JSONObject toJson() {
        JSONObject o;
        try {
            o = new JSONObject();
            o.put("id", this.id);
            o.put("qn_title", this.qn_title);
            o.put("user_id", this.user_id);
            o.put("tutor_id", this.tutor_id);
            o.put("qn_description", this.qn_description);
            o.put("user_name", this.user_name);
            o.put("created_at", this.created_at);
            o.put("closed", this.closed);
            o.put("closed_at", this.closed_at);
            o.put("doubt_id", this.doubt_id);
            o.put("duration", this.duration);
            o.put("rating", this.rating);
            o.put("review", this.review);
            o.put("charge", this.charge);
            o.put("tutor_name", this.tutor_name);
            o.put("session_id", this.session_id);
        }
        catch(Exception ex){
            o = null;
        }

        return o;
    }


}
