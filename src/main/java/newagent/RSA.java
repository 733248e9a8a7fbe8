/*
 * Holds the agent's RSA private key, read from the settings as hex. When no modulus is stored, it
 * first generates a 1024-bit pair into them. It applies the key as raw modular exponentiation.
 */
package newagent;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;

// The agent's RSA key pair for the proxy key, kept in the settings (made there on first use).
class RSA {
  BigInteger modulus, privateExponent;

  RSA() {
    if(AgentProperty.getValue(AgentProperty.AGENT_RSA_MODULUS) == null) {
      try {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        RSAPrivateCrtKey key = (RSAPrivateCrtKey)gen.generateKeyPair().getPrivate();
        AgentProperty.setValue(AgentProperty.AGENT_RSA_PUBLIC_EXPONENT, key.getPublicExponent().toString(16));
        AgentProperty.setValue(AgentProperty.AGENT_RSA_PRIVATE_EXPONENT, key.getPrivateExponent().toString(16));
        // The modulus is stored last, and its presence is what the check above tests, so if
        // storing stops before it, a new pair is made next time.
        AgentProperty.setValue(AgentProperty.AGENT_RSA_MODULUS, key.getModulus().toString(16));
      } catch(Exception e) {
        throw new IllegalStateException(e);
      }
    }
    modulus = new BigInteger(AgentProperty.getValue(AgentProperty.AGENT_RSA_MODULUS), 16);
    privateExponent = new BigInteger(AgentProperty.getValue(AgentProperty.AGENT_RSA_PRIVATE_EXPONENT), 16);
  }

  // raw RSA: c^d mod n
  BigInteger decrypt(BigInteger c) {
    return c.modPow(privateExponent, modulus);
  }
}
