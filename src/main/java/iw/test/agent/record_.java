/*
 * Records test cases for server services by writing their pipelines to XML files under a
 * configured storage location. The management services on, off, removeAll, enable, disable,
 * startup, shutdown, status and list change shared static state: the map of watched services to
 * their stub lists, the enabled flag and the registered recording processor. record does nothing
 * while enabled is false. For a watched service it writes test-input, test-output or test-error
 * files into a per-invocation folder. While that invocation is active on the same thread, calls to
 * its listed stub services are written into subfolders, and three thread-locals tie those calls to
 * the recording. A per-service sample interval limits how often a new recording can start.
 */
package iw.test.agent;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.InvokeException;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.invoke.InvokeChainProcessor;
import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.log4j.Level;

/**
 * Recording test service and utilities for recording WmTestAgent test cases
 */
public final class record_ {
	/**
	 * Recording flag holder class
	 */
	static class RecordingFlagHolder extends ThreadLocal {

		/**
		 * Each thread starts with FALSE, so the Boolean casts in record and isStubbed always get a
		 * value even on threads that never saw a start stage.
		 */
		public Object initialValue() {
			return Boolean.FALSE;
		}
	}

	// Stores recording flag per service/thread
	private static ThreadLocal recordingFlag = new RecordingFlagHolder();

	// Stores name of service being recorded per service/thread
	private static ThreadLocal recordedServiceName = new ThreadLocal();

	// Storage directory per thread
	private static ThreadLocal storageDirectory = new ThreadLocal();

	// Agent processor to use for doing recording
	private static InvokeChainProcessor processor = null;

	// Flag telling recorder it's enabled (ie. it might be disabled while
	// processor is still installed and running)
	private static boolean enabled = false;

	// Hold list of service names which will be recorded
	private static Set serviceNames = new HashSet();

	// Services to stub per service being recorded
	private static Map<String, String[]> stubsByService = new Hashtable<String, String[]>();

	// Last recording time per service
	private static Map<String, Long> lastRecordTimes = new Hashtable<String, Long>();

	// OS specific file separator 
	private static final String fileSeparator = File.separator;

	// Resource bundle for retrieving management-facing strings
	private static ResourceBundle messages = ResourceBundle.getBundle("iw.test.agent.messages");

	/**
	 * record.disable
	 * 
	 * @param $unused
	 * 
	 */
	public static final void disable(IData $unused) {
		// Only the flag is cleared; the processor stays registered, so status can then report
		// running true with enabled false.
		enabled = false;
		status($unused);
	}

	/**
	 * record.enable
	 * 
	 * @param $unused
	 * 
	 */
	public static final void enable(IData $unused) {
		// Setting the flag alone does not register a processor; startup does that.
		enabled = true;
		status($unused);
	}

	/**
	 * record.list
	 * 
	 * @param $pipeline
	 * 
	 */
	public static final void list(IData $pipeline) {
		// pipeline
		IDataMap $pipelineCursor = new IDataMap($pipeline);
		// Builds one record per watched service, holding the service name and its stub array; an
		// empty map yields an empty recordingConfig array.
		Set entries = stubsByService.entrySet();
		IData[] recordingConfig = new IData[stubsByService.size()];
		int i = 0;
		Iterator iterator = entries.iterator();
		while (iterator.hasNext()) {
			IDataMap current = new IDataMap();
			Map.Entry entry = (Map.Entry) iterator.next();
			current.put("service", entry.getKey());
			current.put("stubs", entry.getValue());
			recordingConfig[i] = current.getIData();
			i++;
		}
		$pipelineCursor.put("recordingConfig", recordingConfig);
	}

	/**
	 * record.off
	 * 
	 * @param $pipeline
	 * 
	 */
	public static final void off(IData $pipeline) {
		// pipeline
		IDataMap $pipelineCursor = new IDataMap($pipeline);
		//	service <String> Name of service which will no longer be recorded [optional]
		String service = $pipelineCursor.getAsString("service");
		// Removing a service that is not watched changes nothing, but the message is still
		// returned; a null service makes the Hashtable throw NullPointerException.
		removeRecording(service);
		$pipelineCursor.put("$message", String.format(messages.getString("rc20"), service));
	}

