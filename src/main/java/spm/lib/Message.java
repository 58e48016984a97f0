/*
 * Holds one chat message with its attachment and transfer state, and converts it to and from JSON.
 * toJson writes the fields into a flat object, msg_to_user wraps that object under "content" with
 * a new-message content type, and fromJson reads the same wrapper back. save_to_server builds a
 * payload with different keys under "message" and queues a SyncMessage job with it. The upload,
 * download, draft, new and delivered flags are plain state set by callers, and neither toJson nor
 * fromJson carries them.
 */
package spm.lib;

import android.content.Context;

import com.birbit.android.jobqueue.JobManager;

import org.json.JSONException;
import org.json.JSONObject;

import spm.activities.ChatActivity;

public class Message {
    private int doubt_id;
    private int user_id;
    private int tutor_id;
    /**
     * The String fields start as "" rather than null. getKeyString, get_attachment_name,
     * get_attachment_extension and isAttachmentDownloaded call methods on them, so setting them to
     * null makes those methods throw.
     */
    private String msg = "";
    private String queue_id = "";
    private boolean isSelf = false;
    private long time;
    private String message_type = "";
    private String session_id;
    private Long attachment_size = 0L;
    private String attachment_path = "";
    private String attachment_type = "";
    private String attachment_local_path = "";
    private boolean uploaded = false;
    private boolean upload_failed = false;
    private boolean uploading = false;
    private String thumbnail_data = "";
    private boolean downloading = false;
    private boolean downloaded = false;
    private boolean download_failed = false;
    /**
     * Progress is held as text and starts at "0".
     */
    private String download_progress = "0";
    /**
     * This is the only field that is not private. The constructor replaces the 0L with the
     * creation time.
     */
    Long msg_id = 0L;

    private int pos = 0;
    private boolean is_draft = false;
    private boolean isOffline = false;
    private boolean isNew = false;
    private boolean delivered = false;


    /**
     * Not written by toJson or save_to_server and not read by fromJson.
     */
    private long _ID = 0;

    public boolean is_draft() {
        return is_draft;
    }

    public void setIs_draft(boolean is_draft) {
        this.is_draft = is_draft;
    }

    public boolean isOffline() {
        return isOffline;
    }

    public void setOffline(boolean offline) {
        isOffline = offline;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean aNew) {
        isNew = aNew;
    }

    public String getSession_id() {
        return session_id;
    }

    public void setSession_id(String session_id) {
        this.session_id = session_id;
    }

    public long get_ID() {
        return _ID;
    }

    public void set_ID(long _ID) {
        this._ID = _ID;
    }

    public int getPos() {
        return pos;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }

    public void setDelivered(boolean delivered) {
        this.delivered = delivered;
    }

    public boolean isDelivered() {
        return this.delivered;
    }

    public Long getMsg_id() {
        return msg_id;
    }

    public void setMsg_id(Long msg_id) {
        this.msg_id = msg_id;
    }

    public String getDownload_progress() {
        return download_progress;
    }

    public void setDownload_progress(String download_progress) {
        this.download_progress = download_progress;
    }

