/*
 * Writes log messages at WARNING level to default.log in the event log folder through a
 * java.util.logging handler. The single instance creates that folder when it is built, and the
 * first log call lazily attaches an appending FileHandler to a logger named after the application
 * package.
 */
package com.meldavo.logging;

import android.util.Log;

import com.meldavo.MultiEventsApplication;

import java.io.File;
import java.util.logging.FileHandler;
import java.util.logging.Logger;

public class LogToFile {

	static LogToFile logToFile;
	
	FileHandler handler = null;
	Logger logger = null;
	
	public LogToFile(){
		createLogFolder();
	}
	
	public static LogToFile getInstance(){
		if(logToFile==null){
			logToFile = new LogToFile();
		}
		return logToFile;
	}
        
        
        private void createLogFolder () {
            File logPath = new File(MultiEventsApplication.getInstance().getExternalEventLogFilePath());
            if (!logPath.exists()) {
                // mkdir creates only the last path element, so the parent directories must already
                // exist.
                logPath.mkdir();
            }
        }
	
	public void setLogger(){
		try {
                    // The handler is attached only once. If creation throws, both fields can stay
                    // null, and the next log call tries again.
                    if(handler==null || logger==null){
                        // The true argument opens the file in append mode, so entries from earlier
                        // runs are kept.
                        handler = new FileHandler(MultiEventsApplication.getInstance().getExternalEventLogFilePath() + "/default.log", true);
                        logger = Logger.getLogger(MultiEventsApplication.getInstance().getApplicationPackage());
                        logger.addHandler(handler);
                    }
		} catch (Exception e) {

			Log.e("LogToFile", "Error setting logger");
			e.printStackTrace();
		}
	}
        
	public void log (String message) {
            if (logger == null){
                setLogger();
            }
            // setLogger may have failed to create the logger
            if (logger != null) {
                logger.warning(message);
            }
	}
	
}
