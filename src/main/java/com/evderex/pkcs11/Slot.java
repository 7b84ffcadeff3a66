package com.evderex.pkcs11;

import java.security.ProviderException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

/**
 * This class represents a slot
 */
public final class Slot {

    /**
     * Stays -1 only until the private constructor assigns the slot id reported by C_GetSlotList.
     */
    int id = -1;
    private String name = null;
    /**
     * -1 means not yet known, 0 means no login needed, 1 means login needed. isUserLoginRequired
     * fills it lazily, and login can overwrite it.
     */
    private int knownAuthReq = -1; // Auth requirement status if we happen to know it
    /**
     * Idle sessions wait here for reuse. Every access is made while synchronized on this queue,
     * because getSession and releaseSession may run on different threads.
     */
    private Queue<Session> sessions = new LinkedList<Session>();
    /**
     * Opened once in the constructor and never put into the pool. Login, logout and every object
     * or key call below go through it.
     */
    Session persistentSession;
    /**
     * The static initializer fills both maps once, when the class is first used. After that they
     * are only read.
     */
    private static Map<String, Slot> slotsByName = null;
    private static Map<Integer, Slot> slotsById = null;

    static {
        // Initialize library and enumerate slots
        if(Library.C_Initialize() != 0) {
            // Throwing from the static initializer fails class initialization, so every later use
            // of Slot fails too.
            throw new ProviderException("Can't initialize PKCS11 library");
        }
        // Called with a null array, this only asks how many slots hold a token (true). The packed
        // long carries an error code and a value, which rvErr and rvValue split apart.
        long result = Library.C_GetSlotList(true, null);
        int rv = Library.rvErr(result);
        int size = Library.rvValue(result);
        if(rv != 0) {
            // An error while counting is treated as "no slots" rather than as a failure.
            size = 0;
        }
        int[] ids = new int[size];
        if(size > 0) {
            result = Library.C_GetSlotList(true, ids);
            rv = Library.rvErr(result);
            if(rv != 0) {
                size = 0;
            } else {
                // The second call may report a different count than the first, so only this count
                // is used to walk the ids.
                size = Library.rvValue(result);
            }
        }
        // The maps are created even when no slot was found, so later lookups return null instead
        // of throwing.
        slotsByName = new HashMap<String, Slot>();
        slotsById = new HashMap<Integer, Slot>();
        for(int i = 0;i < size;i++)
        {
            // Each slot opens its persistent session in its constructor. A failure there escapes
            // as ProviderException and aborts class initialization.
            Slot slot = new Slot(ids[i]);
            slotsById.put(ids[i], slot);
            
            // Only slots with a non-empty name are indexed by name
            if(slot.name.isEmpty() == false) {
                // If two slots share a description, the later one replaces the earlier one in this
                // map. Both stay in slotsById.
                slotsByName.put(slot.name, slot);
            }
        }
    }
    
    /**
     * Get persistent session
     * 
     * @return Persistent session
     */
    public Session getPersistentSession() {
        return persistentSession;
    }

    /**
     * Private constructor
     * 
     * @param id Slot ID
     */
    private Slot(int id) {
        this.id = id;

        // Get slot name
        CK_SLOT_INFO info = new CK_SLOT_INFO();
        int rv = Library.C_GetSlotInfo(id, info);
        // If C_GetSlotInfo fails, the name is left empty, which keeps the slot out of slotsByName.
        // The description bytes are decoded with the platform default charset and are not trimmed.
        name = rv == 0 ? new String(info.slotDescription) : "";

        try {
            // A CKException is wrapped as unchecked so it can propagate out of the static
            // initializer, which cannot throw checked exceptions.
            persistentSession = openSession();
        }
        catch (CKException e) {
            throw new ProviderException(e);
        }
    }

