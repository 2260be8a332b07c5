/*
 * Holds one private subscriber number field, with no accessors or methods.
 */
package zw.co.meltaza.domain;

public class Account {
		
	private String msisdn;
	
}
