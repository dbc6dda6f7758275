/*
 * Lists the three places a stub can be registered, each with a lower-case text name; fromValue
 * maps that exact name back to its constant and throws for any other value.
 */
package iw.test.agent;

enum StubScope {

    SESSION("session"),
    USER("user"),
    SERVER("server");

    private String value;

    private StubScope(String value)
    {
        this.value = value;
    }

    public final String getValue()
    {
        return this.value;
    }

    public static StubScope fromValue(String value)
    {
        StubScope[] values = StubScope.values();

        for(StubScope scope : values) {
            if(scope.value.equals(value)) {
                return scope;
            }
        }

        throw new IllegalArgumentException(String.format(stub.messages.getString("st19"), value));
    }
}
