/*
 * Exposes Integration Server services that control a service-stubbing invoke chain processor, and
 * supplies the comparison logic that stubs use to pick a canned response. startup and shutdown
 * register or remove a single StubChainProcessor with the default InvokeManager and keep it in the
 * shared processor field. enable and disable only flip the shared enabled flag and then report
 * through status. on validates a stub definition from the pipeline, turns it into a StubDefinition
 * by its type and registers it under a scope that defaults to SESSION, while off, list and
 * removeAll delegate to StubChainProcessor's static table. findStubbedOutput walks candidate
 * entries, matches each entry's input against the live pipeline with compareCursors, and returns
 * the matching output or throws the configured exception.
 */
package iw.test.agent;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.InvokeException;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.invoke.InvokeChainProcessor;
import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.ServerException;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.log4j.Level;

public final class stub {

	// flag indicating whether or not the stubber is enabled
	public static boolean enabled = false;

	// the invoke manager processing chain 
	private static InvokeChainProcessor processor;

	/**
	 * Resource bundle with the messages for this class.
	 */
	static ResourceBundle messages = ResourceBundle.getBundle("iw.test.agent.messages");
	
	public static final void disable (IData pipeline) {
		/** 
		* <br>This service disables the stub chain processor.
		*/

		enabled = false;
		// Reports through status, so the caller's pipeline gains running, enabled and $message;
		// the registered processor is left in place and only the flag changes.
		status(pipeline);
	}

	public static final void enable (IData pipeline) {
		/** 
		* <br>This service enables the Service Stubbing chain processor.
		*/

		enabled = true;
		// Like disable, this touches only the flag, so it does not register a processor if startup
		// has not run; status will then show enabled true with running false.
		status(pipeline);
	}

	public static final void list (IData pipeline) {
		/** 
		* <br>This service lists the currently stubbed services.
		*/
		IDataMap m = new IDataMap(pipeline);

		// retrieve information from the stubbedServices table
		Object[] list = StubChainProcessor.listStubbed();

		// The table from listStubbed is read by position: index 0 holds the server-scoped entries,
		// 1 the user-scoped and 2 the session-scoped, and each is republished under the name of
		// its scope.
		IData stubbedServices = IDataFactory.create(new Object[][] { 
				{ "session", list[2] }, 
				{ "user", list[1] },
				{ "server", list[0] } });
		
		m.put("stubbedServices", stubbedServices);
	}

	public static final void off (IData pipeline) {
		/** 
		* <br>This service removes a service from the list of stubbed services.
		*/
		IDataMap m = new IDataMap(pipeline);
        // The service name is taken from the service key, as on takes it.
        String service = m.getAsNonEmptyString("service");
        String scope = m.getAsNonEmptyString("scope");
        // The scope falls back to SESSION when the pipeline has no non-empty scope; any other
        // string is mapped by StubScope.fromValue.
        StubScope s = StubScope.SESSION;
        
        if (scope != null)
        	s = StubScope.fromValue(scope);

        StubChainProcessor.unregister(service, s);
        
        // The log line records the service and the scope that was actually used, including the
        // SESSION default.
        logging.writeLog("iw.test.agent.stubber", Level.INFO,
        		String.format(messages.getString("st42"), service, s.getValue()));
	}

