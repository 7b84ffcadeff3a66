package com.evderex.pkcs11;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Map;

/**
 * Llave publica de RSA.
 * <br><br>
 * Identifica al objeto en si y permite realizar operaciones de encriptacion,
 * firma, etc...
 * 
 * @see CK_OBJECT_CLASS#PUBLIC_KEY
 */
public final class CKRSAPublicKey extends CKPublicKey {

    /**
     * No se puede construir objetos directamente. Ver metodos 
     * {@link #create(com.evderex.pkcs11.Slot, java.lang.String, com.evderex.pkcs11.Policy, java.math.BigInteger, java.math.BigInteger) create(...)} y
     * {@link #find(Slot, String) find(...)}.
     */
    CKRSAPublicKey() {
        keyType = CKK.RSA;
    }
    
    /**
     * 0 means not yet read; getBitsSize reads again while it stays 0.
     */
    int bitsSize = 0;
    
    /**
     * Retorna el tamanio en bits de la key. Si se encuentra vacio
     * se usara internamente el metodo {@link #read()}.
     * 
     * @return Tamanio key en bits.
     * 
     * @throws CKException Si ocurrio un error.
     * 
     * @see #read()
     */
    public int getBitsSize() throws CKException {
        if(bitsSize == 0) read();
        return bitsSize;
    }
    
    BigInteger N = null;      // Modulo (Modulus)
    
    /**
     * Retorna el modulo (N) que representa lo publico.
     * 
     * @return Modulo (N).
     * @throws CKException Si ocurrio un error.
     * 
     * @see #read()
     */
    public BigInteger getN() throws CKException {
        if(N == null) read();
        return N;
    }
    
    
    BigInteger E = null;      // Exponente publico (Public Exponent)
    
    /**
     * Retorna el exponente (E) que representa lo publico.
     * 
     * @return Exponente (E).
     * @throws CKException Si ocurrio un error.
     * 
     * @see #read()
     */
    public BigInteger getE() throws CKException {
        if(E == null) read();
        return E;
    }
    
    /**
     * Both attributes are fetched in saveReadTemplate; dropping one here leaves attr.get returning
     * null there.
     */
    @Override
    void prepareReadTemplate(Map<Integer,CK_ATTRIBUTE> template) {
        super.prepareReadTemplate(template);
        
        addReadTemplate(template, CKA.PUBLIC_EXPONENT);
        addReadTemplate(template, CKA.MODULUS);
    }
    
    @Override
    void saveReadTemplate(Map<Integer,CK_ATTRIBUTE> attr) throws CKException {
        super.saveReadTemplate(attr);
        
        // Signum 1 treats the modulus and exponent bytes as unsigned. The size is the byte length
        // times 8, so 256 bytes give 2048.
        byte[] n = attr.get(CKA.MODULUS).getValue();
        
        E = new BigInteger(1, attr.get(CKA.PUBLIC_EXPONENT).getValue());
        N = new BigInteger(1, n);
        bitsSize = n.length * 8;
    }
    
    /**
     * Genera una nueva llave publica de RSA.
     * 
     * @param slot Slot (particion) donde se almacenara el objeto.
     * @param name Nombre con el que se identificara el objeto.
     * @param p Privilegios de la llave. Si es null se usaran los privilegios por defecto,
     * con token en false. Ver {@link CKPublicKey#getDefaultPolicy() CKPublicKey.getDefaultPolicy(...)}.
     * @param N Modulo.
     * @param E Exponente publico.
     * @return Llave publica.
     * @throws CKException Si ocurrio un error.
     */
    public static CKRSAPublicKey create(Slot slot, String name, Policy p, BigInteger N, BigInteger E) throws CKException {
        // The byte length of this encoding sets bitsSize below.
        final byte[] modulus = Utils.bigInt2Bytes(N, 0);
        final CKRSAPublicKey key = new CKRSAPublicKey();
        
        // Unlike the private key, a null policy here means token false, so the key is a session
        // object.
        if(p == null) p = getDefaultPolicy();
        
        // E goes in through toByteArray, two's complement, so 65537 is the three bytes 01 00 01.
        key.create(
            slot,
            new CK_ATTRIBUTE[]{
                            new CK_ATTRIBUTE(CKA.TOKEN, p.cka_token),
                            new CK_ATTRIBUTE(CKA.CLASS, CK_OBJECT_CLASS.PUBLIC_KEY),
                            new CK_ATTRIBUTE(CKA.KEY_TYPE, CKK.RSA),

                            new CK_ATTRIBUTE(CKA.ENCRYPT, p.cka_encrypt),
                            new CK_ATTRIBUTE(CKA.VERIFY, p.cka_verify),
                            new CK_ATTRIBUTE(CKA.WRAP, p.cka_wrap),
                            new CK_ATTRIBUTE(CKA.TRUSTED, p.cka_trusted),

                            new CK_ATTRIBUTE(CKA.MODULUS, modulus),
                            new CK_ATTRIBUTE(CKA.PUBLIC_EXPONENT, E.toByteArray()),

                            new CK_ATTRIBUTE(CKA.ID, Utils.name2id(name))
                });

        key.policy = p;
        key.E = E;
        key.N = N;
        key.name = name;
        // Same rule as a read: 256 modulus bytes give 2048 bits, so later size, N and E calls need
        // no read.
        key.bitsSize = modulus.length * 8;
        return key;
    }
    
