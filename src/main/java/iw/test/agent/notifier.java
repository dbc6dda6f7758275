/*
 * Builds and registers a new flow service in the IwTestAgent package on each call to create, and
 * deletes all such services through removeAll. create reads uuid and $alias from the pipeline. It
 * then builds one of two flows: a local flow that calls pub.sync:notify directly, or a remote flow
 * that routes the same call through pub.remote:invoke to the alias named by central.alias. Both
 * paths first call ensureInterface so that the iw.test.agent.notifier.generated folder exists
 * before registration. removeAll lists that folder's nodes in the package and deletes them one at
 * a time; all log and exception text comes from the messages bundle loaded once in the static
 * block.
 */
package iw.test.agent;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ServiceSetupException;
import com.wm.app.b2b.server.ns.Interface;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.flow.FlowInvoke;
import com.wm.lang.flow.FlowMap;
import com.wm.lang.flow.FlowMapCopy;
import com.wm.lang.flow.FlowMapDelete;
import com.wm.lang.flow.FlowMapSet;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSInterface;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSSignature;
import com.wm.util.UUID;
import com.wm.util.Values;

import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.log4j.Level;

public final class notifier {
	/**
	 * Supplies log and exception text to every method and is set by the static block before any
	 * method can run.
	 */
	private static ResourceBundle messageBundle;
	static {
		messageBundle = ResourceBundle
				.getBundle("iw.test.agent.messages");
	}

