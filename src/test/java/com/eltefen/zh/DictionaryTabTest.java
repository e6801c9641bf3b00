package com.eltefen.zh;

import static org.junit.Assert.assertEquals;

import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DictionaryTabTest {

	@Test
	public void translateShowsMeaning() {
		DictionaryActivity activity = TestSupport.start(null);
		TextView input = activity.findViewById(R.id.input_text_view);
		input.setText("run");
		activity.findViewById(R.id.button_translate).performClick();
		TestSupport.idle();
		assertEquals("跑", ((TextView) activity.findViewById(R.id.output_view)).getText().toString());
	}
}
