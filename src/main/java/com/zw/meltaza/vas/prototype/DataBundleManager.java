/*
 * Loads two bundle price maps, live and test, from the database once at construction and serves
 * them by integer id. It returns either newline-joined narration text or single price entries.
 * String ids are reduced to their digits before lookup.
 */
package com.zw.meltaza.vas.prototype;

import com.zw.meltaza.domain.DataBundlePrice;

import java.util.Map;

import zw.co.meltaza.db.DBAdapter;

public class DataBundleManager {

	private Map<Integer, DataBundlePrice> prices;
	private Map<Integer, DataBundlePrice> testPrices;
	
	
	public DataBundleManager(){
		
		prices = DBAdapter.getDataBundlePriceList(Boolean.FALSE);
		testPrices = DBAdapter.getDataBundlePriceList(Boolean.TRUE);
		
	}
	
	public String getPriceList(Boolean isCarrierSMS, Boolean isTest){
		String priceList = "";
		
		// Reads keys 0 through 6 in order from the test or live map, one narration per line.
		for(int i=0; i<7; i++){
			priceList += (isTest? testPrices.get(i).getBundleNarration() : prices.get(i).getBundleNarration()) + "\n";
		}
		return priceList;
	}
	
	public String getPriceList(Boolean isCarrierSMS){
		String priceList = "";
		
		for(Integer id: prices.keySet()){
			priceList += prices.get(id).getBundleNarrationSMS() + "\n";
		}
		return priceList;
	}
	
	public DataBundlePrice getPriceFor(Integer id, Boolean isTest){
		return (isTest? testPrices : prices).get(id);
	}
	
	public DataBundlePrice getPriceFor(String id, Boolean isTest){
		return (isTest? testPrices : prices).get(this.getId(id));
	}
	
	
	/**
	 * Keeps only digit characters and parses them, so "b12x3" gives 123; input with no digits or
	 * too many to fit an int ends in the catch and gives 0.
	 */
	private Integer getId(String id){
		try{
			String result = "";
			for(int i=0; i<id.length(); i++){
				if(Character.isDigit(id.charAt(i))){
					result += id.charAt(i);
				}
			}
			return Integer.parseInt(result);
		}
		catch(Exception e){
			return 0;
		}
	}
	
	public static void main(String[] args) {
		

	}

}
