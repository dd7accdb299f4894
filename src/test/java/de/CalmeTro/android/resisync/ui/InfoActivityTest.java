/*
 * Opens InfoActivity and checks that its info text contains the version name and code in the form
 * 6.3.0-R(77).
 */
package de.CalmeTro.android.resisync.ui;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import de.CalmeTro.android.resisync.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {
    @Test
    public void showsTheVersion() {
        InfoActivity activity = Robolectric.setupActivity(InfoActivity.class);
        String text = ((TextView) activity.findViewById(R.id.info_text)).getText().toString();
        assertTrue(text, text.contains("6.3.0-R(77)"));
    }
}
