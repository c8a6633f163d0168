/*
 * Push transports; the receiver acts only while the stored type is GCM.
 */
package com.solroro.cloudpush;

public enum PushType
{	
	None,
	GCM
}
