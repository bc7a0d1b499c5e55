/*
 * Edits the account's name, sex, car ownership and home and office addresses, then saves them to
 * the server. onCreate pre-fills the form from the account manager's account. Tapping an address
 * opens AddressSearchActivity for a result, and onActivityResult replaces the Address held for
 * that field. Saving validates the name and sends the profile update. Only on code 2000 are the
 * same values written into the local account and the screen closed, so local data changes only
 * after the server accepts them.
 */
package com.valrelia.client.app.activitys.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.valrelia.client.app.R;
import com.valrelia.client.app.account.KKAccount;
import com.valrelia.client.app.activitys.address.AddressSearchActivity;
import com.valrelia.client.app.api.Address;
import com.valrelia.client.app.api.RequestFactory;
import com.valrelia.client.app.app.KKAppProxy;
import com.valrelia.client.app.base.BaseActivity;
import com.valrelia.client.app.network.ApiJsonRequest;
import com.valrelia.client.app.network.ApiRequest;
import com.valrelia.client.app.network.EDJError;
import com.valrelia.client.app.utils.Utils;
import com.valrelia.client.app.view.CanClearEditText;

import org.json.JSONObject;

public class EditUserInfoActivity extends BaseActivity {

    /**
     * Request codes passed to startActivityForResult. onActivityResult compares them to learn
     * which address field a search result belongs to.
     */
    private static final int HOME_ADDRESS_CHOOSE_CODE = 0x01;
    private static final int OFFICE_ADDRESS_CHOOSE_CODE = 0x02;
    private CanClearEditText editName;
    private TextView homeAddress, companyAddress;
    private RadioButton maleBtn, femaleBtn;
    private RadioButton hasCarBtn, noCarBtn;

