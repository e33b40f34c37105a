/*
 * Stand-in for greenDAO's identity scope (de.greenrobot.dao.identityscope): the entities a session
 * has read or written, by key.
 */
package de.greenrobot.dao.identityscope;

import java.util.HashMap;
import java.util.Map;

public class IdentityScope {
    private final Map<Object, Object> map = new HashMap<Object, Object>();

    public synchronized Object get(Object key) {
        return map.get(key);
    }

    public synchronized void put(Object key, Object entity) {
        map.put(key, entity);
    }

    public synchronized void clear() {
        map.clear();
    }
}
