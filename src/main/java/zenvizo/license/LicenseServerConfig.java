package zenvizo.license;

/**
 * The licence service's configuration (conf/license.xml): its licence file and its URL.
 */
public class LicenseServerConfig {

    String licenseFile;
    String url;

    public String getLicenseFile() {
        return licenseFile;
    }

    public void setLicenseFile(String licenseFile) {
        this.licenseFile = licenseFile;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
