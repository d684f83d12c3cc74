/*
 * Shows the update card for an offered version and remembers two versions: the one the card last
 * showed and the one the user put off with Later. The Later button copies the first into the
 * second, and showUpdateCard then refuses that version. The card for the same version therefore
 * stays hidden until a different version name is offered. The Update now button hides the card and
 * asks the manager for an immediate check with the argument true.
 */
package com.quatemex.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * The app's start: shows the update card and hands its life cycle and intents to AppUpdateManager.
 */
public final class MainActivity extends Activity {
    private AppUpdateManager updates;
    private View updateCard;
    private String cardVersion = null;
    /**
     * Stays null until Later is pressed. Because equals(null) is false, showUpdateCard never
     * refuses before that.
     */
    private String dismissedVersion = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        updateCard = findViewById(R.id.update_card);
        findViewById(R.id.update_now).setOnClickListener(v -> {
            updateCard.setVisibility(View.GONE);
            updates.checkForUpdate(true);
        });
        findViewById(R.id.update_later).setOnClickListener(v -> {
            updateCard.setVisibility(View.GONE);
            // Takes the version the card showed. For example, after Later on 2.1.49,
            // showUpdateCard("2.1.49", ...) returns false.
            dismissedVersion = cardVersion;
        });
        // The manager is created after the listeners are set up. That order works because the
        // listeners read the updates field only when a button is clicked.
        updates = new AppUpdateManager(this);
        updates.handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that a later getIntent returns this one and not the launch
        // intent.
        setIntent(intent);
        updates.handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updates.onResume();
    }

    @Override
    protected void onDestroy() {
        updates.close();
        super.onDestroy();
    }

    boolean showUpdateCard(String versionName, String releaseNotes) {
        // versionName must not be null, because equals is called on it. A true result means the
        // card is now visible.
        if (versionName.equals(dismissedVersion)) return false;
        cardVersion = versionName;
        ((TextView) findViewById(R.id.update_version)).setText("Version " + versionName + " is ready.");
        ((TextView) findViewById(R.id.update_notes)).setText(releaseNotes);
        updateCard.setVisibility(View.VISIBLE);
        return true;
    }
}
