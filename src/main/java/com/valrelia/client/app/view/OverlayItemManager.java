/*
 * Keeps a Baidu map overlay of passenger and driver markers, plus at most one passenger info
 * bubble, and passes taps on them to an OverlayItemManagerListener. update rebuilds the whole
 * overlay from fresh passenger and driver lists, and keeps an open bubble only if its passenger is
 * still in the list. updateDriver cuts the overlay down to a single driver marker. onTap opens,
 * replaces or closes the bubble, whose item is held in customerPopItem and shared by update,
 * hideCustomerPop and onTap. Each marker is a bitmap rendered from a view, and each public change
 * ends with MapView.refresh so the map redraws.
 */
package com.valrelia.client.app.view;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.valrelia.client.app.KKApplication;
import com.valrelia.client.app.R;
import com.valrelia.client.app.app.KKAppProxy;
import com.valrelia.client.app.data.OrderStatusManager;
import com.valrelia.client.app.parser.bean.Customer;
import com.valrelia.client.app.parser.bean.Driver;
import com.valrelia.client.app.parser.bean.OrderInfo;
import com.valrelia.client.app.utils.LogUtil;
import com.valrelia.client.app.utils.UtilsView;

import java.util.Iterator;
import java.util.List;

/**
 * 需要通过继承ItemizedOverlay来创建自定义Overlay图层
 * <p>
 * 该图层需要实现onTap 默认处理item点击
 * <p>
 */
public class OverlayItemManager extends ItemizedOverlay<KKOverlayItem> {

    /**
     * The one passenger bubble now on the overlay, or null. Its tag is the Customer it describes,
     * and update uses that to find the same passenger by customer id across refreshes.
     */
    private KKOverlayItem customerPopItem;
    /***
     * 地图控件
     */
    private MapView mMapView;

    /**
     * 用户是否点击了覆盖物
     */
    public boolean isClickOverlayItem = false;


    /***
     * Overlay图层点击事件监听器
     */
    private OverlayItemManagerListener listener;

    /***
     * 实现覆盖物图层，必须实现的构造方法
     */
    public OverlayItemManager(Drawable defaultMarker, MapView mapView) {
        super(defaultMarker, mapView);
        // The map view is also kept here so that each change can be followed by refresh().
        mMapView = mapView;
    }

    /***
     * 隐藏订客弹窗
     */
    public void hideCustomerPop() {
        // The contains check stops removeItem from being called for a bubble that is no longer in
        // the overlay, for example after updateDriver cleared every item with removeAll.
        if (customerPopItem != null && getAllItem().contains(customerPopItem)) {
            //隐藏气泡
            removeItem(customerPopItem);
            customerPopItem = null;
        }

        // The map is refreshed whether or not a bubble was removed.
        if (mMapView != null) {
            mMapView.refresh();
        }
    }

    /***
     * 获取客户弹窗的Item
     */
    public KKOverlayItem getCustomerPopItem() {
        return customerPopItem;
    }


