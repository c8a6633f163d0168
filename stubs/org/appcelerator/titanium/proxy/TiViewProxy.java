/*
 * Plain stand-in for the Titanium SDK's TiViewProxy (outside code that no registry serves), with
 * only the member the library calls: a proxy with no properties set. Kept out of the library jar.
 */
package org.appcelerator.titanium.proxy;

public class TiViewProxy {
	public Object getProperty(String name) {
		return null;
	}
}