    private LinearLayout saveBtn;
    /**
     * The addresses sent on save. They start from the stored account values and are replaced by
     * search results. A null address clears the stored value when the save succeeds.
     */
    private Address mHomeAddress, mCompanyAddres;
    private TextView titleTV;
    private ImageButton menuBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_userinfo);
        menuBtn = (ImageButton) findViewById(R.id.leftBtn);
        menuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();

            }
        });
        titleTV = (TextView) findViewById(R.id.title);
        titleTV.setText("编辑");
        saveBtn = (LinearLayout) findViewById(R.id.top_right_layout);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveUserInfo();
            }
        });
        editName = (CanClearEditText) findViewById(R.id.edit_name);
        editName.getEditText().setTextSize(14);
        maleBtn = (RadioButton) findViewById(R.id.rb_male);
        femaleBtn = (RadioButton) findViewById(R.id.rb_female);
        homeAddress = (TextView) findViewById(R.id.text_home_address);
        homeAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseHomeAddressAction();
            }
        });
        companyAddress = (TextView) findViewById(R.id.text_company_address);
        companyAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseOfficeAddressAction();
            }
        });
        hasCarBtn = (RadioButton) findViewById(R.id.has_car);
        noCarBtn = (RadioButton) findViewById(R.id.no_car);


        KKAccount user = KKAppProxy.getProxy().getAccountManager().getAccount();
        if (user != null) {
            editName.setText(user.getName());

            int sex = user.getSex();
            // Sex 0 checks male and 1 checks female. Any other value leaves both unchecked, and
            // saving then sends 1, because only a checked male button gives 0.
            maleBtn.setChecked(sex==0);
            femaleBtn.setChecked(sex==1);

            String homeStr = user.getHomeAddress();
            if (homeStr != null && homeStr.length() > 0) {
                try {
                    JSONObject homedata = new JSONObject(homeStr);
                    // The JSON only supplies the display name, and the full Address is rebuilt
                    // from the same string. If the JSON cannot be parsed, the error is printed and
                    // mHomeAddress stays null, so a successful save then stores no home address
                    // locally.
                    homeAddress.setText(homedata.optString("name"));

                    mHomeAddress = new Address(homeStr);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            String companyStr = user.getOfficeAddress();
            if (companyStr != null && companyStr.length() > 0) {
                try {
                    JSONObject companyData = new JSONObject(companyStr);
                    companyAddress.setText(companyData.optString("name"));

                    mCompanyAddres = new Address(companyStr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Same rule as for sex: 1 checks has-car and 0 checks no-car. Any other value leaves
            // both unchecked, and saving then sends 0.
            int has_Car = user.getHasCar();
             hasCarBtn.setChecked(has_Car==1);
            noCarBtn.setChecked(has_Car==0);

        }
    }

    private void saveUserInfo() {
        // The name is trimmed before validation, so a name made only of spaces counts as empty.
        // The trimmed value is the one that is sent.
        String name = editName.getText().trim();
        if (!checkName(name)){
            return;
        }

        // Both values come from one button each. For example, with nothing checked this gives sex
        // 1 and hasCar 0.
        int sex = maleBtn.isChecked() ? 0 :1;
        int hasCar = hasCarBtn.isChecked() ? 1: 0;
        reqPerformUpdate(name, sex, mHomeAddress, mCompanyAddres, hasCar);
    }
    /**
     * Shows a toast and returns false for an empty name or for one that Utils.checkChineseName
     * rejects. Returns true only when both checks pass.
     */
    private boolean checkName(String name){
        if (name.length() ==0){
            Utils.toastKKShow("请输入姓名");
        }
        else if (!Utils.checkChineseName(name)){
            Utils.toastKKShow("姓名限2至5个字，不得包括数字、字母及符号");
        }
        else{
            return true;
        }
        return false;
    }

    /**
     * The parameters are final so the listener can apply exactly the values that were sent once
     * the server answers.
     */
    private void reqPerformUpdate(final String name, final int sex, final Address homeAddress, final Address officeAddress, final int hasCar){
        showLoadingDialog(false);
        ApiJsonRequest request = RequestFactory.createProfileUpdateRequest(name, sex, hasCar ,homeAddress, officeAddress);
        request.setListener(new ApiRequest.ApiRequestListener<JSONObject>() {
            @Override
            public void onRequestSuccess(JSONObject response, int errorCode, String errorMessage) {
                hideLoadingDialog();

                if (errorCode == 2000){

                    // The account is fetched fresh when the response arrives, updated in place and
                    // handed back to setAccount.
                    KKAccount account = KKAppProxy.getProxy().getAccountManager().getAccount();
                    account.setName(name);
                    account.setSex(sex);
                    account.setHasCar(hasCar);
                    // Addresses are stored as the Gson JSON of the Address object. A null address
                    // clears the stored value instead of keeping the old one.
                    Gson gson = new Gson();
                    if (homeAddress != null){
                        account.setHomeAddress(gson.toJson(homeAddress));
                    }
                    else{
                        account.setHomeAddress(null);
                    }

                    if (officeAddress != null){
                        account.setOfficeAddress(gson.toJson(officeAddress));
                    }
                    else{
                        account.setOfficeAddress(null);
                    }

                    KKAppProxy.getProxy().getAccountManager().setAccount(account);


                    Utils.toastKKShow("保存成功", null, Utils.ToastType.SUCCESS);
                    // When this screen was opened from AccountSetActivity, that screen's onResume
                    // re-reads the account and shows the saved values.
                    finish();
                }
                else{
                    // On any other code nothing local changes, and the screen stays open so the
                    // user can try again.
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

    /**
     * 选择家的地址
     */
    private void chooseHomeAddressAction() {
        // Both address pickers open the same search screen; only the request code differs.
        Intent addressIntent = new Intent(this, AddressSearchActivity.class);
        startActivityForResult(addressIntent, HOME_ADDRESS_CHOOSE_CODE);
    }

    /**
     * 选择公司的地址
     */
    private void chooseOfficeAddressAction() {
        Intent addressIntent = new Intent(this, AddressSearchActivity.class);
        startActivityForResult(addressIntent, OFFICE_ADDRESS_CHOOSE_CODE);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == HOME_ADDRESS_CHOOSE_CODE) {
            // 选择home地址
            if (resultCode == RESULT_OK) {
                // Builds a fresh Address from the "name", "lat", "lng" and "address" extras. It
                // replaces the whole previous value rather than merging fields.
                mHomeAddress = new Address();
                mHomeAddress.setName(data.getStringExtra("name"));
                mHomeAddress.getLocation().lat = data.getStringExtra("lat");
                mHomeAddress.getLocation().lng = data.getStringExtra("lng");
                mHomeAddress.setAddress(data.getStringExtra("address"));
                assert mHomeAddress != null;
                homeAddress.setText(mHomeAddress.getName());
                homeAddress.setTextColor(getResources().getColor(R.color.black));
            }
        } else if (requestCode == OFFICE_ADDRESS_CHOOSE_CODE) {
            // Same as the home branch, for the office address.
            if (resultCode == RESULT_OK) {
                mCompanyAddres = new Address();
                mCompanyAddres.setName(data.getStringExtra("name"));
                mCompanyAddres.getLocation().lat = data.getStringExtra("lat");
                mCompanyAddres.getLocation().lng = data.getStringExtra("lng");
                mCompanyAddres.setAddress(data.getStringExtra("address"));
                assert mCompanyAddres != null;
                companyAddress.setText(mCompanyAddres.getName());
                companyAddress.setTextColor(getResources().getColor(R.color.black));

            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }
}
