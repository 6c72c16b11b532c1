package com.brinotro.diandian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.brinotro.diandian.api.ApiClient;
import com.brinotro.diandian.entity.Restaurant;
import com.brinotro.diandian.ui.admin.AdminRestaurantInfoActivity;
import com.brinotro.stub.StubServer;
import com.brinotro.util.Md5Utils;

import cn.smssdk.SMSSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private ApiClient owner;

    @Before
    public void setUp() throws Exception {
        owner = Accounts.owner();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String error(Activity activity, int id) {
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    /**
     * Waits (up to 10 s) until the screen shows a captcha image other than shown, as a person would before
     * typing it: the image is read on the client that registration also uses.
     */
    private static Drawable captchaAfter(Activity reg, Drawable shown) throws InterruptedException {
        ImageButton image = (ImageButton) reg.findViewById(R.id.img_btn_validate_code);
        for (int i = 0; i < 100 && image.getDrawable() == shown; i++) {
            Thread.sleep(100);
            Accounts.idle();
        }
        return image.getDrawable();
    }

    @Test
    public void registerThenLogInAndValidateThePhone() throws Exception {
        RegActivity reg = Robolectric.buildActivity(RegActivity.class).setup().get();
        Drawable shown = captchaAfter(reg, null);
        type(reg, R.id.edt_username, "ann");
        type(reg, R.id.edt_cellphone, "13900000000");
        type(reg, R.id.edt_password, "pw");
        type(reg, R.id.edt_repeat_password, "pw");
        type(reg, R.id.edt_validate_code, "0000".equals(StubServer.lastCaptcha()) ? "1111" : "0000");
        reg.findViewById(R.id.btn_register).performClick();
        Accounts.idle();
        assertEquals("验证码不正确", error(reg, R.id.edt_validate_code));

        captchaAfter(reg, shown);
        type(reg, R.id.edt_validate_code, StubServer.lastCaptcha());
        reg.findViewById(R.id.btn_register).performClick();
        Intent next = Accounts.next(reg);
        assertEquals(ValidatePhoneActivity.class.getName(), next.getComponent().getClassName());

        ValidatePhoneActivity validate = Robolectric.buildActivity(ValidatePhoneActivity.class, next).setup().get();
        assertEquals("13900000000", ((EditText) validate.findViewById(R.id.edt_cell_phone)).getText().toString());
        validate.findViewById(R.id.btn_get_code).performClick();
        type(validate, R.id.edt_validate_code, SMSSDK.sentCode("86", "13900000000"));
        validate.findViewById(R.id.btn_submit).performClick();
        next = Accounts.next(validate);
        assertEquals(AdminRestaurantInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("addRestaurantInfo", next.getAction());
        assertEquals(1, new ApiClient().login("ann", Md5Utils.md5("ann" + "pw")).getInt("Validated"));
    }

    @Test
    public void registrationChecksThePasswords() {
        RegActivity reg = Robolectric.buildActivity(RegActivity.class).setup().get();
        type(reg, R.id.edt_password, "pw");
        type(reg, R.id.edt_repeat_password, "other");
        reg.findViewById(R.id.btn_register).performClick();
        assertEquals("两次输入密码不相同", error(reg, R.id.edt_repeat_password));
        assertEquals(reg.getString(R.string.error_field_required), error(reg, R.id.edt_username));
    }

    @Test
    public void resetThePasswordWithTheVoiceCode() throws Exception {
        Intent intent = new Intent(Accounts.app(), ResetPasswordActivity.class).putExtra("UserName", "boss");
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class, intent).setup().get();
        reset.findViewById(R.id.btn_get_validate_code).performClick();
        Accounts.idle();
        assertEquals(reset.getString(R.string.get_phone_validate_code_succeed), ShadowToast.getTextOfLatestToast());
        type(reset, R.id.edt_validate_code, StubServer.lastVoiceCode());
        reset.findViewById(R.id.btn_validate).performClick();
        Accounts.idle();
        assertEquals(View.VISIBLE, reset.findViewById(R.id.layout_reset_password).getVisibility());
        type(reset, R.id.edt_new_password, "fresh");
        type(reset, R.id.edt_repeat_password, "other");
        reset.findViewById(R.id.btn_reset_password).performClick();
        assertEquals("两个密码不一致", error(reset, R.id.edt_repeat_password));
        type(reset, R.id.edt_repeat_password, "fresh");
        reset.findViewById(R.id.btn_reset_password).performClick();
        Accounts.idle();
        assertTrue(reset.isFinishing());
        assertNotNull(new ApiClient().login("boss", Md5Utils.md5("boss" + "fresh")));
    }

    @Test
    public void voiceCodeIsOnlyForOwners() throws Exception {
        Restaurant restaurant = owner.addRestaurant("面馆", "", "boss");
        Accounts.staff(owner, restaurant.id, "amy", 1);
        for (String[] user : new String[][] { { "amy", "非餐厅主账号，请联系餐厅管理者修改密码" }, { "ghost", "用户不存在" } }) {
            Intent intent = new Intent(Accounts.app(), ResetPasswordActivity.class).putExtra("UserName", user[0]);
            ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class, intent).setup().get();
            reset.findViewById(R.id.btn_get_validate_code).performClick();
            Accounts.idle();
            assertEquals(user[1], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
    }

    @Test
    public void changeThePasswordFromSettings() throws Exception {
        Restaurant restaurant = owner.addRestaurant("面馆", "", "boss");
        Accounts.login("boss");
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        type(change, R.id.edt_current_pwd, "wrong");
        type(change, R.id.edt_new_pwd, "fresh");
        type(change, R.id.edt_confirm_pwd, "fresh");
        change.findViewById(R.id.btn_submit).performClick();
        Accounts.idle();
        assertEquals("密码错误", error(change, R.id.edt_current_pwd));
        type(change, R.id.edt_current_pwd, "secret");
        change.findViewById(R.id.btn_submit).performClick();
        Accounts.idle();
        assertEquals("修改密码成功", ShadowToast.getTextOfLatestToast());
        assertTrue(change.isFinishing());
        assertNotNull(new ApiClient().login("boss", Md5Utils.md5("boss" + "fresh")));
        assertNotNull(restaurant);
    }
}
