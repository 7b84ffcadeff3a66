package com.evderex.pkcs11;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Map;

/**
 * Llave secreta.
 * <br><br>
 * Esta clase nos permite crear, encontrar y almacenar llaves criptograficas de muchos tipos
 * y tamanios, que pueden ser usadas para cifrado, firma, derivacion, etc.
 * 
 * @see CK_OBJECT_CLASS#SECRET_KEY
 */
public final class CKSecretKey extends CKKey {
    
    /**
     * No se pueden construir objetos directamente. Ver metodos 
     * {@link #generate(Slot, String, Policy, int, int) generate(...)} y
     * {@link #find(Slot, int, String) find(...)}.
     */
    CKSecretKey() {
        // The key type is not fixed here; generate, create or a read sets it.
        clazz = CK_OBJECT_CLASS.SECRET_KEY;
    }

    /**
     * Size in bits, from VALUE_LEN bytes times 8; 0 means not yet read.
     */
    int bitSize = 0;
    
    /**
     * Retorna el valor de la llave.
     * 
     * @return Valor de la llave.
     * @throws CKException Si ocurrio un error.
     */
    public byte[] getValue() throws CKException {
        // Fetched from the device on every call, never cached.
        return getAttributeValue(CKA.VALUE);
    }
    
    /**
     * Both attributes added here are fetched in saveReadTemplate, so neither can be dropped.
     * KEY_TYPE is read because this class serves many key types.
     */
    @Override
    void prepareReadTemplate(Map<Integer, CK_ATTRIBUTE> template) {
        super.prepareReadTemplate(template);
        
        addReadTemplate(template, CKA.KEY_TYPE);
        addReadTemplate(template, CKA.VALUE_LEN);
    }

