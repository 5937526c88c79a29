/*
 * Gives tests a NetworkStatsManager whose querySummary returns byte counts the test chooses. A
 * test fills summaries by network type and calls publish before it fetches the service. Each query
 * copies that type's list into a fresh deque on the NetworkStats shadow, and getNextBucket drains
 * that deque one bucket at a time. The static lists are therefore never consumed, and they keep
 * their contents between tests unless a test clears them.
 */
package com.talleto.netgety;

import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.net.INetworkStatsService;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test shadow of NetworkStatsManager, which Robolectric 4.18.1 does not shadow: once published,
 * querySummary answers the per-uid buckets a test sets for a network type.
 */
@Implements(NetworkStatsManager.class)
public class ShadowNetworkStatsManager {
    /** By network type, each bucket as {uid, rxBytes, txBytes}. */
    static final Map<Integer, List<long[]>> summaries = new HashMap<>();

    /** Publishes the system service, without which Robolectric's getSystemService throws. */
    static void publish() {
        // A null proxy is enough as the binder, because the shadowed querySummary never calls the
        // service.
        ShadowServiceManager.addBinderService(Context.NETWORK_STATS_SERVICE, INetworkStatsService.class,
                ReflectionHelpers.createNullProxy(INetworkStatsService.class));
        ShadowServiceManager.setServiceAvailability(Context.NETWORK_STATS_SERVICE, true);
    }

    @Implementation
    protected NetworkStats querySummary(int networkType, String subscriberId, long startTime, long endTime) {
        // newInstanceOf builds the NetworkStats without running its constructor, and extract
        // reaches its Buckets shadow; a type with no entry gives an empty deque, so the first
        // getNextBucket returns false.
        NetworkStats stats = Shadow.newInstanceOf(NetworkStats.class);
        ((Buckets) Shadow.extract(stats)).buckets = new ArrayDeque<>(summaries.getOrDefault(networkType, List.of()));
        return stats;
    }

    @Implements(NetworkStats.class)
    public static class Buckets {
        Deque<long[]> buckets;

        @Implementation
        protected boolean getNextBucket(NetworkStats.Bucket bucket) {
            long[] next = buckets.poll();
            if (next == null) {
                return false;
            }
            // Sets the private fields that the Bucket getters read, so {1000, 5, 7} gives uid 1000
            // with 5 bytes in and 7 out.
            ReflectionHelpers.setField(bucket, "mUid", (int) next[0]);
            ReflectionHelpers.setField(bucket, "mRxBytes", next[1]);
            ReflectionHelpers.setField(bucket, "mTxBytes", next[2]);
            return true;
        }

        @Implementation
        protected void close() {}
    }
}