	public static final void on (IData pipeline) throws ServiceException {
		/** 
		* <br>This service stubs a named service.
		*/
		IDataMap m = new IDataMap(pipeline);
        String service = m.getAsNonEmptyString("service");
		String scope = m.getAsNonEmptyString("scope");
		IData stubDefinition = m.getAsIData("stub");
        
        // Both the service name and the stub document are required; a missing one ends the call
        // with a ServiceException before anything is registered.
        if (service == null || service.length() == 0)
        	throw new ServiceException(messages.getString("st1"));
        
        // make sure we have a stub definition
        if (stubDefinition == null)
        	throw new ServiceException(messages.getString("st2"));
        
        // handle the optional scope
        StubScope s = StubScope.SESSION;
        if (scope != null) 
        	s = StubScope.fromValue(scope);

        // The stub document is read through its own map, and its type string decides which
        // StubDefinition constructor the switch below uses.
        IDataMap defmap = new IDataMap(stubDefinition);

        // read in type
        String stubType = defmap.getAsNonEmptyString("type");
        StubType t = StubType.fromValue(stubType);
        
        // read in data
        IData data = defmap.getAsIData("data");
        // The optional data document is read once and shared by the SERVICE, PIPELINE and DYNAMIC
        // branches; EXCEPTION does not use it.
        StubDefinition stub = null;
        
        // build a StubDefinition based on the type
        switch (t) {
        
        	// SERVICE stubs name a replacement service in the definition's own service key,
        	// separate from the pipeline's service key, and pass the optional data along with it.
        	case SERVICE :
                String replace = defmap.getAsNonEmptyString("service");

                // do the details make sense?
                if (replace == null)
                	throw new ServiceException(String.format(messages.getString("st3"), service));

                stub = new StubDefinition(replace, data);
        		break;
        	
        	// PIPELINE stubs return fixed data, so a definition without data is rejected here
        	// rather than at invocation.
        	case PIPELINE :
        		// no value in having no data
        		if (data == null)
                	throw new ServiceException(String.format(messages.getString("st4"), service));
        		
        		stub = new StubDefinition(data);
        		break;
        	
        	case EXCEPTION :
        		// The exception description must be a nested document holding message and
        		// class-name, both optional on their own.
        		IData exception = defmap.getAsIData("exception");

                // do the details make sense?
                if (exception == null)
                	throw new ServiceException(String.format(messages.getString("st5"), service));

                IDataMap idm = new IDataMap(exception);
                String message = idm.getAsNonEmptyString("message");
                String klass = idm.getAsNonEmptyString("class-name");
            
                // The exception object is built now, at registration, so a class name that cannot
                // be loaded or instantiated makes on fail with the st10 message instead of failing
                // when the stub is hit.
                Exception ex = createException(klass, message);
                
                stub = new StubDefinition(ex);
                break;
        	
        	case DYNAMIC :
        		// DYNAMIC stubs keep the raw data together with their type; how that data is used
        		// is left to StubDefinition.
        		stub = new StubDefinition(data, t);
        		break;
        	
        	default:
        		break;
        }
        
        // register the stub with the chain processor
        StubChainProcessor.register(service, stub, s);
        
        // The log includes the stub's string form, so the registered definition can be read back
        // from the stubber log.
        logging.writeLog("iw.test.agent.stubber", Level.INFO,
        		String.format(messages.getString("st6"), service, s.getValue(), stub));
	}

	/**
	 * Delegates to clearAll; the processor registration and the enabled flag are not touched here.
	 */
	public static final void removeAll (IData pipeline) {
		/** 
		* <br>This service removes all entries from its service stubbing table.
		*/

		// call the static class method
		StubChainProcessor.clearAll();
	}

	public static final void shutdown (IData pipeline) {
		/** 
		* <br>This service shuts down the Service Stubbing chain processor.
		*/

		int status = deactivate();
			
		IDataMap m = new IDataMap(pipeline);	

		// deactivate returns 0 when it removed a registered processor and -1 when none was
		// running, and each case selects its own message.
		if (status == 0)
			m.put("$message", messages.getString("st38"));
		else
			m.put("$message", messages.getString("st39"));
	}

	public static final void startup (IData pipeline) {
		/** 
		* <br>This service starts up the Service Stubbing chain processor.
		*/

		int status = activate();
		
		IDataMap m = new IDataMap(pipeline);

		// activate returns 1 when it registered the first processor and 2 when it replaced a
		// running one, so st36 means a fresh start and st37 a restart.
		if (status == 1)
			m.put("$message", messages.getString("st36"));
		else
			m.put("$message", messages.getString("st37"));
	}

	public static final void status (IData pipeline) {
		/** 
		* <br>This service shows the status of the Service Stubbing chain processor.
		*/

		IDataMap m = new IDataMap();
		// running reflects registration with the InvokeManager and enabled reflects the flag, and
		// the two can differ, for example after disable the processor is still registered.
		m.put("running", String.valueOf(processor != null));
		m.put("enabled", String.valueOf(enabled));

		if (enabled)
			m.put("$message", messages.getString("st40"));
		else
			m.put("$message", messages.getString("st41"));
		
		// The three values are built in a separate map and then merged, so running, enabled and
		// $message are written into the caller's pipeline next to its other keys.
		IDataUtil.merge(m.getIData(), pipeline);
	}

