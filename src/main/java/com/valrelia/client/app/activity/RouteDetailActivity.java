/*
 * Shows one route, passed in as the serialized "route" extra, on a map with its stations, drivers
 * and fare, and lets a logged-in user create an order on it. onCreate starts two requests: the
 * route's drivers, drawn as map overlays, and its stations, handed to the map to plan the route.
 * Pressing submit arms mLocationForCreateOrder and asks the map to relocate. The next location
 * success or failure callback then sends the create-order request, and on success the activity
 * hands the order id back to its caller and finishes. initView fills the fare text once, from the
 * route amount and the current target coupon.
 */
package com.valrelia.client.app.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valrelia.client.app.AppInfo;
import com.valrelia.client.app.activitys.AgreementActivity;
import com.valrelia.client.app.activitys.account.LoginActivity;
import com.valrelia.client.app.R;
import com.valrelia.client.app.base.BaseActivity;
import com.valrelia.client.app.api.Address;
import com.valrelia.client.app.beans.Coupon;
import com.valrelia.client.app.beans.LatLng;
import com.valrelia.client.app.beans.array.StationList;
import com.valrelia.client.app.beans.route.Route;
import com.valrelia.client.app.beans.route.RouteDriver;
import com.valrelia.client.app.beans.shuttlebus.Driver;
import com.valrelia.client.app.beans.shuttlebus.array.DriverList;
import com.valrelia.client.app.common.app.AppProxyFactory;
import com.valrelia.client.app.network.ApiJsonRequest;
import com.valrelia.client.app.network.ApiObjectRequest;
import com.valrelia.client.app.network.ApiRequest;
import com.valrelia.client.app.network.EDJError;
import com.valrelia.client.app.manager.CouponManager;
import com.valrelia.client.app.manager.CustomerManager;
import com.valrelia.client.app.manager.LocationManager;
import com.valrelia.client.app.network.api.RequestFactory;
import com.valrelia.client.app.view.EDJMapView;
import com.valrelia.client.app.view.EDJMapViewListener;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

//线路详情页面
public class RouteDetailActivity extends BaseActivity implements View.OnClickListener,EDJMapViewListener {

    /**
     * Read from the "route" extra in onCreate; a missing extra leaves it null, and the
     * mRoute.getId() call in onCreate then throws.
     */
    private Route mRoute;

    private EDJMapView mapView;
    private Button mSubmitBtn;
    private TextView tv_carNum,tv_cost,tv_costDesp,tv_couponCost;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRoute = (Route) getIntent().getSerializableExtra("route");
        setView(R.layout.activity_route_detail_layout);
        getTextTitle().setText("线路详情");