	/**
	 * record.on
	 * 
	 * @param $pipeline
	 * 
	 */
	public static final void on(IData $pipeline) throws ServiceException {
		// pipeline
		IDataMap $pipelineCursor = new IDataMap($pipeline);
		//	service <String> Name of service to be included in recording
		//	stubs <String[]> List of names of services to be stubbed for recording test case
		String[] stubs = null;
		// stubs is optional; startRecording treats a missing list as empty.
		String service = $pipelineCursor.getAsString("service");
		stubs = $pipelineCursor.getAsStringArray("stubs");
		// startRecording throws ServiceException on any validation failure, so the success message
		// below is only set when the service was added.
		startRecording(service, stubs);
		$pipelineCursor.put("$message", String.format(messages.getString("rc7"), service));
	}

	/**
	 * record.removeAll
	 * 
	 * @param $unused
	 * 
	 */
	public static final void removeAll(IData $unused) {
		// Only the watched-service map is cleared; sample times in lastRecordTimes and the
		// per-thread flags are left as they are.
		clearRecordings();
	}

	/**
	 * record.shutdown
	 * 
	 * @param $pipeline
	 * 
	 */
	public static final void shutdown(IData $pipeline) {
		// stopProcessor returns 0 when a processor was removed and -1 when none was installed;
		// only 0 yields rc22.
		int result = stopProcessor();
		// pipeline
		IDataMap $pipelineCursor = new IDataMap($pipeline);
		if (result == 0) {
			$pipelineCursor.put("$message", messages.getString("rc22"));
		} else {
			$pipelineCursor.put("$message", messages.getString("rc23"));
		}
	}

	/**
	 * record.startup
	 * 
	 * @param $pipeline
	 * 
	 */
	public static final void startup(IData $pipeline) {
		// startProcessor returns 1 for a first install and 2 when it replaced an existing
		// processor; only 1 yields rc24.
		int result = startProcessor();
		// pipeline
		IDataMap $pipelineCursor = new IDataMap($pipeline);
		if (result == 1) {
			$pipelineCursor.put("$message", messages.getString("rc24"));
		} else {
			$pipelineCursor.put("$message", messages.getString("rc25"));
		}
	}

	/**
	 * record.status
	 * 
	 * @param $pipeline
	 * 
	 */
	public static final void status(IData $pipeline) {
		// Results go into a fresh map that is then merged into the caller's pipeline, which is how
		// disable and enable also return status.
		IDataMap out = new IDataMap();
		out.put("running", String.valueOf(processor != null));
		out.put("enabled", String.valueOf(enabled));
		if (enabled) {
			out.put("$message", messages.getString("rc26"));
		} else {
			out.put("$message", messages.getString("rc27"));
		}
		IDataUtil.merge(out.getIData(), $pipeline);
	}

	/**
	 * Prepare recording of a test case for a particular service. 
	 * 
	 * @param service Name of service for which a test case will be recorded
	 * @param stubs List of names of services to be stubbed during the test case
	 */
	private static synchronized void startRecording(String service, String[] stubs) throws ServiceException {
		// Storing an empty array instead of null means getStubs returns a non-null array for every
		// watched service added here.
		if (stubs == null) {
			stubs = new String[0];
		}
		// The service and then each stub must exist in the namespace; the first missing name
		// aborts with rc1 or rc2 before anything is stored.
		if (Namespace.getService(NSName.create(service)) == null) {
			throw new ServiceException(String.format(messages.getString("rc1"), service));
		}
		for (String name : stubs) {
			if (Namespace.getService(NSName.create(name)) == null) {
				throw new ServiceException(String.format(messages.getString("rc2"), name));
			}
		}
		// The storage root must already exist and be writable; it is never created here.
		File storageLocation = new File(config.getSettings().getProperty("record.storage.location"));
		if (!storageLocation.exists()) {
			throw new ServiceException(String.format(messages.getString("rc3"), service, storageLocation.getPath()));
		}
		if (!storageLocation.canWrite()) {
			throw new ServiceException(String.format(messages.getString("rc4"), service, storageLocation.getPath()));
		}
		//Create service directory
		File serviceFolder = new File(getServiceDirectory(service));
		// mkdir creates one level, which is enough because the parent was checked above; an
		// existing folder is reused.
		if (!serviceFolder.exists()) {
			boolean result = serviceFolder.mkdir();
			if (!result) {
				throw new ServiceException(String.format(messages.getString("rc6"), service, serviceFolder));
			} else {
				logging.writeLog("iw.test.agent.recorder", Level.DEBUG, String.format(messages.getString("rc5"), serviceFolder.getName()));
			}
		}
		//Record new recording for service
		stubsByService.put(service, stubs);
		logging.writeLog("iw.test.agent.recorder", Level.INFO, String.format(messages.getString("rc7"), service));
	}

	/**
	 * Clear previous recordings
	 */
	private static synchronized void clearRecordings() {
		stubsByService.clear();
	}

