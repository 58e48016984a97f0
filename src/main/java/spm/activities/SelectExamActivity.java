/*
 * Shows the cached preparing-for categories from CatHelper as a grid of buttons. Continue saves
 * the chosen category's id under "exam_id" and opens LoginActivity, or shows a prompt if nothing
 * is chosen.
 */
package spm.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.GridView;
import android.widget.Toast;

import clear.my.doubts.R;

import java.util.ArrayList;

import spm.adapters.ButtonAdapter;
import spm.lib.CatHelper;
import spm.lib.SharedPref;
import spm.models.Cat;

/** A new user chooses the exam they prepare for, then signs in. */
public class SelectExamActivity extends AppCompatActivity {
    ArrayList<Cat> exams;
    ButtonAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_exam);
        setTitle("CHOOSE YOUR EXAM");
        // The adapter's selected position indexes this same list, so both must keep the same
        // order.
        exams = new ArrayList<>(new CatHelper(this).getPreparingFors());
        adapter = new ButtonAdapter(this, exams);
        ((GridView) findViewById(R.id.exams)).setAdapter(adapter);
        findViewById(R.id.continue_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = adapter.get_selected_position();
                // A negative position means no button has been picked yet.
                if (position < 0) {
                    Toast.makeText(getApplicationContext(), "Please choose your exam", Toast.LENGTH_SHORT).show();
                    return;
                }
                SharedPref.store_int(getApplicationContext(), "exam_id", exams.get(position).getId());
                // This screen is not finished, so the back key from login returns here.
                startActivity(new Intent(SelectExamActivity.this, LoginActivity.class));
            }
        });
    }
}
