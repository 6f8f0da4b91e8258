package browserstack.shaded.org.slf4j.helpers;

import browserstack.shaded.org.slf4j.ILoggerFactory;
import browserstack.shaded.org.slf4j.Logger;

/**
 * NOPLoggerFactory is a trivial implementation of {@link ILoggerFactory} which always
 * returns the unique instance of NOPLogger.
 * 
 */
public class NOPLoggerFactory implements ILoggerFactory {	
	
	/**
	 * The name is ignored, and every caller gets the same shared no-op logger.
	 */
	public Logger getLogger(String name) {
		return NOPLogger.NOP_LOGGER;
	}

}
