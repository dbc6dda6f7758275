/*
 * Keeps a shared registry that maps an emitter service name to event names, and each event name to
 * an ordered list of callback service names. It exposes pipeline services that add, remove, list
 * and clear these registrations. fireEvent looks up the callbacks for an emitter and event and
 * starts each one on its own thread. startup and shutdown register or unregister an
 * EventChainProcessor with the default InvokeManager and set the enabled flag. enable and disable
 * only change that flag, and status reports both. The services and fireEvent that read or change
 * the registry are synchronized, as are startProcessor and stopProcessor.
 */
package iw.test.agent;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.invoke.InvokeChainProcessor;
import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.log4j.Level;

/**
 * Services for registering listeners on service events and firing them.
 */
public final class watch {
    /**
     * Set true by enable and startProcessor and false by disable and stopProcessor; the services
     * here only read it in status, and EventChainProcessor fires events only while it is true.
     */
    static boolean enabled = false;
    /**
     * Non-null while a processor created here is registered; status reports running as processor
     * != null.
     */
    private static InvokeChainProcessor processor;
    /**
     * Raw map from emitter name to HashMap<String, ArrayList<String>> of event name to callback
     * names; every reader casts the values back to that shape.
     */
    private static HashMap listeners = new HashMap();
    private static ResourceBundle messages = ResourceBundle.getBundle("iw.test.agent.messages");
	// --- <<IS-INIT-END>> ---

	// --- <<IS-CONSTRUCTOR>> ---

	public watch () {
	}

	// --- <<IS-CONSTRUCTOR-END>> ---

	// --- <<IS-FUNCTIONS>> ---

	public static final void disable (IData pipeline)
	        throws ServiceException {
		// --- <<IS-START(disable)>> ---
		
		enabled = false;		
		// status merges running, enabled and $message into this pipeline, so the caller sees the
		// new state.
		status(pipeline);
		// --- <<IS-END>> ---

                
	}



	public static final void enable (IData pipeline)
        throws ServiceException {
		// --- <<IS-START(enable)>> ---
		
		enabled = true;		
		// Same report as disable, now with enabled set to true.
		status(pipeline);
		// --- <<IS-END>> ---

                
	}



	public static final synchronized void list (IData pipeline)
        throws ServiceException {
		// --- <<IS-START(list)>> ---
		
		// get content as keys and values
		IDataCursor ins = pipeline.getCursor();
		Set<Map.Entry<Object, Object>> registry = listeners.entrySet();
		// One output entry per emitter; c follows HashMap iteration order, which is unspecified.
		IData[] emitters = new IData[registry.size()];
		int c = 0;
		// for each entry in the listener map
		for(Map.Entry<Object, Object> item : registry) {
			emitters[c] = IDataFactory.create();
			IDataCursor emitterCursor = emitters[c].getCursor();
			emitterCursor.insertAfter("name", item.getKey());
			// {emitter, [{when, [services]}, ...]}
			HashMap<String, ArrayList<String>> events = (HashMap<String, ArrayList<String>>) item.getValue();
			
			// One entry per event of the emitter.
			IData[] eventListeners = new IData[events.keySet().size()];
			int p = 0;
			for(String eventname : events.keySet()){
				eventListeners[p] = IDataFactory.create();
				IDataCursor listenerCursor = eventListeners[p].getCursor();
				listenerCursor.insertAfter("when", eventname);
				// toArray gives a new String[], so the output does not hold the registry's live
				// list.
				listenerCursor.insertAfter("services", events.get(eventname).toArray(new String[0]));
				listenerCursor.destroy();
				p++;
			}
			emitterCursor.insertAfter("listeners", eventListeners);
			emitterCursor.destroy();
			c++;
		}
		// Output shape: emitters[] of {name, listeners[] of {when, services[]}}; an empty registry
		// gives an empty array.
		ins.insertAfter("emitters", emitters);
		// clean up
		ins.destroy();
		// --- <<IS-END>> ---

                
	}