    /**
     * Builds find template
     * 
     * @param class_ Object class (-1 for any)
     * @param type Object type (-1 for any)
     * @param id Object name/ID (null for any)
     * @return Attributes template
     */
    private static CK_ATTRIBUTE[] buildFindTemplate(int class_, int type, String id) {
        CK_ATTRIBUTE tokenAttr, keyTypeAttr = null, idAttr = null, classAttr = null, privateAttr = null;
        int count = 1;

        // CKA_TOKEN=true is always present, so these templates match only token objects, never
        // session objects.
        tokenAttr = new CK_ATTRIBUTE(CKA.TOKEN, true);

        if(type != -1) {
            keyTypeAttr = new CK_ATTRIBUTE(CKA.KEY_TYPE, type);
            count++;
        }

        if(id != null) {
            idAttr = new CK_ATTRIBUTE(CKA.ID, Utils.name2id(id));
            count++;
        }

        if(class_ != -1) {
            classAttr = new CK_ATTRIBUTE(CKA.CLASS, class_);
            count++;

            // Secret and private keys are private objects
            boolean isPrivate = (class_ == CK_OBJECT_CLASS.SECRET_KEY || class_ == CK_OBJECT_CLASS.PRIVATE_KEY);
            // Whenever a class is given, CKA_PRIVATE is pinned too: true for class 3 or 4, false
            // for any other class. An object whose private flag differs is therefore not matched.
            privateAttr = new CK_ATTRIBUTE(CKA.PRIVATE, isPrivate);
            count++;
        }

        // count equals the number of non-null attributes, so every array entry is filled. The
        // order is always token, class, private, key type, id. Example: class 3, type -1, id "k"
        // gives 4 entries: token, class, private=true, id.
        CK_ATTRIBUTE[] template = new CK_ATTRIBUTE[count];
        int i = 0;
        template[i++] = tokenAttr;
        if(classAttr != null) {
            template[i++] = classAttr;
        }
        if(privateAttr != null) {
            template[i++] = privateAttr;
        }
        if(keyTypeAttr != null) {
            template[i++] = keyTypeAttr;
        }
        if(idAttr != null) {
            template[i++] = idAttr;
        }

        return template;
    }

    /**
     * Get slot list
     * 
     * @return Slot list
     */
    public static Iterable<Slot> getList() {
        // This is the live map view. Iteration follows HashMap order, which need not match slot id
        // order.
        return slotsById.values();
    }

    /**
     * Find slot by name
     * 
     * @param name Slot name (null for the default slot)
     * @return Slot, or null if not found
     */
    public static Slot find(String name) {
        // A null name means the slot with id 0, not a name lookup.
        if(name == null) {
            return getDefault();
        }
        return slotsByName.get(name);
    }

    /**
     * Find slot by id
     * 
     * @param id Slot id
     * @return Slot, or null if not found
     */
    public static Slot find(int id) {
        return slotsById.get(id);
    }

    /**
     * Get default slot
     * 
     * @return Default slot
     */
    public static Slot getDefault() {
        // Returns null when no slot with id 0 was enumerated.
        return slotsById.get(0);
    }

    /**
     * Get slot name
     * 
     * @return Slot name
     */
    public String getName() {
        return name;
    }

    /**
     * Checks if user authentication is required
     * 
     * @return true if authentication is required
     */
    public boolean isUserLoginRequired() {
        // The token is queried once, then the result is cached. A failed C_GetTokenInfo is cached
        // as "no login required".
        if(knownAuthReq < 0) {
            // Get token info (flag 4 = CKF_LOGIN_REQUIRED)
            CK_TOKEN_INFO tokenInfo = new CK_TOKEN_INFO();
            knownAuthReq = (Library.C_GetTokenInfo(id, tokenInfo) == 0 && (tokenInfo.flags & 4) != 0) ? 1 : 0;
        }
        return (knownAuthReq > 0);
    }

    /**
     * @return the id
     */
    public int getID() {
        return id;
    }

    /**
     * Gets a free session, if available
     * 
     * @return Session
     */
    public Session getSession() throws CKException {
        // Only the queue access is locked. A new session is opened outside the lock, so a slow
        // C_OpenSession does not block releaseSession.
        synchronized (sessions) {
            if(sessions.isEmpty() == false) {
                return sessions.remove();
            }
        }
        // When the pool is empty, a new session is opened instead of waiting. Released sessions
        // are kept, so the pool grows to the peak number of concurrent users.
        return openSession();
    }

