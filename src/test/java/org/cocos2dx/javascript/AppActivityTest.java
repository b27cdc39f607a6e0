/*
 * Checks that launching the activity through GameTest leaves the static instance set, the database
 * open, JavaScript enabled in the WebView and the handler created.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AppActivityTest extends GameTest {
    @Test
    public void launchSetsUpTheGame() {
        assertSame(activity, AppActivity.instance);
        assertTrue(activity.db.isOpen());
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertNotNull(activity.handler);
    }
}