	/**
	 * On success the pipeline holds uuid (given or generated), service (the folder name, a colon
	 * and that uuid without dashes) and package; any failure throws before these are written.
	 */
	public static final void create(IData pipeline) throws ServiceException {
		IDataMap idm = new IDataMap(pipeline);
		String uuid = idm.getAsNonEmptyString("uuid");
		Properties ps = config.getSettings();
		String centralAlias = ps.getProperty("central.alias");
		String instanceAlias = idm.getAsNonEmptyString("$alias");
		// A missing uuid gets a fresh value from UUID.generate, so calls without a uuid register
		// distinctly named services.
		String uuidValue = uuid == null ? UUID.generate() : uuid;
		// For example, $alias absent, empty or "localhost" (which contains "local") takes the
		// local branch, while "central1" takes the remote branch, which then needs central.alias.
		if (instanceAlias == null || "".equals(instanceAlias)
				|| instanceAlias.indexOf("local") >= 0) {
			// local notifier: invoke pub.sync:notify directly
			ensureInterface("IwTestAgent", "iw.test.agent.notifier.generated");
			Namespace ns = Namespace.current();
			// Dashes are stripped, so "1a-2b" becomes "1a2b"; this key is both the local name of
			// the registered service and the key value set for the notify call.
			String key = uuidValue.replace("-", "");
			// The input signature refers to the record at iw.test.agent.watch:listenerInputSig,
			// which must be an NSRecord or the cast fails.
			NSRecordRef in = new NSRecordRef(ns, "in",
					(NSRecord) ns.getNode("iw.test.agent.watch:listenerInputSig"),
					0);
			// The output signature declares only the field notified, and the remote branch builds
			// the same signature.
			NSRecord out = new NSRecord(ns, "out", 0);
			NSField notifiedField = new NSField(ns, "notified", 3, 0);
			notifiedField.setJavaWrapperType(6);
			out.addField(notifiedField);
			NSSignature ssig = new NSSignature(in, out);
			Object[][] obj = new Object[1][2];
			obj[0][0] = "type";
			obj[0][1] = "ROOT";
			// The root is made from a one-entry Values with type ROOT; nodes added to it run in
			// the order they are added.
			FlowRoot root = new FlowRoot(new Values(obj));
			Values invokeValues = new Values();
			invokeValues.put("type", "INVOKE");
			invokeValues.put("comment",
					"-- Will notify with generated key " + key + "' --");
			invokeValues.put("service", "pub.sync:notify");
			NSName nsn = NSName.create("iw.test.agent.notifier.generated", key);
			FlowInvoke inv = new FlowInvoke(invokeValues);
			root.addNode(inv);
			// The input map copies data, event, emitter, exception and exceptionMessage into a
			// value document and sets key, so pub.sync:notify receives key and value.
			FlowMap inputMap = new FlowMap(null);
			FlowMapCopy copyData = new FlowMapCopy(null);
			copyData.setMapFrom("data", 2, 0);
			copyData.setMapTo(new String[] { "value", "data" }, new int[] { 2, 2 },
					new int[] { 0, 0 });
			FlowMapCopy copyEvent = new FlowMapCopy(null);
			copyEvent.setMapFrom("event", 1, 0);
			copyEvent.setMapTo(new String[] { "value", "event" }, new int[] { 2, 1 },
					new int[] { 0, 0 });
			FlowMapCopy copyEmitter = new FlowMapCopy(null);
			copyEmitter.setMapFrom("emitter", 1, 0);
			copyEmitter.setMapTo(new String[] { "value", "emitter" }, new int[] { 2,
					1 }, new int[] { 0, 0 });
			FlowMapCopy copyException = new FlowMapCopy(null);
			copyException.setMapFrom("exception", 1, 0);
			copyException.setMapTo(new String[] { "value", "exception" }, new int[] { 2,
					1 }, new int[] { 0, 0 });
			FlowMapCopy copyExceptionMessage = new FlowMapCopy(null);
			copyExceptionMessage.setMapFrom("exceptionMessage", 1, 0);
			copyExceptionMessage.setMapTo(new String[] { "value", "exceptionMessage" },
					new int[] { 2, 1 }, new int[] { 0, 0 });
			FlowMapSet setKey = new FlowMapSet(null);
			setKey.setField("key", 1, 0);
			setKey.setInput(key);
			// Overwrite means a key already present in the caller's pipeline is replaced by the
			// generated one.
			setKey.setOverwrite(true);
			inputMap.addNode(copyData);
			inputMap.addNode(copyEvent);
			inputMap.addNode(copyEmitter);
			inputMap.addNode(copyException);
			inputMap.addNode(copyExceptionMessage);
			inputMap.addNode(setKey);
			inv.setInputMap(inputMap);
			// The output map deletes key and value after the call so the data built for the invoke
			// does not flow back to the caller.
			FlowMap outputMap = new FlowMap(null);
			FlowMapDelete deleteKey = new FlowMapDelete(null);
			deleteKey.setField("key", 1, 0);
			FlowMapDelete deleteValue = new FlowMapDelete(null);
			deleteValue.setField("value", 2, 0);
			outputMap.addNode(deleteKey);
			outputMap.addNode(deleteValue);
			inv.setOutputMap(outputMap);
			try {
				// Setup failures are rethrown as ServiceException with the nt5 text, and the debug
				// log is written only after registration succeeds.
				ServerAPI.registerFlowService(
						"IwTestAgent",
						nsn,
						root,
						ssig);
			} catch (ServiceSetupException sse) {
				throw new ServiceException(String.format(
						messageBundle.getString("nt5"), sse.getMessage()));
			}
			logging.writeLog("iw.test.agent.notifier", Level.DEBUG, String
					.format(messageBundle.getString("nt3"),
							"iw.test.agent.notifier.generated", key));
		} else {
			// remote notifier: invoke pub.sync:notify on the central server via pub.remote:invoke
			if (centralAlias == null || "".equals(centralAlias)) {
				throw new ServiceException(messageBundle.getString("nt10"));
			}
			// A non-null result from checkAlias is used as error text: it is logged and thrown,
			// and no service is registered.
			String aliasError = config.checkAlias(centralAlias);
			if (aliasError != null) {
				logging.writeLog("iw.test.agent.notifier", Level.ERROR, String
						.format(messageBundle.getString("nt5"), aliasError));
				throw new ServiceException(String.format(
						messageBundle.getString("nt5"), aliasError));
			}
			ensureInterface("IwTestAgent", "iw.test.agent.notifier.generated");
			Namespace ns = Namespace.current();
			String key = uuidValue.replace("-", "");
			NSRecordRef in = new NSRecordRef(ns, "in",
					(NSRecord) ns.getNode("iw.test.agent.watch:listenerInputSig"),
					0);
			NSRecord out = new NSRecord(ns, "out", 0);
			NSField notifiedField = new NSField(ns, "notified", 3, 0);
			notifiedField.setJavaWrapperType(6);
			out.addField(notifiedField);
			NSSignature ssig = new NSSignature(in, out);
			Object[][] obj = new Object[1][2];
			obj[0][0] = "type";
			obj[0][1] = "ROOT";
			FlowRoot root = new FlowRoot(new Values(obj));
			Values prepareValues = new Values();
			prepareValues.put("comment",
					"-- Compose invoke pipeline: set key=" + key
							+ " and map 'data' to 'value' --");
			prepareValues.put("label", "prepare");
			// The prepare step fills invokePipeline with the target service, the remote alias,
			// SESSION scope, the copied fields under value, and key.
			FlowMap fmx = new FlowMap(prepareValues);
			FlowMapSet fms = new FlowMapSet(new Values());
			fms.setOverwrite(true);
			// This sets the same kind of field as the array-form setters below, written here as a
			// single path string.
			fms.setField("invokePipeline;2;0/$service;1;0");
			fms.setInput("pub.sync:notify");
			fmx.addNode(fms);
			fms = new FlowMapSet(new Values());
			fms.setOverwrite(true);
			fms.setField(new String[] { "invokePipeline", "$alias" },
					new int[] { 2, 1 }, new int[] { 0, 0 });
			fms.setInput(centralAlias);
			fmx.addNode(fms);
			fms = new FlowMapSet(new Values());
			fms.setOverwrite(true);
			fms.setField(new String[] { "invokePipeline", "$scope" },
					new int[] { 2, 1 }, new int[] { 0, 0 });
			fms.setInput("SESSION");
			fmx.addNode(fms);
			FlowMapCopy fmc = new FlowMapCopy(null);
			fmc.setName("Link");
			fmc.setMapTo(new String[] { "invokePipeline", "value", "data" },
					new int[] { 2, 2, 2 }, new int[] { 0, 0, 0 });
			fmc.setMapFrom("data", 2, 0);
			fmx.addNode(fmc);
			fmc = new FlowMapCopy(null);
			fmc.setName("Link");
			fmc.setMapTo(new String[] { "invokePipeline", "value", "event" },
					new int[] { 2, 2, 1 }, new int[] { 0, 0, 0 });
			fmc.setMapFrom("event", 1, 0);
			fmx.addNode(fmc);
			fmc = new FlowMapCopy(null);
			fmc.setName("Link");
			fmc.setMapTo(new String[] { "invokePipeline", "value", "emitter" },
					new int[] { 2, 2, 1 }, new int[] { 0, 0, 0 });
			fmc.setMapFrom("emitter", 1, 0);
			fmx.addNode(fmc);
			fmc = new FlowMapCopy(null);
			fmc.setName("Link");
			fmc.setMapTo(new String[] { "invokePipeline", "value", "exception" },
					new int[] { 2, 2, 1 }, new int[] { 0, 0, 0 });
			fmc.setMapFrom("exception", 1, 0);
			fmx.addNode(fmc);
			fmc = new FlowMapCopy(null);
			fmc.setName("Link");
			fmc.setMapTo(new String[] { "invokePipeline", "value", "exceptionMessage" },
					new int[] { 2, 2, 1 }, new int[] { 0, 0, 0 });
			fmc.setMapFrom("exceptionMessage", 1, 0);
			fmx.addNode(fmc);
			fms = new FlowMapSet(null);
			fms.setName("Setter");
			fms.setField(new String[] { "invokePipeline", "key" },
					new int[] { 2, 1 }, new int[] { 0, 0 });
			fms.setInput(key);
			fmx.addNode(fms);
			root.addNode(fmx);
			Values invokeValues = new Values();
			invokeValues.put("type", "INVOKE");
			invokeValues.put("comment",
					"-- Will notify remote IS (alias: " + centralAlias
							+ ") with generated key " + key + "' --");
			invokeValues.put("service", "pub.remote:invoke");
			// Scoping the invoke to invokePipeline makes pub.remote:invoke see only that document,
			// which is why every input was placed inside it.
			invokeValues.put("scope", "invokePipeline");
			FlowInvoke remoteInvoke = new FlowInvoke(invokeValues);
			root.addNode(remoteInvoke);
			Values cleanupValues = new Values();
			cleanupValues.put("comment",
					"-- Preserve 'notified'; drop 'invokePipeline'");
			cleanupValues.put("label", "cleanup");
			fmx = new FlowMap(cleanupValues);
			fmc = new FlowMapCopy(null);
			// The cleanup step lifts notified out of invokePipeline to the top level and then
			// deletes invokePipeline, leaving the output that the signature declares.
			fmc.setMapFrom("invokePipeline;2;0/notified;3.6;0");
			fmc.setMapTo("notified;3.6;0");
			fmx.addNode(fmc);
			FlowMapDelete fmd = new FlowMapDelete(null);
			fmd.setField("invokePipeline;2;0");
			fmx.addNode(fmd);
			root.addNode(fmx);
			try {
				ServerAPI.registerFlowService("IwTestAgent",
						NSName.create("iw.test.agent.notifier.generated",
								key), root, ssig);
			} catch (ServiceSetupException sse) {
				throw new ServiceException(String.format(
						messageBundle.getString("nt5"), sse.getMessage()));
			}
			logging.writeLog("iw.test.agent.notifier", Level.DEBUG, String
					.format(messageBundle.getString("nt4"),
							"iw.test.agent.notifier.generated", key));
		}

		// These values are written only after a branch has registered its service; service names
		// it by its key, the uuid without dashes.
		idm.put("uuid", uuidValue);
		idm.put("service", "iw.test.agent.notifier.generated:" + uuidValue.replace("-", ""));
		idm.put("package", "IwTestAgent");
	}

