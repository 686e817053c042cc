import com.solletor.securestore.bw.SecureStoreClient;
import com.solletor.securestore.bw.SecureStoreException;

/**
 * Prints the security token for each name given on the command line, one line each. Reads
 * securestore-bw.properties from the classpath.
 */
public class SecureStoreExample {
    public static void main(String[] args) throws SecureStoreException {
        SecureStoreClient client = new SecureStoreClient();
        for (String name : args) {
            try {
                System.out.println(name + ": " + client.getSecurityToken(name));
            } catch (SecureStoreException | IllegalArgumentException e) {
                System.out.println(name + ": " + e.getMessage());
            }
        }
    }
}
