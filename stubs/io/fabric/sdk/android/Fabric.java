// Stand-in for the Fabric SDK, which no registry here serves: the member that the app calls,
// starting nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, Object... kits) { }
}
