package wt.method;

public class AuthenticationException extends Error {

    private static final long serialVersionUID = 1L;

    public MethodAuthenticator authenticator;

    public AuthenticationException() {
        super();
    }

    public AuthenticationException(String message) {
        super(message);
    }

    public AuthenticationException(MethodAuthenticator authenticator) {
        super();
        this.authenticator = authenticator;
    }
}
