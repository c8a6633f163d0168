/*
 * Plain stand-in for the Titanium SDK's TiUIView (outside code that no registry serves): a proxy's
 * native view, with only the members the library calls. Kept out of the library jar.
 */
package org.appcelerator.titanium.view;

import android.view.View;

import org.appcelerator.titanium.proxy.TiViewProxy;

public class TiUIView {
	private View nativeView;

	public TiUIView(TiViewProxy proxy) {
	}

	public View getNativeView() {
		return nativeView;
	}

	public void setNativeView(View view) {
		nativeView = view;
	}
}