	public static final synchronized void off (IData pipeline)
        throws ServiceException {
		// --- <<IS-START(off)>> ---
		
		// pipeline
		IDataCursor ins = pipeline.getCursor();
		
		// get content as variables
		String emitter = (String) IDataUtil.get(ins, "service");
		// A null or empty event removes the emitter entirely; otherwise a null or empty callback
		// removes the whole event.
		String when = (String) IDataUtil.get(ins, "event");
		String listener = (String) IDataUtil.get(ins, "callback");
		
		// no event given: remove all listeners of the emitter
		if(when == null || when.isEmpty()) {
			// Removing an absent emitter is a no-op, and the debug line is still logged.
			listeners.remove(emitter);
			logging.writeLog("iw.test.agent.async", Level.DEBUG, String.format(messages.getString("wa20"), emitter));
			return;
		}
		
		// listeners registered for the emitter
		HashMap<String, ArrayList<String>> events = (HashMap<String, ArrayList<String>>)listeners.get(emitter);
		if(events == null) {
			logging.writeLog("iw.test.agent.async", Level.DEBUG, String.format(messages.getString("wa21"), emitter));
			return;
		}
		
		// no listener given: remove all listeners of the event
		if(listener == null || listener.isEmpty()) {
			events.remove(when);
			logging.writeLog("iw.test.agent.async", Level.DEBUG, String.format(messages.getString("wa22"), emitter));
			return;
		}
		
		// check if the event has listeners
		ArrayList<String> callbacks = events.get(when);
		if(callbacks == null) {
			logging.writeLog("iw.test.agent.async", Level.DEBUG, String.format(messages.getString("wa23"), emitter));
			return;
		}
		// on never stores a duplicate, so a single remove clears the callback.
		if(callbacks.contains(listener)) {
			callbacks.remove(listener);
			logging.writeLog("iw.test.agent.async", Level.DEBUG, String.format(messages.getString("wa24"), listener, emitter));
		}
		// Prune upward. Example: emitter A holds only success:[x]; off(A, success, x) empties the
		// list, drops success, and then drops A.
		if(callbacks.size() == 0) {
			events.remove(when);
		}
		if(events.size() == 0) {
			listeners.remove(emitter);
		}
		// --- <<IS-END>> ---

                
	}



	public static final synchronized void on (IData pipeline)
        throws ServiceException {
		// --- <<IS-START(on)>> ---
		
		// pipeline
		IDataCursor ins = pipeline.getCursor();
		
		// get content as variables
		String emitter = (String) IDataUtil.get(ins, "service");
		String when = (String) IDataUtil.get(ins, "event");
		String listener = (String) IDataUtil.get(ins, "callback");
		
		// Validation order: the emitter name, then the callback name, then the event name. Nothing
		// is stored until all three pass.
		Namespace ns = Namespace.current();
		
		// check if emitter is a service
		NSName emitterName = NSName.create(emitter);
		NSName listenerName = NSName.create(listener);
		
		if(emitterName == null) {
			throw new ServiceException( messages.getString("wa9"));
		}
		
		if(!ns.nodeExists(emitterName)) {
			throw new ServiceException(String.format(messages.getString("wa10"), emitter));
		}
		
		// check if listener is a service
		if (listenerName == null) {
			throw new ServiceException(String.format(messages.getString("wa12"), when, emitter));
		}
		
		if(!ns.nodeExists(listenerName)) {
			throw new ServiceException(String.format(messages.getString("wa13"), listener, when, emitter));
		}
		
		// check if the event exists
		try {
			// valueOf matches constant names exactly and throws IllegalArgumentException for any
			// other name, which becomes a ServiceException.
			EventType.valueOf(when);
		} catch (IllegalArgumentException ex) {
			throw new ServiceException(String.format(messages.getString("wa15"), listener, when, emitter, when));
		}
		
		// add the item to the array
		HashMap<String, ArrayList<String>> events = (HashMap<String, ArrayList<String>>)listeners.get(emitter);
		// Nested map and list are created on first use, so later lookups in off and fireEvent find
		// them.
		if(events == null) {
			events = new HashMap<String, ArrayList<String>>();
			listeners.put(emitter, events);
		}
		ArrayList<String> callbacks = events.get(when);
		if(callbacks == null){
			callbacks = new ArrayList<String>();
			events.put(when, callbacks);
		}
		// Duplicates are ignored and registration order is kept, and fireEvent invokes callbacks
		// in that order.
		if(!callbacks.contains(listener)) {
			callbacks.add(listener);
		}
		// Logged even when the callback was already registered.
		logging.writeLog("iw.test.agent.async", Level.DEBUG, String.format(messages.getString("wa16"), listener, when, emitter));
		// --- <<IS-END>> ---

                
	}



