/*
 * Checks FeedbackActivity: the text is trimmed before it is sent and kept by the server, a text of
 * spaces is refused with a toast and nothing is sent, and the field keeps no more than 500
 * characters.
 */
package com.valrelia.client.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.valrelia.client.app.AppTestBase;
import com.valrelia.client.app.R;
import com.valrelia.client.app.activitys.FeedbackActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Issue 6, job 4: feedback goes to the server; an empty text is refused. */
public class FeedbackTest extends AppTestBase {

	@Test
	public void feedbackIsSentAndKept() throws Exception {
		signIn(RIDER);
		FeedbackActivity feedback = launch(FeedbackActivity.class);
		((EditText) feedback.findViewById(R.id.content)).setText("  希望多开几条线路  ");
		// the soft keyboard's action button, which comes with no key event
		((EditText) feedback.findViewById(R.id.content)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		feedback.findViewById(R.id.submitBtn).performClick();
		waitFor(feedback::isFinishing);
		// The server keeps the text without its leading and trailing spaces.
		assertEquals(Arrays.asList("希望多开几条线路"), server.feedback());
		assertEquals("反馈成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emptyTextIsRefusedAndLongTextIsCut() throws Exception {
		signIn(RIDER);
		FeedbackActivity feedback = launch(FeedbackActivity.class);
		EditText content = (EditText) feedback.findViewById(R.id.content);
		// Spaces only count as empty, so the submit is refused.
		content.setText("   ");
		feedback.findViewById(R.id.submitBtn).performClick();
		idle();
		assertEquals("请输入您的宝贵意见", ShadowToast.getTextOfLatestToast());
		assertFalse(feedback.isFinishing());
		assertTrue(server.feedback().isEmpty());

		char[] longText = new char[520];
		Arrays.fill(longText, '好');
		content.setText(new String(longText));
		// Of the 520 characters set, the field keeps 500.
		assertEquals(500, content.length());
	}
}
