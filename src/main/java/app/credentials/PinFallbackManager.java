/*
 * Asks the user for a fallback PIN or password through a dialog and blocks the calling thread
 * until an answer arrives. generateFallbackPin resets the shared answer state, shows the dialog
 * and waits on a condition. The OK button, the Enter key, the cancel button and onPause each call
 * report, which passes a code and text to postResult to store the answer and signal the waiter.
 * Codes are 0 with the entered text, 2 with null for cancel or pause, and 1 with null as the
 * preset value. Because the dialog's listeners run on the main thread, the caller must not be that
 * thread.
 */
package app.credentials;

import android.animation.LayoutTransition;
import android.app.DialogFragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.activation.AbstractPinFallbackManager;
import com.cyvevex.obneza.mobile.android.core.DPMobileApplication;
import policy.AuthRules;

import java.util.AbstractMap;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PinFallbackManager extends AbstractPinFallbackManager {

    /**
     * A new lock and condition are created on each generateFallbackPin call, and postResult uses
     * whichever pair is current.
     */
    private Lock lock;
    private Condition condition;
    /**
     * Cleared before the dialog is shown and set only by postResult; the waiter loops on it so a
     * wakeup without a posted result keeps it waiting.
     */
    private boolean responseReady;
    /**
     * Preset to (1, null), which is returned if the wait ends by interruption before any report.
     */
    private Map.Entry<Integer, String> result;

    /**
     * The dialog reports back only through report, which drops what comes after the waiting
     * thread has taken its answer.
     */
    public static class PinEntryDialogFragment extends DialogFragment {
        private int maxLength;
        private String message;
        private String negativeText;
        private PinFallbackManager owner;
        private String positiveText;
        private boolean passwordMode;
        /**
         * Set by generateFallbackPin under the manager's monitor once it has taken the answer;
         * report checks it under the same monitor.
         */
        private boolean closed;

        /**
         * With this constructor every field is unset; setRetainInstance in onCreate keeps the
         * instance built with the full constructor, and its fields, across configuration changes.
         */
        public PinEntryDialogFragment() {
        }

        private void report(int resultType, String resultMessage) {
            // Holding the owner's monitor makes the closed check and the post one step relative to
            // the waiter taking its answer.
            synchronized (owner) {
                if (!closed) {
                    owner.postResult(resultType, resultMessage);
                }
            }
        }

        private int dpToPx(int dp) {
            Resources r = getResources();
            // Example: 24 dp at a display density of 2.0 gives 48 px; the cast truncates any
            // fraction.
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) dp, r.getDisplayMetrics());
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Feature 1 is Window.FEATURE_NO_TITLE, and it must be requested before the dialog's
            // content is shown.
            getDialog().getWindow().requestFeature(1);
            // Touches outside do not dismiss, so the dialog is answered through its buttons, the
            // Enter key or a pause.
            getDialog().setCanceledOnTouchOutside(false);
            LinearLayout customDialog = new LinearLayout(getActivity());
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, orientation 1 is vertical, and -1 as a
            // colour is opaque white.
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(-1, -1);
            customDialog.setLayoutParams(params);
            customDialog.setOrientation(1);
            customDialog.setBackgroundColor(-1);
            RelativeLayout messageLayout = new RelativeLayout(getActivity());
            ViewGroup.MarginLayoutParams textareaParams = new LinearLayout.LayoutParams(-2, -2);
            int marginValue = dpToPx(24);
            int smallMarginValue = dpToPx(12);
            textareaParams.setMargins(marginValue, smallMarginValue, marginValue, 0);
            messageLayout.setLayoutParams(textareaParams);
            TextView messageTextView = new TextView(getActivity());
            messageTextView.setTextColor(-16777216);
            messageTextView.setText(message);
            messageTextView.setTextSize(2, 18.0f);
            messageTextView.setLayoutParams(new RelativeLayout.LayoutParams(-2, -2));
            messageLayout.addView(messageTextView);
            LinearLayout buttonLayout = new LinearLayout(getActivity());
            ViewGroup.MarginLayoutParams buttonParams = new LinearLayout.LayoutParams(-1, -2);
            buttonParams.setMargins(smallMarginValue, 0, smallMarginValue, smallMarginValue);
            buttonLayout.setLayoutParams(buttonParams);
            // 8388613 is Gravity.END, which places the buttons at the end edge.
            buttonLayout.setGravity(8388613);
            Button okButton = new Button(getActivity(), null, android.R.style.Widget_Material_Button_Borderless);
            okButton.setTextColor(-16777216);
            okButton.setPadding(smallMarginValue, 0, smallMarginValue * 2, 0);
            okButton.setTextSize(2, 18.0f);
            // Style 1 is Typeface.BOLD.
            okButton.setTypeface(null, 1);
            okButton.setText(positiveText);
            buttonLayout.addView(okButton);
            Button cancelButton = new Button(getActivity(), null, android.R.style.Widget_Material_Button_Borderless);
            cancelButton.setTextColor(-16777216);
            cancelButton.setText(negativeText);
            cancelButton.setTextSize(2, 18.0f);
            cancelButton.setTypeface(null, 1);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PinEntryDialogFragment.this.report(2, null);
                }
            });
            buttonLayout.addView(cancelButton);
            LinearLayout editLayout = new LinearLayout(getActivity());
            editLayout.setLayoutTransition(new LayoutTransition());
            editLayout.setGravity(17);
            ViewGroup.MarginLayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
            layoutParams.setMargins(marginValue, smallMarginValue, marginValue, dpToPx(6));
            final EditText editText = new EditText(getActivity());
            editText.setTextSize(2, 18.0f);
            editText.setLayoutParams(layoutParams);
            editText.setMaxLines(1);
            // Input type 18 is a numeric password; the other value is used when passwordMode is
            // false.
            editText.setInputType(this.passwordMode ? 18 : 655489);
            // Typing stops at maxLength characters.
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(this.maxLength)});
            editLayout.addView(editText);
            editText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // 66 is KEYCODE_ENTER. The listener runs for both press and release, so Enter
                    // can report twice with the same text, and postResult keeps the later one.
                    // Returning false leaves the key to default handling.
                    if (keyCode == 66) {
                        PinEntryDialogFragment.this.report(0, editText.getText().toString());
                    }
                    return false;
                }
            });
            final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService("input_method");
            editText.requestFocus();
            // Focus and the soft keyboard are requested again 100 ms later, after the view has
            // been added to the dialog.
            editText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    editText.requestFocus();
                    if (imm != null) {
                        imm.showSoftInput(editText, 0);
                    }
                }
            }, 100);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PinEntryDialogFragment.this.report(0, editText.getText().toString());
                }
            });
            customDialog.addView(messageLayout);
            customDialog.addView(editLayout, layoutParams);
            customDialog.addView(buttonLayout);
            return customDialog;
        }

        @Override
        public void onPause() {
            super.onPause();
            // Covering or leaving the activity counts as a cancel (code 2).
            report(2, null);
        }

        public PinEntryDialogFragment(String message, String negativeText, String positiveText, boolean passwordMode, int maxLength, PinFallbackManager owner) {
            this.message = message;
            this.negativeText = negativeText;
            this.positiveText = positiveText;
            this.maxLength = maxLength;
            this.passwordMode = passwordMode;
            this.owner = owner;
        }
    }

    /**
     * Wakes the thread waiting in generateFallbackPin. If results are posted more than once, the
     * latest one before the answer is taken is returned.
     */
    private void postResult(int resultType, String resultMessage) {
        // result is written before the lock is taken; the waiter reads it under the manager's
        // monitor, which report holds while calling this.
        this.result = new AbstractMap.SimpleEntry(Integer.valueOf(resultType), resultMessage);
        this.lock.lock();
        this.responseReady = true;
        // Only one thread waits per dialog, so a single signal is enough; responseReady stays true
        // afterwards.
        this.condition.signal();
        this.lock.unlock();
    }

    public static void install() {
        instance = new PinFallbackManager();
    }

    @Override
    public Map.Entry generateFallbackPin(String title, String negativeText, String positiveText, int maxLength) {
        boolean passwordMode = false;
        try {
            // Any exception from AuthRules leaves passwordMode false.
            passwordMode = AuthRules.isActiveModeThree();
        } catch (Exception e) {
        }
        DialogFragment dialogFragment = new PinEntryDialogFragment(title, negativeText, positiveText, passwordMode, maxLength, this);
        // Every piece of wait state is reset before the dialog is shown, because a report can
        // arrive as soon as it appears.
        this.result = new AbstractMap.SimpleEntry(Integer.valueOf(1), null);
        this.responseReady = false;
        this.lock = new ReentrantLock();
        this.condition = this.lock.newCondition();
        // Shown once the wait state is set, so that an answer cannot come before it.
        dialogFragment.show(DPMobileApplication.getCurrentActivity().getFragmentManager(), "fallbackFragment");
        try {
            this.lock.lock();
            while (!this.responseReady) {
                this.condition.await();
            }
        } catch (InterruptedException e2) {
        } finally {
            this.lock.unlock();
        }
        Map.Entry<Integer, String> answer;
        // Synchronising on this, the monitor that report holds, means that a report either
        // finishes posting before the answer is read or is dropped.
        synchronized (this) {
            ((PinEntryDialogFragment) dialogFragment).closed = true;
            answer = this.result;
        }
        dialogFragment.dismiss();
        return answer;
    }
}
