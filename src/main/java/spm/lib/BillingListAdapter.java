/*
 * Binds a list of Doubt records to billing rows in a RecyclerView. setDetails formats each doubt's
 * creation time, duration, invoice number, asker name, title and rating into the row's views, and
 * onBindViewHolder calls it for each position.
 */
package spm.lib;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import gallatia.holder.BillingLayout;

import clear.my.doubts.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class BillingListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<Doubt> doubts;
    private Context context;

    public BillingListAdapter(Context context, List<Doubt> data) {
        this.context = context;
        this.doubts = data;
    }

    @Override
    public int getItemCount() {
        // The constructor keeps the caller's list itself, so later changes to it show only after
        // the adapter is notified.
        return doubts.size();
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public long getItemId(int position) {
        // Ids are the positions, so they do not stay with an item when items move or are removed.
        return position;
    }

    public void setDetails(BillingLayout vh, int position) {
        Doubt d = doubts.get(position);
        Calendar cal = Calendar.getInstance();

        // created_at is read as epoch milliseconds.
        cal.setTime(new Date(d.getCreated_at()));
        // shift the timestamp by +5:30
        cal.add(Calendar.HOUR, 5);
        // The shifted time is formatted as UTC, so it shows India time whatever the device's zone.
        // For example, a stored 00:00 UTC is shown as 05:30 AM.
        cal.add(Calendar.MINUTE, 30);

        // hh is the 12-hour clock and a adds AM or PM, so 17:30 shows as 05:30 PM.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm a");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String posted_on = sdf.format(cal.getTime());

        vh.getDoubt_date().setText(posted_on);
        // The charge shown is always Rs.30; the doubt's own charge field is not read here.
        vh.getDoubt_charge().setText("Rs." + 30);
        vh.getDoubt_invoice_number().setText("INVOICE #" + d.getDoubt_id());

        vh.getDoubt_session_id().setText("Asked By - " + d.getUser_name());

        // Duration is in seconds and is split into h:mm:ss, with only minutes and seconds padded,
        // so 3725 gives 1:02:05 and 45 gives 0:00:45.
        int seconds = (int) d.getDuration() ;
        int minutes = seconds / 60 ;
        int hour = minutes / 60 ;
        minutes %= 60 ;
        seconds %= 60 ;

        vh.getDoubt_session_duration().setText("Duration - " + String.format("%d", hour) + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds));

        vh.getDoubt_description().setText(d.getQn_title());
        // Rating is stored as text, so a null or non-numeric value makes parseFloat throw and the
        // bind fails.
        float rating = Float.parseFloat(d.getRating());
        vh.getRating().setRating(rating);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        BillingLayout vh = (BillingLayout) viewHolder;
        vh.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Doubt doubt = doubts.get(position);
            }
        });
        setDetails(vh, position);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, final int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View v1 = inflater.inflate(R.layout.bill_item, viewGroup, false);
        // Every row uses the bill_item layout wrapped in a BillingLayout, the type
        // onBindViewHolder casts to.
        viewHolder = new BillingLayout(v1);

        return viewHolder;
    }

}