	/**
	 * This method creates an Exception object of the specified type.
	 */
	static Exception createException(String className, String message) throws ServiceException {
		try {
			// The class is loaded by name with Class.forName, so className must be a fully
			// qualified name such as java.lang.IllegalStateException.
			Class c = Class.forName(className);
			Exception e = null;
			Constructor con = null;
			
			if (message != null) {
				// getDeclaredConstructors also returns non-public constructors, and the first one
				// whose only parameter is a String is chosen.
				Constructor[] cs = c.getDeclaredConstructors();
				for (int i = 0; i < cs.length; i++) {
					if (cs[i].getParameterTypes().length == 1
							&& cs[i].getParameterTypes()[0].getName().equals("java.lang.String")) {
						con = cs[i];
						break;
					}
				}
				// If the class has no single-String constructor, con is still null here, and the
				// error that this raises is caught below like any other.
				e = (Exception) con.newInstance(message);
			} else {
				// Without a message the no-argument constructor is used through Class.newInstance.
				e = (Exception) c.newInstance();
			}

			return e;
		} catch (Exception e) {
			// Every failure, whether a missing class, a missing constructor, a constructor that
			// throws or a class that is not an Exception, is reported as a ServiceException built
			// from the failing exception's class name and message.
			throw new ServiceException(
					String.format(messages.getString("st10"), e.getClass().getName(), e.getMessage()));
		}
	}

