/*
 * Stores key–value pairs in 100 chained buckets. Each bucket is a pair of parallel ObjectLists
 * that hold keys and values at matching positions. A separate list keeps the keys in insertion
 * order. The table is its own Enumeration: elements() rewinds a shared cursor, and nextElement
 * walks the key list and looks each key's value up in its bucket. Only one enumeration can
 * therefore run at a time, and it yields values, not keys.
 */
package com.obvilio.engine;

import java.util.Enumeration;

// 哈希表 - 用于对象存储
public final class ObjectTable implements Enumeration {
    
    private int capacity;
    private ObjectList keys;
    private int count;
    private Object[] keyBuckets;
    private Object[] valueBuckets;
    private int cursor = 0;
    
    /**
     * The bucket arrays and the key list are sized to 100 entries. capacity must equal the bucket
     * array length, because every hash is reduced modulo it.
     */
    public ObjectTable(int initialCapacity) {
        capacity = 100;
        keyBuckets = new Object[100];
        valueBuckets = new Object[100];
        keys = new ObjectList(100);
        count = 0;
    }
    
    // 清空哈希表
    public final void clear() {
        count = 0;
        keys.clear();
        for (int i = 0; i < capacity; i++) {
            keyBuckets[i] = null;
            valueBuckets[i] = null;
        }
    }
    
    // 放入键值对
    public final void put(Object key, Object value) {
        // The sign bit is masked off so the remainder always indexes inside the bucket arrays.
        int bucket = (key.hashCode() & 0x7fffffff) % capacity;
        // Buckets are created lazily as a pair, so keys and values stay index-aligned. There is no
        // duplicate check: putting a key twice adds two entries, and nextElement then returns the
        // first stored value for both.
        if (keyBuckets[bucket] == null) {
            keyBuckets[bucket] = new ObjectList(2);
            valueBuckets[bucket] = new ObjectList(2);
        }
        ObjectList keyBucket = (ObjectList) keyBuckets[bucket];
        keyBucket.add(key);
        ObjectList valueBucket = (ObjectList) valueBuckets[bucket];
        valueBucket.add(value);
        keys.add(key);
        count++;
    }
    
    // 移除键值对
    public final void remove(Object key) {
        int bucket = (key.hashCode() & 0x7fffffff) % capacity;
        // The key list and the bucket are searched separately. A key missing from its bucket only
        // prints a message.
        int keyIndex = keys.indexOf(key);
        if (keyIndex >= 0) {
            keys.removeAt(keyIndex);
        }
        ObjectList keyBucket = (ObjectList) keyBuckets[bucket];
        ObjectList valueBucket = (ObjectList) valueBuckets[bucket];
        int index = keyBucket == null ? -1 : keyBucket.indexOf(key);
        if (index >= 0) {
            keyBucket.removeAt(index);
            valueBucket.removeAt(index);
        } else {
            System.out.println("remove ERROR: " + key);
        }
        count--;
    }
    
    // 获取枚举器
    public final Enumeration elements() {
        // Rewinding the shared cursor restarts any enumeration already in progress.
        cursor = 0;
        return this;
    }
    
    // 是否有更多元素
    public final boolean hasMoreElements() {
        return cursor < count ? true : false;
    }
    
    // 获取下一个元素
    public final Object nextElement() {
        Object key = keys.get(cursor++);
        // The bucket is found with the same hash reduction that put uses, and keys match by
        // equals, so keys need consistent hashCode and equals.
        int bucket = (key.hashCode() & 0x7fffffff) % capacity;
        ObjectList keyBucket = (ObjectList) keyBuckets[bucket];
        ObjectList valueBucket = (ObjectList) valueBuckets[bucket];
        int size = keyBucket.size();
        for (int i = 0; i < size; i++) {
            if (keyBucket.get(i).equals(key)) {
                return valueBucket.get(i);
            }
        }
        System.out.println("ERROR : " + key);
        return null;
    }
}