    /**
     * Permite buscar una llave a partir del nombre (label).
     * 
     * @param slot Slot (particion) donde se encuentra el objeto.
     * @param name Nombre (label) del objeto.
     * @return Llave publica o null en caso de que no se haya encontrado.
     */
    public static CKRSAPublicKey find(Slot slot, String name) {
        // Returns null when no RSA public key has that label.
        return (CKRSAPublicKey) find(slot, CK_OBJECT_CLASS.PUBLIC_KEY, CKK.RSA, name);
    }
    
    /**
     * Retorna el objeto como una llave publica a partir
     * del UID que lo identifica.
     * 
     * @param slot Slot (particion) donde se encuentra el objeto.
     * @param uid Identificador unico (UID) del objeto.
     * @return Llave publica o null en caso de no existir.
     */
    public static CKRSAPublicKey find(Slot slot, long uid) {
        return find(slot, CKRSAPublicKey.class, uid);
    }
    
    /**
     * Retorna una lista con todas las llaves publicas de RSA contenidas
     * en el Slot (particion).
     * 
     * @param slot Slot (particion) donde se encuentra el objeto.
     * @return Lista de llaves publicas.
     */
    public static ArrayList<CKRSAPublicKey> list(Slot slot) {
        return list(slot, CKRSAPublicKey.class, CK_OBJECT_CLASS.PUBLIC_KEY, CKK.RSA);
    }
    
    /**
     * Encripta datos con la llave.
     * 
     * @param mech Mecanismo a utilizar para encriptar. e.g. {@link CKM#SHA512_RSA_PKCS_OAEP}.
     * @param data Datos a encriptar.
     * @return Datos encriptados.
     * @throws CKException Si ocurrio un error.
     */
    public byte[] encrypt(CK_MECHANISM mech, byte[] data) throws CKException {
        // The length passed is the modulus size in bytes, e.g. 256 for 2048 bits; the first call
        // may trigger a read.
        return super.encrypt(mech, data, getBitsSize() / 8);
    }
    
    /**
     * Encripta datos con la llave.
     * 
     * @param mech Mecanismo a utilizar para encriptar. e.g. {@link CKM#SHA512_RSA_PKCS_OAEP}.
     * @param data Datos a encriptar.
     * @return Datos encriptados.
     * @throws CKException Si ocurrio un error.
     */
    public byte[] encrypt(int mech, byte[] data) throws CKException {
        return encrypt(new CK_MECHANISM(mech), data);
    }
    
    /**
     * Encripta una key. El unico uso para esto seria desencriptarla con la otra key
     * del par de llaves de RSA.
     * 
     * @param mech Mecanismo a utilizar. e.g. {@link CKM#SHA512_RSA_PKCS_OAEP}
     * @param key Key a encriptar.
     * @return Datos encriptados por la llave principal del objeto.
     * @throws CKException Si ocurrio un error.
     */
    public byte[] wrap(CK_MECHANISM mech, CKKey key) throws CKException {
        // Same length rule as encrypt: the modulus size in bytes.
        return super.wrap(mech, key, getBitsSize() / 8);
    }
    
    /**
     * Encripta una key. El unico uso para esto seria desencriptarla con la otra key
     * del par de llaves de RSA.
     * 
     * @param mech Mecanismo a utilizar. e.g. {@link CKM#SHA512_RSA_PKCS_OAEP}
     * @param key Key a ser encriptada.
     * @return Datos encriptados por la llave principal del objeto.
     * @throws CKException Si ocurrio un error.
     */
    public byte[] wrap(int mech, CKKey key) throws CKException {
        return wrap(new CK_MECHANISM(mech), key);
    }
    
    /**
     * Verifica si los datos firmados son correctos.
     * 
     * @param mech Mecanismo... e.g. {@link CKM#SHA512_RSA_PKCS}
     * @param dataSigned Datos firmados
     * @param signature Firma de los datos (equivale a signed(dataSigned))
     * @return TRUE si la firma es valida.
     * @throws CKException Si ocurrio un error.
     */
    public boolean verify(int mech, byte[] dataSigned, byte[] signature) throws CKException {
        return verify(new CK_MECHANISM(mech), dataSigned, signature);
    }
    
}
