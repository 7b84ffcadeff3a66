package com.evderex.pkcs11;

import java.util.ArrayList;
import java.util.Map;

/**
 * Key que utiliza password para la operacion de encriptacion o verificacion.
 * <br><br>
 * Esta clase representa un objeto de tipo password del proveedor.
 *
 * @see CKSecretKey
 */
public final class CKPasswordKey extends CKKey {
    
    // Mecanismo usado por defecto para encriptar o verificar con el objeto
    static CK_MECHANISM mech = new CK_MECHANISM(-2147451359);
    
    /**
     * No se puede construir objetos directamente. Ver metodos 
     * {@link #generate(Slot, String, Policy) generate(...)} y
     * {@link #find(Slot, String) find(...)}.
     */
    CKPasswordKey() {
        // tipo de key propio del proveedor para passwords
        keyType = -2147454719;
        clazz = CK_OBJECT_CLASS.PRIVATE_KEY;
    }
    
    /**
     * Runs after the base class has read the object and then sets every usage flag itself, so in
     * memory only encrypt, verify, sensitive and private are true, whatever the device reports.
     */
    @Override
    void saveReadTemplate(Map<Integer,CK_ATTRIBUTE> attr) throws CKException {
        super.saveReadTemplate(attr);
        
        policy.cka_verify = policy.cka_encrypt = true;
        policy.cka_sensitive = policy.cka_private = true;
        policy.cka_sign = policy.cka_decrypt = policy.cka_wrap = policy.cka_unwrap = policy.cka_extractable = false;
    }
    
    /**
     * Busca un password a partir del nombre (label).
     * 
     * @param slot Slot (particion) donde se encuentra el objeto.
     * @param name Nombre (label) del objeto.
     * @return Password o null en caso de que no se haya encontrado.
     */
    public static CKPasswordKey find(Slot slot, String name) {
        // Returns null when no object of this class and type has that label.
        return (CKPasswordKey) find(slot, CK_OBJECT_CLASS.PRIVATE_KEY, -2147454719, name);
    }
    
    /**
     * Retorna un objeto de tipo Password apuntando al objeto con ese UID.
     * Sirve para obtener un objeto CKPassword con el que poder utilizar metodos
     * como {@link #encrypt(byte[])} o {@link #verify(byte[], byte[])}.
     * 
     * @param slot Slot (particion) donde se encuentra el objeto.
     * @param uid Identificador unico (UID) del objeto.
     * @return Objeto de tipo password.
     */
    public static CKPasswordKey find(Slot slot, long uid) {
        return find(slot, CKPasswordKey.class, uid);
    }
    
    /**
     * Retorna la lista de password que almacena el Slot.
     * 
     * @param slot Slot (particion) donde se encuentra el objeto.
     * @return Lista de objetos de tipo Password.
     */
    public static ArrayList<CKPasswordKey> list(Slot slot) {
        return list(slot, CKPasswordKey.class, CK_OBJECT_CLASS.PRIVATE_KEY, -2147454719);
    }

    /**
     * Genera un nuevo password.
     * 
     * @param slot Slot (particion) donde se encuentra el objeto.
     * @param name Nombre (label) del objeto.
     * @param p Indica los privilegios. Si se indica null se usaran los por defecto.
     * @return Password generado.
     * @throws CKException Si ocurrio un error.
     */
    public static CKPasswordKey generate(final Slot slot, final String name, Policy p) throws CKException {
        final CKPasswordKey key = new CKPasswordKey();
        // A null policy falls back to default Policy values; only its token flag goes into the
        // generate template, and the rest stay in memory as given until a read replaces them.
        if(p == null) p = new Policy();
        
        key.generateKey(slot, -2147451358, new CK_ATTRIBUTE[]{
                new CK_ATTRIBUTE(CKA.TOKEN, p.cka_token),
                new CK_ATTRIBUTE(CKA.CLASS, CK_OBJECT_CLASS.PRIVATE_KEY),
                new CK_ATTRIBUTE(CKA.KEY_TYPE, -2147454719),
                new CK_ATTRIBUTE(CKA.ID, Utils.name2id(name))});
        
        key.policy = p;
        key.name = name;
        return key;
    }
    
    /**
     * Encripta datos con la password. El resultado puede usarse luego
     * para verificar (ver metodo {@link #verify(byte[], byte[]) verify(...)}).
     * 
     * @param data Datos a encriptar.
     * @return Datos encriptados.
     * @throws CKException Si ocurrio un error.
     */
    public byte[] encrypt(byte[] data) throws CKException {
        // The result is meant to be checked later with verify, which uses the same mechanism.
        return encrypt(mech, data, 0);
    }
    
    /**
     * Permite verificar un password contra el que fue previamente encriptado.
     * 
     * @param data Password.
     * @param signature Datos que se encriptaron previamente.
     * @return TRUE en caso de que los password hayan sido los mismos, o
     * FALSE en caso contrario.
     * @throws CKException Si ocurrio un error.
     */
    public boolean verify(byte[] data, byte[] signature) throws CKException {
        return verify(mech, data, signature);
    }
    
}
