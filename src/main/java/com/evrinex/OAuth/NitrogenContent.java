/*
 * Base type of storage listing entries; both kind tests answer false unless overridden.
 */
package com.evrinex.OAuth;

public class NitrogenContent {
	public NitrogenContent() {
		
	}
	
	public boolean isFolder() {
		return false;
	}
	
	public boolean isFile() {
		return false;
	}
}
