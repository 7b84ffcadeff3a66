/*
 * Turns key specs and keys into this provider's EC key objects and back. Public specs, either a
 * point with curve parameters or an X.509 encoding, become ECPublicKey objects, and private specs,
 * raw or PKCS#8, become ECPrivateKey objects prepared for import. A KeyFactorySpec wrapper may
 * carry extra KeyParameters; it is unwrapped first and its parameters travel with the inner spec.
 * Going the other way, only this provider's public keys can be turned into specs, and the X.509
 * form is delegated to the platform's SunEC factory.
 */
package com.evderex.provider;

import java.security.KeyFactorySpi;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

/**
 * An EC key factory object.
 */
public final class ECKeyFactory extends KeyFactorySpi {
  @Override
  protected java.security.PublicKey engineGeneratePublic(KeySpec keySpec)
            throws InvalidKeySpecException {
    if( keySpec == null ) throw new InvalidKeySpecException("keySpec == null");
    KeyParameters params = null;
    // Unwrapping happens before the type check, so a wrapper around an unsupported spec is
    // rejected by its inner type; params stays null when no wrapper is used.
    if( keySpec instanceof KeyFactorySpec ) {
      KeyFactorySpec kSpec = (KeyFactorySpec)keySpec;
      keySpec = kSpec.original;
      params  = kSpec.params;
    }
    if( !(keySpec instanceof ECPublicKeySpec) &&
        !(keySpec instanceof java.security.spec.X509EncodedKeySpec) ) {
      throw new InvalidKeySpecException("Must use ECPublicKeySpec or X509EncodedKeySpec; was " +
                                        keySpec.getClass().getName());
    }
    // Both checked lookup failures from the constructor are rethrown as InvalidKeySpecException,
    // the one checked exception this method may throw.
    try {
      return new ECPublicKey(keySpec, params);
    }
    catch( NoSuchAlgorithmException ex ) {
      throw new InvalidKeySpecException(ex);
    }
    catch( java.security.NoSuchProviderException ex ) {
      throw new InvalidKeySpecException(ex);
    }
  }
  
  @Override
  protected java.security.PrivateKey engineGeneratePrivate(KeySpec keySpec)
            throws InvalidKeySpecException {
    if( keySpec == null ) throw new InvalidKeySpecException("keySpec == null");
    KeyParameters params = null;
    if( keySpec instanceof KeyFactorySpec ) {
      KeyFactorySpec kSpec = (KeyFactorySpec)keySpec;
      keySpec = kSpec.original;
      params  = kSpec.params;
    }
    if( !(keySpec instanceof ECPrivateKeySpec) &&
        !(keySpec instanceof java.security.spec.PKCS8EncodedKeySpec) ) {
      throw new InvalidKeySpecException("Must use ECPrivateKeySpec or PKCS8EncodedKeySpec; was " +
                                        keySpec.getClass().getName());
    }
    try {
      // Nothing is written to a token here: initForImport only builds a software copy and finds
      // its curve, and any failure there, including an unsupported curve, surfaces as
      // InvalidKeySpecException.
      return new ECPrivateKey().initForImport(params, keySpec);
    }
    catch( Exception ex ) {
      throw new InvalidKeySpecException(ex);
    }
  }
  
  @SuppressWarnings("unchecked")
  @Override
  protected <T extends KeySpec> T engineGetKeySpec(java.security.Key key,
                                                   Class<T> keySpecType)
            throws InvalidKeySpecException {
    if( (key == null) || (keySpecType == null) )
      throw new InvalidKeySpecException("key and keySpec must not be null");
    // isAssignableFrom accepts a request for X509EncodedKeySpec or any subclass of it; the
    // software factory does the encoding.
    if( (key instanceof ECPublicKey) &&
        java.security.spec.X509EncodedKeySpec.class.isAssignableFrom(keySpecType) ) {
      try {
        java.security.KeyFactory swFactory = java.security.KeyFactory.getInstance("EC", "SunEC");
        return swFactory.getKeySpec(key, keySpecType);
      }
      catch( NoSuchAlgorithmException ex ) {
        throw new InvalidKeySpecException("Could not encode key", ex);
      }
      catch( java.security.NoSuchProviderException ex ) {
        throw new InvalidKeySpecException("Could not encode key", ex);
      }
    }
    // This spec is built locally from the key's point and curve parameters without consulting
    // another provider.
    if( (key instanceof ECPublicKey) &&
        java.security.spec.ECPublicKeySpec.class.isAssignableFrom(keySpecType) ) {
      return (T)new java.security.spec.ECPublicKeySpec(((ECPublicKey)key).getW(),
                                                       ((ECPublicKey)key).getParams());
    }
    // Every other pairing ends here, including a private key of any kind and a standard EC public
    // key that is not this provider's type.
    throw new InvalidKeySpecException("Could not encode key");
  }
  
  @Override
  protected java.security.Key engineTranslateKey(java.security.Key key)
            throws java.security.InvalidKeyException {
    if( key == null ) throw new java.security.InvalidKeyException("CKKey must not be null");
    // Keys already of this provider's types pass through unchanged, while standard interface keys
    // are wrapped so later operations see provider types.
    if( key instanceof ECPrivateKey ) {
      return key;
    }
    else if( key instanceof ECPublicKey ) {
      return key;
    }
    else if( key instanceof java.security.interfaces.ECPublicKey ) {
      return new ECPublicKey((java.security.interfaces.ECPublicKey)key);
    }
    else if( key instanceof java.security.interfaces.ECPrivateKey ) {
      try {
        return new ECPrivateKey().initForImport((java.security.interfaces.ECPrivateKey)key);
      }
      catch( KeyStoreException ex ) {
        throw new java.security.InvalidKeyException(ex);
      }
    }
    throw new java.security.InvalidKeyException("CKKey must be instance of CKPublicKey or CKPrivateKey");
  }
}
