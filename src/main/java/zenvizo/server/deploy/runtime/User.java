package zenvizo.server.deploy.runtime;

import zenvizo.util.Cipher;

/**
 * A principal: its name and its password, plain or encrypted with Cipher.
 */
public class User {

    String name;
    String password;
    String encryptedPassword;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEncryptedPassword() {
        return encryptedPassword;
    }

    public void setEncryptedPassword(String encryptedPassword) {
        this.encryptedPassword = encryptedPassword;
    }

    /**
     * Decrypts a password encrypted the way principals.xml stores them.
     */
    public String decrypt(String encrypted) {
        return Cipher.decrypt("WL", encrypted);
    }
}
