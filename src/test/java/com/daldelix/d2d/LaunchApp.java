/*
 * Starts MainActivity under Robolectric with the optional action property. It prints the app
 * label, the loaded page URL and what Native.action() hands over, and asserts nothing.
 */
package com.daldelix.d2d;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The README's start command, not part of the test run: starts MainActivity as the launcher
 *  does, with the action given as -Daction=... (none: a plain launch), and prints what the page
 *  gets. */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
  @Test public void launch() {
    // Without -Daction the property is null, the same as a plain launcher start.
    MainActivity a = MainActivityTest.start(System.getProperty("action")).get();
    System.out.println("app:    " + MainActivity.appName(a));
    System.out.println("page:   " + shadowOf(a.web).getLastLoadedUrl());
    System.out.println("action: \"" + MainActivityTest.bridge(a).action() + "\"");
  }
}
