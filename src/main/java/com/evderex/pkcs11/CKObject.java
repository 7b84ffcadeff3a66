/*
 * Base wrapper for a token object, identified by a slot and an integer handle that is 0 until
 * create or generation sets it. read builds an attribute map: each subclass's prepareReadTemplate
 * calls super and then adds its own attributes, and a single getAttributeValue call fills the
 * whole map. saveReadTemplate then copies the values into cached fields, again calling super
 * first. Getters call read lazily whenever their field still holds its unset value. The static
 * find and list helpers search one slot, or every slot when slot is null.
 */
package com.evderex.pkcs11;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class CKObject implements PKCS11Constants
{
	/**
	 * 0 means the wrapper is not bound to a token object.
	 */
	int handle = 0;
	Slot slot = null;
	/**
	 * 0 marks uid as unread and -1 marks replacedUID as unread. If the token really stores 0 or
	 * -1, the matching getter calls read on every call.
	 */
	long uid = 0;
	long replacedUID = -1;
	
	/**
	 * Set only by subclass constructors. getClazz returns it as it is, without reading the token.
	 */
	int clazz = -1;
	String name;
	Policy policy = null;
	
	CKObject()
	{
	}
	
	CKObject(int handle)
	{
		this.handle = handle;
	}
	
	// init functions
	
	void addReadTemplate(Map<Integer,CK_ATTRIBUTE> templ, int attribute)
	{
		// Keyed by attribute id, so adding the same id twice replaces the entry and each attribute
		// is fetched once.
		templ.put(attribute, new CK_ATTRIBUTE(attribute));
	}
	
	void prepareReadTemplate(Map<Integer,CK_ATTRIBUTE> templ)
	{	
		// token, unique id, name, replaced id
		addReadTemplate(templ, CKA.TOKEN);
		addReadTemplate(templ, -2147454463);
		addReadTemplate(templ, CKA.ID);
		addReadTemplate(templ, -2147454459);
	}
	
	void saveReadTemplate(Map<Integer,CK_ATTRIBUTE> templ) throws CKException
	{	
		// policy must already be non-null here, which read guarantees by creating one just before
		// this call.
		policy.setToken(templ.get(CKA.TOKEN).toBool());
		uid = templ.get(-2147454463).toLong();
		// The cached name is decoded from the ID bytes with the same Utils.id2name that getName
		// uses.
		name = Utils.id2name(templ.get(CKA.ID).getValue());
		replacedUID = templ.get(-2147454459).toLong();
	}
	
	void read() throws CKException
	{
		Map<Integer,CK_ATTRIBUTE> templ = new HashMap<Integer,CK_ATTRIBUTE>();
		
		prepareReadTemplate(templ);
		// One round trip for all attributes. The map's values are the same CK_ATTRIBUTE instances,
		// so saveReadTemplate sees them filled.
		getAttributeValue(templ.values().toArray(new CK_ATTRIBUTE[0]));
		
		// The policy is created between fetch and save so that overrides can set flags on it. An
		// existing policy is updated in place.
		if (policy == null)
			policy = new Policy();
		
		saveReadTemplate(templ);
	}
	
	public int getHandle()
	{
		return handle;
	}
	
	public Slot getSlot()
	{
		return slot;
	}
	
	public void destroy() throws CKException
	{
		// Only the token object is destroyed. This wrapper keeps its handle and slot.
		slot.destroyObject(handle);
	}
	
	public void create(Slot slot, CK_ATTRIBUTE[] template) throws CKException
	{
		if (slot == null)
			slot = Slot.getDefault();
				
		// handle and slot are set only if createObject returns without throwing.
		handle = slot.createObject(template);
		this.slot = slot;
	}
	
	public Policy getPolicy() throws CKException
	{
		// For an unbound object (handle 0) this returns a default Policy without touching the
		// token. Otherwise read fills the new Policy from attributes.
		if (policy == null)
		{
			policy = new Policy();
			if (handle != 0)
				read();
		}
		
		return policy;
	}
	
    public int getAttributeSize(int attribute) throws CKException 
    {
    	return slot.getAttributeSize(handle, attribute);
    }

    public void getAttributeValue(CK_ATTRIBUTE[] templ) throws CKException 
    {
    	slot.getAttributeValue(handle, templ);
    }
	
    public void setAttributeValue(CK_ATTRIBUTE[] templ) throws CKException
    {
    	slot.setAttributeValue(handle, templ);
    }
    
    // shortcuts
    
    public byte[] getAttributeValue(int attribute) throws CKException
    {
    	// Each shortcut is a separate single-attribute round trip and never updates the cached
    	// fields.
    	CK_ATTRIBUTE[] attrs = new CK_ATTRIBUTE[] {new CK_ATTRIBUTE(attribute)};
    	slot.getAttributeValue(handle, attrs);
    	
    	return attrs[0].getValue();
    }

    public int getAttributeValueInt(int attribute) throws CKException
    {
    	CK_ATTRIBUTE[] attrs = new CK_ATTRIBUTE[] {new CK_ATTRIBUTE(attribute)};
    	slot.getAttributeValue(handle, attrs);
    	
    	return attrs[0].toInt();
    }
    
    public boolean getAttributeValueBool(int attribute) throws CKException
    {
    	CK_ATTRIBUTE[] attrs = new CK_ATTRIBUTE[] {new CK_ATTRIBUTE(attribute)};
    	slot.getAttributeValue(handle, attrs);
    	
    	return attrs[0].toBool();
    }
    
    public long getAttributeValueLong(int attribute) throws CKException
    {
    	CK_ATTRIBUTE[] attrs = new CK_ATTRIBUTE[] {new CK_ATTRIBUTE(attribute)};
    	slot.getAttributeValue(handle, attrs);
    	
    	return attrs[0].toLong();
    }

    public long getUID() throws CKException
    {
    	// uid is 0 until read stores the token's unique-id attribute.
    	if (uid == 0)
    		read();
    	
    	return uid;
    }
    
    public long getReplacedUID() throws CKException
    {
    	if (replacedUID == -1)
    		read();
    	
    	return replacedUID;
    }
    
    public int getClazz()
    {
    	return clazz;
    }
    
    public String getName() throws CKException
    {
    	// Reads the ID from the token on every call rather than returning the cached name field.
    	return Utils.id2name(getAttributeValue(CKA.ID));
    }
    
    public void setName(String name) throws CKException
    {
    	setAttributeValue(new CK_ATTRIBUTE[] {new CK_ATTRIBUTE(CKA.ID, Utils.name2id(name))});
    }
    
    // find, list
    
    public static <T extends CKObject> T find(Slot slot, Class<T> clazz, CK_ATTRIBUTE[] template)
    {
    	// A null slot searches every slot through the static Slot helpers.
    	if (slot == null)
    		return Slot.findObjectInAllSlots(clazz, template);
    	else
    		return slot.findObject(clazz, template);
    }
    
    public static <T extends CKObject> T find(Slot slot, Class<T> clazz, long uid)
    {
    	if (slot == null)
    		return Slot.findObjectInAllSlots(clazz, uid);
    	else
    		return slot.findObject(clazz, uid);
    }
    
    public static CKObject find(Slot slot, int clazz, int keyType, String name)
    {
    	if (slot == null)
    		return Slot.findObjectInAllSlots(clazz, keyType, name);
    	else
    		return slot.findObject(clazz, keyType, name);
    }
    
    public static <T extends CKObject> ArrayList<T> list(Slot slot, Class<T> clazz, CK_ATTRIBUTE[] template)
    {
    	if (slot == null)
    		return Slot.findObjectsInAllSlots(clazz, template);
    	else
    		return slot.findObjects(clazz, template);
    }
    
    public static <T extends CKObject> ArrayList<T> list(Slot slot, Class<T> clazz, int clazzid, int keyType)
    {
    	if (slot == null)
    		return Slot.findObjectsInAllSlots(clazz, clazzid, keyType);
    	else
    		return slot.findObjects(clazz, clazzid, keyType);
    }
    
    public static ArrayList<CKObject> list(Slot slot, int clazzid, int keyType)
    {
    	if (slot == null)
    		return Slot.findObjectsInAllSlots(clazzid, keyType);
    	else
    		return slot.findObjects(clazzid, keyType);
    }
}
