/*
 * Builds a fixed 10 by 10 by 10 grid of menu text when constructed, with prompts for statements,
 * claims and premium payment placed at chosen index triples; cells not assigned stay null.
 */
package com.zw.meltaza.domain;

public class Matrix3D 
{
	private String matrix[][][] = new String[10][10][10];
	
	public Matrix3D()
	{
		initMatrix ();
	}

	/**
	 * Statements run in order, so where two of them write the same cell, the later text is the one
	 * kept.
	 */
	private void initMatrix ()
	{
		// level 1
		matrix[0][0][0] = "Request Statement";
		matrix[0][0][1] = "Claim";
		matrix[0][0][2] = "Pay Premium";
		matrix[0][0][3] = "Exit";

		// level 2
		matrix[0][1][0] = "Enter your name";
		matrix[0][2][0] = "Enter your policy number";
		matrix[0][3][0] = "Thank you. Your statement will be mailed to you shortly.";
		matrix[0][0][1] = "Enter your name";
		matrix[0][1][1] = "Enter your policy number";
		matrix[0][2][1] = "Thank you. Your claim results will be mailed to you shortly.";
		matrix[0][0][2] = "Enter your name";
		matrix[0][1][2] = "Enter your policy number";
		matrix[0][2][2] = "Pay from:";
		
		// level 3
		matrix[1][2][2] = "Mobikash Account";
		matrix[0][2][2] = "Standard Charterd Account";
		
	}

}
