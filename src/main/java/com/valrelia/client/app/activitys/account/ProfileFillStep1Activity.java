/*
 * Collects the name and sex for the first registration step after login. Both are prefilled from
 * the account the login stored in the account manager. Next checks the name, then starts step 2
 * with name and sex as intent extras. This activity stays on the back stack and saves nothing to
 * the account itself.
 */
package com.valrelia.client.app.activitys.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.valrelia.client.app.R;
import com.valrelia.client.app.account.KKAccount;
import com.valrelia.client.app.app.KKAppProxy;
import com.valrelia.client.app.base.BaseActivity;
import com.valrelia.client.app.utils.Utils;
import com.valrelia.client.app.view.CanClearEditText;

public class ProfileFillStep1Activity extends BaseActivity {

    private CanClearEditText mEditTextName;
    private RadioButton mRadioButtonMale;
    private RadioButton mRadioButtonFemale;
    private ImageButton menuBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_fill_step1);
        menuBtn = (ImageButton) findViewById(R.id.leftBtn);
        menuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        titleTV = (TextView) findViewById(R.id.title);
        titleTV.setText("注册   基本信息");
        // Reads the account that LoginModel stored before opening this screen.
        KKAccount account = KKAppProxy.getProxy().getAccountManager().getAccount();

        mEditTextName = (CanClearEditText) findViewById(R.id.edt_name);
        mEditTextName.getEditText().setTextSize(15);
        String name = account.getName();
        // Only a non-empty stored name is prefilled.
        if (name != null && name.length() > 0) {
            mEditTextName.setText(name);
        }

        mRadioButtonMale = (RadioButton) findViewById(R.id.rb_male);
        mRadioButtonFemale = (RadioButton) findViewById(R.id.rb_female);
        // Stored sex 0 checks male and 1 checks female. Any other value leaves both unchecked.
        int sex = account.getSex();
        mRadioButtonMale.setChecked(sex == 0);
        mRadioButtonFemale.setChecked(sex == 1);

        Button btnNext = (Button) findViewById(R.id.btn_next);
        btnNext.setBackgroundResource(R.drawable.btn_register_green);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nextAction();
            }
        });

        // Each listener unchecks the other button, so at most one stays checked. They are attached
        // after prefilling, so the initial setChecked calls do not trigger them.
        mRadioButtonMale.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    mRadioButtonFemale.setChecked(false);
                }
            }
        });
        mRadioButtonFemale.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    mRadioButtonMale.setChecked(false);
                }
            }
        });
    }

    private void nextAction() {
        String name = mEditTextName.getText().trim();
        // Emptiness is tested first so it gets its own message. A non-empty name must then pass
        // Utils.checkChineseName.
        if (name.length() == 0) {
            Utils.toastKKShow("请输入姓名");
            return;
        }
        if (!Utils.checkChineseName(name)) {
            Utils.toastKKShow("姓名限2至5个字，不得包括数字、字母及符号");
            return;
        }

        Intent intent = new Intent(this, ProfileFillStep2Activity.class);
        intent.putExtra("name", name);
        // Checked male sends 0; anything else sends 1, including the case where neither button is
        // checked.
        int sex = mRadioButtonMale.isChecked() ? 0 : 1;
        intent.putExtra("sex", sex);
        // This screen is not finished, so back from step 2 returns here with the entered values.
        startActivity(intent);
    }
}