	/**
	 * Clear recording for specified service
	 */
	private static synchronized void removeRecording(String service) {
		stubsByService.remove(service);
		logging.writeLog("iw.test.agent.recorder", Level.INFO, String.format(messages.getString("rc20"), service));
	}

	/**
	 * Get list of services to be stubbed per record test case
	 * 
	 * @return List of services to be stubbed per record test case
	 */
	public static String[] getStubs(String service) {
		// Returns the stored array itself, or null for a service that is not watched.
		return stubsByService.get(service);
	}

	/**
	 * Get list of services to be recorded
	 * 
	 * @return List of services to be recorded
	 */
	public static String[] getServices() {
		// Returns a snapshot of the keys; later on or off calls do not change the returned array.
		Set keys = stubsByService.keySet();
		return (String[]) keys.toArray(new String[keys.size()]);
	}

	/**
	 * Add invoke chain processor recording service invocations for storing
	 * requests and responses to disk based on configured records
	 */
	private static synchronized int startProcessor() {
		// 1 marks a first install; the else branch changes it to 2.
		int result = 1;
		//If processor is not installed, install it
		if (processor == null) {
			//Create invoke chain processor to record invocations
			processor = new RecordingProcessor(300293403);
			//Register invoke chain processor to do recording
			InvokeManager.getDefault().registerProcessor(processor);
			//Turn on recording
			enabled = true;
			logging.writeLog("iw.test.agent.recorder", Level.INFO, messages.getString("rc8"));
		} else {
			//Processor is already installed; 
			//remove it and replace with new one
			InvokeManager.getDefault().unregisterProcessor(processor);
			processor = new RecordingProcessor(300293403);
			InvokeManager.getDefault().registerProcessor(processor);
			enabled = true;
			logging.writeLog("iw.test.agent.recorder", Level.INFO, messages.getString("rc9"));
			result = 2;
		}
		return result;
	}

	/**
	 * Remove recording processor agent
	 */
	private static synchronized int stopProcessor() {
		int result = 0;
		if (processor != null) {
			InvokeManager.getDefault().unregisterProcessor(processor);
			processor = null;
			// The flag is cleared in both branches, so record stops writing even when no processor
			// was installed.
			enabled = false;
			logging.writeLog("iw.test.agent.recorder", Level.INFO, messages.getString("rc10"));
		} else {
			//Processor is not installed; only turn off the enabled flag
			enabled = false;
			logging.writeLog("iw.test.agent.recorder", Level.INFO, messages.getString("rc11"));
			result = -1;
		}
		//Return integer indicating whether processor was stopped and enabled flag turned off
		return result;
	}

	/**
	 * Record service invocations, storing requests and responses
	 * below the configured storage location.
	 * 
	 * @param serviceObj Service being recorded
	 * @param stage Invoke stage (start, success, error) response will be stored
	 * @param invocationId Identifier of the invocation
	 * @param pipeline Pipeline data
	 */
	public static void record(BaseService serviceObj, String stage, String invocationId, IData pipeline) {
		// Passes a null exception, so this overload is for the start and success stages.
		record(serviceObj, stage, invocationId, pipeline, null);
	}

