/*
 * Maps a service to its root USSD menu text, or to null when the service has no menu.
 */
package zw.co.meltaza.domain;

import zw.co.meltaza.shared.dto.ServiceDTO;

/**
 * Root USSD menus per service.
 *
 */
public class USSDMenus {
	
	public static String getRootMenu(ServiceDTO service){
		
		switch(service){
		
		case USAGE_PROMOTION:
			return "Press 1 to select the special number you want to call for free\n" +
					"Press 2 to unsubscribe from this promotion\n" +
					"Press 3 to change the special number";
			
		case DATA_BUNDLE_PROMOTION:
			return "Please select either 1 or 2\n" +
					"1. Balance enquiry \n" +
					"2. Buy my bundle";
		
		// Any other service yields null, so callers must check for it before displaying the menu.
		default:
			return null;
		}
	}
}