	public static final synchronized void removeAll (IData pipeline)
        throws ServiceException {
		// --- <<IS-START(removeAll)>> ---
		
		listeners.clear();
		// Clears registrations only; processor and enabled are left unchanged.
		logging.writeLog("iw.test.agent.async", Level.DEBUG, messages.getString("wa25"));
		
		// --- <<IS-END>> ---

                
	}



	public static final void shutdown (IData pipeline)
        throws ServiceException {
		// --- <<IS-START(shutdown)>> ---
		
		int result = stopProcessor();
		IDataMap resultMap = new IDataMap(pipeline);
		
		// stopProcessor returns 0 when a processor was unregistered and -1 when none was running.
		if (result == 0 ) {
			resultMap.put("$message", messages.getString("wa3"));
		} else {
			resultMap.put("$message", messages.getString("wa4"));
		}
		// --- <<IS-END>> ---
	}



	public static final void startup (IData pipeline)
        throws ServiceException {
		// --- <<IS-START(startup)>> ---
		
		int result = startProcessor();
		IDataMap resultMap = new IDataMap(pipeline);
		
		// startProcessor returns 1 for a fresh start and 2 when it replaced a running processor.
		if (result == 1) {
			resultMap.put("$message", messages.getString("wa1"));
		} else {
			resultMap.put("$message", messages.getString("wa2"));
		}
		// --- <<IS-END>> ---
	}



	public static final void status (IData pipeline)
        throws ServiceException {
		// --- <<IS-START(status)>> ---
		
		// pipeline
		IDataMap resultMap = new IDataMap();
		
		// Values are the strings "true" or "false". The map is built apart from the pipeline and
		// merged in at the end.
		resultMap.put("running", String.valueOf(processor != null));
		resultMap.put("enabled", String.valueOf(enabled));
		
		if (enabled) {
			resultMap.put("$message", messages.getString("wa26"));
		} else {
			resultMap.put("$message", messages.getString("wa27"));
		}
		
		IDataUtil.merge(resultMap.getIData(), pipeline);
		// --- <<IS-END>> ---
	}



