/*
 * Computes the SHA-256 digest of a file when constructed, reading it in 1024-byte chunks and
 * leaving the 32-byte result in the public hash field.
 */
package IxteNix;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CreateChecksum {

    public byte[] hash; // SHA-256 of the file

    public CreateChecksum(String path) throws IOException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream inStream = new FileInputStream(path)) {
            byte[] buffer = new byte[1024];
            int length;
            // Only the length bytes filled by this read are fed to the digest, so a short last
            // chunk adds no stale buffer bytes.
            while ((length = inStream.read(buffer)) > 0) {
                md.update(buffer, 0, length);
            }
        }
        hash = md.digest();
    }
}
