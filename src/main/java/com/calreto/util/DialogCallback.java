/*
 * Gets told which button of AMGUtil's confirm dialog was pressed.
 */
package com.calreto.util;

public interface DialogCallback
{
	void onClickOK();

	void onClickNO();
}