    /**
     * Open a session
     * 
     * @return Session
     */
    public Session openSession() throws CKException {
        // 6 = CKF_SERIAL_SESSION | CKF_RW_SESSION
        long result = Library.C_OpenSession(id, 6);
        // A failed open is reported as an unchecked ProviderException, not as the declared
        // CKException.
        int rv = Library.rvErr(result);
        if(rv != 0) {
            throw new ProviderException("Error opening PKCS#11 session: rv=" + rv);
        }
        return new Session(this, Library.rvValue(result));
    }

    /**
     * Releases session
     * 
     * @param session Session
     */
    public void releaseSession(Session session) {
        // Null and handle 0 are ignored, so a finally block may call this even when getSession
        // never returned a session.
        if(session == null) {
            return;
        }
        if(session.handle == 0) {
            return;
        }
        // A session still in the middle of an operation is closed instead of pooled, so the next
        // borrower never inherits that operation.
        if(session.operationInProgress) {
            session.close();
            return;
        }
        synchronized (sessions) {
            sessions.add(session);
        }
    }

    /**
     * Finds object handle
     * 
     * @param template Attributes template
     * @return Object handle (0 if not found)
     */
    public int findObjectHandle(CK_ATTRIBUTE[] template) {
        // Returns 0 both when nothing matches and after any CKException. Callers cannot tell the
        // two apart.
        int res = 0;
        Session session = null;
        boolean findObjectsInitialized = false;
        try {
            session = getSession();

            // Initialize search
            int rv = session.C_FindObjectsInit(template);
            if(rv != 0) {
                throw new CKException("C_FindObjectsInit", rv);
            }
            // Set only after a successful init, so the finally block calls C_FindObjectsFinal only
            // when a search is actually active.
            findObjectsInitialized = true;

            // Try to find a single object
            long result;
            int numFound;
            // With a one-element buffer, at most one handle is fetched. When several objects
            // match, the token decides which one comes first.
            int[] objectHandles = new int[1];
            result = session.C_FindObjects(objectHandles);
            rv = Library.rvErr(result);
            if(rv == 0) {
                numFound = Library.rvValue(result);
                if(numFound > 0) {
                    res = objectHandles[0];
                }
            }
        }
        catch (CKException e) {
            // Not found
        }
        finally {
            if(findObjectsInitialized) {
                // Ending the search before release means a pooled session never carries an open
                // find operation.
                session.C_FindObjectsFinal();
            }
            releaseSession(session);
        }
        return res;
    }

