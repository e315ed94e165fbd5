/*
 * Makes real Network.sync calls to a closed local port and checks how NetworkObserver delivers
 * each Response. Delivery must run on a thread other than the caller's, must continue after one
 * listener throws, and must stop for a detached listener. Latches make the tests wait for this
 * asynchronous delivery. Each test detaches its listeners in finally because the observer list is
 * global.
 */
package com.prilerex.hivecore

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class NetworkObserverTest {
    // No server listens on port 1, so every sync ends quickly with a failed response.
    private val request = Request("http://127.0.0.1:1/", connectTimeoutSeconds = 1)

    @Test
    fun responsesReachObserversOnBackgroundThreadPastAThrowingOne() {
        val latch = CountDownLatch(1)
        var seen: Response? = null
        var thread: Thread? = null
        // Attached first, so the later observer still getting the response shows that one failing
        // listener does not stop the rest.
        val throwing: (Response) -> Unit = { throw IllegalStateException("observer fails") }
        val observer: (Response) -> Unit = { seen = it; thread = Thread.currentThread(); latch.countDown() }
        NetworkObserver.attach(throwing)
        NetworkObserver.attach(observer)
        try {
            val response = Network.sync(request)
            // Waits up to ten seconds for delivery; the observer must get the same instance that
            // sync returned.
            assertTrue(latch.await(10, TimeUnit.SECONDS))
            assertTrue(seen === response)
            assertNotEquals(Thread.currentThread(), thread)
        } finally {
            NetworkObserver.detach(throwing)
            NetworkObserver.detach(observer)
        }
    }

    @Test
    fun detachStopsDelivery() {
        val calls = AtomicInteger()
        val detached: (Response) -> Unit = { calls.incrementAndGet() }
        val latch = CountDownLatch(1)
        val kept: (Response) -> Unit = { latch.countDown() }
        NetworkObserver.attach(detached)
        NetworkObserver.attach(kept)
        // detach returns true the first time and false once the listener is gone, so a second
        // detach does nothing.
        assertTrue(NetworkObserver.detach(detached))
        assertFalse(NetworkObserver.detach(detached))
        try {
            Network.sync(request)
            // Observers are called in the order attached, so the detached one would have run first.
            assertTrue(latch.await(10, TimeUnit.SECONDS))
            assertEquals(0, calls.get())
        } finally {
            NetworkObserver.detach(kept)
        }
    }
}
