/*
 * Keeps a list of `PDUProcessor` objects in a `Vector` with no duplicates. Every operation locks
 * that vector, so the membership check and insert in `add` happen as one step.
 */
package zw.co.meltaza.smsc.processors;

import java.util.Vector;

public class PDUProcessorSet {
	private Vector processors = null;

	public PDUProcessorSet() {
		this.processors = new Vector();
	}

	public PDUProcessorSet(int initSize) {
		this.processors = new Vector(initSize);
	}

	public void add(PDUProcessor processor) {
		synchronized(this.processors) {
			// Duplicates are judged by `equals`, so adding the same handler twice keeps one entry.
			if(!this.processors.contains(processor))
				this.processors.add(processor);
		}
	}

	public void remove(PDUProcessor processor) {
		synchronized(this.processors) {
			this.processors.remove(processor);
		}
	}

	public int count() {
		synchronized(this.processors) {
			return this.processors.size();
		}
	}

	/**
	 * The index is unboxed, so a null index throws `NullPointerException`. An index out of range
	 * throws `ArrayIndexOutOfBoundsException`.
	 */
	public PDUProcessor get(Integer idx) {
		synchronized(this.processors) {
			return (PDUProcessor)this.processors.get(idx);
		}
	}
}