    /**
     * Creates new object
     * 
     * @param handle Object handle
     * @param class_ Class (generic)
     * @param type Object type (if known, otherwise -1)
     * @return Object or null if something goes wrong
     */
    CKObject newObject(int handle, int class_, int type) {
        // Handle 0 is the "not found" result of findObjectHandle and maps to null.
        if(handle == 0) {
            return null;
        }

        CKObject object = null;

        // A class not listed here yields null, and so does a key type missing from the inner
        // switches.
        switch (class_) {
            case CK_OBJECT_CLASS.DATA:
                object = new CKData();
                break;

            case CK_OBJECT_CLASS.CERTIFICATE:
                object = new CKCertificate();
                break;

            case CK_OBJECT_CLASS.SECRET_KEY:
                object = new CKSecretKey();
                break;

            case CK_OBJECT_CLASS.PUBLIC_KEY:
                try {
                    // Get object type if necessary
                    if(type == -1) {
                        // If the key type is unknown, it is read from the object. If that read
                        // fails, the whole call returns null rather than throwing.
                        type = getAttributeValueInt(handle, CKA.KEY_TYPE);
                    }

                    // Instantiate object based on key type
                    switch (type) {
                        case CKK.RSA:
                            object = new CKRSAPublicKey();
                            break;

                        case CKK.EC:
                            object = new CKECPublicKey();
                            break;

                        case -2147454713:
                            object = new CKLIMAPublicKey();
                            break;

                        case -2147454712:
                            object = new CKEDDSAPublicKey();
                            break;
                    }
                }
                catch (CKException e) {
                    return null;
                }
                break;

            case CK_OBJECT_CLASS.PRIVATE_KEY:
                try {
                    // Get object type if necessary
                    if(type == -1) {
                        type = getAttributeValueInt(handle, CKA.KEY_TYPE);
                    }

                    // Instantiate object based on key type
                    switch (type) {
                        case CKK.RSA:
                            object = new CKRSAPrivateKey();
                            break;

                        case CKK.EC:
                            object = new CKECPrivateKey();
                            break;

                        case -2147454719:
                            object = new CKPasswordKey();
                            break;

                        case -2147454717:
                            object = new CKPRFKey();
                            break;

                        case -2147454713:
                            object = new CKLIMAPrivateKey();
                            break;

                        case -2147454712:
                            object = new CKEDDSAPrivateKey();
                            break;
                    }
                }
                catch (CKException e) {
                    return null;
                }
                break;
        }

        // Only an object that was actually constructed is bound to this handle and slot.
        if(object != null) {
            object.handle = handle;
            object.slot = this;
        }
        return object;
    }

