/*
 * Assigns numeric IDs to objects and looks objects up by ID, keeping an object-to-ID map and an
 * ID-to-object map in step. getId draws new IDs from a counter starting at 1, and remove drops
 * both entries. All methods synchronize on the class, so each pair of map updates happens as one
 * step.
 */
package com.galtatro.ixlalor.ixlalor_unimodule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class ObjectIdCache{

    private static final Map<Long, Object> idToObject = new ConcurrentHashMap<>();
    /**
     * Keyed by the object's equals and hashCode, so two equal objects share one ID.
     */
    private static final Map<Object, Long> objectToId = new ConcurrentHashMap<>();
    private static final AtomicLong nextId = new AtomicLong(1);

    /**
    * 获取对象的ID，如果对象未被缓存则创建ID
    */
    public static synchronized long getId(Object object) {
        try{
            Long id = objectToId.get(object);
            if (id == null) {
                if(nextId.get()<=0){//计数器溢出时从1重新开始
                    nextId.set(1);
                }
                id = nextId.getAndIncrement();
                objectToId.put(object, id);
                idToObject.put(id, object);
            }
            return id;
        }catch (Throwable e){
            e.printStackTrace();
        }
        // Reached when a map call throws, such as for a null object; real IDs start at 1, so 0
        // never names an object.
        return 0;
    }

    /**
    * 根据ID获取对象，如果未找到则返回null
    */
    public static synchronized Object getObject(long id) {
        try{
            return idToObject.get(id);
        }catch (Throwable e){
            e.printStackTrace();
        }
        return  null;
    }

    /**
    * 获取所有ID
    */
    public static synchronized List<Long> getAllIds() {
        try{
            return new ArrayList<>(idToObject.keySet());
        }catch (Throwable e){
            e.printStackTrace();
        }
       return null;
    }

    /**
    * 从缓存中移除对象
    */
    public static synchronized void remove(Object object) {
        try {
            Long id = objectToId.get(object);
            if (id != null) {
                objectToId.remove(object);
                idToObject.remove(id);
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
    }
}
