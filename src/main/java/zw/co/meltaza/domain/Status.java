/*
 * Lifecycle states as a serializable enum; the shown code defines no transitions between them.
 */
package zw.co.meltaza.domain;

import java.io.Serializable;

public enum Status implements Serializable {
	
	NEW, PROCESSED, REJECTED, DELETED, SENT, SAF;

}
