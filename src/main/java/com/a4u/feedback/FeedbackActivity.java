/*
 * Collects feedback text and, once it is non-empty after trimming, starts a mail-composing
 * activity addressed to the app's feedback address, with the app name as subject and the text as
 * body, then closes the screen.
 */
package com.a4u.feedback;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.a4u.vdffb.R;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Takes the user's feedback and hands it to an e-mail app.
 */
public class FeedbackActivity extends AppCompatActivity {
    public TextInputLayout tilFeedback;
    public EditText etFeedback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        tilFeedback = findViewById(R.id.til_feedback);
        etFeedback = findViewById(R.id.et_feedback);
        findViewById(R.id.btn_send).setOnClickListener(this::send);
    }

    private void send(View v) {
        // Trimming first means input of only spaces counts as empty and gets the error instead of
        // producing a blank mail.
        String text = etFeedback.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            tilFeedback.setError(getString(R.string.feedback_empty));
            return;
        }
        try {
            startActivity(new Intent(Intent.ACTION_SENDTO,
                    Uri.parse("mailto:" + getString(R.string.feedback_email)))
                    .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
                    .putExtra(Intent.EXTRA_TEXT, text));
            // The activity closes only after startActivity returns; if no app handles the mailto
            // intent, the exception skips finish and the screen stays open with the text still in
            // it.
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
