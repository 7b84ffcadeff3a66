package com.evderex.pkcs11;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Map;

/**
 * Acceso a llaves privadas de RSA.
 * <br><br>
 * Esta clase permite crear, buscar y generar llaves RSA para
 * poder utilizarlas en las operaciones criptograficas soportadas.
 * 
 * @see CK_OBJECT_CLASS#PRIVATE_KEY
 */
public final class CKRSAPrivateKey extends CKPrivateKey {

    CKRSAPrivateKey() {
        keyType = CKK.RSA;
    }
    
    // Tamano del objeto
    int bitSize = 0;
    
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
    public int getBitSize() throws CKException {
        // 0 marks a size not yet read, so while a read leaves it at 0 every call reads again.
        if(bitSize == 0) read();
        return bitSize;
    }

    /**
     * Null until a read or create sets it; generate leaves it null, so the first getN reads it
     * from the device.
     */
    BigInteger N = null;
    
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
    
    /**
     * Same as N: null triggers a read on first use.
     */
    BigInteger E = null;
    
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
    
    CKRSAPublicKey pubKey = null;
    
    /**
     * Retorna la llave publica que corresponde a la privada.
     * 
     * @return Llave publica.
     * @throws CKException Si ocurrio un error.
     */
    public CKRSAPublicKey getPublicKey() throws CKException {
        // Built once per instance from N and E and then cached; with a null policy it gets the
        // public default, token false, and no name. The first call creates a new object in the
        // slot.
        if(pubKey == null) pubKey = CKRSAPublicKey.create(slot, null, null, getN(), getE());
        return pubKey;
    }
    
    /**
     * Both attributes are fetched in saveReadTemplate; dropping one here makes attr.get return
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
        
        byte[] n = attr.get(CKA.MODULUS).getValue();
        // The size comes from the byte length, so it is always a multiple of 8: a 256-byte modulus
        // gives 2048. A leading zero byte, if stored, also counts.
        bitSize = n.length * 8;
        // Signum 1 reads the bytes as unsigned, so a modulus with its top bit set stays positive.
        E = new BigInteger(1, attr.get(CKA.PUBLIC_EXPONENT).getValue());
        N = new BigInteger(1, n);
    }
    
    /**
     * Retorna el template de unwrap.
     * 
     * @param name Nombre del objeto.
     * @param p Privilegios de la nueva llave.
     * @return template
     */
    public static CK_ATTRIBUTE[] getUnwrapTemplate(String name, Policy p) {
        // Only builds the template for an unwrap; no object is made here. A null policy falls back
        // to default Policy values.
        if(p == null) p = new Policy();

        return new CK_ATTRIBUTE[]{
                    new CK_ATTRIBUTE(CKA.TOKEN, p.cka_token),
                    new CK_ATTRIBUTE(CKA.CLASS, CK_OBJECT_CLASS.PRIVATE_KEY),
                    new CK_ATTRIBUTE(CKA.KEY_TYPE, CKK.RSA),

                    new CK_ATTRIBUTE(CKA.EXTRACTABLE, p.cka_extractable),
                    new CK_ATTRIBUTE(CKA.SENSITIVE, p.cka_sensitive),

                    // privilegios
                    new CK_ATTRIBUTE(CKA.DECRYPT, p.cka_decrypt),
                    new CK_ATTRIBUTE(CKA.SIGN, p.cka_sign),
                    new CK_ATTRIBUTE(CKA.UNWRAP, p.cka_unwrap),

                    new CK_ATTRIBUTE(CKA.ID, Utils.name2id(name))};
    }
    
