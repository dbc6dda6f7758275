/*
 * Describes one stub: its type plus what that type needs, which is a substitute service name with
 * optional input for SERVICE, an IData for PIPELINE or DYNAMIC, or an exception for EXCEPTION.
 * Each constructor fixes the type, except the IData-plus-type form, which takes it from the
 * caller. StubChainProcessor reads type directly through package access and reads everything else
 * through the getters.
 */
package iw.test.agent;

import com.wm.data.IData;

import java.io.Serializable;

import org.apache.log4j.Level;

public final class StubDefinition implements Serializable {
	
	private Exception exception;
    private String serviceName;
    private IData data;
    /**
     * SERVICE is the default, and only the service-name constructor relies on it.
     */
    StubType type = StubType.SERVICE;
    
    public StubDefinition(String serviceName, IData data) {
        this.serviceName = serviceName;
        this.data = data;
        stub.log(
            Level.DEBUG, 
            String.format(
                stub.messages.getString("st21"),
                this.serviceName,
                this.type
            )
        );
    }

    public StubDefinition(Exception exception) {
        this.type = StubType.EXCEPTION;
        this.exception = exception;
    }
    
    public StubDefinition(IData data) {
    	this.type = StubType.PIPELINE;
    	this.data = data;
    }
    
    public StubDefinition(IData data, StubType type)
    {
    	this.type = type;
    	this.data = data;
    }
    
    public final Exception getException() 
	{
		return exception;
	}

	public final IData getData() {
		return data;
	}

	public final String getServiceName() {
		return serviceName;
	}

    @Override
    public final String toString()
    {
        String ret = "";

        switch(type) {
        	case SERVICE : ret = "[service]: " + this.serviceName;
			break;

			case PIPELINE : ret = "[pipeline]";
			break;

			case EXCEPTION: ret = "[exception]: " + exception.getClass().getName() + ": " + exception.getMessage();
			break;
			
			case DYNAMIC: ret = "[dynamic]";
			break;
			
			default: break;
        }

        return ret;
    }
}
