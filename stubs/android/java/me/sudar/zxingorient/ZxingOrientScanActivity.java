/*
 * Stand-in for the ZxingOrient barcode scanner library (me.sudar.zxingorient): the scan screen.
 * There is no camera here: the code is typed into a text box and taken with OK; Back cancels.
 * Views are built in code, so the screen needs no resources.
 */
package me.sudar.zxingorient;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builds its views from the extras that ZxingOrient.initiateScan puts in the intent. On OK it
 * returns the typed text under EXTRA_CONTENTS with RESULT_OK, which
 * ZxingOrient.parseActivityResult reads. Leaving by Back sets no result, so the caller gets
 * RESULT_CANCELED, which parseActivityResult turns into null contents.
 */
public class ZxingOrientScanActivity extends Activity {

    static final String EXTRA_TOOLBAR_COLOR = "me.sudar.zxingorient.TOOLBAR_COLOR";
    static final String EXTRA_ICON = "me.sudar.zxingorient.ICON";
    static final String EXTRA_BEEP = "me.sudar.zxingorient.BEEP";
    static final String EXTRA_INFO_BOX = "me.sudar.zxingorient.INFO_BOX";
    static final String EXTRA_CONTENTS = "me.sudar.zxingorient.CONTENTS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView title = new TextView(this);
        title.setText("Scan");
        title.setTextColor(Color.WHITE);
        title.setTextSize(20);
        title.setGravity(Gravity.CENTER_VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        title.setPadding(padding, padding, padding, padding);
        title.setBackgroundColor(parseColor(intent.getStringExtra(EXTRA_TOOLBAR_COLOR)));
        int icon = intent.getIntExtra(EXTRA_ICON, 0);
        if (icon != 0) {
            title.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
            title.setCompoundDrawablePadding(padding);
        }
        layout.addView(title);

        if (intent.getBooleanExtra(EXTRA_INFO_BOX, true)) {
            TextView info = new TextView(this);
            info.setText("Type the code and press OK.");
            info.setPadding(padding, padding, padding, 0);
            layout.addView(info);
        }

        final EditText code = new EditText(this);
        code.setSingleLine(true);
        layout.addView(code);

        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        final boolean beep = intent.getBooleanExtra(EXTRA_BEEP, true);
        ok.setOnClickListener(v -> {
            if (beep) {
                new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80).startTone(ToneGenerator.TONE_PROP_BEEP, 150);
            }
            Intent result = new Intent();
            result.putExtra(EXTRA_CONTENTS, code.getText().toString());
            setResult(RESULT_OK, result);
            finish();
        });
        layout.addView(ok);

        setContentView(layout);
    }

    /** "#RRGGBB" or a packed ARGB int written as decimal text; dark grey when absent. */
    private static int parseColor(String color) {
        if (color == null || color.isEmpty()) {
            return Color.DKGRAY;
        }
        return color.startsWith("#") ? Color.parseColor(color) : Integer.parseInt(color);
    }
}
