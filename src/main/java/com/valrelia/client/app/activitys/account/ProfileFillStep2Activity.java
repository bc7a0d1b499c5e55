/*
 * Collects the second registration step, which is the home and office addresses and whether the
 * user has a car, and submits it with the name and sex passed in by the launching intent. Tapping
 * either address field opens AddressSearchActivity for a result. onActivityResult then turns the
 * returned extras into an Address held in mHomeAddress or mOfficeAddress. The next button reads
 * those fields and the car choice and hands them to performUpdate, which sends a profile update
 * request. Only when the server answers with code 2000 are the values copied onto the stored
 * account and the app restarted at SpalashActivity.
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

import com.google.gson.Gson;
import com.valrelia.client.app.R;
import com.valrelia.client.app.account.KKAccount;
import com.valrelia.client.app.activitys.SpalashActivity;
import com.valrelia.client.app.activitys.address.AddressSearchActivity;
import com.valrelia.client.app.api.Address;
import com.valrelia.client.app.api.RequestFactory;
import com.valrelia.client.app.app.KKAppProxy;
import com.valrelia.client.app.base.BaseActivity;
import com.valrelia.client.app.network.ApiJsonRequest;
import com.valrelia.client.app.network.ApiRequest;
import com.valrelia.client.app.network.EDJError;
import com.valrelia.client.app.utils.Utils;

import org.json.JSONObject;

public class ProfileFillStep2Activity extends BaseActivity {
    /**
     * These request codes let onActivityResult tell which field a returned address belongs to, so
     * the two values must differ.
     */
    private final static int HOME_ADDRESS_CHOOSE_CODE = 0x01;
    private final static int OFFICE_ADDRESS_CHOOSE_CODE = 0x02;

    private TextView mTextHomeAddress;
    private TextView mTextOfficeAddress;
    private RadioButton mRadioButtonSelfCarYes;
    private RadioButton mRadioButtonSelfCarNo;
    /**
     * Null until the user picks an address; performUpdate sends a null for a field never chosen
     * and stores it on the account as null.
     */
    private Address mHomeAddress;
    private Address mOfficeAddress;
    private ImageButton menuBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_fill_step2);
        menuBtn = (ImageButton) findViewById(R.id.leftBtn);
        menuBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ProfileFillStep2Activity.this.onBackPressed();
            }
        });
        titleTV = (TextView) findViewById(R.id.title);
        titleTV.setText("注册   常用地址");

        mTextHomeAddress = (TextView) findViewById(R.id.edt_home_address);
        mTextHomeAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseHomeAddressAction();
            }
        });

        mTextOfficeAddress = (TextView) findViewById(R.id.edt_office_address);
        mTextOfficeAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseOfficeAddressAction();
            }
        });

        mRadioButtonSelfCarYes = (RadioButton) findViewById(R.id.rb_self_car_yes);
        // The two buttons are kept exclusive by hand: checking one unchecks the other. The
        // unchecked button's listener then sees isChecked false and does nothing, so the calls do
        // not loop. This listener reads mRadioButtonSelfCarNo only when clicked, by which time the
        // field below has been assigned.
        mRadioButtonSelfCarYes.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mRadioButtonSelfCarNo.setChecked(false);
                }
            }
        });

        mRadioButtonSelfCarNo = (RadioButton) findViewById(R.id.rb_self_car_no);
        mRadioButtonSelfCarNo.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mRadioButtonSelfCarYes.setChecked(false);
                }
            }
        });

        Button btnNext = (Button) findViewById(R.id.btn_next);
        btnNext.setBackgroundResource(R.drawable.btn_register_green);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nextStepAction();
            }
        });
    }

    private void nextStepAction() {
        // Missing intent extras give a null name and a sex of 0. hasCar is 1 only if Yes is
        // checked, so leaving both buttons unchecked sends 0, the same as choosing No.
        performUpdate(getIntent().getStringExtra("name"),
                getIntent().getIntExtra("sex", 0),
                mHomeAddress,
                mOfficeAddress,
                mRadioButtonSelfCarYes.isChecked() ? 1 : 0);
    }

    private void chooseHomeAddressAction() {
        Intent intent = new Intent(this, AddressSearchActivity.class);
        startActivityForResult(intent, HOME_ADDRESS_CHOOSE_CODE);
    }

    private void chooseOfficeAddressAction() {
        Intent intent = new Intent(this, AddressSearchActivity.class);
        startActivityForResult(intent, OFFICE_ADDRESS_CHOOSE_CODE);
    }

    private void performUpdate(final String name,
                               final int sex,
                               final Address homeAddress,
                               final Address officeAddress,
                               final int hasCar) {
        showLoadingDialog(false);
        // The same final arguments used to build the request are captured by the listener below,
        // so the account is updated with exactly what was sent.
        ApiJsonRequest request = RequestFactory.createProfileUpdateRequest(name, sex, hasCar, homeAddress, officeAddress);

        request.setListener(new ApiRequest.ApiRequestListener<JSONObject>() {
            @Override
            public void onRequestSuccess(JSONObject response, int errorCode, String errorMessage) {
                hideLoadingDialog();

                // Any other code keeps the user on this screen and shows the server's message. A
                // network failure shows the generic network error instead.
                if (errorCode == 2000) {
                    KKAccount account = KKAppProxy.getProxy().getAccountManager().getAccount();
                    account.setName(name);
                    account.setSex(sex);
                    account.setHasCar(hasCar);
                    // Addresses are stored on the account as Gson JSON strings. An address never
                    // chosen is stored as null, which clears any previous value.
                    Gson gson = new Gson();
                    if (homeAddress != null) {
                        account.setHomeAddress(gson.toJson(homeAddress));
                    } else {
                        account.setHomeAddress(null);
                    }
                    if (officeAddress != null) {
                        account.setOfficeAddress(gson.toJson(officeAddress));
                    } else {
                        account.setOfficeAddress(null);
                    }

                    // setAccount runs only after every field has been set, so the manager receives
                    // the completed account.
                    KKAppProxy.getProxy().getAccountManager().setAccount(account);

                    Intent intent = new Intent();
                    intent.setClass(getApplicationContext(), SpalashActivity.class);
                    // With FLAG_ACTIVITY_CLEAR_TOP, if SpalashActivity is already in the task, the
                    // activities above it are finished. This screen also finishes itself, so back
                    // navigation does not return into the registration flow.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    ProfileFillStep2Activity.this.finish();
                } else {
                    Utils.toastKKShow(errorMessage);
                }
            }

            @Override
            public void onRequestError(EDJError error) {
                hideLoadingDialog();
                Utils.toastKKShowNetError();
            }
        });

        KKAppProxy.getProxy().getNetworkManager().enqueueRequest(request);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK is handled; a cancelled search leaves the earlier address and field text
        // unchanged. The extra keys name, lat, lng and address match those
        // AddressSearchActivity.onItemClick puts, and any extra it left out comes back null.
        if (requestCode == HOME_ADDRESS_CHOOSE_CODE && resultCode == RESULT_OK) {
            mHomeAddress = new Address();
            mHomeAddress.setName(data.getStringExtra("name"));
            mHomeAddress.getLocation().lat = data.getStringExtra("lat");
            mHomeAddress.getLocation().lng = data.getStringExtra("lng");
            mHomeAddress.setAddress(data.getStringExtra("address"));
            if (mHomeAddress != null) {
                mTextHomeAddress.setText(mHomeAddress.getName());
                // The black text color marks the field as filled.
                mTextHomeAddress.setTextColor(getResources().getColor(R.color.black));
            }
        } else if (requestCode == OFFICE_ADDRESS_CHOOSE_CODE && resultCode == RESULT_OK) {
            mOfficeAddress  = new Address();
            mOfficeAddress.setName(data.getStringExtra("name"));
            mOfficeAddress.getLocation().lat = data.getStringExtra("lat");
            mOfficeAddress.getLocation().lng = data.getStringExtra("lng");
            mOfficeAddress.setAddress(data.getStringExtra("address"));
            if (mOfficeAddress != null) {
                mTextOfficeAddress.setText(mOfficeAddress.getName());
                mTextOfficeAddress.setTextColor(getResources().getColor(R.color.black));
            }
        }
    }
}
