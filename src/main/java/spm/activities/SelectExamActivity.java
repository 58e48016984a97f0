package spm.activities;

import android.support.v7.app.AppCompatActivity;

public class SelectExamActivity extends AppCompatActivity {
}
