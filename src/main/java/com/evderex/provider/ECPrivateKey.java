/*
 * Represents an EC private key that lives, or will live, on a PKCS#11 token, and reports its curve
 * and algorithm through the standard interface. An instance is first prepared by one of the init
 * methods: import keeps a software key whose scalar create copies to the token, generate keeps a
 * curve and a linked public key that generate fills in, and unwrap keeps UnwrapInfo that unwrap
 * consumes. swKeyPresent and unwrapInfoPresent report which kind of preparation was done.
 * Afterwards pkcs11Key holds the token object used for signing.
 */
package com.evderex.provider;

import com.evderex.pkcs11.CKECPrivateKey;
import com.evderex.pkcs11.CK_ATTRIBUTE;
import com.evderex.pkcs11.ECCurve;

import java.math.BigInteger;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

/**
 * An EC private key object.
 */
public final class ECPrivateKey extends DYKey implements java.security.interfaces.ECPrivateKey {
  private static final long serialVersionUID = 1L;
  
  /** Software version of this object */
  private java.security.interfaces.ECPrivateKey sw = null;
  
  /** Corresponding public key (valid when generating a key) */
  private ECPublicKey genPublicKey = null;
  
  /** The parameters for this key object */
  KeyParameters keyParams = null;
  
  /** Reference to the curve */
  ECCurve curve = null;
  
  /** Reference to the real PKCS#11 EC private key object */
  CKECPrivateKey pkcs11Key = null;
  
  /** Information used for unwrapping a key */
  private UnwrapInfo unwrapInfo = null;
  
  ECPrivateKey() { }
  
  /**
   * Wraps a token key that already exists; its curve is then read lazily by getCurve.
   */
  ECPrivateKey(CKECPrivateKey key) {
    pkcs11Key = key;
  }
  
  @Override
  protected com.evderex.pkcs11.CKPrivateKey getPkcs11Key() {
    return pkcs11Key;
  }
  
  ECPrivateKey initForUnwrap(UnwrapInfo unwrapInfo_) {
    unwrapInfo = unwrapInfo_;
    return this;
  }
  
  ECPrivateKey initForImport(KeyParameters params, java.security.spec.KeySpec keySpec)
               throws NoSuchAlgorithmException,
                      java.security.spec.InvalidKeySpecException,
                      java.security.NoSuchProviderException,
                      java.security.KeyStoreException {
    keyParams = params;
    try {
      // The platform's SunEC factory parses the spec first; if that provider or algorithm is
      // missing, a second named provider is tried, and a lookup failure there propagates to the
      // caller.
      sw = (java.security.interfaces.ECPrivateKey)java.security.KeyFactory.getInstance("EC", "SunEC").generatePrivate(keySpec);
    }
    catch( java.security.NoSuchProviderException | NoSuchAlgorithmException ex ) {
      sw = null;
    }
    if( sw == null ) {
      sw = (java.security.interfaces.ECPrivateKey)java.security.KeyFactory.getInstance("EC", "IBMJCE").generatePrivate(keySpec);
    }
    // The check runs on the parsed parameters, so an unsupported curve fails before anything
    // reaches a token.
    curve = ECCurve.find(sw.getParams());
    if( curve == null ) {
      throw new java.security.KeyStoreException("Unsupported EC curve");
    }
    return this;
  }
  
  ECPrivateKey initForImport(java.security.interfaces.ECPrivateKey key)
               throws java.security.KeyStoreException {
    sw = key;
    curve = ECCurve.find(sw.getParams());
    if( curve == null ) {
      throw new java.security.KeyStoreException("Unsupported EC curve");
    }
    return this;
  }
  
  ECPrivateKey initForGenerate(KeyParameters params, ECPublicKey ecPublicKey, ECCurve c) {
    keyParams = params;
    curve = c;
    genPublicKey = ecPublicKey;
    // The back-reference lets the public key reach this private key, and generate later fills the
    // public key from the token's point.
    genPublicKey.prvKey = this;
    return this;
  }
  
  /**
   * The first call reads the curve from the token key and caches it in the field; token errors
   * become KeyStoreException.
   */
  private ECCurve getCurve() throws KeyStoreException {
    if( curve == null ) {
      try {
        curve = pkcs11Key.getCurve();
      }
      catch( com.evderex.pkcs11.CKException ex ) {
        throw new KeyStoreException(ex);
      }
    }
    return curve;
  }
  
  @Override
  protected void create(KeyStore store, String alias) throws KeyStoreException {
    try {
      // Copies the software key's private scalar onto the token in the store's slot under the
      // alias, with a policy derived from keyParams.
      pkcs11Key = CKECPrivateKey.create(store.slot, alias, KeyParameters.toPolicy(keyParams), curve, sw.getS());
    }
    catch( com.evderex.pkcs11.CKException ex ) {
      throw new KeyStoreException(ex);
    }
  }
  
  @Override
  protected void generate(KeyStore store, String alias) throws KeyStoreException {
    try {
      pkcs11Key = CKECPrivateKey.generate(store.slot, alias, KeyParameters.toPolicy(keyParams), curve);
    }
    catch( com.evderex.pkcs11.CKException ex ) {
      throw new KeyStoreException(ex);
    }
    // Only pairs made by the key pair generator have a linked public key; a failure filling it is
    // reported as KeyStoreException after pkcs11Key has already been set.
    if( genPublicKey != null ) {
      try {
        genPublicKey.init(curve, pkcs11Key.getPoint());
      }
      catch( Throwable ex ) {
        throw new KeyStoreException(ex);
      }
    }
  }
  
  @Override
  protected void unwrap(String alias) throws KeyStoreException {
    CK_ATTRIBUTE[] tmpl = CKECPrivateKey.getUnwrapTemplate(alias, KeyParameters.toPolicy(keyParams));
    // unwrapInfo is cleared after use so unwrapInfoPresent reports false afterwards.
    pkcs11Key = unwrapInfo.unwrap(CKECPrivateKey.class, tmpl);
    unwrapInfo = null;
  }
  
  @Override
  protected boolean swKeyPresent() {
    return sw != null;
  }
  
  @Override
  protected boolean unwrapInfoPresent() {
    return unwrapInfo != null;
  }
  
  @Override
  public BigInteger getS() {
    return null;
  }
  
  @Override
  public java.security.spec.ECParameterSpec getParams() {
    try {
      return getCurve().getSpec();
    }
    catch( KeyStoreException ex ) {
      throw new java.security.ProviderException(ex);
    }
  }
  
  @Override
  public String getAlgorithm() {
    return "EC";
  }
  
  @Override
  public String getFormat() {
    // Without a software copy the format is still reported as PKCS#8, while getEncoded returns
    // null.
    return sw != null ? sw.getFormat() : "PKCS#8";
  }
  
  @Override
  public byte[] getEncoded() {
    return sw != null ? sw.getEncoded() : null;
  }
}
