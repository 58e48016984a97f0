/*
 * Holds the time, message and status views of one sent text row, resolved once in the constructor.
 * Unlike RecText it also caches msg_status, so the sent row layout must provide that id as an
 * ImageView.
 */
package gallatia.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import clear.my.doubts.R;

public class SelfText extends RecyclerView.ViewHolder {
    TextView sent_at;
    TextView txtMsg;
    ImageView msg_status;

    public ImageView getMsg_status() {
        return msg_status;
    }

    public void setMsg_status(ImageView msg_status) {
        this.msg_status = msg_status;
    }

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

    /**
     * A layout without msg_status leaves that field null, and getMsg_status then returns null.
     */
    public SelfText(View itemView) {
        super(itemView);
        sent_at = (TextView) itemView.findViewById(R.id.createdAtTime);
        txtMsg = (TextView) itemView.findViewById(R.id.message);
        msg_status = (ImageView) itemView.findViewById(R.id.msg_status);
    }
}
