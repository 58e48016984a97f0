/*
 * Caches the views of one sent attachment row: time, text, thumbnail, attachment icon, upload
 * progress and percentage label, retry button, status icon and the inner message layout. Its
 * fields, getters and view ids mirror RecAttachment's, yet the two classes share no type beyond
 * RecyclerView.ViewHolder, so code that binds both must handle each class separately. The
 * constructor resolves each view once; the getters return those instances and the setters swap
 * only the cached reference.
 */
package gallatia.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import clear.my.doubts.R;

public class SelfAttachment extends RecyclerView.ViewHolder {
    TextView sent_at;
    ImageView att;
    /**
     * Typed as View though the constructor stores a ProgressBar, so getPb callers must cast to set
     * progress.
     */
    View pb;
    Button retry;
    TextView txtMsg;
    ImageView att_ic;
    RelativeLayout clickable;
    ImageView msg_status;
    TextView percentage;

    public TextView getSent_at() {
        return sent_at;
    }

    public TextView getPercentage() {
        return percentage;
    }

    public void setPercentage(TextView percentage) {
        this.percentage = percentage;
    }

    public void setSent_at(TextView sent_at) {
        this.sent_at = sent_at;
    }

    public ImageView getAtt() {
        return att;
    }

    public void setAtt(ImageView att) {
        this.att = att;
    }

    public View getPb() {
        return pb;
    }

    public void setPb(View pb) {
        this.pb = pb;
    }

    public Button getRetry() {
        return retry;
    }

    public void setRetry(Button retry) {
        this.retry = retry;
    }

    public TextView getTxtMsg() {
        return txtMsg;
    }

    public void setTxtMsg(TextView txtMsg) {
        this.txtMsg = txtMsg;
    }

    public ImageView getAtt_ic() {
        return att_ic;
    }

    public void setAtt_ic(ImageView att_ic) {
        this.att_ic = att_ic;
    }

    public RelativeLayout getClickable() {
        return clickable;
    }

    public void setClickable(RelativeLayout clickable) {
        this.clickable = clickable;
    }

    public ImageView getMsg_status() {
        return msg_status;
    }

    public void setMsg_status(ImageView msg_status) {
        this.msg_status = msg_status;
    }

    /**
     * Each lookup assumes the row inflated for this holder defines the id with the cast type; a
     * missing id yields a null field and a wrong type throws ClassCastException.
     */
    public SelfAttachment(View itemView) {
        super(itemView);
        sent_at = (TextView) itemView.findViewById(R.id.createdAtTime);
        att_ic = (ImageView) itemView.findViewById(R.id.attachment_ic);
        pb = (ProgressBar) itemView.findViewById(R.id.upload_progress);
        txtMsg = (TextView) itemView.findViewById(R.id.message);
        retry = (Button) itemView.findViewById(R.id.retry);
        att = (ImageView) itemView.findViewById(R.id.attachment_thum);
        clickable = (RelativeLayout) itemView.findViewById(R.id.messageTextInsideLayout);
        msg_status = (ImageView) itemView.findViewById(R.id.msg_status);
        percentage = (TextView) itemView.findViewById(R.id.percentage);
    }
}
