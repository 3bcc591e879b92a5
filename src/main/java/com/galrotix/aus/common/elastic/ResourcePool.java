package com.galrotix.aus.common.elastic;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A pool of at most maxNum resources. Resources are made on demand by newResource, so a subclass
 * may set its own fields after calling this constructor; initNum is the number the pool is meant
 * to keep at hand. getResource waits while all maxNum resources are handed out; release takes a
 * resource back and wakes a waiting caller.
 */
public abstract class ResourcePool<T> {
    protected final int initNum;
    protected final int maxNum;
    private final Deque<T> idle = new ArrayDeque<>();
    private int created = 0;

    public ResourcePool(int initNum, int maxNum) {
        this.initNum = initNum;
        this.maxNum = maxNum;
    }

    public abstract T newResource();

    public synchronized T getResource() {
        while (idle.isEmpty() && created >= maxNum) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        if (!idle.isEmpty()) {
            return idle.pop();
        }
        T resource = newResource();
        if (resource != null) {
            created++;
        }
        return resource;
    }

    /**
     * Takes a resource back; false for null.
     */
    public synchronized boolean release(T resource) {
        if (resource == null) {
            return false;
        }
        idle.push(resource);
        notifyAll();
        return true;
    }
}
