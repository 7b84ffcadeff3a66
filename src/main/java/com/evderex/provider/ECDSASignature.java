package com.evderex.provider;

import com.evderex.pkcs11.CKException;
import com.evderex.pkcs11.CKM;
import com.evderex.pkcs11.CK_MECHANISM;
import com.evderex.pkcs11.DER;
import com.evderex.pkcs11.Session;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.SignatureSpi;

/**
 * An EC signature object.
 */
public class ECDSASignature extends SignatureSpi {
  /** ECDSA hash algorithm (e.g. CKM.ECDSA_SHA512) */
  private int mechanismType;
  
  /** EC private key for signing **/
  protected ECPrivateKey prvKey = null;
  
  /** Version of this ECDSASignature object used for verification **/
  protected java.security.Signature pubSignature = null;
  
  /** a PKCS#11 session */
  protected Session session = null;
  
  /** Input buffer for Raw signing */
  private final byte[] buffer = new byte[64];
  
  /** Size of data in 'buffer' */
  private int bufferOffset = 0;
  
  /**
   * Initialise a new ECDSASignature object.
   * @param mechanismType_ The signature mechanism type (e.g. CKM.ECDSA_SHA512)
   */
  protected ECDSASignature(int mechanismType_) {
    // The value is a PKCS#11 mechanism number; mechanismTypeToHashName accepts only 4161, 4162,
    // 4164, 4165 and 4166.
    mechanismType = mechanismType_;
  }
  
  /**
   * Convert a PKCS#11 mechanism type to the SunEC equivalent.
   * @param mechanismType The mechanism type (e.g. CKM.ECDSA_SHA256)
   * @return The SunEC equivalent (e.g. "SHA256")
   * @throws InvalidAlgorithmParameterException if the mechanism type is unsupported.
   */
  static String mechanismTypeToHashName(int mechanismType) throws InvalidAlgorithmParameterException {
    // Names follow the "<hash>withECDSA" pattern, so 4161 (the Raw variant) gives "NONEwithECDSA".
    switch (mechanismType) {
      case CKM.ECDSA: return "NONE";
      case 4162: return "SHA1";
      case 4164: return "SHA256";
      case 4165: return "SHA384";
      case 4166: return "SHA512";
    }
    throw new InvalidAlgorithmParameterException("Unsupported hash algorithm: " + mechanismType);
  }
  
  @Override
  protected void engineInitVerify(java.security.PublicKey publicKey)
         throws java.security.InvalidKeyException {
    // The provider's own public key is swapped for its software form so that the SunEC engine can
    // verify with it.
    if( publicKey instanceof ECPublicKey ) {
      publicKey = ((ECPublicKey)publicKey).getSoftwareKey();
    }
    else if( !(publicKey instanceof java.security.interfaces.ECPublicKey) )
      throw new java.security.InvalidKeyException("Invalid key type");
    closeSession();
    try {
      // Verification always runs in SunEC. Signing only ever goes through the PKCS#11 session.
      pubSignature = java.security.Signature.getInstance(mechanismTypeToHashName(mechanismType) + "withECDSA", "SunEC");
    }
    catch( Exception ex ) {
      throw new java.security.InvalidKeyException("engineInitVerify failed");
    }
    pubSignature.initVerify(publicKey);
  }
  
  /**
   * Opens a signing session only when none is open. Since engineSign closes the session, the first
   * update after a signature starts a fresh one and clears the Raw buffer.
   */
  protected void checkInit() {
    if( session != null ) return;
    bufferOffset = 0;
    try {
      session = prvKey.pkcs11Key.signInit(new CK_MECHANISM(mechanismType));
    }
    catch( CKException ex ) {
      throw new java.security.ProviderException(ex);
    }
  }
  
  @Override
  protected void engineInitSign(java.security.PrivateKey privateKey)
         throws java.security.InvalidKeyException {
    if( !(privateKey instanceof ECPrivateKey) )
      throw new java.security.InvalidKeyException("Invalid key type");
    prvKey = (ECPrivateKey)privateKey;
    try {
      // The key is saved before signing so that pkcs11Key exists; if saving fails, initialisation
      // fails.
      prvKey.save();
    }
    catch( java.security.KeyStoreException ex ) {
      throw new java.security.InvalidKeyException(ex);
    }
    // A null pubSignature routes updates to the token. Any session left from an earlier,
    // unfinished signature is dropped before the new one opens.
    pubSignature = null;
    closeSession();
    checkInit();
  }
  
