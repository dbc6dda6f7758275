/*
 * Names the four stub behaviours StubChainProcessor switches on; fromValue turns an exact
 * lower-case name such as "pipeline" into its constant and throws IllegalArgumentException
 * otherwise.
 */
package iw.test.agent;

enum StubType {
	
	SERVICE("service"),
	EXCEPTION("exception"),
	PIPELINE("pipeline"),
	DYNAMIC("dynamic");
	
	private String value;
	
	private StubType(String value)
	{
		this.value = value;
	}
	
	public static StubType fromValue(String value)
	{
		StubType[] values = StubType.values();
		
		for(StubType type : values) {
			if(type.value.equals(value)) {
				return type;
			}
		}
		
		throw new IllegalArgumentException(String.format(stub.messages.getString("st20"), value));
	}

}
