/*
 * Pipeline services that report namespace information: installed packages, services matched by
 * name fragment or package, and the services a given service references. References come from the
 * dependency manager as a nested tree. dedupeReferences flattens that tree into one entry per
 * short service name. toServiceInfos keeps the nesting but drops non-service nodes and
 * specification services. Both split a name on "/" and treat the first segment as the package.
 * Each service writes its results into the pipeline through an IDataMap wrapper.
 */
package iw.test.agent.manage;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.NSDependencyManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.DependencyManager;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSServiceType;
import com.wm.lang.ns.NSType;

import iw.test.agent.logging;

import java.util.ArrayList;
import java.util.ResourceBundle;

import org.apache.log4j.Level;

public final class ns {
    private static ResourceBundle messages = ResourceBundle.getBundle("iw.test.agent.messages");
	// --- <<IS-INIT-END>> ---

	// --- <<IS-CONSTRUCTOR>> ---

	public ns () {
	}

	// --- <<IS-CONSTRUCTOR-END>> ---

	// --- <<IS-FUNCTIONS>> ---

	public static final void getReferencedServices (IData pipeline)
	        throws ServiceException {
		// --- <<IS-START(getReferencedServices)>> ---
		
		IDataMap input = new IDataMap(pipeline);
		
		String serviceName = input.getAsNonEmptyString("service-name");
		
		DependencyManager dm = NSDependencyManager.current();
		NSDependencyManager.NSFilter f = NSDependencyManager.NSFilter.create();
		// The filter is created with default settings and passed unchanged to getReferenced.
		IData nsreferences = dm.getReferenced(NSName.create(serviceName), f);
		// A null result becomes an empty IData, so reference reads as null, and both helpers
		// return empty arrays.
		nsreferences = nsreferences == null ? IDataFactory.create() : nsreferences;
		
		IDataMap references = new IDataMap(nsreferences);
		
		IData[] allRefs = references.getAsIDataArray("reference");
		IData[] dedupedRefs = dedupeReferences(allRefs);
		
		// Built from the raw list, so this output keeps nesting and duplicates that the deduped
		// list removes.
		IData[] filteredRefs = toServiceInfos(allRefs);
		
		input.put("references", dedupedRefs);
		input.put("filtered-references", filteredRefs);
		// --- <<IS-END>> ---

                
	}



	public static final void listPackages (IData pipeline)
        throws ServiceException {
		// --- <<IS-START(listPackages)>> ---
		
		IDataMap input = new IDataMap(pipeline);
		
		IData[] allPackages = listAllPackages();
		
		input.put("packages", allPackages);
		// --- <<IS-END>> ---

                
	}



	public static final void listServices (IData pipeline)
        throws ServiceException {
		// --- <<IS-START(listServices)>> ---
		
		IDataMap input = new IDataMap(pipeline);
		
		// Either input may be null; findServices decides whether any filter applies.
		IData[] services = findServices(input.getAsNonEmptyString("serviceNamePart"), input.getAsNonEmptyString("package"));
		
		input.put("services", services);
		// --- <<IS-END>> ---

                
	}





	/**
	 * Recursive. Example: "pkgA/doThing" gives service doThing and package pkgA; "doThing" gives
	 * package "unknown"; segments after the second are dropped. An entry whose nested result is
	 * empty gets no references key.
	 */
	private static IData[] toServiceInfos(IData[] items) {
		if (items == null) return new IData[0];
		
		ArrayList<IData> result = new ArrayList<IData>();
		
		for(IData o : items) {
			IDataMap map = new IDataMap(o);
			String name = map.getAsNonEmptyString("name");
			NSType type = (NSType)map.get("type");
			
			if (type instanceof NSServiceType) {
				String[] split = name.split("/");
				String shortName = split.length > 1 ? split[1] : split[0];
				String pkgName = split.length > 1 ? split[0] : "unknown";

				NSServiceType st = (NSServiceType)type;
				
				// specification services are skipped
				if (!st.isSpecService()) {
					IDataMap resultItem = new IDataMap();
					resultItem.put("service", shortName);
					resultItem.put("package", pkgName);
					resultItem.put("type", type.toString());
					resultItem.put("disabled", map.getAsBoolean("isFlowServiceDisabled"));
					
					IData[] refs = map.getAsIDataArray("reference");
					if (refs != null) {
						IData[] refItems = toServiceInfos(refs);
						if (refItems != null && refItems.length > 0) {
							resultItem.put("references", refItems);
						}
					}

					result.add(resultItem.getIData());
				}
			}
			
			
			// Every item is logged at trace level, including those skipped above.
			logging.writeLog("iw.test.agent.ns",
            		Level.TRACE,
            		"[ns-filter] " + name + "; type: " + type.getClass().getName() + "; value: " + type.toString());
		}
		
		return result.toArray(new IData[result.size()]);
	}


