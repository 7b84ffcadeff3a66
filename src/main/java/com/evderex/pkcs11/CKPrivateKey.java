/*
 * Base for private key objects: sets the object class to private key and extends the parent's
 * attribute read so that the key's use flags come back from the token. prepareReadTemplate
 * requests five attributes and saveReadTemplate later reads each one back by key, so every
 * attribute added to one list must be handled in the other; rekey always throws.
 */
package com.evderex.pkcs11;

import java.util.Map;

/**
 * Key privada.
 *
 */
public abstract class CKPrivateKey extends CKKey {

    /**
     * Constructor... no se puede contruir objetos directamente.
     */
    CKPrivateKey() {
        this.clazz = CK_OBJECT_CLASS.PRIVATE_KEY;
    }
    
    @Override
    void prepareReadTemplate(Map<Integer,CK_ATTRIBUTE> template) {
        super.prepareReadTemplate(template);
        
        this.addReadTemplate(template, CKA.SIGN);
        this.addReadTemplate(template, CKA.DECRYPT);
        this.addReadTemplate(template, CKA.UNWRAP);
        this.addReadTemplate(template, CKA.EXTRACTABLE);
        this.addReadTemplate(template, CKA.SENSITIVE);
    }
    
    // Guarda los valores de una lectura
    @Override
    void saveReadTemplate(Map<Integer,CK_ATTRIBUTE> attr) throws CKException {
        super.saveReadTemplate(attr);
        
        policy.cka_sign = attr.get(CKA.SIGN).toBool();
        policy.cka_decrypt = attr.get(CKA.DECRYPT).toBool();
        policy.cka_unwrap = attr.get(CKA.UNWRAP).toBool();
        policy.cka_extractable = attr.get(CKA.EXTRACTABLE).toBool();
        policy.cka_sensitive = attr.get(CKA.SENSITIVE).toBool();
        // These flags are set without reading the token, after the parent's save has run.
        policy.cka_private = true;
        policy.cka_encrypt = policy.cka_verify = policy.cka_wrap = false;
    }
    
    @Override
    public CKKey rekey() throws CKException {
        throw new CKException("RE-KEY", CKR.FUNCTION_NOT_SUPPORTED);
    }
}