	/**
	 * This method iterates through the expected data document and compares each
	 * key in the expected and actual IData objects and their respective values.
	 * Every value that is wrong or unexpected adds a failure reason to the
	 * reasons list; matching values add a note to the messages list if one is
	 * given.
	 * 
	 * NOTE: This method is called recursively as it traverses down complex
	 * structures.
	 *
	 * @param actualCursor
	 *            The cursor over the actual data.
	 * @param expectedCursor
	 *            The cursor over the expected data.
	 * @param parentName
	 *            The path of the parent element, used in the reports.
	 * @param ignoreUnexpected
	 *            Whether keys only found in the actual data are ignored.
	 * @param useLooseTypes
	 *            Whether values of different types are compared as strings.
	 * @param reasons
	 *            Collects the failure reasons.
	 * @param messages
	 *            Collects notes on matching values; may be null.
	 * @returns success indicator.
	 */
	static boolean compareCursors (IDataCursor actualCursor,
            IDataCursor expectedCursor,
            String parentName,
           Boolean ignoreUnexpected, 
           boolean useLooseTypes,
           List <String> reasons,
           List <String> messages) 
	{
		
		// Iterate through the expectedCursor.  Compare each key with the
		// actual value
		if (expectedCursor.first()){
			
			// Only keys of the expected document drive this loop, and keys found only in the
			// actual data are handled afterwards. If the expected document is empty, both passes
			// are skipped and the result depends only on the reasons already in the list.
			do {
	            String expectedKey = null;
	            Object expectedValue = null;
	            
	            expectedValue = expectedCursor.getValue();
	            expectedKey = expectedCursor.getKey();	        
	            
	            // IDataUtil.get returns null both for an absent key and for a key holding null, so
	            // the first(expectedKey) check below is what tells the two cases apart.
	            Object actualValue = IDataUtil.get(actualCursor, expectedKey);
	            
	            // check the actualCursor if it has the same key
	            if (!actualCursor.first(expectedKey)){
	                // The response document does not have the value in the 
	                // expected document, so error out.
	                if (expectedValue instanceof IData){
	                	// A missing key is always a failure, and the wording only varies with the
	                	// expected value's type so that the report says whether a document, a
	                	// document list, an array or a scalar was missing.
	                	reasons.add("[IW.TST.0001]: Expected element '" + parentName  + 
	                			"/" + expectedKey + "' not found");
	                } else if (expectedValue instanceof IData[]){
	                	reasons.add("[IW.TST.0001]: Expected element array '" + parentName  + 
	                			"/" + expectedKey + "' not found");
	                } else if (expectedValue instanceof Object[]) {
	                	reasons.add("[IW.TST.0001]: Expected array '" + parentName  + 
	                			"/" + expectedKey + "' not found");
	                } else {
	                	reasons.add("[IW.TST.0001]: Expected value '" + expectedValue.toString() + 
	                			"' at '" + parentName  + "/" + expectedKey + "' not found");
	                }	                
	            } else
	            {
	                // if both are null, no further processing is required
	            	if (actualValue == null && expectedValue == null) {
	            		// A key that is present with null on both sides matches; this only adds a
	            		// note and never a failure reason.
	            		if (messages != null)
	            			messages.add("Value at '" + parentName  + "/" + expectedKey + " is null");
	            // if not null in the response, but null in expected, this is a failure.
	            	} else if (actualValue != null && expectedValue == null) {
	            		reasons.add("[IW.TST.0008]: element at '" + parentName  + 
	                			"/" + expectedKey + "' has value '" + actualValue + 
	                			"', where 'null' is expected");
	            	} else if (actualValue == null && expectedValue != null) {
	            		reasons.add("[IW.TST.0009]: element at '" + parentName  + 
	                			"/" + expectedKey + "' is null. Expected: " + 
	                			expectedValue);
	           // Now we know we are trying to compare equal and non-null     
	                } else if ((actualValue instanceof IData) && 
	                    (expectedValue instanceof IData)) {
	                    // Nested documents recurse with the path extended, so a parent of /order
	                    // and a key of item gives /order/item. The recursive return value is not
	                    // used because failures collect in the shared reasons list.
	                    compareCursors(((IData)actualValue).getCursor(),
	                    ((IData)expectedValue).getCursor(), 
	                    parentName + "/" + expectedKey, 
	                    ignoreUnexpected, 
	                    useLooseTypes, reasons, messages);    
	                } else if ((actualValue instanceof IData[]) && 
	                    (expectedValue instanceof IData[])) {
	                    
	                    // when both are arrays of IData, compare their length first
	                    IData[] actual = (IData[])actualValue;
	                    IData[] expect = (IData[])expectedValue;
	                    
	                    // compare the length
	                    if (actual.length != expect.length){
	                    	// A length mismatch is reported, but the common prefix is still
	                    	// compared, so 3 expected entries against 2 actual entries give the
	                    	// length reason plus checks of [0] and [1].
	                    	reasons.add("[IW.TST.0004]: IData arrays at " + parentName  + 
	                			"/" + expectedKey + " are of different lengths. Expected: " + 
	                			expect.length + " but got " + actual.length);
	                    }
	                    // compare each cursor
	                    for (int iterator = 0;
	                     iterator < Math.min(actual.length, expect.length);
	                     iterator++){
	                        compareCursors(actual[iterator].getCursor(), 
	                        expect[iterator].getCursor(),
	                        parentName + "/" + expectedKey + "[" + iterator + "]", 
	                        ignoreUnexpected, useLooseTypes, reasons, messages);
	                    }
	                } 
	                // now handle Strings - we have to deal with lots of cases here
	                // First we need to handle regular expressions. 
	                else if (expectedValue instanceof String) {
	                	String expectString = (String) expectedValue;
	                	// first we deal with the case where we're given a regular expression
	                	if (isRegex(expectString)) {
	   	            	 	// A regex expected value is matched against the actual value's
	   	            	 	// toString whatever its type. /[0-9]+/ becomes [0-9]+, and
	   	            	 	// String.matches needs the whole value to match, so 123 passes and 12a
	   	            	 	// fails.
	   	            	 	String value = actualValue.toString();
		   	            	// the regular expression passed from Designer is wrapped with slashes, which
		   	            	// java doesn't know about, so we strip them off.
		   	            	String r = expectString.substring(1, expectString.length() -1);
		   	            	if (value.matches(r)) {
			   	            	if (messages != null)
			   	            		messages.add("Value at '" + parentName  + "/" + expectedKey + "': '" + 
			   	            				value + "'  matches '" + expectString + "'");
		   	            	} else {
		                    	reasons.add("[IW.TST.0006]: Regular expression mismatch at '"  + parentName  + 
	                			"/" + expectedKey + "': '" + value + "' does not match '" + expectString + "'");		   	            		
		   	            	}
		                // now we're not dealing with regular expressions
	                	} else {
	                		// A value such as \/abc/ (a backslash, then a slash) is not treated as
	                		// a regex because it does not start with a slash; the backslash is
	                		// dropped and the literal /abc/ is compared. Values of three
	                		// characters or fewer, such as \//, are left as they are.
	                		String eString;
	                		// we know the expected value is a String. A leading backslash
	                		// escapes a value that would otherwise be read as a regular
	                		// expression, so we strip it off.
	                		if (expectString.startsWith("\\/") && expectString.endsWith("/") &&
	                			expectString.length() > 3) 
	                			eString = expectString.substring(1);
	                		else
	                			eString = expectString;
	                		// now we know the data passed is a String
	                		if (actualValue instanceof String) {   	           
	                			String value = (String) actualValue;
		   	            		if (value.equals(eString)) {
			                    	if (messages != null)
			                    		messages.add("Value at '" + parentName  + "/" + 
			                    				expectedKey + "' equals '" + eString + "'");
	                    	} else {
		                    	reasons.add("[IW.TST.0005]: String mismatch at '" + 
		                    			parentName  + "/" + expectedKey + "'. Expected '" + 
		                    			eString + "' but got: '" + value + "'");	
	                    	} // end if actual equals expected
		                } else if (useLooseTypes) {
			            	 	// With loose types an Integer 5 against an expected "5" compares
			            	 	// the text 5 with 5 and passes; without loose types the same pair
			            	 	// falls through to the type-mismatch reason.
			            	 	String value = actualValue.toString();
			   	            	if (value.equals(eString)) {
				                	if (messages != null)
				                		messages.add("Value at '" + parentName  + "/" + 
				                				expectedKey + "' equals '" + eString + 
				                				"' (ignoring data type)");
			   	            	} else {
			   	            		reasons.add("[IW.TST.0005]: Value mismatch at '" + 
		                    			parentName  + "/" + expectedKey + "'. Expected '" + 
		                    			eString + "' but got: '" + value + "'");
			   	            	}
		                } else {
		                	reasons.add("[IW.TST.0002]: Elements at '" + parentName  + 
	                			"/" + expectedKey + "' are not of the same type. Expected: '" + 
	                			expectedValue.getClass().getName() + "' but got: '" + 
	                			actualValue.getClass().getName() + "'; actual: '" + 
	                			actualValue + "'; expected: '" + expectedValue + "'");
		             	}
	                  } 
	                // handle string arrays, and again, handle regexes as well as other 
	                // scalar types
	                } else if ((actualValue instanceof String[]) && 
                	(expectedValue instanceof String[])) {
	                    String[] response = (String[])actualValue;
	                    String[] expected = (String[])expectedValue;
	                    // String arrays follow the same prefix rule as document lists: the size
	                    // difference is reported once, then each position up to the shorter length
	                    // is compared.
	                    if (response.length != expected.length) {
	                    	reasons.add("[IW.TST.0007]: String array at '"  + parentName  + 
                			"/" + expectedKey + "' has an unexpected size. Expected: " +
                			expected.length + " but got '" + response.length + "'");
	                    }
	                    for (int i = 0; i < Math.min(response.length, expected.length); i++) {
		                   	// Each element gets the same regex, escape and exact-match rules as a
		                   	// single String, with its index added to the reported path.
		                   	if (isRegex(expected[i])) {
		                   		String r = expected[i].substring(1, expected[i].length() -1);
		   	            	 	String value = response[i];
		   	   	            	// the regular expression passed from Designer is wrapped with slashes, which
		   	   	            	// java doesn't know about, so we strip them off.
		   	   	            	if (value.matches(r)) {
		   		   	            	if (messages != null)
		   		   	            		messages.add("Value at '" + parentName  + "/" + expectedKey + "[" + i + "]" + 
		   		   	            				"': '" + value + "' matches '" + expected[i] + "'");
		   	   	            	} else {
		   	                    	reasons.add("[IW.TST.0006]: Regular expression mismatch at '" + parentName +
	                    			 "/" + expectedKey + "[" + i + "]' " + 
	                    			 "'" + value + "' does not match '" + expected[i] + "'");		   	            		
		   	   	            	}
		                   	// not a regex
		                   	} else {
		                   		// trim off the escaping backslash.
		                		if (expected[i].startsWith("\\/") && expected[i].endsWith("/") &&
		                			expected[i].length() > 3) 
		                			expected[i] = expected[i].substring(1);
		                		if (response[i].equals(expected[i])) {
		                			if (messages != null)
		                				messages.add("Value at '" + parentName  + 
		                						"/" + expectedKey + "[" + i + "]" + 
		                						"' equals '" + expected[i] + "'");		                			
		                		} else {
		                			reasons.add("[IW.TST.0005]: String mismatch at '" + 
		                                			parentName  + "/" + expectedKey + "[" + i + "]" + 
		                                			"'. Expected '" + 
		                                			expected[i] + "' but got: '" + response[i] + "'");			                			
		                		} // end comparing elements			                		
			                } // end if regex
	                   } // end for loop
	                   // handle 2D string tables (arrays of string arrays)
	                } else if ((actualValue instanceof String[][]) && 
	                     	(expectedValue instanceof String[][])) {
	                	String[][] response = (String[][])actualValue;
	                    String[][] expected = (String[][])expectedValue;
	                    // String tables are checked in two levels: first the number of rows, then
	                    // each shared row's length, and then each cell in the common prefix of
	                    // that row.
	                    if (response.length != expected.length){
	                    	reasons.add("[IW.TST.0015]: String table at '"  + 
	                    			parentName  + "/" + expectedKey + "' has an unexpected base size. Expected: " +
	                    			expected.length + " but got '" + response.length + "'");
	                    }
	                    // for each entry in the base string table, do the check
	                    for (int i = 0; i < Math.min(response.length, expected.length); i++) {
	                    	if (response[i].length != expected[i].length) {
			                    	reasons.add("[IW.TST.0016]: String table entry at '"  + 
			                    			parentName  + "/" + expectedKey + "[" +  i + "]' has an unexpected size. Expected: " +
			                    			expected[i].length + " but got '" + response[i].length + "'");		                    		
	                    	}
	                    	// compare each entry in the sub-array
		                    for (int j = 0; j < Math.min(response[i].length, expected[i].length); j++) {
			                   	// Cells use the same regex and escape rules as single Strings, and
			                   	// a cell's path is reported with both indices.
			                   	if (isRegex(expected[i][j])) {
			                   		String r = expected[i][j].substring(1, expected[i][j].length() -1);
			   	            	 	String value = response[i][j];
			   	   	            	// the regular expression passed from Designer is wrapped with slashes, which
			   	   	            	// java doesn't know about, so we strip them off.
			   	   	            	if (value.matches(r)) {
			   		   	            	if (messages != null)
			   		   	            		messages.add("Value at '" + parentName  + "/" + expectedKey + "[" + i + "]" + 
			   		   	            				"['" + j + "] '" + 
			   		   	            				value + "' matches '" + expected[i][j] + "'");
			   	   	            	} else {
			   	                    	reasons.add("[IW.TST.0006]: Regular expression mismatch at '" + parentName +
				                    			 "/" + expectedKey + "[" + i + "]['" + j + "]: " + 
				                    			 "'" + value + "' does not match '" + expected[i][j] + "'");		   	            		
			   	   	            	}
			                   	// not a regex
			                   	} else {
			                   		// trim off the escaping backslash.
			                		if (expected[i][j].startsWith("\\/") && expected[i][j].endsWith("/") &&
			                			expected[i][j].length() > 3) 
			                			expected[i][j] = expected[i][j].substring(1);
			                		if (response[i][j].equals(expected[i][j])) {
			                			if (messages != null)
			                				messages.add("Value at '" + parentName  + "/" + expectedKey + "[" + i + "]" + 
			                						"['" + j + "]" + 
			                						"' equals '" + expected[i][j] + "'");			                			
			                		} else {
			                			reasons.add("[IW.TST.0005]: String mismatch at '" + 
			                                			parentName  + "/" + expectedKey + "[" + i + "][" +
			                                			j + "]" + "'. Expected '" + 
			                                			expected[i][j] + "' but got: '" + response[i][j] + "'");			                			
			                		} // end comparing elements			                		
				                } // end if regex		                	
			                }
	                	} // end first for loop
	                	// handle objects where the data type matches and they have an "equals" method
	                	// otherwise we cannot count on them having being of the same data type, 
	                	// since the data types defined in Designer for things like BigDecimal and
	                	// other similar class types will not really be usable in automation.
	                } else if (actualValue.getClass().equals( expectedValue.getClass())){
	                    // The objects have the same class here, so their own equals decides the
	                    // result; two BigDecimal values 1.0 and 1.00, for example, fail because
	                    // BigDecimal.equals also compares scale.
	                    if (actualValue.equals(expectedValue)) {
	                    	if (messages != null)
	                    		messages.add("Value at '" + parentName  + "/" + expectedKey + "' equals '" + expectedValue + "'");
	                    }
	                    else {
	                        reasons.add("[IW.TST.0003]: Expected at '"  + parentName  + 
	                			"/" + expectedKey + "': '" + expectedValue.toString() + "' but got '" + 
	                			actualValue.toString() + "'");	                        
	                    }
	                } else if (useLooseTypes) {
	                    // convert the response and expected values to String, and compare them
	                    if (actualValue.toString().equals(expectedValue.toString())) {
	                    	// This branch is reached only when the classes differ; with loose
	                    	// types, a Long 5 and an Integer 5 match because both print as 5.
	                    	if (messages != null)
	                    		messages.add("Value at '" + parentName  + "/" + 
	                    				expectedKey + "' equals '" + expectedValue + 
	                    				"' (ignoring data type)");
	                    } else {
	                        reasons.add("[IW.TST.0003]: Expected at '"  + 
	                        		parentName  + "/" + expectedKey + "': '" + 
	                        		expectedValue.toString() + "' but got '" + 
		                			actualValue.toString() + "' (ignoring data type)");	                        
	                    }
	                } else {
	                	// Without loose types, differing classes are a failure even when the
	                	// printed values agree.
	                	reasons.add("[IW.TST.0002]: Elements at '" + parentName  + 
	                			"/" + expectedKey + "' are not of the same type. Expected: '" + 
	                			expectedValue.getClass().getName() + "' but got: '" + 
	                			actualValue.getClass().getName() + "'; actual: '" + 
	                			actualValue + "'; expected: '" + expectedValue + "'");
	                }
	            }
	        } while (expectedCursor.next());
	        // if we're not ignoring extras
	        if (!ignoreUnexpected){
	            // iterate through the actual cursor before declaring this to be true
	            // this is done since if the actual has an extra node, it would not 
	            // have been checked in the comparisions above. This block ensures
	            // that it is looked at.
	            if (actualCursor.first()) {
	            	// This second pass runs only when extra keys matter and flags every actual key
	            	// that is absent from the expected document, with the wording chosen by the
	            	// actual value's type.
	            	do {
			            String key = actualCursor.getKey();
	                    Object actualValue = null;
	                    
	                    // first(key) moves the expected cursor, which is harmless here because the
	                    // loop over the expected cursor has already finished.
	                    if (!expectedCursor.first(key)){
	                        actualValue = actualCursor.getValue();
	                        if (actualValue instanceof String){
	                        	reasons.add("[IW.TST.0010]: Unexpected string at '" + 
	                        			parentName  + "/" + key + "' with value '" + 
	                        			actualValue + "' found");
	                        } else if (actualValue instanceof String[]){
	                        	// String arrays are printed in the reason as [a, b, c] so the
	                        	// unexpected values can be read in the report.
	                        	StringBuilder sb = new StringBuilder("[");
	                        	String[] va = (String[]) actualValue;
	                        	for (int i = 0; i < va.length; i++) {
	                        		sb.append(va[i]);
	                        		if (i < va.length - 1) 
	                        			sb.append(", ");
	                        	}
	                        	sb.append("]");
	                        	reasons.add("[IW.TST.0011]: Unexpected string array '" + 
	                        			parentName  + "/" + key + "' with value '" + 
	                        			sb.toString() + "' found");	                        	
	                        } else if (actualValue instanceof IData){
	                        	reasons.add("[IW.TST.0012]: Unexpected structure at '" + 
	                        			parentName  + "/" + key + "' found");
	                        } else if (actualValue == null) {
	                        	reasons.add("[IW.TST.0013]: Unexpected null object at '" + 
	                        			parentName  + "/" + key + "' found");
	                        } else {
	                        	reasons.add("[IW.TST.0014]: Unexpected object at '" + 
	                        			parentName  + "/" + key + "' of type " + 
	                        			actualValue.getClass().getName() + " found");
	                        }
	                    }
	            	} while (actualCursor.next());
	            }
	        }        
	    } 
		 
		// the comparison succeeds when no failure reasons were collected.
	    return (reasons.isEmpty());
		
	}