    /**
     * Genera el par de llaves de RSA, una publica y otra privada, y
     * retorna esta ultima.
     * 
     * @param slot Slot (particion) donde se desea almacenar.
     * @param name Nombre con el que se desea identificar el objeto.
     * @param p Priviligios de la llave a generar. Si es nulo se usaran
     * privilegios por defecto.
     * @param bitSize Tamanio de la llave en bits.
     * @return Llave privada generada.
     * @throws CKException Si ocurrio un error.
     */
    public static CKRSAPrivateKey generate(Slot slot, String name, Policy p, int bitSize) throws CKException {
        // A null policy falls back to default Policy values, which go into the private template.
        if(p == null) p = new Policy();
        
        final CKRSAPrivateKey key = new CKRSAPrivateKey();
        
        final CK_ATTRIBUTE[] privTemplate = new CK_ATTRIBUTE[]{
                    new CK_ATTRIBUTE(CKA.TOKEN, p.cka_token),
                    new CK_ATTRIBUTE(CKA.CLASS, CK_OBJECT_CLASS.PRIVATE_KEY),
                    new CK_ATTRIBUTE(CKA.KEY_TYPE, CKK.RSA),

                    new CK_ATTRIBUTE(CKA.EXTRACTABLE, p.cka_extractable),
                    new CK_ATTRIBUTE(CKA.SENSITIVE, p.cka_sensitive),
                    new CK_ATTRIBUTE(CKA.DECRYPT, p.cka_decrypt),
                    new CK_ATTRIBUTE(CKA.SIGN, p.cka_sign),
                    new CK_ATTRIBUTE(CKA.UNWRAP, p.cka_unwrap),

                    new CK_ATTRIBUTE(CKA.ID, Utils.name2id(name))};

        // The public half is always a session object with no label, whatever p says, and
        // MODULUS_BITS goes only in its template. Only the private half is kept in key.
        key.generateKeyPair(
             slot,
             CKM.RSA_PKCS_KEY_PAIR_GEN,
             new CK_ATTRIBUTE[]{

                    new CK_ATTRIBUTE(CKA.TOKEN, false),
                    new CK_ATTRIBUTE(CKA.CLASS, CK_OBJECT_CLASS.PUBLIC_KEY),
                    new CK_ATTRIBUTE(CKA.KEY_TYPE, CKK.RSA),

                    new CK_ATTRIBUTE(CKA.MODULUS_BITS, bitSize)
                }, privTemplate);
        
        // Taken from the request, not read back, so getBitSize does not trigger a read after
        // generate.
        key.bitSize = bitSize;
        key.policy = p;
        key.name = name;
        return key;
    }
    
    /**
     * Genera una nueva llave privada de RSA. Para inicializarla necesita los
     * componentes necesarios para armar la llave.
     * 
     * @param slot Slot (particion) donde se desea almacenar.
     * @param name Nombre con el que se desea identificar el objeto.
     * @param p Priviligios de la llave a generar. Si es nulo se usaran
     * privilegios por defecto.
     * @param N modulo
     * @param E public exponent
     * @param D private exponent
     * @param P prime_1
     * @param Q prime_2
     * @param DP exponent_1
     * @param DQ exponent_2
     * @param QINV coefficient
     * @return Llave generada.
     * @throws CKException Si ocurrio un error.
     */
    public static CKRSAPrivateKey create(Slot slot, String name, Policy p,
            BigInteger N, BigInteger E,
            BigInteger D, BigInteger P, BigInteger Q,
            BigInteger DP, BigInteger DQ,
            BigInteger QINV) throws CKException {

        if(p == null) p = new Policy();

        final CKRSAPrivateKey key = new CKRSAPrivateKey();
        // The modulus byte length sets the lengths passed for the private parts: a 256-byte
        // modulus gives 256 for D and 128 for each of P, Q, DP, DQ and QINV. The public exponent
        // goes in as two's-complement bytes, so 65537 is sent as 01 00 01.
        final byte[] n = Utils.bigInt2Bytes(N, 0);
        final int nLength = n.length;
        
        key.create(
            slot,
            new CK_ATTRIBUTE[]{
                            new CK_ATTRIBUTE(CKA.TOKEN, p.cka_token),
                            new CK_ATTRIBUTE(CKA.CLASS, CK_OBJECT_CLASS.PRIVATE_KEY),
                            new CK_ATTRIBUTE(CKA.KEY_TYPE, CKK.RSA),

                            new CK_ATTRIBUTE(CKA.EXTRACTABLE, p.cka_extractable),
                            new CK_ATTRIBUTE(CKA.SENSITIVE, p.cka_sensitive),
                            new CK_ATTRIBUTE(CKA.DECRYPT, p.cka_decrypt),
                            new CK_ATTRIBUTE(CKA.SIGN, p.cka_sign),
                            new CK_ATTRIBUTE(CKA.UNWRAP, p.cka_unwrap),

                            new CK_ATTRIBUTE(CKA.MODULUS, n),

                            new CK_ATTRIBUTE(CKA.PUBLIC_EXPONENT, E.toByteArray()),
                            new CK_ATTRIBUTE(CKA.PRIVATE_EXPONENT, Utils.bigInt2Bytes(D, nLength)),
                            new CK_ATTRIBUTE(CKA.PRIME_1, Utils.bigInt2Bytes(P, nLength/2)),
                            new CK_ATTRIBUTE(CKA.PRIME_2, Utils.bigInt2Bytes(Q, nLength/2)),
                            new CK_ATTRIBUTE(CKA.EXPONENT_1, Utils.bigInt2Bytes(DP, nLength/2)),
                            new CK_ATTRIBUTE(CKA.EXPONENT_2, Utils.bigInt2Bytes(DQ, nLength/2)),
                            new CK_ATTRIBUTE(CKA.COEFFICIENT, Utils.bigInt2Bytes(QINV, nLength/2)),

                            new CK_ATTRIBUTE(CKA.ID, Utils.name2id(name))
                });

        // Same byte-length rule as a read: 256 bytes give 2048 bits.
        key.bitSize = nLength * 8;
        key.policy = p;
        key.name = name;
        // E and N are cached so the getters and getPublicKey need no read after create.
        key.E = E;
        key.N = N;
        
        return key;
    }
    
