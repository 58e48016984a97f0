/*
 * Collects a title and description and, once both are non-blank, POSTs them as JSON with the
 * stored user and preparing-for ids to JavaScriptInterface.PUBLISH_URL through the shared Volley
 * queue. A reply carrying an "error" key is shown as a toast after SharedPref.trim_errors. Any
 * other reply goes whole to a new JavaScriptInterface built on this activity. Network or HTTP
 * failures show a fixed toast.
 */
package spm.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import gallatia.volley.VolleySingleton;

import clear.my.doubts.R;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

import spm.lib.JavaScriptInterface;
import spm.lib.SharedPref;

/**
 * A student asks a live question: it is posted to the server, then connected to tutors as the
 * pages' own connect_to_tutor does it.
 */
public class PostQnActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_qn);
        setTitle("ASK A QUESTION");
        final EditText title = (EditText) findViewById(R.id.qn_title);
        final EditText description = (EditText) findViewById(R.id.qn_description);
        findViewById(R.id.post_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title is checked first, so with both fields blank only the title prompt
                // shows. Whitespace-only text counts as blank, but the untrimmed text is what gets
                // posted.
                if (title.getText().toString().trim().equals("")) {
                    Toast.makeText(getApplicationContext(), "Please enter the title of your question", Toast.LENGTH_SHORT).show();
                } else if (description.getText().toString().trim().equals("")) {
                    Toast.makeText(getApplicationContext(), "Please describe your question", Toast.LENGTH_SHORT).show();
                } else {
                    post(title.getText().toString(), description.getText().toString());
                }
            }
        });
    }

    void post(String title, String description) {
        JSONObject question = new JSONObject();
        try {
            question.put("title", title);
            question.put("description", description);
            question.put("user_id", SharedPref.get_int(this, "user_id"));
            question.put("preparing_for_id", SharedPref.get_int(this, "preparingfor_id"));
        } catch (Exception e) {
            // If the body can't be built, nothing is posted and the user sees no message.
            return;
        }
        VolleySingleton.getInstance(this).getRequestQueue().add(new JsonObjectRequest(Request.Method.POST,
                JavaScriptInterface.PUBLISH_URL, question, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The server can answer with HTTP success and still report an error; only whether
                // the key is present is checked.
                if (response.has("error")) {
                    Toast.makeText(getApplicationContext(), SharedPref.trim_errors(response.toString()), Toast.LENGTH_LONG).show();
                } else {
                    new JavaScriptInterface(PostQnActivity.this).connect_to_tutor(response.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley calls this for network failures, non-2xx replies and unparsable bodies
                // alike, so the user sees the same message in every case.
                Toast.makeText(getApplicationContext(), "Could not post your question. Please try again.", Toast.LENGTH_LONG).show();
            }
        }));
    }
}