    @Override
    void saveReadTemplate(Map<Integer,CK_ATTRIBUTE> attr) throws CKException {
        super.saveReadTemplate(attr);
        
        // Replaces the in-memory type with the device value, so a key found without a type gets
        // its real type here.
        keyType = attr.get(CKA.KEY_TYPE).toInt();
        // VALUE_LEN is in bytes: 32 gives 256 bits.
        bitSize = attr.get(CKA.VALUE_LEN).toInt() * 8;
    }
    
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
        // Reads again while the size stays 0.
        if(bitSize == 0) read();
        return bitSize;
    }
    
    /**
     * Retorna el template necesario para crear un objeto a partir de un unwrap.
     * 
     * @param name Nombre (label) del objeto.
     * @param p Privilegios de la nueva llave.
     * @param keyType Tipo de key (e.g. CKK.AES).
     * 
     * @return Template para utilizar en unwrap.
     */
    public static CK_ATTRIBUTE[] getUnwrapTemplate(String name, Policy p, int keyType) {
        // A null policy falls back to default Policy values; every usage flag is sent, along with
        // the given key type.
        if(p == null) p = new Policy();
                    
        return new CK_ATTRIBUTE[]{
                    new CK_ATTRIBUTE(CKA.TOKEN, p.cka_token),
                    new CK_ATTRIBUTE(CKA.PRIVATE, true),
                    new CK_ATTRIBUTE(CKA.CLASS, CK_OBJECT_CLASS.SECRET_KEY),
                    new CK_ATTRIBUTE(CKA.KEY_TYPE, keyType),

                    new CK_ATTRIBUTE(CKA.DERIVE, p.cka_derive),
                    new CK_ATTRIBUTE(CKA.SENSITIVE, p.cka_sensitive),
                    new CK_ATTRIBUTE(CKA.EXTRACTABLE, p.cka_extractable),

                    // privilegios
                    new CK_ATTRIBUTE(CKA.ENCRYPT, p.cka_encrypt),
                    new CK_ATTRIBUTE(CKA.DECRYPT, p.cka_decrypt),
                    new CK_ATTRIBUTE(CKA.SIGN, p.cka_sign),
                    new CK_ATTRIBUTE(CKA.VERIFY, p.cka_verify),
                    new CK_ATTRIBUTE(CKA.WRAP, p.cka_wrap),
                    new CK_ATTRIBUTE(CKA.UNWRAP, p.cka_unwrap),
                    new CK_ATTRIBUTE(CKA.TRUSTED, p.cka_trusted),
                    new CK_ATTRIBUTE(CKA.ID, Utils.name2id(name)),
        };
    }
    
    /**
     * Genera una nueva llave simetrica.
     * 
     * @param slot Slot (particion) donde se almacenara el objeto.
     * @param name Nombre con el que se identificara el objeto.
     * @param p Privilegios de la llave. Si se ingresa null se usaran los por defecto.
     * @param keyType Tipo de key (e.g. CKK.AES).
     * @param bitSize Tamanio en bits de la llave.
     * @return Nueva llave generada.
     * @throws CKException Si ocurrio un error.
     */
    public static CKSecretKey generate(Slot slot, String name, Policy p, int keyType, int bitSize) throws CKException {
        if(p == null) p = new Policy();
        
        final CKSecretKey key = new CKSecretKey();
        // Triple DES always gets 192 bits, whatever was passed, so VALUE_LEN becomes 24 bytes.
        if(keyType == CKK.DES3) bitSize = 192;
        
        // The mechanism is picked from the key type. Bits are sent as bytes by integer division:
        // 256 gives 32.
        key.generateKey(slot, getGenerateMechanism(keyType), new CK_ATTRIBUTE[]{
                        new CK_ATTRIBUTE(CKA.TOKEN, p.cka_token),
                        new CK_ATTRIBUTE(CKA.CLASS, CK_OBJECT_CLASS.SECRET_KEY),
                        new CK_ATTRIBUTE(CKA.KEY_TYPE, keyType),

                        new CK_ATTRIBUTE(CKA.SENSITIVE, p.cka_sensitive),
                        new CK_ATTRIBUTE(CKA.EXTRACTABLE, p.cka_extractable),

                        // privilegios
                        new CK_ATTRIBUTE(CKA.ENCRYPT, p.cka_encrypt),
                        new CK_ATTRIBUTE(CKA.DECRYPT, p.cka_decrypt),
                        new CK_ATTRIBUTE(CKA.SIGN, p.cka_sign),
                        new CK_ATTRIBUTE(CKA.VERIFY, p.cka_verify),
                        new CK_ATTRIBUTE(CKA.WRAP, p.cka_wrap),
                        new CK_ATTRIBUTE(CKA.UNWRAP, p.cka_unwrap),
                        new CK_ATTRIBUTE(CKA.TRUSTED, p.cka_trusted),

                        new CK_ATTRIBUTE(CKA.VALUE_LEN, bitSize / 8),
                        new CK_ATTRIBUTE(CKA.ID, Utils.name2id(name)),
        });
        
        // Cached from the request, so getBitSize does not read after generate.
        key.bitSize = bitSize;
        key.keyType = keyType;
        key.policy = p;
        key.name = name;
        return key;
    }
    
    /**
     * Utiliza una key ya creada para crear un objeto de tipo {@link CKSecretKey}
     * en la particion especificada.
     * 
     * @param slot Slot (particion) donde se almacenara el objeto.
     * @param name Nombre con el que se identificara el objeto.
     * @param p Privilegios de la llave.
     * @param keyType Tipo de key (e.g. CKK.AES).
     * @param value Valor del objeto.
     * @return Nueva llave generada.
     * @throws CKException Si ocurrio un error.
     */
    public static CKSecretKey create(Slot slot, String name, Policy p, int keyType, byte[] value) throws CKException {
        // A null policy falls back to default Policy values.
        if(p == null) p = new Policy();
        
        final CKSecretKey key = new CKSecretKey();
        
        key.create(slot, new CK_ATTRIBUTE[]{
                        new CK_ATTRIBUTE(CKA.TOKEN, p.cka_token),
                        new CK_ATTRIBUTE(CKA.CLASS, CK_OBJECT_CLASS.SECRET_KEY),
                        new CK_ATTRIBUTE(CKA.KEY_TYPE, keyType),

                        new CK_ATTRIBUTE(CKA.SENSITIVE, p.cka_sensitive),
                        new CK_ATTRIBUTE(CKA.EXTRACTABLE, p.cka_extractable),

                        // privilegios
                        new CK_ATTRIBUTE(CKA.ENCRYPT, p.cka_encrypt),
                        new CK_ATTRIBUTE(CKA.DECRYPT, p.cka_decrypt),
                        new CK_ATTRIBUTE(CKA.SIGN, p.cka_sign),
                        new CK_ATTRIBUTE(CKA.VERIFY, p.cka_verify),
                        new CK_ATTRIBUTE(CKA.WRAP, p.cka_wrap),
                        new CK_ATTRIBUTE(CKA.UNWRAP, p.cka_unwrap),
                        new CK_ATTRIBUTE(CKA.TRUSTED, p.cka_trusted),

                        new CK_ATTRIBUTE(CKA.VALUE, value),
                        new CK_ATTRIBUTE(CKA.ID, Utils.name2id(name)),
        });

        // The size comes from the given value: 16 bytes give 128 bits, so no read is needed
        // afterwards.
        key.bitSize = value.length * 8;
        key.keyType = keyType;
        key.policy = p;
        key.name = name;
        return key;
    }
    
    /**
     * Retorna una key de tipo {@link CKSecretKey} encontrada en el Slot con nombre (label) y que sea del tipo de key especificado.
     * 
     * @param slot Slot (particion) donde se almacena el objeto.
     * @param keyType Tipo de key (e.g. CKK.AES).
     * @param name Nombre (label) del objeto.
     * @return Key o null en caso de no encontrarlo.
     */
    public static CKSecretKey find(Slot slot, int keyType, String name) {
        return (CKSecretKey) find(slot, CK_OBJECT_CLASS.SECRET_KEY, keyType, name);
    }
    
    /**
     * Retorna una key de tipo {@link CKSecretKey} encontrada en el Slot con nombre (label).
     * 
     * @param slot Slot (particion) donde se almacena el objeto.
     * @param name Nombre (label) del objeto.
     * @return Key o null en caso de no encontrarlo.
     */
    public static CKSecretKey find(Slot slot, String name) {
        // Passes CK_UNAVAILABLE_INFORMATION where a key type goes, as list(slot) does.
        return find(slot, CK_UNAVAILABLE_INFORMATION, name);
    }
    
    /**
     * Retorna una llave en el Slot a partir del UID que lo identifica.
     * 
     * @param slot Slot (particion) donde se almacena el objeto.
     * @param uid Identificador unico (UID) del objeto.
     * @return Key o null en caso de que no exista.
     */
    public static CKSecretKey find(Slot slot, long uid) {
        return find(slot, CKSecretKey.class, uid);
    }
    
    /**
     * Retorna la lista de keys en el Slot.
     * 
     * @param slot Slot (particion) donde se almacena el objeto.
     * @param keyType Tipo de key (e.g. CKK.AES).
     * @return Lista de keys del tipo especificado.
     */
    public static ArrayList<CKSecretKey> list(Slot slot, int keyType) {
        return list(slot, CKSecretKey.class, CK_OBJECT_CLASS.SECRET_KEY, keyType);
    }
    
    /**
     * Devuelve la lista de llaves almacenadas en el Slot especificado.
     * 
     * @param slot Slot (particion) donde se almacenara el objeto.
     * @return Lista de keys.
     */
    public static ArrayList<CKSecretKey> list(Slot slot) {
        // Passes CK_UNAVAILABLE_INFORMATION where a key type goes, as find(slot, name) does.
        return list(slot, CK_UNAVAILABLE_INFORMATION);
    }

    /**
     * Genera un HMAC utilizando sha2-256 con los datos a procesar.
     * 
     * @param dataToDigest Datos a generar el HMAC.
     * @return Datos con el HMAC aplicado.
     * @throws CKException Si ocurrio un error.
     */
    public byte[] hmacSha256(byte[] dataToDigest) throws CKException {
        // 32 bytes is the length of a SHA-256 HMAC result.
        return sign(new CK_MECHANISM(593), dataToDigest, 32);
    }
    
    /**
     * Encripta datos usando Format-Preserving AES.
     * 
     * @param mode Modo FPE (DYCK_FPE_*).
     * @param alphabet Alfabeto.
     * @param minlen Minimum length.
     * @param plaintext Texto plano a encriptar.
     * @return Texto encriptado.
     * @throws CKException Si ocurrio un error.
     * @see #decryptFPE(int, char[], byte[]) 
     */
    public byte[] encryptFPE(int mode, char[] alphabet, int minlen, byte[] plaintext) throws CKException {
        // minlen goes into the parameters here; decryptFPE always passes 0 for it.
        return encrypt(new DYCK_FPE_PARAMS(mode, alphabet, minlen), plaintext, 0);
    }
    
    /**
     * Desencripta datos usando Format-Preserving AES.
     * 
     * @param mode Modo FPE (DYCK_FPE_*).
     * @param alphabet Alfabeto.
     * @param ciphertext Texto cifrado al cual se desea desencriptar.
     * @return Texto plano.
     * @throws CKException Si ocurrio un error.
     * @see #encryptFPE(int, char[], int, byte[]) 
     */
    public byte[] decryptFPE(int mode, char[] alphabet, byte[] ciphertext) throws CKException {
        return decrypt(new DYCK_FPE_PARAMS(mode, alphabet, 0), ciphertext, 0);
    }
    
    /**
     * Encripta datos usando Small Payload Encryption.
     * 
     * @param plaintext Texto plano a encriptar.
     * @param offset offset o desplazamiento.
     * @return Texto encriptado.
     * @throws CKException Si ocurrio un error.
     * @see #decryptSPE(byte[], int) 
     */
    public byte[] encryptSPE(byte[] plaintext, int offset) throws CKException {
        // SPE keeps the length: the length passed equals the plaintext length.
        return encrypt(new DYCK_SPE_PARAMS(offset), plaintext, plaintext.length);
    }
    
    /**
     * Desencripta datos usando Small Payload Encryption.
     * 
     * @param ciphertext Texto cifrado al cual se desea desencriptar.
     * @param offset offset o desplazamiento.
     * @return Texto plano.
     * @throws CKException Si ocurrio un error.
     * @see #encryptSPE(byte[], int) 
     */
    public byte[] decryptSPE(byte[] ciphertext, int offset) throws CKException {
        // The length passed equals the ciphertext length, matching encryptSPE.
        return decrypt(new DYCK_SPE_PARAMS(offset), ciphertext, ciphertext.length);
    }
    
    /**
     * Encripta datos usando Order Preserving Encryption.
     * 
     * @param plaintext Texto plano a encriptar.
     * @return Texto encriptado.
     * @throws CKException Si ocurrio un error.
     * @see #decryptOPE(byte[]) 
     */
    public byte[] encryptOPE(final byte[] plaintext) throws CKException {
        // OPE output is 4 bytes longer than its input: 10 bytes in gives 14 passed.
        return encrypt(new CK_MECHANISM(-2147451371), plaintext, plaintext.length + 4);
    }
    
    /**
     * Desencripta datos usando Order Preserving Encryption.
     * 
     * @param ciphertext Texto cifrado al cual se desea desencriptar.
     * @return Texto plano.
     * @throws CKException Si ocurrio un error.
     * @see #encryptOPE(byte[]) 
     */
    public byte[] decryptOPE(final byte[] ciphertext) throws CKException {
        // Under 5 bytes cannot hold the 4 extra bytes plus at least one data byte, so it is
        // refused before any device call.
        if(ciphertext.length < 5) throw new CKException("decryptOPE", 65);
        return decrypt(new CK_MECHANISM(-2147451371), ciphertext, ciphertext.length - 4);
    }
    
    /**
     * <p>
     * Encripta una cadena de texto usando Format-Preserving AES. Requiere un alfabeto.
     * Puede ser cualquiera (por ejemplo "0123456789","abc","dasrfabcsdf"). El alfabeto en si
     * es el conjunto de caracteres (alfabeto) que existe en el texto plano ingresado.
     * </p>
     * 
     * @param plaintext Texto plano a encriptar.
     * @param alphabet El alfabeto usado por el texto plano.
     * @return Texto encriptado.
     * @throws CKException Si ocurrio un error.
     * @see #decryptStringFPE(java.lang.String, java.lang.String) 
     */
    public String encryptStringFPE(String plaintext, String alphabet) throws CKException {
        try {
            // UTF-16BE gives two bytes per char with no byte-order mark, so "123" becomes 6 bytes;
            // the result is decoded with the same charset.
            byte[] input = plaintext.getBytes("UTF-16BE");
            byte[] result = encryptFPE(DYCK_FPE_PARAMS.DYCK_FPE_STRING, alphabet.toCharArray(), 0, input);
            return new String(result, "UTF-16BE");
        } catch (UnsupportedEncodingException ex) {
            // Every Java platform must support UTF-16BE, so this branch is not expected to run.
            throw new CKException("Unsupported encoding", 32);
        }
    }
    
    /**
     * <p>
     * Desencripta un texto cifrado usando Format-Preserving AES.
     * </p>
     * @param ciphertext Texto cifrado al cual se desea desencriptar.
     * @param alphabet El alfabeto usado por el texto plano.
     * @return Texto plano.
     * @throws CKException Si ocurrio un error.
     * @see #encryptStringFPE(java.lang.String, java.lang.String) 
     */
    public String decryptStringFPE(String ciphertext, String alphabet) throws CKException {
        try {
            // Must use the same charset as encryptStringFPE so the bytes line up.
            byte[] input = ciphertext.getBytes("UTF-16BE");
            byte[] result = decryptFPE(DYCK_FPE_PARAMS.DYCK_FPE_STRING, alphabet.toCharArray(), input);
            return new String(result, "UTF-16BE");
        } catch (UnsupportedEncodingException ex) {
            // Every Java platform must support UTF-16BE, so this branch is not expected to run.
            throw new CKException("Unsupported encoding", CKR.ENCRYPTED_DATA_INVALID);
        }
    }
}
