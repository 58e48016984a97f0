/*
 * Shows doubts as numbered rows in a RecyclerView and opens DoubtActivity for the tapped one.
 * onCreateViewHolder inflates a doubt_item row for view type 0. onBindViewHolder fills the row
 * through setDetails and attaches a click listener that passes the doubt's two ids as Intent
 * extras.
 */
package spm.lib;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import gallatia.holder.DoubtLayout;

import clear.my.doubts.R;

import java.util.List;

import spm.activities.DoubtActivity;

public class DoubtListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<Doubt> doubts;
    private Context context;

    public DoubtListAdapter(Context context, List<Doubt> data) {
        this.context = context;
        this.doubts = data;
    }

    @Override
    public int getItemCount() {
        return doubts.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The single view type 0 matches the only case in both switches; any other type would get
        // a null holder.
        return 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setDetails(DoubtLayout vh, int position) {
        Doubt d = doubts.get(position);

        // Row numbers count from 1, so position 0 shows "1".
        vh.getDoubt_image().setText(""+(position+1));
        vh.getTitle().setText("Session - " + d.getDoubt_id());
        vh.getSubt_title().setText(d.getQn_title());
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final int type = viewHolder.getItemViewType();

        switch (type) {
            case 0 : {
                DoubtLayout vh = (DoubtLayout) viewHolder;
                setDetails(vh, position);
                // The listener reads the list at click time, so it opens whichever doubt sits at
                // the bound position by then.
                vh.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Doubt d = doubts.get(position);
                        Intent intent = new Intent(context, DoubtActivity.class);
                        // doubt_id goes as an int extra and did as a long holding id, so the
                        // receiver must read each with its matching type.
                        intent.putExtra("doubt_id", d.getDoubt_id());
                        intent.putExtra("did", d.getId());
                        context.startActivity(intent);
                    }
                });
                break;
            }
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, final int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());

        switch(viewType) {
            case 0: {
                View v1 = inflater.inflate(R.layout.doubt_item, viewGroup, false);
                viewHolder = new DoubtLayout(v1);
                break;
            }
        }

        return viewHolder;
    }

}
