/*
 * Builds a PDU processor for a session and its key.
 */
package zw.co.meltaza.smsc.processors;

public interface PDUProcessorFactory {

	PDUProcessor createPDUProcessor(SMSCSession session, PDUProcessorKey key);
	
}
