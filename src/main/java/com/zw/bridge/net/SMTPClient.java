/*
 * Sends one email over authenticated SMTP to a fixed group of recipients, with one file attached.
 * Host and password come from system properties and fall back to built-in defaults, while the
 * sender and account name are fixed.
 */
package com.zw.bridge.net;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.mail.EmailAttachment;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.MultiPartEmail;

public class SMTPClient {
	
	/**
	 * Read once for each instance from the smtp.host system property.
	 */
	private String hostName = System.getProperty("smtp.host", "203.0.113.20");
	private String accountName = "SMTP_USER";
	private String accountPassword = System.getProperty("smtp.password", "SMTP_PASSWORD");
	private String fromAddress = "reports@mail.example";
	private String fromName = "Sample VAS";
	
	/**
	 * Maps each recipient address to its display name; it is static and filled once when the class
	 * loads.
	 */
	private static Map<String, String> sendto = new HashMap<String, String>();
	
	static {
		sendto.put("recipient1@mail.example", "Recipient One");
		sendto.put("recipient2@mail.example", "Recipient Two");
		sendto.put("recipient3@mail.example", "Recipient Three");
		sendto.put("recipient4@mail.example", "Recipient Four");
		sendto.put("recipient5@mail.example", "Recipient Five");
		sendto.put("recipient6@mail.example", "Recipient Six");
		sendto.put("recipient7@mail.example", "Recipient Seven");
		sendto.put("recipient8@mail.example", "Recipient Eight");
	}
	
	
	/**
	 * Uses a fixed report subject.
	 */
	public boolean send(String filename){
		return send(filename, "Data Bundles Management Report");
	}
	
	/**
	 * Returns true only after send completes, and false when any EmailException is thrown during
	 * setup or sending.
	 */
	public boolean send(String filename, String subject){
		
		// Create the email message
	    MultiPartEmail email = new MultiPartEmail();
	    email.setHostName(hostName);
	    email.setAuthentication(accountName, accountPassword);
	    
		try {
			
			email.setFrom(fromAddress, fromName);
			
			// A HashMap gives no fixed order for the To list.
			for (String emailAddress : sendto.keySet()) {
				email.addTo(emailAddress, sendto.get(emailAddress));
			}
			
		    email.setSubject(subject);
		    
		    // set the message body
		    String msg = "Please find attached " + subject;
		    email.setMsg(msg);
		
		    // create the attachment
		    EmailAttachment attachment = new EmailAttachment();
		
		    // The same filename string is used as the path to read and as the attachment's
		    // description and name.
		    attachment.setPath(filename);
		    attachment.setDisposition(EmailAttachment.ATTACHMENT);
		    attachment.setDescription(filename);
		    attachment.setName(filename);
		
		    // add the attachment
		    email.attach(attachment);
		
		    // send the email
		    email.send();
		    
			System.out.println("Sent");
			return true;
			
		} catch (EmailException e) {
			
			e.printStackTrace();
		}
		return false;
	}
	
	public static void main(String[] args) {
		
		
	}
}
