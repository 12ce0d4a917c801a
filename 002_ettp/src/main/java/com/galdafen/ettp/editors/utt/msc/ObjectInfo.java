/*
 * Records, for one id, the first and the latest trace elements that refer to it; addReference sets
 * the first only once and replaces the last on every call.
 */
package com.galdafen.ettp.editors.utt.msc;

import com.galdafen.trace.structure.Trace;

public class ObjectInfo {

	public String id;
	public Trace.StructuralElement firstReference = null;
	public Trace.StructuralElement lastReference = null;

	public ObjectInfo(String id) {
		this.id = id;
	}

	public void addReference(Trace.StructuralElement reference) {
		if (this.firstReference == null) {
			this.firstReference = reference;
		}
		this.lastReference = reference;
	}
}
