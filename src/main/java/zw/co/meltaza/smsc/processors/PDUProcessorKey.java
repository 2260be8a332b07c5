/*
 * Identifies a processor by system id and bind type, with the system id compared without regard to
 * case.
 */
package zw.co.meltaza.smsc.processors;

public class PDUProcessorKey implements Comparable {

	private String systemId;
    private Integer bindType;

    public PDUProcessorKey(String systemId, Integer bindType) {
        this.systemId = systemId;
        this.bindType = bindType;
    }


    public String getSystemId() {
        return systemId;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public Integer getBindType() {
        return bindType;
    }

    public void setBindType(Integer bindType) {
        this.bindType = bindType;
    }

    public int compareTo(Object other) {
        PDUProcessorKey pduProcessorKey = (PDUProcessorKey)other;

        // Returns 0 only when the system ids match ignoring case and the bind types are equal, and
        // -1 otherwise. Both fields must be non-null.
        if(this.systemId.equalsIgnoreCase(pduProcessorKey.getSystemId()) && this.bindType.equals(pduProcessorKey.getBindType()))
            return 0;
        else
        	return -1;
    }

    public boolean equals(Object other) {
        return other instanceof PDUProcessorKey && compareTo(other) == 0;
    }

    public int hashCode() {
        // Lower-casing keeps the hash equal for ids such as "ABC" and "abc", which equals treats
        // as the same key.
        return systemId.toLowerCase().hashCode() * 31 + bindType.hashCode();
    }
}
