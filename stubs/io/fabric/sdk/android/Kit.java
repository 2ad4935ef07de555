// Stand-in for the Fabric SDK's Kit (the crash-reporting service is not rebuilt here).
package io.fabric.sdk.android;

public abstract class Kit {
}
