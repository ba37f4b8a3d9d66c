/*
 * Base screen for short forum forms. A subclass gives the title and hint resources to the
 * constructor and implements send. onCreate shows or hides the three fixed fields according to the
 * hints. The send button collects all three texts and runs send on a background task, whose result
 * decides between finishing and showing a toast.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.film.noir.movies.R;

import api.ForumApi;
import helper.BackgroundTask;
import util.AppLogger;

/**
 * A form of up to three fields that sends them to the forum module "ARG_MODULE_ID". Success ends
 * the screen with result 1; a refusal shows the server's message and the form stays.
 */
public abstract class ForumFormActivity extends AppCompatActivity {
    public final int titleId;
    /**
     * One hint per field; 0 hides the field.
     */
    public final int[] hintIds;
    public ApplicationContext appContext;
    public long moduleId;
    public EditText[] fields;

    public ForumFormActivity(int titleId, int... hintIds) {
        this.titleId = titleId;
        this.hintIds = hintIds;
    }

    /**
     * Sends the fields' texts, in field order, through the forum manager.
     */
    public abstract ForumApi.Response<?> send(String[] values) throws Exception;

    public class SendTask extends BackgroundTask<String, Void, ForumApi.Response<?>> {
        @Override
        public ForumApi.Response<?> doInBackground(String... values) {
            try {
                return send(values);
            } catch (Exception e) {
                AppLogger.logException(e);
                return null;
            }
        }

        @Override
        public void onPostExecute(ForumApi.Response<?> result) {
            // A null result means send threw; a refusal with no message falls back to the standard
            // error text.
            if (result != null && result.success) {
                // Result code 1 tells the calling screen that the form succeeded.
                setResult(1);
                finish();
            } else if (result != null && !TextUtils.isEmpty(result.message)) {
                Toast.makeText(ForumFormActivity.this, result.message, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(ForumFormActivity.this, getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_form);
        setTitle(this.titleId);
        this.appContext = (ApplicationContext) getApplicationContext();
        // With no extra, the module id is 0.
        this.moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        this.fields = new EditText[]{findViewById(R.id.field1), findViewById(R.id.field2), findViewById(R.id.field3)};
        for (int i = 0; i < this.fields.length; i++) {
            // A field beyond the hints array is hidden too: sign-in passes two hints, so field3 is
            // gone.
            if (i < this.hintIds.length && this.hintIds[i] != 0) {
                this.fields[i].setHint(this.hintIds[i]);
            } else {
                this.fields[i].setVisibility(View.GONE);
            }
        }
        findViewById(R.id.send).setOnClickListener(view -> {
            // All three texts are sent, hidden fields included, so values[i] always matches field
            // i; the new-topic form reads values[0] and values[2].
            String[] values = new String[this.fields.length];
            for (int i = 0; i < values.length; i++) {
                values[i] = this.fields[i].getText().toString();
            }
            new SendTask().execute(values);
        });
    }
}
