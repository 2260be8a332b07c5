/*
 * Drives a fixed-length USSD dialogue whose progress is stored in the database. process looks up
 * the session row: an existing one logs the answer under its current counter and advances it,
 * while a new one is created for a known short code at counter 0. Short code 175 then gets screen
 * text from getResponse, keyed by that counter; any other code keeps the default error payload.
 * All queries share the connection behind the single Statement made in dbInit, so that must
 * succeed before process is called.
 */
package com.zw.meltaza.vas.prototype;

import com.zw.meltaza.domain.DataBundlePrice;
import com.zw.meltaza.vas.prototype.dto.USSDResponse;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import zw.co.meltaza.db.DBAdapter;
import zw.co.meltaza.pps.client.PPSAdapter;
import zw.co.meltaza.util.TransactionFailedException;

/**
 * Prototype USSD builder. This is a request - response few screen USSD application.
 *
 */
public class USSDApplication {

	/**
	 * Statement
	 */
	private Statement stmt;
	private DataBundleManager dataBundleManager;
	private PPSAdapter ppsAdapter;
	
	public USSDApplication(){
		dbInit();		
		dataBundleManager = new DataBundleManager();
		ppsAdapter = new PPSAdapter();
	}
	
	public USSDResponse process(String mobileNumber, String shortCode, String sessionId, String[] splitMessage){
		
		// Current millis plus one, as text, used as the transaction id for the balance lookup and
		// its log entry.
		String uuid = (System.currentTimeMillis()+1) + "";
		
		//Response
		USSDResponse response = new USSDResponse();
		response.setMobileNumber(mobileNumber);
		response.setShortCode( shortCode );
		response.setSessionId( sessionId );
		//default answer
		response.setPayload( "81 " + sessionId + " 0 Sorry an error occured. Please try again." );	
		
		// Chooses between the closing 81 payload form and the continuing 72 form further down.
		boolean closeSession = false;
				
		String ussdAnswer = "";		
		// Elements from index 7 on are joined with single spaces, keeping a trailing space; an
		// array of 8 or fewer elements gives an empty answer.
		if(splitMessage != null){
			int i= 0;
			for(String s: splitMessage){
				if(i>6){
					ussdAnswer += s + " " ;
				}
				i+=1;
			}
		}
		
		ussdAnswer = ussdAnswer.replace("'", " ");
		
		Integer responseCounter = null;
		Integer noOfResponses = null; 
		String serviceId = null;
		
		String sql = "";
		sql += " SELECT responseCounter, noOfResponses, serviceId ";
		sql += " FROM ussdSessions ";
		sql += " WHERE mobileNumber = ?";
		sql += "   AND shortCode = ?";
		sql += "   AND sessionId = ?";		
		
		PreparedStatement ps = null;
		try {
			
			System.out.println(sql);
			ps = stmt.getConnection().prepareStatement(sql);
			ps.setString(1, mobileNumber);
			ps.setString(2, shortCode);
			ps.setString(3, sessionId);
			ResultSet rs = ps.executeQuery();
		
			if( rs.next() ){
				
				responseCounter = rs.getInt("responseCounter");
				noOfResponses = rs.getInt("noOfResponses");
				serviceId = rs.getString("serviceId");				
				
				//Log ussd answer
				sql = " INSERT INTO ussdAnswers (dateAnswered, mobileNumber, shortCode, serviceId, sessionId, responseId, answer, status ) ";
				sql += " VALUES (now(),?,?,?,?,?,?,'Open')";
				System.out.println(sql);
				ps.close();
				ps = stmt.getConnection().prepareStatement(sql);
				ps.setString(1, mobileNumber);
				ps.setString(2, shortCode);
				ps.setString(3, serviceId);
				ps.setString(4, sessionId);
				// The answer is logged under the counter before it is incremented, so responseId 0
				// holds the reply to the first menu, which getResponse case 2 reads back.
				ps.setInt(5, responseCounter);
				ps.setString(6, ussdAnswer);
				ps.executeUpdate();
				
				responseCounter += 1;
				sql = "UPDATE ussdSessions SET responseCounter = " + responseCounter;
				sql += " WHERE mobileNumber = ?";
				sql += "   AND shortCode = ?";
				sql += "   AND sessionId = ?";				
				ps.close();
				ps = stmt.getConnection().prepareStatement(sql);
				ps.setString(1, mobileNumber);
				ps.setString(2, shortCode);
				ps.setString(3, sessionId);
				ps.executeUpdate();
				
				System.out.println("ussdAnswer = *"+ ussdAnswer+"*");
				
				// With 5 responses, the reply given at counter 3 raises it to 4 = 5-1 and closes
				// the session. A "q" reply closes early and jumps to 4, which getResponse answers
				// with its default restart prompt.
				if( responseCounter == (noOfResponses-1) || "q".equalsIgnoreCase(ussdAnswer.trim()) ){
					
					System.out.println("Closing session.");
					
					sql = "UPDATE ussdSessions SET status = 'Closed', dateClosed = now() ";
					sql += " WHERE mobileNumber = ?";
					sql += "   AND shortCode = ?";
					sql += "   AND sessionId = ?";					
					ps.close();
					ps = stmt.getConnection().prepareStatement(sql);
					ps.setString(1, mobileNumber);
					ps.setString(2, shortCode);
					ps.setString(3, sessionId);
					ps.executeUpdate();
					
					//Jump to the last response
					responseCounter = noOfResponses-1;
					closeSession = true;
				}
								
			}
			else{
				sql = " SELECT serviceId ";
				sql += " FROM ussdServices ";
				sql += " WHERE shortCode = ?";				
				System.out.println(sql);
				ps.close();
				ps = stmt.getConnection().prepareStatement(sql);
				ps.setString(1, shortCode);
				rs = ps.executeQuery();
				if( rs.next() ){
					
					serviceId = rs.getString("serviceId");
					// Every new session gets 5 responses and starts at counter 0, which shows the
					// main menu.
					noOfResponses = 5;
					
					sql = " INSERT INTO ussdSessions(dateCreated, status, mobileNumber, shortCode, sessionId, serviceId, responseCounter, noOfResponses ) ";
					sql += " VALUES (now(),'Open',?,?,?,?,0,"+noOfResponses+")";					
					System.out.println(sql);
					ps.close();
					ps = stmt.getConnection().prepareStatement(sql);
					ps.setString(1, mobileNumber);
					ps.setString(2, shortCode);
					ps.setString(3, sessionId);
					ps.setString(4, serviceId);
					ps.executeUpdate();
					
					responseCounter = 0;
				}
				else{
					// Returns at once for an unregistered short code; the finally block still
					// closes the statement.
					response.setPayload( "81 " + sessionId + " 0 No service is on short code " + shortCode + " at the moment." );
					return response;
				}
			}
			
			// For other short codes the session rows are still written, but the payload stays the
			// default error text.
			if( "175".equals(shortCode.trim()) ){
				
				String payload = getResponse( uuid, responseCounter, ussdAnswer, mobileNumber, sessionId );
				// Screen text uses "|" as a line separator, which becomes a newline here.
				payload = payload.replace("|", "\n");			
				
				if( closeSession )
					payload = "81 " + sessionId + " 0 " + payload + ".";
				else
					payload = "72 " + sessionId + " 30000 0 " + payload + ".";
				
				response.setPayload( payload );	
			}
		} catch (SQLException e) {			
			e.printStackTrace();
		} finally {
			try {
				if (ps != null) ps.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		
		return response;
	}
	
	/**
	 * Counter 0 gives the main menu, 1 handles the main menu choice, 2 handles the bundle choice,
	 * and any higher counter gives the restart prompt.
	 */
	private String getResponse(String uuid, Integer responseCounter, String ussdAnswer, String msisdn, String sessionId){
		String payload = "";
		ussdAnswer = ussdAnswer.trim();
		System.out.println("ussdAnswer = '"+ ussdAnswer +"'");
		switch( responseCounter ){
		case 0:
			payload = "1. Balance enquiry |  2. Buy my bundle";
			break;
		case 1:
			try{
				// A non-numeric answer throws here and is turned into "Invalid answer." by the
				// outer catch.
				int answer = Integer.parseInt( ussdAnswer );
				switch(answer){
				case 1:
					//Do balance enquiry via pps
					
					Map<String, BigDecimal> balances = null;
					try{
						//get balances
						balances  = ppsAdapter.getBalance(uuid, msisdn);
					
					} catch (TransactionFailedException e) {					
						return "Balance enquiry failed: " + e.getMessage();
					}
					
					// Balances under "Core" and "Gprs_usd" are rounded half-up to two places, so
					// 1.005 becomes 1.01. A missing key throws, and the outer catch turns that
					// into "Invalid answer."
					BigDecimal voiceBalance = balances.get("Core").setScale(2, BigDecimal.ROUND_HALF_UP);
					BigDecimal dataBalance = balances.get("Gprs_usd").setScale(2, BigDecimal.ROUND_HALF_UP);
					
					DBAdapter.log(stmt, uuid, msisdn, "", "balanceEnquiry", null, "V="+ voiceBalance + "|D=" + dataBalance);
					
					return "Your airtime bal = " + voiceBalance + "usd. Your data bal = " + dataBalance + "usd " +
							"exp on dd/mm/yy. " +
							"GPRS= XXmb " +
							"exp on dd/mm/yy.";
				case 2:
					//Process bundle purchase
					payload = dataBundleManager.getPriceList(false, false);
					break;
				default:
					payload = "Invalid answer.";
					break;	
				}
			}catch(Exception e){
				payload = "Invalid answer.";
			}
			break;
		case 2:
			//The previous answer, to the first menu
			try(PreparedStatement ps = stmt.getConnection().prepareStatement("SELECT answer FROM ussdAnswers WHERE mobileNumber = ? AND sessionId = ? AND responseId = 0")){
				ps.setString(1, msisdn);
				ps.setString(2, sessionId);
				ResultSet rs = ps.executeQuery();
				rs.next();
				// A missing row, or an answer that is not a number, throws and leads to "Invalid
				// answer."
				Integer previousAnswer = Integer.valueOf(rs.getString("answer").trim());
				switch( previousAnswer ){
				
				case 2:						
					Integer bundleId = null;
					try{
						bundleId = Integer.parseInt(ussdAnswer);
					}
					catch(Exception e){
						return "Invalid selection. Please re-subscribe to any bundle 1 – 6 for much cheaper rates.";
					}
					// The chosen id is looked up in the test price map; an id absent there returns
					// the re-subscribe message.
					DataBundlePrice price = dataBundleManager.getPriceFor(bundleId, true);
					if( price == null )
						return "Invalid selection. Please re-subscribe to any bundle 1 – 6 for much cheaper rates.";
					break;
				default:					
					return "Invalid answer";
				}
			}catch(Exception e){
				return "Invalid answer.";
			}

			payload = "You have bought the XXmb bundle charged at rate of $x.x/mb. " +
				"Your bal = 0.00usd exp on dd/mm/yy. GPRS= XXmb exp on dd/mm/yy. ";
			break;
			// Reached when the counter is 3 or more, including after a "q" jump.
			default:
				payload = "Dial *175# to start again.";
				break;		
		}
		return payload;
	}
	
	/**
	 * If this fails, only a message is printed and stmt stays null.
	 */
	private void dbInit(){
		try{
			//Get the DBManager
			Connection conn = DBAdapter.getConnection();
			//Statement
			stmt = conn.createStatement();
		}
		catch(Exception e){
			System.out.println("Database error - " + e.getMessage() );
		}
	}
		
}