	private static boolean isRegex(String s) {
		boolean ret = false;
		if (s != null) {
			// At least three characters are needed, so / and // are not regexes; /a/ is the
			// shortest one and yields the pattern a.
			if (s.startsWith("/") && s.endsWith("/") && s.length() > 2) ret = true;
		}
		
		return ret;
	}

	private static synchronized int activate() {		
		// Both this method and deactivate are synchronized on the class, so startup and shutdown
		// calls run one at a time against the shared processor field.
		int result = 1;
		
		// if stub processor is null, just create first instance
		if (processor == null) {
			// Both branches construct the processor with the same fixed argument, 90210.
			processor = new StubChainProcessor(90210);
			InvokeManager.getDefault().registerProcessor(processor);

			enabled = true;
			
			logging.writeLog("iw.test.agent.stubber", Level.INFO, messages.getString("st15"));
		// otherwise replace the registered processor with a fresh instance
		} else {
			// The old instance is unregistered first so that it does not stay in the invoke chain
			// next to the new one, and enabled is forced back to true on a restart.
			InvokeManager.getDefault().unregisterProcessor(processor);
			processor = new StubChainProcessor(90210);
			InvokeManager.getDefault().registerProcessor(processor);
			enabled = true;

			logging.writeLog("iw.test.agent.stubber", Level.INFO, messages.getString("st16"));
			result = 2;
		}
		
		return result;
	}
	