  @Override
  protected void engineUpdate(byte b) throws java.security.SignatureException {
    // Once pubSignature is set, every update goes to the SunEC verifier instead of the token.
    if( pubSignature != null ) {
      pubSignature.update(b);
    }
    else {
      engineUpdate(new byte[] { b }, 0, 1);
    }
  }
  
  @Override
  protected void engineUpdate(byte[] in, int inOff, int inLen)
         throws java.security.SignatureException {
    if( pubSignature != null ) {
      pubSignature.update(in, inOff, inLen);
      return;
    }
    checkInit();
    // Raw input is collected and signed in one call. More than 64 bytes in total is rejected; for
    // example, 40 bytes followed by 30 bytes fails on the second update.
    if( mechanismType == CKM.ECDSA ) {
      if( bufferOffset + inLen > buffer.length ) throw new java.security.SignatureException("Invalid input length");
      System.arraycopy(in, inOff, buffer, bufferOffset, inLen);
      bufferOffset += inLen;
    }
    else {
      try {
        session.signUpdate(in, inOff, inLen);
      }
      catch( CKException ex ) {
        throw new java.security.SignatureException(ex);
      }
    }
  }
  
  /**
   * DER encode the given (raw) ECDSA signature value.
   * @param signature The raw signature value.
   * @return The DER encoded signature value.
   */
  private static byte[] encodeSignature(byte[] signature) {
    // The raw value is r followed by s, each half the length. A 64-byte value gives r from bytes 0
    // to 31 and s from bytes 32 to 63.
    int len = signature.length / 2;
    // Signum 1 reads each half as unsigned, so a leading byte of 0x80 or above still gives a
    // positive integer.
    BigInteger r = new BigInteger(1, java.util.Arrays.copyOfRange(signature, 0, len));
    BigInteger s = new BigInteger(1, java.util.Arrays.copyOfRange(signature, len, len * 2));
    // Tag 48 (0x30) is a DER SEQUENCE holding the two INTEGERs, the form that SunEC verification
    // expects.
    return DER.encode(DER.TAG_SEQUENCE, DER.cat(DER.encode(r), DER.encode(s)));
  }
  
  @Override
  protected byte[] engineSign() throws java.security.SignatureException {
    checkInit();
    try {
      // The expected length is twice the curve size; a curve size of 32 gives 64 bytes.
      int sigSize = prvKey.pkcs11Key.getCurve().getSize() * 2;
      byte[] sig;
      if( mechanismType == CKM.ECDSA ) {
        sig = session.sign(buffer, 0, bufferOffset, sigSize);
      }
      else {
        sig = session.signFinal(sigSize);
      }
      return encodeSignature(sig);
    }
    catch( CKException ex ) {
      throw new java.security.SignatureException(ex);
    }
    finally {
      // The session is closed whether signing succeeds or fails.
      closeSession();
    }
  }
  
  @Override
  protected boolean engineVerify(byte[] sigBytes) throws java.security.SignatureException {
    return pubSignature.verify(sigBytes);
  }
  
  @SuppressWarnings("deprecation")
  @Override
  @Deprecated
  protected void engineSetParameter(String param, Object value)
                 throws java.security.InvalidParameterException {
    throw new UnsupportedOperationException("setParameter() not supported");
  }
  
  @SuppressWarnings("deprecation")
  @Override
  @Deprecated
  protected Object engineGetParameter(String param)
                   throws java.security.InvalidParameterException {
    throw new UnsupportedOperationException("getParameter() not supported");
  }
  
  private void closeSession() {
    if( session != null ) session.close();
    session = null;
  }
  
  // Variants per hash algorithm; Raw signs the given input without hashing
  public static final class Raw   extends ECDSASignature { public Raw()   { super(CKM.ECDSA); } }
  public static final class SHA1  extends ECDSASignature { public SHA1()  { super(4162); } }
  public static final class SHA256 extends ECDSASignature { public SHA256() { super(4164); } }
  public static final class SHA384 extends ECDSASignature { public SHA384() { super(4165); } }
  public static final class SHA512 extends ECDSASignature { public SHA512() { super(4166); } }
}