	/**
	 * The index is keyed by short name, so the first occurrence wins; same-named services in two
	 * packages collapse into one entry.
	 */
	private static IData[] dedupeReferences(IData[] items) {
		IDataMap index = new IDataMap();

		if (items != null) {
			for (IData item : items) {
				collectReferences(index, item);
			}
		}
		
		IData[] result = new IData[index.size()];
		int i = 0;
		for(Object key : index.keySet()) {
			result[i++] = (IData)index.get(key);
		}

		return result;

	}


	/**
	 * Nested references are followed only for a name seen for the first time. A cycle such as A to
	 * B to A therefore stops when A is reached again.
	 */
	private static void collectReferences(IDataMap index, IData item) {
		
		IDataMap map = new IDataMap(item);
		Object type = map.get("type");
		
		if (type instanceof NSServiceType) {
			String name = map.getAsNonEmptyString("name");
			String[] parts = name.split("/");
			String refName = parts.length > 1 ? parts[1] : parts[0];
			String refPkg = parts.length > 1 ? parts[0] : "unknown";

			if (!index.containsKey(refName)) {
				IDataMap resultItem = new IDataMap();
				resultItem.put("name", refName);
				resultItem.put("package", refPkg);
				resultItem.put("type", map.get("type").toString());
				index.put(refName, resultItem.getIData());
				
				// collect nested references; names already indexed are not visited again
				IData[] refs = map.getAsIDataArray("reference");
				if (refs != null) {
					for(IData ref : refs) {
						collectReferences(index, ref);
					}
				}
			}
		}
	}


	private static IData[] listAllPackages() {
		// The index is keyed by package name, and the enabled and system-package flags are stored
		// as the strings "true" or "false".
		com.wm.app.b2b.server.Package[] allPackages = PackageManager.getAllPackages();
		IDataMap pkgIndex = new IDataMap();
		
		for(com.wm.app.b2b.server.Package p : allPackages) {
			IDataMap pkginfo = new IDataMap();
			pkginfo.put("name", p.getName());
			pkginfo.put("enabled", String.valueOf(p.isEnabled()));
			pkginfo.put("system-package", String.valueOf(p.getManifest().isSystemPkg()));
			pkgIndex.put(p.getName(), pkginfo);
		}
		
		IData[] allPackagesResult = new IData[pkgIndex.size()];
		
		int j = 0;
		IDataCursor iterator = pkgIndex.getIData().getCursor();
		if (iterator.first()) {
			do {
				allPackagesResult[j++] = (IData)iterator.getValue();
			} while(iterator.next());
		}
		return allPackagesResult;
	}
	
	
	private static IData[] findServices(String serviceNamePart, String serviceFolder) {
		
		// filter does apply
		if ((serviceNamePart != null && serviceNamePart.length() >= 2) || serviceFolder != null) {
			IData[] nodeList = Namespace.current().getNodeList(NSService.TYPE);

			IDataMap searchResult = new IDataMap();
			
			for(IData node : nodeList) {
				IDataMap map = new IDataMap(node);
				String name = map.getAsNonEmptyString("nsname");
				String pkg = map.getAsNonEmptyString("package");
				
				// Names starting with wm., wx. or xwm are skipped before matching.
				if (name.startsWith("wm.") || name.startsWith("wx.") || name.startsWith("xwm")) continue;
				
				// && binds tighter than ||. Without a package, the fragment must match; with a
				// package, it must match and the fragment, if given, must also match.
				if(serviceFolder == null && name.toLowerCase().contains(serviceNamePart.toLowerCase())
						|| pkg.equals(serviceFolder) && (serviceNamePart == null || name.toLowerCase().contains(serviceNamePart.toLowerCase()))) {
							// Keyed by nsname, so the same service is returned only once.
							searchResult.put(name, node);
				}
			}
			
			IData[] result = new IData[searchResult.size()];
			
			{
				int j = 0;
				IDataCursor iterator = searchResult.getIData().getCursor();
				if (iterator.first()) {
					do {
						result[j++] = (IData)iterator.getValue();
					} while(iterator.next());
				}
			}
			
			return result;
		} else {
			// no parameters, no result
			return new IData[0];
		}
	}
	
	
	// --- <<IS-END-SECTION>> ---



	
}

// --- <<IS-END-SHARED>> ---
