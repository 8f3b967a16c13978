/*
 * Logging helpers that write text, or a byte array as space-separated two-digit hex, to the
 * Android log under one tag while debug equals 1.
 */
package com.teldavan.part;

import android.util.Log;

public class DBG {
	static int debug = 1;
	
	public static void out(String s){
		if(debug==1)Log.i("teldavan",s);
	}
	
	final static char[] DIGITS = {
	        '0' , '1' , '2' , '3' , '4' , '5' ,
	        '6' , '7' , '8' , '9' , 'A' , 'B' ,
	        'C' , 'D' , 'E' , 'F'
	    };
	/**
	 * Each byte is split into its high and low nibbles, so 0x3A becomes " 3A".
	 */
	public static void out(byte[] b){
		if(debug==1){
			String s="";
		        for (int i=0;i<b.length;i++){
		                int bt = (b[i]&0xf0)>>4;
		                int n = b[i]&0xf;
		                s+=" "+DIGITS[bt]+DIGITS[n];
		        }
				Log.i("teldavan",s);
		}
	}
}
