/*
 * Callback for showing no-connection and general error dialogs.
 */
package com.talterel.android.tools;

public interface DialogShower
{
	public void showNotConnectedDialog();
	public void showSomethingWrongDialog();
}
