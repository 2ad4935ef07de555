// Stand-in for the Crashlytics kit of the crash-reporting service: a plain kit that reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Empty, unlike the real Crashlytics, which offers static calls such as logException.
 */
public class Crashlytics extends Kit {
}
