/*
 * Creates linked EdDSA key pairs whose halves are filled in later, with optional KeyParameters
 * taken from a KeyGenSpec passed to initialize. A bit size is ignored, and generateKeyPair also
 * runs with no initialize call, leaving keyParams null.
 */
package com.evderex.provider;

import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

public class EDDSAKeyPairGenerator extends KeyPairGeneratorSpi {
  private KeyParameters keyParams = null;

  @SuppressWarnings("unused")
  @Override
  public void initialize(int keysize, SecureRandom random) {
  }

  @Override
  public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
    if( params instanceof KeyGenSpec ) {
      keyParams = ((KeyGenSpec)params).params;
    }
  }

  @Override
  public KeyPair generateKeyPair() {
    java.security.PublicKey publicKey = new EDDSAPublicKey();
    java.security.PrivateKey privateKey = null;
    try {
      // Any failure while linking the pair, checked or not, is rethrown as ProviderException
      // because generateKeyPair declares no checked exceptions.
      privateKey = new EDDSAPrivateKey().initForGenerate(keyParams, (EDDSAPublicKey)publicKey);
    }
    catch( Throwable ex ) {
      throw new java.security.ProviderException(ex);
    }
    return new KeyPair(publicKey, privateKey);
  }
}
