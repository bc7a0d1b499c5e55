/*
 * Follows a signed-in new user through both profile steps. Step one takes a name and sex; step two
 * takes home and office addresses picked through the address search screen, plus whether the user
 * has a car. Submitting stores everything on the test server and in the account, then restarts
 * from the splash. pick() plays the start-for-result round trip by hand: it launches the search
 * from the intent step two asked for and delivers the search's result back. The second test shows
 * step one refusing names outside two to five Chinese characters.
 */
package com.valrelia.client.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valrelia.client.app.AppTestBase;
import com.valrelia.client.app.KKApplication;
import com.valrelia.client.app.R;
import com.valrelia.client.app.activitys.SpalashActivity;
import com.valrelia.client.app.activitys.account.ProfileFillStep1Activity;
import com.valrelia.client.app.activitys.account.ProfileFillStep2Activity;
import com.valrelia.client.app.activitys.address.AddressSearchActivity;
import com.valrelia.client.app.api.Address;
import com.valrelia.client.app.app.KKAppProxy;
import com.valrelia.client.app.view.CanClearEditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** Issue 3, job 6: a new user fills in the profile in two steps. */
public class ProfileFillTest extends AppTestBase {

	private static final String NEW_USER = "13912345678";

	/** Taps the address field, finds the place in the search screen and picks the first row. */
	private void pick(ProfileFillStep2Activity step2, int field, String place) throws Exception {
		step2.findViewById(field).performClick();
		// Robolectric only records the start, so the search activity is launched from that same
		// intent with its extras.
		IntentForResult asked = shadowOf(step2).getNextStartedActivityForResult();
		AddressSearchActivity search = launch(asked.intent);
		((CanClearEditText) search.findViewById(R.id.edt_input)).setText(place);
		search.findViewById(R.id.btn_search).performClick();
		ListView list = (ListView) search.findViewById(R.id.lv_address_list);
		waitFor(() -> list.getAdapter().getCount() > 0);
		shadowOf(list).performItemClick(0);
		// The result goes back with the requesting intent so step two matches it to its request;
		// the search's own result code and intent are passed through unchanged.
		shadowOf(step2).receiveResult(asked.intent, shadowOf(search).getResultCode(),
				shadowOf(search).getResultIntent());
	}

	@Test
	public void fillsInTheProfile() throws Exception {
		signIn(NEW_USER);
		ProfileFillStep1Activity step1 = launch(ProfileFillStep1Activity.class);
		((CanClearEditText) step1.findViewById(R.id.edt_name)).setText("王芳");
		step1.findViewById(R.id.rb_female).performClick();
		// Female is stored on the server as sex 1, as checked below.
		step1.findViewById(R.id.btn_next).performClick();

		ProfileFillStep2Activity step2 = follow();
		pick(step2, R.id.edt_home_address, "国贸");
		pick(step2, R.id.edt_office_address, "中关村");
		assertEquals("国贸", ((TextView) step2.findViewById(R.id.edt_home_address)).getText().toString());
		step2.findViewById(R.id.rb_self_car_yes).performClick();
		step2.findViewById(R.id.btn_next).performClick();
		// The submit goes to the server asynchronously, so stored values are read only after step
		// two has finished.
		waitFor(() -> step2.isFinishing());

		JsonObject stored = server.user(NEW_USER);
		assertEquals("王芳", stored.get("name").getAsString());
		assertEquals(1, stored.get("sex").getAsInt());
		assertEquals(1, stored.get("self_car").getAsInt());
		// The home address keeps the latitude 39.9088 that the search result carried.
		assertEquals("39.9088", stored.getAsJsonObject("home_address").getAsJsonObject("location").get("lat").getAsString());
		assertEquals("中关村", stored.getAsJsonObject("office_address").get("name").getAsString());
		KKAccount account = KKAppProxy.getProxy().getAccountManager().getAccount();
		assertEquals("王芳", account.getName());
		assertEquals("国贸", new Address(account.getHomeAddress()).getName());
		// A finished profile restarts the app from the splash screen.
		assertEquals(SpalashActivity.class.getName(),
				shadowOf(KKApplication.getInstance()).getNextStartedActivity().getComponent().getClassName());

		// logging in again brings the addresses back in the form the profile screens wrote
		signIn(NEW_USER);
		account = KKAppProxy.getProxy().getAccountManager().getAccount();
		// The office address read back from a fresh sign-in keeps its longitude as the string
		// 116.3162.
		assertEquals("116.3162", new Address(account.getOfficeAddress()).getLocation().lng);
		assertEquals("国贸", new Address(account.getHomeAddress()).getName());

		// the profile's first step shows the stored sex
		step1 = launch(ProfileFillStep1Activity.class);
		// Step one, opened again, checks the female button from the stored sex 1 and leaves male
		// unchecked.
		assertTrue(((RadioButton) step1.findViewById(R.id.rb_female)).isChecked());
		assertFalse(((RadioButton) step1.findViewById(R.id.rb_male)).isChecked());
	}

	@Test
	public void nameMustBeTwoToFiveChineseCharacters() throws Exception {
		signIn(NEW_USER);
		ProfileFillStep1Activity step1 = launch(ProfileFillStep1Activity.class);
		step1.findViewById(R.id.btn_next).performClick();
		assertEquals("请输入姓名", ShadowToast.getTextOfLatestToast());
		// Each name breaks the rule a different way: one character, a digit, Latin letters, six
		// characters; all get the same toast.
		for (String name : new String[] { "王", "王芳2", "Wang", "欧阳娜娜娜娜" }) {
			((CanClearEditText) step1.findViewById(R.id.edt_name)).setText(name);
			step1.findViewById(R.id.btn_next).performClick();
			// The name is the assertion message, so a failure shows which name got through.
			assertEquals(name, "姓名限2至5个字，不得包括数字、字母及符号", ShadowToast.getTextOfLatestToast());
		}
		// None of the attempts started step two.
		assertNull(shadowOf(step1).getNextStartedActivity());
	}
}