    /**
     * Permite buscar una llave a partir del nombre (label).
     * 
     * @param slot Slot (particion) donde se encuentra el objeto.
     * @param name Nombre (label) del objeto.
     * @return Llave privada de RSA o null en caso de que no se haya encontrado.
     */
    public static CKRSAPrivateKey find(Slot slot, String name) {
        // Returns null when no RSA private key has that label.
        return (CKRSAPrivateKey) find(slot, CK_OBJECT_CLASS.PRIVATE_KEY, CKK.RSA, name);
    }
    
    /**
     * Retorna el objeto como una llave privada de RSA a partir
     * del UID que lo identifica.
     * 
     * @param slot Slot (particion) donde se encuentra el objeto.
     * @param uid Identificador unico (UID) del objeto.
     * @return Llave privada de RSA o null en caso de no existir.
     */
    public static CKRSAPrivateKey find(Slot slot, long uid) {
        return find(slot, CKRSAPrivateKey.class, uid);
    }
    
    /**
     * Retorna una lista con todas las llaves privadas de RSA contenidas
     * en el Slot (particion).
     * 
     * @param slot Slot (particion) donde se encuentra el objeto.
     * @return Lista de llaves privadas.
     */
    public static ArrayList<CKRSAPrivateKey> list(Slot slot) {
        return list(slot, CKRSAPrivateKey.class, CK_OBJECT_CLASS.PRIVATE_KEY, CKK.RSA);
    }

    /**
     * Firma datos con la llave.
     * 
     * @param mech Mecanismo a utilizar para firmar. e.g. {@link CKM#SHA384_RSA_PKCS}
     * o {@link CKM#RSA_PKCS}.
     * @param dataToSign Datos a firmar.
     * @return Datos firmados.
     * @throws CKException Si ocurrio un error.
     */
    public byte[] sign(int mech, byte[] dataToSign) throws CKException {
        return sign(new CK_MECHANISM(mech), dataToSign);
    }
    
    /**
     * Firma datos con la llave.
     * 
     * @param mech Mecanismo a utilizar para firmar. e.g. {@link CKM#SHA384_RSA_PKCS}
     * o {@link CKM#RSA_PKCS}.
     * @param dataToSign Datos a firmar.
     * @return Datos firmados.
     * @throws CKException Si ocurrio un error.
     */
    public byte[] sign(CK_MECHANISM mech, byte[] dataToSign) throws CKException {
        // The length passed is the modulus size in bytes, so a 2048-bit key gives 256. The first
        // call may trigger a read.
        return sign(mech, dataToSign, getBitSize() / 8);
    }
    
    /**
     * Desencripta datos con la llave.
     * 
     * @param mech Mecanismo a utilizar para desencriptar. e.g. {@link CKM#RSA_PKCS}.
     * @param encData Datos a desencriptar.
     * @return Datos desencriptados.
     * @throws CKException Si ocurrio un error.
     */
    public byte[] decrypt(int mech, byte[] encData) throws CKException {
        // Same length rule as sign: bits divided by 8.
        return decrypt(new CK_MECHANISM(mech), encData, getBitSize() / 8);
    }
    
    /**
     * Decrypt data using the key.
     * 
     * @param mech Mechanism to be used to decrypt. e.g. {@link CKM#SHA512_RSA_PKCS_OAEP}
     * @param encryptedData Data to decrypt.
     * @return Decrypted data.
     * @throws CKException In case of error.
     */
    public byte[] decrypt(CK_MECHANISM mech, byte[] encryptedData) throws CKException {
        // Same length rule as sign: bits divided by 8.
        return decrypt(mech, encryptedData, getBitSize() / 8);
    }

}
