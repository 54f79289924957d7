/*
 * Presents a set of entity ids as a java.util.concurrent Lock backed by a
 * RemoteMultiLockSynchronizer; only lock and unlock work, and every other Lock method throws.
 */
package com.calnelor.ultraman.oqsengine.sdk.lock;

import com.calnelor.ultraman.oqsengine.sdk.lock.synchronizer.RemoteMultiLockSynchronizer;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.stream.Collectors;

public class RemoteMultiLock implements Lock {

    private RemoteMultiLockSynchronizer sync;

    private List<Long> ids;

    private LockConfig lockConfig;

    private long selfWaiting = 10000;


    public RemoteMultiLock(List<Long> ids, RemoteMultiLockSynchronizer synchronizer, LockConfig lockConfig) {
        // Drops duplicates and sorts, so any order yields the same list, e.g. [5, 2, 5] becomes
        // [2, 5].
        this.ids = ids
            .stream()
            .distinct().sorted().collect(Collectors.toList());
        this.sync = synchronizer;
        this.lockConfig = lockConfig;
    }

    @Override
    public void lock() {
        try {
            sync.acquire(ids, lockConfig);
        } catch (Exception e) {
            // Checked LockException is wrapped, since Lock.lock declares none.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void lockInterruptibly() throws InterruptedException {
        throw new RuntimeException("not support");
    }

    @Override
    public boolean tryLock() {
        throw new RuntimeException("not support");
    }

    @Override
    public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
        throw new RuntimeException("not support");
    }

    @Override
    public void unlock() {
        // The synchronizer counts nested holds per thread, so the remote unlock is sent only on
        // the last unlock.
        sync.release(ids);
    }

    @Override
    public Condition newCondition() {
        throw new RuntimeException("not support");
    }
}
