// Stand-in for the ad SDK's entry point: initialization completes at once.
package com.google.android.gms.ads;

import adinit.InitCompleteListener;
import adinit.InitStatus;
import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, InitCompleteListener listener) {
        listener.onComplete(new InitStatus());
    }
}
