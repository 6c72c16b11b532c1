/*
 * Lets staff type a number and have it announced aloud through the application's text-to-speech
 * manager. The submit button, the keyboard's Done action and Enter all call announceNumber, and
 * the clear button empties the field. The screen registers with AppActivityManager on create and
 * removes itself on destroy.
 */
package com.brinotro.diandian.ui.waiter;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.brinotro.diandian.AppActivityManager;
import com.brinotro.diandian.MyApp;
import com.brinotro.diandian.R;
import com.brinotro.util.InputUtils;
import com.brinotro.util.ToastUtil;

public class WaiterJiaoHaoActivity extends Activity implements View.OnClickListener {

    private EditText numberInput;

    /**
     * Empty input gets an error on the field and takes focus, and nothing is spoken.
     */
    public final void announceNumber() {
        if (TextUtils.isEmpty(numberInput.getText())) {
            numberInput.setError("请先输入编号");
            numberInput.requestFocus();
        } else {
            String jiaohao = numberInput.getText().toString();

            StringBuilder sb = new StringBuilder();
            // A space follows every character, so "12" becomes "1 2 " before it goes into the
            // spoken sentence.
            for (int i = 0; i < jiaohao.length(); i++) {
                sb.append(jiaohao.charAt(i));
                sb.append(' ');
            }
            MyApp app = (MyApp) getApplicationContext();
            // Any exception from building or speaking the text becomes a toast instead of crashing
            // the screen.
            try {
            String text = String.format("请%s号就餐", sb.toString());
                app.ttsManager.speak(text);
            } catch (Exception ex) {
                ToastUtil.show(this, "语音组件初始化失败，请重新登录后重试");
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_submit:
            announceNumber();
            break;
        case R.id.clear:
            numberInput.setText("");
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ActionBar actionBar = getActionBar();
        actionBar.setHomeButtonEnabled(true);
        AppActivityManager.getInstance().pushActivity(this);
        setContentView(R.layout.activity_waiter_jiaohao_view);

        numberInput = (EditText) this.findViewById(R.id.edt_number);
        numberInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {
                // IME actions may arrive with a null KeyEvent, hence the null check; returning
                // true consumes the action.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    announceNumber();
                    return true;
                }
                return false;
            }
        });

        findViewById(R.id.btn_submit).setOnClickListener(this);
        findViewById(R.id.clear).setOnClickListener(this);
        // The keyboard opens on the number field at once so typing can start immediately.
        InputUtils.showKeyboard(this.numberInput, this);
    }

    @Override
    protected void onDestroy() {
        AppActivityManager.getInstance().removeActivity(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        // The action bar home button, enabled in onCreate, closes this screen.
        case android.R.id.home:
            finish();
            break;
        }
        return false;
    }
}
