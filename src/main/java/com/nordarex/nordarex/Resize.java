/*
 * Shows a size dialog where an image's width and height can be set in pixels or in millimetres,
 * with a step in millimetres per pixel linking the two. The arguments x, y and s give the starting
 * pixel size and step, and the millimetre size and the width-to-height ratio mul are worked out
 * from them once. One shared TextWatcher listens to all five fields and rewrites the others when
 * one changes, keeping the ratio while the lock is on. OK passes the final pixel size and step to
 * the host activity, which is cast to MainActivity.
 */
package com.nordarex.nordarex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.Locale;

public class Resize extends DialogFragment {

    /**
     * old_step keeps the step as it was passed in, so OK can report whether the user changed it.
     */
    double step = 0, old_step = 0;
    /**
     * Width divided by height; in lock mode height is derived as width / mul and width as height *
     * mul.
     */
    double mul = 0.0;
    int px_width = 0, px_height = 0;
    int mm_width = 0, mm_height = 0;
    /**
     * Starts locked; while true, editing one dimension rewrites the other to keep the ratio.
     */
    boolean lock = true;
    EditText etPxX, etPxY, etMmX, etMmY, etSmm;
    ImageView imgLock;

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        px_width = getArguments().getInt("x");
        px_height = getArguments().getInt("y");
        step = getArguments().getDouble("s");
        old_step = step;

        // Set only here, so the locked ratio stays that of the starting size even after unlocked
        // edits; for example, 1000 by 500 gives 2.0.
        mul = (double)px_width / px_height;

        // The cast truncates millimetres to whole numbers; with step 0.5, 1000 by 500 pixels gives
        // 500 by 250.
        mm_width = (int) (px_width * step);
        mm_height = (int) (px_height * step);

        final View view = getActivity().getLayoutInflater().inflate(R.layout.resize, null);
        builder.setView(view);

        etPxX = view.findViewById(R.id.etXpx);
        etPxY = view.findViewById(R.id.etYpx);
        etMmX = view.findViewById(R.id.etXmm);
        etMmY = view.findViewById(R.id.etYmm);
        etSmm = view.findViewById(R.id.etStepmm);

        imgLock = view.findViewById(R.id.imgLock);

        imgLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lock = !lock;
                imgLock.setImageResource(lock ? R.drawable.ic_lock : R.drawable.ic_unlock);
            }
        });

        // The fields are filled before the watcher is attached, so this start-up text does not set
        // off cross-updates.
        etPxX.setText(Integer.toString(px_width));
        etPxY.setText(Integer.toString(px_height));
        etMmX.setText(Integer.toString(mm_width));
        etMmY.setText(Integer.toString(mm_height));
        // US locale keeps a dot as the decimal separator, so Double.parseDouble in the watcher can
        // read the value back.
        etSmm.setText(String.format(Locale.US, "%.3f", step));

        etPxX.addTextChangedListener(generalTextWatcher);
        etPxY.addTextChangedListener(generalTextWatcher);
        etMmX.addTextChangedListener(generalTextWatcher);
        etMmY.addTextChangedListener(generalTextWatcher);
        etSmm.addTextChangedListener(generalTextWatcher);

        builder.setTitle("Size").
                setPositiveButton("OK", // Create a button
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                int width, height;
                                try {
                                    width = Integer.parseInt(etPxX.getText().toString());
                                    height = Integer.parseInt(etPxY.getText().toString());
                                } catch (NumberFormatException e) {
                                    // An empty or non-numeric size is rejected as a whole, like CANCEL.
                                    ((MainActivity) getActivity()).cancelClicked();
                                    return;
                                }
                                ((MainActivity)getActivity()).GL_WIDTH_NEW = width;
                                ((MainActivity)getActivity()).GL_HEIGHT_NEW = height;
                                ((MainActivity)getActivity()).okClicked((old_step != step), step);
                            }
                        }).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ((MainActivity) getActivity()).cancelClicked();
            }
        });

        return builder.create();
    }


    /**
     * One watcher serves every field and finds the edited one by comparing the Editable with each
     * field's own; its setText calls re-enter afterTextChanged at once, and number blocks that
     * re-entry.
     */
    private TextWatcher generalTextWatcher = new TextWatcher() {

        // Nonzero while a cascade is running and records which field started it; it is reset to 0
        // afterwards so the next user edit is handled.
        int number = 0;

        @Override
        public void onTextChanged(CharSequence c, int start, int before, int count) {}

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void afterTextChanged(Editable s) {
            try {
                if (number != 0) return;
                if (s == etPxX.getEditableText()) {
                    number = 1;
                    // Example with 1000 by 500, step 0.5 and the lock on: typing 600 as pixel
                    // width sets mm width to (int)(600*0.5)=300, pixel height to
                    // (int)(600/2.0)=300 and mm height to (int)(300/2.0)=150.
                    etMmX.setText(Integer.toString((int) (Integer.parseInt(etPxX.getText().toString()) * step)));
                    if (lock) {
                        etPxY.setText(Integer.toString((int) (Integer.parseInt(etPxX.getText().toString()) / mul)));
                        etMmY.setText(Integer.toString((int) ((Integer.parseInt(etPxX.getText().toString()) * step) / mul)));
                    }
                }else if (s == etPxY.getEditableText()) {
                    number = 2;
                    etMmY.setText(Integer.toString((int) (Integer.parseInt(etPxY.getText().toString()) * step)));
                    if (lock) {
                        etPxX.setText(Integer.toString((int) (Integer.parseInt(etPxY.getText().toString()) * mul)));
                        // This reads back the pixel width just written, so the mm width comes from
                        // the truncated pixel value.
                        etMmX.setText(Integer.toString((int) (Integer.parseInt(etPxX.getText().toString()) * step)));
                    }
                }else if (s == etMmX.getEditableText()) {
                    number = 3;
                    // Going from millimetres to pixels divides by step, and the cast drops any
                    // fraction.
                    etPxX.setText(Integer.toString((int) (Integer.parseInt(etMmX.getText().toString()) / step)));
                    if (lock) {
                        etPxY.setText(Integer.toString((int) (Integer.parseInt(etPxX.getText().toString()) / mul)));
                        // The mm height comes from the mm width through the same ratio as the
                        // pixels, since both dimensions scale by the same step.
                        etMmY.setText(Integer.toString((int) (Integer.parseInt(etMmX.getText().toString()) / mul)));
                    }
                }else if (s == etMmY.getEditableText()) {
                    number = 4;
                    etPxY.setText(Integer.toString((int) (Integer.parseInt(etMmY.getText().toString()) / step)));
                    if (lock) {
                        etPxX.setText(Integer.toString((int) (Integer.parseInt(etPxY.getText().toString()) * mul)));
                        etMmX.setText(Integer.toString((int) (Integer.parseInt(etMmY.getText().toString()) * mul)));
                    }
                }else if (s == etSmm.getEditableText()) {
                    number = 5;
                    // With the lock on, a new step keeps the millimetre size and recomputes pixels
                    // from it; with it off, only the stored step changes and the other fields keep
                    // their text.
                    step = Double.parseDouble(etSmm.getText().toString());
                    if (lock) {
                        etPxX.setText(Integer.toString((int) (Integer.parseInt(etMmX.getText().toString()) / step)));
                        etPxY.setText(Integer.toString((int) (Integer.parseInt(etMmY.getText().toString()) / step)));
                    }
                }
                number = 0;
            }catch (Exception e) {
                e.printStackTrace();
                number = 0;
            }
        }
    };
}
