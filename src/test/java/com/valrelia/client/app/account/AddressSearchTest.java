/*
 * Drives the address search screen from a fixed last known location. Typed characters run a place
 * search whose hits fill the list, while the search button asks the test server. Tapping a row
 * finishes the screen with the chosen place as its result intent. names() reads the adapter's data
 * rather than the list's child views, so it works whether or not rows were laid out.
 */
package com.valrelia.client.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.widget.ListView;

import com.valrelia.client.app.AppTestBase;
import com.valrelia.client.app.KKApplication;
import com.valrelia.client.app.R;
import com.valrelia.client.app.activitys.address.AddressAdapter;
import com.valrelia.client.app.activitys.address.AddressSearchActivity;
import com.valrelia.client.app.view.CanClearEditText;

import org.junit.Test;

/** Issue 3, job 7: finding an address, as the place as you type or the server's suggestions. */
public class AddressSearchTest extends AppTestBase {

	/**
	 * Joins the names of all adapter rows with single spaces, e.g. "北京站 北京西站 北京南站"; an empty
	 * adapter gives an empty string once trimmed.
	 */
	private static String names(ListView list) {
		AddressAdapter adapter = (AddressAdapter) list.getAdapter();
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			out.append(adapter.getData().get(i).getName()).append(' ');
		}
		return out.toString().trim();
	}

	@Test
	public void findsAnAddress() throws Exception {
		Location here = new Location("gps");
		here.setLatitude(39.9087);
		here.setLongitude(116.3975);
		// Set before the launch so a position is in place when the screen starts searching.
		KKApplication.getInstance().setLastKownLocation(here);
		AddressSearchActivity search = launch(AddressSearchActivity.class);
		CanClearEditText keyword = (CanClearEditText) search.findViewById(R.id.edt_input);
		ListView list = (ListView) search.findViewById(R.id.lv_address_list);

		// each keystroke is a place search in the city that reverse geocoding gave
		keyword.getEditText().append("北");
		// Each idle() runs the search queued by the keystroke before the next character is
		// appended.
		idle();
		keyword.getEditText().append("京");
		idle();
		assertEquals("北京站 北京西站 北京南站", names(list));
		keyword.getEditText().append("东");
		idle();
		// A keyword with no hits empties the list and shows the no-data view instead of keeping
		// the earlier rows.
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, search.findViewById(R.id.view_no_data).getVisibility());

		// the search button asks the server, which also matches the address
		keyword.setText("朝阳");
		search.findViewById(R.id.btn_search).performClick();
		// The server's reply comes back off the main thread, so the test polls for rows instead of
		// asserting right after the click.
		waitFor(() -> list.getAdapter().getCount() > 0);
		assertEquals("国贸 三里屯 望京 奥林匹克公园", names(list));

		keyword.setText("");
		search.findViewById(R.id.btn_search).performClick();
		// An empty keyword clears the list without a request, so it is checked straight after the
		// click with no wait.
		assertEquals(0, list.getAdapter().getCount());

		keyword.setText("国贸");
		search.findViewById(R.id.btn_search).performClick();
		waitFor(() -> list.getAdapter().getCount() > 0);
		// Picking the first row must finish the screen with RESULT_OK; the coordinates come back
		// as strings, not numbers.
		shadowOf(list).performItemClick(0);
		assertTrue(search.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
		Intent picked = shadowOf(search).getResultIntent();
		assertEquals("国贸", picked.getStringExtra("name"));
		assertEquals("39.9088", picked.getStringExtra("lat"));
		assertEquals("116.4609", picked.getStringExtra("lng"));
		assertEquals("北京市朝阳区建国门外大街1号", picked.getStringExtra("address"));
	}
}
