/*
 * Intercepts service invocations that pass through the invoke chain while stub.enabled is true,
 * and replaces the call when a stub is registered under the service's full name. Stubs live in a
 * per-session Hashtable kept in the session under __session_stubbed_services__, and in the static
 * stubsByScope map under a user name or __server__. register, unregister, clearAll and listStubbed
 * maintain and report these tables. process searches session, then user, then server, so a
 * narrower scope hides a wider one for the same service. Depending on the stub type it redirects
 * to another service, returns a merged pipeline, throws the stored exception, or builds output
 * from dynamic data; only the no-stub and redirect paths continue down the chain.
 */
package iw.test.agent;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.SessionManager;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.invoke.InvokeChainProcessor;
import com.wm.app.b2b.server.invoke.ServiceStatus;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSService;
import com.wm.util.ServerException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Stack;

import org.apache.log4j.Level;

public final class StubChainProcessor implements InvokeChainProcessor {

    /**
     * Maps a user name or "__server__" to a table from full service name to StubDefinition.
     */
    private static Hashtable stubsByScope = new Hashtable();
    private int hashSeed = 90210;

    /**
     * The seed argument is not stored; every instance keeps hashSeed 90210.
     */
    public StubChainProcessor(int seed) {}

    /**
     * Two processors are equal when their hashSeeds match, which holds for any two instances
     * because the seed is fixed; hashCode returns the same value, so the two agree.
     */
    @Override
    public final boolean equals(Object other)
    {
        boolean equal = false;

        if(other instanceof StubChainProcessor) {
            StubChainProcessor that = (StubChainProcessor)other;
            equal = (that.hashSeed == this.hashSeed);
        }

        return equal;
    }

    @Override
    public final int hashCode()
    {
        return this.hashSeed;
    }

    /**
     * Registering a key again replaces the earlier stub in that scope. The session table is
     * created in the session on first use, and user and server tables are created in stubsByScope
     * on first use.
     */
    public static synchronized void register(String key, StubDefinition value, StubScope scope)
    {
        String scopeKey = "__server__";
        Session session;
        Hashtable scopeSpecific;

        switch(scope) {
            case SESSION :
                session = InvokeState.getCurrentSession();

                if((scopeSpecific = (Hashtable)session.get("__session_stubbed_services__")) == null) {
                    scopeSpecific = new Hashtable();
                    session.put("__session_stubbed_services__", scopeSpecific);
                }

                scopeSpecific.put(key, value);
            break;

            case USER :
                // There is no break here: USER falls through into the SERVER code with the user's
                // name as the key. For user "Administrator" the stub goes into
                // stubsByScope["Administrator"].
                scopeKey = InvokeState.getCurrentUser().getName();

            case SERVER :
                scopeSpecific = (Hashtable)stubsByScope.get(scopeKey);

                if(scopeSpecific == null) {
                    scopeSpecific = new Hashtable();
                    stubsByScope.put(scopeKey, scopeSpecific);
                }

                scopeSpecific.put(key, value);
            break;

            default :
            break;
        }
    }

    /**
     * Mirrors register, including the USER-to-SERVER fall-through; a missing table or key is
     * ignored.
     */
    public static synchronized void unregister(String key, StubScope scope)
    {
        String scopeKey = "__server__";
        Hashtable scopeSpecific;
        Session session;

        switch(scope) {
            case SESSION :
                session = InvokeState.getCurrentSession();

                if((scopeSpecific = (Hashtable)session.get("__session_stubbed_services__")) != null) {
                    scopeSpecific.remove(key);
                }
            break;

            case USER :
                scopeKey = InvokeState.getCurrentUser().getName();

            case SERVER :
                scopeSpecific = (Hashtable)stubsByScope.get(scopeKey);

                if(scopeSpecific != null) {
                    scopeSpecific.remove(key);
                }
            break;

            default : break;
        }
    }

