/*
 * Signs and verifies EdDSA messages on a PKCS#11 token in a single pass. engineInitSign or
 * engineInitVerify opens a session for the key and empties the buffer; updates only collect bytes
 * in memory, and engineSign or engineVerify hands the whole buffered message to the token in one
 * call and then closes the session. Because the session is closed after each result, a new init is
 * needed before the next signature or verification, and updates without an open session fail.
 */
package com.evderex.provider;

import com.evderex.pkcs11.CKException;
import com.evderex.pkcs11.CK_MECHANISM;
import com.evderex.pkcs11.Session;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;

/**
 * An EdDSA signature object.
 */
public class EDDSASignature extends SignatureSpi {
  /** An PKCS#11 session */
  protected Session session = null;
  /** The collected data to be signed or verified **/
  private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
  /** EdDSA mechanism type **/
  int mechanismType;

  /**
   * The mechanism type is passed unchanged to CK_MECHANISM for both signing and verifying
   * sessions.
   */
  EDDSASignature(int mechanismType) {
    this.mechanismType = mechanismType;
  }

  private void closeSession() {
    if( session != null ) session.close();
    session = null;
  }
  
  /**
   * A null session means no init has happened since the last sign or verify, so the operation is
   * refused with a SignatureException.
   */
  private void checkInit() throws SignatureException {
    if( session == null ) throw new SignatureException();
  }
  
  @Override
  protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
    if( !(privateKey instanceof EDDSAPrivateKey) )
      throw new InvalidKeyException("Invalid key type");
    EDDSAPrivateKey edPrivateKey = (EDDSAPrivateKey)privateKey;
    try {
      // save runs before signInit because signing goes through the key's pkcs11Key; a
      // KeyStoreException from it is reported as InvalidKeyException.
      edPrivateKey.save();
    }
    catch( KeyStoreException ex ) {
      throw new InvalidKeyException(ex);
    }

    // A session left from an earlier, unfinished operation is closed before the new one replaces
    // it.
    closeSession();
    try {
      session = edPrivateKey.pkcs11Key.signInit(new CK_MECHANISM(mechanismType));
    }
    catch( CKException ex ) {
      throw new InvalidKeyException(ex);
    }
    buffer.reset();
  }
  
  @Override
  protected byte[] engineSign() throws SignatureException {
    checkInit();
    // The whole message goes to the token in one sign call; the finally block closes the session
    // on success and on failure alike.
    try {
      // Pass through to Token for signing
      return session.sign(buffer.toByteArray(), 0);
    }
    catch( CKException ex ) {
      throw new SignatureException(ex);
    }
    finally {
      closeSession();
    }
  }

  @Override
  protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
    if( !(publicKey instanceof EDDSAPublicKey) )
      throw new InvalidKeyException("Invalid key type");
    closeSession();
    try {
      session = ((EDDSAPublicKey)publicKey).pkcs11Key.verifyInit(new CK_MECHANISM(mechanismType));
    }
    catch( CKException ex ) {
      throw new InvalidKeyException(ex);
    }
    // Either branch leaves an empty buffer, so data from an earlier operation never carries into
    // this verification.
    if( buffer == null )
      buffer = new ByteArrayOutputStream();
    else
      buffer.reset();
  }

  @Override
  protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
    checkInit();
    try {
      return session.verify(buffer.toByteArray(), sigBytes);
    }
    catch( CKException ex ) {
      throw new SignatureException(ex);
    }
    finally {
      closeSession();
    }
  }

  @Override
  protected void engineUpdate(byte b) throws SignatureException {
    engineUpdate(new byte[] { b }, 0, 1);
  }

  @Override
  protected void engineUpdate(byte[] in, int inOff, int inLen)
      throws SignatureException {
    checkInit();
    // Bytes are only collected here; nothing is sent to the token until engineSign or
    // engineVerify.
    buffer.write(in, inOff, inLen);
  }

  @Override
  protected Object engineGetParameter(String param)
      throws java.security.InvalidParameterException {
    throw new UnsupportedOperationException("getParameter() not supported");
  }

  @Override
  protected void engineSetParameter(String param, Object value)
      throws InvalidParameterException {
    throw new UnsupportedOperationException("setParameter() not supported");
  }

  public static final class Raw extends EDDSASignature {
    public Raw() {
      super(-2147451263);
    }
  }

}