    /**
     * Creates new object
     * 
     * @param <T> Object class
     * @param objectClass Object class
     * @param handle Object handle
     * @return Object or null if something goes wrong
     */
    <T extends CKObject> T newObject(Class<T> objectClass, int handle) {
        if(handle == 0) {
            return null;
        }
        try {
            // Class.newInstance needs an accessible no-argument constructor. Any reflection
            // failure, or an exception thrown by that constructor, results in null.
            CKObject object = objectClass.newInstance();
            object.handle = handle;
            object.slot = this;
            return objectClass.cast(object);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Creates new object array
     * 
     * @param <T> Object class
     * @param objectClass Object class
     * @param handles Object handles
     * @return Object array
     */
    private <T extends CKObject> ArrayList<T> newObjects(Class<T> objectClass, ArrayList<Integer> handles) {
        ArrayList<T> objects = new ArrayList<T>();

        objects.ensureCapacity(handles.size());
        for(Integer handle : handles) {
            // Null results are kept, so the list always has the same length and order as handles.
            objects.add(newObject(objectClass, handle));
        }

        return objects;
    }

    // ================================================================================================
    // =========================== Object searches without factories ==================================
    // ================================================================================================

    /**
     * Finds object by UID
     * 
     * @param uid Object UID
     * @return Object handle
     */
    public int findObjectHandle(long uid) {
        // The search uses this single attribute only. Unlike buildFindTemplate, it adds no token,
        // class or private filter.
        CK_ATTRIBUTE[] template = new CK_ATTRIBUTE[] {
            new CK_ATTRIBUTE(-2147454463, uid)
        };
        return findObjectHandle(template);
    }

    /**
     * Finds object handle
     * 
     * @param class_ Object class
     * @param type Object type
     * @param id Object name/ID (null for any)
     * @return Object handle
     */
    public int findObjectHandle(int class_, int type, String id) {
        return findObjectHandle(buildFindTemplate(class_, type, id));
    }

    /**
     * Finds object by template
     * 
     * @param <T> Object class
     * @param objectClass Object class
     * @param template Attributes template
     * @return Object, if found. Otherwise null
     */
    public <T extends CKObject> T findObject(Class<T> objectClass, CK_ATTRIBUTE[] template) {
        // Handle 0 (no match or search error) comes back as null through newObject.
        int handle = findObjectHandle(template);
        return newObject(objectClass, handle);
    }

    /**
     * Finds object by UID
     * 
     * @param <T> Object class
     * @param objectClass Object class
     * @param uid Object UID
     * @return Object, if found. Otherwise null
     */
    public <T extends CKObject> T findObject(Class<T> objectClass, long uid) {
        int handle = findObjectHandle(uid);
        return newObject(objectClass, handle);
    }

    /**
     * Finds object by name/ID
     * 
     * @param class_ Object class
     * @param type Object type
     * @param id Object name/ID
     * @return Object, if found. Otherwise null
     */
    public CKObject findObject(int class_, int type, String id) {
        int handle = findObjectHandle(class_, type, id);
        return newObject(handle, class_, type);
    }

    /**
     * Finds object by template in all slots
     * 
     * @param <T> Object class
     * @param objectClass Object class
     * @param template Attributes template
     * @return Object, if found. Otherwise null
     */
    public static <T extends CKObject> T findObjectInAllSlots(Class<T> objectClass, CK_ATTRIBUTE[] template) {
        T object;
        // Slots are tried in map iteration order and the first hit wins. Matches in the remaining
        // slots are never examined.
        for(Slot slot : slotsById.values()) {
            object = slot.findObject(objectClass, template);
            if(object != null) {
                return object;
            }
        }
        return null;
    }

    /**
     * Finds object by UID in all slots
     * 
     * @param <T> Object class
     * @param objectClass Object class
     * @param uid Object UID
     * @return Object, if found. Otherwise null
     */
    public static <T extends CKObject> T findObjectInAllSlots(Class<T> objectClass, long uid) {
        CK_ATTRIBUTE[] template = new CK_ATTRIBUTE[] {
            new CK_ATTRIBUTE(-2147454463, uid)
        };
        return findObjectInAllSlots(objectClass, template);
    }

    /**
     * Finds object by name/ID in all slots
     * 
     * @param class_ Object class
     * @param type Object type
     * @param id Object name/ID
     * @return Object, if found. Otherwise null
     */
    public static CKObject findObjectInAllSlots(int class_, int type, String id) {
        // The template is built once and reused for every slot.
        CK_ATTRIBUTE[] template = buildFindTemplate(class_, type, id);
        for(Slot slot : slotsById.values()) {
            int handle = slot.findObjectHandle(template);
            if(handle != 0) {
                // Returns at the first slot that has a handle, even if newObject yields null
                // there. Later slots are not searched.
                return slot.newObject(handle, class_, type);
            }
        }
        return null;
    }

    // ================================================================================================
    // =========================== Object searches with factories ======================================
    // ================================================================================================

    /**
     * Finds object handles
     * 
     * @param template Attributes template
     * @return Object handles
     */
    public ArrayList<Integer> findObjectHandles(CK_ATTRIBUTE[] template) {
        // Collects every matching handle. If a CKException occurs midway, the handles gathered so
        // far are returned.
        ArrayList<Integer> objects = new ArrayList<Integer>();
        Session session = null;
        boolean findObjectsInitialized = false;
        try {
            session = getSession();

            // Initialize search
            int rv = session.C_FindObjectsInit(template);
            if(rv != 0) {
                throw new CKException("C_FindObjectsInit", rv);
            }
            findObjectsInitialized = true;

            // Try find object, and break the loop when done
            while(true) {
                // Find objects and break on error or if nothing is returned
                long result;
                int numFound;
                // Handles are fetched in batches of up to 256 until the token returns none.
                // Example: 600 matches take 256, 256, 88 and then 0.
                int[] objectHandles = new int[256];
                result = session.C_FindObjects(objectHandles);
                rv = Library.rvErr(result);
                if(rv != 0) {
                    // An error ends the loop quietly and keeps whatever was already collected.
                    break;
                }
                numFound = Library.rvValue(result);
                if(numFound == 0) {
                    break;
                }

                // Build result vector
                objects.ensureCapacity(objects.size() + numFound);
                for(int i = 0;i < numFound;i++) {
                    objects.add(objectHandles[i]);
                }
            }
        }
        catch (CKException e) {
            // Return what was found so far
        }
        finally {
            if(findObjectsInitialized) {
                session.C_FindObjectsFinal();
            }
            releaseSession(session);
        }
        return objects;
    }

    /**
     * Creates new object array
     * 
     * @param handles Object handles
     * @param class_ Class (generic)
     * @param type Type (if known, otherwise -1)
     * @return Object array
     */
    private ArrayList<CKObject> newObjects(ArrayList<Integer> handles, int class_, int type) {
        ArrayList<CKObject> objects = new ArrayList<CKObject>();

        objects.ensureCapacity(handles.size());
        for(Integer handle : handles) {
            CKObject object = newObject(handle, class_, type);
            // Handles that no object can be built for are dropped, so the result may be shorter
            // than handles.
            if(object != null) {
                objects.add(object);
            }
        }

        return objects;
    }

    /**
     * Finds objects according to given template
     * 
     * @param objectClass Object class
     * @param template Attributes template
     * @return Objects vector
     */
    public <T extends CKObject> ArrayList<T> findObjects(Class<T> objectClass, CK_ATTRIBUTE[] template) {
        ArrayList<Integer> handles = findObjectHandles(template);
        // The list may contain null for handles that newObject could not instantiate.
        return newObjects(objectClass, handles);
    }

    /**
     * Finds objects according to given class and type
     * 
     * @param class_ Object class
     * @param type Object type
     * @return Objects vector
     */
    public ArrayList<CKObject> findObjects(int class_, int type) {
        CK_ATTRIBUTE[] template = buildFindTemplate(class_, type, null);
        ArrayList<Integer> handles = findObjectHandles(template);
        return newObjects(handles, class_, type);
    }

    /**
     * Finds objects according to given class and type
     * 
     * @param <T> Object class
     * @param objectClass Object class
     * @param class_ Class (generic)
     * @param type Type
     * @return Objects vector
     */
    public <T extends CKObject> ArrayList<T> findObjects(Class<T> objectClass, int class_, int type) {
        CK_ATTRIBUTE[] template = buildFindTemplate(class_, type, null);
        ArrayList<Integer> handles = findObjectHandles(template);
        return newObjects(objectClass, handles);
    }

    /**
     * Finds objects according to given template in all slots
     * 
     * @param objectClass Object class
     * @param template Attributes template
     * @return Objects vector
     */
    public static <T extends CKObject> ArrayList<T> findObjectsInAllSlots(Class<T> objectClass, CK_ATTRIBUTE[] template) {
        ArrayList<T> objects = new ArrayList<T>();
        for(Slot slot : slotsById.values()) {
            ArrayList<Integer> handles = slot.findObjectHandles(template);
            objects.ensureCapacity(objects.size() + handles.size());
            for(Integer handle : handles) {
                T object = slot.newObject(objectClass, handle);
                // Null entries from newObject are added as they are.
                objects.add(object);
            }
        }
        return objects;
    }

    /**
     * Finds objects according to given class and type in all slots
     * 
     * @param class_ Object class
     * @param type Object type
     * @return Objects vector
     */
    public static ArrayList<CKObject> findObjectsInAllSlots(int class_, int type) {
        CK_ATTRIBUTE[] template = buildFindTemplate(class_, type, null);
        ArrayList<CKObject> objects = new ArrayList<CKObject>();
        for(Slot slot : slotsById.values()) {
            ArrayList<Integer> handles = slot.findObjectHandles(template);
            objects.ensureCapacity(objects.size() + handles.size());
            for(Integer handle : handles) {
                CKObject object = slot.newObject(handle, class_, type);
                if(object != null) {
                    objects.add(object);
                }
            }
        }
        return objects;
    }

    /**
     * Finds objects according to given class and type in all slots
     * 
     * @param <T> Object class
     * @param objectClass Object class
     * @param class_ Class (generic)
     * @param type Type
     * @return Objects vector
     */
    public static <T extends CKObject> ArrayList<T> findObjectsInAllSlots(Class<T> objectClass, int class_, int type) {
        CK_ATTRIBUTE[] template = buildFindTemplate(class_, type, null);
        ArrayList<T> objects = new ArrayList<T>();
        for(Slot slot : slotsById.values()) {
            ArrayList<Integer> handles = slot.findObjectHandles(template);
            objects.ensureCapacity(objects.size() + handles.size());
            for(Integer handle : handles) {
                T object = slot.newObject(objectClass, handle);
                if(object != null) {
                    objects.add(object);
                }
            }
        }
        return objects;
    }

    // ========================================================================================
    // ============= Methods from Session that don't need an active session ===================
    // ========================================================================================

    /**
     * Logs in
     * 
     * @param userType User type
     * @param pin Activation pin
     * @return Return value from PKCS#11 call
     */
    public int login(int userType, char[] pin) {
        // An empty PIN is treated the same as no PIN.
        if(pin != null && pin.length == 0) {
            pin = null;
        }
        // When the token is already known not to need login, a PIN-less call is a no-op that
        // reports success without contacting the token.
        if(knownAuthReq == 0 && pin == null) {
            return 0;
        }

        // Perform login on persistent session (user type 1 = CKU_USER)
        int rv = persistentSession.C_Login(userType, pin);
        // The cached requirement changes only for user logins. Success with a PIN marks login as
        // required, success without one marks it as not required, and failure without a PIN marks
        // it as required. A failure with a PIN leaves the cache unchanged.
        if(userType == 1) {
            if(rv == 0 && pin != null) {
                knownAuthReq = 1;
            }
            if(rv == 0 && pin == null) {
                knownAuthReq = 0;
            }
            if(rv != 0 && pin == null) {
                knownAuthReq = 1;
            }
        }
        return rv;
    }

    /**
     * Logs in as user
     * 
     * @param pin Activation pin
     * @return Return value from PKCS#11 call
     */
    public int login(char[] pin) {
        return login(1, pin);
    }

    /**
     * Logs out user
     */
    public void logout() {
        // While the requirement is still unknown (-1), C_Logout is sent anyway.
        if(knownAuthReq == 0) {
            return; // Don't use session since token does not require auth
        } else {
            persistentSession.C_Logout();
        }
    }

    /**
     *  Create an object from a template
     * 
     * @param template Attributes template
     * @return Object Identifier
     * @throws CKException
     */
    public int createObject(CK_ATTRIBUTE[] template) throws CKException {
        // This and the calls below run on persistentSession, not on a pooled session. Any nonzero
        // return code becomes a CKException naming the function.
        long result = persistentSession.C_CreateObject(template);
        int rv = Library.rvErr(result);
        if(rv != 0) {
            throw new CKException("C_CreateObject", rv);
        }
        return Library.rvValue(result);
    }

    /**
     * Destroys object
     * 
     * @param handle Object handle
     * @throws CKException
     */
    public void destroyObject(int handle) throws CKException {
        int rv = persistentSession.C_DestroyObject(handle);
        if(rv != 0) {
            throw new CKException("C_DestroyObject", rv);
        }
    }

    /**
     * Generate key
     * 
     * @param mechanism Mechanism
     * @param template Template
     * @return Key handle
     * @throws CKException
     */
    public int generateKey(int mechanism, CK_ATTRIBUTE[] template) throws CKException {
        long result = persistentSession.C_GenerateKey(new CK_MECHANISM(mechanism), template);
        int rv = Library.rvErr(result);
        if(rv != 0) {
            throw new CKException("C_GenerateKey", rv);
        }
        return Library.rvValue(result);
    }

    /**
     * Generate key pair
     * 
     * @param mechanism Mechanism
     * @param publicAttributes Public key template
     * @param privateAttributes Private key template
     * @return Key handle
     * @throws CKException
     */
    public int generateKeyPair(int mechanism, CK_ATTRIBUTE[] publicAttributes, CK_ATTRIBUTE[] privateAttributes) throws CKException {
        // The fourth argument is passed as null, and only one handle is taken from the packed
        // result.
        long result = persistentSession.C_GenerateKeyPair(new CK_MECHANISM(mechanism), publicAttributes, privateAttributes, null);
        int rv = Library.rvErr(result);
        if(rv != 0) {
            throw new CKException("C_GenerateKeyPair", rv);
        }
        return Library.rvValue(result);
    }

    /**
     * Sets attribute value
     * 
     * @param handle Key handle
     * @param template Attributes template
     * @throws CKException
     */
    public void setAttributeValue(int handle, CK_ATTRIBUTE[] template) throws CKException {
        int rv = persistentSession.C_SetAttributeValue(handle, template);
        if(rv != 0) {
            throw new CKException("C_SetAttributeValue", rv);
        }
    }

    /**
     * Get attribute size
     * 
     * @param handle Key handle
     * @param type Attribute type
     * @return Attribute size
     * @throws CKException
     */
    public int getAttributeSize(int handle, int type) throws CKException {
        CK_ULONG_PTR size = new CK_ULONG_PTR();
        int rv = persistentSession.C_GetAttributeSize(handle, type, size);
        if(rv != 0) {
            throw new CKException("C_GetAttributeSize", rv);
        }
        return size.value;
    }

    /**
     * Gets attribute values
     * 
     * @param handle Object handle
     * @param template Template
     * @throws CKException
     */
    public void getAttributeValue(int handle, CK_ATTRIBUTE[] template) throws CKException {
        int rv = persistentSession.C_GetAttributeValue(handle, template);
        if(rv != 0) {
            throw new CKException("C_GetAttributeValue", rv);
        }
    }

    /**
     * Gets integer attribute
     * 
     * @param handle Object handle
     * @param type Attribute type
     * @return Attribute value
     * @throws CKException
     */
    public int getAttributeValueInt(int handle, int type) throws CKException {
        CK_ATTRIBUTE[] template = {
            new CK_ATTRIBUTE(type)
        };
        getAttributeValue(handle, template);
        return template[0].toInt();
    }

    /**
     * Derive key
     * 
     * @param mechanism Mechanism
     * @param baseKey Base key handle
     * @param template Template
     * @return Key handle
     * @throws CKException
     */
    public int deriveKey(CK_MECHANISM mechanism, int baseKey, CK_ATTRIBUTE[] template) throws CKException {
        long result = persistentSession.C_DeriveKey(mechanism, baseKey, template);
        int rv = Library.rvErr(result);
        if(rv != 0) {
            throw new CKException("C_DeriveKey", rv);
        }
        return Library.rvValue(result);
    }

    /**
     * Unwrap key
     * 
     * @param mechanism Mechanism
     * @param unwrappingKey Unwrapping key handle
     * @param wrappedKey Wrapped key
     * @param offset Offset in the wrapped key buffer
     * @param len Wrapped key length
     * @param template Template
     * @return Key handle
     * @throws CKException
     */
    public int unwrapKey(CK_MECHANISM mechanism, int unwrappingKey, byte[] wrappedKey, int offset, int len, CK_ATTRIBUTE[] template) throws CKException {
        long result = persistentSession.C_UnwrapKey(mechanism, unwrappingKey, wrappedKey, offset, len, template);
        int rv = Library.rvErr(result);
        if(rv != 0) {
            throw new CKException("C_UnwrapKey", rv);
        }
        return Library.rvValue(result);
    }

    /**
     * Generates random
     * 
     * @param buffer Buffer for random data
     * @param offset Offset in the buffer
     * @param len Number of random bytes to be generated
     * @throws CKException
     */
    public void generateRandom(byte[] buffer, int offset, int len) throws CKException {
        int rv = persistentSession.C_GenerateRandom(buffer, offset, len);
        if(rv != 0) {
            throw new CKException("C_GenerateRandom", rv);
        }
    }

    /**
     * Generates random
     * 
     * @param len Number of random bytes to be generated
     * @return Generated random data
     * @throws CKException
     */
    public byte[] generateRandom(final int len) throws CKException {
        // A negative len throws NegativeArraySizeException here, before the token is called.
        byte[] buffer = new byte[len];
        generateRandom(buffer, 0, len);
        return buffer;
    }
}
