// Stand-in for the Google Mobile Ads SDK (AdMob): only the members this app calls. It loads for any
// unit id, answers on the main looper and never reaches a network.
package com.google.android.gms.ads;

import android.app.Activity;

/** The activity full-screen ads are shown in. */
public class AdActivity extends Activity {
}