    /**
     * Removes the stub table from every session SessionManager lists, then empties all user and
     * server tables. The final clear runs even if walking the sessions throws, because it comes
     * after the catch.
     */
    public static synchronized void clearAll()
    {
        try {
            Enumeration<String> ids = SessionManager.create().getSessionIDs();
            
            while(ids.hasMoreElements()) {
                String id = ids.nextElement();
                
                SessionManager.create().getSession(id)
                    .remove("__session_stubbed_services__");
            }
            
        } catch (Exception e) {
            stub.log(Level.ERROR, 
                String.format(
                    stub.messages.getString("st23"),
                    e.getClass().getName(),
                    e.getMessage()
                )
            );  
        }

        StubChainProcessor.stubsByScope.clear();
    }

    @Override
    public final void process(
        Iterator chain, 
        BaseService service, 
        IData pipeline, 
        ServiceStatus serviceStatus) throws ServerException
    {

        // When stubbing is off, control goes straight to the next processor.
        if(stub.enabled == true) {
            String serviceName = service.getNSName().getFullName();
            StubDefinition def = null;
            Session session = InvokeState.getCurrentSession();

            if(session != null && session.containsKey("__session_stubbed_services__")) {
                Hashtable table = (Hashtable)session.get("__session_stubbed_services__");

                // The lookup key is the service's full name, for example "pkg.folder:svc".
                def = (StubDefinition)table.get(serviceName);
            }

            // User and server tables are consulted only if the session had no stub for this name.
            if(def == null) {
                User currentUser = InvokeState.getCurrentUser();
                Hashtable scoped;

                if(currentUser != null) {
                    scoped = (Hashtable)stubsByScope.get(currentUser.getName());
                    
                    if(scoped != null) {
                        def = (StubDefinition)scoped.get(serviceName);
                    }
                }

                if(def == null) {
                    scoped = (Hashtable)stubsByScope.get("__server__");
                    if(scoped != null) {
                        def = (StubDefinition)scoped.get(serviceName);
                    }
                }
            }

            if(def != null) {
                switch(def.type) {
                    case SERVICE :
                        // If the name already appears in the call stack at a position other than
                        // the top, the stub is skipped and the call falls through to the real
                        // service instead of being redirected again.
                        if(isRecursive(serviceName) == true) {
                            stub.log(
                                Level.DEBUG, 
                                String.format(
                                    stub.messages.getString("st26"),
                                    serviceName
                                )
                            );

                        } else {
                            String stubbedServiceSig;

                            // A SERVICE stub without a target name leaves the call unchanged.
                            if((stubbedServiceSig = def.getServiceName()) != null) {
                                IData merge;

                                // Stub data is merged into the pipeline before the substitute
                                // runs, overriding caller inputs with the same names.
                                if((merge = def.getData()) != null) {
                                    IDataUtil.merge(merge, pipeline);
                                }
                                
                                stub.log(
                                    Level.DEBUG, 
                                    String.format(
                                        stub.messages.getString("st27"),
                                        serviceName,
                                        stubbedServiceSig
                                    )
                                );

                                BaseService substitution = Namespace.getService(
                                    NSName.create(stubbedServiceSig)
                                );
                                
                                if(substitution != null) {
                                    // Only the local reference changes; the substitute takes
                                    // effect because this variable is passed on to the rest of the
                                    // chain below.
                                    service = substitution;
                                } else {
                                    throw new ServiceException(
                                        String.format(
                                            stub.messages.getString("st28"),
                                            serviceName,
                                            stubbedServiceSig
                                        )
                                    );
                                }
                            }
                        }
                    break;

                    case PIPELINE :
                        stub.log(
                            Level.DEBUG, 
                            String.format(
                                stub.messages.getString("st24"),
                                serviceName 
                            )
                        );
                        
                        // Returning without calling the chain means neither the real service nor
                        // the later processors run; the caller receives the pipeline with the stub
                        // data merged in.
                        IDataUtil.merge(def.getData(), pipeline);
                        serviceStatus.setReturnValue(pipeline);
                        return;

                    case EXCEPTION :
                        Exception e = def.getException();
                        
                        stub.log(
                            Level.DEBUG, 
                            String.format(
                                stub.messages.getString("st25"),
                                serviceName,
                                e.getClass().getName()
                            )
                        );
                        
                        // ISRuntimeException is rethrown unchanged; any other exception is wrapped
                        // in a ServerException.
                        if(e instanceof ISRuntimeException) {
                            throw (ISRuntimeException)e;
                        } else {
                            throw new ServerException(e);
                        }

                    case DYNAMIC :
                        // Dynamic stubs need data, and that data must contain an IData under
                        // $dynamic-stub-data; it is passed with the current pipeline to
                        // stub.findStubbedOutput, and the result is merged into the pipeline and
                        // returned without running the service.
                        if(def.getData() == null) {
                            throw new ServiceException(
                                String.format(
                                    stub.messages.getString("st30"),
                                    serviceName
                                )
                            );
                        } else {
                            stub.log(
                                Level.DEBUG, 
                                String.format(
                                    stub.messages.getString("st31"),
                                    serviceName
                                )
                            );
                            
                            stub.log(
                                Level.TRACE,
                                def.getData().toString()
                            );
                            
                            IDataMap dataMap = new IDataMap(def.getData());
                            IData dynamicStubData;
                            
                            if((dynamicStubData = dataMap.getAsIData("$dynamic-stub-data")) == null) {
                                throw new ServiceException(
                                    String.format(
                                        stub.messages.getString("st32"),
                                        "$dynamic-stub-data"
                                    )
                                );
                            } else {
                                IData finalOutput = stub.findStubbedOutput(pipeline, dynamicStubData);
                                
                                IDataUtil.merge(finalOutput, pipeline);
                                
                                stub.log(
                                    Level.TRACE,
                                    String.format(
                                        stub.messages.getString("st34"),
                                        pipeline.toString()
                                    )
                                );
                                
                                serviceStatus.setReturnValue(pipeline);
                                return;
                            }
                        }
                    // Every DYNAMIC path returns or throws, so this is reached only for a type no
                    // case handles.
                    default :
                        throw new ServerException(
                            String.format(
                                stub.messages.getString("st35"),
                                def.getClass().getName()
                            )
                        );
                }

            }
        }

        // Reached when there is no stub, or after a SERVICE stub; the possibly substituted service
        // is handed on.
        if(chain.hasNext()) {
            ((InvokeChainProcessor)chain.next())
                .process(chain, service, pipeline, serviceStatus);
        }
    }

