/*
 * A quantity stepper made of a text field between increase and decrease buttons. Every change goes
 * through setAmount, which clamps the value at zero, writes the text back and notifies the
 * OnCountChangeListener. getAmount re-parses the field each time, so the field's text is the only
 * stored amount. In float mode, tapping the field opens a dialog for typing any amount; otherwise
 * the field tap does nothing here.
 */
package com.brinotro.diandian.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.brinotro.util.DialogUtils;
import com.brinotro.util.NumberUtils;
import com.brinotro.diandian.R;

import java.util.Locale;

public class NumberView extends LinearLayout {
    /**
     * Only decides whether tapping the field opens the entry dialog; the buttons work either way.
     */
    private boolean floatMode = false;
    private OnCountChangeListener countChangeListener;
    private ImageButton addButton;
    private ImageButton decreaseButton;
    private EditText inputEdit;

    public NumberView(Context context) {
        super(context);
        initViews(context);
    }

    public NumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.NumberView);
        // Attribute index 0 is a text size, and -1 marks it absent. Only a positive value is
        // applied, in raw pixels. The one-argument constructor skips this step.
        float textSize = typedArray.getDimension(0, -1);
        typedArray.recycle();

        if (textSize > 0) {
            inputEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
    }

    private void initViews(Context context) {
        setOrientation(HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.layout_number_view, this);
        addButton = (ImageButton) findViewById(R.id.add);
        decreaseButton = (ImageButton) findViewById(R.id.decrease);
        inputEdit = (EditText) findViewById(R.id.edit);
        inputEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (floatMode) {
                    View dialogView = View.inflate(getContext(), R.layout.dlg_layout_number_view, null);
                    final EditText dialogEdit = (EditText) dialogView.findViewById(R.id.edit);
                    // The dialog starts with the current text. On confirm, text that does not
                    // parse sets the amount to 0.
                    dialogEdit.setText(inputEdit.getText().toString());
                    DialogUtils.showViewDialog("请输入数量", dialogView, getContext(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Other buttons leave the amount unchanged.
                            if (DialogInterface.BUTTON_POSITIVE == which) {
                                String text = dialogEdit.getText().toString();
                                setAmount(parseAmount(text));
                            }
                        }
                    }).show();
                }
            }
        });
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each button reads the field, steps by 1 and writes the result back, so a typed
                // fraction is kept: 1.5 becomes 2.5.
                double amount = getAmount();
                amount += 1;
                setAmount(amount);
            }
        });
        decreaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                double amount = getAmount();
                amount -= 1;
                // Stepping below zero stops at 0, so 0.5 gives 0; setAmount would clamp it as
                // well.
                amount = amount < 0 ? 0 : amount;
                setAmount(amount);
            }
        });
    }

    private static double parseAmount(String text) {
        double amount;
        try {
            // Empty or non-numeric text throws NumberFormatException and reads as 0.
            amount = Double.valueOf(text);
        } catch (NumberFormatException e) {
            amount = 0;
        }
        return amount;
    }

    public double getAmount() {
        return parseAmount(inputEdit.getText().toString());
    }

    public void setAddButtonEnabled(boolean enabled) {
        addButton.setEnabled(enabled);
    }

    public void setAmount(double amount) {
        if (amount < 0) {
            amount = 0;
        }

        // Locale.US keeps '.' as the decimal separator so parseAmount can read the text back. A
        // value such as 2.5 first formats as "2.50" before NumberUtils.stripTrailingZeros trims
        // it.
        String text = String.format(Locale.US, "%.2f", amount);
        text = NumberUtils.stripTrailingZeros(text);
        // setTextKeepState replaces the text while keeping the field's cursor and selection state.
        inputEdit.setTextKeepState(text);
        // The listener hears every set, even one that leaves the value unchanged, and gets the
        // clamped double rather than the rounded text.
        if (countChangeListener != null) {
            countChangeListener.onCountChanged(amount);
        }
    }

    public void setDecreaseButtonEnabled(boolean enabled) {
        decreaseButton.setEnabled(enabled);
    }

    public void setFloatMode(boolean floatMode) {
        this.floatMode = floatMode;
    }

    public void setOnCountChangeListener(OnCountChangeListener countListener) {
        this.countChangeListener = countListener;
    }

    public interface OnCountChangeListener {
        void onCountChanged(double amount);
    }
}
