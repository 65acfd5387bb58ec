package zenvizo.license;

/**
 * The licence service refused the server's licence.
 */
public class LicenseException extends Exception {

    private static final long serialVersionUID = 1L;

    public LicenseException(String message) {
        super(message);
    }
}