	/**
	 * Record service invocations, storing requests and responses
	 * below the configured storage location.
	 * 
	 * @param serviceObj Service being recorded
	 * @param stage Invoke stage (start, success, error) response will be stored
	 * @param invocationId Identifier of the invocation
	 * @param pipeline Pipeline data
	 * @param exception Exception indicating errors
	 */
	public static void record(BaseService serviceObj, String stage, String invocationId, IData pipeline,
			Exception exception) {
		//If recording has not been enabled, don't do anything
		if (enabled == false) {
			return;
		}
		try {
			String service = serviceObj.getNSName().toString();
			// Two cases follow: the invoked service is watched itself, or it is a stub called
			// during a watched invocation on this thread.
			if (stubsByService.containsKey(service)) {
				//Check last recording time
				Long lastRecordTime = lastRecordTimes.get(service);
				// The interval applies to every stage. Example: with interval 60000 and the last
				// recording finished at time T, a start at T+20000 gives elapsed 20000 < 60000 and
				// returns without setting the flag, so that invocation's success stage also
				// returns below. A value that Integer.parseInt cannot read throws into the catch
				// block.
				if (lastRecordTime != null) {
					long currentTime = System.currentTimeMillis();
					long elapsed = currentTime - lastRecordTime;
					String sampleInterval = config.getSettings().getProperty("record.sample.interval.ms");
					int interval = Integer.parseInt(sampleInterval);
					if (elapsed < interval) {
						//Sample interval has not expired
						logging.writeLog("iw.test.agent.recorder", Level.TRACE,
								String.format(messages.getString("rc12"), elapsed, interval));
						return;
					}
				}
				//Service is being recorded
				if (config.getSettings().getProperty("record.services.use.service.signature").equals("true")) {
					if (stage.equals("start") || stage.equals("success")) {
						if (stage.equals("start")) {
							logging.writeLog("iw.test.agent.recorder", Level.DEBUG,
									"[record] Using input service signature of " + serviceObj);
						}
						if (stage.equals("success")) {
							logging.writeLog("iw.test.agent.recorder", Level.DEBUG,
									"[record] Using output service signature of " + serviceObj);
						}
						IDataMap input = new IDataMap();
						IDataMap pipelineDataMap = new IDataMap(pipeline);
						NSField[] signatureFields = serviceObj.getSignature().getInput().getFields();
						for (NSField field : signatureFields) {
							if (pipelineDataMap.containsKey(field.getName())) {
								input.put(field.getName(), pipelineDataMap.get(field.getName()));
							}
						}
						if (stage.equals("success")) {
							NSField[] outputFields = serviceObj.getSignature().getOutput().getFields();
							for (NSField field : outputFields) {
								if (pipelineDataMap.containsKey(field.getName())) {
									input.put(field.getName(), pipelineDataMap.get(field.getName()));
								}
							}
						}
						pipeline = input.getIData();
					}
				} else {
					logging.writeLog("iw.test.agent.recorder", Level.DEBUG,
							"[record] Logging complete pipeline for " + serviceObj);
				}
				//Reset recording flag
				if ("start".equals(stage)) {
					recordingFlag.set(Boolean.TRUE);
					recordedServiceName.set(service);
					String storageDir = getRecordingDirectory(service, invocationId);
					storageDirectory.set(storageDir);
					File storageDirFile = new File(storageDir);
					//Create recording directory
					boolean result = storageDirFile.mkdirs();
					// mkdirs also returns false when the folder already exists, so a repeated
					// invocation id ends the recording here with rc13.
					if (result == false) {
						//Stop recording if service folder could not be created
						logging.writeLog("iw.test.agent.recorder", Level.ERROR,
								String.format(messages.getString("rc13"), storageDir));
						recordingFlag.set(Boolean.FALSE);
						return;
					}
				} else {
					//Return if recording has not started yet
					if (((Boolean) recordingFlag.get()).booleanValue() == false) {
						return;
					}
					//Or turn off recording
					recordingFlag.set(Boolean.FALSE);
					//Set last recording time
					lastRecordTimes.put(service, System.currentTimeMillis());
				}
				//Process message for exceptions
				if (stage.equals("error")) {
					IDataMap message = new IDataMap();
					String className = exception.getClass().getName();
					String errorMessage = exception.getMessage();
					logging.writeLog("iw.test.agent.recorder", Level.DEBUG,
							String.format(messages.getString("rc14"), className, errorMessage));
					if (exception instanceof InvokeException) {
						className = ((InvokeException) exception).getCause().getClass().getName();
						errorMessage = ((InvokeException) exception).getCause().getMessage();
						logging.writeLog("iw.test.agent.recorder", Level.DEBUG,
								String.format(messages.getString("rc15"), className, errorMessage));
					}
					message.put("class-name", className);
					message.put("message", errorMessage);
					pipeline = message.getIData();
				}
				//Record request
				String filepath = (String) storageDirectory.get() + fileSeparator + "test-"
						+ (stage.equals("start") ? "input"
								: (stage.equals("error") ? "error" : "output")) + ".xml";
				IDataXMLCoder codec = new IDataXMLCoder();
				File file = new File(filepath);
				codec.writeToFile(file, pipeline);
				logging.writeLog("iw.test.agent.recorder", Level.DEBUG,
						String.format(messages.getString("rc16"), filepath));
			} else if (((Boolean) recordingFlag.get()).equals(Boolean.TRUE)
					&& isStubbed(serviceObj.getNSName().toString())) {
				//Service is being invoked by a service that is being recorded
				String filepath;
				// Stubs use their own property for signature filtering, with the same input and
				// output field selection as above.
				if (config.getSettings().getProperty("record.stubs.use.service.signature").equals("true")) {
					if (stage.equals("start") || stage.equals("success")) {
						IDataMap input = new IDataMap();
						IDataMap pipelineDataMap = new IDataMap(pipeline);
						NSField[] signatureFields = serviceObj.getSignature().getInput().getFields();
						for (NSField field : signatureFields) {
							if (pipelineDataMap.containsKey(field.getName())) {
								input.put(field.getName(), pipelineDataMap.get(field.getName()));
							}
						}
						if (stage.equals("success")) {
							NSField[] outputFields = serviceObj.getSignature().getOutput().getFields();
							for (NSField field : outputFields) {
								if (pipelineDataMap.containsKey(field.getName())) {
									input.put(field.getName(), pipelineDataMap.get(field.getName()));
								}
							}
						}
						pipeline = input.getIData();
					}
				}
				IDataXMLCoder encoder = new IDataXMLCoder();
				// Error handling is the same as for recorded services: the stored pipeline becomes
				// the class name and message, taken from the cause when the exception is an
				// InvokeException.
				if (stage.equals("error")) {
					IDataMap message = new IDataMap();
					String className = exception.getClass().getName();
					String errorMessage = exception.getMessage();
					logging.writeLog("iw.test.agent.recorder", Level.DEBUG,
							String.format(messages.getString("rc14"), className, errorMessage));
					if (exception instanceof InvokeException) {
						className = ((InvokeException) exception).getCause().getClass().getName();
						errorMessage = ((InvokeException) exception).getCause().getMessage();
						logging.writeLog("iw.test.agent.recorder", Level.DEBUG,
								String.format(messages.getString("rc15"), className, errorMessage));
					}
					message.put("class-name", className);
					message.put("message", errorMessage);
					pipeline = message.getIData();
				}
				//Write stub data to disk
				filepath = (String) storageDirectory.get() + fileSeparator
						+ serviceObj.getNSName().toString().replace(":", ".") + fileSeparator + invocationId
						+ fileSeparator + "stub-" + (stage.equals("start") ? "input"
								: (stage.equals("error") ? "error" : "output")) + ".xml";
				File inputFile = new File(filepath);
				//Create necessary folder structure
				File parentFolder = inputFile.getParentFile();
				// The result of mkdirs is ignored because the folder already exists after the
				// stub's start stage.
				parentFolder.mkdirs();
				encoder.writeToFile(inputFile, pipeline);
				logging.writeLog("iw.test.agent.recorder", Level.DEBUG,
						String.format(messages.getString("rc16"), filepath));
			}
		} catch (Exception e) {
			/** Log any exceptions that occur **/
			logging.writeLog("iw.test.agent.recorder", Level.ERROR,
					String.format(messages.getString("rc18"), serviceObj.getNSName().toString(), e.getClass().getName(),
							e.getMessage()));
			/** Write stack trace **/
			StackTraceElement[] ste = e.getStackTrace();
			// Logs at most five frames: indices 0 to 4 are written, and the return fires after
			// index 4. No exception leaves record.
			for (int i = 0; i < ste.length; i++) {
				logging.writeLog("iw.test.agent.recorder", Level.ERROR, ste[i].toString());
				if (i > 3) {
					return;
				}
			}
			return;
		}
	}

