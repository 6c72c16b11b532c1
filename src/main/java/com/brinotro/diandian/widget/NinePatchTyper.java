/*
 * A numeric keypad view that inflates its keys from a layout, vibrates briefly on each key tap and
 * forwards the tap to one KeyPressListener. The nine digit keys send their characters through
 * onKeyPressed. The clear, hide and backspace keys send their view id through onActionPressed, so
 * the listener compares that id against those R.id values. Taps made before a listener is set
 * still vibrate but reach no one.
 */
package com.brinotro.diandian.widget;

import android.content.Context;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.brinotro.diandian.R;

public class NinePatchTyper extends LinearLayout implements View.OnClickListener {
    /**
     * Holds a single listener. Setting a new one replaces the old one, and null turns dispatch
     * off.
     */
    private KeyPressListener keyListener;

    public NinePatchTyper(Context context) {
        super(context);
        initViews(context);
    }

    public NinePatchTyper(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public NinePatchTyper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    private void dispatchKey(char character) {
        if (keyListener != null) {
            keyListener.onKeyPressed(character);
        }
    }

    private void initViews(Context context) {
        setOrientation(HORIZONTAL);
        // The keys are inflated with this view as the parent, so they become children of this
        // LinearLayout and findViewById can reach them.
        LayoutInflater.from(context).inflate(R.layout.layout_nine_patch_typer, this);
        // In the layout editor preview, the click listeners are not wired.
        if (!isInEditMode()) {
            findViewById(R.id.key_one).setOnClickListener(this);
            findViewById(R.id.key_two).setOnClickListener(this);
            findViewById(R.id.key_three).setOnClickListener(this);
            findViewById(R.id.key_four).setOnClickListener(this);
            findViewById(R.id.key_five).setOnClickListener(this);
            findViewById(R.id.key_six).setOnClickListener(this);
            findViewById(R.id.key_seven).setOnClickListener(this);
            findViewById(R.id.key_eight).setOnClickListener(this);
            findViewById(R.id.key_nine).setOnClickListener(this);
            findViewById(R.id.hide_typer).setOnClickListener(this);
            findViewById(R.id.backspace).setOnClickListener(this);
            findViewById(R.id.clear).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // Vibration runs before the id check, so every wired key, action keys included, vibrates
        // for 30 ms. This relies on the app holding the VIBRATE permission.
        Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(30);

        int id = v.getId();
        switch (id) {
            case R.id.key_one:
                dispatchKey('1');
                break;
            case R.id.key_two:
                dispatchKey('2');
                break;
            case R.id.key_three:
                dispatchKey('3');
                break;
            case R.id.key_four:
                dispatchKey('4');
                break;
            case R.id.key_five:
                dispatchKey('5');
                break;
            case R.id.key_six:
                dispatchKey('6');
                break;
            case R.id.key_seven:
                dispatchKey('7');
                break;
            case R.id.key_eight:
                dispatchKey('8');
                break;
            case R.id.key_nine:
                dispatchKey('9');
                break;
            // The three action keys share one path and report their view id instead of a
            // character.
            case R.id.clear:
            case R.id.hide_typer:
            case R.id.backspace:
                if (keyListener != null) {
                    keyListener.onActionPressed(v.getId());
                }
                break;
            default:
                break;
        }
    }

    public void setOnPressedListener(KeyPressListener listener) {
        keyListener = listener;
    }

    public interface KeyPressListener {
        void onKeyPressed(char character);

        void onActionPressed(int actionId);
    }
}
