/*
 * Reads one entry row from the content URI the activity was started with and fills the rss_content
 * layout's title, date and text views, rendering the text from HTML with clickable links. The up
 * button returns through the home intent the list screen put in the extras, then finishes this
 * screen.
 */
package com.garleno.skssf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.widget.TextView;

/**
 * Shows one RSS entry (the intent's data, an entry URI of RSSFeedProvider): its title, date and
 * content (its description when it has none). The up button starts the list screen's home
 * intent (extra RSSActivityBase.EXTRA_HOME_INTENT).
 */
public class RSSClassicContentActivity extends AndromoActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.rss_content);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cursor c = getContentResolver().query(getIntent().getData(), null, null, null, null);
        // The finally closes the cursor even when getColumnIndexOrThrow throws because a column is
        // missing.
        try {
            // An empty result, with no such entry, leaves the views as the layout inflated them.
            if (c.moveToFirst()) {
                String content = c.getString(c.getColumnIndexOrThrow("content"));
                // isEmpty covers both null and "", so either one falls back to the description.
                if (TextUtils.isEmpty(content)) {
                    content = c.getString(c.getColumnIndexOrThrow("description"));
                }
                ((TextView) findViewById(R.id.rss_content_title)).setText(c.getString(c.getColumnIndexOrThrow("title")));
                ((TextView) findViewById(R.id.rss_content_date)).setText(
                        RssItemBindingUtils.displayDate(c.getString(c.getColumnIndexOrThrow("pubdate"))));
                TextView text = findViewById(R.id.rss_content_text);
                text.setText(RssItemBindingUtils.fromHtml(content));
                // LinkMovementMethod makes the link spans from fromHtml respond to taps and lets
                // the text scroll.
                text.setMovementMethod(LinkMovementMethod.getInstance());
            }
        } finally {
            c.close();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent home = getIntent().getParcelableExtra(RSSActivityBase.EXTRA_HOME_INTENT);
            if (home != null) {
                startActivity(home);
            }
            // finish runs with or without a home intent, so this screen never stays on the back
            // stack after up; returning true consumes the event.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