    /**
     * Returns the stubbed service names in the order server, user, session. An entry is null when
     * that scope has no table; this order is the reverse of process's lookup order.
     */
    public static Object[] listStubbed()
    {
        Session session = InvokeState.getCurrentSession();
        String[] sessionLevel = null;
        String[] userLevel = null;
        String[] serverLevel = null;

        if(session != null && session.containsKey("__session_stubbed_services__")) {
            Hashtable table = (Hashtable)session.get("__session_stubbed_services__");
            if(table != null) {
                sessionLevel = (String[])table.keySet().toArray(new String[0]);
            }
        }

        User currentUser = InvokeState.getCurrentUser();
        if(currentUser != null) {
            Hashtable h = (Hashtable)stubsByScope.get(currentUser.getName());

            if(h != null) {
                userLevel = (String[])h.keySet().toArray(new String[0]);
            }
        }

        Hashtable h = (Hashtable)stubsByScope.get("__server__");
        if(h != null) {
            serverLevel = (String[])h.keySet().toArray(new String[0]);
        }

        Object[] retVal = { serverLevel, userLevel, sessionLevel };

        return retVal;
    }

    /**
     * Finds the first position of the name in the call stack and reports true only if it is not
     * the top entry. With stack [a, b, c], "b" gives index 1 < 2 and returns true, "c" gives 2 and
     * returns false, and an absent name returns false.
     */
    private static boolean isRecursive(String serviceName)
    {
        InvokeState state = InvokeState.getCurrentState();

        @SuppressWarnings("unchecked")
        Stack<NSService> callStack = state.getCallStack();
        NSService nss;
        int firstIdx = -1;

        for(int i = 0; i < callStack.size(); i++) {
            nss = callStack.elementAt(i);
            if(nss.getNSName().getFullName().equals(serviceName)) {
                firstIdx = i;
                break;
            }
        }

        if(firstIdx >= 0 && firstIdx < callStack.size()-1) {
            return true;
        }

        return false;
    }
}