    /**
     * 刷新覆盖物轨迹
     *
     * @param drivers   需要更新的司机
     * @param customers 需要更新的乘客
     */
    public void update(List<Driver> drivers, List<Customer> customers) {
        // customers must be non-null, because size() is called on it before any check.
        LogUtil.d("updateOverlay", "customers.size=" + customers.size());


        // Every existing marker is removed first, the bubble included. The bubble object survives
        // in customerPopItem and is rebuilt below only if its passenger is still in the list. A
        // failure here is logged and the rebuild goes on.
        try {
            super.removeAll();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.d("updateOverlay", "remove catch" + e);
        }

        Driver nowDriver = OrderStatusManager.getCurrentOrderDriver();

        OrderInfo orderInfo = OrderStatusManager.getCurrentOrder();


        boolean isHadPopCustomer = false;
        Iterator<Customer> itCustomer = customers.iterator();
        while (itCustomer.hasNext()) {
            Customer customer = itCustomer.next();

            // The phone comparison only runs when an account is logged in, and then getPhone()
            // must be non-null.
            if (KKAppProxy.getProxy().getAccountManager().isAccountLogin() && //用户登录了。
                    customer.getPhone().equals(//自己发出的订单不在地图上显示。
                            KKAppProxy.getProxy().getAccountManager().getAccount().getMobile())) {
                continue;
            }

            // Coordinates arrive as decimal-degree strings and are scaled to integer millionths of
            // a degree for GeoPoint, so "30.5" becomes 30500000. Double.parseDouble throws on a
            // null or non-numeric value, which aborts the rest of the update.
            GeoPoint pt = new GeoPoint((int) (Double.parseDouble(customer.getLatitude()) * 1E6),
                    (int) (Double.parseDouble(customer.getLongitude()) * 1E6));
            KKOverlayItem item = new KKOverlayItem(pt, "", "", customer);

            BitmapDrawable mark = new BitmapDrawable(createCustomerBitmap(customer, false));
            item.setMarker(mark);
            if (item != null) {
                addItem(item);
            }


            // If the open bubble belongs to this passenger (same customer id), a new bubble is
            // built from the fresh Customer so that its text and position follow the latest data.
            if (customerPopItem != null) {
                Customer customerPop = (Customer) customerPopItem.getTag();

                if (customerPop.getCustomer_id().equals(customer.getCustomer_id())) {

                    isHadPopCustomer = true;
                    customerPopItem = createCustomerPopmapItem(customer);
                }
            }
        }

        // The bubble is added after all passenger markers. If its passenger has left the list, or
        // no bubble was open, the reference is dropped so that the next tap starts a new bubble.
        if (isHadPopCustomer && customerPopItem != null) {
            addItem(customerPopItem);
        } else {
            customerPopItem = null;
        }
        LogUtil.d("updateOverlay", "add customers");
        // With user status 2, only the current order's driver is drawn, and only while that
        // driver is on the way: status 1, or 12 as the order panel shows a newly accepted order.
        // Any other user status draws every driver.
        if (KKApplication.getInstance().getUserStatus() != 2) {
            Iterator<Driver> itDriver = drivers.iterator();
            while (itDriver.hasNext()) {
                Driver driver = itDriver.next();
                drawDriverItem(driver);

                // In this branch an open bubble is moved above each driver added, so it stays
                // open and on top.
                if (customerPopItem != null) {
                    if (getAllItem().contains(customerPopItem)) {
                        removeItem(customerPopItem);
                        addItem(customerPopItem);
                    }
                }
            }
        } else {

            if (orderInfo != null && (orderInfo.getStatus() == OrderStatusManager.STATUS_DRIVER_ACCEPT
                    || orderInfo.getStatus() == OrderStatusManager.STATUS_CUSTOMER_CONFIRM)) {

                Iterator<Driver> itDriver = drivers.iterator();
                while (itDriver.hasNext()) {
                    Driver driver = itDriver.next();
                    // The driver is matched to the current order's driver by phone. Its reported
                    // position is copied into the stored order driver before the marker is drawn,
                    // so OrderStatusManager holds the latest location. The loop does not stop at
                    // the first match, so each list entry with that phone is drawn.
                    if (nowDriver != null && driver.getPhone().equals(nowDriver.getPhone())) {
                        nowDriver.setLatitude(driver.getLatitude());
                        nowDriver.setLongitude(driver.getLongitude());
                        OrderStatusManager.setCurrentOrderDriver(nowDriver);
                        drawDriverItem(driver);
                    }
                }
            }
        }
        LogUtil.d("updateOverlay", "add drivers");

        if (mMapView != null) {
            mMapView.refresh();
        }
    }

    /***
     * 绘制司机覆盖物Item
     */
    private void drawDriverItem(Driver driver) {
        // Driver coordinates use the same degree-to-millionths scaling as passengers. The Driver
        // becomes the item's tag so that onTap can hand it to onDriverTaped.
        GeoPoint pt = new GeoPoint((int) (Double.parseDouble(driver.getLatitude()) * 1E6),
                (int) (Double.parseDouble(driver.getLongitude()) * 1E6));
        KKOverlayItem item = new KKOverlayItem(pt, "", "", driver);
        BitmapDrawable mark = new BitmapDrawable(createDriverBitmap(driver, false));
        item.setMarker(mark);

        if (item != null) {
            addItem(item);
        }
    }

    /***
     * 及时更新司机位置
     */
    public void updateDriver(Driver driver) {
        // Clears every marker, including passengers and any bubble, so afterwards the overlay
        // shows only this driver.
        super.removeAll();
        drawDriverItem(driver);
        if (mMapView != null) {
            mMapView.refresh();
        }
    }

    /***
     * 设置Overlay监听器
     */
    public void setListener(OverlayItemManagerListener listener) {
        this.listener = listener;
    }