	public static final void removeAll(IData pipeline) throws ServiceException {
		IDataMap idm = new IDataMap(pipeline);
		String message = "Removed notifier service(s)";
		// The folder node is looked up, and its children are then listed for the IwTestAgent
		// package only.
		NSInterface ni = (NSInterface) Namespace
				.getInterface(NSName
						.create("iw.test.agent.notifier.generated"));
		IData[] nodes = ni == null ? null : ni
				.getNodeList(PackageManager.getPackage("IwTestAgent"));
		// A missing folder or a null list skips deletion, and the message is replaced by the nt9
		// text without any removedServices being set.
		if (nodes != null) {
			String[] removedServices = new String[nodes.length];
			int removedServicesIndex = 0;
			// Each listed entry is passed unchanged as the pipeline of wm.server.ns:deleteNode,
			// and its node_nsName is used only for logging and the result.
			for (IData node : nodes) {
				IDataMap nodeMap = new IDataMap(node);
				String node_nsName = nodeMap.getAsNonEmptyString("node_nsName");
				try {
					Service.doInvoke(NSName.create("wm.server.ns:deleteNode"),
							node);
					logging.writeLog("iw.test.agent.notifier", Level.DEBUG,
							String.format(messageBundle.getString("nt6"), node_nsName));
					removedServices[removedServicesIndex++] = node_nsName;
				} catch (Exception x) {
					String errorMessage = String.format(
							messageBundle.getString("nt7"), node_nsName,
							x.getClass().getName() + ": " + x.getMessage());
					logging.writeLog("iw.test.agent.notifier", Level.ERROR, errorMessage);
					throw new ServiceException(errorMessage);
				}
			}
			// Every slot is filled, because each loop pass either records a name or throws.
			idm.put("removedServices", removedServices);
		} else {
			message = messageBundle.getString("nt9");
		}
		idm.put("$message", message);
	}

	// creates the namespace folder in the given package if it does not exist yet
	private static void ensureInterface(String pkg_name, String nsNode) throws ServiceException {
		com.wm.app.b2b.server.Package pkg = PackageManager.getPackage(pkg_name);
		// A missing package fails at once with the nt1 text, before any namespace change is made.
		if (pkg == null) {
			throw new ServiceException(String.format(messageBundle.getString("nt1"), pkg_name));
		}
		Interface iface = new Interface(NSName.create(nsNode));
		// The folder is added only when the package store has no description path for it, so
		// repeated create calls do not add it again.
		if (!pkg.getStore().descriptionPathExists(iface.getNSName())) {
			Namespace.current().putNode(iface, new com.wm.app.b2b.server.Package(pkg_name));
		}
	}
}
