/*
 * Declares no members; all its behavior is inherited from PinActivity.
 */
package com.talterel.android;

import com.talterel.android.tools.PinActivity;

public class ActPushReceiver extends PinActivity {

}