    @Override
    protected boolean onTap(int index) {

        LogUtil.d("GestureDetector", "onTap" + index);
        isClickOverlayItem = true;
        // Without a listener the tap gets only the base class handling, and the bubble is not
        // toggled.
        if (listener == null) {
            return super.onTap(index);
        }

        // index follows the overlay's current item list, which includes the bubble itself, so a
        // tap on the bubble also arrives here.
        KKOverlayItem item = getItem(index);
        if (item.getTag() != null) {

            Object obj = item.getTag();
            if (obj instanceof Driver) {
                listener.onDriverTaped((Driver) obj, item.getPoint());
            } else if (obj instanceof Customer) {
                LogUtil.d("GestureDetector", "onClickmOverlayItem");
                // A tap on a passenger marker opens a bubble for that passenger, after first
                // removing any bubble already shown; the try block guards that removal. A tap on
                // the bubble itself closes it through hideCustomerPop.
                if (!item.getIsCustomerPop()) {
                    if (customerPopItem == null && obj != null) {
                        customerPopItem = createCustomerPopmapItem((Customer) obj);
                        addItem(customerPopItem);
                    } else {
                        try {
                            if (getAllItem().contains(customerPopItem)) {
                                removeItem(customerPopItem);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (obj != null) {
                            customerPopItem = createCustomerPopmapItem((Customer) obj);
                            addItem(customerPopItem);
                        }
                    }
                    mMapView.refresh();
                } else {
                    hideCustomerPop();
                }
                // The listener hears about both kinds of passenger tap, and the flag says whether
                // the tapped item was the bubble.
                listener.onCustomerTaped((Customer) obj, item.getPoint(), item.getIsCustomerPop());
            }
        }
        return super.onTap(index);
    }

    @Override
    public boolean onTap(GeoPoint pt, MapView mapView) {
        // Taps that hit no marker are reported as not handled by this overlay.
        return false;
    }


    private Bitmap createCustomerBitmap(Customer customer, boolean isCurrent) {
        View layoutOverlay = LayoutInflater.from(KKApplication.getInstance()).
                inflate(R.layout.item_customer_overlay, null);

        // Inflating with a null parent leaves the view without layout params, so wrap-content
        // params are set before it is converted to a bitmap.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutOverlay.setLayoutParams(lp);

        layoutOverlay.setBackgroundResource(R.drawable.customeritme);

        return UtilsView.convertViewToBitmap(layoutOverlay);

    }

    private Bitmap createDriverBitmap(Driver driver, boolean isCurrent) {
        // The driver marker is a bare View whose only content is the car drawable, set as its
        // background.
        View layoutOverlay = new View(KKApplication.getInstance());

        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutOverlay.setLayoutParams(lp);
        layoutOverlay.setBackgroundResource(R.drawable.car);
        return UtilsView.convertViewToBitmap(layoutOverlay);


    }

    /***
     * 创建乘客点击图标
     */
    private Bitmap createCustomerPopmap(Customer customer) {

        View layoutOverlay = LayoutInflater.from(KKApplication.getInstance()).
                inflate(R.layout.pop_customer, null);

        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutOverlay.setLayoutParams(lp);


        // Both ids must exist in pop_customer, or findViewById returns null and the setText calls
        // below throw.
        TextView name = (TextView) layoutOverlay.findViewById(R.id.name);
        TextView phone_num = (TextView) layoutOverlay.findViewById(R.id.phone_num);


        name.setText(customer.getName());

        String phone = customer.getPhone();
        if (!TextUtils.isEmpty(phone)) {
            // Each digit with at least three digits before it and four after it becomes *, so
            // 12345678901 becomes 123****8901.
            String outMobile = phone//保留前3位和后4位，中间的数字用*隐藏
                    .replaceAll("(?<=\\d{3})\\d(?=\\d{4})", "*");

            phone_num.setText(outMobile);
        }

        Customer.Destination destination = customer.getDestination();
        if (destination != null) {

            String destinationName = destination.getName();
            // A non-empty destination replaces the masked phone in phone_num. Names longer than 10
            // characters are cut to their first 10 plus "...", so a 12-character name shows as 13
            // characters.
            if (destinationName != null && destinationName.length() > 0) {
                if (destinationName.length() > 10) {
                    destinationName = destinationName.substring(0, 10) + "...";
                }

                phone_num.setText(getDestinationContent(destinationName));
            }
        }

        return UtilsView.convertViewToBitmap(layoutOverlay);
    }

    /**
     * 生成“想去 目的地”文字，目的地用黑色显示
     */
    private CharSequence getDestinationContent(String str) {
        // The prefix keeps the TextView's own colour, and only the appended destination gets the
        // colour span.
        SpannableStringBuilder contentStr = new SpannableStringBuilder("想去 ");
        SpannableString destinationStr = new SpannableString(str);
        destinationStr.setSpan(new ForegroundColorSpan(0xFF000000), 0, destinationStr
                .length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        contentStr.append(destinationStr);
        return contentStr;
    }

    /***
     * 创建弹出框Item
     */
    private KKOverlayItem createCustomerPopmapItem(Customer customer) {
        GeoPoint pt = new GeoPoint((int) (Double.parseDouble(customer.getLatitude()) * 1E6),
                (int) (Double.parseDouble(customer.getLongitude()) * 1E6));

        // The Customer tag lets update match the bubble by customer id, and lets onTap pass the
        // passenger to the listener.
        KKOverlayItem item = new KKOverlayItem(pt, "", "", customer, true);
        BitmapDrawable mark = new BitmapDrawable(createCustomerPopmap(customer));
        item.setGeoPoint(pt);
        item.setMarker(mark);

        return item;
    }


}
