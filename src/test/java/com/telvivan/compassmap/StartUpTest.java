/*
 * Launches the app once and checks that the map is set with my-location on, the compass view is
 * laid out, and the note about Google Maps opens as a dialog.
 */
package com.telvivan.compassmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartUpTest extends AppTest {

    @Test
    public void launchShowsMapCompassAndStartNote() {
        launch();
        assertNotNull(activity.map);
        assertTrue(activity.map.myLocationEnabled);
        assertTrue(activity.compassView.getWidth() > 0);
        assertTrue(dialog().isShowing());
        assertEquals(context.getString(R.string.note_about_google_maps), title(dialog()));
    }
}
