/*
 * Shows a settings screen where connection values and per-axis motion values are read from the
 * launching Intent's extras, edited as text and, on save, parsed back into a result Intent under
 * the same keys and types. Numbers are shown in US locale so their dot decimal form parses back.
 * The two invert flags travel as bytes and map to checkboxes. A result is set and the screen
 * closed only when every field parses.
 */
package com.nordarex.nordarex;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.Locale;

public class Tools extends Activity {

    /**
     * Each field matches the extra key of its own name in lower case, for example E_POINT with
     * "point" and E_Xmm with "xmm".
     */
    EditText E_POINT, E_IP, E_PASSWORD, E_PORT,
             E_Step, E_Type, E_Cleaning, E_WiFi,
            E_Xtime, E_Xforsage, E_Xstart, E_Ytime,
            E_Yforsage, E_Ystart, E_Xmm, E_Ymm;
    CheckBox CB_Xinvert, CB_Yinvert;
    Button B_SAVE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, because Android rejects window features requested
        // after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        setContentView(R.layout.activity_tools);
        E_POINT = findViewById(R.id.et_Point);
        E_IP = findViewById(R.id.et_Ip);
        E_PASSWORD = findViewById(R.id.et_Password);
        E_PORT = findViewById(R.id.et_Port);
        E_Step = findViewById(R.id.et_Step);
        E_Type = findViewById(R.id.et_Type);
        E_Cleaning = findViewById(R.id.et_Cleaning);
        E_WiFi = findViewById(R.id.et_WiFi);
        E_Xmm = findViewById(R.id.et_Xmm);
        E_Xtime = findViewById(R.id.et_Xtime);
        CB_Xinvert = findViewById(R.id.cb_Xinvert);
        E_Xstart = findViewById(R.id.et_Xstart);
        E_Xforsage = findViewById(R.id.et_Xforsage);
        E_Ymm = findViewById(R.id.et_Ymm);
        E_Ytime = findViewById(R.id.et_Ytime);
        CB_Yinvert = findViewById(R.id.cb_Yinvert);
        E_Ystart = findViewById(R.id.et_Ystart);
        E_Yforsage = findViewById(R.id.et_Yforsage);

        E_POINT.setText(getIntent().getStringExtra("point"));
        E_IP.setText(getIntent().getStringExtra("ip"));
        E_PASSWORD.setText(getIntent().getStringExtra("password"));
        E_PORT.setText(String.format(Locale.US, "%d", getIntent().getIntExtra("port", 0)));
        // The step is shown with three decimals and xmm and ymm with two, so a value saved
        // untouched comes back rounded; for example, 0.12345 returns as 0.123.
        E_Step.setText(String.format(Locale.US, "%.3f", getIntent().getDoubleExtra("step", 0.0)));
        E_Type.setText(String.format(Locale.US, "%d", getIntent().getByteExtra("type", (byte)0)));
        E_Cleaning.setText(String.format(Locale.US, "%d", getIntent().getIntExtra("cleaning", 0)));
        E_WiFi.setText(String.format(Locale.US, "%d", getIntent().getByteExtra("wifi", (byte)0)));
        E_Xmm.setText(String.format(Locale.US, "%.2f", getIntent().getFloatExtra("xmm", 0f)));
        E_Xtime.setText(String.format(Locale.US, "%d", getIntent().getIntExtra("xtime", 0)));
        E_Xstart.setText(String.format(Locale.US, "%d", getIntent().getIntExtra("xstart", 0)));
        E_Xforsage.setText(String.format(Locale.US, "%d", getIntent().getIntExtra("xforsage", 0)));
        E_Ymm.setText(String.format(Locale.US, "%.2f", getIntent().getFloatExtra("ymm", 0f)));
        E_Ytime.setText(String.format(Locale.US, "%d", getIntent().getIntExtra("ytime", 0)));
        E_Ystart.setText(String.format(Locale.US, "%d", getIntent().getIntExtra("ystart", 0)));
        E_Yforsage.setText(String.format(Locale.US, "%d", getIntent().getIntExtra("yforsage", 0)));

        // Only a byte of exactly 1 checks the box; any other value reads as unchecked and is saved
        // back as 0.
        CB_Xinvert.setChecked(getIntent().getByteExtra("xinvert", (byte) 0) == 1);
        CB_Yinvert.setChecked(getIntent().getByteExtra("yinvert", (byte) 0) == 1);

        // The reference is kept so onClick can tell the save button apart from other views.
        B_SAVE = findViewById(R.id.button_save);
    }

    /**
     * Any view other than B_SAVE is ignored.
     */
    public void onClick(View v) {
        if (v == B_SAVE) {
            // The label shows progress while parsing and is set back to SAVE if a field fails.
            B_SAVE.setText("Saving...");
            Intent ret = new Intent();
            try {
            // Fields are parsed in this order and the first bad one stops the rest; setResult is
            // then never reached, so a partly filled Intent is never returned.
            ret.putExtra("step", Double.parseDouble(E_Step.getText().toString()));
            ret.putExtra("type", Byte.parseByte(E_Type.getText().toString()));
            ret.putExtra("cleaning", Integer.parseInt(E_Cleaning.getText().toString()));
            ret.putExtra("wifi", Byte.parseByte(E_WiFi.getText().toString()));
            ret.putExtra("xmm", Float.parseFloat(E_Xmm.getText().toString()));
            ret.putExtra("xinvert", (byte) (CB_Xinvert.isChecked() ? 1 : 0));
            ret.putExtra("xstart", Integer.parseInt(E_Xstart.getText().toString()));
            ret.putExtra("xforsage", Integer.parseInt(E_Xforsage.getText().toString()));
            ret.putExtra("xtime", Integer.parseInt(E_Xtime.getText().toString()));
            ret.putExtra("ymm", Float.parseFloat(E_Ymm.getText().toString()));
            ret.putExtra("yinvert", (byte) (CB_Yinvert.isChecked() ? 1 : 0));
            ret.putExtra("ystart", Integer.parseInt(E_Ystart.getText().toString()));
            ret.putExtra("yforsage", Integer.parseInt(E_Yforsage.getText().toString()));
            ret.putExtra("ytime", Integer.parseInt(E_Ytime.getText().toString()));
            ret.putExtra("point", E_POINT.getText().toString());
            ret.putExtra("password", E_PASSWORD.getText().toString());
            ret.putExtra("ip", E_IP.getText().toString());
            ret.putExtra("port", Integer.parseInt(E_PORT.getText().toString()));
            } catch (NumberFormatException e) {
                // A field that is empty, not a number or out of range sets no result, and the
                // screen stays open for the user to mend it.
                B_SAVE.setText("SAVE");
                return;
            }
            // The caller gets these extras with RESULT_OK.
            setResult(Activity.RESULT_OK, ret);
            finish();
        }
    }
}