	/**
	 * Determine whether this service is being stubbed
	 * 
	 * @param service Service being recorded
	 */
	private static boolean isStubbed(String service) {
		// Outside an active recording on this thread, no service counts as stubbed.
		if (!((Boolean) recordingFlag.get()).equals(Boolean.TRUE)) {
			return false;
		}
		// Stubs are looked up for the service recorded on this thread. It may be null if off
		// removed that service during the invocation.
		String[] stubs = stubsByService.get(recordedServiceName.get());
		if (stubs == null) {
			return false;
		}
		for (String stub : stubs) {
			// The match is exact and case-sensitive against the full namespace name.
			if (service.equals(stub)) {
				logging.writeLog("iw.test.agent.recorder", Level.DEBUG,
						String.format(messages.getString("rc19"), service));
				return true;
			}
		}
		return false;
	}

	/**
	 * Colons become dots, so "pkg.util:doThing" maps to <location><separator>pkg.util.doThing.
	 */
	public static String getServiceDirectory(String service) {
		return config.getSettings().getProperty("record.storage.location") + fileSeparator + service.replace(":", ".");
	}

	/**
	 * Get storage directory for test case
	 * 
	 * @param service Name of recorded service
	 * @param recordingId Identifier of the recording
	 * @return Directory path for the recording
	 */
	public static String getRecordingDirectory(String service, String recordingId) {
		// Each recording of a service gets its own subfolder named by the recording id.
		return getServiceDirectory(service) + fileSeparator + recordingId;
	}
}