	private static synchronized int deactivate() {		
		// The method returns 0 after unregistering and -1 when nothing was registered; in both
		// cases enabled ends up false.
		int result = 0;
		
		// we only have to do something if the processor is not already null
		if (processor != null) {
			InvokeManager.getDefault().unregisterProcessor(processor);
			processor = null;
			enabled = false;
			
			logging.writeLog("iw.test.agent.stubber", Level.INFO, messages.getString("st17"));
		} else {
			enabled = false;
			
			logging.writeLog("iw.test.agent.stubber", Level.INFO, messages.getString("st18"));
			result = -1;
			
		}
		
		return result;
	}

	// writes a message to the stubber log
	static void log(Level level, String message) {
		// This shares the iw.test.agent.stubber logger name with every other log call in this
		// class.
		logging.writeLog("iw.test.agent.stubber", level, message);
	}

	/**
	 * Looks up the first stub entry whose "input" matches the given pipeline and
	 * returns its "output"; if the entry has no output, the exception described
	 * by its "error" is thrown.
	 */
	static IData findStubbedOutput(IData pipeline, IData stubs) throws ServiceException, ServerException, InvokeException {
		// The whole pipeline and the stubs document are written at TRACE level, so they only show
		// up when that level is enabled.
		logging.writeLog("iw.test.agent.stubber", Level.TRACE,
				String.format(messages.getString("st7"), pipeline, stubs));

		IData match = null;
		IDataCursor cursor = stubs.getCursor();
		// Entries are tried in the order of the stubs document and the first match wins, so a
		// general entry placed before a specific one hides the specific one.
		while (cursor.hasMoreData()) {
			cursor.next();
			String key = cursor.getKey();
			IData candidate = IDataUtil.getIData(cursor, key);
			// Entries whose value is not a document, or that have no input document, are logged as
			// warnings and skipped rather than ending the search.
			if (candidate == null) {
				logging.writeLog("iw.test.agent.stubber", Level.WARN,
						String.format(messages.getString("st14"), key));
				continue;
			}

			IData input = IDataUtil.getIData(candidate.getCursor(), "input");
			if (input == null) {
				logging.writeLog("iw.test.agent.stubber", Level.WARN,
						String.format(messages.getString("st13"), key));
				continue;
			}

			// extra keys in the pipeline are ignored when matching
			ArrayList<String> reasons = new ArrayList<String>();
			// Each candidate needs a fresh reasons list because compareCursors reports success
			// only when the list it is given is empty. Extra pipeline keys are ignored and types
			// are compared strictly, so an input of id set to /[0-9]+/ matches any pipeline whose
			// id is an all-digit value.
			if (compareCursors(pipeline.getCursor(), input.getCursor(), "", Boolean.valueOf(true), false, reasons, null)) {
				logging.writeLog("iw.test.agent.stubber", Level.DEBUG,
						String.format(messages.getString("st11"), key));
				match = candidate;
				break;
			}
			logging.writeLog("iw.test.agent.stubber", Level.DEBUG,
					String.format(messages.getString("st12"), key));
		}

		// When no entry's input matches, the call fails with a ServiceException instead of
		// returning an empty output.
		if (match == null)
			throw new ServiceException(messages.getString("st8"));

		IDataCursor matchCursor = match.getCursor();
		IData output = IDataUtil.getIData(matchCursor, "output");
		if (output == null) {
			// Without an output, the entry's error document decides the outcome. A message alone
			// gives a plain ServiceException; a class-name, with or without a message, builds that
			// exception reflectively; and neither gives the st9 ServiceException.
			IData error = IDataUtil.getIData(matchCursor, "error");
			IDataMap errorMap = new IDataMap(error);
			String message = errorMap.getAsNonEmptyString("message");
			String className = errorMap.getAsNonEmptyString("class-name");
			Exception exception;

			if (message != null) {
				if (className == null)
					throw new ServiceException(message);
				exception = createException(className, message);
			} else {
				if (className == null)
					throw new ServiceException(messages.getString("st9"));
				// message is null on this path, so createException falls back to the class's
				// no-argument constructor.
				exception = createException(className, message);
			}

			// A ServerException or an unchecked exception is thrown as it is, and any other
			// exception is wrapped in an InvokeException, which this method declares.
			if (exception instanceof ServerException)
				throw (ServerException) exception;
			if (exception instanceof RuntimeException)
				throw (RuntimeException) exception;
			throw new InvokeException(exception);
		}

		return output;
	}
}
