/*
 * Steps GuideInterface's four pages and checks that the current page's dot is the only disabled
 * one. The last page's button then finishes the guide and starts LoginActivity when signed out, or
 * SpalashActivity after a sign-in. leave presses that button and checks where it led.
 */
package com.valrelia.client.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;

import com.valrelia.client.app.AppTestBase;
import com.valrelia.client.app.KKApplication;
import com.valrelia.client.app.R;
import com.valrelia.client.app.activitys.GuideInterface;
import com.valrelia.client.app.activitys.SpalashActivity;
import com.valrelia.client.app.activitys.account.LoginActivity;

import org.junit.Test;

/** Issue 6, job 7: the guide pages, their dots, and where the last page's button leads. */
public class GuideTest extends AppTestBase {

	@Test
	public void dotsFollowThePagesAndTheLastPageLeadsByLoginState() throws Exception {
		GuideInterface guide = launch(GuideInterface.class);
		ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpager);
		LinearLayout dots = (LinearLayout) guide.findViewById(R.id.guide_interface_layout);
		assertEquals(4, pager.getAdapter().getCount());
		for (int page = 0; page < 4; page++) {
			pager.setCurrentItem(page, false);
			idle();
			for (int dot = 0; dot < 4; dot++) {
				// For example, on page 2 dots 0, 1 and 3 are enabled and dot 2 is not.
				assertEquals("page " + page + " dot " + dot, dot != page, dots.getChildAt(dot).isEnabled());
			}
		}
		// After the loop the pager rests on page 3, the last.
		leave(guide, LoginActivity.class);

		signIn(RIDER);
		guide = launch(GuideInterface.class);
		((ViewPager) guide.findViewById(R.id.viewpager)).setCurrentItem(3, false);
		idle();
		// The new guide started on page 0, so it was moved to page 3 before the button is pressed.
		leave(guide, SpalashActivity.class);
	}

	private void leave(GuideInterface guide, Class<?> expected) {
		guide.findViewById(R.id.btn_guide_interface).performClick();
		assertTrue(guide.isFinishing());
		// The next activity is read from the application's record of started activities.
		assertEquals(expected.getName(), shadowOf(KKApplication.getInstance()).getNextStartedActivity()
				.getComponent().getClassName());
	}
}
