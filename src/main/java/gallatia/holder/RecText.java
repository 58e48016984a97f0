/*
 * Holds the time and message TextViews of one received text row, found once in the constructor by
 * the createdAtTime and message ids that the other chat holders also use; the setters only swap
 * cached references.
 */
package gallatia.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import clear.my.doubts.R;

public class RecText extends RecyclerView.ViewHolder {
    TextView sent_at;
    TextView txtMsg;

    public TextView getSent_at() {
        return sent_at;
    }

    public void setSent_at(TextView sent_at) {
        this.sent_at = sent_at;
    }

    public TextView getTxtMsg() {
        return txtMsg;
    }

    public void setTxtMsg(TextView txtMsg) {
        this.txtMsg = txtMsg;
    }

    public RecText(View itemView) {
        super(itemView);
        sent_at = (TextView) itemView.findViewById(R.id.createdAtTime);
        txtMsg = (TextView) itemView.findViewById(R.id.message);
    }
}
