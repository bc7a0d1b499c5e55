/*
 * Inflates view_driver_info into itself and fills the driver card from an Order; stars and score
 * are set by separate calls and do not come from the order.
 */
package com.valrelia.client.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrelia.client.app.R;
import com.valrelia.client.app.beans.order.Order;
import com.valrelia.client.app.utils.Utils;

/**
 * The card of an order's driver: picture, name, car number, stars and score.
 */
public class DriverInfoView extends LinearLayout {

	/**
	 * Star ids in lighting order, so the first star lit is R.id.one.
	 */
	private static final int[] STARS = { R.id.one, R.id.two, R.id.three, R.id.four, R.id.five };

	private ImageView mAvatar;
	private TextView mName;
	private TextView mCarNumber;
	private TextView mScore;

	public DriverInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.view_driver_info, this);
		mAvatar = (ImageView) findViewById(R.id.driver_avatar);
		mName = (TextView) findViewById(R.id.driver_name);
		mCarNumber = (TextView) findViewById(R.id.driver_car_number);
		mScore = (TextView) findViewById(R.id.driver_score);
	}

	public void showDriverInfo(Order order) {
		mName.setText(order.getDriverName());
		mCarNumber.setText(order.getCarNumber());
		// A null avatar leaves the last picture in place, and so does an empty one inside
		// showImageBitmap.
		if (order.getDriverAvatar() != null) {
			Utils.showImageBitmap(order.getDriverAvatar(), mAvatar, null);
		}
	}

	/** Lights the first stars up to the star rounded to a whole one, and dims the rest. */
	public void showStar(float star) {
		// Example: 3.5 rounds to 4 lit stars; anything below 0.5 lights none, and 4.5 or more
		// lights all five.
		int lit = Math.round(star);
		for (int i = 0; i < STARS.length; i++) {
			findViewById(STARS[i]).setBackgroundResource(i < lit ? R.drawable.start_selected
					: R.drawable.start_unselected);
		}
	}

	public void showScore(float score) {
		// Float text keeps a decimal, so a score of 5 shows as "5.0分".
		mScore.setText(score + "分");
	}
}