        // Both requests are only enqueued here; their callbacks update the map later, in whatever
        // order the responses arrive.
        reqRouteDriverListByRouteId(mRoute.getId());
        reqQueryRouteStation();

    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        // Relocates on every resume, so if submit has armed mLocationForCreateOrder and no fix has
        // arrived yet, a fix that arrives after this relocation also creates the order.
        mapView.relocation();
        mapView.showLocationOverlay();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    protected void initView() {
        super.initView();
        mapView = (EDJMapView) findViewById(R.id.map_view_cardetail);
        mapView.setListener(this);
        // INVISIBLE hides the map's relocate button but keeps its space in the layout.
        mapView.getBtnRelocation().setVisibility(View.INVISIBLE);

        mSubmitBtn = (Button)findViewById(R.id.btn_submit);
        mSubmitBtn.setOnClickListener(this);

        findViewById(R.id.tx_scrib).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Opens the billing description page in AgreementActivity, passing its address and
                // title as "url" and "title" extras.
                Intent intent = new Intent(getActivity(), AgreementActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("url", "http://www.app.example/h5/3.html");
                bundle.putString("title", "计费说明");
                intent.putExtras(bundle);
                getActivity().startActivity(intent);
            }
        });


        ((TextView)findViewById(R.id.start_name)).setText(mRoute.getBstationName());
        ((TextView)findViewById(R.id.end_name)).setText(mRoute.getEstationName());

        tv_carNum = (TextView) findViewById(R.id.car_num);
        // The + "" turns the int into a String, so setText takes it as text instead of as a string
        // resource id.
        tv_carNum.setText(mRoute.getDriverCount() + "");

        findViewById(R.id.start_end).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

            }
        });

        // Only the look changes here; with no drivers the button stays clickable, and onClick
        // checks the same count and ignores the press.
        if(mRoute.getDriverCount() >0 )
        {
            mSubmitBtn.setBackgroundColor(getResources().getColor(R.color.green_bg));
            mSubmitBtn.setText(getResources().getString(R.string.immediately_order));
        }
        else
        {
            mSubmitBtn.setBackgroundColor(getResources().getColor(R.color.bdbdbd));
            mSubmitBtn.setText(getResources().getString(R.string.no_cars_in_the_route1));

        }

        tv_cost = (TextView) findViewById(R.id.tx_cost);
        tv_costDesp = (TextView) findViewById(R.id.tv_costDesp);
        tv_couponCost = (TextView) findViewById(R.id.tv_couponCost);

        Typeface fontFace = AppInfo.getTypeface(this);
        tv_cost.setTypeface(fontFace);
        tv_couponCost.setTypeface(fontFace);
        tv_carNum.setTypeface(fontFace);


        reInitText();

    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_submit:

                // With a driver count of 0 the click does nothing.
                if(mRoute.getDriverCount() > 0)
                {
                    if(CustomerManager.instance().isCustomerLogin()){
                        // Arms the order: onLocationSuccess or onLocationFail calls this after the
                        // relocation below. The latLng it receives is not used.
                        mLocationForCreateOrder = new EDJMapView.LocationForCreateOrder() {

                            @Override
                            public void onLocationForCreateOrder(LatLng latLng) {
                                reqCreateOrder();
                            }
                        };
                        mapView.relocation();
                    }else{
                        // Nothing is armed here, so after logging in the user must press submit
                        // again.
                        Intent intent = new Intent(this,LoginActivity.class);
                        startActivity(intent);
                    }
                }

                break;
        }
    }

    @Override
    public void onNearby(int state, List<Driver> nearbyDriverList) {

    }

    @Override
    public void onLocationSuccess(LatLng latLng) {
        // A null callback means no order is pending, so a location update that no submit asked for
        // has no effect.
        if(mLocationForCreateOrder != null)
        {
            mLocationForCreateOrder.onLocationForCreateOrder(latLng);
        }
    }

    @Override
    public void onLocationFail() {
        // A failed fix still creates the order, at LocationManager's latest fix (0, 0 with none).
        if(mLocationForCreateOrder != null)
        {
            reqCreateOrder();
        }
    }

    @Override
    public void onDriverTaped(RouteDriver driver) {

    }

    @Override
    public void onDriverInfoTaped(RouteDriver driver) {

    }

    @Override
    public void onAddressChanged(Address address) {

    }

    /**
     * 秒约，获取线路车辆列表
     */
    private void reqRouteDriverListByRouteId(final int routeId) {
        // The response's driverList is handed to the map as driver overlays; an error is shown
        // through showEDJErro.
        showWaiting();

        ApiObjectRequest<DriverList> request = RequestFactory.route.createQueryRouteDriverRequest(routeId, 0, 20);
        request.setListener(new ApiRequest.ApiRequestListener<DriverList>() {

            @Override
            public void onRequestSuccess(DriverList response) {
                hideWaiting();
                mapView.updateDriverOverlay(response.driverList);
            }

            @Override
            public void onRequestError(EDJError error) {
                hideWaiting();
                showEDJErro(error);
            }
        });
        AppProxyFactory.getProxy().getNetworkManager().enqueueRequest(request);
    }

    private void reqQueryRouteStation() {
        showWaiting();

        ApiObjectRequest<StationList> apiRequest = RequestFactory.route.createQueryRouteStationRequest(mRoute.getId());
        apiRequest.setListener(new ApiRequest.ApiRequestListener<StationList>() {

            @Override
            public void onRequestSuccess(StationList response) {

                hideWaiting();
                // The returned stations are passed to the map, which plans the route through them.
                mapView.planRoute(response.stationList);
            }

            @Override
            public void onRequestError(EDJError error) {

                hideWaiting();
                showEDJErro(error);
            }
        });
        AppProxyFactory.getProxy().getNetworkManager().enqueueRequest(apiRequest);
    }



    /**
     * Null when no order is pending; set in onClick and cleared in reqCreateOrder.
     */
    EDJMapView.LocationForCreateOrder mLocationForCreateOrder = null;

    private void reqCreateOrder() {
        // Cleared before anything else, so a second location callback for the same press finds
        // null and cannot send a second order.
        mLocationForCreateOrder = null;
        showWaiting();

        // The coordinates come from LocationManager's latest fix, not from the latLng passed to
        // the location callback.
        ApiJsonRequest apiRequest = RequestFactory.order.createCreateOrderRequest(mRoute.getId(), null, Double.parseDouble(LocationManager.getLng()), Double.parseDouble(LocationManager.getLat()));

        apiRequest.setListener(new ApiRequest.ApiRequestListener<JSONObject>() {

            @Override
            public void onRequestSuccess(JSONObject response) {
                hideWaiting();
                try {
                    // A response without "orderId" throws JSONException, which is only printed;
                    // the activity then stays open and sets no result.
                    String orderId = response.getString("orderId");
                    Intent intent = new Intent();
                    intent.putExtra("orderId", orderId);
                    intent.putExtra("reOrderStatus", false);
                    // The caller receives the order id and reOrderStatus false with RESULT_OK, and
                    // this screen closes.
                    setResult(RESULT_OK, intent);
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestError(EDJError error) {

                hideWaiting();
                showEDJErro(error);
            }
        });
        AppProxyFactory.getProxy().getNetworkManager().enqueueRequest(apiRequest);
        // The analytics event is sent as soon as the request is queued, whether or not the order
        // succeeds.
        Map<String, String> eventValue = new HashMap<String, String>();
        eventValue.put("type", "oneKey");
        MobclickAgent.onEventValue(this, "createOrder", eventValue, 1);
    }


    private void reInitText()
    {

        // Amount is a boxed Double; the null check runs first, so cost == 0 only unboxes a
        // non-null value.
        Double cost =  mRoute.getAmount();
        // A null or zero amount shows "0" and hides both coupon lines.
        if(cost == null || cost == 0){
            //租车费用
            tv_cost.setText("0");
            tv_couponCost.setVisibility(View.GONE);
            tv_costDesp.setVisibility(View.GONE);
        }else{

            Coupon targetCoupon = CouponManager.instance().getTargetCoupon();
            if (targetCoupon != null) {
                // The int coupon amount widens to the double parameter, and the short type widens
                // to int.
                int couponCost = targetCoupon.getAmount();
                short type = targetCoupon.getType();
                costPolicy(cost,couponCost,type);
            } else {   //优惠券个数为0
                // The (int) cast truncates, so an amount of 12.8 shows "12".
                tv_cost.setText(String.valueOf((int) cost.doubleValue()));
                tv_couponCost.setVisibility(View.GONE);
                tv_costDesp.setVisibility(View.GONE);
            }
        }
    }
    /**
     * 计费策略
     */
    private void costPolicy(double cost,double couponCost,int type) {
        // Cash coupon: the reduction is the smaller of cost and coupon. With cost 30 and coupon 10
        // the text is "-10"; with cost 30 and coupon 50 it is "-30". Every branch shows the full
        // cost in tv_cost.
        if(Coupon.TYPE_CASH == type){

            if (cost >= couponCost) {
                tv_cost.setText(String.valueOf((int) cost));
                tv_couponCost.setText("-" + (int)couponCost);
                tv_costDesp.setText("（线上支付立减" + (int)couponCost + "元）");
            } else {
                tv_cost.setText(String.valueOf((int) cost));
                tv_couponCost.setText("-" + (int)cost);
                tv_costDesp.setText("（线上支付立减" + (int)cost + "元）");
            }
        }else if(Coupon.TYPE_CITY == type){
            // City coupon: when cost does not exceed the coupon, no reduction is shown. Otherwise
            // the shown reduction is cost minus coupon, so cost 30 and coupon 10 show "-20".
            if (cost <= couponCost) {
                tv_cost.setText(String.valueOf((int) cost));
                tv_couponCost.setVisibility(View.GONE);
                tv_costDesp.setVisibility(View.GONE);
            } else {
                double payMoney = cost - couponCost;
                tv_cost.setText(String.valueOf((int) cost));
                tv_couponCost.setText("-" + (int)payMoney);
                tv_costDesp.setText("（线上支付立减" + (int)payMoney + "元）");
            }
        }else{
            // Any other coupon type shows only the truncated cost and hides both coupon lines.
            tv_cost.setText(String.valueOf((int) cost));
            tv_couponCost.setVisibility(View.GONE);
            tv_costDesp.setVisibility(View.GONE);
        }
    };



}