	/**
	 * Synchronized on the class so the check and replacement of processor cannot interleave with
	 * another start or stop.
	 */
	synchronized private static int startProcessor() {
		int result = 1;
		
		if (processor == null) { //we're stopped
			processor = new EventChainProcessor(229310);
	        InvokeManager.getDefault().registerProcessor(processor);
	        enabled = true;
	        logging.writeLog("iw.test.agent.async", Level.INFO, messages.getString("wa5"));
		} else {
			// already running: replace the registered processor
			InvokeManager.getDefault().unregisterProcessor(processor);
			processor = new EventChainProcessor(229310);
	        InvokeManager.getDefault().registerProcessor(processor);
	        enabled = true;
	        logging.writeLog("iw.test.agent.async", Level.INFO, messages.getString("wa6"));
	        result = 2;
		}
		
		return result;
	}
	
	
	/**
	 * Clears enabled in both branches; only the return value and the log message tell whether
	 * anything was running.
	 */
	synchronized private static int stopProcessor() {
		int result = 0;
		
		if (processor != null) {
			InvokeManager.getDefault().unregisterProcessor(processor);
			// destroy processor
			processor = null;
			enabled = false;
			
			logging.writeLog("iw.test.agent.async", Level.INFO, messages.getString("wa7"));
		} else {
			// already stopped
			enabled = false;
			logging.writeLog("iw.test.agent.async", Level.INFO, messages.getString("wa8"));
			result = -1;
		}
		
		return result;
	}
	
	
	public static void fireEvent(String emitter, String event, IData results) {
		// A null exception means no exception keys are added to the callback input.
		fireEvent(emitter, event, results, null);
	}
	
	
	// fire the event
	public static synchronized void fireEvent(String emitter, String event, IData results, Exception ex) {
		// Emitters with no registrations return at once.
		HashMap<String, ArrayList<String>> events = (HashMap<String, ArrayList<String>>)listeners.get(emitter);
		if (events == null) return;
		ArrayList<String> callbacks = events.get(event);
		
		// end listeners are fired on both success and error, whether the event itself has listeners or not
		ArrayList<String> endCallbacks = null;
		// success and error also pick up end callbacks. Example: success:[a], end:[b] invokes a
		// then b; a name found in both lists is invoked twice.
		if("success".equals(event) || "error".equals(event)) {
			endCallbacks = events.get("end");
		}
		
		// no event listeners and no end listeners, no need to activate
		if (callbacks == null && endCallbacks == null) return;

		ArrayList<String> all = new ArrayList<String>();
		if (callbacks != null) {
			all.addAll(callbacks);
		}
		if (endCallbacks != null) {
			all.addAll(endCallbacks);
		}
		
		// invoke the listeners
		for(int p = 0; p < all.size(); p++) {
			String nsname = all.get(p);
			logging.writeLog("iw.test.agent.async", Level.DEBUG, String.format(messages.getString("wa17"), emitter, event, nsname));
	        // clone the data
	        IData clone;
			try {
				// Each callback gets its own deep clone, so no callback sees another's changes to
				// data. A clone failure logs and goes on with the next callback.
				clone = IDataUtil.deepClone(results);
			} catch (IOException ioex) {
				logging.writeLog("iw.test.agent.async", 
						Level.ERROR, 
						String.format(messages.getString("wa18"), emitter, event, nsname, ioex.getClass().getName(), ioex.getMessage()));
				continue;
			}
	        // input for the asynchronous listener call
	        IData input = IDataFactory.create(new Object[][]{
	        		{"emitter", emitter},
	        		{"event", event},
	        		{"data", clone}});
	        // pass exceptionData if exists - info that should be used in error listeners
	        // data may - if it's the case of an error in this event for example - be invalid/missing/corrupt
	        // in that case, keys of the exception: exception, exceptionMessage
	        if(ex != null) {
	        	// exception and exceptionMessage carry the class name and message, because data
	        	// may be incomplete when the event reports an error.
	        	logging.writeLog("iw.test.agent.async", Level.DEBUG, "exceptionMessage: " + ex.getClass().getName() + ": " + ex.getMessage());
	        	IDataCursor inputCursor = input.getCursor();
	        	IDataUtil.put(inputCursor, "exception", ex.getClass().getName());
	        	IDataUtil.put(inputCursor, "exceptionMessage", ex.getMessage());
	        	inputCursor.destroy();
	        }
	        
	        try{
	        	NSName svcname = NSName.create(nsname);
	        	InvokeState state = InvokeState.getCurrentState();
	        	// doThreadInvoke starts the callback on another thread with the current invoke
	        	// state's session. A failure to start logs and goes on with the next callback.
	        	Service.doThreadInvoke(svcname, state.getSession(), input);
	        } catch (Throwable t) {
	        	logging.writeLog("iw.test.agent.async", 
						Level.ERROR, 
						String.format(messages.getString("wa19"), emitter, event, nsname, t.getClass().getName(), t.getMessage()));
	        }
		}
	}
	// --- <<IS-END-SECTION>> ---



	
}

// --- <<IS-END-SHARED>> ---
