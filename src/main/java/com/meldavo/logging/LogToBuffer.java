/*
 * Process-wide, lazily created text buffer that collects log lines until getStringFromLogBuffer
 * drains it and starts a new one.
 */
package com.meldavo.logging;

public class LogToBuffer {

	static LogToBuffer logToBuffer;
	
	StringBuffer stringBuffer = new StringBuffer();
	
	public static LogToBuffer getInstance(){
		if(logToBuffer==null){
			logToBuffer = new LogToBuffer();
		}
		return logToBuffer;
	}
	
	public void log(String message){
		if(stringBuffer==null){
			stringBuffer = new StringBuffer();
		}
		// Each entry begins with the platform line separator and ends with a newline, so log("a")
		// appends the separator, then a, then a newline.
		stringBuffer.append(System.getProperty("line.separator"));
		stringBuffer.append(message).append("\n");
	}
	
	public String getStringFromLogBuffer(){
		String rez = "";
		if(stringBuffer!=null){
			rez = stringBuffer.toString();
		}
		
		// Reading the buffer empties it, so each entry is returned only once.
		stringBuffer = new StringBuffer();
		
		return rez;
	}
        
}
