/*
 * Base for public key objects: marks the object class as public key, reads the verify, encrypt,
 * wrap and trusted flags from the token into the policy, and fixes the rest. saveReadTemplate
 * fetches each attribute that prepareReadTemplate requested, so the two lists must stay in step.
 * getDefaultPolicy gives a policy whose token flag is false; rekey always throws.
 */
package com.evderex.pkcs11;

import java.util.Map;

/**
 * Key publica.
 *
 * @see CK_OBJECT_CLASS#PUBLIC_KEY
 */
public abstract class CKPublicKey extends CKKey {

    static Policy getDefaultPolicy() {
        Policy p = new Policy();
        p.cka_token = false;
        return p;
    }
    
    /**
     * No se pueden construir objetos directamente.
     */
    CKPublicKey() {
        clazz = CK_OBJECT_CLASS.PUBLIC_KEY;
    }
    
    @Override
    void prepareReadTemplate(Map<Integer,CK_ATTRIBUTE> template) {
        super.prepareReadTemplate(template);
        
        addReadTemplate(template, CKA.VERIFY);
        addReadTemplate(template, CKA.ENCRYPT);
        addReadTemplate(template, CKA.WRAP);
        addReadTemplate(template, CKA.TRUSTED);
    }
    
    @Override
    void saveReadTemplate(Map<Integer,CK_ATTRIBUTE> attr) throws CKException {
        super.saveReadTemplate(attr);
        
        policy.cka_verify = attr.get(CKA.VERIFY).toBool();
        policy.cka_encrypt = attr.get(CKA.ENCRYPT).toBool();
        policy.cka_wrap = attr.get(CKA.WRAP).toBool();
        policy.cka_trusted = attr.get(CKA.TRUSTED).toBool();
        // The private-side uses are forced off and extractable forced on here, without reading
        // them from the token.
        policy.cka_derive = policy.cka_decrypt = policy.cka_sign = policy.cka_unwrap = policy.cka_sensitive = policy.cka_private = false;
        policy.cka_extractable = true;
    }
    
    @Override
    public CKKey rekey() throws CKException {
        throw new CKException("RE-KEY", CKR.FUNCTION_NOT_SUPPORTED);
    }
    
}
