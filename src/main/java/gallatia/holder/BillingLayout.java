/*
 * Caches the views of one billing row so a RecyclerView adapter can fill in the date, charge,
 * session id, duration, description, invoice number and rating without searching the layout on
 * each bind. The constructor looks up every view once from the inflated row. The getters hand back
 * those same instances, and the setters replace a cached reference without touching the row's view
 * tree.
 */
package gallatia.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import clear.my.doubts.R;

public class BillingLayout extends RecyclerView.ViewHolder {

    /**
     * These fields are package-private, so classes in gallatia.holder can read them without the
     * getters; each stays null if the row layout lacks its id.
     */
    TextView doubt_date, doubt_charge, doubt_session_id;
    TextView doubt_session_duration, doubt_description, invoice_number;
    RatingBar rating;

    public TextView getInvoice_number() {
        return invoice_number;
    }

    public void setInvoice_number(TextView invoice_number) {
        this.invoice_number = invoice_number;
    }

    public RatingBar getRating() {
        return rating;
    }

    public void setRating(RatingBar rating) {
        this.rating = rating;
    }

    public TextView getDoubt_date() {
        return doubt_date;
    }

    /**
     * Writes the same invoice_number field as setInvoice_number, so either setter changes what
     * both getInvoice_number and getDoubt_invoice_number return.
     */
    public void setDoubt_invoice_number(TextView invoice_number) {
        this.invoice_number = invoice_number;
    }

    public TextView getDoubt_invoice_number() {
        return invoice_number;
    }

    public void setDoubt_date(TextView doubt_date) {
        this.doubt_date = doubt_date;
    }

    public TextView getDoubt_charge() {
        return doubt_charge;
    }

    public void setDoubt_charge(TextView doubt_charge) {
        this.doubt_charge = doubt_charge;
    }

    public TextView getDoubt_session_id() {
        return doubt_session_id;
    }

    public void setDoubt_session_id(TextView doubt_session_id) {
        this.doubt_session_id = doubt_session_id;
    }

    public TextView getDoubt_session_duration() {
        return doubt_session_duration;
    }

    public void setDoubt_session_duration(TextView doubt_session_duration) {
        this.doubt_session_duration = doubt_session_duration;
    }

    public TextView getDoubt_description() {
        return doubt_description;
    }

    public void setDoubt_description(TextView doubt_description) {
        this.doubt_description = doubt_description;
    }

    /**
     * The inflated row must hold views with these ids of the cast types; a view of another type
     * throws ClassCastException here, and a missing id leaves its field null.
     */
    public BillingLayout(View itemView) {
        super(itemView);
        doubt_date = (TextView) itemView.findViewById(R.id.doubt_date);
        doubt_charge = (TextView) itemView.findViewById(R.id.doubt_charge);
        doubt_session_id = (TextView) itemView.findViewById(R.id.doubt_session_id);
        doubt_session_duration = (TextView) itemView.findViewById(R.id.doubt_session_duration);
        doubt_description = (TextView) itemView.findViewById(R.id.doubt_description);
        invoice_number = (TextView) itemView.findViewById(R.id.invoice_number);
        rating = (RatingBar) itemView.findViewById(R.id.ratingBar1);
    }
}
