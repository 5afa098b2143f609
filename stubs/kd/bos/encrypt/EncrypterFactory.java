package kd.bos.encrypt;

/**
 * Stand-in for the host's encrypter factory. The AES key comes from the setting "epbs.aes.key"
 * (a system property, else the environment variable EPBS_AES_KEY).
 */
public class EncrypterFactory {

    public static Encrypter getAesEncrypter() {
        String secret = System.getProperty("epbs.aes.key", System.getenv("EPBS_AES_KEY"));
        if (secret == null || secret.isEmpty()) {
            throw new IllegalStateException("no AES key: set epbs.aes.key or EPBS_AES_KEY");
        }
        return new Encrypter(secret);
    }
}
