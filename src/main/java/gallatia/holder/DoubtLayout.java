/*
 * Holds the three TextViews of one doubt row, looked up once in the constructor from the inflated
 * item view so an adapter can set them on each bind; the setters only swap the cached reference.
 */
package gallatia.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import clear.my.doubts.R;

public class DoubtLayout extends RecyclerView.ViewHolder {

    TextView doubt_image;
    TextView title;
    TextView subt_title;

    public TextView getDoubt_image() {
        return doubt_image;
    }

    public void setDoubt_image(TextView doubt_image) {
        this.doubt_image = doubt_image;
    }

    public TextView getTitle() {
        return title;
    }

    public void setTitle(TextView title) {
        this.title = title;
    }

    public TextView getSubt_title() {
        return subt_title;
    }

    public void setSubt_title(TextView subt_title) {
        this.subt_title = subt_title;
    }

    /**
     * The sub_title id is stored in subt_title, and any id absent from the row leaves its field
     * null.
     */
    public DoubtLayout(View itemView) {
        super(itemView);
        doubt_image = (TextView) itemView.findViewById(R.id.doubt_image);
        title = (TextView) itemView.findViewById(R.id.title);
        subt_title = (TextView) itemView.findViewById(R.id.sub_title);
    }
}
