/*
 * Chooses an EC curve for the next key pair and then creates a linked public/private pair whose
 * key material is produced later, when the private key is generated. The curve comes from a bit
 * size, a named-curve spec resolved through the platform's AlgorithmParameters, an explicit
 * ECParameterSpec, or a KeyGenSpec wrapper that may also carry KeyParameters. generateKeyPair uses
 * whatever curve and parameters the last initialize call left in the fields.
 */
package com.evderex.provider;

import com.evderex.pkcs11.ECCurve;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;

/**
 * An EC key pair generator object.
 */
public final class ECKeyPairGenerator extends java.security.KeyPairGeneratorSpi {
  private KeyParameters keyParams = null;
  private ECCurve       curve = null;
  
  @SuppressWarnings("unused")
  @Override
  public void initialize(int keysize, java.security.SecureRandom random) {
    // ECCurve.find maps the size to a supported curve and gives null when none matches, which
    // becomes the unchecked exception this overload has to use.
    curve = ECCurve.find(keysize);
    if( curve == null ) {
      throw new java.security.InvalidParameterException("Unsupported EC key size " + keysize);
    }
  }
  
  @Override
  public void initialize(AlgorithmParameterSpec params, java.security.SecureRandom random)
              throws java.security.InvalidAlgorithmParameterException {
    ECParameterSpec curve_spec = null;
    
    if( params instanceof KeyGenSpec ) {
      KeyGenSpec keyGenSpec = (KeyGenSpec)params;
      params    = keyGenSpec.original;
      keyParams = keyGenSpec.params;
      // A KeyGenSpec with no inner spec falls back to its bit size; keyParams is set before that
      // so it survives the delegated call.
      if( params == null ) {
        initialize(keyGenSpec.bitSize, random);
        return;
      }
    }
    
    if( params instanceof ECParameterSpec ) {
      curve_spec = (ECParameterSpec)params;
    }
    else if( params instanceof ECGenParameterSpec ) {
      try {
        // A named curve is expanded into a full ECParameterSpec so that both spec kinds reach the
        // same ECCurve.find lookup.
        AlgorithmParameters ap_ec = AlgorithmParameters.getInstance("EC");
        ap_ec.init((ECGenParameterSpec)params);
        curve_spec = ap_ec.getParameterSpec(ECParameterSpec.class);
      }
      catch( Exception ex ) {
        throw new InvalidAlgorithmParameterException("Unsupported EC curve", ex);
      }
    }
    else {
      throw new InvalidAlgorithmParameterException("ECParameterSpec or ECGenParameterSpec required for EC");
    }
    
    curve = ECCurve.find(curve_spec);
    if( curve == null ) {
      throw new InvalidAlgorithmParameterException("Unsupported EC curve");
    }
  }
  
  @Override
  public java.security.KeyPair generateKeyPair() {
    // The public key starts empty; initForGenerate links it to the private key, which fills in the
    // point once the key is generated on the token.
    java.security.PublicKey publicKey = new ECPublicKey();
    java.security.PrivateKey privateKey = null;
    try {
      privateKey = new ECPrivateKey().initForGenerate(keyParams, (ECPublicKey)publicKey, curve);
    }
    catch( Exception ex ) {
      throw new java.security.ProviderException(ex);
    }
    return new java.security.KeyPair(publicKey, privateKey);
  }
}
