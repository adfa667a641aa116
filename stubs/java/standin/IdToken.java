// Stand-in helper for the sign-in stand-ins and the stand-in server: a sign-in credential that names its user, an unsigned JWT whose
// subject (sub) is the platform user and whose jti makes each one new, as a Google ID token names its subject.
package standin;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

public final class IdToken {
    private IdToken() {
    }

    /** A new credential of the platform user subject. */
    public static String of(String subject) {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        try {
            String claims = new JSONObject().put("sub", subject).put("jti", UUID.randomUUID().toString()).toString();
            // The header's alg is none and the signature is empty, while a real Google ID token is
            // signed and also carries iss, aud and exp claims.
            return encoder.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                    + encoder.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user a credential names, or the credential itself where it names none. */
    public static String subject(String credential) {
        String[] parts = credential.split("\\.", -1);
        if (parts.length == 3) {
            try {
                JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
                if (claims.has("sub")) {
                    return claims.getString("sub");
                }
            } catch (Exception e) {
                // not a token of this shape
            }
        }
        return credential;
    }
}
