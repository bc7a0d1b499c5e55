/*
 * A read-only snapshot of one order: its route and stations, driver and car, positions, distance,
 * amount, addresses and times. Only status has a setter, so code can move an order to a new state
 * locally while every other field keeps the value it arrived with.
 */
package com.valrelia.client.app.beans.order;

import java.io.Serializable;

/**
 * A rider's order of the shuttle service. Status: 1/2 waiting for a driver, 3 accepted, 4 aboard,
 * 5 arrived (to pay), above 5 ended (9/10: no driver found).
 */
public class Order implements Serializable {
	private static final long serialVersionUID = 1L;

	private Long id;
	private Short status;
	/**
	 * The primitive fields routeId and isSingle default to 0 and false and are never null; the
	 * boxed fields are null when unset.
	 */
	private int routeId;
	private boolean isSingle;
	private Integer dispatchedCount;
	private String bstationName;
	private String estationName;
	private Integer driverId;
	private String driverName;
	private String driverAvatar;
	private Float driverStar;
	private String carNumber;
	/**
	 * The driver's position is held as two boxed values, and either may be null, so check both
	 * before building a map point from them.
	 */
	private Double driverLatitude;
	private Double driverLongitude;
	private Double ridingDistance;
	private Double actualAmount;
	private String aboardAddress;
	private String arrivedAddress;
	private String cancelledReason;
	/**
	 * The creation time is kept as text and is never parsed here.
	 */
	private String createTime;

	public Long getId() {
		return id;
	}

	public Short getStatus() {
		return status;
	}

	public void setStatus(Short status) {
		this.status = status;
	}

	public int getRouteId() {
		return routeId;
	}

	public boolean getIsSingle() {
		return isSingle;
	}

	public Integer getDispatchedCount() {
		return dispatchedCount;
	}

	public String getBstationName() {
		return bstationName;
	}

	public String getEstationName() {
		return estationName;
	}

	public Integer getDriverId() {
		return driverId;
	}

	public String getDriverName() {
		return driverName;
	}

	public String getDriverAvatar() {
		return driverAvatar;
	}

	public Float getDriverStar() {
		return driverStar;
	}

	public String getCarNumber() {
		return carNumber;
	}

	public Double getDriverLatitude() {
		return driverLatitude;
	}

	public Double getDriverLongitude() {
		return driverLongitude;
	}

	public Double getRidingDistance() {
		return ridingDistance;
	}

	public Double getActualAmount() {
		return actualAmount;
	}

	public String getAboardAddress() {
		return aboardAddress;
	}

	public String getArrivedAddress() {
		return arrivedAddress;
	}

	public String getCancelledReason() {
		return cancelledReason;
	}

	public String getCreateTime() {
		return createTime;
	}
}
