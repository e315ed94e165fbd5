package com.prilerex.hivecore

import android.os.Handler
import android.os.HandlerThread
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicBoolean

object NetworkObserver {
    private val queue = ConcurrentLinkedQueue<Response>()
    private val observers = CopyOnWriteArraySet<(Response) -> Unit>()
    private val idle = AtomicBoolean(true)

    init {
        // Network forwards responses only after this object has been initialised.
        Network.observer = { response ->
            notify(response)
        }
    }

    /**
     * @return false if observer already attach
     */
    fun attach(observer: (Response) -> Unit) = observers.add(observer)

    /**
     * @return false if observer doesn't attach
     */
    fun detach(observer: (Response) -> Unit) = observers.remove(observer)

    private fun notify(response: Response) {
        // With no observers the response is dropped, not queued for later.
        if (observers.isEmpty()) {
            return
        }

        queue.offer(response)

        // relax charge once looper done it's job
        // and wake up once new response comes in
        if (idle.compareAndSet(true, false)) {
            val handlerThread = HandlerThread("networkObserverThread").apply {
                isDaemon = true
                start()
            }

            Handler(handlerThread.looper).post {
                do {
                while (queue.peek() != null) {
                    queue.poll()?.also {
                        try {
                            observers.forEach { o ->
                                try {
                                    // A throwing observer is logged and the remaining observers
                                    // still get the response.
                                    o.invoke(it)
                                } catch (e: Throwable) {
                                    Logger.w("NetworkObserver observer invoke failed: $e")
                                }
                            }
                        } catch (e: Throwable) {
                            Logger.w("NetworkObserver notify failed: $e")
                        }
                    }
                }

                idle.set(true)
                // A response queued after the last peek found no worker running, so take it here.
                } while (queue.peek() != null && idle.compareAndSet(true, false))
                // The thread ends once the queue is empty; the next response starts a new one.
                handlerThread.quit()
            }
        }
    }
}