    public boolean isDownloading() {
        return downloading;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public boolean isDownload_failed() {
        return download_failed;
    }

    public void setDownload_failed(boolean download_failed) {
        this.download_failed = download_failed;
    }

    public String getThumbnail_data() {
        return thumbnail_data;
    }

    public void setThumbnail_data(String thumbnail_data) {
        this.thumbnail_data = thumbnail_data;
    }

    /**
     * Returns the text after the last '/', so "/sdcard/x/photo.jpg" gives "photo.jpg". With no
     * '/', lastIndexOf gives -1, the start becomes 0, and the whole path is returned.
     */
    public String get_attachment_name() {
        return attachment_local_path.substring(attachment_local_path.lastIndexOf("/")+1 , attachment_local_path.length());
    }

    public String get_attachment_extension() {
        // Returns the text from the last '.', dot included, so "c.jpg" gives ".jpg". With no '.',
        // it returns "".
        return attachment_local_path.lastIndexOf(".") < 0 ? "" : attachment_local_path.substring(attachment_local_path.lastIndexOf(".") , attachment_local_path.length());
    }

    public boolean isUploading() {
        return uploading;
    }

    public void setUploading(boolean uploading) {
        this.uploading = uploading;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    public boolean isUpload_failed() {
        return upload_failed;
    }

    public void setUpload_failed(boolean upload_failed) {
        this.upload_failed = upload_failed;
    }

    public String getAttachment_local_path() {
        return attachment_local_path;
    }

    public void setAttachment_local_path(String attachment_local_path) {
        this.attachment_local_path = attachment_local_path;
    }

    /**
     * True for any non-empty local path. It does not check that the file exists.
     */
    public boolean isAttachmentDownloaded() {
        return !attachment_local_path.equals("");
    }

    /**
     * The key comes from the text's hashCode, so two messages with the same text share a key, and
     * an empty message gives "0".
     */
    public String getKeyString() {
        return String.valueOf(msg.hashCode());
    }

    public String getAttachment_type() {
        return attachment_type;
    }

    public void setAttachment_type(String attachment_type) {
        this.attachment_type = attachment_type;
    }

    public Long getAttachment_size() {
        return attachment_size;
    }

    public void setAttachment_size(Long attachment_size) {
        this.attachment_size = attachment_size;
    }

    public String getAttachment_path() {
        return attachment_path;
    }

    public void setAttachment_path(String attachment_path) {
        this.attachment_path = attachment_path;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getMessage_type() {
        return message_type;
    }

    public void setMessage_type(String message_type) {
        this.message_type = message_type;
    }

    public int getDoubt_id() {
        return doubt_id;
    }

    public void setDoubt_id(int doubt_id) {
        this.doubt_id = doubt_id;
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

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getQueue_id() {
        return queue_id;
    }

    public void setQueue_id(String queue_id) {
        this.queue_id = queue_id;
    }

    public boolean isSelf() {
        return isSelf;
    }

    public void setSelf(boolean isSelf) {
        this.isSelf = isSelf;
    }

    public Message() {
        // The default id is the creation time in milliseconds, so two messages created in the same
        // millisecond get the same id. fromJson overwrites it with the stored msg_id.
        msg_id = System.currentTimeMillis();
    }

    /**
     * Expects the wrapper that msg_to_user writes, with the fields inside a "content" object.
     * Every key read below except is_self and is_offline is required. A missing or wrongly typed
     * key, or text that does not parse, throws JSONException, and the method then returns null.
     */
    public static Message fromJson(String json_string , boolean read_self) {
        try {
            JSONObject json = ((JSONObject) new JSONObject(json_string).get("content"));
            Message message = new Message();
            message.msg = json.getString("message");
            message.queue_id = json.getString("queue_id");
            // When read_self is false, isSelf stays false whatever the JSON holds.
            if(read_self)
                message.isSelf = json.getBoolean("is_self");
            message.time = json.getLong("time");
            message.message_type = json.getString("message_type");
            message.doubt_id = json.getInt("doubt_id");
            message.user_id = json.getInt("user_id");
            message.tutor_id = json.getInt("tutor_id");
            message.attachment_size = json.getLong("attachment_size");
            message.attachment_path = json.getString("attachment_path");
            message.attachment_type = json.getString("attachment_type");
            message.attachment_local_path = json.getString("attachment_local_path");
            message.thumbnail_data = json.getString("thumbnail_data");
            // This replaces the creation-time id set by the constructor, so the message keeps the
            // id it was saved with.
            message.msg_id = json.getLong("msg_id");
            message.pos = json.getInt("pos");
            // is_offline is optional: JSON without it still parses, with isOffline left false.
            if(json.has("is_offline"))
                message.isOffline = json.getBoolean("is_offline");
            return message;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The output is the form that fromJson reads. It returns null if building it throws.
     */
    public String msg_to_user(){
        try{
            JSONObject jObj = new JSONObject();
            jObj.put("content_type", ChatActivity.RABBIT_NEW_MSG);
            jObj.put("content", toJson());
            return jObj.toString();
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Writes session_id, which fromJson does not read back. Leaves out the transfer, draft and
     * delivery flags. Returns null if any put throws.
     */
    public JSONObject toJson() {
        try {
            JSONObject object = new JSONObject();
            object.put("message" , msg);
            object.put("queue_id" , queue_id);
            object.put("is_self" , isSelf);
            object.put("time" , time);
            object.put("message_type" , message_type);
            object.put("doubt_id" , doubt_id);
            object.put("user_id" , user_id);
            object.put("tutor_id" , tutor_id);
            object.put("session_id" , session_id);
            object.put("attachment_size" , attachment_size);
            object.put("attachment_path" , attachment_path);
            object.put("attachment_type" , attachment_type);
            object.put("attachment_local_path" , attachment_local_path);
            object.put("thumbnail_data" , thumbnail_data);
            object.put("msg_id" , msg_id);
            object.put("pos" , pos);
            object.put("is_offline" , isOffline);
            return object;
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Sends through the job queue rather than directly: the job is added in the background and
     * runs later. The keys differ from toJson; for example, time goes out as sent_on and
     * attachment_type as attachment_content_type. If building the JSON throws, the trace is
     * printed and no job is queued.
     */
    public void save_to_server(Context mcontext , JobManager job_manager) {
        JSONObject message_obj = new JSONObject();
        try {
            JSONObject json = new JSONObject();
            json.put("user_id" , this.user_id);
            json.put("tutor_id" , null);
            json.put("doubt_id" , this.doubt_id);
            json.put("is_self" , this.isSelf);
            json.put("session_id" , this.session_id);
            json.put("message" , this.msg);
            json.put("message_type" , this.message_type);
            json.put("sent_on" , this.time);
            json.put("attachment_file_name" , this.msg);
            json.put("attachment_content_type" , this.attachment_type);
            json.put("attachment_file_size" , this.attachment_size);
            json.put("msg_id" , msg_id);
            json.put("queue_id" , queue_id);
            json.put("attachment_path" , attachment_path);
            json.put("attachment_local_path" , attachment_local_path);
            json.put("is_offline" , isOffline);
            // The server payload nests every field under "message".
            message_obj.put("message", json);
        }
        catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // SyncMessage gets the whole payload as one JSON string.
        job_manager.addJobInBackground(new SyncMessage(message_obj.toString()));
    }
}
